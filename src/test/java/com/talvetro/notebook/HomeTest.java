/*
 * Exercises Home through Robolectric. Notes are written directly into the provider before the
 * activity is built, and the tests then read the category list, the notification panel and the ad
 * bar through their adapters and views. Sign-in and ad servers from stubs are started before each
 * test and external storage is set to mounted; a test may override this before building Home.
 * Dialog checks go through latest and press, which idle the main looper first so posted work has
 * shown its dialogs. Started screens are read from the activity's recorded intents, each of which
 * is consumed once read.
 */
package com.talvetro.notebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetro.notebook.beans.Category;
import com.talvetro.notebook.beans.Note;
import com.talvetro.notebook.providers.DatabaseProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import stubs.AdServer;
import stubs.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * One hour in milliseconds, used to place due times relative to now.
     */
    private static final long HOUR = 3600000L;
    private Home home;

    @Before
    public void startServers() {
        SignInServer.start();
        AdServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * created_time comes from the real clock. checked is 0 for a pending note and 1 for a done
     * one, and the first test shows that only pending dated notes reach the panel.
     */
    private static void note(String name, int category, long due, int checked) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("category_id", category);
        cv.put("duedate", due);
        cv.put("checked", checked);
        cv.put("created_time", System.currentTimeMillis());
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(DatabaseProvider.NOTECP), cv);
    }

    /**
     * GregorianCalendar months are zero-based, so month - 1 lets callers pass 1 to 12. For
     * example, date(2030, 5, 10, 9) is 10 May 2030 at 09:00 in the default time zone.
     */
    private static long date(int year, int month, int day, int hour) {
        return new GregorianCalendar(year, month - 1, day, hour, 0).getTimeInMillis();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private ListView panelList() {
        return (ListView) home.findViewById(R.id.home_notification_list);
    }

    /** The panel as "[header]" and "name:label" lines; rows in visible order. */
    private List<String> panel(List<View> rows) {
        List<String> lines = new ArrayList<String>();
        Adapter a = panelList().getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // The adapter mixes String items, which are the month headers, with note rows. Headers
            // are bracketed and never added to rows, so rows holds only note rows, in order.
            if (a.getItem(i) instanceof String) {
                lines.add("[" + a.getItem(i) + "]");
            } else {
                View row = a.getView(i, null, panelList());
                rows.add(row);
                lines.add(text(row, R.id.notification_row_name) + ":" + text(row, R.id.notification_row_difference_duedate));
            }
        }
        return lines;
    }

    private Dialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Idles before looking up the dialog and again after the click, so work posted by the button's
     * listener has run before the next assertion.
     */
    private void press(int which) {
        ((AlertDialog) latest()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Consumes the next started intent, so the check fails if the click started nothing or started
     * a different screen.
     */
    private void expectStarted(int button, Class<?> screen) {
        home.findViewById(button).performClick();
        assertEquals(screen.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeListsCategoriesPanelAndAdAndOpensScreens() throws Exception {
        // Category 3 gets three dated notes, one of them done, and category 1 gets an undated
        // note. The list therefore counts 3 and 1, while the panel and badge count only the two
        // pending dated notes.
        note("交房租", 3, date(2030, 5, 10, 9), 0);
        note("体检", 3, date(2030, 6, 10, 9), 0);
        note("已交电费", 3, date(2030, 5, 20, 9), 1);
        note("日记", 1, 0, 0);
        home = Robolectric.buildActivity(Home.class).setup().get();

        // the guide shows on the first start; a tap opens a new note
        Dialog guide = latest();
        assertTrue(guide.isShowing());
        ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertFalse(guide.isShowing());
        assertEquals(NoteEdit.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        ListView categories = (ListView) home.findViewById(R.id.home_category_list);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            View row = categories.getAdapter().getView(i, null, categories);
            shown.add(text(row, R.id.category_row_name) + " " + text(row, R.id.category_row_number));
        }
        assertEquals("[待办事项 3, 心情点滴 1, 运动健康 0, 未分类 0]", shown.toString());
        // Position 1 opens the second category, and the intent carries the Category bean as a
        // serializable extra.
        categories.performItemClick(null, 1, 1);
        Intent list = shadowOf(home).getNextStartedActivity();
        assertEquals(NoteList.class.getName() + " 心情点滴", list.getComponent().getClassName() + " "
                + ((Category) list.getSerializableExtra("category")).getName());

        // the panel: two pending notes under their months, the badge counts them
        TextView badge = (TextView) home.findViewById(R.id.home_panel_notification);
        assertEquals("2", badge.getText().toString());
        home.findViewById(R.id.panelHandle).performClick();
        assertTrue(home.mPanel.isOpen());
        assertEquals(View.GONE, badge.getVisibility());
        List<View> rows = new ArrayList<View>();
        // The day-count labels are stripped because they depend on today's date. Each month header
        // precedes the notes due in that month.
        assertEquals("[[2030年五月], 交房租, [2030年六月], 体检]", panel(rows).toString().replaceAll(":\\d+天", ""));
        // Position 1 is the first note, because position 0 holds the May header.
        panelList().performItemClick(rows.get(0), 1, 1);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals("交房租", ((Note) open.getSerializableExtra("note")).getName());

        // ticking asks: cancel keeps the note, confirm marks it done
        CheckBox tick = (CheckBox) rows.get(0).findViewById(R.id.notification_row_checkbox_isdone);
        tick.performClick();
        press(Dialog.BUTTON_NEGATIVE);
        // Cancelling unticks the box and leaves the badge at 2, so nothing was written.
        assertFalse(tick.isChecked());
        assertEquals("2", badge.getText().toString());
        tick.performClick();
        press(Dialog.BUTTON_POSITIVE);
        assertEquals("1", badge.getText().toString());
        // Once 交房租 is done it leaves the panel along with its May header, leaving only the June
        // header and 体检.
        assertEquals(2, panelList().getAdapter().getCount());

        // the ad bar shows the ad server's ad, opens its page and closes
        View ad = home.findViewById(R.id.home_ad_layout);
        // The ad arrives from AdServer on a background thread, so the loop polls up to 100 times
        // at 50 ms, idling the looper each round.
        for (int i = 0; i < 100 && ad.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AdServer.AD_TEXT, text(ad, R.id.home_ad_content));
        ad.performClick();
        assertEquals(AdServer.BASE + "/ad/page", shadowOf(home).getNextStartedActivity().getDataString());
        home.findViewById(R.id.home_ad_close).performClick();
        assertEquals(View.GONE, ad.getVisibility());

        expectStarted(R.id.home_btn_add, NoteEdit.class);
        expectStarted(R.id.home_btn_all, NoteList.class);
        expectStarted(R.id.home_btn_folder, CategoryManagement.class);
        expectStarted(R.id.home_btn_sync, Sync.class);
        expectStarted(R.id.home_btn_config, Config.class);

        // Back closes the panel first, then asks before exiting
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first Back only closes the open panel and keeps the activity alive. The second Back
        // shows the exit confirmation.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(home.mPanel.isOpen());
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AlertDialog exit = (AlertDialog) latest();
        assertEquals(home.getString(R.string.public_confirm_exit_app), shadowOf(exit).getMessage().toString());
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());

        // the guide shows only once
        Robolectric.buildActivity(Home.class).setup();
        // A second Home shows no new dialog, so the latest dialog is still the exit dialog; the
        // guide's once-only flag outlives the activity.
        assertEquals(exit, latest());
    }

    @Test
    public void resumesAndRowBindsKeepNoCursorsAndRowsStayCurrent() {
        note("交房租", 3, date(2030, 5, 10, 9), 0);
        note("体检", 1, date(2030, 6, 10, 9), 0);
        ActivityController<Home> started = Robolectric.buildActivity(Home.class).setup();
        home = started.get();
        // The number of managed cursors after setup is the baseline, and a resume that registered
        // another cursor would raise it.
        int kept = shadowOf(home).getManagedCursors().size();
        started.pause().stop();
        note("日记", 3, 0, 0);
        // 日记 joins 交房租 in category 3 while Home is stopped, so after restarting, row 0 must count
        // 2 without any added managed cursor.
        started.restart().start().resume();
        ListView categories = (ListView) home.findViewById(R.id.home_category_list);
        assertEquals("2", text(categories.getAdapter().getView(0, null, categories), R.id.category_row_number));
        assertEquals(kept, shadowOf(home).getManagedCursors().size());
    }

    @Test
    public void panelGroupsByDueMonthAndLabelsDueDays() {
        // now is taken once, so every relative due time is measured from the same instant.
        long now = System.currentTimeMillis();
        // midnight becomes the start of tomorrow: one day is added, then the hour through the
        // millisecond are cleared.
        GregorianCalendar midnight = new GregorianCalendar();
        midnight.setTimeInMillis(now);
        midnight.add(GregorianCalendar.DAY_OF_MONTH, 1);
        midnight.set(GregorianCalendar.HOUR_OF_DAY, 0);
        midnight.set(GregorianCalendar.MINUTE, 0);
        midnight.set(GregorianCalendar.SECOND, 0);
        midnight.set(GregorianCalendar.MILLISECOND, 0);
        note("过期", 3, now - 24 * HOUR, 0);
        // Halfway between now and tomorrow's midnight always falls later today, whatever the
        // current hour.
        note("今天", 3, (now + midnight.getTimeInMillis()) / 2, 0);
        note("两天内", 3, now + 30 * HOUR, 0);
        // The March notes are inserted out of order, so the expected sequence shows that the panel
        // sorts by due time within a month, not by insertion order.
        note("三月下", 3, date(2031, 3, 20, 9), 0);
        note("三月五上", 3, date(2031, 3, 5, 9), 0);
        note("三月五下", 3, date(2031, 3, 5, 18), 0);
        note("四月", 2, date(2031, 4, 2, 9), 0);
        // A December 2030 note in another category must come before the 2031 months, so ordering
        // spans years and categories.
        note("十二月", 1, date(2030, 12, 31, 9), 0);
        // Storage is removed before Home is built, so setup finds no card and shows the notice
        // checked at the end.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        home = Robolectric.buildActivity(Home.class).setup().get();

        List<View> rows = new ArrayList<View>();
        String shown = panel(rows).toString();
        assertTrue(shown, shown.contains("过期:已过期") && shown.contains("今天:今天") && shown.contains("两天内:2天"));
        // Slicing from the December header onward leaves out the notes near today, whose month
        // headers depend on the current date.
        String months = shown.substring(shown.indexOf("[2030年十二月]")).replaceAll(":\\d+天", "");
        assertEquals("[2030年十二月], 十二月, [2031年三月], 三月五上, 三月五下, 三月下, [2031年四月], 四月]", months);

        // month and day show once per due day, also on a recycled row
        int n = rows.size();
        assertEquals(View.VISIBLE, rows.get(n - 4).findViewById(R.id.notification_row_date_day).getVisibility());
        View sameDay = rows.get(n - 3);
        assertEquals(View.INVISIBLE, sameDay.findViewById(R.id.notification_row_date_month).getVisibility());
        assertEquals(View.VISIBLE, rows.get(n - 2).findViewById(R.id.notification_row_date_month).getVisibility());
        Adapter a = panelList().getAdapter();
        // Counting from the end, count-1 is 四月, count-2 the April header and count-3 三月下. Binding
        // it into the row that had hidden its month shows that getView sets visibility in both
        // directions.
        View recycled = a.getView(a.getCount() - 3, sameDay, panelList());
        assertEquals("三月下 20", text(recycled, R.id.notification_row_name) + " " + text(recycled, R.id.notification_row_date_day));
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.notification_row_date_day).getVisibility());

        // without external storage Home says so
        boolean told = false;
        // getShownDialogs holds every dialog shown, the guide included, so all of them are
        // searched for the notice message.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            told |= d instanceof AlertDialog && home.getString(R.string.notice_no_sdcard).equals(
                    String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        }
        assertTrue(told);
    }
}
