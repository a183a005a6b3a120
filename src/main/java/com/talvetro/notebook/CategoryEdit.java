/*
 * Lets the user create or edit a note category's name, background colour and icon. onCreate reads
 * an optional serialized Category from the intent extras. initialWidgets then sets up the screen
 * in one of three modes: add mode when there is no extra, locked mode for id 0, or edit mode
 * otherwise. The icon and colour rows open grid dialogs whose adapters call selectIcon or
 * selectColor, which update both the preview image and the shared mCategory. Confirm inserts a new
 * row when the category has no UUID and otherwise updates the row by id. Delete, after a
 * confirmation dialog, removes the category and moves its notes to category id 0.
 */
package com.talvetro.notebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvetro.notebook.beans.Category;
import com.talvetro.notebook.helpers.ThemeHelper;
import com.talvetro.notebook.helpers.UnitHelper;
import com.talvetro.notebook.utils.Console;

import java.util.ArrayList;
import java.util.UUID;

public class CategoryEdit extends Activity {

	/**
	 * Content provider URI for category rows; the insert, update and delete calls all target it,
	 * with single rows picked by an _id selection.
	 */
	Uri categoryCP = Uri.parse("content://com.talvetro.notebook.provider/categories");
	/**
	 * Notes table URI, used here only to reassign notes when their category is deleted.
	 */
	private Uri noteCP =Uri.parse("content://com.talvetro.notebook.provider/notes");
	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog; they only need to differ
	 * from each other.
	 */
	private static final int DIALOG_EMPTY_NAME = 10;
	private static final int DIALOG_DELETE_CONFIRM = 20;
	/**
	 * Category being edited; null only until initialWidgets runs, after which it holds an object
	 * that the pickers and the confirm handler change in place.
	 */
	private Category mCategory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_edit);
		Console.poke();

		// Restore the category passed in, if any.
		Bundle bundle = this.getIntent().getExtras();
		// Without the extra, mCategory stays null and initialWidgets treats the screen as adding a
		// new category.
		if (bundle != null && bundle.containsKey("category")) {
			mCategory = (Category) bundle.get("category");
			Console.poke("with category: " + mCategory.toString());
		}
		
		// Must run after mCategory is restored, because it branches on whether mCategory is null.
		initialWidgets();
		
	}

	private void initialWidgets() {
		RelativeLayout btnIcon = (RelativeLayout) findViewById(R.id.category_edit_row_icon);
		RelativeLayout btnColor = (RelativeLayout) findViewById(R.id.category_edit_row_color);
		Button btnConfirm = (Button) findViewById(R.id.category_edit_confirm);
		Button btnCancel = (Button) findViewById(R.id.category_edit_cancel);
		Button btnDelete = (Button) findViewById(R.id.category_edit_delete);
		TextView textTitle = (TextView) findViewById(R.id.category_edit_title);
		EditText textName = (EditText) findViewById(R.id.category_edit_name);

		
		
		// All five clickable views share one listener that dispatches on the view id.
		btnIcon.setOnClickListener(onClickEventListener);
		btnColor.setOnClickListener(onClickEventListener);

		btnConfirm.setOnClickListener(onClickEventListener);
		btnCancel.setOnClickListener(onClickEventListener);
		btnDelete.setOnClickListener(onClickEventListener);
		
		textName.setEnabled(true);
		// Add mode: there is nothing to delete, so the delete button is hidden and confirm is
		// widened to 190x43 dp to fill the row.
		if (mCategory == null) {
			LinearLayout.LayoutParams layoutParams;
			
			btnDelete.setVisibility(View.GONE);
			btnCancel.setBackgroundResource(R.drawable.btn_red);
			btnConfirm.setBackgroundResource(R.drawable.btn_green_long);
			layoutParams = new LinearLayout.LayoutParams(
									UnitHelper.getPixelFromDip(this, 190),
									UnitHelper.getPixelFromDip(this, 43)); 
			btnConfirm.setLayoutParams(layoutParams); 
			
			// A new category starts with the first theme background and icon so the previews have
			// something to show; it has no UUID yet, which makes confirm insert rather than
			// update.
			mCategory = new Category();
			mCategory.setBackground(ThemeHelper.getBackgrounds(this).get(0));
			mCategory.setIcon(ThemeHelper.getIcons(this).get(0));

			textTitle.setText(getString(R.string.title_category_add));
		} else {
			LinearLayout.LayoutParams layoutParams;
			
			textName.setText(mCategory.getName());
			
			// Category id 0 is where notes of deleted categories are moved, so here its name is
			// locked and its delete button hidden; only icon and colour can change.
			if(mCategory.getId()==0){
				textName.setEnabled(false);
				btnDelete.setVisibility(View.GONE);
				btnCancel.setBackgroundResource(R.drawable.btn_red);
				btnConfirm.setBackgroundResource(R.drawable.btn_green_long);
				layoutParams = new LinearLayout.LayoutParams(
										UnitHelper.getPixelFromDip(this, 190),
										UnitHelper.getPixelFromDip(this, 43)); 
				btnConfirm.setLayoutParams(layoutParams);	
			}
			
		}
		
		// Puts the text cursor after any existing name, e.g. at offset 4 for "Work", or 0 in add
		// mode.
		textName.setSelection(textName.getText().toString().length());

		// Shows the current background and icon in the previews; each call also writes the same
		// value back into mCategory.
		selectColor(mCategory.getBackground());
		selectIcon(mCategory.getIcon());

	}
	
	/**
	 * Called by the Activity the first time showDialog is used with an id, and the returned dialog
	 * is reused for later calls; ids not handled here yield null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id){
			case DIALOG_EMPTY_NAME:
				AlertDialog.Builder builderEmptyName = new AlertDialog.Builder(this);
				builderEmptyName.setMessage(getString(R.string.notice_empty_category_name));
				// Not cancelable, so the only way out is the confirm button, which just dismisses
				// and leaves the editor open.
				builderEmptyName.setCancelable(false);
				builderEmptyName.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog = builderEmptyName.create();
				break;
			case DIALOG_DELETE_CONFIRM:
				AlertDialog.Builder builderDeleteConfirm = new AlertDialog.Builder(this);
				builderDeleteConfirm.setMessage(getString(R.string.notice_confirm_delete));
				builderDeleteConfirm.setCancelable(false);
				builderDeleteConfirm.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletes the category row, then moves its notes to category 0 so that
						// none keep the removed id; both statements use the id held in mCategory.
						getContentResolver().delete(categoryCP, "_id="+mCategory.getId(), null);
						ContentValues cv = new ContentValues();
						cv.put("category_id", 0);
						getContentResolver().update(noteCP, cv, "category_id="+mCategory.getId(), null);
						dialog.dismiss();
						// Closes the editor after deletion; the management screen requeries in its
						// onResume and drops the row.
						finish();
					}
				});
				builderDeleteConfirm.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog = builderDeleteConfirm.create();
				break;		
		}
		return dialog;
	}

	/**
	 * Each case matches one view id; clicks from any other view do nothing.
	 */
	private View.OnClickListener onClickEventListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Console.poke("Clicked: " + v.getId());
			Dialog dialog;

			switch (v.getId()) {
			case R.id.category_edit_row_icon:
				// Icon picker: a 3-column grid dialog; the adapter receives the dialog so that a
				// tap can dismiss it after selecting.
				dialog = new Dialog(CategoryEdit.this, R.style.myBackgroundStyle);
				// requestWindowFeature must be called before setContentView, so the left-icon
				// feature is requested first and its drawable set once shown.
				dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
				dialog.setContentView(R.layout.gridview_3cols);
				dialog.setTitle(getString(R.string.dialog_choose_icon));
				GridView gridView = (GridView) dialog.findViewById(R.id.gridview);
				gridView.setAdapter(new IconAdapter(CategoryEdit.this, dialog, ThemeHelper.getIcons(CategoryEdit.this)));
				dialog.show();
				dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.btn_arrow_d);
				break;

			case R.id.category_edit_row_color:
				dialog = new Dialog(CategoryEdit.this, R.style.myBackgroundStyle);
				dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
				dialog.setContentView(R.layout.gridview_3cols);
				dialog.setTitle(getString(R.string.dialog_choose_color));
				GridView gridView_color = (GridView) dialog.findViewById(R.id.gridview);
				gridView_color.setAdapter(new ColorAdapter(CategoryEdit.this, dialog, ThemeHelper.getBackgrounds(CategoryEdit.this)));
				dialog.show();
				dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.btn_arrow_d);
				break;

			case R.id.category_edit_confirm:
				EditText categoryName = (EditText) findViewById(R.id.category_edit_name);
				// The typed name is copied into mCategory before validation, so even a rejected
				// empty name is stored in the object.
				mCategory.setName(categoryName.getText().toString());
				ContentValues cv = new ContentValues();
				// Length below 1 means the exact empty string; the notice is shown and the screen
				// stays open.
				if (mCategory.getName().length() < 1) {
					showDialog(DIALOG_EMPTY_NAME);
				} else {

					// No UUID means the category has never been stored: insert it with a fresh
					// random UUID and both timestamps set to now. Otherwise update the row by _id,
					// leaving uuid and created_time as they were.
					if (mCategory.getUUID() == null || mCategory.getUUID().equals("")) {
						cv.put("name", mCategory.getName());
						cv.put("uuid", UUID.randomUUID().toString());
						cv.put("icon", mCategory.getIcon());
						cv.put("background", mCategory.getBackground());
						cv.put("created_time",System.currentTimeMillis());
						cv.put("updated_time",System.currentTimeMillis());
						getContentResolver().insert(categoryCP, cv);
					} else {
						cv.put("name", mCategory.getName());
						cv.put("icon", mCategory.getIcon());
						cv.put("background", mCategory.getBackground());
						cv.put("updated_time",System.currentTimeMillis());
						
						getContentResolver().update(categoryCP,cv,"_id="+mCategory.getId(),null);
					}
					// The screen closes only after a save; the empty-name branch keeps it open.
					finish();
				}
				

				break;

			// Deletion itself happens in the positive button of the confirm dialog.
			case R.id.category_edit_delete:
				// Delete One

				showDialog(DIALOG_DELETE_CONFIRM);
				
				
				break;

			// Cancel closes without writing; changes to mCategory exist only in memory until
			// confirm.
			case R.id.category_edit_cancel:
				finish();
			}
		}
	};

	
	/**
	 * Grid adapter over theme background names. Each cell shows the 03 image variant and is tagged
	 * with the bare name, so the click listener can pass it to selectColor.
	 */
	private class ColorAdapter extends ArrayAdapter<String> {

		private Context mContext;
		private Dialog mDialog;
		private ArrayList<String> colors;

		private View.OnClickListener colorOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView iv = (ImageView) v;
				String target = (String) iv.getTag();
				selectColor(target);
				mDialog.dismiss();
			}
		};

		public ColorAdapter(Context context, Dialog dialog, ArrayList<String> objects) {
			super(context, 0, objects);
			this.mContext = context;
			this.mDialog = dialog;
			this.colors = objects;
			Console.log(colors.toString());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv;
			// Cells are 67x43 dp, converted to pixels for the device density.
			int layout_width=UnitHelper.getPixelFromDip(CategoryEdit.this, 67);
			int layout_height=UnitHelper.getPixelFromDip(CategoryEdit.this, 43);

			// Recycled views keep their size and padding; only image, tag, background and listener
			// are set again for each position.
			if (convertView == null) {
				iv = new ImageView(mContext);
				iv.setLayoutParams(new GridView.LayoutParams(layout_width, layout_height));
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				iv.setPadding(8, 8, 8, 8);
			} else {
				iv = (ImageView) convertView;
			}
			// Asset path is folders/<name>03.png, e.g. a name "blue" gives folders/blue03.png.
			iv.setImageDrawable(ThemeHelper.getDrawable(mContext, "folders/" + colors.get(position) + "03.png"));
			iv.setTag(colors.get(position));
			iv.setBackgroundResource(R.drawable.dialog_selector_02);
			iv.setOnClickListener(colorOnClickListener);
			return iv;
		}
	}

	/**
	 * Same pattern as ColorAdapter but for icon names: square 57 dp cells, images at
	 * folders/<name>.png with no suffix, and taps go to selectIcon.
	 */
	private class IconAdapter extends ArrayAdapter<String> {

		private Context mContext;
		private Dialog mDialog;
		private ArrayList<String> icons;

		/**
		 * Reads the name that getView stored as the tag, applies it, and closes the picker dialog
		 * given at construction.
		 */
		private View.OnClickListener iconOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView iv = (ImageView) v;
				String target = (String) iv.getTag();
				selectIcon(target);
				mDialog.dismiss();
			}
		};

		public IconAdapter(Context context, Dialog dialog, ArrayList<String> objects) {
			super(context, 0, objects);
			this.mContext = context;
			this.mDialog = dialog;
			this.icons = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv;
			int layout_width=UnitHelper.getPixelFromDip(CategoryEdit.this, 57);
			int layout_height=UnitHelper.getPixelFromDip(CategoryEdit.this, 57);

			if (convertView == null) {
				iv = new ImageView(mContext);
				iv.setLayoutParams(new GridView.LayoutParams(layout_width, layout_height));
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				iv.setPadding(8, 8, 8, 8);
			} else {
				iv = (ImageView) convertView;
			}
			iv.setImageDrawable(ThemeHelper.getDrawable(mContext, "folders/" + icons.get(position) + ".png"));
			iv.setTag(icons.get(position));
			iv.setBackgroundResource(R.drawable.dialog_selector_01);
			iv.setOnClickListener(iconOnClickListener);
			return iv;
		}
	}

	/**
	 * The preview uses the 05 variant of the background; the picker grid uses 03 and the
	 * management list 01, all built from the same base name stored in the category.
	 */
	private void selectColor(String target) {
		ImageView imageColor = (ImageView) findViewById(R.id.category_edit_color);
		imageColor.setImageDrawable(ThemeHelper.getDrawable(this, "folders/" + target + "05.png"));

		mCategory.setBackground(target);
	}

	/**
	 * Icons use the bare name with no variant suffix, as in the picker grid and the list rows.
	 */
	private void selectIcon(String target) {
		ImageView imageIcon = (ImageView) findViewById(R.id.category_edit_icon);
		imageIcon.setImageDrawable(ThemeHelper.getDrawable(this, "folders/" + target + ".png"));

		mCategory.setIcon(target);
	}

}
