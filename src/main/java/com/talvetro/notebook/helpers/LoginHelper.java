/*
 * Acts as the app's single shared gateway to DGCClient for login, mobile binding and password
 * changes. Each request method stores the caller's callback and then starts the DGCClient call.
 * mDelegate receives the results and forwards each one to the callback last stored for that kind
 * of request. A successful login keeps the Player, which the getLoggedUser methods return later.
 * It also manages one blocking progress dialog and moves that work onto the main thread when
 * needed.
 */
package com.talvetro.notebook.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.talvetro.gamecenter.resource.Player;
import com.talvetro.login.api.DGCClient;
import com.talvetro.login.api.DGCDelegate;
import com.talvetro.login.api.DGCSettings;
import com.talvetro.notebook.exceptions.NotBoundMobileException;
import com.talvetro.notebook.exceptions.NotLoggedInException;
import com.talvetro.notebook.utils.Console;

public class LoginHelper {
	
	private Activity mActivity;
	private Player mPlayer = null;
	private UserLoginCallback mUserLoginCallback;
	private BindMobileCallback mBindMobileCallback;
	private SetPasswordCallback mSetPasswordCallback;

	private ProgressDialog mProgressDialog;
	
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Each handler skips forwarding when no callback of its kind is stored. Storing a new callback
	 * replaces the old one, so only the most recent caller is told.
	 */
	private DGCDelegate mDelegate = new DGCDelegate() {
		@Override
		public void onUserLoggedIn(Player player) {
			Console.log("Logged in as user: " + player.id);
			// The Player is stored before the callback runs, so getLoggedUserForConfig already
			// succeeds inside onLoginSuccess.
			LoginHelper.this.mPlayer = player;
			
			if (LoginHelper.this.mUserLoginCallback != null) {
				LoginHelper.this.mUserLoginCallback.onLoginSuccess(player);
			}
		}

		@Override
		public void onMobileBinded(String newPhone) {
			Console.log("\u5df2\u7ed1\u5b9a\u624b\u673a\u53f7\u7801: " + newPhone);
			if (LoginHelper.this.mBindMobileCallback != null) {
				LoginHelper.this.mBindMobileCallback.onSuccess();
			}
		}

		@Override
		public void onUserLoginFail(String msg) {
			Console.log(msg);
			
			if (LoginHelper.this.mUserLoginCallback != null) {
				LoginHelper.this.mUserLoginCallback.onLoginFail(msg);
			}
		}

		@Override
		public void onMobileBindedFail(String msg) {
			Console.log("\u7ed1\u5b9a\u624b\u673a\u53f7\u7801 \u5931\u8d25: " + msg);
			if (LoginHelper.this.mBindMobileCallback != null) {
				LoginHelper.this.mBindMobileCallback.onFail(msg);
			}
		}

		@Override
		public void onPasswordSetFail(String msg) {
			if (LoginHelper.this.mSetPasswordCallback != null) {
				LoginHelper.this.mSetPasswordCallback.onFail(msg);
			}
		}

		@Override
		public void onPasswordSetSuccess() {
			if (LoginHelper.this.mSetPasswordCallback != null) {
				LoginHelper.this.mSetPasswordCallback.onSuccess();
			}
		}
	};
	
	private LoginHelper() {
	}
	
	/**
	 * INSTANCE is created the first time getInstance loads this holder class, and class
	 * initialization makes that happen once.
	 */
	private static class SingletonHolder {
		public final static LoginHelper INSTANCE = new LoginHelper();
	}
	
	public static LoginHelper getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * The static form registers the shared delegate without storing a login callback; the instance
	 * form below stores one first.
	 */
	public static LoginHelper initialize(Activity activity) {
		LoginHelper loginHelper = LoginHelper.getInstance();
		DGCClient.initialize(activity, new DGCSettings("YOUR_GAME_ID", "YOUR_APP_KEY"), loginHelper.mDelegate);
		
		return loginHelper;
	}
	
	public LoginHelper initialize(Activity activity, UserLoginCallback callback) {
		LoginHelper loginHelper = LoginHelper.getInstance();
		loginHelper.mUserLoginCallback = callback; 
		DGCClient.initialize(activity, new DGCSettings("YOUR_GAME_ID", "YOUR_APP_KEY"), loginHelper.mDelegate);
		
		return loginHelper;
	}
	
	/**
	 * The checks run in order. Without a Player it throws NotLoggedInException even if a phone is
	 * bound; with a Player but no bound phone it throws NotBoundMobileException.
	 */
	public Player getLoggedUser(Activity activity) throws NotLoggedInException, NotBoundMobileException {
		if (mPlayer == null) {
			throw new NotLoggedInException();
		} else if (!this.isBound()) {
			throw new NotBoundMobileException();
		} else {
			return mPlayer;
		}
	}

	/**
	 * Like getLoggedUser, but it accepts a logged-in user whose phone is not bound.
	 */
	public Player getLoggedUserForConfig(Activity activity) throws NotLoggedInException {
		if (mPlayer == null) {
			throw new NotLoggedInException();
		} else {
			return mPlayer;
		}
	}
	
	public boolean isBound() {
		// Bound status is read from DGCClient on every call and is not cached here.
		return (DGCClient.getBindedPhone() != null);
	}
	
	public String getBoundPhone() {
		return DGCClient.getBindedPhone();
	}
	
	public void bindUser(Activity activity, String account, String password, BindMobileCallback callback) {
		// The callback is stored before the client call starts, so it is in place when mDelegate
		// reports the result.
		mBindMobileCallback = callback;
		DGCClient.bindMobile(activity, account, password);
		mActivity = activity;
	}
	
	public void userLogin(Activity activity, String account, String password, UserLoginCallback callback) {
		mUserLoginCallback = callback;
		DGCClient.loginWithMobile(activity, account, password);
		mActivity = activity;
	}

	public void setPassword(Activity activity, String oldPass, String newPass, SetPasswordCallback callback) {
		mSetPasswordCallback = callback;
		DGCClient.setPassword(activity, oldPass, newPass);
		mActivity = activity;
	}
	
	public void setLoading(final String msg, final Context context) {
		// Off the main thread, the dialog steps are posted to the main looper, because dialogs
		// must be built and shown on the UI thread; on that thread the same steps run directly.
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Any earlier dialog is dismissed first, so only one is tracked. A null or
					// empty msg falls back to a default message, and BadTokenException from a
					// context whose window is gone is printed instead of thrown.
					LoginHelper.this.releaseLoading();
					LoginHelper.this.mProgressDialog = new ProgressDialog(context);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMessage(msg != null && msg.length() > 0 ? msg : "\u6b63\u5728\u8f7d\u5165...");
					
					try {
						mProgressDialog.show();
					} catch (WindowManager.BadTokenException e) {
						e.printStackTrace();
					} 
				}
			});
		} else {
			this.releaseLoading();
			this.mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage(msg != null && msg.length() > 0 ? msg : "\u6b63\u5728\u8f7d\u5165...");
			
			try {
				mProgressDialog.show();
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			} 
		}
		
	}

	public void releaseLoading() {
		// This does nothing when no dialog is tracked, and clearing the field makes a repeated
		// call skip the dismiss.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	public interface UserLoginCallback {
		public void onLoginSuccess(Player gcPlayer);
		public void onLoginFail(String msg);
	}

	public interface BindMobileCallback {
		public void onSuccess();
		public void onFail(String msg);
	}

	public interface SetPasswordCallback {
		public void onSuccess();
		public void onFail(String msg);
	}
}
