/*
 * Only a type marker over OAuthToken; the token string is parsed the same way as any other token.
 */
package com.talvetro.notebook.social.net;

/**
 * 用户授权后换得的访问令牌
 */
public class AccessToken extends OAuthToken {
	private static final long serialVersionUID = -8344528374458826291L;

	public AccessToken(String oauthTokenString) {
		super(oauthTokenString);
	}
}
