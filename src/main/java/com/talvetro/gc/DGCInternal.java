/*
 * Holds all process-wide SDK state in one eager singleton: the application context, settings,
 * delegate, server addresses and the logged-in account with its OAuth tokens. initialize must run
 * first; it loads server addresses, restores encrypted tokens from the database and, when asked,
 * starts a login. A login either verifies a restored token or runs the three OAuth steps and then
 * verifies, and every path ends in exactly one delegate call: onUserLoggedIn or onUserLoginFail.
 * Request classes read the tokens and server URLs back through getAccessToken and getServerUrl, so
 * what this class holds decides how every later request is signed and addressed.
 */
package com.talvetro.gc;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.talvetro.gamecenter.resource.Account;
import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gamecenter.resource.PlayerOptions;
import com.talvetro.login.api.Configuration;
import com.talvetro.login.api.DGCDelegate;
import com.talvetro.login.api.DGCSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

/**
 * SDK的内部实现：保存应用的设置和回调，完成登录（OAuth），并保存当前用户的账户信息。
 * <p/>
 * 服务器地址来自应用assets中的设置文件{@value #SERVER_SETTINGS}：
 * api-server（标识1）和oauth-server（标识2）。
 */
public final class DGCInternal {
    private static final String SDK_VERSION = "1.0";
    private static final String SERVER_SETTINGS = "dgc.properties";
    /**
     * This text is hashed into the AES key for stored tokens; changing it makes existing rows
     * undecryptable, readToken then yields null and the next login falls back to a fresh device
     * authorization.
     */
    private static final String TOKEN_CRYPT_KEY = "DGC_TOKENS";
    private static final String PREF = "dgc_pref";
    private static final String PREF_DEVICE_ID = "device_id";
    private static final String CHANNEL_PREF = "channel_pref";
    private static final String CHANNEL_ID = "channel_id";

    /** oauth/authenticate的login_type：设备的匿名账户 */
    private static final int LOGIN_TYPE_DEVICE = 0;
    /** oauth/authenticate的login_type：手机号和密码 */
    private static final int LOGIN_TYPE_MOBILE = 1;

    /**
     * Created at class load with every field null; nearly every method needs initialize to have
     * set mContext first.
     */
    private static final DGCInternal sInstance = new DGCInternal();

    private Context mContext;
    private DGCSettings mSettings;
    private DGCDelegate mDelegate;
    private ResourceLoader mResourceLoader;
    /**
     * Starts empty rather than null, so getServerUrl before initialize returns null instead of
     * throwing.
     */
    private Properties mServers = new Properties();
    private final CryptUtils mCryptUtils = new CryptUtils(TOKEN_CRYPT_KEY);

    /**
     * Read by BaseRequest when signing; null means requests go out without an OAuth header.
     */
    private String mAccessToken;
    private String mAccessTokenSecret;
    /**
     * Non-null exactly while a user is logged in; only a successful verifyAccount sets it.
     */
    private Account mAccount;
    /**
     * Set when a login starts and cleared only in the verify success callback or in loginFailed.
     */
    private boolean mLoginInProgress;

    private DGCInternal() {
    }

    public static DGCInternal getInstance() {
        return sInstance;
    }

    /**
     * 记住应用上下文、设置和回调，读取服务器地址和保存的token；login为true时登录。
     */
    public void initialize(Activity activity, DGCSettings settings, DGCDelegate delegate, boolean login) {
        // Keeping the application context rather than the Activity stops the singleton from
        // holding the Activity after it is destroyed.
        mContext = activity.getApplicationContext();
        mDelegate = delegate;
        mSettings = settings;
        mResourceLoader = new ResourceLoader(mContext);
        // The file is read before applyOverrides, so values from settings replace those from the
        // asset file.
        mServers = readServerSettings();
        settings.applyOverrides(mServers);
        // Clearing the account and tokens first means a second initialize cannot keep state from
        // the previous one when no token row exists.
        mAccount = null;
        mAccessToken = null;
        mAccessTokenSecret = null;
        readToken();
        // Tokens are already loaded when settings fail to verify, and the failure is reported even
        // when login is false.
        if (!settings.verify()) {
            loginFailed("DGCSettings is not valid");
            return;
        }
        if (login) {
            mLoginInProgress = true;
            if (mAccessToken != null) {
                // A restored token skips OAuth entirely; if the server rejects it, the result is a
                // login failure with no automatic retry through authorize.
                verifyAccount();
            } else {
                // Without a saved token the anonymous device login runs, with null name and
                // password.
                authorize(null, null, LOGIN_TYPE_DEVICE);
            }
        }
    }

    public boolean isPlayerAuthorized() {
        return mAccount != null;
    }

    public boolean isLoginInProgress() {
        return mLoginInProgress;
    }

    public Player getCurrentPlayer() {
        return mAccount == null ? null : mAccount.player;
    }

    /**
     * 当前账户绑定的手机号，没有绑定时为null。
     */
    public String getBindedPhone() {
        // An empty phone string counts as unbound, the same as null.
        if (mAccount == null || mAccount.security == null || mAccount.security.phone == null
                || mAccount.security.phone.length() == 0) {
            return null;
        }
        return mAccount.security.phone;
    }

    /**
     * 用手机号和密码登录，结果通过onUserLoggedIn/onUserLoginFail回调。
     */
    public void loginWithMobie(Activity activity, String mobile, String password) {
        // The flag is raised before the asynchronous chain starts, so isLoginInProgress is true as
        // soon as this returns.
        mLoginInProgress = true;
        authorize(mobile, password, LOGIN_TYPE_MOBILE);
    }

    /**
     * 把手机号和密码绑定到当前账户，结果通过onMobileBinded/onMobileBindedFail回调。
     */
    public void bindMobileWithAccout(Activity activity, final String mobile, String password) {
        // On success the server's options are merged into the account before the delegate is told,
        // so the delegate sees the updated account inside onMobileBinded.
        Account.updateSecurity(null, password, mobile, -1, new Account.UpdateAccountCallback() {
            @Override
            public void onSuccess(PlayerOptions options) {
                updateAccount(options);
                if (mDelegate != null)
                    mDelegate.onMobileBinded(mobile);
            }

            @Override
            public void onFail(String reason) {
                if (mDelegate != null)
                    mDelegate.onMobileBindedFail(reason);
            }
        });
    }

    /**
     * 修改密码，结果通过onPasswordSetSuccess/onPasswordSetFail回调。
     */
    public void setPasswd(Activity activity, String oldPassword, String newPassword) {
        // Same order as for binding: merge first, then notify.
        Account.updatePassword(oldPassword, newPassword, new Account.UpdateAccountCallback() {
            @Override
            public void onSuccess(PlayerOptions options) {
                updateAccount(options);
                if (mDelegate != null)
                    mDelegate.onPasswordSetSuccess();
            }

            @Override
            public void onFail(String reason) {
                if (mDelegate != null)
                    mDelegate.onPasswordSetFail(reason);
            }
        });
    }

    public void makeToast(final String msg) {
        // The context is captured now, so a later initialize does not change which context this
        // toast uses.
        final Context context = mContext;
        if (context == null) {
            return;
        }
        // Posting to the main looper lets this be called from any thread, including request
        // threads.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public Context getApplicationConext() {
        return mContext;
    }

    public Drawable getDrawable(int resId) {
        return mResourceLoader == null ? null : mResourceLoader.getDrawable(resId);
    }

    public String getConsumerKey() {
        return mSettings == null ? null : mSettings.key;
    }

    public String getConsumerSecret() {
        return mSettings == null ? null : mSettings.secret;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getAccessTokenSecret() {
        return mAccessTokenSecret;
    }

    /**
     * 服务器地址：标识2为OAuth服务器，其他为API服务器。
     */
    public String getServerUrl(int identifier) {
        // Identifier 2 reads "oauth-server"; 1 and every other value read "api-server"; a key
        // missing from the file gives null.
        return mServers.getProperty(identifier == 2 ? "oauth-server" : "api-server");
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    public String getPackageVersion() {
        try {
            // Needs initialize first; if the package is not found, the result is an empty string
            // rather than null.
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getResolutionAsString() {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Width then height in pixels, for example "720x1280".
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    /**
     * 设备标识：第一次使用时生成，保存在preferences中。
     */
    public String getDeviceId() {
        SharedPreferences sp = mContext.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String id = sp.getString(PREF_DEVICE_ID, null);
        // The first call makes a random UUID and commits it at once, so later calls and later
        // launches return the same id until the preferences are cleared.
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString(PREF_DEVICE_ID, id).commit();
        }
        return id;
    }

    /**
     * 渠道标识：preferences中保存的值，没有时从assets的channel.txt读取并保存；未初始化时为null。
     */
    public String getChannelIdentifier() {
        if (mContext == null) {
            return null;
        }
        String id = mContext.getSharedPreferences(CHANNEL_PREF, Context.MODE_PRIVATE).getString(CHANNEL_ID, null);
        // When no value is stored, the id comes from the resource loader and is handed to
        // writePreference.
        if (id == null) {
            id = mResourceLoader.readChannelIdentifier();
            mResourceLoader.writePreference(id);
        }
        return id;
    }

    private Properties readServerSettings() {
        Properties p = new Properties();
        try {
            // A missing or unreadable file is logged, not thrown, and leaves an empty Properties,
            // so every server URL is then null.
            InputStream in = mContext.getAssets().open(SERVER_SETTINGS);
            p.load(in);
            in.close();
        } catch (IOException e) {
            Log.e(Configuration.TAG, "can not read " + SERVER_SETTINGS, e);
        }
        return p;
    }

    /**
     * OAuth的三步：request token，用登录信息（没有时为设备的匿名账户）授权，换取access token；然后验证账户。
     */
    private void authorize(final String loginName, final String password, final int loginType) {
        // A one-element array lets the anonymous delegate call methods on the request it is passed
        // to, which a local variable could not do inside its own initializer.
        final OAuthRequest[] request = new OAuthRequest[1];
        request[0] = new OAuthRequest(new OAuthRequest.OAuthDelegate() {
            @Override
            public void onRetrieveRequestTokenSuccess(String token, String secret) {
                // loginName and password are null for the device login; loginType tells the server
                // which kind it is.
                request[0].userLoginForAuthorizedRequestToken(token, loginName, password, loginType);
            }

            @Override
            public void onRetrieveRequestTokenFail(String error) {
                loginFailed(error);
            }

            @Override
            public void onAuthorizeRequestTokenSuccess(String token, String verifier) {
                request[0].retrieveAccessToken(token, verifier);
            }

            @Override
            public void onAuthorizeRequestTokenFail(String error) {
                loginFailed(error);
            }

            @Override
            public void onRetrieveAccessTokenSuccess(String accessToken, String accessTokenSecret) {
                // The tokens are stored in memory before verifyAccount, so requests made next,
                // which read getAccessToken, are signed with them.
                mAccessToken = accessToken;
                mAccessTokenSecret = accessTokenSecret;
                verifyAccount();
            }

            @Override
            public void onRetrieveAccessTokenFail(String error) {
                loginFailed(error);
            }
        });
        // Starts the chain; each success callback starts the next step and any failure ends in
        // loginFailed.
        request[0].retrieveRequestToken();
    }

    private void verifyAccount() {
        Account.verifyAccount(new Account.AccountCallback() {
            @Override
            public void onSuccess(Account account) {
                mAccount = account;
                // Tokens are saved only after verification succeeds, so a rejected login never
                // overwrites the stored row; a null player saves a null player id.
                saveToken(account.player == null ? null : account.player.id);
                mLoginInProgress = false;
                if (mDelegate != null)
                    mDelegate.onUserLoggedIn(account.player);
            }

            @Override
            public void onFail(String reason) {
                loginFailed(reason);
            }
        });
    }

    private void loginFailed(String reason) {
        // Clears the flag before notifying, so the delegate sees isLoginInProgress as false.
        mLoginInProgress = false;
        if (mDelegate != null)
            mDelegate.onUserLoginFail(reason);
    }

    /**
     * 把服务器返回的用户和安全信息更新到当前账户中（同一个Player对象）。
     */
    private void updateAccount(PlayerOptions options) {
        // Without a logged-in account the server's options are dropped, though the caller's
        // success callback still fires.
        if (mAccount == null) {
            return;
        }
        if (options.player != null) {
            // Copying into the existing Player keeps objects already returned by getCurrentPlayer
            // up to date; null parts of options leave the current values alone.
            if (mAccount.player == null)
                mAccount.player = options.player;
            else
                mAccount.player.copyPlayer(options.player);
        }
        if (options.security != null) {
            if (mAccount.security == null)
                mAccount.security = options.security;
            else
                mAccount.security.copySecurity(options.security);
        }
    }

    private void readToken() {
        // Rows are keyed by the app's package name, so several games sharing one database each get
        // their own token.
        Cursor c = SQLiteHelper.getDb(mContext).query(Tokens.TABLE_ACCESS_TOKEN,
                new String[] { Tokens.COL_TOKEN, Tokens.COL_SECRET },
                Tokens.COL_GAME_PKG + "=?", new String[] { mContext.getPackageName() }, null, null, null);
        if (c.moveToFirst()) {
            // Only the first row is read; a value that fails to decrypt becomes null, which
            // initialize treats as no saved token.
            mAccessToken = mCryptUtils.decrypt(c.getString(0));
            mAccessTokenSecret = mCryptUtils.decrypt(c.getString(1));
        }
        c.close();
    }

    private void saveToken(String playerId) {
        SQLiteDatabase db = SQLiteHelper.getDb(mContext);
        String pkg = mContext.getPackageName();
        // Delete then insert keeps at most one row per package.
        db.delete(Tokens.TABLE_ACCESS_TOKEN, Tokens.COL_GAME_PKG + "=?", new String[] { pkg });
        ContentValues cv = new ContentValues();
        cv.put(Tokens.COL_TOKEN, mCryptUtils.encrypt(mAccessToken));
        cv.put(Tokens.COL_SECRET, mCryptUtils.encrypt(mAccessTokenSecret));
        cv.put(Tokens.COL_PLAYER_ID, playerId);
        cv.put(Tokens.COL_GAME_PKG, pkg);
        db.insert(Tokens.TABLE_ACCESS_TOKEN, null, cv);
    }
}
