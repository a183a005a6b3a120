package com.talvetro.notebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obrebex.games.EntranceActivity;
import com.talvetro.gamecenter.resource.Account;
import com.talvetro.gamecenter.resource.PlayerOptions;
import com.talvetro.gc.DGCInternal;
import com.talvetro.login.api.DGCClient;
import com.talvetro.login.api.DGCSettings;
import com.talvetro.notebook.helpers.LoginHelper;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.SignInServer;

/** The account screens and the SDK demo screen, against the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    private Activity host;

    @Before
    public void setUp() {
        SignInServer.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // the SDK is one object for the whole JVM: each test starts with nobody logged in
        DGCInternal.getInstance().initialize(host, new DGCSettings("key", "secret"), null, false);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("no answer from the sign-in stand-in", i < 2000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Clicks the view and returns the text of the toast that follows. */
    private static String toastOf(View v) throws InterruptedException {
        final int n = ShadowToast.shownToastCount();
        v.performClick();
        await(() -> ShadowToast.shownToastCount() > n);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String newPhone() {
        return String.format("137%08d", (System.nanoTime() / 1000) % 100000000L);
    }

    private void login() throws InterruptedException {
        LoginHelper.getInstance().initialize(host, null);
        await(() -> !DGCInternal.getInstance().isLoginInProgress());
        assertNotNull(DGCClient.getCurrentPlayer());
    }

    /** Another account, which holds the phone; returns its player id. */
    private static String otherAccount(String phone, String password) throws InterruptedException {
        final String[] id = new String[1];
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("password", password);
        Account.createAccount(params, new Account.UpdateAccountCallback() {
            public void onSuccess(PlayerOptions options) { id[0] = options.player.id; }
            public void onFail(String reason) { id[0] = "fail:" + reason; }
        });
        await(() -> id[0] != null);
        return id[0];
    }

    @Test
    public void managerLogsInAnonymouslyThenShowsThePhoneBoundByRegister() throws Exception {
        ActivityController<AccountManagerActivity> c = Robolectric.buildActivity(AccountManagerActivity.class).setup();
        AccountManagerActivity m = c.get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        await(() -> !DGCInternal.getInstance().isLoginInProgress());
        assertNotNull(DGCClient.getCurrentPlayer());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, m.findViewById(R.id.account_not_login_layout).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.account_logined_layout).getVisibility());

        m.findViewById(R.id.account_register).performClick();
        assertEquals(AccountRegisterActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        AccountRegisterActivity r = Robolectric.buildActivity(AccountRegisterActivity.class).setup().get();
        String phone = newPhone();
        type(r, R.id.account_cellphone_edit, phone);
        type(r, R.id.account_passwd_1_edit, "pw1");
        type(r, R.id.account_passwd_2_edit, "pw1");
        assertEquals(r.getString(R.string.account_register_success), toastOf(r.findViewById(R.id.config_login_btn_confirm)));

        c.pause().resume();
        assertEquals(View.GONE, m.findViewById(R.id.account_not_login_layout).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.account_logined_layout).getVisibility());
        assertEquals(phone, ((TextView) m.findViewById(R.id.account_cellphone)).getText().toString());
    }

    @Test
    public void registerRefusesBadInputBindsThePhoneAndFailsOnATakenOne() throws Exception {
        login();
        AccountRegisterActivity r = Robolectric.buildActivity(AccountRegisterActivity.class).setup().get();
        View ok = r.findViewById(R.id.config_login_btn_confirm);
        String phone = newPhone();
        String[][] refused = {{"1234", "pw", "pw", "手机号输入有误"},
                {phone, "pw1", "pw2", r.getString(R.string.toast_password_not_match)},
                {phone, "1234567890123", "1234567890123", "密码长度必须在1-12之间"}};
        for (String[] in : refused) {
            type(r, R.id.account_cellphone_edit, in[0]);
            type(r, R.id.account_passwd_1_edit, in[1]);
            type(r, R.id.account_passwd_2_edit, in[2]);
            assertEquals(in[3], toastOf(ok));
        }
        String taken = newPhone();
        otherAccount(taken, "pw");
        type(r, R.id.account_cellphone_edit, taken);
        type(r, R.id.account_passwd_1_edit, "pw1");
        type(r, R.id.account_passwd_2_edit, "pw1");
        assertEquals(r.getString(R.string.account_register_fail) + "。该手机号已被其他账户注册", toastOf(ok));
        assertFalse(r.isFinishing());
        assertNull(DGCClient.getBindedPhone());

        type(r, R.id.account_cellphone_edit, phone + " ");
        assertEquals(r.getString(R.string.account_register_success), toastOf(ok));
        assertTrue(r.isFinishing());
        assertEquals(phone, DGCClient.getBindedPhone());
    }

    @Test
    public void loginRefusesBadInputFailsOnAWrongPasswordAndLogsInWithTheRightOne() throws Exception {
        login();
        String phone = newPhone();
        String id = otherAccount(phone, "pw1");
        AccountLoginActivity l = Robolectric.buildActivity(AccountLoginActivity.class).setup().get();
        View ok = l.findViewById(R.id.config_login_btn_confirm);
        String[][] answers = {{"1234", "pw1", "手机号输入有误"}, {phone, "   ", l.getString(R.string.toast_empty_password)},
                {phone, "wrong", l.getString(R.string.account_login_fail)}};
        for (String[] in : answers) {
            type(l, R.id.account_cellphone_edit, in[0]);
            type(l, R.id.account_passwd_edit, in[1]);
            assertEquals(in[2], toastOf(ok));
        }
        assertFalse(l.isFinishing());

        type(l, R.id.account_passwd_edit, " pw1 ");
        assertEquals(l.getString(R.string.account_login_success), toastOf(ok));
        assertTrue(l.isFinishing());
        assertEquals(id, DGCClient.getCurrentPlayer().id);
        assertEquals(phone, DGCClient.getBindedPhone());
    }

    @Test
    public void securityRefusesBadInputAndChangesThePasswordWithTheRightOldOne() throws Exception {
        login();
        final boolean[] bound = new boolean[1];
        LoginHelper.getInstance().bindUser(host, newPhone(), "pw1", new LoginHelper.BindMobileCallback() {
            public void onSuccess() { bound[0] = true; }
            public void onFail(String msg) {}
        });
        await(() -> bound[0]);

        AccountSecurityActivity s = Robolectric.buildActivity(AccountSecurityActivity.class).setup().get();
        View ok = s.findViewById(R.id.config_login_btn_confirm);
        String[][] answers = {{"", "n1", "n1", s.getString(R.string.toast_empty_password)},
                {"pw1", "n1", "n2", s.getString(R.string.toast_password_not_match)},
                {"pw1", "1234567890123", "1234567890123", "密码长度必须在1-12之间"},
                {"bad", "n1", "n1", s.getString(R.string.account_passwd_set_fail)}};
        for (String[] in : answers) {
            type(s, R.id.account_old_passwd_edit, in[0]);
            type(s, R.id.account_passwd_1_edit, in[1]);
            type(s, R.id.account_passwd_2_edit, in[2]);
            assertEquals(in[3], toastOf(ok));
        }
        assertFalse(s.isFinishing());

        type(s, R.id.account_old_passwd_edit, "pw1");
        type(s, R.id.account_passwd_2_edit, "n1");
        assertEquals(s.getString(R.string.account_passwd_set_success), toastOf(ok));
        assertTrue(s.isFinishing());
    }

    @Test
    public void configLoginShowsTheAccountChecksItsFieldsAndBindsThePhone() throws Exception {
        login();
        ConfigLogin c = Robolectric.buildActivity(ConfigLogin.class).setup().get();
        assertEquals(DGCClient.getCurrentPlayer().nickname, ((EditText) c.findViewById(R.id.config_login_edit_name)).getText().toString());
        assertEquals("", ((EditText) c.findViewById(R.id.config_login_edit_mobileno)).getText().toString());
        View ok = c.findViewById(R.id.config_login_btn_confirm);
        String phone = newPhone();
        String[][] refused = {{" ", "pw", "pw", c.getString(R.string.toast_empty_mobileno)},
                {phone, " ", " ", c.getString(R.string.toast_empty_password)},
                {phone, "pw", "pw2", c.getString(R.string.toast_password_not_match)}};
        for (String[] in : refused) {
            type(c, R.id.config_login_edit_mobileno, in[0]);
            type(c, R.id.config_login_edit_input_password, in[1]);
            type(c, R.id.config_login_edit_confirm_password, in[2]);
            assertEquals(in[3], toastOf(ok));
        }

        type(c, R.id.config_login_edit_confirm_password, "pw");
        assertEquals(c.getString(R.string.account_register_success), toastOf(ok));
        assertTrue(c.isFinishing());
        ConfigLogin again = Robolectric.buildActivity(ConfigLogin.class).setup().get();
        assertEquals(phone, ((EditText) again.findViewById(R.id.config_login_edit_mobileno)).getText().toString());
    }

    @Test
    public void entranceLogsInOnCreateAndBindsTheDemoPhoneFromItsMenu() throws Exception {
        EntranceActivity e = Robolectric.buildActivity(EntranceActivity.class).setup().get();
        await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("userLoggedIn---- " + DGCClient.getCurrentPlayer().nickname, ShadowToast.getTextOfLatestToast());

        // nothing else in the JVM binds 13900000000, so it is free for this account
        shadowOf(e).clickMenuItem(1);
        await(() -> ShadowToast.shownToastCount() > 1);
        assertEquals("成功绑定手机号码 ， 13900000000", ShadowToast.getTextOfLatestToast());
        assertEquals("13900000000", DGCClient.getBindedPhone());
    }
}
