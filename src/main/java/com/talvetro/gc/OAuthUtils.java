package com.talvetro.gc;

import com.google.gdata.util.common.base.PercentEscaper;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Holds the HMAC-SHA1 OAuth 1.0 signing helpers and the mutable token fields filled in by the
 * resolve methods.
 */
public final class OAuthUtils {

    public static final String HTTP_AUTHORIZATION_HEADER = "Authorization";

    public static final String ENCODING = "UTF-8";

    public static final String FORM_ENCODED = "application/x-www-form-urlencoded";

    public static final String OAUTH_CALLBACK = "oauth_callback";

    public static final String OAUTH_CALLBACK_CONFIRMED = "oauth_callback_confirmed";

    public static final String OAUTH_CONSUMER_KEY = "oauth_consumer_key";

    public static final String OAUTH_NONCE = "oauth_nonce";

    public static final String OAUTH_SIGNATURE = "oauth_signature";

    public static final String OAUTH_SIGNATURE_METHOD = "oauth_signature_method";

    public static final String SIGNATURE_METHOD = "HMAC-SHA1";

    public static final String OAUTH_TIMESTAMP = "oauth_timestamp";

    public static final String OAUTH_TOKEN = "oauth_token";

    public static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";

    public static final String OAUTH_VERSION = "oauth_version";

    public static final String OAUTH_VERIFIER = "oauth_verifier";

    public static final String VERSION_1_0 = "1.0";

    private static final String TAG = OAuthUtils.class.getSimpleName();

    /**
     * The lazy group stops at the first '&', so oauth_token must not be the last field.
     * "oauth_token=abc&oauth_token_secret=xyz" yields "abc". The pattern cannot match inside
     * "oauth_token_secret=", because '=' must follow "oauth_token" directly.
     */
    private static final Pattern Pattern_Token = Pattern.compile("oauth_token=([\\s\\S]+?)&");

    /**
     * The group is greedy to the end of input, so the secret must be the last field.
     * "oauth_token_secret=xyz&a=1" would yield "xyz&a=1".
     */
    private static final Pattern Pattern_Secret = Pattern.compile("oauth_token_secret=([\\s\\S]+)");

    private static final Pattern AuthorizedToken = Pattern.compile("oauth_token=([\\s\\S]+?)&");
    /**
     * Like Pattern_Secret, this runs to the end of input, so oauth_verifier must be the last
     * field.
     */
    private static final Pattern AuthorizedVerifier = Pattern.compile("oauth_verifier=([\\s\\S]+)");

    private static final String MAC_NAME = "HmacSHA1";

    /**
     * Letters, digits and "-._~" stay as they are. Passing false makes a space encode as %20
     * rather than '+'.
     */
    private static final PercentEscaper percentEncoder = new PercentEscaper("-._~", false);

    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

    private transient Base64 base64;

    private String mUnauthorizedToken;
    private String mUnauthorizedSecret;
    private String mAuthorizedRequestToken;
    private String mAuthorizedRequestTokenVerifier;
    private String mAccessToken;
    private String mAccessTokenSecret;

    public OAuthUtils() {
        base64 = new Base64();
    }

    /**
     * Get a timestamp that is the number of seconds since January 1, 1970
     *
     * @return the timestamp
     */
    public String generateTimestamp() {
        // Whole seconds, truncated.
        return Long.toString(System.currentTimeMillis() / 1000);
    }

    /**
     * Get a nonce (a random number)
     *
     * @return a random number converted to a string
     */
    public String generateNonce() {
        // nextLong may be negative, so a nonce can start with '-'. The percent encoder leaves '-'
        // unchanged.
        return Long.toString(NONCE_RANDOM.nextLong());
    }

    /**
     * Normalize the URL, which consists of a scheme, authority and path, and does not contain any query parameters.
     * The default port of the scheme is dropped from the authority.
     *
     * @param url URL string to be normalized
     * @return normalized url string
     * @throws URISyntaxException
     */
    public String normalizeRequestUrl(String url) throws URISyntaxException {
        // A URL with no scheme or authority makes getScheme or getAuthority return null, and the
        // toLowerCase call then throws NullPointerException. That exception is not the
        // URISyntaxException caught in generate.
        URI uri = new URI(url);
        String scheme = uri.getScheme().toLowerCase();
        String authority = uri.getAuthority().toLowerCase();
        boolean dropPort = (scheme.equals("http") && uri.getPort() == 80)
                || (scheme.equals("https") && uri.getPort() == 443);
        if (dropPort) {
            // find the last : in the authority
            int index = authority.lastIndexOf(":");
            if (index >= 0) {
                authority = authority.substring(0, index);
            }
        }
        String path = uri.getRawPath();
        if (path == null || path.length() <= 0) {
            path = "/";
        }
        // we know that there is no query and no fragment here.
        return scheme + "://" + authority + path;
    }

    /**
     * Normalized all of the parameters for an OAuth signature
     *
     * @param parameters: the map of parameters
     * @return a string of normalized parameters
     */
    public String normalizeParameters(HashMap<String, String> parameters) {
        // A null map yields an empty string, so the base string ends with "&" and nothing after
        // it.
        if (parameters == null) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            // Collect all of the parameters into a list
            ArrayList<String> paramNames = new ArrayList<String>(parameters.keySet());
            // Sort lexicographically by parameter name, in ascending order
            Collections.sort(paramNames, new Comparator<String>() {
                @Override
                public int compare(String object1, String object2) {
                    return object1.compareTo(object2);
                }

            });
            // Normalize the parameters then build the base string
            for (int num = 0, len = paramNames.size(); num < len; num ++){
                String name = paramNames.get(num);
                if (OAUTH_SIGNATURE.equals(name) || "realm".equals(name)) {
                    // the signature is not included in the normalized parameter list
                    // Also, exclude realm.
                    continue;
                }
                if (num > 0) {
                    sb.append("&");
                }
                String value = parameters.get(name);
                sb.append(name);
                sb.append("=");
                sb.append(value);
            }
            return sb.toString();
        }
    }

    /**
     * Generate the OAuth signature base string as defined in the OAuth specification
     *
     * @param method: request method
     * @param url: String representation of the URL prior to adding request params
     * @param parameters
     * @return the OAuth signature base string
     */
    public String generate(String method, String url, HashMap<String, String> parameters) {
        String result = null;
        try {
            String normalizedUrl = normalizeRequestUrl(url);
            String normalizedParameters = normalizeParameters(parameters);
            // The base string is METHOD&enc(url)&enc(params). A null method becomes "null". If the
            // URL cannot be parsed, the result is null, and sign then throws when it reads the bytes.
            StringBuilder builder = new StringBuilder(String.valueOf(method)).append('&').append(
                    percentEncode(normalizedUrl)).append('&').append(percentEncode(normalizedParameters));
            result = builder.toString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * 校验服务器向未授权的request token返回的字符串
     * @param authorizedResponse 服务器返回的字符串
     * @return 是否解析成功
     */
    public boolean resolveAuthorizedToken(final String authorizedResponse) {
        // Both patterns must match. The stored token and verifier are replaced only together, and
        // only on success.
        Matcher token_matcher = AuthorizedToken.matcher(authorizedResponse);
        Matcher verifier_matcher = AuthorizedVerifier.matcher(authorizedResponse);
        if (verifier_matcher.find() && token_matcher.find()) {
            String token = token_matcher.group(1);
            String verifier = verifier_matcher.group(1);
            mAuthorizedRequestToken = token;
            mAuthorizedRequestTokenVerifier = verifier;
            return true;
        }
        else {
            return false;
        }
    }

    public String getAuthorizedRequestToken() {
        return mAuthorizedRequestToken;
    }

    public String getAuthorizedRequestTokenVerifier() {
        return mAuthorizedRequestTokenVerifier;
    }

    /**
     * Same rule as resolveAuthorizedToken: both token and secret must be found, or nothing is
     * stored.
     */
    public boolean resolveUnauthorizedRequestTokenResponse(final String response) {
        Matcher token_matcher = Pattern_Token.matcher(response);
        Matcher secret_matcher = Pattern_Secret.matcher(response);
        if (secret_matcher.find() && token_matcher.find()) {
            String token = token_matcher.group(1);
            String secret = secret_matcher.group(1);
            mUnauthorizedToken = token;
            mUnauthorizedSecret = secret;
            return true;
        }
        else {
            return false;
        }
    }

    public String getUnauthorizedToken() {
        return mUnauthorizedToken;
    }

    public String getUnauthorizedSecret() {
        return mUnauthorizedSecret;
    }

    /**
     * Access token responses are parsed with the same patterns as request token responses.
     */
    public boolean resolveAccessToken(final String accessTokenResponse) {
        Matcher token_matcher = Pattern_Token.matcher(accessTokenResponse);
        Matcher secret_matcher = Pattern_Secret.matcher(accessTokenResponse);

        if (secret_matcher.find() && token_matcher.find()) {
            String token = token_matcher.group(1);
            String secret = secret_matcher.group(1);
            mAccessToken = token;
            mAccessTokenSecret = secret;
            return true;
        }
        else {
            return false;
        }
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getAccessTokenSecret() {
        return mAccessTokenSecret;
    }



    public String generateGetRequestTokenOAuthHeader(String httpMethod, String finalUrl) {
        final HashMap<String, String> params = new HashMap<String, String>();
        String consumer_key = DGCInternal.getInstance().getConsumerKey();
        final String signature_method = OAuthUtils.SIGNATURE_METHOD;
        final String timestamp = generateTimestamp();
        final String nonce = generateNonce();
        final String version = OAuthUtils.VERSION_1_0;
        // The callback is part of the signed parameters and is also sent in the header. The two
        // values must stay identical.
        final String callback_url = "dgc-request-token-callback";

        // The signed parameters must match the header fields exactly, apart from oauth_signature.
        // A field added to only one of them would make the server's signature check fail.
        // normalizeParameters joins the values as given, so values that may hold reserved
        // characters are put percent-encoded.
        params.put(OAuthUtils.OAUTH_CONSUMER_KEY, percentEncode(consumer_key));
        params.put(OAuthUtils.OAUTH_SIGNATURE_METHOD, signature_method);
        params.put(OAuthUtils.OAUTH_TIMESTAMP, timestamp);
        params.put(OAuthUtils.OAUTH_NONCE, nonce);
        params.put(OAuthUtils.OAUTH_VERSION, version);
        params.put(OAuthUtils.OAUTH_CALLBACK, callback_url);

        String result = null;
        try {
            // The null token secret becomes an empty string in sign, so the key is "<encoded
            // consumer secret>&".
            String signature = sign(httpMethod, finalUrl, params, DGCInternal.getInstance().getConsumerSecret(), null);
            result = OAuthUtils.prepareOAuthHeader(
                    OAuthUtils.OAUTH_CONSUMER_KEY, consumer_key,
                    OAuthUtils.OAUTH_SIGNATURE_METHOD, signature_method,
                    OAuthUtils.OAUTH_SIGNATURE, signature,
                    OAuthUtils.OAUTH_TIMESTAMP, timestamp,
                    OAuthUtils.OAUTH_NONCE, nonce,
                    OAuthUtils.OAUTH_VERSION, version,
                    OAuthUtils.OAUTH_CALLBACK, callback_url
            );
        }
        catch (Exception ex) {
            // Any failure, including a bad URL, a null URL part or a missing algorithm, yields a
            // null header instead of an exception.
            result = null;
        }
        return result;
    }

    public String generateGetAccessTokenOAuthHeader(String httpMethod, String finalUrl, String authorizedRequstToken, String authorizedRequestTokenVerifier) {
        final HashMap<String, String> params = new HashMap<String, String>();
        DGCInternal ds = DGCInternal.getInstance();
        String consumer_key = ds.getConsumerKey();
        final String signature_method = OAuthUtils.SIGNATURE_METHOD;
        final String timestamp = generateTimestamp();
        final String nonce = generateNonce();
        final String version = OAuthUtils.VERSION_1_0;


        // As in generateGetRequestTokenOAuthHeader, values that may hold reserved characters are
        // put percent-encoded.
        params.put(OAuthUtils.OAUTH_CONSUMER_KEY, percentEncode(consumer_key));
        params.put(OAuthUtils.OAUTH_TOKEN, percentEncode(authorizedRequstToken));
        params.put(OAuthUtils.OAUTH_SIGNATURE_METHOD, signature_method);
        params.put(OAuthUtils.OAUTH_TIMESTAMP, timestamp);
        params.put(OAuthUtils.OAUTH_NONCE, nonce);
        params.put(OAuthUtils.OAUTH_VERSION, version);
        // The access token exchange (a verifier given) is signed with the verifier and keyed with
        // the request token secret; other calls are keyed with the access token secret.
        String token_secret = ds.getAccessTokenSecret();
        if (authorizedRequestTokenVerifier != null) {
            params.put(OAuthUtils.OAUTH_VERIFIER, percentEncode(authorizedRequestTokenVerifier));
            token_secret = mUnauthorizedSecret;
        }

        String result = null;
        try {
            String signature = sign(httpMethod, finalUrl, params, DGCInternal.getInstance().getConsumerSecret(), token_secret);
            result = OAuthUtils.prepareOAuthHeader(
                    OAuthUtils.OAUTH_CONSUMER_KEY, consumer_key,
                    OAuthUtils.OAUTH_TOKEN, authorizedRequstToken,
                    OAuthUtils.OAUTH_SIGNATURE_METHOD, signature_method,
                    OAuthUtils.OAUTH_SIGNATURE, signature,
                    OAuthUtils.OAUTH_TIMESTAMP, timestamp,
                    OAuthUtils.OAUTH_NONCE, nonce,
                    OAuthUtils.OAUTH_VERSION, version
            );
            if (authorizedRequestTokenVerifier != null) {
                result += ", " + OAuthUtils.OAUTH_VERIFIER + "=\"" + percentEncode(authorizedRequestTokenVerifier) + "\"";
            }
        }
        catch (Exception ex) {
            result = null;
        }

        return result;
    }

    /**
     * Sign the request per the OAuth specification
     *
     * @param method: request method
     * @param url: The url prior to adding any parameters
     * @param parameters
     * @param consumerSecret
     * @param tokenSecret
     * @return the signature
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    public String sign(String method, String url, HashMap<String, String> parameters,
            String consumerSecret, String tokenSecret) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException {
        // The key is enc(consumerSecret)&enc(tokenSecret). With a null token secret it ends in a
        // bare '&'.
        StringBuilder keyBuilder = new StringBuilder(percentEncode(consumerSecret)).append('&').append(percentEncode(tokenSecret));
        SecretKey key = new SecretKeySpec(keyBuilder.toString().getBytes(OAuthUtils.ENCODING), MAC_NAME);
        Mac mac = Mac.getInstance(MAC_NAME);
        mac.init(key);
        String signatureBase = generate(method, url, parameters);

        byte[] signatureBytes = mac.doFinal(signatureBase.getBytes(ENCODING));
        // trim removes any trailing line break the encoder appends.
        return base64Encode(signatureBytes).trim();
    }


    /**
     * Percent-encode the given string per the OAuth specification
     *
     * @param s the string to be encoded
     * @return the encoded string
     */
    public static String percentEncode(String s) {
        // A null input yields an empty string instead of throwing.
        return (s == null) ? "" : percentEncoder.escape(s);

    }

    /**
     * Base64-encode the given data and return a newly allocated String with the result
     *
     * @param data: the bytes to encode
     * @return a newly allocated String with the Base64-encoded data
     */
    private String base64Encode(byte[] data) {
        return new String(base64.encode(data));
    }

    /**
     * Format a list of OAuth key value pairs in the format key="value". All keys are percent-encoded.
     * Keys beginning with oauth_ cause values to be encoded using percent encoding.
     *
     * @param oauthParameters: the list of key/value pairs
     * @return headerString The string containing all of the key value pairs formatted as above.
     */
    public static String prepareOAuthHeader(String... oauthParameters) {
        StringBuilder sb = new StringBuilder("OAuth ");
        // Arguments must come in key/value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < oauthParameters.length; i = i + 2) {
            if (i > 0) {
                sb.append(", ");
            }
            // only encode the values for oauth keys
            String value = oauthParameters[i].startsWith("oauth_") ? percentEncode(oauthParameters[i+1]) : oauthParameters[i+1];
            sb.append(percentEncode(oauthParameters[i])).append("=\"").append(value).append("\"");
        }
        return sb.toString();
    }
}
