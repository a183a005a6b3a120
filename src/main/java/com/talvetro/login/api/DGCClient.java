package com.talvetro.login.api;

import android.app.Activity;

import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gc.DGCInternal;

/**
 * DGCClient是使用用户系统的主要类。
 */
public class DGCClient {
    /**
     * 应用启动时必须要做一次初始化。
     *
     * @param activity 主Activity
     * @param settings 配置对象
     * @param callback 回调
     */
    public static void initialize(Activity activity, DGCSettings settings, DGCDelegate callback) {
        // Each method in this class only forwards to the DGCInternal singleton and keeps no state
        // of its own.
        DGCInternal.getInstance().initialize(activity, settings, callback, true);
    }

    /**
     * 返回用户是否已授权。
     *
     * @return 如果用户已授权，返回<code>true</code>，否则返回<code>false</code>。
     */
    public static boolean isPlayerAuthorized() {
        return DGCInternal.getInstance().isPlayerAuthorized();
    }

    /**
     * 获取绑定的手机号信息。
     *
     * @return 绑定的手机号。如果返回为<code>null</code>，代表没有绑定。
     */
    public static String getBindedPhone() {
        // A null result means no phone is bound. AccountManagerActivity picks its layout from this
        // value.
        return DGCInternal.getInstance().getBindedPhone();
    }

    /**
     * 获取当前用户的信息。
     *
     * @return 当前用户信息。如果没有登录，返回为<code>null</code>。
     */
    public static Player getCurrentPlayer() {
        return DGCInternal.getInstance().getCurrentPlayer();
    }

    /**
     * 用户绑定匿名账户到手机号。
     *
     * @param activity    主Activity
     * @param mobile      待绑定手机号。
     * @param newPassword 新的密码
     */
    public static void bindMobile(Activity activity, String mobile, String newPassword) {
        DGCInternal.getInstance().bindMobileWithAccout(activity, mobile, newPassword);
    }

    /**
     * 建议在需要手机号登录验证的时候调用此方法。
     *
     * @param activity    主Activity
     * @param mobile      已绑定手机号。
     * @param newPassword 密码。
     */
    public static void loginWithMobile(Activity activity, String mobile, String newPassword) {
        // This is meant for a phone that is already bound. bindMobile is the method that attaches
        // a phone to an anonymous account.
        DGCInternal.getInstance().loginWithMobie(activity, mobile, newPassword);
    }

    /**
     * 设置手机账户的密码。
     *
     * @param activity    主Activity
     * @param oldPassword 旧密码
     * @param newPassword 新密码
     */
    public static void setPassword(Activity activity, String oldPassword, String newPassword) {
        DGCInternal.getInstance().setPasswd(activity, oldPassword, newPassword);
    }

}
