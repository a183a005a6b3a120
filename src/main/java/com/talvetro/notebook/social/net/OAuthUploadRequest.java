package com.talvetro.notebook.social.net;

import com.talvetro.gc.request.BaseRequest;
import com.talvetro.gc.request.HttpRequest;
import com.talvetro.notebook.social.multipart.ByteArrayPartSource;
import com.talvetro.notebook.social.multipart.FilePart;
import com.talvetro.notebook.social.multipart.MultipartEntity;
import com.talvetro.notebook.social.multipart.Part;
import com.talvetro.notebook.social.multipart.StringPart;

import java.util.HashMap;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

/**
 * Http的POST请求封装<br/>
 * 1、根据OAuth认证的Header生成请求头
 * @see com.talvetro.gc.request.BaseRequest
 * 
 */
public abstract class OAuthUploadRequest extends BaseRequest {
	private OAuthToken oauthToken = null; // 授权的用户的信息
	private OAuth oauth = null; // 认证的信息
	private String url = getUrl();
	private int oauthMethrod;
	private PostParameter[] postParams; // 请求的参数
	private PostParameter[] headerParams; // 请求头的参数
	private String finalUrl; // 最终请求的URL
	private byte[] data;
	private RuntimeException entityError; // why the multipart body could not be built
	private static final int OK = 200; // OK: Success!

	public OAuthUploadRequest() {

		this.oauth = getOAuth();
		oauthToken = getOAuthToken();
		oauthMethrod = getOAuthMethrod();
		this.postParams = getPostParams();
		this.headerParams = getHeaderParams();
		// getPath reloads every field from the getters and builds the final URL.
		this.finalUrl = getPath();
		this.data = getPicData();
		HttpPost req = (HttpPost) getRequest();
		// 关闭 Expect: 100-continue
		HttpParams httpParams = req.getParams();
		httpParams.setBooleanParameter(
				CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		try {
			// 认证方式2：通过Authorization请求头认证
			if (oauthMethrod == 2) {
				// Method 2 signs with the plain URL, since getPath leaves it without a query in
				// that case.
				String authen = oauth.generateAuthorizationHeader(
						getMethod(), url, headerParams, postParams, 
						oauthToken);
				req.addHeader("Authorization", authen);
			}
			// postParams must be non-null; a null array throws here, which is caught below and
			// makes makeRequest fail instead of sending a request with no entity.
			Part[] parts = new Part[postParams.length + 1];
			for (int i = 0; i < postParams.length; i++) {
				parts[i] = new StringPart(postParams[i].name,
						postParams[i].value, "UTF-8");
			}
			// The file part always comes last; getUploadKey() serves as both its field name and
			// its file name.
			parts[postParams.length] = new FilePart(getUploadKey(), 
					new ByteArrayPartSource(getUploadKey(), data));
			req.setEntity(new MultipartEntity(parts, req.getParams()));
		} catch (Exception e) {
			e.printStackTrace();
			entityError = new IllegalStateException(e);
		}
	}

	@Override
	public HttpUriRequest getRequest() {
		// makeRequest turns this into onFail.
		if (entityError != null) {
			throw entityError;
		}
		return super.getRequest();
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
		this.postParams = getPostParams();
		this.headerParams = getHeaderParams();
		// 认证方式1：认证参数拼接在URL中
		if (oauthMethrod == 1) {
			// Method 1 signs only the header parameters into the URL query; the post parameters
			// travel in the multipart body.
			String queryString = this.oauth.generateOauthQueryString(url,
					headerParams, getMethod(), oauthToken);
			if (url.indexOf("?") == -1) {
				url = url + "?";
			} else {
				url = url + "&";
			}
			finalUrl = url + queryString;
		} else {
			finalUrl = url;
		}
		return finalUrl;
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

	/**
	 * 获取上传的图片信息
	 * 
	 * @return byte[]
	 */
	public abstract byte[] getPicData();

	/**
	 * 获取上传图片的Key
	 * 
	 * @return String
	 */
	public abstract String getUploadKey();
	
	@Override
	protected boolean needOAuth() {
		return false;
	}
}
