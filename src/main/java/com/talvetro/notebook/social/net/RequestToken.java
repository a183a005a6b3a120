/*
 * OAuth request token that can build the user authorization link from its token.
 */
package com.talvetro.notebook.social.net;

import com.talvetro.notebook.social.api.WeiboException;

public class RequestToken extends OAuthToken {
	private static final long serialVersionUID=-8214365845469757952L;
	public RequestToken(String oauthTokenString) throws WeiboException{
		super(oauthTokenString);
	}
	RequestToken(String token, String tokenSecret) {
		super(token, tokenSecret);
	}
	/**
	 * Appends with "?", so authorizationURL must not already hold a query string.
	 */
	public String getAuthenticationURL(String authorizationURL) {
		return authorizationURL + "?oauth_token=" + getToken();
	}
}
