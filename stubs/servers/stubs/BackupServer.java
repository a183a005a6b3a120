/*
 * Replacement for the notebook's backup server (the app's own sync service), written from
 * SyncHelper's calls. It listens on 127.0.0.1:18081, which the server_backup_* and
 * server_restore_* string settings point at, and keeps each account's categories, notes and
 * note photos in memory for the life of the JVM.
 *   POST /backup/check   json={"account","category":[{id,lastest_update}],"note":[...]}
 *        -> {"category":"uuid,uuid","note":"uuid"}: rows it lacks or holds older
 *   POST /backup/data    json={"account","category":[full rows],"note":[full rows]}: stores them
 *   POST /backup/photo   multipart id=<note uuid>, photo=<name>, file: stores the file
 *   POST /restore/check  json={"account"} -> {"category":[...],"note":[...]}, scalars as strings
 *   GET  /restore/photo/<account>/<note uuid>/<name> -> the stored file
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Each route goes through handler, which reads the body and runs the matching method under the
 * class lock, so the maps and counters change for one request at a time. A null result becomes
 * 404, and any exception becomes a 500 that carries the exception's text. The check and data posts
 * carry their rows in an urlencoded json field. Photos are keyed by note uuid and name but are
 * served only while the requesting account holds that note.
 */
public class BackupServer {
    public static final int PORT = 18081;

    private static HttpServer server;
    /** account -> uuid -> row, for categories and notes */
    private static final Map<String, Map<String, JSONObject>> categories = new HashMap<String, Map<String, JSONObject>>();
    private static final Map<String, Map<String, JSONObject>> notes = new HashMap<String, Map<String, JSONObject>>();
    /** "<note uuid>/<photo name>" -> file content */
    private static final Map<String, byte[]> photos = new HashMap<String, byte[]>();
    private static int rowsReceived;
    private static int photosReceived;

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            s.createContext("/backup/check", handler(BackupServer::checkBackup));
            s.createContext("/backup/data", handler(BackupServer::storeData));
            s.createContext("/backup/photo", handler(BackupServer::storePhoto));
            s.createContext("/restore/check", handler(BackupServer::restore));
            s.createContext("/restore/photo/", handler(BackupServer::photo));
            s.start();
            server = s;
        } catch (BindException e) {
            // already running in this JVM (another class loader started it)
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Rows (categories plus notes) received by data posts since the JVM started. */
    public static synchronized int rowsReceived() {
        return rowsReceived;
    }

    /** Photo uploads stored since the JVM started. */
    public static synchronized int photosReceived() {
        return photosReceived;
    }

    private interface Answer {
        byte[] answer(HttpExchange exchange, byte[] body) throws Exception;
    }

    private static HttpHandler handler(final Answer answer) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] out;
                int code = 200;
                try {
                    synchronized (BackupServer.class) {
                        out = answer.answer(exchange, readAll(exchange.getRequestBody()));
                    }
                } catch (Exception e) {
                    out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                    code = 500;
                }
                if (out == null) {
                    out = "not found".getBytes(StandardCharsets.UTF_8);
                    code = 404;
                }
                exchange.sendResponseHeaders(code, out.length);
                OutputStream os = exchange.getResponseBody();
                os.write(out);
                os.close();
            }
        };
    }

    private static byte[] checkBackup(HttpExchange exchange, byte[] body) throws Exception {
        JSONObject request = jsonField(body);
        String account = String.valueOf(request.get("account"));
        JSONObject answer = new JSONObject();
        answer.put("category", outdated(rows(categories, account), (JSONArray) request.get("category")));
        answer.put("note", outdated(rows(notes, account), (JSONArray) request.get("note")));
        return utf8(answer.toJSONString());
    }

    /** uuids of the summaries whose row is missing here or older than the summary's lastest_update */
    private static String outdated(Map<String, JSONObject> held, JSONArray summaries) {
        StringBuilder uuids = new StringBuilder();
        for (Object o : summaries) {
            JSONObject summary = (JSONObject) o;
            String uuid = String.valueOf(summary.get("id"));
            JSONObject row = held.get(uuid);
            // A held row without lastest_update counts as Long.MIN_VALUE, so any dated summary
            // outranks it; a non-numeric value throws, and the request gets a 500.
            if (row == null || time(row.get("lastest_update")) < time(summary.get("lastest_update"))) {
                uuids.append(uuids.length() == 0 ? "" : ",").append(uuid);
            }
        }
        return uuids.toString();
    }

    private static byte[] storeData(HttpExchange exchange, byte[] body) throws Exception {
        JSONObject request = jsonField(body);
        String account = String.valueOf(request.get("account"));
        JSONObject answer = new JSONObject();
        answer.put("category", store(rows(categories, account), (JSONArray) request.get("category")));
        answer.put("note", store(rows(notes, account), (JSONArray) request.get("note")));
        return utf8(answer.toJSONString());
    }

    private static int store(Map<String, JSONObject> held, JSONArray rows) {
        for (Object o : rows) {
            JSONObject row = (JSONObject) o;
            held.put(String.valueOf(row.get("id")), row);
        }
        rowsReceived += rows.size();
        return rows.size();
    }

    private static byte[] storePhoto(HttpExchange exchange, byte[] body) throws Exception {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!m.find()) {
            throw new IOException("no multipart boundary");
        }
        // ISO-8859-1 maps each byte to one char, so the file part survives the round trip.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<String, String>();
        byte[] file = null;
        for (String part : all.split(Pattern.quote("--" + m.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) {
                continue;
            }
            // The value runs from just after the blank line to two characters before the part's
            // end, which drops the CRLF that precedes the next boundary.
            String value = part.substring(headerEnd + 4, part.length() - 2);
            if (part.substring(0, headerEnd).contains("filename=")) {
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (file == null || fields.get("id") == null || fields.get("photo") == null) {
            throw new IOException("photo upload needs id, photo and a file");
        }
        photos.put(fields.get("id") + "/" + fields.get("photo"), file);
        photosReceived++;
        return utf8("{\"photo\":" + JSONValue.toJSONString(fields.get("photo")) + "}");
    }

    private static byte[] restore(HttpExchange exchange, byte[] body) throws Exception {
        String account = String.valueOf(jsonField(body).get("account"));
        JSONArray categoryRows = new JSONArray();
        for (JSONObject row : rows(categories, account).values()) {
            JSONObject out = new JSONObject();
            for (String key : new String[] {"id", "name", "pic", "color", "created_time"}) {
                out.put(key, string(row.get(key)));
            }
            out.put("updated_time", string(row.get("lastest_update")));
            categoryRows.add(out);
        }
        JSONArray noteRows = new JSONArray();
        for (JSONObject row : rows(notes, account).values()) {
            JSONObject out = new JSONObject();
            for (Object key : row.keySet()) {
                Object value = row.get(key);
                out.put(key, value instanceof JSONObject || value instanceof JSONArray ? value : string(value));
            }
            noteRows.add(out);
        }
        JSONObject answer = new JSONObject();
        answer.put("category", categoryRows);
        answer.put("note", noteRows);
        return utf8(answer.toJSONString());
    }

    private static byte[] photo(HttpExchange exchange, byte[] body) {
        String[] path = exchange.getRequestURI().getPath().substring("/restore/photo/".length()).split("/");
        // For example, /restore/photo/a1/n9/p.jpg splits into a1, n9 and p.jpg; any other segment
        // count, a note a1 does not hold, or an unstored photo name gives null, and so a 404.
        if (path.length != 3 || !rows(notes, path[0]).containsKey(path[1])) {
            return null;
        }
        return photos.get(path[1] + "/" + path[2]);
    }

    private static Map<String, JSONObject> rows(Map<String, Map<String, JSONObject>> table, String account) {
        Map<String, JSONObject> held = table.get(account);
        if (held == null) {
            held = new LinkedHashMap<String, JSONObject>();
            table.put(account, held);
        }
        return held;
    }

    /** The form field "json" of an urlencoded body, parsed. */
    private static JSONObject jsonField(byte[] body) throws Exception {
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals("json")) {
                return (JSONObject) JSONValue.parseWithException(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        throw new IOException("no json field");
    }

    private static long time(Object value) {
        return value == null ? Long.MIN_VALUE : Long.parseLong(String.valueOf(value));
    }

    private static String string(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
