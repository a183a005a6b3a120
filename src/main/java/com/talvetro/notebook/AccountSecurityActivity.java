/*
 * Password change screen that sends the old password and a new one through
 * LoginHelper.setPassword. Checks run in order: the old password is present, the new entries
 * match, and the new length is 1 to 12. The first failure shows a toast and stops. The loading
 * indicator shown before the call is released in both callbacks. Success closes the screen, and
 * failure keeps it open.
 */
package com.talvetro.notebook;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.talvetro.gc.DGCInternal;
import com.talvetro.notebook.helpers.LoginHelper;
import com.talvetro.notebook.helpers.LoginHelper.SetPasswordCallback;
import com.talvetro.notebook.helpers.MessageHelper;

/**
 * 修改账号密码界面。
 */
public class AccountSecurityActivity extends Activity {

    EditText mEtOldPasswd;

    EditText mEtPasswd1;

    EditText mEtPasswd2;

    Button mBtConfirm;

    Button mBtCancel;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.account_security);

        mBtConfirm = (Button) findViewById(R.id.config_login_btn_confirm);
        mBtConfirm.setOnClickListener(mOnClickListener);
        mBtCancel = (Button) findViewById(R.id.config_login_btn_cancel);
        mBtCancel.setOnClickListener(mOnClickListener);
        mEtOldPasswd = (EditText) findViewById(R.id.account_old_passwd_edit);
        mEtPasswd1 = (EditText) findViewById(R.id.account_passwd_1_edit);
        mEtPasswd2 = (EditText) findViewById(R.id.account_passwd_2_edit);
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
                // The old password is neither trimmed nor length-checked; only an empty field is
                // refused.
                String oldPasswd = mEtOldPasswd.getText().toString();
                if (oldPasswd == null || oldPasswd.equals("")) {
                    DGCInternal.getInstance().makeToast(
                            getString(R.string.toast_empty_password));
                    return;
                }

                String pass1 = mEtPasswd1.getText().toString();
                String pass2 = mEtPasswd2.getText().toString();

                // Matching comes before the length check, so two empty new fields are caught by
                // the minimum length below.
                if (!pass1.equals(pass2)) {
                    DGCInternal.getInstance().makeToast(
                            getString(R.string.toast_password_not_match));
                    return;
                }

                int minLen = 1;
                int currentLen = pass1.length();
                int maxLen = 12;
                // The length rule applies to the new password only. For example, 12 characters
                // pass and 13 are rejected.
                if (currentLen > maxLen || currentLen < minLen) {
                    DGCInternal.getInstance().makeToast(
                            "密码长度必须在" + minLen + "-" + maxLen
                                    + "之间");
                    return;
                }

                // setLoading must be matched by releaseLoading in each callback, or the indicator
                // stays up.
                LoginHelper.getInstance().setLoading("", AccountSecurityActivity.this);
                LoginHelper.getInstance().setPassword(AccountSecurityActivity.this, oldPasswd, pass1, new SetPasswordCallback() {
                    @Override
                    public void onSuccess() {
                        LoginHelper.getInstance().releaseLoading();
                        MessageHelper.toast(AccountSecurityActivity.this, getString(R.string.account_passwd_set_success));
                        // Closing returns to the screen that opened this one, such as the account
                        // manager, which redraws in onResume.
                        finish();
                    }

                    @Override
                    public void onFail(String reason) {
                        LoginHelper.getInstance().releaseLoading();
                        // The reason is not shown; the user sees only the generic failure text.
                        MessageHelper.toast(AccountSecurityActivity.this, getString(R.string.account_passwd_set_fail));
                    }
                });
            } else if (id == R.id.config_login_btn_cancel) {
                finish();
            }
        }
    };

}
