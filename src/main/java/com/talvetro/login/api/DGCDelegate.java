package com.talvetro.login.api;

import com.talvetro.gamecenter.resource.Player;

/**
 * 应用必须设置一个<code>DGCDelegate</code>对象进行相关的回调。详细看每个回调的讲解。
 */
public interface DGCDelegate {

    /**
     * 用户登录成功的回调。
     *
     * @param player 用户对象，登录后会返回相关的信息。
     */
    public void onUserLoggedIn(final Player player);

    /**
     * 用户登录失败的回调。
     *
     * @param reason 用户登录失败的原因。
     */
    public void onUserLoginFail(final String reason);

    /**
     * 用户绑定账户到手机号成功的回调。
     *
     * @param mobile 用户绑定到的手机号。
     */
    public void onMobileBinded(final String mobile);

    /**
     * 用户绑定账户到手机号失败的回调。
     *
     * @param reason 用户绑定失败的原因。
     */
    public void onMobileBindedFail(final String reason);

    /**
     * 用户设置密码成功的回调。
     */
    public void onPasswordSetSuccess();

    /**
     * 用户设置密码失败的回调。
     *
     * @param reason 用户设置密码失败的原因。
     */
    public void onPasswordSetFail(final String reason);

}
