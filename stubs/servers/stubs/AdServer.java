/*
 * Stand-in for the notebook's ad server (an ad service, not rebuilt). It listens on
 * 127.0.0.1:18082, which the string server_ad points at, and answers NoteAd's request with one
 * plain ad in the shape parseToAd reads:
 *   GET /ad?channels_id=<id>  -> {"result":{"id","pic","text","type","url","package","created","updated"}}
 *                                (400 {"result":{"err_detail":...}} without a channels_id)
 *   GET /ad/icon.png          -> the ad's icon, a solid 40x40 square
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * One loopback HTTP server per JVM sends every /ad path to answer, which builds the whole reply in
 * memory so sendResponseHeaders gets its exact length.
 */
public class AdServer {
    public static final int PORT = 18082;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    public static final String AD_TEXT = "乐逗推荐：点此查看今日推荐";

    private static HttpServer server;

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            s.createContext("/ad", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    answer(exchange);
                }
            });
            s.start();
            server = s;
        } catch (BindException e) {
            // already running in this JVM (another class loader started it)
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        String params = (query == null ? "" : query) + "&" + body;
        byte[] out;
        int code = 200;
        String type = "application/json; charset=utf-8";
        if (exchange.getRequestURI().getPath().equals("/ad/icon.png")) {
            BufferedImage icon = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 40; x++) {
                for (int y = 0; y < 40; y++) {
                    icon.setRGB(x, y, new Color(0x1E, 0x88, 0xE5).getRGB());
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(icon, "png", png);
            out = png.toByteArray();
            type = "image/png";
        } else if (!params.matches("(?s).*(^|&)channels_id=[^&]+.*")) {
            code = 400;
            out = "{\"result\":{\"err_detail\":\"no channels_id\"}}".getBytes(StandardCharsets.UTF_8);
        } else {
            long now = System.currentTimeMillis() / 1000;
            out = ("{\"result\":{\"id\":\"1\",\"pic\":\"" + BASE + "/ad/icon.png\",\"text\":\"" + AD_TEXT
                    + "\",\"type\":\"1\",\"url\":\"" + BASE + "/ad/page\",\"package\":\"\",\"created\":" + now
                    + ",\"updated\":" + now + "}}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }
}
