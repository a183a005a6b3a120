package com.talvetro.gc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.talvetro.gamecenter.resource.Account;
import com.talvetro.gamecenter.resource.Coins;
import com.talvetro.gamecenter.resource.PaymentMethod;
import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gamecenter.resource.PlayerOptions;
import com.talvetro.gamecenter.resource.Session;
import com.talvetro.gc.request.BitmapRequest;
import com.talvetro.gc.request.JsonRequest;
import com.talvetro.login.api.DGCClient;
import com.talvetro.login.api.DGCDelegate;
import com.talvetro.login.api.DGCSettings;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final List<String> events = new ArrayList<String>();
    private Activity activity;

    private final DGCDelegate delegate = new DGCDelegate() {
        public void onUserLoggedIn(Player player) { events.add("loggedIn:" + player.id); }
        public void onUserLoginFail(String reason) { events.add("loginFail:" + reason); }
        public void onMobileBinded(String mobile) { events.add("binded:" + mobile); }
        public void onMobileBindedFail(String reason) { events.add("bindFail:" + reason); }
        public void onPasswordSetSuccess() { events.add("passwordSet"); }
        public void onPasswordSetFail(String reason) { events.add("passwordFail:" + reason); }
    };

    /** Base of the callbacks below: failures are recorded as "fail:reason". */
    private abstract class Cb implements Account.UpdateAccountCallback {
        public void onFail(String reason) { events.add("fail:" + reason); }
        public void onSuccess(PlayerOptions o) { events.add(o.player.nickname + "/" + o.player.gender + "/" + o.security.phone); }
    }

    @Before
    public void setUp() {
        SignInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs the main looper until the next event arrives, and returns it. */
    private String next() throws InterruptedException {
        int n = events.size();
        long end = System.currentTimeMillis() + 10000;
        while (events.size() == n) {
            if (System.currentTimeMillis() > end) {
                fail("no answer; events so far: " + events);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return events.get(n);
    }

    private static String newPhone() {
        return String.format("139%08d", (System.nanoTime() / 1000) % 100000000L);
    }

    private Player login() throws InterruptedException {
        DGCClient.initialize(activity, new DGCSettings("key", "secret"), delegate);
        assertTrue(DGCInternal.getInstance().isLoginInProgress());
        String in = next();
        Player me = DGCClient.getCurrentPlayer();
        assertEquals("loggedIn:" + me.id, in);
        assertTrue(DGCClient.isPlayerAuthorized());
        return me;
    }

    @Test
    public void logsInBindsPhoneSetsPasswordAndLogsOut() throws Exception {
        Player me = login();
        assertNull(DGCClient.getBindedPhone());

        String phone = newPhone();
        DGCClient.bindMobile(activity, phone, "pw1");
        assertEquals("binded:" + phone, next());
        assertEquals(phone, DGCClient.getBindedPhone());

        DGCClient.setPassword(activity, "wrong", "pw2");
        assertEquals("passwordFail:原密码错误", next());
        DGCClient.setPassword(activity, "pw1", "pw2");
        assertEquals("passwordSet", next());

        DGCClient.loginWithMobile(activity, phone, "pw1");
        assertEquals("loginFail:用户名或者密码错误: 手机号或密码错误", next());
        DGCClient.loginWithMobile(activity, phone, "pw2");
        assertEquals("loggedIn:" + me.id, next());

        // logout has no callback: the server drops the token, so verification starts to fail
        new OAuthRequest(null).requestLogout(DGCInternal.getInstance().getDeviceId(), "");
        for (int i = 0; ; i++) {
            Account.verifyAccount(new Account.AccountCallback() {
                public void onSuccess(Account account) { events.add("verified"); }
                public void onFail(String reason) { events.add("fail:" + reason); }
            });
            if (next().equals("fail:请先登录")) {
                break;
            }
            assertTrue("logout never reached the server", i < 20);
            Thread.sleep(50);
        }
    }

    @Test
    public void accountCallsCoinsAndPaymentsUseTheSignedInAccount() throws Exception {
        Player me = login();
        Account.verifyAccount(new Account.AccountCallback() {
            public void onSuccess(Account account) { events.add("account:" + account.player.id); }
            public void onFail(String reason) { events.add("fail:" + reason); }
        });
        assertEquals("account:" + me.id, next());

        Account.startSession(new Account.SessionCallBack() {
            public void onSuccess(Session session) { events.add("session:" + (session.session_id != null)); }
            public void onFail(String reason) { events.add("fail:" + reason); }
        });
        assertEquals("session:true", next());

        HashMap<String, String> profile = new HashMap<String, String>();
        profile.put("nickname", "小红");
        profile.put("gender", "2");
        Account.updateProfile(profile, new Cb() {});
        assertEquals("小红/2/null", next());

        // a 1x1 PNG as avatar, then shown from its URL
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");
        Account.uploadAvatar(png, "image/png", new Cb() {
            public void onSuccess(PlayerOptions o) { events.add(o.player.avatarUrl); }
        });
        ImageView view = new ImageView(activity);
        BitmapRequest.fillImageView(next(), view);
        for (int i = 0; view.getDrawable() == null; i++) {
            assertTrue("the avatar was not shown", i < 1000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        Coins.showCoins(new Coins.ShowCallback() {
            public void onSuccess(Coins coins) { events.add("coins:" + coins.playerCoins); }
            public void onFail(String reason) { events.add("fail:" + reason); }
        });
        assertEquals("coins:0.0", next());

        PaymentMethod.list(new PaymentMethod.ListCallback() {
            public void onSuccess(PaymentMethod[] methods) { events.add("payments:" + methods[0].identifier + methods[0].actualValues.length); }
            public void onFail(String reason) { events.add("fail:" + reason); }
        });
        assertEquals("payments:alipay3", next());

        // a phone held by another account: checked, and refused to this one
        String phone = newPhone();
        HashMap<String, String> other = new HashMap<String, String>();
        other.put("phone", phone);
        other.put("password", "pw");
        Account.createAccount(other, new Cb() {});
        assertTrue(next().endsWith("/" + phone));
        Account.checkMobileBinded(phone, new Account.CheckMobileBindedCB() {
            public void onBinded(boolean isBinded) { events.add("checked:" + isBinded); }
            public void onFail(String reason) { events.add("fail:" + reason); }
        });
        assertEquals("checked:true", next());
        DGCClient.bindMobile(activity, phone, "pw");
        assertTrue(next().matches("bindFail:.*绑定.*"));
        assertNull(DGCClient.getBindedPhone());

        HashMap<String, String> contact = new HashMap<String, String>();
        contact.put("qq", "10001");
        Account.postContact(contact, new Account.PostContactCallback() {
            public void onSuccess() { events.add("contact"); }
            public void onFail(String reason) { events.add("fail:" + reason); }
        });
        assertEquals("contact", next());

        Account.eraseAccount(new Account.AccountEraseCB() {
            public void onSuccess() { events.add("erased"); }
            public void onFail(String reason) { events.add("fail:" + reason); }
        });
        assertEquals("erased", next());
        Account.updateSecurity(null, null, null, 1, new Cb() {});
        assertEquals("fail:请先登录", next());
    }

    @Test
    public void storedTokenIsVerifiedWithoutNewAuthorization() throws Exception {
        Player me = login();
        String token = DGCInternal.getInstance().getAccessToken();
        Player again = login();
        assertEquals(me.id, again.id);
        assertEquals(token, DGCInternal.getInstance().getAccessToken());
    }

    @Test
    public void accessTokenHeaderSignsEncodedVerifierWithRequestTokenSecret() throws Exception {
        login();
        // as OAuthRequest does: the request token's answer, then the access token header
        OAuthUtils utils = new OAuthUtils();
        utils.resolveUnauthorizedRequestTokenResponse("oauth_token=rt&oauth_token_secret=rs");
        String url = "http://127.0.0.1:18080/oauth/access_token";
        String header = utils.generateGetAccessTokenOAuthHeader("POST", url, "rt", "v 1+/%");
        HashMap<String, String> f = new HashMap<String, String>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        while (m.find()) {
            f.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        }
        assertEquals("v 1+/%", f.get("oauth_verifier"));
        String params = "oauth_consumer_key=key&oauth_nonce=" + f.get("oauth_nonce") + "&oauth_signature_method=HMAC-SHA1"
                + "&oauth_timestamp=" + f.get("oauth_timestamp") + "&oauth_token=rt&oauth_verifier=v%201%2B%2F%25&oauth_version=1.0";
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("secret&rs".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] sig = mac.doFinal(("POST&" + OAuthUtils.percentEncode(url) + "&" + OAuthUtils.percentEncode(params)).getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.getEncoder().encodeToString(sig), f.get("oauth_signature"));
    }

    @Test
    public void jsonRequestAnswersEachStatusBranch() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            byte[] body = (p.equals("/200") ? "{\"result\":{\"session_id\":\"s1\"}}"
                    : p.equals("/403") ? "{\"result\":{\"err_detail\":\"不允许\"}}" : "<html>").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(Integer.parseInt(p.substring(1)), body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            for (String path : new String[] {"200", "403", "404", "503"}) {
                get(base + path);
            }
            server.stop(0);
            get(base + "200");
        } finally {
            server.stop(0);
        }
        assertEquals("s1", events.get(0));
        assertEquals("fail:不允许", events.get(1));
        assertEquals("fail:Parse ServerError object error", events.get(2));
        assertEquals("fail:Server responsed with code 503", events.get(3));
        assertTrue(events.get(4).startsWith("fail:Network error"));
    }

    private void get(final String url) throws InterruptedException {
        new JsonRequest() {
            public String getPath() { return url; }
            public HashMap<String, String> getData() { return null; }
            public int getParserType() { return 103; }
            public void onSuccess(Object json) { events.add(((Session) json).session_id); }
            public void onFail(String msg) { events.add("fail:" + msg); }
        }.makeRequest();
        assertNotNull(next());
    }
}
