/*
 * Runs InviteFriendsActivity against WeiboServer for both weibo types, and also checks the SMS
 * share intent. For each type the test clicks the entry and waits for the activity's WebView to
 * load the authorize URL. It fetches that URL itself without following redirects and hands the
 * Location header to the WebViewClient. It then checks the stored token, the status the server
 * received, and that a second activity goes straight to the friends list. The server's recorded
 * statuses and failure flag are reset before each test.
 */
package com.talvetro.notebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.talvetro.notebook.social.api.OAuthConstant;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.WeiboServer;

@RunWith(RobolectricTestRunner.class)
public class InviteFriendsActivityTest {

    /** Runs the main looper until the condition holds; requests answer on background threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 15-second deadline makes the assertion fail the test instead of looping forever when
        // the condition never holds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Each idle delivers what background threads have posted to the main looper, which is
            // how mWebView and started activities become visible here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void setUp() throws Exception {
        WeiboServer.start();
        WeiboServer.statuses.clear();
        WeiboServer.failing = false;
    }

    @Test
    public void weiboSignInStoresTokenPostsPictureAndOpensFriends() throws Exception {
        // The asset's size on disk is compared later with the byte count the server received, to
        // check that the whole picture was uploaded.
        long pictureSize = java.nio.file.Files.size(java.nio.file.Paths.get("src/main/assets/ledou_note.jpg"));
        String[] types = {"sina", "qq"};
        int[] entries = {R.id.invite_from_sina, R.id.invite_from_qq};
        for (int i = 0; i < 2; i++) {
            final InviteFriendsActivity activity = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
            activity.findViewById(entries[i]).performClick();
            // The entry click finishes its work off the main thread, so the test polls until
            // mWebView is set.
            waitFor(() -> activity.mWebView != null);
            WebView web = activity.mWebView;
            String page = shadowOf(web).getLastLoadedUrl();
            assertTrue(page, page.startsWith(types[i].equals("qq")
                    ? "https://open.t.qq.com/cgi-bin/authorize?oauth_token=" : "http://api.t.sina.com.cn/oauth/authorize?oauth_token="));
            // what the browser does: the authorize page sends it on to the callback with a verifier
            HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
            c.setInstanceFollowRedirects(false);
            // The 302 answer carries the callback URL with the verifier in its Location header.
            assertEquals(302, c.getResponseCode());
            // Passing the callback to shouldOverrideUrlLoading is what lets the activity take the
            // verifier, store the token and open the friends list.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertEquals(SocialFriendsListActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            String key = sp.getString(types[i] + "_token_key", null);
            String secret = sp.getString(types[i] + "_token_secret", null);
            assertTrue(key != null && secret != null);
            // Statuses accumulate across both passes, so pass i waits for i + 1 entries and reads
            // index i. n is copied into a final variable for the lambda.
            final int n = i + 1;
            waitFor(() -> WeiboServer.statuses.size() == n);
            assertEquals(types[i], WeiboServer.statuses.get(i).weibo);
            assertTrue(WeiboServer.statuses.get(i).text.contains("乐逗记事本"));
            assertEquals(pictureSize, (long) WeiboServer.statuses.get(i).picBytes);

            // opened again: straight to the list with the stored token
            InviteFriendsActivity again = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
            again.findViewById(entries[i]).performClick();
            // No WebView is created on the second open, which shows that the stored token skipped
            // authorisation.
            assertNull(again.mWebView);
            assertEquals(SocialFriendsListActivity.class.getName(),
                    shadowOf(again).getNextStartedActivity().getComponent().getClassName());
            // After this open, the OAuthConstant singleton holds the weibo type and the token pair
            // that was read from preferences.
            assertEquals(types[i], OAuthConstant.getInstance().getCurWeibo().getApiType());
            assertEquals(key, OAuthConstant.getInstance().getAccessToken().getToken());
            assertEquals(secret, OAuthConstant.getInstance().getAccessToken().getTokenSecret());
        }
    }

    @Test
    public void smsOpensChooserWithInvitation() {
        InviteFriendsActivity activity = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        activity.findViewById(R.id.invite_from_msg).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The SMS intent is wrapped in a chooser, so it is read back from EXTRA_INTENT.
        Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertTrue(sms.getStringExtra("sms_body").contains("乐逗记事本"));
    }
}
