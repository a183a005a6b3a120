/*
 * Inserts notes directly through DatabaseProvider and checks how NoteList shows them in its three
 * modes: sections by category (0), diary sections by created month (1) and a month calendar (2).
 * The list adapter mixes String section titles with Note items, and rowViews and rows flatten it
 * into text such as "name:label" for compact assertions. Sorting, searching, ticking, category
 * filtering, view reuse and calendar paging are all driven through the activity's own buttons and
 * dialogs. The chosen mode outlives the activity, so a later NoteList opens in the mode picked
 * last.
 */
package com.talvetro.notebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetro.notebook.beans.Category;
import com.talvetro.notebook.beans.Note;
import com.talvetro.notebook.providers.DatabaseProvider;
import com.talvetro.notebook.utils.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NoteListTest {
	private static final Uri NOTES = Uri.parse(DatabaseProvider.NOTECP);
	/**
	 * One day in milliseconds, used to place created and due times relative to now.
	 */
	private static final long DAY = 86400000L;
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
	}

	/**
	 * updated_time is set equal to created_time. A due value of 0 means the note has no due date.
	 */
	private void note(String name, String content, int category, long created, long due, int checked, int importance) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("content", content);
		cv.put("category_id", category);
		cv.put("created_time", created);
		cv.put("updated_time", created);
		cv.put("duedate", due);
		cv.put("checked", checked);
		cv.put("importance", importance);
		resolver.insert(NOTES, cv);
	}

	/**
	 * Looks the note up by name, so names must be unique within a test.
	 */
	private int checked(String name) {
		Cursor c = resolver.query(NOTES, null, "name=?", new String[] { name }, null);
		c.moveToFirst();
		int checked = c.getInt(c.getColumnIndex("checked"));
		c.close();
		return checked;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(View v) {
		v.performClick();
		idle();
	}

	/** Opens the mode (or sort) dialog and picks a row. */
	private static void choose(Activity a, int button, int position) {
		click(a.findViewById(button));
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	private static ListView list(Activity a) {
		// Looked up anew on each call rather than kept, so it always reads the list the current
		// mode is showing.
		return (ListView) a.findViewById(R.id.note_list_container).findViewById(R.id.listview);
	}

	/** Section titles and rows, a row as "name:due label" (the label only when its row shows). */
	private static String rows(Activity a) {
		List<String> out = new ArrayList<String>();
		for (View row : rowViews(a))
			out.add(row instanceof TextView ? ((TextView) row).getText().toString() : name(row) + label(row));
		return out.toString();
	}

	/**
	 * A String item is a section title and becomes a plain TextView holding that text; note items
	 * use the adapter's real row view. Exactly one view is added per position, so out.get(i) is
	 * the view just added.
	 */
	private static List<View> rowViews(Activity a) {
		ListView lv = list(a);
		List<View> out = new ArrayList<View>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			out.add(item instanceof String ? new TextView(a) : lv.getAdapter().getView(i, null, lv));
			if (item instanceof String)
				((TextView) out.get(i)).setText((String) item);
		}
		return out;
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.note_row_name)).getText().toString();
	}

	/**
	 * Appends ":" and the due text only when the row's due block is visible, which gives entries
	 * like "过期:已过期" or just "Tom's 清单".
	 */
	private static String label(View row) {
		View due = row.findViewById(R.id.note_row_duedate_layout);
		return due.getVisibility() == View.VISIBLE
				? ":" + ((TextView) row.findViewById(R.id.note_row_difference_duedate)).getText() : "";
	}

	/**
	 * Returns the first note row with that name, skipping section titles, or null when there is
	 * none.
	 */
	private static View row(Activity a, String name) {
		for (View row : rowViews(a))
			if (!(row instanceof TextView) && name(row).equals(name))
				return row;
		return null;
	}

	/**
	 * The search bar must be opened before its field is filled in and the search is run.
	 */
	private static void search(Activity a, String keyword) {
		click(a.findViewById(R.id.note_list_btn_search));
		((EditText) a.findViewById(R.id.note_list_edit_search)).setText(keyword);
		click(a.findViewById(R.id.note_list_btn_dosearch));
	}

	private static String title(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String month(Date d) {
		// Date.getYear counts from 1900 and getMonth from 0, hence the +1900 and +1 to match the
		// calendar title.
		return (d.getYear() + 1900) + "年" + (d.getMonth() + 1) + "月";
	}

	/** The calendar cell of the given day, or null when the shown grid lacks it. */
	private static ViewGroup cell(Activity a, Date day) {
		// Each cell's tag is its Date, and the comparison ignores time of day.
		ViewGroup days = (ViewGroup) a.findViewById(R.id.note_list_calendar_days_layout);
		for (int i = 0; i < days.getChildCount(); i++) {
			Date d = (Date) days.getChildAt(i).getTag();
			if (d.getYear() == day.getYear() && d.getMonth() == day.getMonth() && d.getDate() == day.getDate())
				return (ViewGroup) days.getChildAt(i);
		}
		return null;
	}

	/**
	 * Counts the cell's ImageView children, which are the dots marking notes on that day.
	 */
	private static int dots(ViewGroup cell) {
		int n = 0;
		for (int i = 0; i < cell.getChildCount(); i++)
			n += cell.getChildAt(i) instanceof ImageView ? 1 : 0;
		return n;
	}

	@Test
	public void listsSortsSearchesAndTicksNotesInEveryMode() {
		// Every time is relative to now, so the labels hold on any day the test runs.
		long now = System.currentTimeMillis();
		Calendar endOfToday = Calendar.getInstance();
		endOfToday.set(Calendar.HOUR_OF_DAY, 23);
		endOfToday.set(Calendar.MINUTE, 59);
		// 待办事项 is category 3, 心情点滴 category 1
		note("过期", "", 3, now - 1000, now - 2 * DAY, 0, 2);
		// The due time is 23:59 today, which should label the note as due today.
		note("今天", "", 3, now - 2000, endOfToday.getTimeInMillis(), 0, 5);
		note("已完成", "", 1, now - 3000, now + 5 * DAY, 1, 3);
		// Due 2.5 days ahead and labelled "3天", so a partial day counts as a whole day.
		note("三天后", "", 1, now - 40 * DAY, now + 5 * DAY / 2, 0, 1);
		note("Tom's 清单", "牛奶", 1, now - 40 * DAY - 1000, 0, 0, 0);

		NoteList all = Robolectric.buildActivity(NoteList.class).setup().get();
		// Within a section the newest created note comes first (过期 was created 1000 ms ago, 今天
		// 2000 ms ago). A done note shows "完成" whatever its due date, and a note without a due
		// date shows no label.
		String byCreated = "[待办事项 (2), 过期:已过期, 今天:今天, 心情点滴 (3), 已完成:完成, 三天后:3天, Tom's 清单]";
		assertEquals(byCreated, rows(all));
		// Sort row 2 swaps the two undone notes in 待办事项, row 1 moves 心情点滴's section first, and row
		// 0 restores the created order that the searches below compare against.
		choose(all, R.id.note_list_btn_sort, 2);
		assertEquals("[待办事项 (2), 今天:今天, 过期:已过期, 心情点滴 (3), 已完成:完成, 三天后:3天, Tom's 清单]", rows(all));
		choose(all, R.id.note_list_btn_sort, 1);
		assertEquals("[心情点滴 (3), 已完成:完成, 三天后:3天, Tom's 清单, 待办事项 (2), 今天:今天, 过期:已过期]", rows(all));
		choose(all, R.id.note_list_btn_sort, 0);

		// The keyword matches content as well as the name, and a name containing an apostrophe is
		// still found.
		search(all, "牛奶");
		assertEquals("[心情点滴 (1), Tom's 清单]", rows(all));
		search(all, "Tom's");
		assertEquals("[心情点滴 (1), Tom's 清单]", rows(all));
		// A whitespace-only keyword gives back the full list.
		search(all, " ");
		assertEquals(byCreated, rows(all));
		click(all.findViewById(R.id.note_list_btn_search));
		// Back first closes the open search bar instead of finishing the activity.
		all.onBackPressed();
		assertEquals(View.GONE, all.findViewById(R.id.note_list_search_layout).getVisibility());
		assertFalse(all.isFinishing());

		// ticking asks first: confirm marks done, cancel leaves the note undone
		click(row(all, "今天").findViewById(R.id.note_row_checkbox));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		click(row(all, "过期").findViewById(R.id.note_row_checkbox));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(1, checked("今天"));
		assertEquals(0, checked("过期"));
		assertEquals("完成", ((TextView) row(all, "今天").findViewById(R.id.note_row_difference_duedate)).getText());

		// one category, opened from Home: its notes, its name, and new notes go into it
		Cursor c = resolver.query(Uri.parse(DatabaseProvider.CATEGORYCP), null, "_id=1", null, null);
		c.moveToFirst();
		// Given a category extra, NoteList shows that category's name in its title and lists only
		// that category's notes.
		NoteList one = Robolectric.buildActivity(NoteList.class,
				new Intent().putExtra("category", new Category(c))).setup().get();
		assertEquals("心情点滴", title(one, R.id.note_edit_title));
		assertEquals("[心情点滴 (3), 已完成:完成, 三天后:3天, Tom's 清单]", rows(one));
		click(one.findViewById(R.id.note_list_btn_add));
		NoteEdit edit = Robolectric.buildActivity(NoteEdit.class, shadowOf(one).getNextStartedActivity()).setup().get();
		// A note added from this list starts in that category.
		assertEquals("心情点滴", title(edit, R.id.note_edit_category_name));

		// diary: a section per created month, oldest first
		choose(all, R.id.note_list_btn_mode, 1);
		List<String> headers = new ArrayList<String>();
		for (int i = 0; i < list(all).getAdapter().getCount(); i++)
			if (!(list(all).getAdapter().getItem(i) instanceof Note))
				headers.add(list(all).getAdapter().getItem(i).toString());
		// 40 days back is always in an earlier calendar month, since no month is longer than 31
		// days, so exactly two headers appear, oldest first.
		Date old = new Date(now - 40 * DAY), today = new Date(now);
		assertEquals("[" + (old.getYear() + 1900) + "年" + CalendarUtils.getChineseMonth(old.getMonth()) + ", "
				+ (today.getYear() + 1900) + "年" + CalendarUtils.getChineseMonth(today.getMonth()) + "]",
				headers.toString());

		// calendar: this month, dots on the notes' days, a tapped day lists its notes
		choose(all, R.id.note_list_btn_mode, 2);
		assertEquals(month(today), title(all, R.id.note_list_calendar_title));
		// A note falls on its due day if it has one and on its created day otherwise, so today
		// carries only 今天, and tapping today lists just that note.
		assertEquals(1, dots(cell(all, today)));
		assertEquals("[今天:完成]", rows(all));
		Date due = new Date(now + 5 * DAY / 2);
		// The day 2.5 days ahead may lie beyond the current grid, and then the next month is shown
		// first.
		if (cell(all, due) == null)
			click(all.findViewById(R.id.note_list_calendar_btn_nextmonth));
		assertEquals(1, dots(cell(all, due)));
		click(cell(all, due));
		assertEquals("[三天后:3天]", rows(all));
		// The page checks are computed from the due date's month: one month forward, then two
		// back.
		Calendar m = Calendar.getInstance();
		m.setTime(due);
		m.add(Calendar.MONTH, 1);
		click(all.findViewById(R.id.note_list_calendar_btn_nextmonth));
		assertEquals(month(m.getTime()), title(all, R.id.note_list_calendar_title));
		m.add(Calendar.MONTH, -2);
		click(all.findViewById(R.id.note_list_calendar_btn_prevmonth));
		click(all.findViewById(R.id.note_list_calendar_btn_prevmonth));
		assertEquals(month(m.getTime()), title(all, R.id.note_list_calendar_title));

		// the mode is remembered
		NoteList again = Robolectric.buildActivity(NoteList.class).setup().get();
		assertNotNull(again.findViewById(R.id.note_list_calendar_days_layout));
	}

	@Test
	public void rowReusedFromAPlainNoteShowsTheNextNotesStarsClipAndClockInEveryMode() {
		long now = System.currentTimeMillis();
		note("平常", "", 1, now - 1000, 0, 0, 0);
		note("要紧", "", 1, now - 2000, now, 1, 3);
		// note() sets no tags, so they are added afterwards with an update.
		ContentValues tags = new ContentValues();
		tags.put("tags", "[\"会议\"]");
		resolver.update(NOTES, tags, "name=?", new String[] { "要紧" });

		NoteList all = Robolectric.buildActivity(NoteList.class).setup().get();
		for (int mode = 0; mode < 3; mode++) {
			choose(all, R.id.note_list_btn_mode, mode);
			List<View> views = rowViews(all);
			int plain = -1, marked = -1;
			for (int i = 0; i < views.size(); i++) {
				// Diary rows (mode 1) use notification_row_name in place of note_row_name; views
				// lacking either give an empty name.
				View n = views.get(i).findViewById(mode == 1 ? R.id.notification_row_name : R.id.note_row_name);
				String s = n == null ? "" : ((TextView) n).getText().toString();
				plain = s.equals("平常") ? i : plain;
				marked = s.equals("要紧") ? i : marked;
			}
			// Rebinds the plain note's row view to the important note's position.
			View reused = list(all).getAdapter().getView(marked, views.get(plain), list(all));
			for (int id : new int[] { R.id.note_edit_importance_one, R.id.note_edit_importance_two, R.id.note_row_pack,
					R.id.notification_row_icon_duedate }) {
				View v = reused.findViewById(id);
				// An id absent from a mode's layout is skipped rather than failed.
				if (v != null)
					assertEquals(mode + ":" + id, View.VISIBLE, v.getVisibility());
			}
		}
	}

	@Test
	public void calendarGridHoldsFiveOrSixWeeksAndLowersATappedDaysNotes() {
		Calendar jan = Calendar.getInstance();
		jan.set(2026, Calendar.JANUARY, 10, 12, 0, 0);
		note("十日", "", 1, jan.getTimeInMillis(), 0, 0, 0);
		note("十日到期", "", 3, jan.getTimeInMillis() - 5 * DAY, jan.getTimeInMillis(), 0, 0);
		note("十一日", "", 1, jan.getTimeInMillis() + DAY, 0, 0, 0);

		NoteList list = Robolectric.buildActivity(NoteList.class).setup().get();
		choose(list, R.id.note_list_btn_mode, 2);
		Calendar shown = Calendar.getInstance();
		// year*12+month turns a month into one running number, so the loops page backward or
		// forward one month at a time until the target January is shown.
		while (shown.get(Calendar.YEAR) * 12 + shown.get(Calendar.MONTH) > 2026 * 12) {
			click(list.findViewById(R.id.note_list_calendar_btn_prevmonth));
			shown.add(Calendar.MONTH, -1);
		}
		while (shown.get(Calendar.YEAR) * 12 + shown.get(Calendar.MONTH) < 2026 * 12) {
			click(list.findViewById(R.id.note_list_calendar_btn_nextmonth));
			shown.add(Calendar.MONTH, 1);
		}
		ViewGroup days = (ViewGroup) list.findViewById(R.id.note_list_calendar_days_layout);
		assertEquals("2026年1月", title(list, R.id.note_list_calendar_title));
		// January 2026 starts on a Thursday and its 31 days just fill five weeks
		assertEquals(35, days.getChildCount());
		// Two dots: one for the note created that day with no due date, one for the note due that
		// day.
		assertEquals(2, dots(cell(list, jan.getTime())));

		click(cell(list, jan.getTime()));
		// The overdue note is listed before the created note, with no section titles, and once
		// tapped the day's cell no longer takes clicks.
		assertEquals("[十日到期:已过期, 十日]", rows(list));
		assertFalse(cell(list, jan.getTime()).hasOnClickListeners());

		for (int i = 0; i < 4; i++)
			click(list.findViewById(R.id.note_list_calendar_btn_nextmonth));
		// May 2026 starts on a Friday: its 31st needs a sixth week
		assertEquals("2026年5月", title(list, R.id.note_list_calendar_title));
		// 42 cells is six rows of seven; with no notes that month the list is empty.
		assertEquals(42, ((ViewGroup) list.findViewById(R.id.note_list_calendar_days_layout)).getChildCount());
		assertEquals("[]", rows(list));
	}
}
