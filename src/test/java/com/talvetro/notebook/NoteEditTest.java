/*
 * Drives NoteEdit end to end through the real DatabaseProvider: a note created from Home, a stored
 * note opened read-only from NoteList, then edited and deleted, details returned from
 * NoteEditMeta, and photos from camera and gallery. Hosts answers the contacts and media queries
 * those flows make, and the static Hosts.picked carries the gallery file path from the test into
 * that provider. Every click helper idles the main looper afterwards, so posted dialog and list
 * work has run before the next assertion. Each test expects an empty notes table, since onlyNote
 * insists on exactly one row.
 */
package com.talvetro.notebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talvetro.notebook.beans.Category;
import com.talvetro.notebook.beans.Note;
import com.talvetro.notebook.helpers.StorageHelper;
import com.talvetro.notebook.providers.DatabaseProvider;
import com.talvetro.notebook.utils.CalendarUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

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

@RunWith(RobolectricTestRunner.class)
public class NoteEditTest {
	/**
	 * Parsed once; every insert, query and count below goes to the notes table through this URI.
	 */
	private static final Uri NOTES = Uri.parse(DatabaseProvider.NOTECP);
	/**
	 * Resolves through whatever providers setUp registered, so queries reach DatabaseProvider and
	 * Hosts rather than the device's own providers.
	 */
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/** The phone's contacts and media hosts as the pickers' results reach them. */
	public static class Hosts extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance itself; the test must set it
		 * before the gallery result is delivered, or the media cursor carries null.
		 */
		static String picked;
		public boolean onCreate() { return true; }
		/**
		 * Branches on authority alone. A media query gets a one-row cursor with the _data column,
		 * whatever its projection. Anything else is treated as a phone lookup keyed by the first
		 * selection argument: id "5" yields one name and number row, any other id an empty cursor.
		 */
		public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
			if (uri.getAuthority().equals("media")) {
				MatrixCursor c = new MatrixCursor(new String[] { "_data" });
				c.addRow(new Object[] { picked });
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { Phone.DISPLAY_NAME, Phone.NUMBER });
			if (args[0].equals("5"))
				c.addRow(new Object[] { "张三", "13800000000" });
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() {
		// The same Hosts class is registered under two authorities, so one query method serves
		// both pickers.
		Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
		Robolectric.setupContentProvider(Hosts.class, "com.android.contacts");
		Robolectric.setupContentProvider(Hosts.class, "media");
	}

	/**
	 * Runs everything queued on the main looper, such as dialog callbacks and list refreshes, so
	 * assertions see their effects.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** Picks a row of the list or gallery in the dialog shown last. */
	private static void pick(int listId, int position) {
		// Always reads the newest dialog, so call it right after the click that opened it. A row
		// view is built from the adapter to pass to performItemClick, and the position doubles as
		// the id.
		AdapterView<?> list = (AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(listId);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/**
	 * Presses the positive button of the newest dialog, which must be an AlertDialog or the cast
	 * fails.
	 */
	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Fails unless the table holds exactly one note, then leaves the cursor on that row.
	 */
	private Cursor onlyNote() {
		Cursor c = resolver.query(NOTES, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		return c;
	}

	/**
	 * getColumnIndex gives -1 for an unknown column, and getString then throws, so a misspelt name
	 * fails loudly.
	 */
	private static String col(Cursor c, String name) {
		return c.getString(c.getColumnIndex(name));
	}

	/** The intent NoteList sends for the stored note. */
	private Intent openStored() {
		// Rebuilds the extra NoteList sends: the note row plus its Category, looked up by the
		// note's category_id.
		Cursor c = onlyNote();
		Cursor cat = resolver.query(Uri.parse(DatabaseProvider.CATEGORYCP), null, "_id=?",
				new String[] { col(c, "category_id") }, null);
		cat.moveToFirst();
		return new Intent().putExtra("note", new Note(c, new Category(cat)));
	}

	/**
	 * Creates parent folders first. The 640 by 480 size is larger than the thumbnail slot, which
	 * is what lets the scaling check in the photo test mean something.
	 */
	private static void writePng(File f) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void newNoteFromHomeIsSavedWithCategoryFontsizeAndBackground() {
		// Home stays alive after the add click, so its category counts can be read once the note
		// is saved.
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		click(home, R.id.home_btn_add);
		NoteEdit edit = Robolectric.buildActivity(NoteEdit.class, shadowOf(home).getNextStartedActivity()).setup().get();
		((EditText) edit.findViewById(R.id.note_edit_title)).setText("买菜");
		((EditText) edit.findViewById(R.id.note_edit_content)).setText("鸡蛋, 牛奶");
		// Position 2 in the category dialog is the category stored as id 2, as the saved row
		// shows.
		click(edit, R.id.note_edit_category_layout);
		pick(R.id.listview, 2);
		assertEquals("运动健康", text(edit, R.id.note_edit_category_name));
		// Text-size row 2 is saved as 24, and background gallery item 1 as "night".
		click(edit, R.id.note_edit_btn_textsize);
		pick(R.id.listview, 2);
		click(edit, R.id.note_edit_btn_background);
		pick(R.id.gallery, 1);
		// the dark paper takes the light icon set, and the typed text survives the rebuild
		ImageView save = (ImageView) edit.findViewById(R.id.note_edit_btn_save);
		// Choosing a dark background rebuilds the toolbar with a different icon set, and the title
		// typed earlier must survive that rebuild.
		assertEquals(R.drawable.icon_note_edit_15, shadowOf(save.getDrawable()).getCreatedFromResId());
		assertEquals("买菜", text(edit, R.id.note_edit_title));
		click(edit, R.id.note_edit_btn_save);

		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		// A successful save both toasts and finishes the activity.
		assertTrue(edit.isFinishing());
		Cursor c = onlyNote();
		assertEquals("买菜|鸡蛋, 牛奶|2|24|night", col(c, "name") + "|" + col(c, "content") + "|"
				+ col(c, "category_id") + "|" + col(c, "textsize") + "|" + col(c, "background"));
		// 36 characters is the length of a standard UUID string with its four dashes.
		assertEquals(36, col(c, "uuid").length());
		assertTrue(c.getLong(c.getColumnIndex("created_time")) > 0);
		// A new note's created and updated times are the same value.
		assertEquals(col(c, "created_time"), col(c, "updated_time"));

		// Home counts it under its category (the third by priority)
		android.widget.ListView categories = (android.widget.ListView) home.findViewById(R.id.home_category_list);
		// Row 2 of Home's list is this category, and it now counts the one saved note.
		View row = categories.getAdapter().getView(2, null, categories);
		assertEquals("运动健康", ((TextView) row.findViewById(R.id.category_row_name)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.category_row_number)).getText().toString());
	}

	@Test
	public void storedNoteOpensReadOnlyEditsInPlaceAndDeletesWithItsFolder() throws Exception {
		// Inserted straight into the provider with the known uuid "u-1", so the note's files
		// folder is also known in advance.
		ContentValues cv = new ContentValues();
		cv.put("category_id", 1);
		cv.put("name", "旧标题");
		cv.put("content", "内容");
		cv.put("uuid", "u-1");
		cv.put("background", "paper");
		cv.put("created_time", 1000L);
		cv.put("updated_time", 1000L);
		resolver.insert(NOTES, cv);
		File folder = new File(StorageHelper.getAbsolutePath("notes/u-1"));
		// A file in notes/u-1 gives the delete step below a folder whose removal it can observe.
		writePng(new File(folder, "a.png"));

		NoteList list = Robolectric.buildActivity(NoteList.class).setup().get();
		AdapterView<?> rows = (AdapterView<?>) list.findViewById(R.id.listview);
		// Position 1, because position 0 of NoteList's list is the category section title.
		rows.performItemClick(null, 1, 1);
		NoteEdit edit = Robolectric.buildActivity(NoteEdit.class, shadowOf(list).getNextStartedActivity()).setup().get();
		EditText title = (EditText) edit.findViewById(R.id.note_edit_title);
		assertEquals("旧标题", title.getText().toString());
		// A stored note opens read-only: the title is disabled and the edit panel is invisible.
		assertFalse(title.isEnabled());
		assertEquals(View.INVISIBLE, edit.findViewById(R.id.note_edit_panel).getVisibility());

		// The edit menu item enables the fields.
		shadowOf(edit).clickMenuItem(R.id.menu_note_edit_edit);
		assertTrue(title.isEnabled());
		title.setText("新标题");
		click(edit, R.id.note_edit_btn_save);
		Cursor c = onlyNote();
		// The uuid is unchanged and onlyNote still finds a single row, so saving updated the note
		// in place rather than adding another.
		assertEquals("新标题|u-1", col(c, "name") + "|" + col(c, "uuid"));

		// A fresh editor, so deleting is checked on a note that has not just been edited.
		NoteEdit again = Robolectric.buildActivity(NoteEdit.class, openStored()).setup().get();
		shadowOf(again).clickMenuItem(R.id.menu_note_edit_delete);
		confirm();
		// Confirming deletes the row, and the note's folder goes with it.
		assertEquals(0, resolver.query(NOTES, null, null, null, null).getCount());
		assertFalse(folder.exists());

		// Built with no intent extras, this editor has a note that was never stored, and deleting
		// it only toasts.
		NoteEdit unsaved = Robolectric.buildActivity(NoteEdit.class).setup().get();
		shadowOf(unsaved).clickMenuItem(R.id.menu_note_edit_delete);
		assertEquals(unsaved.getString(R.string.toast_unable_to_delete), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void detailsComeBackFromMetaAreStoredAsJsonAndFollowTheDueDateRules() {
		NoteEdit edit = Robolectric.buildActivity(NoteEdit.class).setup().get();
		click(edit, R.id.note_edit_btn_meta);
		// NoteEdit starts the meta screen for a result; that intent is kept so the result can be
		// routed back to NoteEdit later.
		Intent toMeta = shadowOf(edit).getNextStartedActivityForResult().intent;
		NoteEditMeta meta = Robolectric.buildActivity(NoteEditMeta.class, toMeta).setup().get();

		((RatingBar) meta.findViewById(R.id.note_meta_value_importance)).setRating(3);
		click(meta, R.id.note_meta_btn_duedate);
		Dialog slider = ShadowDialog.getLatestDialog();
		// The slider's layout holds the date picker as child 0 and the time picker as child 1.
		LinearLayout pickers = (LinearLayout) slider.findViewById(R.id.dateSliderMainLayout);
		((DatePicker) pickers.getChildAt(0)).updateDate(2030, Calendar.JUNE, 15);
		((TimePicker) pickers.getChildAt(1)).setHour(10);
		((TimePicker) pickers.getChildAt(1)).setMinute(37);
		slider.findViewById(R.id.dateSliderOkButton).performClick();
		Calendar due = Calendar.getInstance();
		// The expected time has minute 30, not the 37 set on the picker, so the slider snaps the
		// minute down to a coarser step; seconds and milliseconds are zeroed to match.
		due.set(2030, Calendar.JUNE, 15, 10, 30, 0);
		due.set(Calendar.MILLISECOND, 0);
		// The meta screen shows only the date part.
		assertEquals("2030-06-15", text(meta, R.id.note_meta_value_duedate));

		EditText tag = (EditText) meta.findViewById(R.id.note_meta_edit_tags);
		// The whitespace-only entry is rejected with a toast and not added, so the three inputs
		// leave two tags.
		for (String t : new String[] { "工作", "  ", "会议" }) {
			tag.setText(t);
			click(meta, R.id.note_meta_btn_tags);
			if (t.trim().isEmpty())
				assertEquals("输入为空，请输入！", ShadowToast.getTextOfLatestToast());
		}
		ViewGroup tags = (ViewGroup) meta.findViewById(R.id.note_meta_value_tags_layout);
		assertEquals(2, tags.getChildCount());
		((ViewGroup) tags.getChildAt(0)).getChildAt(0).performClick();

		// Hosts sees the contact id as the selection argument: id 6 finds no phone and only
		// toasts, while id 5 adds a contact.
		for (String id : new String[] { "6", "5" }) {
			click(meta, R.id.note_meta_btn_contacts);
			Intent toPicker = shadowOf(meta).getNextStartedActivityForResult().intent;
			shadowOf(meta).receiveResult(toPicker, Activity.RESULT_OK,
					new Intent().setData(Uri.parse("content://com.android.contacts/contacts/" + id)));
			if (id.equals("6"))
				assertEquals(meta.getString(R.string.toast_no_phone), ShadowToast.getTextOfLatestToast());
		}
		click(meta, R.id.note_meta_btn_confirm);
		// Relays the meta screen's result code and intent to NoteEdit by hand, standing in for the
		// system return.
		shadowOf(edit).receiveResult(toMeta, shadowOf(meta).getResultCode(), shadowOf(meta).getResultIntent());

		assertEquals(View.VISIBLE, edit.findViewById(R.id.note_edit_duedate_layout).getVisibility());
		assertEquals(CalendarUtils.format(due.getTimeInMillis()), text(edit, R.id.note_edit_text_duedate));
		AdapterView<?> gadgets = (AdapterView<?>) edit.findViewById(R.id.note_edit_gallery);
		// Two gadget entries result, and the first of them opens the tag list.
		assertEquals(2, gadgets.getAdapter().getCount());
		gadgets.performItemClick(null, 0, 0);
		AlertDialog tagList = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("会议", tagList.getListView().getAdapter().getItem(0));
		tagList.dismiss();
		click(edit, R.id.note_edit_btn_save);

		Cursor c = onlyNote();
		// Photos is an empty JSON array and pois an empty string, since col would give "null" for
		// a null value.
		assertEquals("3|" + due.getTimeInMillis() + "|0|[\"会议\"]|[]|", col(c, "importance") + "|" + col(c, "duedate")
				+ "|" + col(c, "checked") + "|" + col(c, "tags") + "|" + col(c, "photos") + "|" + col(c, "pois"));
		// Contacts are stored as a JSON array of objects with name and phone keys.
		JSONObject contact = (JSONObject) ((JSONArray) JSONValue.parse(col(c, "contacts"))).get(0);
		assertEquals("张三:13800000000", contact.get("name") + ":" + contact.get("phone"));

		// done shows "已完成" and is stored; removing the due date clears done and keeps typed text
		NoteEdit open = Robolectric.buildActivity(NoteEdit.class, openStored()).setup().get();
		shadowOf(open).clickMenuItem(R.id.menu_note_edit_edit);
		click(open, R.id.note_edit_checkbox_isdone);
		// Ticking done swaps the due label for "已完成", and the save stores checked as 1.
		assertEquals("已完成", text(open, R.id.note_edit_text_duedate));
		click(open, R.id.note_edit_btn_save);
		assertEquals("1", col(onlyNote(), "checked"));

		open = Robolectric.buildActivity(NoteEdit.class, openStored()).setup().get();
		shadowOf(open).clickMenuItem(R.id.menu_note_edit_edit);
		((EditText) open.findViewById(R.id.note_edit_title)).setText("改期");
		// Closing the due date asks first; once confirmed the due block is hidden.
		click(open, R.id.note_edit_btn_closeduedate);
		confirm();
		assertEquals(View.GONE, open.findViewById(R.id.note_edit_duedate_layout).getVisibility());
		click(open, R.id.note_edit_btn_save);
		c = onlyNote();
		// Removing the due date zeroes both duedate and checked, and the title typed before
		// closing is still saved.
		assertEquals("0|0|改期", col(c, "duedate") + "|" + col(c, "checked") + "|" + col(c, "name"));
	}

	@Test
	public void cameraAndGalleryPhotosShowThumbnailsAndAreCopiedUnderTheNoteOnSave() throws Exception {
		NoteEdit edit = Robolectric.buildActivity(NoteEdit.class).setup().get();
		click(edit, R.id.note_edit_btn_camera);
		// Item 0 of the photo dialog is the camera, and item 1 the gallery.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		idle();
		Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
		// The camera writes to the EXTRA_OUTPUT file, so the test creates a PNG there and returns
		// RESULT_OK with no data intent.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writePng(new File(output.getPath()));
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);

		// The extra dot in the name does not carry into the copy; the saved name below is just a
		// 36-character id plus ".png".
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM/pic.2.png");
		writePng(picked);
		// Must be set before the gallery result arrives, because the activity resolves the picked
		// URI's _data through Hosts.
		Hosts.picked = picked.getAbsolutePath();
		click(edit, R.id.note_edit_btn_camera);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		idle();
		Intent gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));

		AdapterView<?> gadgets = (AdapterView<?>) edit.findViewById(R.id.note_edit_gallery);
		assertEquals(2, gadgets.getAdapter().getCount());
		ViewGroup first = (ViewGroup) gadgets.getAdapter().getView(0, null, gadgets);
		ImageView thumb = (ImageView) first.getChildAt(0);
		assertNotNull(thumb.getDrawable());
		// The 640-pixel bitmap is scaled down to no wider than the thumbnail's layout width.
		assertTrue(thumb.getDrawable().getIntrinsicWidth() <= thumb.getLayoutParams().width);
		// the delete button of the first (camera) photo
		first.getChildAt(1).performClick();
		assertEquals(1, gadgets.getAdapter().getCount());

		click(edit, R.id.note_edit_btn_save);
		Cursor c = onlyNote();
		String photos = col(c, "photos");
		// Only the gallery photo remains, renamed to a 36-character id plus ".png".
		assertTrue(photos, photos.matches("\\[\"[-0-9a-f]{36}\\.png\"\\]"));
		// substring(2, length - 2) strips the surrounding [" and "] from the one-element array,
		// and the copy must sit in the note's uuid folder.
		File copied = new File(StorageHelper.getAbsolutePath("notes/" + col(c, "uuid") + "/"
				+ photos.substring(2, photos.length() - 2)));
		assertTrue(copied.exists());
	}
}
