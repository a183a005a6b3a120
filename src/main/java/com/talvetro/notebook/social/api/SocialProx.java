/*
 * Declares the per-service weibo operations. Each asynchronous call takes a callback that extends
 * RequestCallback with a typed onSuccess, while failures arrive as text through onFail. The flow
 * runs from the request token through the authorization page and the access token to the user,
 * friend and status calls.
 */
package com.talvetro.notebook.social.api;

import com.talvetro.notebook.social.net.AccessToken;
import com.talvetro.notebook.social.net.PostParameter;
import com.talvetro.notebook.social.net.RequestCallback;
import com.talvetro.notebook.social.net.RequestToken;

import java.util.List;

/**
 * 一种微博（新浪、腾讯）的 OAuth 授权和接口调用。结果通过回调返回。
 */
public interface SocialProx {

	public interface RequestTokenCallback extends RequestCallback {
		public void onSuccess(RequestToken requestToken);
	}

	public interface AccessTokenCallback extends RequestCallback {
		public void onSuccess(AccessToken accessToken);
	}

	public interface StatusCallback extends RequestCallback {
		public void onSuccess(Boolean success);
	}

	public interface GetUserCallback extends RequestCallback {
		public void onSuccess(User user);
	}

	public interface GetFriendsCallback extends RequestCallback {
		public void onSuccess(List<User> friendList);
	}

	/** 微博类型，也是保存令牌时偏好设置键的前缀 */
	public String getApiType();

	public void getOAuthRequestToken(String callback_url, RequestTokenCallback rcb);

	/**
	 * pin is the verifier the user obtains after authorizing the request token; it is sent as
	 * oauth_verifier.
	 */
	public void getAccessToken(RequestToken token, String pin, String accessTokenURL,
			AccessTokenCallback cb);

	public String getAccessTokenURL();

	/** 用户授权页面的地址，后面接 ?oauth_token=... */
	public String getAuthenticationURL();

	public AccessToken getAccessTokenByXAuth(String userName, String passwd,
			String accessTokenURL) throws WeiboException;

	public PostParameter[] generateXAuthParams(String userName, String passwd);

	public void currentUser(AccessToken token, GetUserCallback cb);

	/**
	 * 当前用户关注的好友
	 * 
	 * @param cursor 从第几个好友开始（从0起），null 表示第一页
	 * @param count 每页的个数
	 */
	public void getCurUserFriends(AccessToken token, String cursor, String count,
			GetFriendsCallback cb);

	/**
	 * Unlike the callback methods, this call is synchronous and returns the raw response body.
	 */
	public String getFriends(AccessToken token, RequestCallback rcb) throws WeiboException;

	public String createFriendship(String id, AccessToken token) throws WeiboException;

	public void updateStatus(AccessToken token, String status, StatusCallback cb);

	public void updateStatusWithPic(AccessToken token, String status, byte[] data,
			StatusCallback cb);
}
