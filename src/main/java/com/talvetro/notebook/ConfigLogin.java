/*
 * Binds a mobile number and password to the currently logged-in player account. initialWidgets
 * fills a read-only nickname field and any already bound phone number from the LoginHelper
 * singleton, then wires up cancel and confirm. Confirm checks the inputs in order and calls
 * bindUser, whose callback shows a toast with the result and closes the screen only on success.
 */
package com.talvetro.notebook;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talvetro.gamecenter.resource.Player;
import com.talvetro.notebook.helpers.LoginHelper;
import com.talvetro.notebook.helpers.MessageHelper;
import com.talvetro.notebook.utils.Console;

public class ConfigLogin extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_login);
		Console.poke();

		initialWidgets();		
	}
	
	
	private void initialWidgets(){
		EditText textLabelName = (EditText) findViewById(R.id.config_login_edit_name);
		final EditText textMobileNo = (EditText) findViewById(R.id.config_login_edit_mobileno);
		final EditText textPassword = (EditText) findViewById(R.id.config_login_edit_input_password);
		final EditText textPasswordConfirm = (EditText) findViewById(R.id.config_login_edit_confirm_password);

		// 禁止EditText获得焦点
		textLabelName.setClickable(false);
		textLabelName.setFocusable(false);
		textLabelName.setFocusableInTouchMode(false);

		LoginHelper loginHelper = LoginHelper.getInstance();

		// Lookup failures are only printed, and the form still opens with whatever fields were
		// filled before the failure.
		try {
			Player user = loginHelper.getLoggedUserForConfig(ConfigLogin.this);
			textLabelName.setText(user.nickname);
			String boundPhoneNo = loginHelper.getBoundPhone();
			if (boundPhoneNo != null) {
				textMobileNo.setText(loginHelper.getBoundPhone());
				
				// Places the text cursor after the pre-filled number.
				textMobileNo.setSelection(textMobileNo.getText().toString().length()); 
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		
		Button btnCancel = (Button) findViewById(R.id.config_login_btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfigLogin.this.finish();
			}
		});


		Button btnConfirm = (Button) findViewById(R.id.config_login_btn_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks stop at the first failure: an empty trimmed number, then an empty trimmed
				// password, then a mismatch with the confirmation, which is compared untrimmed.
				if (textMobileNo.getText().toString().trim().equals("")) {
					MessageHelper.toast(ConfigLogin.this,getString(R.string.toast_empty_mobileno));
				} else if (textPassword.getText().toString().trim().equals("")) {
					MessageHelper.toast(ConfigLogin.this,getString(R.string.toast_empty_password));
				} else if (!textPassword.getText().toString().equals(textPasswordConfirm.getText().toString())) {
					MessageHelper.toast(ConfigLogin.this,getString(R.string.toast_password_not_match));
				} else {

					// The number is sent trimmed, the password exactly as typed.
					LoginHelper.getInstance().bindUser(ConfigLogin.this, textMobileNo.getText().toString().trim(), textPassword.getText().toString(), new LoginHelper.BindMobileCallback() {
						@Override
						public void onSuccess() {
							MessageHelper.toast(ConfigLogin.this, getString(R.string.account_register_success));
							ConfigLogin.this.finish();
						}

						@Override
						public void onFail(String reason) {
							// The fail text is the generic message plus a full-width period. A
							// reason mentioning binding is appended after it, with that word
							// replaced by the registration word; other reasons are not shown.
							String suffix = "。";
							if (reason.contains("绑定")) {
								suffix = suffix + reason;
							}
							MessageHelper.toast(ConfigLogin.this, getString(R.string.account_register_fail) + suffix.replace("绑定", "注册"));
						}
					});
				}
			}
		});
		
		
	}
	
	
	
	
}
