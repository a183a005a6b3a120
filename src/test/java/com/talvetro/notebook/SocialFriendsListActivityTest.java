/*
 * Runs SocialFriendsListActivity against the local WeiboServer, which is started before every test
 * and whose static fields set the friend count, force failures and record posted statuses. Before
 * the activity is built, OAuthConstant's shared instance is given the weibo type and an access
 * token granted by the server. The friends list sits behind a HeaderViewListAdapter with a status
 * header and a load-more footer, and pages arrive in groups of 20. Replies come in off the main
 * thread, so assertions wait on conditions through waitFor instead of checking at once.
 */
package com.talvetro.notebook;

import static com.talvetro.notebook.InviteFriendsActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetro.notebook.social.api.OAuthConstant;
import com.talvetro.notebook.social.api.User;
import com.talvetro.notebook.social.net.AccessToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.WeiboServer;

@RunWith(RobolectricTestRunner.class)
public class SocialFriendsListActivityTest {

    @Before
    public void setUp() throws Exception {
        WeiboServer.start();
        // Statuses are cleared so each test counts only the invitations it posts itself.
        WeiboServer.statuses.clear();
    }

    @After
    public void tearDown() {
        // These static fields outlive a test, so they go back to 45 friends and no failures for
        // the next one.
        WeiboServer.friendCount = 45;
        WeiboServer.failing = false;
    }

    /** Opens the list as the given weibo's signed-in user; returns its ListView. */
    private static ListView open(String type) {
        // Type and token are set before the build so the activity starts with them.
        OAuthConstant.getInstance().setCurWeibo(type);
        OAuthConstant.getInstance().setAccessToken(new AccessToken(WeiboServer.grant()));
        SocialFriendsListActivity activity = Robolectric.buildActivity(SocialFriendsListActivity.class).setup().get();
        // The friends ListView is the first child of socail_friend_main.
        return (ListView) ((ViewGroup) activity.findViewById(R.id.socail_friend_main)).getChildAt(0);
    }

    private static DGCBaseAdapter<?> friends(ListView list) {
        // Unwraps the header and footer adapter, so counts and positions here cover friends only.
        return (DGCBaseAdapter<?>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * Searches depth-first for a TextView whose text equals the given string; contentEquals
     * compares the CharSequence without converting it first.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void listsTwentyFriendsAndFooterLoadsNextPage() throws Exception {
        for (String type : new String[] {"sina", "qq"}) {
            ListView list = open(type);
            // 45 friends arrive as pages of 20, 20 and 5, and each footer click loads the next
            // page. The footer is the last position of the wrapping adapter.
            waitFor(() -> friends(list).getCount() > 0);
            assertEquals(20, friends(list).getCount());
            assertTrue(shows(friends(list).getView(0, null, list), "好友01"));
            list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
            waitFor(() -> friends(list).getCount() > 20);
            assertEquals(40, friends(list).getCount());
            // Item 20 is zero-based, so it holds the 21st friend.
            assertEquals("好友21", ((User) friends(list).getItem(20)).user_srceen_name);
            list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
            waitFor(() -> friends(list).getCount() > 40);
            assertEquals(45, friends(list).getCount());
            assertEquals("好友45", ((User) friends(list).getItem(44)).user_srceen_name);
        }
    }

    @Test
    public void noFriendsAndServerFailureShowTheirHeaders() throws Exception {
        // With no friends the header shows one message, and with the server failing another.
        WeiboServer.friendCount = 0;
        ListView empty = open("qq");
        View header = list0(empty);
        waitFor(() -> shows(header, "你好像谁都不关注！"));
        WeiboServer.failing = true;
        ListView failed = open("sina");
        View header2 = list0(failed);
        waitFor(() -> shows(header2, "获取好友信息失败"));
    }

    @Test
    public void friendFromFooterPageAfterFailedFirstPageCanBeInvited() throws Exception {
        OAuthConstant.getInstance().setCurWeibo("qq");
        OAuthConstant.getInstance().setAccessToken(new AccessToken(WeiboServer.grant()));
        SocialFriendsListActivity activity = Robolectric.buildActivity(SocialFriendsListActivity.class)
                .create().start().resume().get();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.socail_friend_main)).getChildAt(0);
        // the user info answer is in; the first page request that follows it fails
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Failing is switched on only after the user info answer, so the first page request that
        // follows is the one that fails.
        WeiboServer.failing = true;
        waitFor(() -> shows(list0(list), "获取好友信息失败"));
        WeiboServer.failing = false;
        // After the failed first page, the footer still loads friends once the server recovers.
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        waitFor(() -> friends(list).getCount() > 0);
        list.performItemClick(null, 2, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "发送邀请成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(WeiboServer.statuses.get(0).text.contains("@friend03"));
    }

    /**
     * Position 0 of the wrapping adapter is the header that carries the status messages.
     */
    private static View list0(ListView list) {
        return list.getAdapter().getView(0, null, list);
    }

    @Test
    public void confirmedTapPostsInvitationNamingFriend() throws Exception {
        ListView list = open("qq");
        waitFor(() -> friends(list).getCount() > 0);
        list.performItemClick(null, 2, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "发送邀请成功".equals(ShadowToast.getTextOfLatestToast()));
        // A confirmed invitation posts one status that names the friend and carries a picture.
        assertEquals(1, WeiboServer.statuses.size());
        assertTrue(WeiboServer.statuses.get(0).text.contains("@friend03"));
        assertTrue(WeiboServer.statuses.get(0).picBytes > 0);
        // a refusal reaches the user with the weibo's own message
        WeiboServer.failing = true;
        // On failure the toast quotes the server's message, and no second status is recorded.
        list.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "发送邀请失败，system error".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, WeiboServer.statuses.size());
    }
}
