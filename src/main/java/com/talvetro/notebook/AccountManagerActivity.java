/*
 * Account overview screen that shows either the bound phone number or the register and login
 * entries. Each time it resumes, it checks the login state. With a current player it refreshes at
 * once. With no player and no login under way, it starts a login through LoginHelper and refreshes
 * from both callbacks. While a login is running, it refreshes immediately. The other account
 * screens are opened from here, and coming back from them runs onResume again, so the view follows
 * any changes they made.
 */
package com.talvetro.notebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gc.DGCInternal;
import com.talvetro.login.api.DGCClient;
import com.talvetro.notebook.helpers.LoginHelper;
import com.talvetro.notebook.helpers.LoginHelper.UserLoginCallback;
import com.talvetro.notebook.utils.Console;

public class AccountManagerActivity extends Activity {

    RelativeLayout mAccountRegister;

    RelativeLayout mAccountLogin;

    Button mBtSwitchAccount;

    Button mBtChangePasswd;

    TextView mTvCellphone;

    RelativeLayout mLoginedLayout;

    RelativeLayout mNotLoginLayout;

    /**
     * The last bound phone read by displayLayout; null means no phone is bound.
     */
    String mCellphone;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.account_manager);

        mLoginedLayout = (RelativeLayout) findViewById(R.id.account_logined_layout);
        mNotLoginLayout = (RelativeLayout) findViewById(R.id.account_not_login_layout);
        mBtSwitchAccount = (Button) findViewById(R.id.account_switch);
        mBtSwitchAccount.setOnClickListener(mOnClickListener);
        mBtChangePasswd = (Button) findViewById(R.id.account_passwd_change);
        mBtChangePasswd.setOnClickListener(mOnClickListener);
        mAccountRegister = (RelativeLayout) findViewById(R.id.account_register);
        mAccountRegister.setOnClickListener(mOnClickListener);
        mAccountLogin = (RelativeLayout) findViewById(R.id.account_login);
        mAccountLogin.setOnClickListener(mOnClickListener);
        mTvCellphone = (TextView) findViewById(R.id.account_cellphone);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        // A logged-in player skips any new login attempt.
        if (DGCClient.getCurrentPlayer() != null) {
            // 已经登录
            Console.log("test", "nick:" + DGCClient.getCurrentPlayer().nickname);
            // The layout is redrawn here too, because the bound phone may have changed while
            // another screen was open.
            displayLayout();
        } else if (!DGCInternal.getInstance().isLoginInProgress()) {
            // 未登录，没有进行中的登录
            LoginHelper.getInstance().setLoading("", AccountManagerActivity.this);
            // Both outcomes redraw the layout, so a failed login still shows the not-logged-in
            // entries.
            LoginHelper.getInstance().initialize(this, new UserLoginCallback() {
                @Override
                public void onLoginSuccess(Player player) {
                    displayLayout();
                    LoginHelper.getInstance().releaseLoading();
                }

                @Override
                public void onLoginFail(String reason) {
                    displayLayout();
                    LoginHelper.getInstance().releaseLoading();
                }
            });
        } else {
            // 登录中
            displayLayout();
        }
    }

    /**
     * Picks the layout by bound phone, not by login state. A player who is logged in but has no
     * bound phone still sees the register and login entries.
     */
    private void displayLayout() {
        mCellphone = DGCClient.getBindedPhone();
        if (mCellphone == null) {
            mLoginedLayout.setVisibility(View.GONE);
            mNotLoginLayout.setVisibility(View.VISIBLE);
        } else {
            mLoginedLayout.setVisibility(View.VISIBLE);
            mNotLoginLayout.setVisibility(View.GONE);
            mTvCellphone.setText(mCellphone);
        }
    }


    /**
     * 按钮点击事件处理。
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.account_passwd_change) {
                // Password change opens the security screen, which asks for the old password.
                startActivity(new Intent(AccountManagerActivity.this, AccountSecurityActivity.class));
            } else if (id == R.id.account_switch) {
                // Switching account and logging in both open the same login screen.
                startActivity(new Intent(AccountManagerActivity.this, AccountLoginActivity.class));
            } else if (id == R.id.account_register) {
                startActivity(new Intent(AccountManagerActivity.this, AccountRegisterActivity.class));
            } else if (id == R.id.account_login) {
                startActivity(new Intent(AccountManagerActivity.this, AccountLoginActivity.class));
            }

        }
    };

}
