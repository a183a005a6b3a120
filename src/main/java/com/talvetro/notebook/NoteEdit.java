/*
 * Shows one note for viewing or editing and saves it through the notes content provider. A note
 * passed in the launching intent opens read-only; with none, a new editable note is created.
 * initialWidgets copies the note's fields, category, background styling and gadget gallery onto
 * the layout, and it runs again whenever a dialog, a menu item or the meta screen changes the
 * note. Typed title and content stay in the text fields until updateNoteStatus copies them into
 * mNote, which happens before every activity launch and before each rebuild. saveNote writes the
 * plain columns first and then the JSON lists, and it closes the screen either at once or when a
 * sync backup signals syncHandler.
 */
package com.talvetro.notebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvetro.notebook.beans.Category;
import com.talvetro.notebook.beans.Note;
import com.talvetro.notebook.gadgets.Gadget;
import com.talvetro.notebook.gadgets.GadgetManager;
import com.talvetro.notebook.gadgets.Photo;
import com.talvetro.notebook.gadgets.SimpleContact;
import com.talvetro.notebook.helpers.BackgroundHelper;
import com.talvetro.notebook.helpers.MessageHelper;
import com.talvetro.notebook.helpers.StorageHelper;
import com.talvetro.notebook.helpers.SyncHelper;
import com.talvetro.notebook.helpers.ThemeHelper;
import com.talvetro.notebook.helpers.UnitHelper;
import com.talvetro.notebook.providers.DatabaseProvider;
import com.talvetro.notebook.utils.CalendarUtils;
import com.talvetro.notebook.utils.Console;
import com.talvetro.notebook.widgets.ChangeableRelativeLayout;
import com.talvetro.notebook.widgets.Gadgetallery;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;

public class NoteEdit extends Activity {

	/**
	 * Preference key marking whether the first-use navigator overlay has been shown; 0, the
	 * default when the key is absent, means it has not.
	 */
	private static final String IS_FIRST_EDIT = "isFirstEdit";

	/**
	 * Ids passed to showDialog and resolved in onCreateDialog; the platform builds each dialog on
	 * its first show and reuses that instance afterwards.
	 */
	private static final int DIALOG_CATEGORY_PICKER = 10;
	private static final int DIALOG_CONFIRM_DELETE_DUEDATE = 20;
	private static final int DIALOG_FONTSIZE = 30;
	private static final int DIALOG_BACKGROUND = 40;
	private static final int DIALOG_CONFIRM_EXIT = 50;
	private static final int DIALOG_CONFIRM_DELETE_NOTE = 60;
	private static final int DIALOG_CHOOSE_PICTURE = 70;

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private static final int REQUEST_CAMERA = 200;
	private static final int REQUEST_META = 210;
	private static final int REQUEST_GALLERY = 220;

	private SharedPreferences mPreferences;

	/**
	 * Provider URIs for the category and note tables; saveNote uses noteCP to insert, to update
	 * and to look up a new note's id.
	 */
	private Uri categoryCP = Uri
			.parse("content://com.talvetro.notebook.provider/categories");
	private Uri noteCP = Uri
			.parse("content://com.talvetro.notebook.provider/notes");

	/**
	 * Managed query over all categories, issued again on every initialWidgets call; positions in
	 * this cursor are what selectCategory and the category picker work with.
	 */
	private Cursor categoryCursor;

	/**
	 * The note on screen. Dialogs change it in place, and the copy returned from NoteEditMeta
	 * replaces it entirely.
	 */
	private Note mNote;

	/**
	 * Output file for a camera capture, set just before the camera is launched and read back when
	 * REQUEST_CAMERA returns.
	 */
	private File tempfile;

	private Gadgetallery gallery;

	private GadgetManager gm;

	/**
	 * Text sizes offered by the font size dialog, indexed by list position; index 1 (20) is the
	 * default for a note whose size is 0.
	 */
	private int[] textSizes = { 16, 20, 24 };

	/**
	 * True when the note may be changed. It is set for new notes and by the edit menu item, and it
	 * drives field enabling, the back-press confirmation and the menu.
	 */
	private boolean isEdit = false;

	private Dialog mNavDialog;

	private LayoutInflater mInflater;

	/**
	 * A gadget either supplies an Intent, which goes through the overridden startActivity and so
	 * stores typed text in mNote first, or handles the tap itself through getLocalTrigger.
	 */
	private AdapterView.OnItemClickListener galleryOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			Gadget gadget = (Gadget) gallery.getAdapter().getItem(position);
			Intent intent = gadget.getTrigger(NoteEdit.this);
			if (intent != null)
				startActivity(intent);
			else
				gadget.getLocalTrigger(NoteEdit.this);
		}
	};

	/**
	 * Keeps the done flag and the due date row in step: a checked box replaces the date with a
	 * fixed label and hides the clock icon, and an unchecked box restores the formatted due date
	 * and the icon.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			TextView textDuedate = (TextView) NoteEdit.this
					.findViewById(R.id.note_edit_text_duedate);
			ImageView iconclock = (ImageView) NoteEdit.this
					.findViewById(R.id.note_edit_icon_duedate);

			// Only the done checkbox changes the note; initialWidgets attaches this listener to
			// that checkbox alone.
			switch (buttonView.getId()) {
			case R.id.note_edit_checkbox_isdone:
				mNote.setDone(isChecked);
				break;
			default:
				break;
			}

			if (isChecked) {
				textDuedate.setText("已完成");
				iconclock.setVisibility(View.INVISIBLE);
			}else{
				textDuedate.setText(CalendarUtils.format(mNote.getDueDate()));
				iconclock.setVisibility(View.VISIBLE);
			}
		}

	};

	/**
	 * Routes taps on the category header, the due date close button and the bottom panel buttons
	 * to dialogs, the meta screen or saveNote; initialWidgets attaches it.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Console.log("" + v.getId());
			switch (v.getId()) {
			case R.id.note_edit_category_layout:
				showDialog(DIALOG_CATEGORY_PICKER);
				break;
			case R.id.note_edit_btn_closeduedate:
				showDialog(DIALOG_CONFIRM_DELETE_DUEDATE);
				break;
			case R.id.note_edit_btn_camera:
				showDialog(DIALOG_CHOOSE_PICTURE);
				break;
			case R.id.note_edit_btn_textsize:
				showDialog(DIALOG_FONTSIZE);
				break;
			case R.id.note_edit_btn_meta:
				// The whole note is passed serialized under "note"; the edited copy comes back
				// under the same key and is handled as REQUEST_META.
				Intent intent = new Intent(NoteEdit.this, NoteEditMeta.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("note", mNote);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQUEST_META);
				break;
			case R.id.note_edit_btn_background:
				showDialog(DIALOG_BACKGROUND);
				break;
			case R.id.note_edit_btn_save:
				saveNote();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Receives the completion message from the SyncHelper.backup call in saveNote; any message
	 * closes the screen, so with sync on, the screen stays open until the backup reports back.
	 */
	private Handler syncHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			NoteEdit.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Lets the layout shrink above the soft keyboard instead of being covered by it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_edit);

		Console.poke();

		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// A note passed under "note" leaves isEdit false, so it opens read-only; with no note,
		// initialWidgets creates a new, editable one.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null && bundle.containsKey("note")) {
			mNote = (Note) bundle.get("note");
			Console.poke("with note: " + mNote.toString());
		}
		// mInflater has to be set before showNavigatorDialog inflates its layout.
		mInflater = LayoutInflater.from(this);
		initialWidgets();

		// The overlay is shown once: the flag is written as 1 right after showing it, so later
		// launches skip it.
		if (mPreferences.getInt(IS_FIRST_EDIT, 0) == 0) {
			showNavigatorDialog();
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putInt(IS_FIRST_EDIT, 1);
			editor.commit();
		}
	}

	/**
	 * Shows a full-screen transparent overlay over the editor; a tap anywhere on it dismisses it
	 * and moves focus to the content field.
	 */
	private void showNavigatorDialog() {

		mNavDialog = new Dialog(NoteEdit.this, R.style.fullTransparentDialog);

		View navigatorView = mInflater.inflate(R.layout.note_navigator, null);
		mNavDialog.setContentView(navigatorView);

		navigatorView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mNavDialog.dismiss();
				findViewById(R.id.note_edit_content).requestFocus();
			}
		});
		mNavDialog.show();
	}

	/**
	 * Rebuilds the whole screen from mNote and isEdit. After the first call mNote is never null,
	 * so every rerun refills title and content from mNote; callers must run updateNoteStatus first
	 * or typed text is lost. Listeners, the gadget adapter and the styling are all set again on
	 * each pass.
	 */
	private void initialWidgets() {
		EditText textTitle = (EditText) findViewById(R.id.note_edit_title);
		TextView textDate = (TextView) findViewById(R.id.note_edit_date);
		EditText textContent = (EditText) findViewById(R.id.note_edit_content);
		TextView textDuedate = (TextView) findViewById(R.id.note_edit_text_duedate);
		ImageView btnCamera = (ImageView) findViewById(R.id.note_edit_btn_camera);
		ImageView btnSave = (ImageView) findViewById(R.id.note_edit_btn_save);
		ImageView btnMeta = (ImageView) findViewById(R.id.note_edit_btn_meta);
		ImageView btnTextSize = (ImageView) findViewById(R.id.note_edit_btn_textsize);
		ImageView btnBackground = (ImageView) findViewById(R.id.note_edit_btn_background);
		ImageView btnCloseDuedate = (ImageView) findViewById(R.id.note_edit_btn_closeduedate);
		ImageView iconPen = (ImageView) findViewById(R.id.note_edit_pen);
		ImageView btnArrow = (ImageView) findViewById(R.id.note_edit_category_arrow);
		ImageView iconclock = (ImageView) findViewById(R.id.note_edit_icon_duedate);
		CheckBox checkboxIsDone = (CheckBox) findViewById(R.id.note_edit_checkbox_isdone);
		RatingBar ratingImportance = (RatingBar) findViewById(R.id.note_edit_importance);
		RelativeLayout btnCategory = (RelativeLayout) findViewById(R.id.note_edit_category_layout);
		TextView textCategory = (TextView) findViewById(R.id.note_edit_category_name);
		RelativeLayout layoutDuedate = (RelativeLayout) findViewById(R.id.note_edit_duedate_layout);
		RelativeLayout layoutPage = (RelativeLayout) findViewById(R.id.note_edit_background);
		LinearLayout layoutPanel = (LinearLayout) findViewById(R.id.note_edit_panel);

		// managedQuery ties the cursor to the activity's lifecycle; each rerun gets a fresh
		// cursor.
		categoryCursor = managedQuery(categoryCP,
				DatabaseProvider.TABLE.CATEGORY.PROJECTION, null, null, null);

		// Only the first call can take this branch, since it assigns mNote. A new note starts
		// editable, stamped with the current time, and when any categories exist it takes the
		// category passed under "category" or else the first row.
		if (mNote == null) {
			mNote = new Note();
			isEdit = true;
			textDate.setText(CalendarUtils.format(System.currentTimeMillis()));
			mNote.setCreatedTime(System.currentTimeMillis());
			mNote.setUpdatedTime(System.currentTimeMillis());
			if (categoryCursor.getCount() > 0) {
				Bundle bundle = this.getIntent().getExtras();
				if (bundle != null && bundle.containsKey("category")) {
					// category was passed
					mNote.setCategory((Category) bundle.get("category"));
					// select specific category
					for (int i = 0; i < categoryCursor.getCount(); i++) {
						categoryCursor.moveToPosition(i);
						if (categoryCursor.getInt(categoryCursor
								.getColumnIndex("_id")) == mNote.getCategory()
								.getId()) {
							selectCategory(i);
						}
					}
				} else {
					// select the first category by default
					selectCategory(0);
				}
			}
		} else {
			// This branch runs for an existing note and for every rerun: title and content come
			// from mNote and overwrite what the fields held.
			textDate.setText(CalendarUtils.format(mNote.getCreatedTime()));
			textTitle.setText(mNote.getName());
			textContent.setText(mNote.getContent());

			// select specific category
			for (int i = 0; i < categoryCursor.getCount(); i++) {
				categoryCursor.moveToPosition(i);
				if (categoryCursor.getInt(categoryCursor
						.getColumnIndex("_id")) == mNote.getCategory().getId()) {
					selectCategory(i);
				}
			}
		}

		// An importance of 0 hides the rating bar; any other value is shown as the rating.
		if (mNote.getImportance() == 0)
			ratingImportance.setVisibility(View.GONE);
		else {
			ratingImportance.setVisibility(View.VISIBLE);
			ratingImportance.setRating(mNote.getImportance());
		}

		// A size of 0 means unset and becomes 20, which saveNote later writes to the textsize
		// column.
		if (mNote.getTextSize() == 0)
			mNote.setTextSize(textSizes[1]);

		textContent.setTextSize(mNote.getTextSize());
		// A positive due date shows the due row with the done checkbox. The listener is attached
		// after setChecked, so on the first pass restoring the stored state does not run it.
		if (mNote.getDueDate() > 0) {
			textDuedate.setText(CalendarUtils.format(mNote.getDueDate()));
			checkboxIsDone.setChecked(mNote.isDone());
			if(mNote.isDone()){
				textDuedate.setText("已完成");
				iconclock.setVisibility(View.INVISIBLE);
			}
			checkboxIsDone.setOnCheckedChangeListener(onCheckedChangeListener);
			layoutDuedate.setVisibility(View.VISIBLE);
			btnCloseDuedate.setOnClickListener(onClickListener);
		} else {
			layoutDuedate.setVisibility(View.GONE);
		}

		textTitle.setSelection(textTitle.getText().toString().length()); // 焦点置尾
		// click listener
		btnCategory.setOnClickListener(onClickListener);
		btnCamera.setOnClickListener(onClickListener);
		btnSave.setOnClickListener(onClickListener);
		btnMeta.setOnClickListener(onClickListener);
		btnTextSize.setOnClickListener(onClickListener);
		btnBackground.setOnClickListener(onClickListener);

		// A new GadgetManager is built on each pass around the current mNote, which REQUEST_META
		// may have replaced.
		gallery = (Gadgetallery) findViewById(R.id.note_edit_gallery);
		gm = new GadgetManager(this, mNote);
		gm.setEdit(isEdit);

		// A note with no background gets a random one from BackgroundHelper's list; nextInt needs
		// that list to be non-empty. The choice stays in mNote until saveNote writes the
		// background column.
		if (mNote.getBackground() == null || mNote.getBackground().equals("")) {
			ArrayList<String> backgrounds = BackgroundHelper
					.getBackgrounds(this);
			Random randomMaker = new Random();
			mNote.setBackground(backgrounds.get(randomMaker
					.nextInt(backgrounds.size())));
			String strFooter = BackgroundHelper.getCorrespondentFooter(this,
					BackgroundHelper.getBackgrounds(this).get(0));
			layoutPanel.setBackgroundDrawable(BackgroundHelper
					.getBackgroundFooterDrawable(NoteEdit.this, strFooter));
		}

		// 文字颜色
		String strColor = BackgroundHelper.getCorrespondentTextColor(this,
				mNote.getBackground());
		// A background may name a text colour; an empty string keeps the layout's own colours. The
		// colour is also handed to the gadget manager.
		if (!strColor.equals("")) {
			int color = Color.parseColor(strColor);
			textTitle.setTextColor(color);
			textDate.setTextColor(color);
			textContent.setTextColor(color);
			gm.setTextColor(color);
			textCategory.setTextColor(color);
		}

		// 底栏
		String strFooter = BackgroundHelper.getCorrespondentFooter(this,
				mNote.getBackground());
		// An empty footer name leaves the panel background unchanged.
		if (!strFooter.equals("")) {
			layoutPanel.setBackgroundDrawable(BackgroundHelper
					.getBackgroundFooterDrawable(NoteEdit.this, strFooter));

		}

		// 按键风格
		String strFicon = BackgroundHelper.getCorrespondentFicon(this,
				mNote.getBackground());
		// A background whose icon style is icon_note_edit_1 gets the icon_note_edit_1x set with
		// pen_01 and btn_arrow_01; any other value, empty included, gets the 0x set with pen_02
		// and btn_arrow_02.
		if(strFicon.equals("icon_note_edit_1")){
			btnCamera.setImageResource(R.drawable.icon_note_edit_11);
			btnTextSize.setImageResource(R.drawable.icon_note_edit_12);
			btnMeta.setImageResource(R.drawable.icon_note_edit_13);
			btnBackground.setImageResource(R.drawable.icon_note_edit_14);
			btnSave.setImageResource(R.drawable.icon_note_edit_15);
			iconPen.setImageResource(R.drawable.pen_01);
			btnArrow.setImageResource(R.drawable.btn_arrow_01);
		}else{
			btnCamera.setImageResource(R.drawable.icon_note_edit_01);
			btnTextSize.setImageResource(R.drawable.icon_note_edit_02);
			btnMeta.setImageResource(R.drawable.icon_note_edit_03);
			btnBackground.setImageResource(R.drawable.icon_note_edit_04);
			btnSave.setImageResource(R.drawable.icon_note_edit_05);
			iconPen.setImageResource(R.drawable.pen_02);
			btnArrow.setImageResource(R.drawable.btn_arrow_02);
		}

		layoutPage.setBackgroundDrawable(BackgroundHelper.getBackgroundDrawable(
				NoteEdit.this, mNote.getBackground()));

		// The adapter is replaced on every pass and then notified, so the gallery reflects the
		// current note.
		gallery.setAdapter(gm.getGadgetAdapter());
		gallery.setOnItemClickListener(galleryOnItemClickListener);
		((BaseAdapter) gallery.getAdapter()).notifyDataSetChanged();

		// Read-only mode disables the text fields, stops checkbox clicks, hides the editing panel
		// and the due date close button, and detaches the category picker; the edit menu item
		// reverses this by setting isEdit and rebuilding.
		if (!isEdit) {
			// not edittable
			checkboxIsDone.setClickable(false);
			textTitle.setEnabled(false);
			textContent.setEnabled(false);
			layoutPanel.setVisibility(View.INVISIBLE);
			btnCategory.setOnClickListener(null);
			btnCloseDuedate.setVisibility(View.GONE);
			
		} else {
			checkboxIsDone.setClickable(true); // maybe need for reenable it
			checkboxIsDone.setEnabled(true);
			textTitle.setEnabled(true);
			textContent.setEnabled(true);
			layoutPanel.setVisibility(View.VISIBLE);
			btnCloseDuedate.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Editable notes ask before leaving, since exiting does not save; read-only notes close at
	 * once.
	 */
	@Override
	public void onBackPressed() {
		if (isEdit) {
			showDialog(DIALOG_CONFIRM_EXIT);
		} else {
			this.finish();
		}
	}

	/**
	 * Only RESULT_OK results are handled, so a cancelled camera, picker or meta screen leaves the
	 * note as it was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// The camera wrote its image into tempfile through EXTRA_OUTPUT, so that file becomes
			// a new Photo on the note; tempfile must still hold the path set when the camera was
			// launched.
			case REQUEST_CAMERA:
				Console.poke("REQUEST_CAMERA");
				Photo cPhoto = new Photo();
				cPhoto.setPhoto(tempfile);
				mNote.setPhoto(cPhoto);
				((BaseAdapter) gallery.getAdapter()).notifyDataSetChanged();
				break;
			case REQUEST_META:
				Console.poke("REQUEST_META");
				// The meta screen's copy replaces mNote. startActivityForResult stored title and
				// content in mNote before the launch, so they survive the rebuild below.
				mNote = (Note) (data.getExtras().get("note"));
				if (mNote.getDueDate() == 0) {
					// 当duedate被删除，isdone属性也必为false
					mNote.setDone(false);
				}
				initialWidgets();
				break;
			case REQUEST_GALLERY:
				Console.poke("REQUEST_GALLERY");
				// The picked item's file path is read from the _data column of the returned
				// content URI, and the image is copied to a temporary file that becomes the note's
				// Photo.
				Cursor cursor = getContentResolver().query(data.getData(), null,
						null, null, null);
				cursor.moveToFirst();

				File gFile = new File(cursor.getString(cursor
						.getColumnIndex("_data")));
				cursor.close();
				String gExt = "";
				// Requiring gDot > 0 means a name without a dot, or one that starts with its only
				// dot, gets an empty extension.
				int gDot = gFile.getName().lastIndexOf('.');
				if (gDot > 0)
					gExt = gFile.getName().substring(gDot + 1);

				// For example, a pick named IMG_1.png gives gExt "png" and a temporary path with
				// that extension. If the copy fails, the error is logged and the note is left
				// unchanged.
				File gPicturefile = new File(
						StorageHelper.getTemporaryFilePath(gExt));
				try {
					FileUtils.copyFile(gFile, gPicturefile);
					Photo gPhoto = new Photo();
					gPhoto.setPhoto(gPicturefile);
					mNote.setPhoto(gPhoto);
					((BaseAdapter) gallery.getAdapter()).notifyDataSetChanged();
				} catch (Exception e) {
					Log.e("NoteEdit", "REQUEST_GALLERY", e);
				}

				break;
			default:
				break;
			}
		}
	}

	/**
	 * This runs before each showing of the menu, so the edit item follows the current isEdit.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_note_edit_edit).setVisible(!isEdit); // 不可编辑时才可显示“编辑”菜单
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.note_edit, menu);
		return true;
	}

	/**
	 * The edit item makes the note editable and rebuilds the screen, then falls through into
	 * default, so the superclass also handles the item and its result is returned. Delete offers a
	 * confirmation only for a saved note (id > 0); an unsaved note gets a toast instead.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_note_edit_edit:
			isEdit = true;
			initialWidgets();
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		case R.id.menu_note_edit_delete:
			if (mNote.getId() > 0) {
				showDialog(DIALOG_CONFIRM_DELETE_NOTE);
			} else {
				MessageHelper.toast(NoteEdit.this,
						getString(R.string.toast_unable_to_delete));
			}
			break;
		}
		return handled;
	}

	/**
	 * Builds each dialog by id on its first show; later showDialog calls reuse that instance, so
	 * its adapters and listeners are bound once.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder ab = null;
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CATEGORY_PICKER:
			dialog = new Dialog(NoteEdit.this);
			dialog.setTitle(getString(R.string.dialog_choose_category));
			dialog.setContentView(R.layout.listview);
			ListView listView = (ListView) dialog.findViewById(R.id.listview);
			// The adapter shares categoryCursor, so a tapped list position can be passed straight
			// to selectCategory as a cursor position.
			listView.setAdapter(new CategoryAdapter(NoteEdit.this,
					categoryCursor));
			listView.setBackgroundColor(getResources().getColor(R.color.white));

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					selectCategory(position);
					dismissDialog(DIALOG_CATEGORY_PICKER);
				}
			});
			break;
		case DIALOG_CONFIRM_DELETE_DUEDATE:
			ab = new AlertDialog.Builder(NoteEdit.this);
			ab.setMessage(getString(R.string.notice_confirm_delete_normal));
			ab.setCancelable(false);
			ab.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Removing the due date also clears done, which matches saveNote
							// storing checked as 1 only when a due date exists. Typed text goes
							// into mNote before the rebuild so it survives.
							mNote.setDueDate(0);
							mNote.setDone(false);
							dialog.dismiss();

							updateNoteStatus();
							initialWidgets();
						}
					});
			ab.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = ab.create();
			break;
		case DIALOG_FONTSIZE:
			dialog = new Dialog(NoteEdit.this);
			dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			dialog.setTitle(getString(R.string.choose)
					+ getString(R.string.fontsize));
			dialog.setContentView(R.layout.listview);
			ListView fsListView = (ListView) dialog.findViewById(R.id.listview);
			fsListView.setAdapter(new FontsizeAdapter());
			fsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// For example, tapping the third row picks textSizes[2] = 24; the note is
					// updated and the screen rebuilt only when that differs from the current size.
					int nTextSize = textSizes[position];
					int oTextSize = mNote.getTextSize();
					if (nTextSize != oTextSize) {
						mNote.setTextSize(nTextSize);
						updateNoteStatus();
						initialWidgets();
					}
					dismissDialog(DIALOG_FONTSIZE);
				}
			});
			dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					R.drawable.btn_arrow_d);// 设置对话框图标
			break;
		case DIALOG_BACKGROUND:
			dialog = new Dialog(NoteEdit.this);
			dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			dialog.setContentView(R.layout.background_picker);

			dialog.setTitle(R.string.dialog_choose_background);
			Gallery bgSamplesGallery = (Gallery) dialog
					.findViewById(R.id.gallery);
			bgSamplesGallery.setAdapter(new BackgroundSampleAdapter(NoteEdit.this));
			bgSamplesGallery.setBackgroundColor(getResources().getColor(
					R.color.white));

			bgSamplesGallery
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View v,
								int position, long id) {
							// Each gallery item is a background name; storing it and rebuilding
							// applies the matching text colour, footer, icon set and page image.
							BackgroundSampleAdapter adapter = (BackgroundSampleAdapter) ((Gallery) parent)
									.getAdapter();
							mNote.setBackground((String) adapter
									.getItem(position));

							updateNoteStatus();
							initialWidgets();
							dismissDialog(DIALOG_BACKGROUND);
						}
					});
			dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					R.drawable.btn_arrow_d);// 设置对话框图标
			break;
		case DIALOG_CONFIRM_EXIT:
			ab = new AlertDialog.Builder(NoteEdit.this);
			ab.setMessage(getString(R.string.notice_confirm_exit));
			ab.setCancelable(false);
			ab.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Leaves without saving; changes held in mNote go away with the
							// activity.
							NoteEdit.this.finish();
						}
					});
			ab.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			dialog = ab.create();
			break;
		case DIALOG_CONFIRM_DELETE_NOTE:
			ab = new AlertDialog.Builder(NoteEdit.this);
			ab.setMessage(getString(R.string.notice_confirm_delete_normal));
			ab.setCancelable(false);
			ab.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Deletes the note's row by id, then the directory tree at notes/ plus
							// the note's uuid; this dialog is only offered when the id is
							// positive.
							NoteEdit.this.getContentResolver().delete(
									Uri.parse(DatabaseProvider.NOTECP),
									"_id=?",
									new String[] { Integer.toString(mNote
											.getId()), });
							StorageHelper.deltree(new File(StorageHelper
									.getAbsolutePath("notes/"
											+ mNote.getUUID())));
							dialog.dismiss();
							NoteEdit.this.finish();
						}
					});
			ab.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			dialog = ab.create();
			break;
		case DIALOG_CHOOSE_PICTURE:
			ab = new AlertDialog.Builder(NoteEdit.this);
			ab.setTitle(getString(R.string.dialog_choose_picture));
			String[] sourceNames = new String[] { getString(R.string.camera),
					getString(R.string.gallery), };
			ab.setItems(sourceNames, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if (item == 0) {
						// Choice 0 launches the camera with a fresh temporary jpg as EXTRA_OUTPUT,
						// and any other choice opens an image picker. Both launches go through the
						// overridden startActivityForResult, which stores typed text in mNote
						// first.
						Intent cameraIntent = new Intent(
								"android.media.action.IMAGE_CAPTURE"); // capture
																		// from
																		// camera
						tempfile = new File(StorageHelper
								.getTemporaryFilePath("jpg"));
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(tempfile));
						startActivityForResult(cameraIntent, REQUEST_CAMERA);
					} else {
						Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
						photoPickerIntent.setType("image/*");
						NoteEdit.this.startActivityForResult(photoPickerIntent,
								REQUEST_GALLERY);
					}
				}
			});
			dialog = ab.create();
			break;
		}
		return dialog;
	}

	/**
	 * Saves the note in two writes. The first inserts or updates the plain columns. The second
	 * stores JSON lists of photo file names, contacts, tags and location against the note's id.
	 * After an insert, the new row is found again by its freshly generated uuid so that the second
	 * update has an id to match.
	 */
	private void saveNote() {
		ContentValues cv = new ContentValues();
		EditText textTitle = (EditText) findViewById(R.id.note_edit_title);
		EditText textContent = (EditText) findViewById(R.id.note_edit_content);
		long now = System.currentTimeMillis();

		// Title and content are read straight from the text fields, not from mNote.
		cv.put("category_id", mNote.getCategory().getId());
		cv.put("name", textTitle.getText().toString());
		cv.put("content", textContent.getText().toString());
		cv.put("duedate", mNote.getDueDate());
		cv.put("updated_time", now);
		cv.put("importance", mNote.getImportance());
		cv.put("background", mNote.getBackground());
		cv.put("textsize", mNote.getTextSize());
		// For example, a due date of 0 with done true stores checked 0; a positive due date with
		// done true stores 1.
		cv.put("checked", (mNote.getDueDate() > 0 && mNote.isDone() ? 1 : 0));
		if (mNote.getId() > 0) {
			// updateNote
			getContentResolver().update(noteCP, cv, "_id=" + mNote.getId(),
					null);
		} else {
			// insertNote
			mNote.setUUID(UUID.randomUUID().toString());
			cv.put("uuid", mNote.getUUID());
			cv.put("created_time", now);
			getContentResolver().insert(noteCP, cv);

			// to get note id just only store
			Cursor c = getContentResolver().query(noteCP,
					DatabaseProvider.TABLE.NOTE.PROJECTION,
					"uuid='" + mNote.getUUID() + "'", null, null);
			// If the lookup finds no row, mNote's id stays unchanged.
			c.moveToFirst();
			if (c.getCount() > 0) {
				mNote.setId(c.getInt(c.getColumnIndex("_id")));
			}
			c.close();
		}

		// A fresh ContentValues, so the second update touches only the JSON columns.
		cv = new ContentValues();

		// update json
		mNote.checkFiles();
		// 图片
		JSONArray jsonPhotos = new JSONArray();
		// Photos are stored by file name only, not by full path.
		for (int i = 0; i < mNote.getPhotos().size(); i++) {
			Photo photo = mNote.getPhotos().get(i);
			jsonPhotos.add(photo.getPhoto().getName());
		}
		cv.put("photos", jsonPhotos.toJSONString());

		// 通讯录
		JSONArray jsonContacts = new JSONArray();
		for (int i = 0; i < mNote.getContacts().size(); i++) {
			SimpleContact contact = mNote.getContacts().get(i);
			jsonContacts.add(contact.toJSONObject());
		}
		cv.put("contacts", jsonContacts.toJSONString());

		// 标签
		JSONArray jsonTags = new JSONArray();
		for (int i = 0; i < mNote.getTags().size(); i++) {
			jsonTags.add(mNote.getTags().get(i));
		}
		cv.put("tags", jsonTags.toJSONString());

		// 位置信息
		if (mNote.getLocation() != null)
			cv.put("pois", mNote.getLocation().toJSONString());
		else
			cv.put("pois", "");

		// This update also runs after an insert, using the id found by the uuid lookup.
		getContentResolver().update(noteCP, cv, "_id=" + mNote.getId(), null);

		// sync
		SharedPreferences sp = this.getSharedPreferences(
				getString(R.string.app_name), Context.MODE_PRIVATE);
		// Sync is read from the preferences file named after the app, not from the default
		// preferences that hold the first-edit flag. With sync on, closing waits for syncHandler;
		// with it off, a toast is shown and the screen closes at once.
		boolean shouldSync = sp.getBoolean("sync", false);
		if (shouldSync) {
			SyncHelper.backup(NoteEdit.this, syncHandler);
		} else {
			MessageHelper.toast(NoteEdit.this,
					getString(R.string.toast_save_success));
			this.finish();
		}

	}

	/**
	 * Moves the shared cursor to the given row, builds a Category from it, shows its name and sets
	 * it on mNote; position must be within the cursor's row count.
	 */
	private void selectCategory(int position) {

		categoryCursor.moveToPosition(position);
		Category category = new Category(categoryCursor);
		TextView textCategory = (TextView) findViewById(R.id.note_edit_category_name);
		textCategory.setText(category.getName());

		// update the note category
		mNote.setCategory(category);
	}

	/**
	 * Every launch from this activity, gadget intents included, first copies typed title and
	 * content into mNote, so a later rebuild or the launched screen sees them.
	 */
	@Override
	public void startActivity(Intent intent) {
		// 设置待刷新数据
		updateNoteStatus();
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		updateNoteStatus();
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Apart from saveNote's direct reads, this is the only place typed text enters mNote; callers
	 * run it before initialWidgets so the rebuild does not refill the fields with older values.
	 */
	private void updateNoteStatus() {
		EditText textTitle = (EditText) findViewById(R.id.note_edit_title);
		EditText textContent = (EditText) findViewById(R.id.note_edit_content);

		// save the current title and content
		mNote.setName(textTitle.getText().toString());
		mNote.setContent(textContent.getText().toString());
	}

	/**
	 * Fills the category picker with category_picker rows whose icon and two-part background are
	 * loaded through ThemeHelper from the folders/ path.
	 */
	private class CategoryAdapter extends CursorAdapter {

		public CategoryAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			Category category = new Category(cursor);

			ImageView imgIcon = (ImageView) view
					.findViewById(R.id.category_picker_icon);
			TextView textName = (TextView) view
					.findViewById(R.id.category_picker_name);
			ChangeableRelativeLayout layoutBackground = (ChangeableRelativeLayout) view
					.findViewById(R.id.category_picker_layout);

			textName.setText(category.getName());

			// 设置图标与背景图
			imgIcon.setImageDrawable(ThemeHelper.getDrawable(NoteEdit.this,
					"folders/" + category.getIcon() + ".png"));
			// For example, a background value b loads folders/b01.png and folders/b02.png as the
			// layout's two drawables.
			layoutBackground.setBackgroundDrawable(ThemeHelper.getDrawable(
					context, "folders/" + category.getBackground() + "01.png"),
					ThemeHelper.getDrawable(context, "folders/"
							+ category.getBackground() + "02.png"));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflates a row without attaching it to the parent, then fills it from the cursor's
			// current row.
			View v = LayoutInflater.from(context).inflate(
					R.layout.category_picker, parent, false);
			bindView(v, context, cursor);
			return v;
		}
	}

	/**
	 * Each row pairs a label with a sample drawn at the matching size; sizeLables and textSizes
	 * must have the same length and order, since getView indexes both by position.
	 */
	private class FontsizeAdapter extends BaseAdapter {

		String sizeLables[] = { getString(R.string.small),
				getString(R.string.medium), getString(R.string.large), };

		public int getCount() {
			return textSizes.length;
		}

		public Object getItem(int position) {
			return textSizes[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null)
				view = getLayoutInflater().inflate(
						R.layout.fontsize_picker_row, parent, false);

			TextView textLabel = (TextView) view
					.findViewById(R.id.fontsize_picker_text);
			TextView textSample = (TextView) view
					.findViewById(R.id.fontsize_picker_sample);
			textLabel.setText(sizeLables[position]);
			textSample.setTextSize(textSizes[position]);
			return view;
		}
	}

	/**
	 * Offers every background name from BackgroundHelper as a 150 dp square sample image; getItem
	 * returns the name string that the background dialog stores on the note.
	 */
	private class BackgroundSampleAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<String> mBackgrounds;

		public BackgroundSampleAdapter(Context c) {
			mContext = c;
			mBackgrounds = BackgroundHelper.getBackgrounds(c);
		}

		public int getCount() {
			return mBackgrounds.size();
		}

		public Object getItem(int position) {
			return mBackgrounds.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv = new ImageView(mContext);
			iv.setImageDrawable(BackgroundHelper.getBackgroundSampleDrawable(
					mContext, mBackgrounds.get(position)));
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			iv.setAdjustViewBounds(true);
			iv.setLayoutParams(new Gallery.LayoutParams(UnitHelper
					.getPixelFromDip(NoteEdit.this, 150), UnitHelper
					.getPixelFromDip(NoteEdit.this, 150)));
			return iv;
		}
	}
}
