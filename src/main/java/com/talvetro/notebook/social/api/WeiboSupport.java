/*
 * Base class for the weibo API classes. Subclasses inherit RAND and an Http instance whose
 * SendGetRequest builds a query URL, opens an HttpURLConnection and reads the body. It returns the
 * body wrapped in Response or throws WeiboException.
 */
package com.talvetro.notebook.social.api;

import com.talvetro.notebook.social.net.OAuthToken;
import com.talvetro.notebook.social.net.PostParameter;
import com.talvetro.notebook.social.net.RequestCallback;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;

/**
 * 微博接口的公共部分：OAuth 随机数用的 RAND，以及同步发送 GET 请求的 http
 */
public class WeiboSupport {
	protected static final Random RAND = new Random();
	protected final Http http = new Http();

	/** 同步的 GET 请求，在调用线程上等待回应 */
	public static class Http {
		/**
		 * The fallback token used when SendGetRequest receives a null OAuthToken; only the token
		 * is stored, not the secret.
		 */
		private String token;

		/** 之后没有给出令牌的请求用这个令牌 */
		public void setToken(String token, String tokenSecret) {
			this.token = token;
		}

		/**
		 * 参数（调用方已放入 oauth_* 认证参数）按给定的值组成查询串，headerParams 作为请求头；参数中没有
		 * oauth_token 时加上 token（为 null 时用 setToken 的令牌）。失败时先通知 rcb（可为 null），再抛出
		 * WeiboException。
		 */
		public Response SendGetRequest(OAuthToken token, String url,
				PostParameter[] headerParams, PostParameter[] params, int oauthMethod,
				RequestCallback rcb) throws WeiboException {
			StringBuilder sb = new StringBuilder(url);
			// Uses & instead of ? when the url already carries a query.
			char sep = url.indexOf('?') < 0 ? '?' : '&';
			// A token passed to the call takes precedence over the one from setToken.
			String tokenKey = token != null ? token.getToken() : this.token;
			try {
				if (params != null) {
					for (PostParameter p : params) {
						sb.append(sep).append(URLEncoder.encode(p.name, "UTF-8")).append('=')
								.append(URLEncoder.encode(p.value, "UTF-8"));
						sep = '&';
					}
				}
				// Checking the built string means an oauth_token already present among params is
				// not added twice. Example: params count=30 and token abc give
				// url?count=30&oauth_token=abc.
				if (tokenKey != null && sb.indexOf("oauth_token=") < 0) {
					sb.append(sep).append("oauth_token=").append(URLEncoder.encode(tokenKey, "UTF-8"));
				}
				HttpURLConnection con = (HttpURLConnection) new URL(sb.toString()).openConnection();
				if (headerParams != null) {
					for (PostParameter p : headerParams) {
						con.setRequestProperty(p.name, p.value);
					}
				}
				int code = con.getResponseCode();
				// Error statuses are read from the error stream, which can be null; in that case
				// the body is empty.
				InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
				String body = in == null ? "" : IOUtils.toString(in, "UTF-8");
				// Any status other than 200, including other 2xx codes, is a failure whose message
				// is the code and body, such as "403: ...".
				if (code != 200) {
					throw new WeiboException(code + ": " + body);
				}
				return new Response(body);
			} catch (Exception e) {
				// Wrapping keeps the original exception as the cause, so the message is the
				// cause's toString().
				WeiboException we = e instanceof WeiboException ? (WeiboException) e
						: new WeiboException(e);
				if (rcb != null) {
					rcb.onFail(we.getMessage());
				}
				throw we;
			}
		}
	}

	public static class Response {
		private final String body;

		Response(String body) {
			this.body = body;
		}

		public String asString() {
			return body;
		}
	}
}
