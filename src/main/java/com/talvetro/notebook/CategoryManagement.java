/*
 * Lists the categories from the content provider and lets the user reorder them, open one for
 * editing, or add a new one. initialWidgets creates a managed cursor over the categories table and
 * binds it to CategoryAdapter. Each row has up and down buttons tagged with a Category snapshot of
 * that row. A move swaps the priority of that row with its nearest neighbour by priority, then
 * requeries the shared cursor. Editing and adding both launch CategoryEdit, and onResume requeries
 * so changes made there appear when the user returns.
 */
package com.talvetro.notebook;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetro.notebook.beans.Category;
import com.talvetro.notebook.helpers.ThemeHelper;
import com.talvetro.notebook.providers.DatabaseProvider;
import com.talvetro.notebook.utils.Console;

public class CategoryManagement extends Activity {

	/**
	 * Same categories URI as CategoryEdit; every query here asks for the provider's category
	 * projection.
	 */
	private Uri categoryCP = Uri.parse("content://com.talvetro.notebook.provider/categories");
	private ListView categoryList;
	/**
	 * Shared by the adapter and the move handlers; requeried after every swap and on every resume.
	 */
	private Cursor categoryCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_manage);
		Console.poke();

		initialWidgets();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Refreshes the list on return from CategoryEdit, which may have inserted, renamed or
		// deleted rows.
		if (categoryCursor != null) {
			categoryCursor.requery();
			((CategoryAdapter) categoryList.getAdapter()).notifyDataSetChanged();
		}
	}

	private void initialWidgets() {
		Console.poke();

		ImageView btnAddCategory = (ImageView) findViewById(R.id.category_edit_btn_add);
		categoryList = (ListView) findViewById(R.id.category_edit_list);

		btnAddCategory.setOnClickListener(onClickEventListener);

		// managedQuery ties the cursor to the Activity lifecycle; no sort order is passed, so row
		// order is the provider's default.
		categoryCursor = this.managedQuery(categoryCP, DatabaseProvider.TABLE.CATEGORY.PROJECTION, null, null, null);

		categoryList.setAdapter(new CategoryAdapter());

		categoryList.setOnItemClickListener(categoryOnItemClickListener);

	}

	private View.OnClickListener onClickEventListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Console.poke("Clicked: " + v.getId());

			switch (v.getId()) {// add category
			case R.id.category_edit_btn_add:
				startActivity(new Intent(CategoryManagement.this, CategoryEdit.class));
				break;

			}
		}
	};
	/**
	 * Rebuilds a Category from the cursor row at the tapped position and passes it serialized, so
	 * CategoryEdit opens in edit mode rather than add mode.
	 */
	private AdapterView.OnItemClickListener categoryOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// get category object from this listview
			Category category = new Category((Cursor) categoryList.getAdapter().getItem(position));

			// edit a category
			Intent intent = new Intent(CategoryManagement.this, CategoryEdit.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("category", category);
			intent.putExtras(bundle);
			startActivity(intent);

		}

	};

	/**
	 * Cursor adapter over categoryCursor; bindView fills the row widgets, and the move listeners
	 * change priorities and refresh through swapPriority.
	 */
	private class CategoryAdapter extends CursorAdapter {

		public CategoryAdapter() {
			super(CategoryManagement.this, categoryCursor);
		}

		private View.OnClickListener moveDownOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Category from;
				Category to;

				// The tag was set in bindView to a snapshot of the row, so its priority is the one
				// from the last query.
				from = (Category) v.getTag();
				// The nearest larger priority is the first row in ascending order.
				Cursor toCursor = getContentResolver().query(categoryCP, DatabaseProvider.TABLE.CATEGORY.PROJECTION, "priority>" + from.getPriority(), null, "priority ASC");
				// An empty result means no row has a higher priority, so nothing is swapped; the
				// cursor is closed either way.
				if (toCursor.getCount() != 0) {
					toCursor.moveToFirst();
					to = new Category(toCursor);
					Console.poke("Move down: " + from.toString());
					swapPriority(from, to);
				}
				toCursor.close();
			}
		};
		private View.OnClickListener moveUpOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Category from;
				Category to;

				from = (Category) v.getTag();
				// Mirror of move down: the largest priority below this one, found by sorting
				// descending, e.g. for priorities 1, 3 and 5, moving 5 picks 3.
				Cursor toCursor = getContentResolver().query(categoryCP, DatabaseProvider.TABLE.CATEGORY.PROJECTION, "priority<" + from.getPriority(), null, "priority DESC");
				if (toCursor.getCount() != 0) {
					toCursor.moveToFirst();
					to = new Category(toCursor);
					Console.poke("Move up: " + from.toString());
					swapPriority(from, to);
				}
				toCursor.close();
			}
		};

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			ImageView rowIcon = (ImageView) view.findViewById(R.id.category_row_icon);
			TextView rowName = (TextView) view.findViewById(R.id.category_row_name);
			ImageView rowNamebg = (ImageView) view.findViewById(R.id.category_row_namebg);
			ImageView rowBtnMoveDown = (ImageView) view.findViewById(R.id.category_row_movedown);
			ImageView rowBtnMoveUp = (ImageView) view.findViewById(R.id.category_row_moveup);

			rowIcon.setImageDrawable(ThemeHelper.getDrawable(context, "folders/" + cursor.getString(cursor.getColumnIndex("icon")) + ".png"));
			rowName.setText(cursor.getString(cursor.getColumnIndex("name")));
			rowNamebg.setImageDrawable(ThemeHelper.getDrawable(context, "folders/" + cursor.getString(cursor.getColumnIndex("background")) + "01.png"));
			// The first row hides move-up and the last hides move-down; a single-row list hides
			// both.
			rowBtnMoveUp.setVisibility(cursor.isFirst() ? View.GONE : View.VISIBLE);
			// Each button gets its own Category built from the current row, because the cursor
			// moves on as other rows are bound.
			rowBtnMoveUp.setTag(new Category(cursor));
			rowBtnMoveUp.setOnClickListener(moveUpOnClickListener);
			rowBtnMoveDown.setVisibility(cursor.isLast() ? View.GONE : View.VISIBLE);
			rowBtnMoveDown.setTag(new Category(cursor));
			rowBtnMoveDown.setOnClickListener(moveDownOnClickListener);

		}

		/**
		 * Exchanges the two priority values with two separate updates, e.g. from=5 and to=3 set
		 * from to 3, then to to 5.
		 */
		private void swapPriority(Category from, Category to) {
			ContentValues cv = new ContentValues();

			cv.put("priority", to.getPriority());
			getContentResolver().update(categoryCP, cv, "_id=" + from.getId(), null);

			cv = new ContentValues();
			cv.put("priority", from.getPriority());
			getContentResolver().update(categoryCP, cv, "_id=" + to.getId(), null);

			// Requery plus notify redraws the list in the new order.
			categoryCursor.requery();
			((CategoryAdapter) categoryList.getAdapter()).notifyDataSetChanged();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			// Inflated without attaching to the parent, because the ListView adds the row itself;
			// bindView then fills it.
			View v = LayoutInflater.from(context).inflate(R.layout.category_manage_row, parent, false);

			bindView(v, context, cursor);

			return v;
		}

	}

}
