/*
 * Login screen that checks a phone number and a password, then signs in through LoginHelper. While
 * the request runs, LoginHelper shows a loading indicator, and both callbacks release it. The
 * screen closes on success and stays open on failure so the user can try again.
 */
package com.talvetro.notebook;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.DGCUtils;
import com.talvetro.notebook.helpers.LoginHelper;
import com.talvetro.notebook.helpers.LoginHelper.UserLoginCallback;
import com.talvetro.notebook.helpers.MessageHelper;

/**
 * 账号登录界面。
 */
public class AccountLoginActivity extends Activity {

    EditText mEtCellphone;

    EditText mEtPasswd;

    Button mBtConfirm;

    Button mBtCancel;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.account_login);

        // Views are looked up only after setContentView has inflated the layout.
        mBtConfirm = (Button) findViewById(R.id.config_login_btn_confirm);
        mBtConfirm.setOnClickListener(mOnClickListener);
        mBtCancel = (Button) findViewById(R.id.config_login_btn_cancel);
        mBtCancel.setOnClickListener(mOnClickListener);
        mEtCellphone = (EditText) findViewById(R.id.account_cellphone_edit);
        mEtPasswd = (EditText) findViewById(R.id.account_passwd_edit);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 按钮点击事件处理。
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.config_login_btn_confirm) {
                // Both fields are trimmed, so a password made only of spaces becomes empty and is
                // rejected below.
                String cellphone = mEtCellphone.getText().toString().trim();
                String passwd = mEtPasswd.getText().toString().trim();

                // The phone is validated before the password, so only the first problem is
                // toasted.
                if (!DGCUtils.checkCellphone(cellphone)) {
                    DGCInternal.getInstance().makeToast("手机号输入有误");
                    return;
                }

                if (passwd == null || passwd.equals("")) {
                    DGCInternal.getInstance().makeToast(
                            getString(R.string.toast_empty_password));
                    return;
                }

                // The loading indicator must be paired with releaseLoading in every callback
                // branch, or it stays on screen.
                LoginHelper.getInstance().setLoading("", AccountLoginActivity.this);
                LoginHelper.getInstance().userLogin(AccountLoginActivity.this, cellphone, passwd, new UserLoginCallback() {
                    @Override
                    public void onLoginSuccess(Player player) {
                        LoginHelper.getInstance().releaseLoading();
                        MessageHelper.toast(AccountLoginActivity.this, getString(R.string.account_login_success));
                        // Closing returns to the screen that opened this one, such as the account
                        // manager, which refreshes itself in onResume.
                        finish();
                    }

                    @Override
                    public void onLoginFail(String reason) {
                        LoginHelper.getInstance().releaseLoading();
                        // The failure reason is not shown; the user sees only the generic failure
                        // string.
                        MessageHelper.toast(AccountLoginActivity.this, getString(R.string.account_login_fail));

                    }
                });
            } else if (id == R.id.config_login_btn_cancel) {
                finish();
            }
        }
    };

}
