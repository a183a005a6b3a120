/*
 * Builds an OAuth-signed GET request from the URL, parameters, credentials and mode that subclass
 * getters supply. The constructor calls getPath, which reloads every field and appends either
 * plain encoded parameters (mode 2) or a signed OAuth query string (other modes). In mode 2 the
 * constructor then adds an Authorization header signed over that final URL. Replies are routed by
 * status code to onFail or onSuccess. The getters run during superclass construction, before any
 * subclass field initializer, so they must not rely on subclass fields.
 */
package com.talvetro.notebook.social.net;

import com.talvetro.gc.request.BaseRequest;
import com.talvetro.gc.request.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Http的GET请求封装<br/>
 * 1、根据token生成请求的URL
 * @see com.talvetro.gc.request.BaseRequest
 * 
 */
public abstract class OAuthGetRequest extends BaseRequest {
	private OAuthToken oauthToken = null; // 授权的用户的信息
	private OAuth oauth = null; // 认证的信息
	private int oauthMethrod;
	private String url = getUrl();
	private PostParameter[] postParams; // 请求的参数
	private PostParameter[] headerParams; // 请求头的参数
	private String finalUrl; // 最终请求的URL
	private static final int OK = 200; // OK: Success!

	public OAuthGetRequest() {
		this.oauth = getOAuth();
		// Must come before the mode check below, because getPath is what sets oauthMethrod;
		// without it the field stays 0.
		this.finalUrl = getPath();
		this.oauthToken = getOAuthToken();
		postParams = getPostParams();
		headerParams = getHeaderParams();
		// 认证方式2：通过Authorization请求头认证
		if (oauthMethrod == 2) {
			// Post parameters are passed as null because in this mode they already sit in
			// finalUrl's query string.
			getRequest().addHeader(
					"Authorization",
					oauth.generateAuthorizationHeader(getMethod(), finalUrl,
							headerParams, null, oauthToken));
		}

	}

	/**
	 * 得到请求的URL
	 * 
	 * @return 返回URL
	 */
	public String getPath() {
		this.url = getUrl();
		this.oauth = getOAuth();
		this.oauthToken = getOAuthToken();
		oauthMethrod = getOAuthMethrod();
		postParams = getPostParams();
		headerParams = getHeaderParams();
		// 根据认证的模式添加值
		if (oauthMethrod == 2) {
			if (url.indexOf("?") == -1) {
				url = url + "?";
			} else if (postParams != null) {
				url = url + "&";
			}
			// A null array gives "", leaving just the separator.
			String queryString = encodeParameters(postParams);
			finalUrl = url + queryString;
		} else {
			String queryString = this.oauth.generateOauthQueryString(url,
					postParams, getMethod(), oauthToken);
			// The query always holds at least the signature, so it always needs a separator.
			if (url.indexOf("?") == -1) {
				url = url + "?";
			} else {
				url = url + "&";
			}
			finalUrl = url + queryString;
		}
		return finalUrl;
	}

	public String getMethod() {
		return "GET";
	}

	public HashMap<String, String> getData() {
		return null;
	}

	@Override
	protected void onHttpComplete(HttpRequest request) {
		// Any status other than exactly 200, including other 2xx codes, goes to onFail.
		if (request.getResponseCode() != OK) {
			onFail((String) request.getResponse());
		} else {
			onSuccess(request.getResponse());
		}
	}

	@Override
	protected boolean needOAuth() {
		// This class signs the request itself, in the constructor and in getPath.
		return false;
	}

	/**
	 * post参数的拼接
	 * 
	 * @param params
	 * @return
	 */
	private static String encodeParameters(PostParameter[] params) {
		if (null == params) {
			return "";
		}
		StringBuffer buf = new StringBuffer();
		for (int j = 0; j < params.length; j++) {
			if (j != 0) {
				buf.append("&");
			}
			try {
				// URLEncoder encodes a space as "+", and UTF-8 is always supported, so the catch
				// below is never reached.
				buf.append(URLEncoder.encode(params[j].name, "UTF-8"))
						.append("=")
						.append(URLEncoder.encode(params[j].value, "UTF-8"));
			} catch (UnsupportedEncodingException neverHappen) {
				// not treated
			}
		}
		return buf.toString();
	}

	/**
	 * 获取OAuth的认证信息
	 * 
	 * @return OAuth
	 */
	public abstract OAuth getOAuth();

	/**
	 * 获取OAuthToken的信息
	 * 
	 * @return OAuthToken
	 */
	public abstract OAuthToken getOAuthToken();

	/**
	 * 获取请求地址
	 */
	public abstract String getUrl();

	/**
	 * 获取POST的参数
	 * 
	 * @return PostParameter[]
	 */
	public abstract PostParameter[] getPostParams();

	/**
	 * 获取请求头的参数
	 * 
	 * @return PostParameter[]
	 */
	public abstract PostParameter[] getHeaderParams();

	/**
	 * 获取OAuth的认证方式
	 * 
	 * @return int
	 */
	public abstract int getOAuthMethrod();

	/**
	 * 请求响应成功后的回调方法
	 * 
	 * @param response
	 *            响应的信息
	 */
	public abstract void onSuccess(Object response);

}
