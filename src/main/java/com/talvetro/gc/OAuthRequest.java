/*
 * Drives an OAuth 1.0 login with the server and reports each step to an OAuthDelegate.
 * retrieveRequestToken signs with the consumer credentials and parses a request token and secret.
 * A login method then sends that token with credentials or Sina account data and parses an
 * authorized token and verifier. retrieveAccessToken signs with those and parses the access token
 * and secret. Each step builds an anonymous DataRequest giving path, method and body, and turns
 * its response into one success or fail callback. Parsed values live in one OAuthUtils owned by
 * this object, and the access token exchange reads its signing key from there.
 */
package com.talvetro.gc;

import android.os.Build;

import com.talvetro.gc.request.DataRequest;
import com.talvetro.gc.request.UpdateRequest;

import java.util.HashMap;

/**
 * OAuth校验相关操作类
 */
public final class OAuthRequest {

    /**
     * 请求结果回调
     */
    public static abstract class OAuthDelegate {
        /**
         * 获取未校验token(usec token)成功
         * @param unauthorizedRequestToken token
         * @param unauthorizedRequestTokenSecret secret
         */
        public abstract void onRetrieveRequestTokenSuccess(String unauthorizedRequestToken, String unauthorizedRequestTokenSecret);

        /**
         * 获取未校验token(usec token)失败
         * @param error 失败原因
         */
        public abstract void onRetrieveRequestTokenFail(String error);
        /**
         * 验证(verifier)成功
         * @param authorizedRequstToken token
         * @param authorizedRequestTokenVerifier verifier
         */
        public abstract void onAuthorizeRequestTokenSuccess(String authorizedRequstToken, String authorizedRequestTokenVerifier);
        /**
         * 验证(verifier)失败
         * @param error 失败原因
         */
        public abstract void onAuthorizeRequestTokenFail(String error);
        /**
         * 获取token成功
         * @param accessToken token
         * @param accessTokenSecret secret
         */
        public abstract void onRetrieveAccessTokenSuccess(String accessToken, String accessTokenSecret);
        /**
         * 获取token失败
         * @param error 失败原因
         */
        public abstract void onRetrieveAccessTokenFail(String error);
    }

    /**
     * Handed to a fail callback when the server answered but the expected token fields could not
     * be found in the body; transport failures instead pass the request's own error text through
     * onFail.
     */
    public static final String RESOLVE_SERVER_RESPONSE_ERROR = "resolve error";
    private static final String TAG = OAuthRequest.class.getSimpleName();

    /**
     * Shared by every request started from this object: each response parse stores its tokens
     * here, and later header signing reads the request token secret back from it.
     */
    private OAuthUtils mUtils;
    /**
     * Must not be null, since each callback calls it directly.
     */
    private OAuthDelegate mDelegate;

    public OAuthRequest(OAuthDelegate delegate) {
        mDelegate = delegate;
        mUtils = new OAuthUtils();
    }

    /**
     * 发起获取未授权token(usec token)请求
     */
    public final void retrieveRequestToken() {
        // The anonymous request supplies method, path and an empty body; the OAuth header is added
        // afterwards, once the final URL can be read from it.
        DataRequest dataRequest = new DataRequest() {

            @Override
            public void onSuccess(String response) {
                OAuthUtils utils = mUtils;
                OAuthDelegate delegate = mDelegate;

                // The parse needs an 'oauth_token=' value ended by '&' and an
                // 'oauth_token_secret=' value running to the end of the body; for example
                // 'oauth_token=abc&oauth_token_secret=xyz' gives token 'abc' and secret 'xyz', and
                // both are stored in mUtils.
                boolean resolved = utils.resolveUnauthorizedRequestTokenResponse(response);
                if (!resolved) {
                    delegate.onRetrieveRequestTokenFail(OAuthRequest.RESOLVE_SERVER_RESPONSE_ERROR);
                }
                else {
                    String token = utils.getUnauthorizedToken();
                    String secret = utils.getUnauthorizedSecret();
                    delegate.onRetrieveRequestTokenSuccess(token, secret);
                }
            }

            @Override
            public void onFail(String error) {
                mDelegate.onRetrieveRequestTokenFail(error);
            }

            @Override
            public HashMap<String, String> getData() {
                // No body parameters; the OAuth values travel only in the Authorization header set
                // below.
                return null;
            }

            @Override
            public String getMethod() {
                return "POST";
            }

            @Override
            protected int getRequetUrlIdentifier() {
                return 2;
            }

            @Override
            public String getPath() {
                return "oauth/request_token";
            }
        };

        // The signature covers the method and normalized URL, so both are read from the request
        // itself to match what is sent, and the header must be set before makeRequest. Only the
        // consumer secret keys this signature, as no token secret exists yet.
        String authHeader = mUtils.generateGetRequestTokenOAuthHeader(dataRequest.getMethod(), dataRequest.getFinalUrl());
        dataRequest.setRequestHeader(OAuthUtils.HTTP_AUTHORIZATION_HEADER, authHeader);
        dataRequest.makeRequest();
    }

    /**
     * 登录接口
     * @param requestToken token
     * @param loginName 用户名
     * @param loginPassword 密码
     * @param password 若为修改密码
     * @param loginType 登录类型
     */
    public final void userLoginMobile(String requestToken, String loginName,
            String loginPassword, final String password, final int loginType) {
        // Copied to a final local for capture by the anonymous request; loginName and
        // loginPassword are captured as effectively final, so reassigning them in this method
        // would stop it compiling.
        final String token = requestToken;

        DataRequest dataRequest = new DataRequest() {

            @Override
            public void onSuccess(String response) {
                OAuthUtils utils = mUtils;
                OAuthDelegate delegate = mDelegate;

                // Parses an 'oauth_token=' value ended by '&' and an 'oauth_verifier=' value
                // running to the end of the body, e.g. 'oauth_token=t1&oauth_verifier=v1' gives
                // 't1' and 'v1'; both replace the authorized token and verifier held in mUtils.
                boolean resolved = utils.resolveAuthorizedToken(response);
                if (!resolved) {
                    delegate.onAuthorizeRequestTokenFail(OAuthRequest.RESOLVE_SERVER_RESPONSE_ERROR);
                }
                else {
                    String authorizedToken = utils.getAuthorizedRequestToken();
                    String tokenVerifier = utils.getAuthorizedRequestTokenVerifier();
                    delegate.onAuthorizeRequestTokenSuccess(authorizedToken, tokenVerifier);
                }
            }

            @Override
            public void onFail(String error) {
                // Transport failures are reported as a wrong user name or password, with the
                // request's error text appended.
                mDelegate.onAuthorizeRequestTokenFail("用户名或者密码错误: " + error);
            }
            // Built fresh on each call, so device values are read when the request asks for its
            // body. The request token travels in the body as oauth_token, not in an Authorization
            // header.
            @Override
            public HashMap<String, String> getData() {
                HashMap<String, String> entity = null;
                DGCInternal ds = DGCInternal.getInstance();
                entity = new HashMap<String,String>();
                // Put even when null, while the two credential fields below are added only when
                // given.
                entity.put("new_password", password);
                if (loginPassword != null) {
                    entity.put("login_password", loginPassword);
                }
                if (loginName != null) {
                    entity.put("login_name", loginName);
                }
                entity.put("device_resolution", ds.getResolutionAsString());
                // Sent as decimal text, e.g. loginType 2 becomes "2".
                entity.put("login_type", String.valueOf(loginType));
                entity.put("oauth_token", token);
                entity.put("device_identifier", ds.getDeviceId());
                entity.put("device_model", android.os.Build.MODEL);
                entity.put("device_brand", android.os.Build.BRAND);
                entity.put("device_system_version", android.os.Build.VERSION.RELEASE);
                String channelID = ds.getChannelIdentifier();
                // A missing channel id is sent as an empty value so the channel_id key is always
                // present.
                if (channelID == null) {
                    channelID = "";
                }
                entity.put("channel_id", channelID);
                return entity;
            }

            @Override
            public String getMethod() {
                return "POST";
            }

            @Override
            protected int getRequetUrlIdentifier() {
                return 2;
            }

            @Override
            public String getPath() {
                return "oauth/authenticate";
            }
        };

        // Unlike the request and access token calls, no OAuth header is added before sending.
        dataRequest.makeRequest();
    }

    /**
     * 请求获取token，内部类作用是登录
     * @param requestToken 未鉴权token
     * @param userName 用户名
     * @param userPassword 密码
     * @param loginType 登录类型
     */
    public final void userLoginForAuthorizedRequestToken(String requestToken, String userName,
            String userPassword, final int loginType) {
        // Same flow, callbacks and body as userLoginMobile, without the new_password field.
        final String token = requestToken;

        DataRequest dataRequest = new DataRequest() {

            @Override
            public void onSuccess(String response) {
                OAuthUtils utils = mUtils;
                OAuthDelegate delegate = mDelegate;

                boolean resolved = utils.resolveAuthorizedToken(response);
                if (!resolved) {
                    delegate.onAuthorizeRequestTokenFail(OAuthRequest.RESOLVE_SERVER_RESPONSE_ERROR);
                }
                else {
                    String authorizedToken = utils.getAuthorizedRequestToken();
                    String tokenVerifier = utils.getAuthorizedRequestTokenVerifier();
                    delegate.onAuthorizeRequestTokenSuccess(authorizedToken, tokenVerifier);
                }
            }

            @Override
            public void onFail(String error) {
                mDelegate.onAuthorizeRequestTokenFail("用户名或者密码错误: " + error);
            }
            @Override
            public HashMap<String, String> getData() {
                HashMap<String, String> entity = null;
                DGCInternal ds = DGCInternal.getInstance();
                entity = new HashMap<String,String>();
                // A null name or password leaves that key out of the body instead of sending a
                // null value.
                if (userPassword != null) {
                    entity.put("login_password", userPassword);
                }
                if (userName != null) {
                    entity.put("login_name", userName);
                }
                entity.put("device_resolution", ds.getResolutionAsString());
                entity.put("login_type", String.valueOf(loginType));
                entity.put("oauth_token", token);
                entity.put("device_identifier", ds.getDeviceId());
                entity.put("device_model", android.os.Build.MODEL);
                entity.put("device_brand", android.os.Build.BRAND);
                entity.put("device_system_version", android.os.Build.VERSION.RELEASE);
                String channelID = ds.getChannelIdentifier();
                if (channelID == null) {
                    channelID = "";
                }
                entity.put("channel_id", channelID);
                return entity;
            }

            @Override
            public String getMethod() {
                return "POST";
            }

            @Override
            protected int getRequetUrlIdentifier() {
                return 2;
            }

            @Override
            public String getPath() {
                return "oauth/authenticate";
            }
        };

        dataRequest.makeRequest();
    }

    /**
     * 新浪登录接口
     * @param requestToken 未鉴权token
     * @param sinaID 用户标识ID
     * @param sinaAvatarUrl 用户头像链接
     * @param sinaScreenName 用户选择的昵称或者绑定的昵称
     * @param sinaGender 性别
     * @param loginType 登录类型
     */
    public final void userLoginForAuthorizedRequestTokenWithSina(String requestToken, String sinaID,
            String sinaAvatarUrl, String sinaScreenName, String sinaGender, final int loginType) {
        // Each Sina value is copied to a final local for capture by the anonymous request.
        final String token = requestToken;
        final String sina_id = sinaID;
        final String sina_avatar_url = sinaAvatarUrl;
        final String sina_screen_name = sinaScreenName;
        final String sina_gender = sinaGender;


        DataRequest dataRequest = new DataRequest() {

            @Override
            public void onSuccess(String response) {
                OAuthUtils utils = mUtils;
                OAuthDelegate delegate = mDelegate;

                boolean resolved = utils.resolveAuthorizedToken(response);
                if (!resolved) {
                    delegate.onAuthorizeRequestTokenFail(OAuthRequest.RESOLVE_SERVER_RESPONSE_ERROR);
                }
                else {
                    String authorizedToken = utils.getAuthorizedRequestToken();
                    String tokenVerifier = utils.getAuthorizedRequestTokenVerifier();
                    delegate.onAuthorizeRequestTokenSuccess(authorizedToken, tokenVerifier);
                }
            }

            @Override
            public void onFail(String error) {
                // Uses the same wrong-credentials prefix as the password logins.
                mDelegate.onAuthorizeRequestTokenFail("用户名或者密码错误: " + error);
            }
            @Override
            public HashMap<String, String> getData() {
                HashMap<String, String> entity = null;
                DGCInternal ds = DGCInternal.getInstance();
                entity = new HashMap<String,String>();
                // All four Sina fields are put without null checks, so a missing value becomes a
                // null entry rather than being left out.
                entity.put("sina_id", sina_id);
                entity.put("sina_avatar_url", sina_avatar_url);
                entity.put("sina_screen_name", sina_screen_name);
                entity.put("sina_gender", sina_gender);

                entity.put("login_type", String.valueOf(loginType));
                entity.put("oauth_token", token);
                entity.put("device_resolution", ds.getResolutionAsString());
                entity.put("device_identifier", ds.getDeviceId());
                entity.put("device_model", android.os.Build.MODEL);
                entity.put("device_brand", android.os.Build.BRAND);
                entity.put("device_system_version", android.os.Build.VERSION.RELEASE);
                String channelID = ds.getChannelIdentifier();
                if (channelID == null) {
                    channelID = "";
                }
                entity.put("channel_id", channelID);
                return entity;
            }

            @Override
            public String getMethod() {
                return "POST";
            }

            @Override
            protected int getRequetUrlIdentifier() {
                return 2;
            }

            @Override
            public String getPath() {
                return "oauth/authenticate";
            }
        };

        dataRequest.makeRequest();
    }

    /**
     * 获取token，用于后续请求头校验用户
     * @param authorizedRequstToken 授权码
     * @param authorizedRequestTokenVerifier verifier
     */
    public final void retrieveAccessToken(String authorizedRequstToken, String authorizedRequestTokenVerifier) {
        // Exchanges the authorized token and verifier for the access token; the response is parsed
        // with the same pattern pair as the request token step.
        DataRequest dataRequest = new DataRequest() {

            @Override
            public void onSuccess(String response) {
                OAuthUtils utils = mUtils;
                OAuthDelegate delegate = mDelegate;

                // On a match the access token and secret are stored in mUtils, replacing any
                // earlier pair.
                boolean resolved = utils.resolveAccessToken(response);
                if (!resolved) {
                    delegate.onRetrieveAccessTokenFail(OAuthRequest.RESOLVE_SERVER_RESPONSE_ERROR);
                }
                else {
                    String token = utils.getAccessToken();
                    String secret = utils.getAccessTokenSecret();
                    delegate.onRetrieveAccessTokenSuccess(token, secret);
                }
            }

            @Override
            public void onFail(String error) {
                mDelegate.onRetrieveAccessTokenFail(error);
            }

            @Override
            public HashMap<String, String> getData() {
                return null;
            }

            @Override
            public String getMethod() {
                return "POST";
            }

            @Override
            protected int getRequetUrlIdentifier() {
                return 2;
            }

            @Override
            public String getPath() {
                return "oauth/access_token";
            }
        };

        OAuthUtils utils = mUtils;
        // With a non-null verifier the signature includes oauth_verifier and is keyed with the
        // request token secret stored by retrieveRequestToken, so that call must have succeeded on
        // this instance first; with a null verifier it is keyed with the access token secret held
        // by DGCInternal.
        String authHeader = utils.generateGetAccessTokenOAuthHeader(dataRequest.getMethod(), dataRequest.getFinalUrl(), authorizedRequstToken, authorizedRequestTokenVerifier);
        dataRequest.setRequestHeader(OAuthUtils.HTTP_AUTHORIZATION_HEADER, authHeader);
        dataRequest.makeRequest();
    }

    /**
     * 登出接口，向服务器发送登出指令
     * @param deviceIdentifier 设备标识
     * @param loginVerifier 登录verifier
     */
    public final void requestLogout(String deviceIdentifier, String loginVerifier) {
        // Built once here and returned unchanged by every getData call.
        final HashMap<String, String> requestBody = new HashMap<String, String>();
        requestBody.put("device_identifier", deviceIdentifier);
        requestBody.put("login_verifier", loginVerifier);

        // Both onFail and onSuccess are empty, so the delegate hears nothing about the logout
        // result.
        UpdateRequest updateRequest = new UpdateRequest() {

            @Override
            public void onFail(String error) {
            }

            @Override
            public HashMap<String, String> getData() {
                return requestBody;
            }

            @Override
            public String getPath() {
                return "oauth/unauthenticate";
            }

            @Override
            public void onSuccess(Object xmlParseObj) {

            }

            @Override
            protected boolean parseJsonRequired() {
                return false;
            }

            @Override
            public int getParserType() {
                return 0;
            }


        };

        updateRequest.makeRequest();
    }

    /**
     * Returns what the last successful request token parse stored in mUtils, or null if none has
     * succeeded yet.
     */
    public String getUnauthorizedRequestToken() {
        return mUtils.getUnauthorizedToken();
    }

    public String getUnauthorizedTokenSecret() {
        return mUtils.getUnauthorizedSecret();
    }

    /**
     * Parses the given text as an authenticate response and drops the match result; text that
     * doesn't match leaves the earlier token and verifier in place.
     */
    public final void resolveAuthorizedToken(String token) {
        mUtils.resolveAuthorizedToken(token);
    }

    /**
     * Holds the values from the last successful authenticate parse, whether it came from a login
     * call or from resolveAuthorizedToken.
     */
    public String getAuthorizedRequestToken() {
        return mUtils.getAuthorizedRequestToken();
    }

    public String getAuthorizedRequestTokenVerifier() {
        return mUtils.getAuthorizedRequestTokenVerifier();
    }

}
