/*
 * Wraps a microblog web API behind SocialProx by building OAuth 1.0 parameter sets and handing
 * them to anonymous OAuthGetRequest, OAuthPostRequest or OAuthUploadRequest objects. Their
 * responses become User objects, token objects or success flags, delivered through callbacks.
 * Every request method first calls generateAuthorizationParams and then appends its API fields;
 * when makeRequest runs, the request object supplies its URL, its parameters, its token and an
 * OAuth built from APP_KEY and APP_KEY_SECRET. The usual order is getOAuthRequestToken, then
 * getAccessToken with the user's PIN, and then the AccessToken goes to every data call. Failures
 * pass through parseErrorJson, so callbacks get the server's msg text when there is one.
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

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QQWeiboProx extends WeiboSupport implements SocialProx {

	/**
	 * Returned by getApiType to tell this SocialProx implementation apart from others.
	 */
	public static final String APITYPE = "qq";
	public static final String DATA = "data";

	public static boolean DEBUG = true;
	public static String APP_KEY = "YOUR_APP_KEY";
	public static String APP_KEY_SECRET = "YOUR_APP_KEY_SECRET";

	/**
	 * The endpoint fields below are joined to baseURL once, during static initialization, so
	 * reassigning baseURL later changes only the URLs built inline in showUser and currentUser.
	 */
	private static String baseURL = "http://open.t.qq.com/api/";
	private static String statuses_friends = baseURL + "friends/idollist";
	private static String statuses_update = baseURL + "t/add";
	private static String user_friends_simple = baseURL + "friends/idollist_s";
	private static String statuses_upload = baseURL + "t/add_pic";
	/**
	 * Matches decimal character references of three to five digits only, so a two-digit reference
	 * such as one for a single ASCII letter is left untouched by unescape.
	 */
	private static Pattern escaped = Pattern.compile("&#([0-9]{3,5});");

	private static final String OAUTH_SIGNATURE_METHOD = "HMAC-SHA1";
	private static final String SUFFIX = ".json";

	QQWeiboProx() {
		super();

	}

	/**
	 * Reads the user object under the data key. Any missing field or malformed JSON makes the
	 * whole result null rather than a partly filled User, and currentUser passes that null
	 * straight to its callback. The /50 suffix is appended to the head URL as returned.
	 */
	private User parseToUser(String json) {

		User u = new User();
		try {
			JSONObject jsonObj = new JSONObject(json).getJSONObject(DATA);
			u.user_name = jsonObj.getString("name");
			u.user_srceen_name = jsonObj.getString("nick");
			u.user_image_url = jsonObj.getString("head") + "/50";
			// user_desc
			u.desc = jsonObj.getString("introduction");
			u.location = jsonObj.getString("location");
			u.follow_counts = jsonObj.getString("fansnum");
			u.friend_counts = jsonObj.getString("idolnum");
			u.status_counts = jsonObj.getString("tweetnum");
		} catch (Exception e) {
			u = null;
		}

		return u;
	}

	/**
	 * Builds one User per element of data.info with only name, nick and head set. An empty info
	 * array yields an empty list, while a JSONException yields null, which getCurUserFriends
	 * reports as a failure.
	 */
	private List<User> parseFriends(String json) {
		List<User> list = null;
		JSONArray jsonArray = null;
		try {
			JSONObject jsonObj = new JSONObject(json).getJSONObject(DATA);
			jsonArray = jsonObj.getJSONArray("info");
			int count = jsonArray.length();
			list = new ArrayList<User>();
			for (int i = 0; i < count; i++) {
				User u = new User();
				JSONObject jtemp = jsonArray.getJSONObject(i);
				u.user_name = jtemp.getString("name");
				u.user_srceen_name = jtemp.getString("nick");
				u.user_image_url = jtemp.getString("head") + "/50";
				list.add(u);
			}
		} catch (JSONException e) {
			list = null;
		}
		return list;
	}

	/**
	 * Reads the first two &-separated pieces as key=value pairs, writing the first value to
	 * tokenKey[0] and the second to tokenKey[1], so the caller must pass an array of length two or
	 * more. For example "oauth_token=abc&oauth_token_secret=def" gives abc and def and returns
	 * true. Null or empty input, or fewer than two pieces, returns false. When the second pair
	 * lacks '=', tokenKey[0] has already been written and false is still returned.
	 */
	static boolean parseToken(String response, String[] tokenKey) {
		boolean result = false;
		String[] tokens = null;
		if (response != null && !response.equals("")) {
			tokens = response.split("&");
		} else {
			return result;
		}

		if (tokens.length >= 2) {
			String strTokenKey = tokens[0];
			String strTokenSecrect = tokens[1];
			tokens = strTokenKey.split("=");
			if (tokens.length >= 2) {
				tokenKey[0] = tokens[1];
				tokens = strTokenSecrect.split("=");
				if (tokens.length >= 2) {
					tokenKey[1] = tokens[1];
					result = true;
				}
			}
		}

		return result;
	}

	public String asString(HttpURLConnection con) throws WeiboException {
		return "";
	}

	private String requestTokenURL = "https://open.t.qq.com/cgi-bin/request_token";
	private String authorizationURL = "https://open.t.qq.com/cgi-bin/authorize";
	private String authenticationURL = "https://open.t.qq.com/cgi-bin/authorize";
	private String accessTokenURL = "https://open.t.qq.com/cgi-bin/access_token";
	String responseAsString = null;

	/**
	 * Replaces each match with the character whose code is the captured decimal number, so
	 * "caf&#233;" becomes "café"; text with no match comes back unchanged.
	 */
	public static String unescape(String original) {
		Matcher matcher = escaped.matcher(original);
		StringBuffer unescaped = new StringBuffer();
		while (matcher.find()) {
			// quoteReplacement stops a decoded '$' or '\' from being read as a group reference or
			// escape by appendReplacement.
			matcher.appendReplacement(unescaped, Matcher.quoteReplacement(Character.toString((char) Integer
					.parseInt(matcher.group(1), 10))));
		}
		matcher.appendTail(unescaped);
		return unescaped.toString();
	}

	public void getOAuthRequestToken(String callback_url,
			RequestTokenCallback rcb) {

		// Only the callback URL is added to the base OAuth fields, because no token exists yet;
		// this is also why getOAuthToken returns null below.
		final PostParameter[] params = generateAuthorizationParams(callback_url,
				null, null);
		// Copied into a final local so the anonymous request class can capture it.
		final RequestTokenCallback cb = rcb;
		OAuthGetRequest req = new OAuthGetRequest() {

			@Override
			public void onSuccess(Object object) {
				String response = (String) object;
				RequestToken re = null;
				try {
					// The RequestToken constructor can throw WeiboException on a response it
					// cannot read, and that is reported through onFail instead of onSuccess.
					re = new RequestToken(response);
					cb.onSuccess(re);
				} catch (WeiboException e) {
					e.printStackTrace();
					cb.onFail(e.toString());
				}
			}

			@Override
			public void onFail(String error) {
				// Prefers the server's msg text and falls back to the raw error string when
				// parseErrorJson finds none.
				String errorMsg = parseErrorJson(error);
				if (errorMsg == null) {
					cb.onFail(error);
				} else {
					cb.onFail(errorMsg);
				}

			}

			@Override
			public String getUrl() {
				return requestTokenURL;
			}

			@Override
			public PostParameter[] getPostParams() {
				return params;
			}

			@Override
			public OAuthToken getOAuthToken() {
				return null;
			}

			@Override
			public int getOAuthMethrod() {
				return 1;
			}

			@Override
			public OAuth getOAuth() {
				return new OAuth(APP_KEY, APP_KEY_SECRET);
			}

			@Override
			public PostParameter[] getHeaderParams() {
				return null;
			}

		};
		req.makeRequest();
	}

	public void getAccessToken(final RequestToken token, final String pin,
			final String accessTokenURL, final AccessTokenCallback cb) {

		// The request token key and the PIN become oauth_token and oauth_verifier, and the request
		// is signed with the request token itself.
		final PostParameter[] postParams = generateAuthorizationParams(null,
				token.getToken(), pin);
		OAuthGetRequest req = new OAuthGetRequest() {

			@Override
			public void onSuccess(Object object) {

				String response = (String) object;
				AccessToken result = new AccessToken(response);

				cb.onSuccess(result);
			}

			@Override
			public void onFail(String error) {
				String errorMsg = parseErrorJson(error);
				if (errorMsg == null) {
					cb.onFail(error);
				} else {
					cb.onFail(errorMsg);
				}

			}

			@Override
			public String getUrl() {
				// Returns the method's accessTokenURL parameter, which shadows the field of the
				// same name, so setAccessTokenURL does not affect this request.
				return accessTokenURL;
			}

			@Override
			public PostParameter[] getPostParams() {
				return postParams;
			}

			@Override
			public OAuthToken getOAuthToken() {
				return token;
			}

			@Override
			public int getOAuthMethrod() {
				return 1;
			}

			@Override
			public OAuth getOAuth() {
				return new OAuth(APP_KEY, APP_KEY_SECRET);
			}

			@Override
			public PostParameter[] getHeaderParams() {
				return null;
			}

		};
		req.makeRequest();
	}

	public void setRequestTokenURL(String requestTokenURL) {
		this.requestTokenURL = requestTokenURL;
	}

	public String getRequestTokenURL() {
		return requestTokenURL;
	}

	public void setAuthorizationURL(String authorizationURL) {
		this.authorizationURL = authorizationURL;
	}

	public String getAuthorizationURL() {
		return authorizationURL;
	}

	public String getAuthenticationURL() {
		return authenticationURL;
	}

	public void setAccessTokenURL(String accessTokenURL) {
		this.accessTokenURL = accessTokenURL;
	}

	public String getAccessTokenURL() {
		return accessTokenURL;
	}

	public void setToken(String token, String tokenSecret) {
		http.setToken(token, tokenSecret);
	}

	/**
	 * Unlike the callback-style methods, this returns the response text from http.SendGetRequest
	 * directly and also passes rcb along.
	 */
	public String showUser(AccessToken token, RequestCallback rcb) throws WeiboException {
		PostParameter[] params =generateAuthorizationParams(null, token.getToken(), null);
		return http
				.SendGetRequest(token, baseURL
						+ "user/info?format=json", null, params,
						1,rcb).asString();
	}

	@Override
	public void updateStatus(final AccessToken token, final String status,
			final StatusCallback cb) {

		PostParameter[] params = generateAuthorizationParams(null,
				token.getToken(), null);
		// The copy holds every auth field followed by five API fields. With a token and no
		// verifier or callback, that is 6 auth entries plus 5, giving 11.
		PostParameter[] newPostParameters = new PostParameter[params.length + 5];
		for (int i = 0; i < params.length; i++) {
			newPostParameters[i] = params[i];
		}
		newPostParameters[params.length] = new PostParameter("format", "json");
		newPostParameters[params.length + 1] = new PostParameter("content",
				status);
		newPostParameters[params.length + 2] = new PostParameter("clientip",
				"127.0.0.1");
		newPostParameters[params.length + 3] = new PostParameter("jing", " ");
		newPostParameters[params.length + 4] = new PostParameter("wei", " ");

		OAuthPostRequest req = new OAuthPostRequest() {

			@Override
			public void onSuccess(Object object) {

				// The response body is ignored, and any successful reply is reported as true.
				cb.onSuccess(true);
			}

			@Override
			public void onFail(String error) {
				String errorMsg = parseErrorJson(error);
				if (errorMsg == null) {
					cb.onFail(error);
				} else {
					cb.onFail(errorMsg);
				}

			}

			@Override
			public String getUrl() {
				return statuses_update;
			}

			@Override
			public PostParameter[] getPostParams() {
				return newPostParameters;
			}

			@Override
			public OAuthToken getOAuthToken() {
				return token;
			}

			@Override
			public int getOAuthMethrod() {
				return 1;
			}

			@Override
			public OAuth getOAuth() {
				return new OAuth(APP_KEY, APP_KEY_SECRET);
			}

			@Override
			public PostParameter[] getHeaderParams() {
				return null;
			}

		};
		req.makeRequest();
	}

	/**
	 * 生成认证信息
	 * 
	 * @param callback_url
	 *            String: 回调地址 没有为null
	 * @param tokenKey
	 *            String: 令牌 没有为null
	 * @param oAauthVerifier
	 *            String: 用户输入的PIN 没有为null
	 * @return PostParameter[] 返回的认证信息
	 */
	public PostParameter[] generateAuthorizationParams(String callback_url,
			String tokenKey, String oAauthVerifier) {

		String oauth_token = null;
		String oauth_version = null;
		String oauth_nonce = null;
		String oauth_timestamp = null;
		String oauth_signature_method = null;
		String oauth_consumer_key = null;
		String oauth_verifier = null;
		String oauth_callback = null;

		HashMap<String, String> hm = new HashMap<String, String>();
		// The timestamp is in whole seconds, and the nonce adds a random int to it, so the nonce
		// can be negative.
		long timestamp = System.currentTimeMillis() / 1000;
		long nonce = timestamp + RAND.nextInt();

		oauth_version = "1.0";
		oauth_nonce = String.valueOf(nonce);
		oauth_timestamp = String.valueOf(timestamp);
		oauth_signature_method = OAUTH_SIGNATURE_METHOD;
		oauth_consumer_key = APP_KEY;

		hm.put("oauth_version", oauth_version);
		hm.put("oauth_nonce", oauth_nonce);
		hm.put("oauth_timestamp", oauth_timestamp);
		hm.put("oauth_signature_method", oauth_signature_method);
		hm.put("oauth_consumer_key", oauth_consumer_key);

		// Null and empty strings are treated alike and leave the optional field out, so the
		// returned array holds five to eight entries.
		if (tokenKey != null && !tokenKey.equals("")) {
			oauth_token = tokenKey;
			hm.put("oauth_token", oauth_token);
		}

		if (oAauthVerifier != null && !oAauthVerifier.equals("")) {
			oauth_verifier = oAauthVerifier;
			hm.put("oauth_verifier", oauth_verifier);
		}

		if (callback_url != null && !callback_url.equals("")) {
			oauth_callback = callback_url;
			hm.put("oauth_callback", oauth_callback);
		}

		int i = 0;
		// Entries come out in HashMap iteration order, not the order they were put in, so callers
		// should not assume any particular sequence.
		PostParameter[] params = new PostParameter[hm.keySet().size()];
		for (Iterator<Map.Entry<String, String>> iter = hm.entrySet().iterator(); iter
				.hasNext();) {
			Map.Entry<String, String> entry = iter.next();
			params[i++] = new PostParameter(entry.getKey(), entry.getValue());
		}
		return params;
	}

	@Override
	public AccessToken getAccessTokenByXAuth(String userName, String passwd,
			String accessTokenURL) throws WeiboException {
		return null;
	}

	@Override
	public PostParameter[] generateXAuthParams(String userName, String passwd) {
		return null;
	}

	@Override
	public String createFriendship(String id, AccessToken token)
			throws WeiboException {
		return null;
	}

	@Override
	public String getApiType() {
		return APITYPE;
	}

	@Override
	public void currentUser(final AccessToken token, final GetUserCallback cb) {
		// Uses the same user/info URL as showUser, but the response is parsed by parseToUser and
		// delivered asynchronously through cb.
		final PostParameter[] postParams = generateAuthorizationParams(null, token.getToken(), null);
		OAuthGetRequest req = new OAuthGetRequest() {

			@Override
			public void onSuccess(Object object) {
				String response = (String) object;
				cb.onSuccess(parseToUser(response));
			}

			@Override
			public void onFail(String error) {
				String errorMsg = parseErrorJson(error);
				if (errorMsg == null) {
					cb.onFail(error);
				} else {
					cb.onFail(errorMsg);
				}

			}

			@Override
			public String getUrl() {
				return baseURL + "user/info?format=json";
			}

			@Override
			public PostParameter[] getPostParams() {
				return postParams;
			}

			@Override
			public OAuthToken getOAuthToken() {
				return token;
			}

			@Override
			public int getOAuthMethrod() {
				return 1;
			}

			@Override
			public OAuth getOAuth() {
				return new OAuth(APP_KEY, APP_KEY_SECRET);
			}

			@Override
			public PostParameter[] getHeaderParams() {
				return null;
			}

		};
		req.makeRequest();
	}

	@Override
	public String getFriends(AccessToken token, RequestCallback rcb) throws WeiboException {
		PostParameter[] params = generateAuthorizationParams(null,
				token.getToken(), null);
		// Always asks for 30 entries starting at index 0; paging is available only through
		// getCurUserFriends.
		PostParameter[] newPostParameters = new PostParameter[params.length + 3];
		for (int i = 0; i < params.length; i++) {
			newPostParameters[i] = params[i];
		}
		newPostParameters[params.length] = new PostParameter("format", "json");
		newPostParameters[params.length + 1] = new PostParameter("reqnum", "30");
		newPostParameters[params.length + 2] = new PostParameter("startindex",
				"0");
		return http.SendGetRequest(token, statuses_friends, null,
				newPostParameters, 1,rcb).asString();
	}

	/**
	 * Builds two arrays. signParameters holds the auth fields plus the five API fields and is
	 * returned as header parameters, while postParams holds only the five API fields as the form
	 * body. The image bytes go under the key pic.
	 */
	public void updateStatusWithPic(final AccessToken token,
			final String status, byte[] data, final StatusCallback cb) {

		PostParameter[] params = generateAuthorizationParams(null,
				token.getToken(), null);
		PostParameter[] newPostParameters1 = new PostParameter[params.length + 5];
		for (int i = 0; i < params.length; i++) {
			newPostParameters1[i] = params[i];
		}

		newPostParameters1[params.length] = new PostParameter("format", "json");
		newPostParameters1[params.length + 1] = new PostParameter("content",
				status);
		newPostParameters1[params.length + 2] = new PostParameter("clientip",
				"127.0.0.1");
		newPostParameters1[params.length + 3] = new PostParameter("jing", " ");
		newPostParameters1[params.length + 4] = new PostParameter("wei", " ");

		PostParameter[] newPostParameters = {
				new PostParameter("format", "json"),
				new PostParameter("content", status),
				new PostParameter("clientip", "127.0.0.1"),
				new PostParameter("jing", " "), new PostParameter("wei", " ") };

		final PostParameter[] signParameters = newPostParameters1;
		final PostParameter[] postParams = newPostParameters;

		final byte[] picData = data;

		OAuthUploadRequest req = new OAuthUploadRequest() {

			@Override
			public void onSuccess(Object object) {

				cb.onSuccess(true);
			}

			@Override
			public void onFail(String error) {
				String errorMsg = parseErrorJson(error);
				if (errorMsg == null) {
					cb.onFail(error);
				} else {
					cb.onFail(errorMsg);
				}

			}

			@Override
			public String getUrl() {
				return statuses_upload;
			}

			@Override
			public String getUploadKey() {
				return "pic";
			}

			@Override
			public PostParameter[] getPostParams() {
				return postParams;
			}

			@Override
			public byte[] getPicData() {
				return picData;
			}

			@Override
			public OAuthToken getOAuthToken() {
				return token;
			}

			@Override
			public int getOAuthMethrod() {
				return 1;
			}

			@Override
			public OAuth getOAuth() {
				return new OAuth(APP_KEY, APP_KEY_SECRET);
			}

			@Override
			public PostParameter[] getHeaderParams() {
				return signParameters;
			}

		};
		req.makeRequest();
	}

	/** 解析返回的错误信息 */
	private String parseErrorJson(String jsonString) {
		String errorMsg = null;
		// The text "Timeout" anywhere in the error short-circuits to a fixed user-facing message
		// before any parsing.
		if (jsonString.contains("Timeout")) {
			return "连接超时,请稍候再试";
		}
		// Returns the msg field of a JSON error body. Non-JSON text, or a body without msg, gives
		// null, and callers then forward the raw error.
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			errorMsg = jsonObject.getString("msg");
		} catch (JSONException e) {
		}
		return errorMsg;
	}

	@Override
	public void getCurUserFriends(final AccessToken token, String cursor, String count,
			final GetFriendsCallback cb) {
		// Null or empty paging values default to start index 0 and 20 entries, which are sent as
		// startindex and reqnum.
		if (cursor == null || cursor.equals("")) {
			cursor = "0";
		}

		if (count == null || count.equals("")) {
			count = "20";
		}

		PostParameter[] params = generateAuthorizationParams(null,
				token.getToken(), null);
		
		PostParameter[] newPostParameters = new PostParameter[params.length + 3];
		for (int i = 0; i < params.length; i++) {
			newPostParameters[i] = params[i];
		}
		newPostParameters[params.length] = new PostParameter("format", "json");
		newPostParameters[params.length + 1] = new PostParameter("reqnum", count);
		newPostParameters[params.length + 2] = new PostParameter("startindex",
				cursor);
		
		final PostParameter[] postParams = newPostParameters;
		
		OAuthGetRequest req = new OAuthGetRequest() {

			@Override
			public void onFail(String error) {
				String errorMsg = parseErrorJson(error);
				if (errorMsg == null) {
					cb.onFail(error);
				} else {
					cb.onFail(errorMsg);
				}
			}

			@Override
			public void onSuccess(Object object) {
				String responseString = (String)object;
				List<User> result = parseFriends(responseString);
				if (result == null) {
					// A reply that cannot be parsed as a friend list goes to onFail as the raw
					// response text, without passing through parseErrorJson.
					cb.onFail(responseString);
				} else {
					cb.onSuccess(result);
				}
			}

			@Override
			public String getUrl() {
				return user_friends_simple;
			}

			@Override
			public PostParameter[] getPostParams() {
				return postParams;
			}

			@Override
			public OAuthToken getOAuthToken() {
				return token;
			}

			@Override
			public int getOAuthMethrod() {
				return 1;
			}

			@Override
			public OAuth getOAuth() {
				return new OAuth(APP_KEY, APP_KEY_SECRET);
			}

			@Override
			public PostParameter[] getHeaderParams() {
				return null;
			}

		};
		
		req.makeRequest();
		
	}
}
