/*
 * Shows the login layout, starts DGCClient with app settings and a delegate, and adds one
 * options-menu item that calls DGCClient.bindMobile. The delegate reports login and mobile-binding
 * results as long toasts and ignores password-set results.
 */
package com.obrebex.games;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.talvetro.gamecenter.resource.Player;
import com.talvetro.login.api.DGCClient;
import com.talvetro.login.api.DGCDelegate;
import com.talvetro.login.api.DGCSettings;
import com.talvetro.notebook.R;

public class EntranceActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_login);
		
		// mDelegate is a field initializer, so it is already assigned before onCreate runs.
		// DGCClient is started only after the content view is set.
		DGCClient.initialize(this, new DGCSettings("YOUR_APP_ID", "YOUR_APP_SECRET"), mDelegate);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the value that onOptionsItemSelected checks for.
		menu.add(0, 1, 0, "绑定手机号码");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only item 1 triggers binding, with a fixed number and a fixed second argument. Every
		// item, including item 1, still goes to super.
		if( 1 == item.getItemId() ){
			DGCClient.bindMobile(this, "13900000000", "222");
		}
		
		return super.onOptionsItemSelected(item);
	}	

	/**
	 * EntranceActivity.this is used as the toast context because plain this would be the delegate.
	 */
	private DGCDelegate mDelegate = new DGCDelegate() {
		@Override
		public void onUserLoggedIn(Player player) {
			Toast.makeText(EntranceActivity.this, "userLoggedIn---- " + player.nickname, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onUserLoginFail(String errorMsg) {
			Toast.makeText(EntranceActivity.this, "userLoginFail---- " + errorMsg, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onPasswordSetSuccess() {}

		@Override
		public void onPasswordSetFail(String errorMsg) {}

		@Override
		public void onMobileBinded(String newMobileNumber) {
			Toast.makeText(EntranceActivity.this, "成功绑定手机号码 ， " + newMobileNumber, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onMobileBindedFail(String errorMsg) {
			Toast.makeText(EntranceActivity.this, "绑定手机号码 失败， " + errorMsg, Toast.LENGTH_LONG).show();
		}
	};
}
