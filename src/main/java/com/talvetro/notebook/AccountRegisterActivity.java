/*
 * Registration screen that binds the current account to a phone number with a new password through
 * LoginHelper.bindUser. Input is checked in order: phone format, matching passwords, then a length
 * of 1 to 12. The first failure shows a toast and stops. On success the screen closes. On failure
 * it stays open and shows the server reason only when that reason mentions binding, reworded as
 * registering.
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
import com.talvetro.gc.DGCUtils;
import com.talvetro.notebook.helpers.LoginHelper;
import com.talvetro.notebook.helpers.LoginHelper.BindMobileCallback;
import com.talvetro.notebook.helpers.MessageHelper;

/**
 * 账号注册界面。
 */
public class AccountRegisterActivity extends Activity {

    EditText mEtCellphone;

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
        setContentView(R.layout.account_register);

        mBtConfirm = (Button) findViewById(R.id.config_login_btn_confirm);
        mBtConfirm.setOnClickListener(mOnClickListener);
        mBtCancel = (Button) findViewById(R.id.config_login_btn_cancel);
        mBtCancel.setOnClickListener(mOnClickListener);
        mEtCellphone = (EditText) findViewById(R.id.account_cellphone_edit);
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
                // Only the phone is trimmed; the passwords keep any surrounding spaces, and those
                // count toward the length.
                String cellphone = mEtCellphone.getText().toString().trim();
                if (!DGCUtils.checkCellphone(cellphone)) {
                    DGCInternal.getInstance().makeToast("手机号输入有误");
                    return;
                }

                String pass1 = mEtPasswd1.getText().toString();
                String pass2 = mEtPasswd2.getText().toString();

                // Matching is checked before length, so two empty fields pass here and are then
                // stopped by the minimum length.
                if (!pass1.equals(pass2)) {
                    DGCInternal.getInstance().makeToast(getString(R.string.toast_password_not_match));
                    return;
                }

                int minLen = 1;
                int currentLen = pass1.length();
                int maxLen = 12;
                // Since both entries are equal, checking pass1 covers both. For example, 13
                // characters or an empty field is rejected, while 12 characters pass.
                if (currentLen > maxLen || currentLen < minLen) {
                    DGCInternal.getInstance().makeToast("密码长度必须在" + minLen + "-" + maxLen + "之间");
                    return;
                }

                LoginHelper.getInstance().setLoading("", AccountRegisterActivity.this);
                // The field is read again, which gives the same text already checked as pass1.
                LoginHelper.getInstance().bindUser(AccountRegisterActivity.this, cellphone, mEtPasswd1.getText().toString(), new BindMobileCallback() {
                    @Override
                    public void onSuccess() {
                        LoginHelper.getInstance().releaseLoading();
                        MessageHelper.toast(AccountRegisterActivity.this, getString(R.string.account_register_success));
                        finish();
                    }

                    @Override
                    public void onFail(String reason) {
                        LoginHelper.getInstance().releaseLoading();
                        // The suffix always starts with a full stop, and the reason is appended
                        // only when it contains the word for binding.
                        String suffix = "。";
                        if (reason.contains("绑定")) { // 把“绑定”替换成“注册”后附在提示后面
                            suffix = suffix + reason;
                        }
                        // The replacement runs over the suffix only. For example, the reason
                        // "手机号已绑定" gives "。手机号已注册" after the failure text, and any other reason
                        // gives just "。".
                        MessageHelper.toast(AccountRegisterActivity.this, getString(R.string.account_register_fail) + suffix.replace("绑定", "注册"));
                    }
                });

            } else if (id == R.id.config_login_btn_cancel) {
                finish();
            }
        }
    };

}
