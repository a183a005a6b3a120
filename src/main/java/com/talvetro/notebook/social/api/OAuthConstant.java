/*
 * Holds social-login state in a lazily created singleton. setCurWeibo picks and caches a
 * SocialProx per type in static fields that are shared by every caller, and setAccessToken copies
 * the token and secret. saveAccessToken then stores them in encrypted form in the sns_tokens
 * table, together with the user name and the proxy type, but it does nothing until both a token
 * and a proxy are set.
 */
package com.talvetro.notebook.social.api;

import android.content.ContentValues;
import android.content.Context;

import com.talvetro.gc.CryptUtils;
import com.talvetro.gc.SQLiteHelper;
import com.talvetro.notebook.social.net.AccessToken;
import com.talvetro.notebook.social.net.RequestToken;
import com.talvetro.notebook.utils.Console;

import java.util.HashMap;

public class OAuthConstant {
	private static final String TAG = "OAuthConstant";
	
	// OAuth回调地址
	public static final String CALL_BACK = "com.talvetro.gc.prox://OAuthActivity";
	// 单例标示
	private static OAuthConstant instance = null;
	// 用于加密Token的工具
	private final CryptUtils mCryptUtils = new CryptUtils("CHANGEME");
	// 当前授权账号
	private static SocialProx curWeibo = null;
	// SocialProx缓存对象
	private static HashMap<String, SocialProx> mApiMap = new HashMap<String, SocialProx>();
	// 当前操作的微博分享类型
	private static String mApiType = null;
	// 微博分享accessToken
	private AccessToken accessToken;
	// 微博分享requestToken
	private RequestToken requestToken;
	private String token;
    private String tokenSecret;
    
    /**
     * Synchronized so that concurrent first calls cannot build two instances.
     */
    public static synchronized OAuthConstant getInstance() {
		if (instance == null) {
			instance = new OAuthConstant();
		}
		return instance;
	}

	/***
     * 设置当前授权的类型，以方便之后的初始化授权调用
     * 
     * @param type
     */
    public SocialProx setCurWeibo(String type) {
        // The cache is keyed by the exact type string, while creation ignores case, so "QQ" and
        // "qq" get separate proxies. Any type other than qq or sina caches nothing, and curWeibo
        // becomes and is returned as null.
        mApiType = type;
        if (mApiMap.containsKey(mApiType)) {
            curWeibo = mApiMap.get(mApiType);
            return curWeibo;
        }
        if (type.equalsIgnoreCase("qq")) {
            mApiMap.put(type, new QQWeiboProx());
        } else if (type.equalsIgnoreCase("sina")) {
            mApiMap.put(type, new SinaWeiboProx());
        }
        curWeibo = mApiMap.get(mApiType);
        return curWeibo;
    }
	
	public SocialProx getCurWeibo() {
		return curWeibo;
	}

	public void setAccessToken(String uri) {
        
    }

	public AccessToken getAccessToken() {
		return accessToken;
	}

	/**
	 * A null accessToken throws NullPointerException here.
	 */
	public void setAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
		token = accessToken.getToken();
		tokenSecret = accessToken.getTokenSecret();
	}

	public RequestToken getRequestToken() {
		return requestToken;
	}

	public void setRequestToken(RequestToken requestToken) {
		this.requestToken = requestToken;
	}
	
	public String getToken() {
		return token;
	}

	/**
	 * Changing token or tokenSecret directly leaves accessToken as it is, and accessToken is what
	 * saveAccessToken stores.
	 */
	public void setToken(String token) {
		this.token = token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public void setTokenSecret(String tokenSecret) {
		this.tokenSecret = tokenSecret;
	}

	/**将加密后的Token和TokenSecret连同用户名及微博类型存储到数据库中*/
    public void saveAccessToken(Context context, String userName) {   
    	if(this.accessToken == null || this.curWeibo == null) {
    	    return;
    	}
    	
    	/*加密Token*/
    	CryptUtils cu = mCryptUtils;
    	ContentValues token_value = new ContentValues();
    	token_value.put("token_key", cu.encrypt(accessToken.getToken()));
    	/*加密TokenSecret*/
    	token_value.put("token_secret", cu.encrypt(accessToken.getTokenSecret()));
    	token_value.put("user_name", userName);
    	token_value.put("type", curWeibo.getApiType());
    	// Each call adds a new row; a failed insert returns -1 rather than throwing.
    	long result = SQLiteHelper.getDb(context).insert("sns_tokens", null, token_value);
    	if(result == -1) {
    		Console.log(Console.ERROR, TAG, "Insert into tokens fail");
    	} else {
    		Console.log(TAG, "save success");
    	}
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private OAuthConstant() {
    }
}
