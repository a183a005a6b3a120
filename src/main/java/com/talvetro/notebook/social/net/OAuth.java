/*
 * Both public methods build a map of percent-encoded parameters for signing. The map starts with
 * the url's own query parameters from queryParams, and the rest are added through put. sign then
 * hands the method, url, map and both secrets to OAuthUtils. Query-string mode emits the caller's
 * params plus the signature. Header mode adds the consumer key, signature method, timestamp,
 * nonce, version and token itself, and returns the Authorization header value.
 */
package com.talvetro.notebook.social.net;

import com.talvetro.gc.OAuthUtils;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * OAuth 1.0 HMAC-SHA1 签名：签名基串由请求方法、URL（不含查询串）以及URL查询参数和给定参数组成，
 * 密钥为 consumerSecret&amp;tokenSecret。
 */
public class OAuth {
	private final String consumerKey;
	private final String consumerSecret;
	/**
	 * Produces the timestamps and nonces for header mode; each OAuth has its own instance.
	 */
	private final OAuthUtils utils = new OAuthUtils();

	public OAuth(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	/**
	 * 认证方式1：参数（已含 oauth_* 认证参数）连同签名组成查询串，如 "a=1&b=x%20y&oauth_signature=..."
	 */
	public String generateOauthQueryString(String url, PostParameter[] params,
			String method, OAuthToken token) {
		StringBuilder query = new StringBuilder();
		// Url query parameters are signed but not repeated in the returned string, because they
		// stay on the url.
		HashMap<String, String> signed = queryParams(url);
		if (params != null) {
			for (PostParameter p : params) {
				// Only the caller's params are added here; this mode adds no timestamp or nonce of
				// its own.
				put(signed, p.name, p.value);
				query.append(OAuthUtils.percentEncode(p.name)).append('=')
						.append(OAuthUtils.percentEncode(p.value)).append('&');
			}
		}
		// The loop leaves a trailing & after each pair, and oauth_signature follows it, so the
		// result never ends with a stray separator.
		return query.append("oauth_signature=")
				.append(OAuthUtils.percentEncode(sign(method, url, signed, token)))
				.toString();
	}

	/**
	 * 认证方式2：Authorization 请求头 "OAuth oauth_consumer_key="...", ..."，含 headerParams（如
	 * oauth_callback、oauth_verifier）；postParams 与 URL 查询参数只参与签名。
	 */
	public String generateAuthorizationHeader(String method, String url,
			PostParameter[] headerParams, PostParameter[] postParams,
			OAuthToken token) {
		HashMap<String, String> oauth = new HashMap<String, String>();
		oauth.put(OAuthUtils.OAUTH_CONSUMER_KEY, consumerKey);
		oauth.put(OAuthUtils.OAUTH_SIGNATURE_METHOD, OAuthUtils.SIGNATURE_METHOD);
		oauth.put(OAuthUtils.OAUTH_TIMESTAMP, utils.generateTimestamp());
		oauth.put(OAuthUtils.OAUTH_NONCE, utils.generateNonce());
		oauth.put(OAuthUtils.OAUTH_VERSION, OAuthUtils.VERSION_1_0);
		// Without a token, as in the request-token step, no oauth_token is sent and sign receives
		// a null token secret.
		if (token != null) {
			oauth.put(OAuthUtils.OAUTH_TOKEN, token.getToken());
		}
		if (headerParams != null) {
			for (PostParameter p : headerParams) {
				// Header params share this map, so names such as oauth_verifier are both signed
				// and sent; a header param with the name of a built-in key replaces the built-in
				// value.
				oauth.put(p.name, p.value);
			}
		}
		// Url query params and postParams take part in signing but are never put into the header.
		HashMap<String, String> signed = queryParams(url);
		for (String name : oauth.keySet()) {
			put(signed, name, oauth.get(name));
		}
		if (postParams != null) {
			for (PostParameter p : postParams) {
				put(signed, p.name, p.value);
			}
		}
		// The signature is added only after signing, so it never becomes part of its own base
		// string.
		oauth.put(OAuthUtils.OAUTH_SIGNATURE, sign(method, url, signed, token));
		// pairs alternates name and value in the form prepareOAuthHeader takes; the order follows
		// HashMap iteration.
		String[] pairs = new String[oauth.size() * 2];
		int i = 0;
		for (String name : oauth.keySet()) {
			pairs[i++] = name;
			pairs[i++] = oauth.get(name);
		}
		return OAuthUtils.prepareOAuthHeader(pairs);
	}

	private String sign(String method, String url, HashMap<String, String> encoded, OAuthToken token) {
		try {
			return utils.sign(method, url, encoded, consumerSecret,
					token == null ? null : token.getTokenSecret());
		} catch (Exception e) {
			// Signing failures surface as an unchecked IllegalStateException, so callers need no
			// checked catch.
			throw new IllegalStateException(e);
		}
	}

	/** OAuthUtils.sign 按原样拼接参数，所以名称和值在这里先做百分号编码 */
	private static void put(HashMap<String, String> encoded, String name, String value) {
		// Keys are stored encoded in a map, so a repeated parameter name keeps only its last
		// value.
		encoded.put(OAuthUtils.percentEncode(name), OAuthUtils.percentEncode(value));
	}

	private static HashMap<String, String> queryParams(String url) {
		HashMap<String, String> encoded = new HashMap<String, String>();
		// getRawQuery keeps the escapes, so each part is decoded here and then encoded again by
		// put, making every source use one encoding. Empty pairs from && are skipped, and a name
		// without = gets an empty value.
		String query = URI.create(url).getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.length() == 0) {
					continue;
				}
				int eq = pair.indexOf('=');
				try {
					put(encoded, URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (java.io.UnsupportedEncodingException neverHappen) {
				}
			}
		}
		return encoded;
	}
}
