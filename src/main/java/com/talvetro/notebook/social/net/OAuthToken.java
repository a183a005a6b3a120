/*
 * Holds a token and its secret, parsed from a form-encoded server reply. Pairs without = and
 * unknown names are ignored, and a field that is missing stays null. Values are kept exactly as
 * sent, with no URL decoding.
 */
package com.talvetro.notebook.social.net;

import java.io.Serializable;

/**
 * OAuth 令牌及其密钥，从服务器返回的 oauth_token=...&amp;oauth_token_secret=... 中解析，两个字段顺序不限
 */
public class OAuthToken implements Serializable {
	private static final long serialVersionUID = 3891133932519746686L;
	private String token;
	private String tokenSecret;

	public OAuthToken(String oauthTokenString) {
		// Example: "oauth_token_secret=s&oauth_token=t&x" gives token t and secret s, and the bare
		// x is skipped; if a name repeats, its last value wins.
		for (String pair : oauthTokenString.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String name = pair.substring(0, eq);
			if (name.equals("oauth_token")) {
				token = pair.substring(eq + 1);
			} else if (name.equals("oauth_token_secret")) {
				tokenSecret = pair.substring(eq + 1);
			}
		}
	}

	/**
	 * Package-private constructor for code in this package that already has both parts separately.
	 */
	OAuthToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}
}
