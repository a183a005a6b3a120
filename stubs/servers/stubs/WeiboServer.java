// Stand-in for the Sina and QQ weibo services (OAuth 1.0 sign-in, user info, friends, statuses):
// a plain replacement, not the real services. One user per weibo, with friendCount friends;
// keeps the statuses it gets. Host names open.t.qq.com and api.t.sina.com.cn are pointed at this
// machine by the JVM's jdk.net.hosts.file (stubs/weibo.hosts); it listens on port 80 and, with the
// key store named by javax.net.ssl.trustStore (stubs/weibo.jks, self-signed for both names), 443.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WeiboServer {
    /** A status the stand-in received. */
    public static class Status {
        public final String weibo, text;
        public final int picBytes;

        Status(String weibo, String text, int picBytes) {
            this.weibo = weibo;
            this.text = text;
            this.picBytes = picBytes;
        }
    }

    public static volatile int friendCount = 45;
    /** While true, every API call (not the OAuth steps) answers 500. */
    public static volatile boolean failing = false;
    public static final List<Status> statuses = Collections.synchronizedList(new ArrayList<Status>());

    private static final Map<String, String[]> requestTokens = new HashMap<>(); // token -> secret, callback, verifier
    private static final Map<String, String> accessTokens = new HashMap<>();    // token -> secret
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            http.createContext("/", WeiboServer::handle);
            http.start();
        } catch (BindException alreadyRunning) {
            started = true;
            return;
        }
        String store = System.getProperty("javax.net.ssl.trustStore");
        if (store != null) {
            char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", WeiboServer::handle);
            https.start();
        }
        started = true;
    }

    /** Registers an access token for the user, as a finished sign-in would; "oauth_token=..&oauth_token_secret=..". */
    public static synchronized String grant() {
        String token = UUID.randomUUID().toString().replace("-", "");
        String secret = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(token, secret);
        return "oauth_token=" + token + "&oauth_token_secret=" + secret;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            boolean qq = host != null && host.startsWith("open.t.qq.com");
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0], p, files);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), p);
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null) {
                Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
                while (m.find()) {
                    p.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
                }
            }
            route(ex, qq, ex.getRequestURI().getPath(), p, files);
        } catch (RuntimeException e) {
            send(ex, 500, "{\"msg\":\"" + e + "\",\"error\":\"" + e + "\"}");
        }
    }

    private static void route(HttpExchange ex, boolean qq, String path, Map<String, String> p,
            Map<String, byte[]> files) throws IOException {
        String weibo = qq ? "qq" : "sina";
        // Issues a request token without checking the consumer key, oauth_signature, timestamp or
        // nonce, whereas an OAuth 1.0 provider verifies the signed request before issuing a token.
        if (path.endsWith("/request_token")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            String secret = UUID.randomUUID().toString().replace("-", "");
            synchronized (WeiboServer.class) {
                requestTokens.put(token, new String[] {secret, p.get("oauth_callback"), null});
            }
            send(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
            return;
        }
        if (path.endsWith("/authorize")) {
            // The user signs in and allows the app: back to the callback with a verifier.
            String[] rt;
            synchronized (WeiboServer.class) {
                rt = requestTokens.get(p.get("oauth_token"));
                if (rt != null) {
                    rt[2] = UUID.randomUUID().toString().substring(0, 8);
                }
            }
            if (rt == null || rt[1] == null) {
                send(ex, 400, "unknown oauth_token");
                return;
            }
            ex.getResponseHeaders().set("Location", rt[1] + "?oauth_token=" + p.get("oauth_token") + "&oauth_verifier=" + rt[2]);
            send(ex, 302, "");
            return;
        }
        if (path.endsWith("/access_token")) {
            String[] rt;
            synchronized (WeiboServer.class) {
                rt = requestTokens.get(p.get("oauth_token"));
                if (rt == null || rt[2] == null || !rt[2].equals(p.get("oauth_verifier"))) {
                    rt = null;
                } else {
                    requestTokens.remove(p.get("oauth_token"));
                }
            }
            if (rt == null) {
                send(ex, 401, error(qq, path, "oauth_verifier rejected"));
                return;
            }
            send(ex, 200, grant() + (qq ? "&name=me" : "&user_id=1"));
            return;
        }
        if (path.startsWith("/head/")) {
            send(ex, 404, "");
            return;
        }
        synchronized (WeiboServer.class) {
            // Only the presence of oauth_token is checked here; the request's oauth_signature is
            // ignored, unlike an OAuth 1.0 provider, which rejects a call whose signature does not
            // verify against the consumer and token secrets.
            if (!accessTokens.containsKey(p.get("oauth_token"))) {
                send(ex, 401, error(qq, path, "token_rejected"));
                return;
            }
        }
        if (failing) {
            send(ex, 500, error(qq, path, "system error"));
            return;
        }
        String base = qq ? "http://open.t.qq.com/head/" : "http://api.t.sina.com.cn/head/";
        if (path.equals("/api/user/info") || path.equals("/account/verify_credentials.json")) {
            String name = qq ? "me" : "我";
            send(ex, 200, qq
                    ? "{\"ret\":0,\"msg\":\"ok\",\"data\":{\"name\":\"me\",\"nick\":\"我\",\"head\":\"" + base + "me\",\"introduction\":\"\","
                            + "\"location\":\"\",\"fansnum\":3,\"idolnum\":" + friendCount + ",\"tweetnum\":" + count(weibo) + "}}"
                    : "{\"id\":1,\"screen_name\":\"" + name + "\",\"name\":\"" + name + "\",\"profile_image_url\":\"" + base + "1\","
                            + "\"description\":\"\",\"location\":\"\",\"followers_count\":3,\"friends_count\":" + friendCount
                            + ",\"statuses_count\":" + count(weibo) + "}");
            return;
        }
        if (path.equals("/api/friends/idollist_s") || path.equals("/statuses/friends.json")) {
            int start = Integer.parseInt(p.getOrDefault(qq ? "startindex" : "cursor", "0"));
            int n = Integer.parseInt(p.getOrDefault(qq ? "reqnum" : "count", "20"));
            StringBuilder sb = new StringBuilder();
            int end = Math.min(friendCount, Math.max(start, 0) + n);
            for (int i = Math.max(start, 0); i < end; i++) {
                String name = String.format("friend%02d", i + 1);
                String nick = String.format("好友%02d", i + 1);
                sb.append(sb.length() > 0 ? "," : "").append(qq
                        ? "{\"name\":\"" + name + "\",\"nick\":\"" + nick + "\",\"head\":\"" + base + name + "\"}"
                        : "{\"id\":" + (i + 100) + ",\"screen_name\":\"" + name + "\",\"name\":\"" + nick
                                + "\",\"profile_image_url\":\"" + base + name + "\"}");
            }
            send(ex, 200, qq
                    ? "{\"ret\":0,\"msg\":\"ok\",\"data\":{\"hasnext\":" + (end < friendCount ? 0 : 1) + ",\"info\":[" + sb + "]}}"
                    : "{\"users\":[" + sb + "],\"next_cursor\":" + (end < friendCount ? end : 0) + ",\"previous_cursor\":" + start + "}");
            return;
        }
        if (path.equals("/api/t/add") || path.equals("/api/t/add_pic")
                || path.equals("/statuses/update.json") || path.equals("/statuses/upload.json")) {
            String text = p.get(qq ? "content" : "status");
            byte[] pic = files.get("pic");
            if (text == null || (path.contains("pic") || path.contains("upload")) && pic == null) {
                send(ex, 400, error(qq, path, "missing content or pic"));
                return;
            }
            statuses.add(new Status(weibo, text, pic == null ? 0 : pic.length));
            send(ex, 200, qq ? "{\"ret\":0,\"msg\":\"ok\",\"data\":{\"id\":\"" + statuses.size() + "\"}}"
                    : "{\"id\":" + statuses.size() + ",\"text\":\"\"}");
            return;
        }
        send(ex, 404, error(qq, path, "no such api"));
    }

    private static int count(String weibo) {
        int n = 0;
        synchronized (statuses) {
            for (Status s : statuses) {
                n += s.weibo.equals(weibo) ? 1 : 0;
            }
        }
        return n;
    }

    private static String error(boolean qq, String path, String msg) {
        return qq ? "{\"ret\":3,\"errcode\":1,\"msg\":\"" + msg + "\"}"
                : "{\"request\":\"" + path + "\",\"error_code\":\"400\",\"error\":\"" + msg + "\"}";
    }

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** Text fields go into fields, file fields (with a filename) into files. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields,
            Map<String, byte[]> files) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            if (head.contains("filename=")) {
                files.put(name.group(1), content);
            } else {
                fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
