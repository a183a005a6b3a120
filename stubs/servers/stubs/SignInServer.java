/*
 * Stand-in for the sign-in SDK's server (a sign-in service, not rebuilt): a plain server written
 * from the calls of com.talvetro.gc and com.talvetro.gamecenter.resource. It listens on
 * 127.0.0.1:18080, which the app's assets/dgc.properties points at, and keeps its accounts in
 * memory for the life of the JVM: an anonymous account per device, and the phone and password
 * bound to it. Signatures are not checked; the access token in the Authorization header names the
 * account.
 *   POST oauth/request_token   -> oauth_token=..&oauth_token_secret=..
 *   POST oauth/authenticate    oauth_token, login_name/login_password or device_identifier
 *                              -> oauth_token=..&oauth_verifier=..
 *   POST oauth/access_token    (header oauth_token) -> oauth_token=..&oauth_token_secret=..
 *   POST oauth/unauthenticate  drops the access token
 *   account/verify_credentials, start_session, update_profile, update_security, update_password,
 *   erase, quickcreate, create, check_phone, do_security, update_avatar; playercoins/show;
 *   paymentprofile: JSON {"result":...}; refusals are 4xx {"result":{"err_detail":"..."}}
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class SignInServer implements HttpHandler {
    public static final int PORT = 18080;
    private static final String ADDRESS = "http://127.0.0.1:" + PORT + "/";
    private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private static HttpServer server;

    private static final class Account {
        String id, deviceId, nickname, phone, password, avatarUrl, avatarType, sessionId;
        int gender;
        boolean paySecurity;
        byte[] avatar;
        long created = System.currentTimeMillis() / 1000;
        Map<String, String> contact;
    }

    private static final class RequestToken {
        String secret, verifier;
        Account account;
    }

    /** Thrown by a handler to refuse a request. */
    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String detail) {
            super(detail);
            this.code = code;
        }
    }

    private static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private static final Map<String, RequestToken> requestTokens = new HashMap<String, RequestToken>();
    private static final Map<String, Account> accessTokens = new HashMap<String, Account>();
    private static int nextId = 1000;

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            s.createContext("/", new SignInServer());
            s.start();
            server = s;
        } catch (BindException e) {
            // already running in this JVM, started from another class loader
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        }
        Map<String, String> auth = new HashMap<String, String>();
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null) {
            Matcher m = HEADER_PARAM.matcher(header);
            while (m.find()) {
                auth.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
            }
        }
        int code = 200;
        String answer;
        synchronized (SignInServer.class) {
            try {
                Object result = route(path, params, auth, body, type);
                if (result instanceof byte[]) {
                    send(ex, 200, type(path), (byte[]) result);
                    return;
                }
                answer = result instanceof String ? (String) result : wrap(result);
            } catch (Refusal r) {
                code = r.code;
                JSONObject err = new JSONObject();
                err.put("err_detail", r.getMessage());
                answer = wrap(err);
            }
        }
        send(ex, code, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static Object route(String path, Map<String, String> p, Map<String, String> auth, byte[] body,
            String type) throws Refusal {
        switch (path) {
            case "oauth/request_token": {
                // An OAuth 1.0 provider refuses consumer keys it has not registered. This stub
                // checks only that the Authorization header carries some oauth_consumer_key, so
                // any value passes.
                if (auth.get("oauth_consumer_key") == null) {
                    throw new Refusal(401, "缺少consumer key");
                }
                String token = random();
                RequestToken rt = new RequestToken();
                rt.secret = random();
                requestTokens.put(token, rt);
                return "oauth_token=" + token + "&oauth_token_secret=" + rt.secret;
            }
            case "oauth/authenticate": {
                RequestToken rt = requestTokens.get(p.get("oauth_token"));
                if (rt == null) {
                    throw new Refusal(401, "request token无效");
                }
                rt.account = p.get("login_name") != null ? byLogin(p.get("login_name"), p.get("login_password"))
                        : byDevice(required(p, "device_identifier"));
                rt.verifier = random();
                return "oauth_token=" + p.get("oauth_token") + "&oauth_verifier=" + rt.verifier;
            }
            case "oauth/access_token": {
                // An OAuth 1.0 provider grants an access token only when the request also carries
                // the oauth_verifier that authenticate returned. This stub looks up the request
                // token alone and never compares rt.verifier, so any request token that has an
                // account bound to it is exchanged.
                RequestToken rt = requestTokens.get(auth.get("oauth_token"));
                if (rt == null || rt.account == null) {
                    throw new Refusal(401, "request token未授权");
                }
                requestTokens.remove(auth.get("oauth_token"));
                String token = random();
                String secret = random();
                accessTokens.put(token, rt.account);
                return "oauth_token=" + token + "&oauth_token_secret=" + secret;
            }
            case "account/check_phone":
                return byPhone(required(p, "phone")) != null;
            case "paymentprofile": {
                JSONObject pm = new JSONObject();
                pm.put("name", "支付宝");
                pm.put("identifier", "alipay");
                pm.put("list_values", Arrays.asList(10, 50, 100));
                pm.put("actual_values", Arrays.asList(10, 50, 100));
                pm.put("icon", ADDRESS + "icons/alipay.png");
                return Arrays.asList(pm);
            }
            case "account/create":
            case "account/quickcreate": {
                Account a = newAccount(null);
                if (path.equals("account/create")) {
                    bindPhone(a, required(p, "phone"));
                    a.password = required(p, "password");
                }
                if (p.get("nickname") != null) {
                    a.nickname = p.get("nickname");
                }
                return playerOptions(a);
            }
            default:
                break;
        }
        if (path.startsWith("avatar/")) {
            Account a = accounts.get(path.substring(7));
            if (a == null || a.avatar == null) {
                throw new Refusal(404, "没有头像");
            }
            return a.avatar;
        }

        // the calls below act on the signed-in account
        String token = auth.get("oauth_token");
        Account a = token == null ? null : accessTokens.get(token);
        if (a == null) {
            throw new Refusal(401, "请先登录");
        }
        switch (path) {
            case "oauth/unauthenticate":
                accessTokens.remove(token);
                return new JSONObject();
            case "account/verify_credentials": {
                JSONObject o = playerOptions(a);
                o.put("options", new JSONObject());
                return o;
            }
            case "account/start_session": {
                a.sessionId = random();
                JSONObject o = new JSONObject();
                o.put("session_id", a.sessionId);
                return o;
            }
            case "account/update_profile":
                if (p.get("nickname") != null) {
                    a.nickname = p.get("nickname");
                }
                if (p.get("gender") != null) {
                    a.gender = Integer.parseInt(p.get("gender"));
                }
                return playerOptions(a);
            case "account/update_security":
                if (p.get("new_password") != null && a.password != null && !a.password.equals(p.get("old_password"))) {
                    throw new Refusal(403, "原密码错误");
                }
                if (p.get("phone") != null) {
                    bindPhone(a, p.get("phone"));
                }
                if (p.get("new_password") != null) {
                    a.password = p.get("new_password");
                }
                if (p.get("is_pay_security") != null) {
                    a.paySecurity = "1".equals(p.get("is_pay_security"));
                }
                return playerOptions(a);
            case "account/update_password":
                if (a.password == null || !a.password.equals(p.get("old_password"))) {
                    throw new Refusal(403, "原密码错误");
                }
                a.password = required(p, "new_password");
                return playerOptions(a);
            case "account/erase":
                accounts.remove(a.id);
                accessTokens.values().removeIf(x -> x == a);
                return new JSONObject();
            case "account/do_security":
                a.contact = p;
                return new JSONObject();
            case "account/update_avatar":
                if (body.length == 0) {
                    throw new Refusal(400, "没有头像数据");
                }
                a.avatar = body;
                a.avatarType = type;
                a.avatarUrl = ADDRESS + "avatar/" + a.id;
                return playerOptions(a);
            case "playercoins/show": {
                JSONObject o = new JSONObject();
                o.put("coins", 0f);
                o.put("beans", 0f);
                o.put("gift_beans", 0f);
                return o;
            }
            default:
                throw new Refusal(404, "未知的接口 " + path);
        }
    }

    private static String type(String path) {
        return accounts.get(path.substring(7)).avatarType;
    }

    private static String required(Map<String, String> p, String key) throws Refusal {
        String v = p.get(key);
        if (v == null || v.isEmpty()) {
            throw new Refusal(400, "缺少参数 " + key);
        }
        return v;
    }

    private static Account newAccount(String deviceId) {
        Account a = new Account();
        a.id = String.valueOf(nextId++);
        a.deviceId = deviceId;
        a.nickname = "玩家" + a.id;
        accounts.put(a.id, a);
        return a;
    }

    private static Account byDevice(String deviceId) {
        for (Account a : accounts.values()) {
            if (deviceId.equals(a.deviceId)) {
                return a;
            }
        }
        return newAccount(deviceId);
    }

    private static Account byPhone(String phone) {
        for (Account a : accounts.values()) {
            if (phone.equals(a.phone)) {
                return a;
            }
        }
        return null;
    }

    private static Account byLogin(String phone, String password) throws Refusal {
        Account a = byPhone(phone);
        if (a == null || a.password == null || !a.password.equals(password)) {
            throw new Refusal(401, "手机号或密码错误");
        }
        return a;
    }

    private static void bindPhone(Account a, String phone) throws Refusal {
        Account holder = byPhone(phone);
        if (holder != null && holder != a) {
            throw new Refusal(400, "该手机号已被其他账户绑定");
        }
        a.phone = phone;
    }

    private static JSONObject playerOptions(Account a) {
        JSONObject player = new JSONObject();
        player.put("id", a.id);
        player.put("nickname", a.nickname);
        player.put("gender", a.gender);
        player.put("avatar_url", a.avatarUrl);
        player.put("created", String.valueOf(a.created));
        JSONObject security = new JSONObject();
        security.put("phone", a.phone);
        security.put("is_pay_security", a.paySecurity ? 1 : 0);
        security.put("is_password_ready", a.password != null ? 1 : 0);
        JSONObject o = new JSONObject();
        o.put("player", player);
        o.put("security", security);
        return o;
    }

    private static String wrap(Object result) {
        JSONObject o = new JSONObject();
        o.put("result", result);
        return JSONValue.toJSONString(o);
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }
}
