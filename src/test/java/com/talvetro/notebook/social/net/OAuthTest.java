/*
 * Checks the OAuth signing code against expected values computed in the test. The hmac helper is
 * an independent HMAC-SHA1 reference, and each test builds the signature base string by hand and
 * compares signatures. The tests cover the query-string form with and without an access token, the
 * Authorization header form with a request token, and token parsing from form-encoded replies.
 */
package com.talvetro.notebook.social.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** OAuth 1.0 signing (query string and Authorization header) and token parsing. */
public class OAuthTest {
    /**
     * Reference HMAC-SHA1 from the JDK, Base64-encoded, built independently of the OAuth class.
     */
    private static String hmac(String key, String base) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8")));
    }

    @Test
    public void queryStringIsSignedOverUrlQueryAndParamsWithTokenSecret() throws Exception {
        // The consumer secret contains '&', so the signing key must carry it percent-encoded as
        // c%26s.
        OAuth oauth = new OAuth("ck", "c&s");
        AccessToken token = new AccessToken("oauth_token=tk&oauth_token_secret=ts");
        // The mixed-case scheme and host and the default port 80 must be normalised to lowercase
        // with no port in the base string.
        String q = oauth.generateOauthQueryString("HTTP://Open.T.qq.com:80/api/t/add?format=json",
                new PostParameter[] {new PostParameter("content", "a b+é"), new PostParameter("oauth_token", "tk")},
                "POST", token);
        // params are percent-encoded (space as %20), sorted with the URL's own query, and signed
        // with the consumer secret and the token secret
        String base = "POST&http%3A%2F%2Fopen.t.qq.com%2Fapi%2Ft%2Fadd&"
                + "content%3Da%2520b%252B%25C3%25A9%26format%3Djson%26oauth_token%3Dtk";
        // The key is the encoded consumer secret, then '&', then the token secret.
        String sig = hmac("c%26s&ts", base);
        // The query string holds only the passed parameters, not the URL's format=json, followed
        // by the signature with '+', '/' and '=' percent-encoded; "a b+é" is encoded once here as
        // a%20b%2B%C3%A9 and twice in the base string.
        assertEquals("content=a%20b%2B%C3%A9&oauth_token=tk&oauth_signature="
                + sig.replace("+", "%2B").replace("/", "%2F").replace("=", "%3D"), q);
        // without a token the key ends in a bare '&'
        String q2 = oauth.generateOauthQueryString("https://open.t.qq.com/x",
                new PostParameter[] {new PostParameter("oauth_callback", "cb://a")}, "GET", null);
        String sig2 = hmac("c%26s&", "GET&https%3A%2F%2Fopen.t.qq.com%2Fx&oauth_callback%3Dcb%253A%252F%252Fa");
        // Only the tail is checked because the string starts with the callback parameter.
        assertTrue(q2, q2.endsWith("oauth_signature=" + sig2.replace("+", "%2B").replace("/", "%2F").replace("=", "%3D")));
    }

    @Test
    public void headerCarriesOauthFieldsAndSignsQueryAndPostParams() throws Exception {
        String h = new OAuth("ck", "cs").generateAuthorizationHeader("GET",
                "http://api.t.sina.com.cn/statuses/friends.json?cursor=20&count=20",
                new PostParameter[] {new PostParameter("oauth_verifier", "v 1")},
                new PostParameter[] {new PostParameter("status", "hi")},
                new RequestToken("oauth_token_secret=rs&oauth_token=rt"));
        assertTrue(h, h.startsWith("OAuth "));
        // Collects every name="value" pair in the header into a map sorted by name.
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(h);
        java.util.TreeMap<String, String> f = new java.util.TreeMap<>();
        while (m.find()) {
            f.put(m.group(1), m.group(2));
        }
        assertEquals("ck", f.get("oauth_consumer_key"));
        assertEquals("rt", f.get("oauth_token"));
        // Header values are percent-encoded, so the space becomes %20.
        assertEquals("v%201", f.get("oauth_verifier"));
        assertEquals("HMAC-SHA1", f.get("oauth_signature_method"));
        assertEquals("1.0", f.get("oauth_version"));
        // The signature is decoded and removed so that the remaining header fields form the signed
        // oauth parameters.
        String sig = java.net.URLDecoder.decode(f.remove("oauth_signature"), "UTF-8");
        // The URL's query and the post parameters are signed along with the oauth fields; the
        // TreeMap keeps them sorted by name, as the base string requires.
        f.put("count", "20");
        f.put("cursor", "20");
        f.put("status", "hi");
        StringBuilder params = new StringBuilder();
        for (java.util.Map.Entry<String, String> e : f.entrySet()) {
            params.append(params.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        String base = "GET&http%3A%2F%2Fapi.t.sina.com.cn%2Fstatuses%2Ffriends.json&"
                + params.toString().replace("%", "%25").replace("=", "%3D").replace("&", "%26");
        // A request token's secret completes the key, giving cs&rs.
        assertEquals(hmac("cs&rs", base), sig);
    }

    @Test
    public void tokensParseInEitherOrderAndIgnoreOtherFields() throws Exception {
        // An extra field such as name is ignored, and field order does not matter.
        OAuthToken a = new AccessToken("oauth_token=abc&oauth_token_secret=xyz&name=me");
        OAuthToken b = new AccessToken("oauth_token_secret=xyz&oauth_token=abc");
        // Only the first '=' separates name from value, so the secret stays "s=1".
        RequestToken r = new RequestToken("oauth_callback_confirmed=true&oauth_token_secret=s=1&oauth_token=t");
        assertEquals("abc", a.getToken());
        assertEquals("xyz", a.getTokenSecret());
        assertEquals("abc", b.getToken());
        assertEquals("xyz", b.getTokenSecret());
        assertEquals("s=1", r.getTokenSecret());
        // The authentication URL is the given address with ?oauth_token= and the token appended.
        assertEquals("https://h/authorize?oauth_token=t", r.getAuthenticationURL("https://h/authorize"));
    }
}
