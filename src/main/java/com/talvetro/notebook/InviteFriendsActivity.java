/*
 * Shows three invite choices. The two social-network choices either reuse an OAuth token saved in
 * default shared preferences, or fetch a request token and show the provider's authorization page
 * in a full-screen WebView dialog. When the page redirects to the callback scheme, the verifier is
 * exchanged for an access token, which is saved and used to post a status with a bundled picture,
 * and then the friends-list screen opens. The OAuthConstant singleton carries the current network,
 * request token and access token between these asynchronous steps. The third choice opens an SMS
 * chooser with prefilled text.
 */
package com.talvetro.notebook;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.talvetro.notebook.helpers.MessageHelper;
import com.talvetro.notebook.social.api.OAuthConstant;
import com.talvetro.notebook.social.api.SocialProx;
import com.talvetro.notebook.social.net.AccessToken;
import com.talvetro.notebook.social.net.RequestToken;
import com.talvetro.notebook.utils.Console;

import java.io.IOException;
import java.io.InputStream;

public class InviteFriendsActivity extends Activity {
	private LinearLayout mLayoutFromSina;
	private LinearLayout mLayoutFromQQ;
	private LinearLayout mLayoutFromMsg;
	/**
	 * Holds at most one login dialog at a time, because newDialog dismisses and replaces any
	 * earlier one.
	 */
	private LoginDialog mLoginDialog;
	/**
	 * Set only by setLoading and cleared by releaseLoading, so showing a new loading dialog first
	 * dismisses the previous one.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.invite_friends);

		mLayoutFromSina = (LinearLayout) findViewById(R.id.invite_from_sina);
		mLayoutFromSina.setOnClickListener(mOnClickListener);
		mLayoutFromQQ = (LinearLayout) findViewById(R.id.invite_from_qq);
		mLayoutFromQQ.setOnClickListener(mOnClickListener);
		mLayoutFromMsg = (LinearLayout) findViewById(R.id.invite_from_msg);
		mLayoutFromMsg.setOnClickListener(mOnClickListener);
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The same singleton is read later by the request-token and WebView callbacks, which
			// take the current network from it rather than from this listener.
			OAuthConstant oa = OAuthConstant.getInstance();
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(InviteFriendsActivity.this);
			switch (v.getId()) {
			case R.id.invite_from_sina: {
				 // Must run before getCurWeibo, which returns the proxy chosen here.
				 oa.setCurWeibo("sina");
				 final SocialProx weibo = OAuthConstant.getInstance()
				 .getCurWeibo();
				 
				 // Keys are the API type plus a suffix, so an API type of x gives x_token_key and
				 // x_token_secret, the same keys written after a successful authorization.
				 String token_key = sp.getString(weibo.getApiType()
				 + "_token_key", null);
				 String token_secret = sp.getString(weibo.getApiType()
				 + "_token_secret", null);
				 // Both parts must be stored; if either is missing, the user goes through
				 // authorization again.
				 if (token_key != null && token_secret != null) {
				     // Rebuilds the token as a query-style string.
				     AccessToken t = new AccessToken(
				         "oauth_token_secret="
						 + token_secret
						 + "&oauth_token=" + token_key);
				     // The rebuilt token is placed on the singleton before the friends-list screen
				     // is started.
				     OAuthConstant.getInstance().setAccessToken(t);
				     Intent intent = new Intent(InviteFriendsActivity.this,
							SocialFriendsListActivity.class);
						InviteFriendsActivity.this.startActivity(intent);
				    
				 } else {
					 try {
						 // The redirect target given here is the prefix that
						 // shouldOverrideUrlLoading later matches to detect the end of
						 // authorization; the result arrives in mRequestTokenCallback.
						 weibo.getOAuthRequestToken(
								 "com.talvetro.gc.prox://OAuthActivity",
								 mRequestTokenCallback);
						 // Shown after the request is issued, with an empty message so the default
						 // text is used; both callback branches release it.
						 setLoading("");
					 } catch (Exception e) {
						 // If the request throws, setLoading is skipped, so no progress dialog is
						 // left showing.
						 e.printStackTrace();
					 }
				 }
				 break;
			}
			// Same flow as the first network, differing only in the key passed to setCurWeibo.
			case R.id.invite_from_qq: {				 
				oa.setCurWeibo("qq");
				 final SocialProx weibo = OAuthConstant.getInstance()
				 .getCurWeibo();
				 
				 String token_key = sp.getString(weibo.getApiType()
				 + "_token_key", null);
				 String token_secret = sp.getString(weibo.getApiType()
				 + "_token_secret", null);
				 if (token_key != null && token_secret != null) {
				     AccessToken t = new AccessToken(
				         "oauth_token_secret="
						 + token_secret
						 + "&oauth_token=" + token_key);
				     OAuthConstant.getInstance().setAccessToken(t);
					 Intent intent = new Intent(InviteFriendsActivity.this,
							 SocialFriendsListActivity.class);
					 InviteFriendsActivity.this.startActivity(intent);

				 } else {
					 try {
						 weibo.getOAuthRequestToken(
								 "com.talvetro.gc.prox://OAuthActivity",
								 mRequestTokenCallback);
						 setLoading("");
					 } catch (Exception e) {
						 e.printStackTrace();
					 }
				 }
				 break;				
			}
			case R.id.invite_from_msg:
				String msg = "我正在用乐逗记事本，一个能让我在任何地方，都能随遇而安的方便记事工具，你也来试试吧～下载地址：http://downloads.example/files/apk/notes.apk";
				// This choice needs no login and goes straight to the SMS chooser.
				startSendMsg(msg);
				break;
			default:
				break;
			}
		}
	};

	SocialProx.RequestTokenCallback mRequestTokenCallback = new SocialProx.RequestTokenCallback() {
		@Override
		public void onSuccess(final RequestToken requestToken) {
			releaseLoading();
			newDialog();
			// A fresh WebView is built on each successful request and kept in a field, so each
			// login dialog gets its own.
			mWebView = new WebView(InviteFriendsActivity.this);
			mWebView.setFocusable(true);
			mWebView.requestFocus(View.FOCUS_DOWN);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setSupportZoom(true);

			mWebView.setWebViewClient(new WebViewClient() {
				// Captured once when the client is built, so a later change of the current network
				// does not affect this page's token exchange.
				final SocialProx weibo = OAuthConstant.getInstance()
						.getCurWeibo();

				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						final String url) {
					Console.log("test", "OAuthWebClient url=" + url);
					// A URL containing the callback prefix means the provider has redirected after
					// consent, and its oauth_verifier query parameter is traded for an access
					// token. Any other URL is loaded into the same WebView, and returning true
					// keeps navigation inside it.
					if (url
							.contains("com.talvetro.gc.prox://OAuthActivity")) {
						Uri uri = Uri.parse(url);
						// Read back from the singleton, where onSuccess stored it before loading
						// the page.
						RequestToken requestToken = OAuthConstant
								.getInstance().getRequestToken();
						weibo.getAccessToken(
								requestToken,
								uri.getQueryParameter("oauth_verifier"),
								weibo.getAccessTokenURL(),
								new SocialProx.AccessTokenCallback() {
									public void onFail(String msg) {
										// On failure the dialog just closes; no token is stored
										// and no message is shown.
										mLoginDialog.dismiss();
									}

									public void onSuccess(
											AccessToken accessToken) {
										OAuthConstant.getInstance()
												.setAccessToken(accessToken);

										// save token
										SharedPreferences sp = PreferenceManager
												.getDefaultSharedPreferences(InviteFriendsActivity.this);
										SharedPreferences.Editor editor = sp
												.edit();
										// Written under the same keys the click handler reads, so
										// the next tap skips authorization.
										editor.putString(
												weibo.getApiType()
														+ "_token_key",
												accessToken.getToken());
										editor.putString(
												weibo.getApiType()
														+ "_token_secret",
												accessToken.getTokenSecret());
										editor.commit();
										
										
										byte[] photo = null;
										 // The bundled picture is read into memory; an IOException
										 // leaves photo null, which skips the status post but
										 // still finishes the login.
										 try (InputStream is = getResources().getAssets().open("ledou_note.jpg")) {
										     photo = new byte[is.available()];
										     is.read(photo);
										 } catch (IOException e) {
										     photo = null;
										 }
										
										 if (photo != null) {
										 String status = "乐逗记事本，随时随地记录生活点滴，随机应变安排待办事项，随心所欲同步事件记事，让我无论在哪，都能随遇而安～乐逗记事本下载地址：http://downloads.example/files/apk/notes.apk";
										 // The post runs asynchronously and its result is only
										 // logged; the friends list opens without waiting for it.
										 weibo.updateStatusWithPic(accessToken,status,
										 photo, new SocialProx.StatusCallback() {
										
										     @Override
										     public void onSuccess(Boolean success) {
										         Console.log("test", "update success");
										     }
										
										     @Override
										     public void onFail(String msg) {
										         Console.log("test", msg);
										     }
										 });
										 }
										 
										mLoginDialog.dismiss();
										Intent intent = new Intent(InviteFriendsActivity.this,
												SocialFriendsListActivity.class);
										InviteFriendsActivity.this.startActivity(intent);
									}
								});
					} else {
						view.loadUrl(url);
					}
					return true;
				}
			});

			// The container is cleared so only the new WebView is shown.
			RelativeLayout layout = mLoginDialog.getContainer();
			layout.removeAllViews();
			layout.addView(mWebView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			Uri uri = Uri
					.parse(requestToken
							.getAuthenticationURL(OAuthConstant.getInstance()
									.getCurWeibo().getAuthenticationURL()));
			// Stored before loading so the redirect handler can read it back.
			OAuthConstant.getInstance().setRequestToken(requestToken);
			mWebView.loadUrl(uri.toString());
		}

		public void onFail(String msg) {
			// Closes the progress dialog and shows the reason as a toast; tapping the choice again
			// restarts the flow.
			releaseLoading();
			MessageHelper.toast(InviteFriendsActivity.this, msg);
			Console.log("test", "onRetrieveRequestTokenFail_" + msg);
		}
	};

	private void startSendMsg(String body) {
		// ACTION_VIEW with the SMS directory type and an sms_body extra opens a messaging app with
		// prefilled text, and the chooser lets the user pick which app.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setType("vnd.android-dir/mms-sms");

		i.putExtra("sms_body", body);

		startActivity(Intent.createChooser(i, "请选择短信软件发送短信"));

	}

	private void newDialog() {
		// Any previous dialog is dismissed first, so repeated logins do not stack dialogs.
		safeDismissDialog();
		mLoginDialog = new LoginDialog(InviteFriendsActivity.this);
		mLoginDialog.show();
	}

	private void safeDismissDialog() {
		if (mLoginDialog != null) {
			// Exceptions from dismissing are ignored, and the field is cleared either way.
			try {
				if (mLoginDialog.isShowing()) {
					mLoginDialog.dismiss();
				}
			} catch (Exception e) {
				// ignored
			}
			mLoginDialog = null;
		}
	}

	/**
	 * Full-screen, titleless dialog whose content is a white ScrollView wrapping a RelativeLayout,
	 * which callers fill through getContainer.
	 */
	private static final class LoginDialog extends Dialog {
		private RelativeLayout mRoot;
		private ScrollView mScrollView;

		public LoginDialog(Context context) {
			super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			// prepare must run first because it creates mRoot, which the ScrollView adds next.
			prepare(context);

			mScrollView = new ScrollView(context);
			mScrollView.setBackgroundColor(android.graphics.Color.WHITE);
			mScrollView.setVerticalScrollBarEnabled(true);
			mScrollView.addView(mRoot, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			setContentView(mScrollView);
		}

		private void prepare(Context context) {
			final RelativeLayout root = new RelativeLayout(context);
			mRoot = root;
			root.setBackgroundColor(android.graphics.Color.WHITE);
			root.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
		}

		public RelativeLayout getContainer() {
			return mRoot;
		}
	}

	WebView mWebView;
	/**
	 * Used to move dialog work onto the UI thread, where dialogs must be created and shown.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Replaces any current loading dialog with a non-cancelable one. Called from another thread,
	 * it posts the same steps to the main thread. A null or empty message shows the default text.
	 */
	public void setLoading(final String message) {
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			mainHandler.post(new Runnable() {
				public void run() {
					releaseLoading();
					ProgressDialog loading = new ProgressDialog(
							InviteFriendsActivity.this);
					mProgressDialog = loading;
					loading.setCancelable(false);
					loading.setMessage((message == null || message.length() <= 0) ? "正在载入..."
							: message);
					try {
						loading.show();
					} catch (WindowManager.BadTokenException e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			releaseLoading();
			ProgressDialog loading = new ProgressDialog(this);
			mProgressDialog = loading;
			loading.setCancelable(false);
			loading.setMessage((message == null || message.length() <= 0) ? "正在载入..."
					: message);
			try {
				loading.show();
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing when no loading dialog is set; otherwise it dismisses the dialog and clears the
	 * field, so a second call is a no-op.
	 */
	public void releaseLoading() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

}
