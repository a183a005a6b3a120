/*
 * Builds an OAuth-signed form POST from the URL, parameters, credentials and mode that subclass
 * getters supply, all read once in the constructor. Mode 2 sends an Authorization header and the
 * URL-encoded parameters as the body. Mode 1 puts the whole signed OAuth query string in the body.
 * Any other mode sets neither header nor body. getPath returns the URL unsigned, and replies go by
 * status code to onFail or onSuccess. The getters run during superclass construction, before
 * subclass field initializers.
 */
package com.talvetro.notebook.social.net;

import com.talvetro.gc.request.BaseRequest;
import com.talvetro.gc.request.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

/**
 * Http的POST请求封装<br/>
 * 1、根据OAuth认证的Header生成请求头
 * @see com.talvetro.gc.request.BaseRequest
 *
 */
public abstract class OAuthPostRequest extends BaseRequest {
	private OAuthToken oauthToken = null; // 授权的用户的信息
	private OAuth oauth = null; // 认证的信息
	/**
	 * Read during field initialization; the constructor signs with this value and does not fetch
	 * the URL again.
	 */
	private String url = getUrl();
	private PostParameter[] postParams; // 请求的参数
	private PostParameter[] headerParams; // 请求头的参数
	private static final int OK = 200; // OK: Success!

	public OAuthPostRequest() {
		this.oauth = getOAuth();
		this.oauthToken = getOAuthToken();
		int oauthMethrod = getOAuthMethrod();
		postParams = getPostParams();
		headerParams = getHeaderParams();
		// The cast requires the base request to be an HttpPost; any other type throws
		// ClassCastException here.
		HttpPost req = (HttpPost) getRequest();
		// 关闭 Expect: 100-continue
		HttpParams httpParams = req.getParams();
		// Without this, HttpClient may send "Expect: 100-continue" and wait for the server's
		// interim reply before sending the body.
		httpParams.setBooleanParameter(
				CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		try {
			// 认证方式2：Authorization请求头；认证方式1：参数放在请求体中
			if (oauthMethrod == 2) {
				req.addHeader("Content-Type",
				"application/x-www-form-urlencoded");
				// Unlike the GET variant, the post parameters go into the signature, because they
				// travel in the body rather than the URL.
				String authen = oauth.generateAuthorizationHeader(
						getMethod(), url, headerParams, postParams, 
						oauthToken);
				req.addHeader("Authorization", authen);
				String paramString = encodeParameters(postParams);
				req.setEntity(new StringEntity(paramString));
			} else if (oauthMethrod == 1) {
				req.addHeader("Content-Type",
						"application/x-www-form-urlencoded");
				String queryString = this.oauth.generateOauthQueryString(url,
						postParams, getMethod(), oauthToken);
				req.setEntity(new StringEntity(queryString));
			}
		} catch (Exception e) {
			// StringEntity's constructor declares UnsupportedEncodingException; failures here are
			// only printed, so construction still completes.
			e.printStackTrace();
		}
	}

	/**
	 * 得到请求的URL
	 * 
	 * @return 返回URL
	 */
	public String getPath() {
		url = getUrl();
		return url;
	}

	public String getMethod() {
		return "POST";
	}

	public HashMap<String, String> getData() {
		return null;
	}
	
	@Override
	protected void onHttpComplete(HttpRequest request) {
		if (request.getResponseCode() != OK) {
			onFail((String) request.getResponse());
		} else {
			onSuccess(request.getResponse());
		}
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
				buf.append(URLEncoder.encode(params[j].name, "UTF-8"))
						.append("=")
						.append(URLEncoder.encode(params[j].value, "UTF-8"));
			} catch (UnsupportedEncodingException neverHappen) {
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
	 * 获取OAuth的认证方式
	 * 
	 * @return int
	 */
	public abstract int getOAuthMethrod();
	
	/**
	 * 请求响应成功后的回调方法
	 * @param response 响应的信息
	 */
	public abstract void onSuccess(Object response);

	/**
	 * 获取请求头的参数
	 * 
	 * @return PostParameter[]
	 */
	public abstract PostParameter[] getHeaderParams();
	
	@Override
	protected boolean needOAuth() {
		return false;
	}
}
