/*
 * Runs Robolectric tests of the settings screen, the Sync screen, note saving with auto sync, and
 * SyncHelper, all against the local SignInServer and BackupServer. setUp starts both servers,
 * builds a plain host Activity and clears any sign-in left by an earlier test. A test that needs
 * an account first calls signInAnonymously or signInWithNewPhone, then seeds rows with seed() and
 * clicks a view through toastsOf. Results are checked three ways: locally through snapshot(), on
 * the server through held(), and through the toasts and dialogs shown. Server work runs off the
 * main thread and reports back through the main looper, so every wait goes through await, which
 * keeps draining that looper.
 */
package com.talvetro.notebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gc.DGCInternal;
import com.talvetro.login.api.DGCClient;
import com.talvetro.login.api.DGCSettings;
import com.talvetro.notebook.beans.Category;
import com.talvetro.notebook.beans.Note;
import com.talvetro.notebook.gadgets.Photo;
import com.talvetro.notebook.gadgets.SimpleContact;
import com.talvetro.notebook.helpers.LoginHelper;
import com.talvetro.notebook.helpers.StorageHelper;
import com.talvetro.notebook.helpers.SyncHelper;
import com.talvetro.notebook.providers.DatabaseProvider;
import com.talvetro.notebook.utils.NetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BackupServer;
import stubs.SignInServer;

/** Settings, backup, restore and auto sync, against the backup replacement and the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private static final Uri CATEGORIES = Uri.parse(DatabaseProvider.CATEGORYCP);
    private static final Uri NOTES = Uri.parse(DatabaseProvider.NOTECP);
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private Activity host;

    @Before
    public void setUp() throws Exception {
        // Both servers must be listening before any helper signs in or backs up.
        SignInServer.start();
        BackupServer.start();
        // This activity is the context for SDK initialisation, LoginHelper calls and the restore
        // address read by held().
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK and LoginHelper state outlives a single test, so each test starts from a
        // signed-out device.
        newDevice();
    }

    /** Nobody signed in, in the SDK and in LoginHelper (both live for the whole JVM). */
    private void newDevice() throws Exception {
        DGCInternal.getInstance().initialize(host, new DGCSettings("key", "secret"), null, false);
        // The private mPlayer field is cleared by reflection; if it is renamed, getDeclaredField
        // throws NoSuchFieldException and every test fails in setUp.
        Field player = LoginHelper.class.getDeclaredField("mPlayer");
        player.setAccessible(true);
        player.set(LoginHelper.getInstance(), null);
    }

    private void signInAnonymously() throws Exception {
        // The null callback means completion is seen only by polling the SDK's login-in-progress
        // flag.
        LoginHelper.getInstance().initialize(host, null);
        await(() -> !DGCInternal.getInstance().isLoginInProgress());
    }

    private Player signInWithNewPhone(String phone) throws Exception {
        signInAnonymously();
        // A one-element array lets the callback and the lambda share a flag; onFail does nothing,
        // so a failed bind surfaces only as the "timed out" assertion in await.
        final boolean[] bound = new boolean[1];
        LoginHelper.getInstance().bindUser(host, phone, "pw1", new LoginHelper.BindMobileCallback() {
            public void onSuccess() { bound[0] = true; }
            public void onFail(String msg) {}
        });
        await(() -> bound[0]);
        // The returned player's id is the account key that held() and the photo address use.
        return DGCClient.getCurrentPlayer();
    }

    private static String newPhone() {
        // Builds "135" plus eight digits of the microsecond clock, so each test gets a new
        // account; for example nanoTime 1234567890123456 gives 1234567890123 microseconds, modulo
        // 100000000 is 67890123, so the result is "13567890123".
        return String.format("135%08d", (System.nanoTime() / 1000) % 100000000L);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 2000 times, about ten seconds plus the work done; the assertion fails on
        // the check with i equal to 2000.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 2000);
            // Idling the main looper delivers what background threads posted there, such as toasts
            // and handler messages; without it most conditions would never become true.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Clicks the view, waits for n toasts and returns the text of the last. */
    private static String toastsOf(View v, int n) throws InterruptedException {
        // The count is taken before the click so earlier toasts are not counted; if more than n
        // appear, the latest one is still returned.
        final int before = ShadowToast.shownToastCount();
        v.performClick();
        await(() -> ShadowToast.shownToastCount() >= before + n);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Two categories with a note each; the first note has tags, a contact, a location and a photo. */
    private byte[] seed() throws Exception {
        // The seeded Random fills the bytes, so the returned content is the same in every run and
        // can be compared after a download or restore.
        byte[] photo = new byte[3000];
        for (int i = 0; i < 2; i++) {
            ContentValues cv = new ContentValues();
            String category = UUID.randomUUID().toString();
            // Names and timestamps differ by i, so the two snapshot rows never collide.
            cv.put("name", "旅行" + i);
            cv.put("uuid", category);
            cv.put("icon", "folder_icon0" + (i + 2));
            cv.put("background", "bg_content_title_c");
            cv.put("created_time", 1000L + i);
            cv.put("updated_time", 2000L + i);
            resolver.insert(CATEGORIES, cv);
            // Reading the row back by uuid gives the _id the provider assigned, which is what a
            // note's category_id refers to.
            Cursor c = resolver.query(CATEGORIES, null, "uuid=?", new String[] {category}, null);
            c.moveToFirst();
            String note = UUID.randomUUID().toString();
            cv = new ContentValues();
            cv.put("uuid", note);
            cv.put("category_id", c.getInt(c.getColumnIndex("_id")));
            cv.put("name", "便签" + i);
            cv.put("content", "内容 & 100%" + i);
            cv.put("textsize", 18 + i);
            cv.put("importance", 2 + i);
            cv.put("duedate", 5000L + i);
            cv.put("checked", i);
            cv.put("background", "bg_note_" + i);
            cv.put("created_time", 3000L + i);
            cv.put("updated_time", 4000L + i);
            // Only note 0 gets tags, a contact, a location and a photo; note 1 gets empty lists
            // and an empty pois string, so both shapes go through backup and restore.
            cv.put("tags", i == 0 ? "[\"海边\",\"家\"]" : "[]");
            cv.put("contacts", i == 0 ? "[{\"name\":\"张三\",\"phone\":\"13800000000\"}]" : "[]");
            cv.put("pois", i == 0 ? "{\"latitude\":31.25,\"longitude\":121.5,\"label\":\"外滩\"}" : "");
            cv.put("photos", i == 0 ? "[\"p1.jpg\"]" : "[]");
            resolver.insert(NOTES, cv);
            c.close();
            if (i == 0) {
                new java.util.Random(7).nextBytes(photo);
                // The file lives under notes/<note uuid>/ with the same name as in the photos
                // column, which is where the backup reads it and the restore writes it.
                File file = new File(StorageHelper.getAbsolutePath("notes/" + note + "/p1.jpg"));
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                out.write(photo);
                out.close();
            }
        }
        return photo;
    }

    /** The local categories and notes as the app reads them, with their photos' content. */
    private List<String> snapshot() throws Exception {
        List<String> rows = new ArrayList<String>();
        // Every category is read, including the four the provider creates on a new database.
        Cursor c = resolver.query(CATEGORIES, null, null, null, null);
        while (c.moveToNext()) {
            Category k = new Category(c);
            rows.add(k.getName() + "|" + k.getUUID() + "|" + k.getIcon() + "|" + k.getBackground() + "|"
                    + k.getCreatedTime() + "|" + k.getUpdatedTime());
        }
        c.close();
        c = resolver.query(NOTES, null, null, null, null);
        while (c.moveToNext()) {
            // Each note's category is looked up by category_id because the Note constructor takes
            // the Category.
            Cursor k = resolver.query(CATEGORIES, null, "_id=" + c.getInt(c.getColumnIndex("category_id")), null, null);
            k.moveToFirst();
            Note n = new Note(c, new Category(k));
            k.close();
            // Rows contain uuids and names but never _id values, so a restored database with new
            // ids still compares equal.
            StringBuilder row = new StringBuilder(n.getUUID() + "|" + n.getCategory().getName() + "|" + n.getName() + "|"
                    + n.getContent() + "|" + n.getTextSize() + "|" + n.getImportance() + "|" + n.getDueDate() + "|"
                    + n.isDone() + "|" + n.getBackground() + "|" + n.getCreatedTime() + "|" + n.getUpdatedTime() + "|"
                    + n.getTags() + "|" + (n.getLocation() == null ? null : n.getLocation().toJSONObject()));
            for (SimpleContact contact : n.getContacts()) {
                row.append("|").append(contact.getName()).append(":").append(contact.getPhone());
            }
            for (Photo p : n.getPhotos()) {
                // Each photo is recorded by name and a hash of its bytes, or by "missing", so a
                // restore without the file shows up as a difference.
                row.append("|").append(p.getPhoto().getName()).append(":").append(p.getPhoto().exists()
                        ? java.util.Arrays.hashCode(Files.readAllBytes(p.getPhoto().toPath())) : "missing");
            }
            rows.add(row.toString());
        }
        c.close();
        // Sorting removes any dependence on the order the provider returns rows.
        Collections.sort(rows);
        return rows;
    }

    /** What the replacement holds for the account, read through its restore address. */
    private JSONObject held(String account) throws Exception {
        HashMap<String, String> fields = new HashMap<String, String>();
        // The form field "json" carries {"account":"<id>"}; the callers read the reply's
        // "category" and "note" arrays.
        fields.put("json", "{\"account\":\"" + account + "\"}");
        return (JSONObject) JSONValue.parse(NetUtils.doHttpPost(host.getString(R.string.server_restore_check_element), fields));
    }

    @Test
    public void configShowsAndSetsAutoSyncAndOpensItsScreens() throws Exception {
        // The preferences are named after app_name; "sync" is set before Config is built so the
        // checkbox must show the stored value.
        SharedPreferences sp = host.getSharedPreferences(host.getString(R.string.app_name), 0);
        sp.edit().putBoolean("sync", true).commit();
        Config config = Robolectric.buildActivity(Config.class).setup().get();
        CheckBox box = (CheckBox) config.findViewById(R.id.config_checkbox_auto_sync);
        assertTrue(box.isChecked());
        // Each click writes the preference at once; the default passed to getBoolean is the
        // opposite of the expected value, so a missing key fails.
        box.performClick();
        assertFalse(sp.getBoolean("sync", true));
        box.performClick();
        assertTrue(sp.getBoolean("sync", false));

        config.findViewById(R.id.config_btn_account).performClick();
        assertEquals(AccountManagerActivity.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
        ArrayList<View> share = new ArrayList<View>();
        // The share row is found by its label text, and the label's parent is the view that is
        // clicked.
        config.getWindow().getDecorView().findViewsWithText(share, config.getString(R.string.config_share_label), View.FIND_VIEWS_WITH_TEXT);
        ((View) share.get(0).getParent()).performClick();
        assertEquals(InviteFriendsActivity.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());

        config.findViewById(R.id.config_row_about).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(config.getString(R.string.app_version), ((TextView) about.findViewById(R.id.config_about_version)).getText().toString());
        assertEquals(config.getString(R.string.app_desc), ((TextView) about.findViewById(R.id.config_about_desc)).getText().toString());
        about.dismiss();

        config.findViewById(R.id.config_btn_guide).performClick();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertFalse(guide.isShowing());
    }

    @Test
    public void backupAndRestoreRefuseWithoutASignInOrABoundPhone() throws Exception {
        Sync sync = Robolectric.buildActivity(Sync.class).setup().get();
        View backup = sync.findViewById(R.id.sync_backup_layout);
        View restore = sync.findViewById(R.id.sync_restore_layout);
        // When signed out, backup shows two toasts: not-logged-in, then backup-failed as the
        // latest one; no progress dialog may remain open.
        assertEquals(sync.getString(R.string.toast_backup_failed), toastsOf(backup, 2));
        assertTrue(ShadowToast.showedToast(sync.getString(R.string.toast_not_logged_in)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        signInAnonymously();
        // An anonymous account gets only the failure toast plus a dialog asking for a bound phone.
        assertEquals(sync.getString(R.string.toast_backup_failed), toastsOf(backup, 1));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(sync.getString(R.string.notice_bind_mobileno), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs any work the button click posted before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AccountManagerActivity.class.getName(), shadowOf(sync).getNextStartedActivity().getComponent().getClassName());

        // Restore still reports not-logged-in for the anonymous account.
        assertEquals(sync.getString(R.string.toast_restore_failed), toastsOf(restore, 2));
        assertTrue(ShadowToast.showedToast(sync.getString(R.string.toast_not_logged_in)));
    }

    @Test
    public void backupSendsEveryRowAndThePhotoThenOnlyWhatChanged() throws Exception {
        Player player = signInWithNewPhone(newPhone());
        byte[] photo = seed();
        Sync sync = Robolectric.buildActivity(Sync.class).setup().get();
        View backup = sync.findViewById(R.id.sync_backup_layout);
        // The server's row counter is only compared as a difference, because it keeps counting
        // across earlier backups.
        int received = BackupServer.rowsReceived();
        assertEquals(sync.getString(R.string.toast_backup_success), toastsOf(backup, 1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // the four categories every install starts with, the two seeded ones and their notes
        assertEquals(received + 8, BackupServer.rowsReceived());

        JSONObject held = held(player.id);
        // Six categories are held: the four defaults plus the two seeded; two notes are held.
        assertEquals(6, ((JSONArray) held.get("category")).size());
        JSONArray notes = (JSONArray) held.get("note");
        assertEquals(2, notes.size());
        // The note whose JSON mentions p1.jpg is note 0, the only one with a photo.
        JSONObject withPhoto = (JSONObject) notes.get(notes.get(0).toString().contains("p1.jpg") ? 0 : 1);
        assertEquals("便签0", withPhoto.get("title"));
        File copy = File.createTempFile("restored", ".jpg");
        // The photo address is formatted from the account id, the note id (the local uuid) and the
        // file name, and the download must match the seeded bytes exactly.
        NetUtils.doHttpGetToFile(String.format(sync.getString(R.string.server_restore_photo), player.id, withPhoto.get("id"), "p1.jpg"), copy);
        assertArrayEquals(photo, Files.readAllBytes(copy.toPath()));

        // A second backup with nothing changed sends no rows.
        assertEquals(sync.getString(R.string.toast_backup_success), toastsOf(backup, 1));
        assertEquals(received + 8, BackupServer.rowsReceived());

        // Raising one note's updated_time makes the next backup send exactly that row and its
        // photo again: the count goes from received + 8 to received + 9, and photos goes up by
        // one.
        ContentValues changed = new ContentValues();
        changed.put("updated_time", 9000L);
        resolver.update(NOTES, changed, "uuid=?", new String[] {(String) withPhoto.get("id")});
        int photos = BackupServer.photosReceived();
        assertEquals(sync.getString(R.string.toast_backup_success), toastsOf(backup, 1));
        assertEquals(received + 9, BackupServer.rowsReceived());
        assertEquals(photos + 1, BackupServer.photosReceived());
    }

    @Test
    public void restoreOnAFreshInstallBringsBackTheNotesAndThePhoto() throws Exception {
        String phone = newPhone();
        signInWithNewPhone(phone);
        seed();
        // The reference snapshot is taken before the backup, so anything changed by the round trip
        // shows as a difference.
        List<String> before = snapshot();
        Sync sync = Robolectric.buildActivity(Sync.class).setup().get();
        assertEquals(sync.getString(R.string.toast_backup_success), toastsOf(sync.findViewById(R.id.sync_backup_layout), 1));

        // a fresh install on another device: a new database and no note files
        RuntimeEnvironment.getApplication().deleteDatabase("database.db");
        // Registering the provider again after deleting the file gives a new database with only
        // its four default categories, as the next assertion checks.
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
        StorageHelper.deltree(new File(StorageHelper.getAbsolutePath("notes")));
        assertEquals(4, snapshot().size());
        // Clearing sign-in and logging in with the same phone and "pw1" set by bindUser gives this
        // device the backed-up account.
        newDevice();
        signInAnonymously();
        final boolean[] in = new boolean[1];
        LoginHelper.getInstance().userLogin(host, phone, "pw1", new LoginHelper.UserLoginCallback() {
            public void onLoginSuccess(Player p) { in[0] = true; }
            public void onLoginFail(String msg) {}
        });
        await(() -> in[0]);

        sync = Robolectric.buildActivity(Sync.class).setup().get();
        assertEquals(sync.getString(R.string.toast_restore_success), toastsOf(sync.findViewById(R.id.sync_restore_layout), 1));
        // The restored rows equal the originals, including uuids, timestamps, the JSON fields and
        // the photo's hash.
        assertEquals(before, snapshot());
    }

    @Test
    public void savingANoteWithAutoSyncOnBacksItUpBeforeClosing() throws Exception {
        Player player = signInWithNewPhone(newPhone());
        Config config = Robolectric.buildActivity(Config.class).setup().get();
        config.findViewById(R.id.config_checkbox_auto_sync).performClick();

        NoteEdit edit = Robolectric.buildActivity(NoteEdit.class).setup().get();
        ((EditText) edit.findViewById(R.id.note_edit_content)).setText("自动备份的便签");
        edit.findViewById(R.id.note_edit_btn_save).performClick();
        // Saving does not finish the editor at once; it finishes only after the auto backup, so
        // once it is finishing the server must already hold the note.
        assertFalse(edit.isFinishing());
        await(edit::isFinishing);
        boolean found = false;
        for (Object o : (JSONArray) held(player.id).get("note")) {
            // The note counts as found if any held note's content matches the typed text.
            found |= "自动备份的便签".equals(((JSONObject) o).get("content"));
        }
        assertTrue(found);
    }

    /** A host whose server addresses point elsewhere. */
    public static class Elsewhere extends Activity {
        /**
         * Static because Robolectric constructs the activity itself; the test sets it before each
         * build.
         */
        static String base;
        private Resources resources;

        @Override
        public Resources getResources() {
            // The wrapper is built once per activity and reused on later calls.
            if (resources == null) {
                Resources r = super.getResources();
                resources = new Resources(getClassLoader()) {
                    @Override
                    public String getString(int id) {
                        // Every string that contains the local backup server's base address is
                        // redirected to base; only getString(int) is rewritten.
                        return super.getString(id).replace("http://127.0.0.1:" + BackupServer.PORT, base);
                    }
                };
                // the app's own resource tables, so its theme and drawables load as usual
                resources.setImpl(r.getImpl());
            }
            return resources;
        }
    }

    @Test
    public void syncHelperReportsAServerThatIsDownOrAnswersGarbageOrFailsTheDataPost() throws Exception {
        signInWithNewPhone(newPhone());
        Cursor local = resolver.query(CATEGORIES, null, null, null, null);
        local.moveToFirst();
        // A check reply naming a category that exists locally, so the helper under /half/ goes on
        // to post data, which then fails.
        String wanted = "{\"category\":\"" + local.getString(local.getColumnIndex("uuid")) + "\"}";
        local.close();
        // Binding port 0 and closing the socket yields a local address that is most likely
        // refusing connections.
        ServerSocket free = new ServerSocket(0);
        String down = "http://127.0.0.1:" + free.getLocalPort();
        free.close();
        HttpServer garbage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 200 with an HTML body instead of JSON.
        garbage.createContext("/", answer(200, "<html>busy</html>"));
        // under /half/ the check asks for a local category and the data post fails
        garbage.createContext("/half/", answer(500, "down"));
        // HttpServer picks the longest matching context, so only the check path under /half/
        // succeeds and the rest of /half/ returns 500.
        garbage.createContext("/half/backup/check", answer(200, wanted));
        garbage.start();
        String other = "http://127.0.0.1:" + garbage.getAddress().getPort();
        final List<Integer> outcomes = new ArrayList<Integer>();
        // Records each outcome's what code on the main looper, in arrival order.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                outcomes.add(msg.what);
            }
        };
        try {
            // Each base has to produce a backup failure followed by a restore failure, and neither
            // may leave a progress dialog open.
            for (String base : new String[] {down, other, other + "/half"}) {
                Elsewhere.base = base;
                Elsewhere a = Robolectric.buildActivity(Elsewhere.class).setup().get();
                SyncHelper.backup(a, handler);
                // The restore is started only after the backup has reported, so the outcomes
                // arrive in a fixed order.
                await(() -> outcomes.size() == 1);
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                SyncHelper.restore(a, handler);
                await(() -> outcomes.size() == 2);
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                // base is the assertion message, so a failure names which server caused it.
                assertEquals(base, List.of(SyncHelper.MESSAGE_BACKUP_FAIL, SyncHelper.MESSAGE_RESTORE_FAIL), outcomes);
                outcomes.clear();
            }
        } finally {
            garbage.stop(0);
        }
        // None of the failed restores added rows; only the four default categories remain.
        assertEquals(4, snapshot().size());
    }

    /**
     * Sends a fixed status with the exact body length, then closes the exchange so the client sees
     * a complete reply.
     */
    private static HttpHandler answer(int code, String body) {
        return exchange -> {
            byte[] page = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        };
    }
}
