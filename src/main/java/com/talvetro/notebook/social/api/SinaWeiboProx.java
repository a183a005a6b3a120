/*
 * Implements the weibo calls for one service on top of the OAuth request classes. Asynchronous
 * calls go through get, which builds an anonymous OAuthGetRequest using method 2 and a fresh OAuth
 * made from the static app key. The raw response goes to a Reply, whose onResponse parses it and
 * calls the typed callback; parse failures and server errors both end in callback.onFail. Status
 * updates build their own post and upload requests in the same shape, while getFriends uses the
 * synchronous http inherited from WeiboSupport. The order of calls is request token, then the
 * authorization page, then the access token, then the other calls.
 */
package com.talvetro.notebook.social.api;

import com.talvetro.notebook.social.net.AccessToken;
import com.talvetro.notebook.social.net.OAuth;
import com.talvetro.notebook.social.net.OAuthGetRequest;
import com.talvetro.notebook.social.net.OAuthPostRequest;
import com.talvetro.notebook.social.net.OAuthToken;
import com.talvetro.notebook.social.net.OAuthUploadRequest;
import com.talvetro.notebook.social.net.PostParameter;
import com.talvetro.notebook.social.net.RequestCallback;
import com.talvetro.notebook.social.net.RequestToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新浪微博（OAuth 1.0 接口）。认证信息放在 Authorization 请求头中（认证方式2）。
 */
public class SinaWeiboProx extends WeiboSupport implements SocialProx {

	public static final String APITYPE = "sina";

	/**
	 * These fields are not final and are read each time a request builds its OAuth, so an
	 * assignment made before a call takes effect for that call.
	 */
	public static String APP_KEY = "YOUR_APP_KEY";
	public static String APP_KEY_SECRET = "YOUR_APP_KEY_SECRET";

	private static String baseURL = "http://api.t.sina.com.cn/";
	private static String verify_credentials = baseURL + "account/verify_credentials.json";
	private static String statuses_friends = baseURL + "statuses/friends.json";
	private static String statuses_update = baseURL + "statuses/update.json";
	private static String statuses_upload = baseURL + "statuses/upload.json";

	private String requestTokenURL = baseURL + "oauth/request_token";
	private String authenticationURL = baseURL + "oauth/authorize";
	private String accessTokenURL = baseURL + "oauth/access_token";

	/**
	 * Package-private, so instances are created only from within this package.
	 */
	SinaWeiboProx() {
		super();
	}

	/** 请求成功后解析回应并通知回调；失败时回调收到服务器的错误说明 */
	private abstract static class Reply {
		/**
		 * Kept so that deliver can report a parse failure to the same callback that would have
		 * received the result.
		 */
		final RequestCallback callback;

		Reply(RequestCallback cb) {
			this.callback = cb;
		}

		abstract void onResponse(String response) throws Exception;
	}

	/**
	 * screen_name, name and profile_image_url are required; if one is missing, JSONException is
	 * thrown, which deliver turns into onFail. The other fields fall back to empty strings through
	 * optString. user_name receives screen_name and user_srceen_name receives name.
	 */
	private static User parseToUser(JSONObject json) throws JSONException {
		User u = new User();
		u.user_name = json.getString("screen_name");
		u.user_srceen_name = json.getString("name");
		u.user_image_url = json.getString("profile_image_url");
		u.desc = json.optString("description");
		u.location = json.optString("location");
		u.follow_counts = json.optString("followers_count");
		u.friend_counts = json.optString("friends_count");
		u.status_counts = json.optString("statuses_count");
		return u;
	}

	/** 解析返回的错误信息，如 {"error_code":"400","error":"40025:Error: repeated weibo text!"} */
	private static String parseErrorJson(String jsonString) {
		// Null passes through unchanged, so the callback's onFail can receive null.
		if (jsonString == null) {
			return null;
		}
		// Any reply text containing Timeout is replaced by a fixed message for the user before
		// JSON parsing is tried.
		if (jsonString.contains("Timeout")) {
			return "连接超时,请稍候再试";
		}
		try {
			return new JSONObject(jsonString).getString("error");
		} catch (JSONException e) {
			// Text that is not JSON, or JSON without an error field, is returned as it is.
			return jsonString;
		}
	}

	private static void deliver(Reply reply, Object response) {
		try {
			// The cast expects the request to deliver a String; any other type throws
			// ClassCastException, which is caught below like a parse error.
			reply.onResponse((String) response);
		} catch (Exception e) {
			// e.toString() includes the exception class name, whereas server errors reach onFail
			// through parseErrorJson.
			reply.callback.onFail(e.toString());
		}
	}

	private void get(final String url, final PostParameter[] params,
			final PostParameter[] headerParams, final OAuthToken token, final Reply reply) {
		new OAuthGetRequest() {
			@Override
			public void onSuccess(Object object) {
				deliver(reply, object);
			}

			@Override
			public void onFail(String error) {
				reply.callback.onFail(parseErrorJson(error));
			}

			@Override
			public String getUrl() {
				return url;
			}

			@Override
			public PostParameter[] getPostParams() {
				return params;
			}

			@Override
			public PostParameter[] getHeaderParams() {
				return headerParams;
			}

			@Override
			public OAuthToken getOAuthToken() {
				return token;
			}

			@Override
			public int getOAuthMethrod() {
				return 2;
			}

			@Override
			public OAuth getOAuth() {
				// A new OAuth is built for each request, so it always uses the current APP_KEY
				// values.
				return new OAuth(APP_KEY, APP_KEY_SECRET);
			}
		}.makeRequest();
	}

	public String getApiType() {
		return APITYPE;
	}

	public String getAccessTokenURL() {
		return accessTokenURL;
	}

	public String getAuthenticationURL() {
		return authenticationURL;
	}

	/**
	 * oauth_callback is passed as a header parameter, so it is both signed and sent in the
	 * Authorization header; no token is given because none exists at this step.
	 */
	public void getOAuthRequestToken(String callback_url, final RequestTokenCallback rcb) {
		get(requestTokenURL, null,
				new PostParameter[] { new PostParameter("oauth_callback", callback_url) },
				null, new Reply(rcb) {
					void onResponse(String response) throws Exception {
						// The raw response body is passed to RequestToken without any parsing
						// here.
						rcb.onSuccess(new RequestToken(response));
					}
				});
	}

	/**
	 * The accessTokenURL parameter hides the field, so the caller chooses the endpoint. The
	 * request token signs the call, and the pin goes out as oauth_verifier.
	 */
	public void getAccessToken(RequestToken token, String pin, String accessTokenURL,
			final AccessTokenCallback cb) {
		get(accessTokenURL, null,
				new PostParameter[] { new PostParameter("oauth_verifier", pin) }, token,
				new Reply(cb) {
					void onResponse(String response) {
						cb.onSuccess(new AccessToken(response));
					}
				});
	}

	public AccessToken getAccessTokenByXAuth(String userName, String passwd,
			String accessTokenURL) throws WeiboException {
		return null;
	}

	public PostParameter[] generateXAuthParams(String userName, String passwd) {
		return null;
	}

	public String createFriendship(String id, AccessToken token) throws WeiboException {
		return null;
	}

	public void currentUser(AccessToken token, final GetUserCallback cb) {
		get(verify_credentials, null, null, token, new Reply(cb) {
			void onResponse(String response) throws Exception {
				cb.onSuccess(parseToUser(new JSONObject(response)));
			}
		});
	}

	public void getCurUserFriends(AccessToken token, String cursor, String count,
			final GetFriendsCallback cb) {
		// A null or empty cursor becomes 0 and a null or empty count becomes 20, so passing null
		// for both asks for the first page of twenty.
		PostParameter[] params = {
				new PostParameter("cursor", cursor == null || cursor.equals("") ? "0" : cursor),
				new PostParameter("count", count == null || count.equals("") ? "20" : count) };
		get(statuses_friends, params, null, token, new Reply(cb) {
			void onResponse(String response) throws Exception {
				// The response must be an object holding a users array; anything else throws
				// inside deliver and ends in onFail.
				JSONArray users = new JSONObject(response).getJSONArray("users");
				List<User> list = new ArrayList<User>();
				for (int i = 0; i < users.length(); i++) {
					list.add(parseToUser(users.getJSONObject(i)));
				}
				cb.onSuccess(list);
			}
		});
	}

	public String getFriends(AccessToken token, RequestCallback rcb) throws WeiboException {
		// Blocks the calling thread and always asks for 30 friends. On failure rcb hears of it
		// before WeiboException is thrown; on success the body is only returned and is never
		// passed to rcb.
		return http.SendGetRequest(token, statuses_friends, null,
				new PostParameter[] { new PostParameter("count", "30") }, 2, rcb).asString();
	}

	public void updateStatus(final AccessToken token, String status, final StatusCallback cb) {
		final PostParameter[] params = { new PostParameter("status", status) };
		new OAuthPostRequest() {
			@Override
			public void onSuccess(Object object) {
				// Success ignores the response body: any successful reply is reported as true.
				cb.onSuccess(true);
			}

			@Override
			public void onFail(String error) {
				cb.onFail(parseErrorJson(error));
			}

			@Override
			public String getUrl() {
				return statuses_update;
			}

			@Override
			public PostParameter[] getPostParams() {
				return params;
			}

			@Override
			public PostParameter[] getHeaderParams() {
				return null;
			}

			@Override
			public OAuthToken getOAuthToken() {
				return token;
			}

			@Override
			public int getOAuthMethrod() {
				return 2;
			}

			@Override
			public OAuth getOAuth() {
				return new OAuth(APP_KEY, APP_KEY_SECRET);
			}
		}.makeRequest();
	}

	public void updateStatusWithPic(final AccessToken token, String status,
			final byte[] data, final StatusCallback cb) {
		final PostParameter[] params = { new PostParameter("status", status) };
		new OAuthUploadRequest() {
			@Override
			public void onSuccess(Object object) {
				cb.onSuccess(true);
			}

			@Override
			public void onFail(String error) {
				cb.onFail(parseErrorJson(error));
			}

			@Override
			public String getUrl() {
				return statuses_upload;
			}

			@Override
			public String getUploadKey() {
				// The image bytes are sent in the multipart field named pic, next to the status
				// text field.
				return "pic";
			}

			@Override
			public byte[] getPicData() {
				return data;
			}

			@Override
			public PostParameter[] getPostParams() {
				return params;
			}

			@Override
			public PostParameter[] getHeaderParams() {
				return null;
			}

			@Override
			public OAuthToken getOAuthToken() {
				return token;
			}

			@Override
			public int getOAuthMethrod() {
				return 2;
			}

			@Override
			public OAuth getOAuth() {
				return new OAuth(APP_KEY, APP_KEY_SECRET);
			}
		}.makeRequest();
	}
}
