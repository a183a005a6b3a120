/*
 * Holds an application's key and secret. They are set in the constructor and can be replaced from
 * a Properties object through applyOverrides. verify is meant to run afterwards: it logs and
 * rejects a null key or secret, while empty strings pass.
 */
package com.talvetro.login.api;

import android.util.Log;

import java.util.Properties;

/**
 * <code>DGCSettings</code>主要用于注册应用的必须信息。
 * <p/>
 * <code>DGCSettings</code>需要两个关键信息配置的初始化：应用的<code>key</code>和
 * <code>secret</code>。
 * 可以在构造时初始化，也可以通过applyOverrides从<code>Properties</code>中覆盖。
 */
public class DGCSettings {

    /**
     * 注册应用时，产生的<code>key</code>信息。
     */
    public String key;

    /**
     * 注册应用时，产生的<code>secret</code>信息。
     */
    public String secret;

    /**
     * 构造函数。
     *
     * 请用应用<code>key</code>和<code>secret</code>初始化一个对象。
     *
     * @param _key    注册应用时产生的应用<code>key</code>值。
     * @param _secret 注册应用时产生的应用<code>secret</code>值。
     */
    public DGCSettings(String _key, String _secret) {
        this.key = _key;
        this.secret = _secret;
    }

    /**
     * 再次初始化应用的<code>key</code>和<code>secret</code>。
     *
     * @param settings 保存key和secret的<code>Properties</code>对象。
     */
    public void applyOverrides(Properties settings) {
        // A null Properties leaves both values unchanged.
        if (settings != null) {
            String s;
            s = settings.getProperty("app-key");
            // A missing "app-key" entry keeps the constructor value, and each of the two entries
            // is overridden on its own.
            if (s != null) {
                key = s;
            }
            s = settings.getProperty("app-secret");
            if (s != null) {
                secret = s;
            }
        }
    }

    /**
     * 验证初始化的<code>DGCSettings</code>合法性。
     * <p/>
     * 如果符合要求，返回<code>true</code>。其他情况，返回<code>false</code>。
     *
     * @return 返回<code>DGCSettings</code>是否合法。
     */
    public boolean verify() {
        String error = null;
        // The key is checked first, so when both are null only the key error is logged.
        if (key == null) {
            error = "DGCSettings.key cannot be null. "
                    + "Please specify your application's product key during construction.";
        } else if (secret == null) {
            error = "DGCSettings.secret cannot be null. "
                    + "Please specify your application's product secret during construction.";
        }
        // Only null is rejected, so an empty key or secret still returns true.
        if (error != null) {
            Log.e(Configuration.TAG, error);
            return false;
        }
        return true;
    }

}
