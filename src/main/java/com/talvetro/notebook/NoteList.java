/*
 * Shows the notes of one category, or of all categories, in one of three layouts: grouped by
 * category, grouped by creation month as a diary, or as a month calendar with the chosen day's
 * notes listed below it. Every redraw goes through initialWidget. It rebuilds the SQL filter from
 * the category and search keyword, queries the notes provider into noteCursor and then calls one
 * of the render methods. onResume, both picker dialogs, the search button, the month buttons, day
 * cells and check-box changes all trigger it again. Categories are loaded once in onCreate into
 * categoryMap, which supplies each note's Category for plain and calendar rows. Only the list mode
 * is saved in shared preferences; the sort mode, keyword and calendar day live in fields for the
 * activity's lifetime.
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
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvetro.notebook.adapters.GroupListAdapter;
import com.talvetro.notebook.beans.Category;
import com.talvetro.notebook.beans.Note;
import com.talvetro.notebook.helpers.ThemeHelper;
import com.talvetro.notebook.helpers.UnitHelper;
import com.talvetro.notebook.providers.DatabaseProvider;
import com.talvetro.notebook.utils.CalendarUtils;
import com.talvetro.notebook.utils.Console;
import com.talvetro.notebook.widgets.ChangeableRelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class NoteList extends Activity{
	/**
	 * Constants
	 */
	private SharedPreferences pref;
	/**
	 * Preference key for the list mode. It is read in onCreate and written when a mode is picked,
	 * so the chosen layout survives restarts.
	 */
	private static final String KEY_LISTMODE="ListMode";
	/**
	 * Dialog ids passed to showDialog. onCreateDialog builds each dialog the first time it is
	 * asked for.
	 */
	private static final int DIALOG_LISTMODE_PICKER=10;
	private static final int DIALOG_SORT=20;
	
	/**
	 * These values double as row positions in ListmodeAdapter and are also what gets stored under
	 * KEY_LISTMODE. Reordering them changes both the picker mapping and the meaning of values
	 * already saved.
	 */
	private static final int MODE_LIST=0;
	private static final int MODE_DIARY=1;
	private static final int MODE_CALENDAR=2;
	
	/**
	 * Sort values equal the row positions in SortmodeAdapter, because the sort dialog assigns the
	 * clicked position directly to currentSortMode.
	 */
	private static final int SORT_CREATEDATE=0;
	private static final int SORT_DUEDATE=1;
	private static final int SORT_IMPORTANCE=2;
	
	/**
	 * Content Providers
	 */
	private Uri noteCP = Uri.parse("content://com.talvetro.notebook.provider/notes");
	/**
	 * Both URIs point at the app's own provider. Categories are read once in onCreate, while notes
	 * are queried again on every redraw.
	 */
	private Uri categoryCP = Uri.parse("content://com.talvetro.notebook.provider/categories");
	
	/**
	 * Utilities
	 */
	private ArrayList<String> backgrounds;
	/**
	 * Result of the latest notes query. initialWidget sets it, and renderCalendarList then
	 * replaces it with the selected day's query. managedQuery ties each cursor's lifecycle to this
	 * activity.
	 */
	private Cursor noteCursor;
	/**
	 * Filled only by renderDiaryList. renderPlainList and renderCalendarList declare local maps
	 * with the same name that hide this field.
	 */
	private TreeMap<Integer,ArrayList<Note>> noteMap;
	
	/**
	 * Variables
	 */
	private String currentBackground;
	/**
	 * Overwritten in onCreate with the saved preference, so this initializer only matters before
	 * onCreate runs.
	 */
	private int currentListMode=MODE_LIST;
	/**
	 * Not persisted. Each new instance of the activity starts sorted by creation time.
	 */
	private int currentSortMode=SORT_CREATEDATE;
	/**
	 * An empty string means no search filter. The keyword stays in effect after the search panel
	 * is closed and is applied in every mode, including the calendar's queries.
	 */
	private String currentKeyword="";
	/**
	 * Either empty or a series of " AND ..." clauses. Every query that uses it therefore puts a
	 * complete expression in front of it.
	 */
	private String condition="";
	/**
	 * Null until the first calendar render. After that it always holds a local midnight, which the
	 * day cells compare against with equals.
	 */
	private Date currentDate;
	
	/**
	 * Beans
	 */
	private Category mCategory;
	/**
	 * Keyed by category id and filled only in onCreate. Rows look up their Category here by the
	 * note's category_id.
	 */
	private HashMap<Integer,Category> categoryMap=new HashMap<Integer,Category>();
	
	/**
	 * Listeners
	 */
	private OnClickListener onClickListener=new OnClickListener(){
		@Override
		public void onClick(View v) {
			// A single listener is shared by the title-bar buttons, the search button and the
			// calendar month buttons; it dispatches on the clicked view's id.
			switch(v.getId()){
				case R.id.note_list_btn_previous:
					finish();
					break;
				// The current category, if any, is passed so that the editor starts with it. With
				// no category the intent carries no extras.
				case R.id.note_list_btn_add:
					Intent intent=new Intent(NoteList.this,NoteEdit.class);
					if(mCategory!=null){
						Bundle bundle=new Bundle();
						bundle.putSerializable("category", mCategory);
						intent.putExtras(bundle);
					}
					startActivity(intent);
					break;
				// The cycle layout and the mode button both open the same list-mode picker.
				case R.id.note_list_cycle:
				case R.id.note_list_btn_mode:
					showDialog(DIALOG_LISTMODE_PICKER);
					break;
				// The field is prefilled with the active keyword so the user edits the current
				// search rather than starting from blank.
				case R.id.note_list_btn_search:{
					RelativeLayout layoutSearch=(RelativeLayout)findViewById(R.id.note_list_search_layout);
					EditText textSearch=(EditText)findViewById(R.id.note_list_edit_search);
					textSearch.setText(currentKeyword);
					layoutSearch.setVisibility(View.VISIBLE);
				}
					break;
				case R.id.note_list_btn_sort:
					showDialog(DIALOG_SORT);
					break;
				case R.id.note_list_btn_dosearch:
					EditText textSearch=(EditText)findViewById(R.id.note_list_edit_search);
					// The trimmed text becomes the filter, and an empty result clears it.
					// initialWidget then hides the search panel and requeries.
					currentKeyword=textSearch.getText().toString().trim();
					initialWidget();
					break;
				case R.id.note_list_calendar_btn_prevmonth:{
					// Calendar.add on MONTH clamps the day to the target month's length, so the
					// 31st moved into a 30-day month lands on the 30th. The time of day is kept,
					// so currentDate stays at midnight and still matches a grid cell.
					Calendar calendar=Calendar.getInstance();
					calendar.setTime(currentDate);
					calendar.add(Calendar.MONTH, -1);
					currentDate=calendar.getTime();
					initialWidget();
					break;
				}
				case R.id.note_list_calendar_btn_nextmonth:{
					Calendar calendar=Calendar.getInstance();
					calendar.setTime(currentDate);
					calendar.add(Calendar.MONTH, 1);
					currentDate=calendar.getTime();
					initialWidget();
					break;
				}
			}
		}
	};
	
	private OnCheckedChangeListener onCheckedChangeListener=new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
			// Checking a box asks for confirmation before writing, while unchecking writes
			// straight away.
			if(isChecked){
			    AlertDialog.Builder builder = new AlertDialog.Builder(NoteList.this);
			    builder.setMessage(getString(R.string.notice_confirm_donetask));
			    builder.setCancelable(false);
			    builder.setPositiveButton(getString(R.string.confirm),
			    		new DialogInterface.OnClickListener() {
				    	@Override
				    	public void onClick(DialogInterface dialog, int which) {
				    		// Each row adapter sets the tag to that row's Note just before
				    		// attaching this listener.
				    		Note note=(Note)buttonView.getTag();
							ContentValues cv=new ContentValues();
							note.setDone(isChecked);
							cv.put("checked", isChecked?1:0);
							// Only the checked column of that note's row is updated. The redraw
							// then requeries, so the list reflects the stored value.
							getContentResolver().update(noteCP, cv, "_id="+note.getId(), null);
							initialWidget();
				    	}
			    	});
			    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int id) {
			    		dialog.dismiss();
			    		// Reverting the box calls this listener again with isChecked false. That
			    		// takes the else branch, writes checked=0 and redraws.
			    		buttonView.setChecked(!buttonView.isChecked());
			    	}
			    });
			    builder.create().show();
			}else{
	    		Note note=(Note)buttonView.getTag();
				ContentValues cv=new ContentValues();
				note.setDone(isChecked);
				cv.put("checked", isChecked?1:0);
				getContentResolver().update(noteCP, cv, "_id="+note.getId(), null);
				initialWidget();
			}
		}
	};
	
	/**
	 * Overriding methods
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_list);
		pref=getSharedPreferences(getString(R.string.app_name),Context.MODE_PRIVATE);
		// Restores the list mode saved by the mode picker, falling back to the plain list.
		currentListMode=pref.getInt(KEY_LISTMODE,MODE_LIST);
		Bundle bundle=getIntent().getExtras();
		// The category extra is optional. Without it, no category clause is added and notes from
		// all categories are shown.
		if(bundle!=null){
			if(bundle.containsKey("category")){
				mCategory=(Category)bundle.get("category");
				Console.poke("with category: "+mCategory.toString());
			}
		}
		// All categories are read once, with no selection or order, and indexed by id. Later
		// redraws do not refresh this map.
		Cursor cCategory=managedQuery(categoryCP,
				DatabaseProvider.TABLE.CATEGORY.PROJECTION, null, null, null);
		for(int i=0;i<cCategory.getCount();i++){
			cCategory.moveToPosition(i);
			Category category=new Category(cCategory);
			categoryMap.put(category.getId(), category);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redrawing on every resume makes notes added or edited in NoteEdit appear when the user
		// returns.
		initialWidget();
	}
	
	@Override
	public void onBackPressed() {
		RelativeLayout layoutSearch=(RelativeLayout)findViewById(R.id.note_list_search_layout);
		// The first back press closes an open search panel and redraws, keeping the keyword; a
		// back press with the panel closed finishes the activity.
		if(layoutSearch.getVisibility()==View.VISIBLE){
			layoutSearch.setVisibility(View.GONE);
			initialWidget();
		}else{
			finish();
		}
	}
	
	/**
	 * Private Methods
	 */
	private void initialWidget(){
		
		/**
		 * Variables
		 */
		RelativeLayout container, titleLayout, panelLayout, layoutSearch,layoutCycle;
		ImageView btnAdd,btnBack,btnMode,btnSort,btnSearch;
		TextView textTitle;
		Button btnDoSearch;
		
		// The theme's first background is used unless a category is shown, in which case the
		// category's own background replaces it.
		backgrounds=ThemeHelper.getBackgrounds(this);
		currentBackground=backgrounds.get(0);
		
		btnAdd=(ImageView)findViewById(R.id.note_list_btn_add);
		btnBack=(ImageView)findViewById(R.id.note_list_btn_previous);
		btnMode=(ImageView)findViewById(R.id.note_list_btn_mode);
		btnSort=(ImageView)findViewById(R.id.note_list_btn_sort);
		btnSearch=(ImageView)findViewById(R.id.note_list_btn_search);
		btnDoSearch=(Button)findViewById(R.id.note_list_btn_dosearch);
		textTitle=(TextView)findViewById(R.id.note_edit_title);
		titleLayout=(RelativeLayout)findViewById(R.id.note_list_title_layout);
		panelLayout=(RelativeLayout)findViewById(R.id.note_list_panel_layout);
		layoutSearch=(RelativeLayout)findViewById(R.id.note_list_search_layout);
		layoutCycle=(RelativeLayout)findViewById(R.id.note_list_cycle);
		
		// Each redraw hides the search panel. This is how a search run or a mode change closes it.
		layoutSearch.setVisibility(View.GONE);
		if(mCategory!=null){
			textTitle.setText(mCategory.getName());
			currentBackground=mCategory.getBackground();
		}
		
		
		/**
		 * Set listeners
		 */
		btnAdd.setOnClickListener(onClickListener);
		btnBack.setOnClickListener(onClickListener);
		btnMode.setOnClickListener(onClickListener);
		btnSort.setOnClickListener(onClickListener);
		btnSearch.setOnClickListener(onClickListener);
		btnDoSearch.setOnClickListener(onClickListener);
		layoutCycle.setOnClickListener(onClickListener);
		/**
		 * Set backgrounds
		 */
		titleLayout.setBackgroundDrawable(ThemeHelper.getDrawable(this, 
				"folders/"+currentBackground+"04.png"));
		// Both bars use the same background image, built from the background name with the suffix
		// 04.png.
		panelLayout.setBackgroundDrawable(ThemeHelper.getDrawable(this, 
				"folders/"+currentBackground+"04.png"));
		
		container=(RelativeLayout)findViewById(R.id.note_list_container);
		// Each renderer inflates its layout into this container and attaches it there. Clearing it
		// first keeps the previous mode's views from stacking up.
		container.removeAllViews();
		
		String orderBy="";
		// The sort icon is set here, but the diary and calendar branches below replace it with the
		// disabled icon.
		switch(currentSortMode){
			case SORT_CREATEDATE:
				btnSort.setImageResource(R.drawable.icon_content_i01);
				orderBy="created_time DESC";
				break;
			case SORT_DUEDATE:
				btnSort.setImageResource(R.drawable.icon_content_j01);
				orderBy="duedate DESC";
				break;
			case SORT_IMPORTANCE:
				btnSort.setImageResource(R.drawable.icon_content_k01);
				orderBy="importance DESC";
				break;
		}
		
		// The filter is rebuilt from scratch on each redraw from mCategory and currentKeyword.
		condition="";
		
		if(mCategory!=null){
			condition+=" AND category_id='"+mCategory.getId()+"' ";
		}
		if(!currentKeyword.equals("")){
			// quotes are doubled so the keyword stays inside the SQL string literal
			String keyword=currentKeyword.replace("'", "''");
			condition+=" AND (name LIKE '%"+keyword+
					"%' OR "+"content"+" LIKE '%"+
					keyword+"%')";
		}
		
		// The literal "1" is always true, so an empty condition still forms a valid WHERE clause.
		// For example, category id 3 with keyword ab gives "1 AND category_id='3'  AND (name LIKE
		// '%ab%' OR content LIKE '%ab%')".
		noteCursor=managedQuery(noteCP, DatabaseProvider.TABLE.NOTE.PROJECTION, 
				"1"+condition, null, orderBy);
		
		// The diary groups by month and so ignores the sort order. The calendar lays out by date,
		// so it disables both sort and search, although an earlier keyword still filters it.
		switch(currentListMode){
			case MODE_LIST:
				btnSort.setClickable(true);
				btnSearch.setClickable(true);
				btnSearch.setImageResource(R.drawable.icon_content_h01_a);
				btnMode.setImageResource(R.drawable.icon_content_g01_a);
				renderPlainList();
				break;
			case MODE_DIARY:
				btnSort.setClickable(false);
				btnSearch.setClickable(true);
				btnSort.setImageResource(R.drawable.icon_content_i01_disable);
				btnSearch.setImageResource(R.drawable.icon_content_h01_a);
				btnMode.setImageResource(R.drawable.icon_content_f01_a);
				renderDiaryList();
				break;
			case MODE_CALENDAR:
				btnSort.setImageResource(R.drawable.icon_content_i01_disable);
				btnSearch.setImageResource(R.drawable.icon_content_h01_disable);
				btnSort.setClickable(false);
				btnSearch.setClickable(false);
				btnMode.setImageResource(R.drawable.icon_content_e01_a);
				renderCalendarList();
				break;
		}
	}
	
	/**
	 * Draws a month grid around currentDate with category dots on days that have notes, then lists
	 * that day's notes below the grid. It uses the condition string built by initialWidget, so the
	 * grid and the list respect the same filters.
	 */
	private void renderCalendarList(){
		
		/**
		 * Variables
		 */
		View view;
		RelativeLayout container,daysLayout;
		TextView textCalendarTitle;
		RelativeLayout btnPrevMonth,btnNextMonth;
		ListView noteList;
		
		container=(RelativeLayout)findViewById(R.id.note_list_container);
		// Passing container as the root attaches the inflated layout, which initialWidget cleared
		// beforehand.
		view=LayoutInflater.from(this).inflate(R.layout.note_list_calendar, container);
		daysLayout=(RelativeLayout)view.findViewById(R.id.note_list_calendar_days_layout);
		textCalendarTitle=(TextView)view.findViewById(R.id.note_list_calendar_title);
		btnPrevMonth=(RelativeLayout)view.findViewById(R.id.note_list_calendar_btn_prevmonth);
		btnNextMonth=(RelativeLayout)view.findViewById(R.id.note_list_calendar_btn_nextmonth);
		noteList=(ListView)view.findViewById(R.id.listview);
		
		/**
		 * Set listeners
		 */
		btnPrevMonth.setOnClickListener(onClickListener);
		btnNextMonth.setOnClickListener(onClickListener);
		
		
		float density=UnitHelper.getDensity(this);
		// On the first calendar render the selected day is today at local midnight. Dividing and
		// multiplying by 1000 drops the leftover milliseconds that the deprecated setters do not
		// touch.
		if(currentDate==null){
			currentDate=new Date(System.currentTimeMillis());
			currentDate.setHours(0);
			currentDate.setMinutes(0);
			currentDate.setSeconds(0);
			currentDate.setTime(currentDate.getTime()/1000*1000);
		}
		
		// Loads only the selected day's notes into noteCursor. currentDate sits at the start of
		// its day, and 86399999 ms is one day less 1 ms, so the window ends at
		// the day's last millisecond. Notes with duedate=0 are placed by created_time instead.
		// NoteCalendarListAdapter reads noteCursor when it is constructed, so this query must run
		// before the adapter is set.
		noteCursor=managedQuery(noteCP, DatabaseProvider.TABLE.NOTE.PROJECTION, 
				"("+
				"( duedate BETWEEN "+currentDate.getTime()+" AND "+
				(currentDate.getTime()+86399999L)+")"+
				" OR (duedate=0 AND created_time BETWEEN "+
				currentDate.getTime()+" AND "+
				(currentDate.getTime()+86399999L)+")"+
				")"+condition,
				null,"created_time ASC");
		
		// getYear() counts years from 1900, so 1900 is added as int arithmetic before string
		// concatenation begins. getMonth() is zero-based, hence the +1.
		textCalendarTitle.setText(
				currentDate.getYear()+1900+getString(R.string.year)+
				(currentDate.getMonth()+1)+getString(R.string.month));
		

		// The last day of the month is found by moving from the 1st forward one month and back one
		// day, so month length and leap years come from Calendar.
		Date firstDayOfMonth=new Date(currentDate.getTime());
		firstDayOfMonth.setDate(1);
		Calendar calendar=Calendar.getInstance();
		calendar.setTime(firstDayOfMonth);
		calendar.add(Calendar.MONTH, 1);
		calendar.add(Calendar.DATE, -1);
		Date lastDayOfMonth=calendar.getTime();
		
		// The grid starts on the Sunday on or before the 1st, since getDay() is 0 for Sunday. It
		// holds 35 cells unless the month's last day falls after cell 34, and then it holds 42.
		int range=35;
		calendar.setTime(firstDayOfMonth);
		calendar.add(Calendar.DATE, 0-firstDayOfMonth.getDay());
		calendar.add(Calendar.DATE, 34);
		
		// Example: in a 31-day month whose 1st falls on a Friday (getDay() 5), the grid starts 5
		// days earlier, so cell 34 is the 30th. The 31st falls after it, and range becomes 42,
		// giving six rows.
		if(lastDayOfMonth.after(calendar.getTime())){
			range=42;
		}
		
		calendar.setTime(firstDayOfMonth);
		calendar.add(Calendar.DATE, 0-firstDayOfMonth.getDay());
		// startDate is the first cell. endDate is the day after the last cell, since range days
		// are added to startDate.
		Date startDate=calendar.getTime();
		calendar.add(Calendar.DATE, range);
		Date endDate=calendar.getTime();
		
		HashMap<String,ArrayList<Note>> noteMap=new HashMap<String,ArrayList<Note>>();
		// This query fetches every note whose placement date falls anywhere from the first cell to
		// the end of endDate. It uses the same due-date-or-creation rule and filter as the day
		// query, so dots match the list.
		Cursor noteMonthly=managedQuery(noteCP, DatabaseProvider.TABLE.NOTE.PROJECTION, 
				"("+
				"( duedate BETWEEN "+startDate.getTime()+" AND "+
				(endDate.getTime()+86399999L)+")"+
				" OR (duedate=0 AND created_time BETWEEN "+
				startDate.getTime()+" AND "+
				(endDate.getTime()+86399999L)+")"+
				")"+condition,
				null,"created_time ASC");
		for(int i=0;i<noteMonthly.getCount();i++){
			noteMonthly.moveToPosition(i);
			// The category comes from categoryMap rather than a new query.
			Note note=new Note(noteMonthly,categoryMap.get(noteMonthly.getInt(noteMonthly.getColumnIndex("category_id"))));
			// A note is placed by its due date when one is set, and by its creation time
			// otherwise, matching the SQL rule.
			Date cDate=new Date(note.getDueDate()>0?note.getDueDate():note.getCreatedTime());
			// The key is the zero-based month index followed by the day number, so month index 4
			// and day 7 give "47". Each cell builds its key the same way below.
			String key=Integer.toString(cDate.getMonth())+Integer.toString(cDate.getDate());
			if(!noteMap.containsKey(key)){
				noteMap.put(key,new ArrayList<Note>());
			}
			noteMap.get(key).add(note);
		}
		
		calendar.setTime(firstDayOfMonth);
		// The calendar is rewound to the first cell before the cells are laid out one day at a
		// time.
		calendar.add(Calendar.DATE, 0-firstDayOfMonth.getDay());
		
		for(int i=0;i<range;i++){
			Date day=calendar.getTime();
			int row=i/7;
			int col=i%7;
			int blockWidth=UnitHelper.getPixelFromDip(this, 45);
			int blockHeight=UnitHelper.getPixelFromDip(this, 27);
			RelativeLayout dayLayout=new RelativeLayout(this);
			RelativeLayout.LayoutParams lp=
					new RelativeLayout.LayoutParams(blockWidth,blockHeight);
			// Cells are 45 by 27 dip with a 2-pixel gap. The cell at row 1, column 3 sits
			// 3*(width+2) pixels from the left and height+2 pixels from the top.
			lp.setMargins((blockWidth+2)*col, (blockHeight+2)*row, 0, 0);
			dayLayout.setLayoutParams(lp);
			// The tag carries the cell's date so the click handler can make it the selected day.
			dayLayout.setTag(day);
			// Equality works because both dates are at local midnight. The selected cell gets the
			// highlighted background and no click listener.
			if(day.equals(currentDate)){
				dayLayout.setBackgroundResource(R.drawable.bg_date_01);
			}else{
				dayLayout.setBackgroundResource(R.drawable.bg_date);
				dayLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						currentDate=(Date)v.getTag();
						initialWidget();
					}
				});
			}
			TextView textDate=new TextView(this);	
			textDate.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			textDate.setPadding(3, 3, 0, 0);
			
			// The selected day, days outside the displayed month, Sundays, Saturdays and the other
			// weekdays each get their own text colour.
			if(day.equals(currentDate)){
				textDate.setTextColor(Color.rgb(255, 255, 255));
			}else if(day.getMonth()!=currentDate.getMonth()){
				textDate.setTextColor(Color.rgb(204, 204, 204));
			}else{
				if(day.getDay()==0){
					textDate.setTextColor(Color.rgb(230, 80, 77));
				}else if(day.getDay()==6){
					textDate.setTextColor(Color.rgb(92, 121, 190));
				}else{
					textDate.setTextColor(Color.rgb(128, 121, 114));
				}
			}
			
			textDate.setTextSize(14);
			textDate.setText(Integer.toString(day.getDate()));
			
			String key=Integer.toString(day.getMonth())+Integer.toString(day.getDate());
			if(noteMap.containsKey(key)){
				// Dots are keyed by category id, keeping the first drawable seen, so each distinct
				// category on that day gets one dot. Their order follows HashMap iteration.
				HashMap<Integer,Drawable> categoryDots=new HashMap<Integer,Drawable>();
				for(int j=0;j<noteMap.get(key).size();j++){
					Category category=noteMap.get(key).get(j).getCategory();
					Drawable dotDrawable=
							ThemeHelper.getDrawable(this, 
									"folders/"+category.getBackground()+"_dot.png");
					if(!categoryDots.containsKey(category.getId())){
						categoryDots.put(category.getId(), dotDrawable);
					}
				}
				int j=0;
				for (Map.Entry<Integer, Drawable> entry : categoryDots.entrySet()) {
					ImageView iv=new ImageView(this);
					iv.setImageDrawable(entry.getValue());
					RelativeLayout.LayoutParams params=
							new RelativeLayout.LayoutParams(
								(int)(density*10),	
								(int)(density*10)
							);
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					// Dot left offsets are 15dip+(j-1)*10dip.
					params.setMargins(
							UnitHelper.getPixelFromDip(this, 15)+
							(j-1)*UnitHelper.getPixelFromDip(this, 10), 
							0, 
							0, 
							UnitHelper.getPixelFromDip(this, 2)
							);
					iv.setLayoutParams(params);
					dayLayout.addView(iv);
					// Since j starts at 0 and the loop breaks once j passes 2, at most four dots
					// are drawn. Their left offsets are 5, 15, 25 and 35 dip.
					if(j>2)break;
					j++;
				}
			}
			dayLayout.addView(textDate);
			daysLayout.addView(dayLayout);
			// Moves on to the next cell's date. Calendar keeps midnight, so the next cell's tag
			// still compares equal when selected.
			calendar.add(Calendar.DATE, 1);
		}
		// The adapter captures noteCursor in its constructor, so it lists the day query rather
		// than the monthly one.
		noteList.setAdapter(new NoteCalendarListAdapter());
		noteList.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Intent intent=new Intent(NoteList.this, NoteEdit.class);
				// CursorAdapter.getItem returns the shared cursor already moved to the clicked
				// row.
				Cursor noteCursor=(Cursor)((BaseAdapter)parent.getAdapter()).getItem(position);
				// The category is queried by the row's category_id here instead of being taken
				// from categoryMap, and moveToFirst positions that cursor on the result before the
				// Category is built.
				Cursor categoryCursor=managedQuery(categoryCP, 
						DatabaseProvider.TABLE.CATEGORY.PROJECTION, 
						"_id="+noteCursor.getInt(noteCursor.getColumnIndex("category_id")), null, null);
				categoryCursor.moveToFirst();
				Note note=new Note(noteCursor,new Category(categoryCursor));
				Bundle bundle=new Bundle();
				bundle.putSerializable("note", note);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
	}
	
	/**
	 * Groups the rows of noteCursor by the year and month of their creation time, with one section
	 * per month, using a per-row diary layout.
	 */
	private void renderDiaryList(){
		
		/**
		 * Variables
		 */
		RelativeLayout container;
		ListView noteList;
		
		container=(RelativeLayout)findViewById(R.id.note_list_container);
		LayoutInflater inflater=LayoutInflater.from(this);
		View view=inflater.inflate(R.layout.note_list_plain,container);
		noteList=(ListView)view.findViewById(R.id.listview);
		
		noteMap=new TreeMap<Integer,ArrayList<Note>>();
		for(int i=0;i<noteCursor.getCount();i++){
			noteCursor.moveToPosition(i);
			Date createdDate=new Date(noteCursor.getLong(noteCursor.getColumnIndex("created_time")));
			// The key is year*100+month. Months run 0 to 11, so keys are unique per month and
			// their numeric order is chronological. The TreeMap therefore yields sections oldest
			// month first.
			int key=createdDate.getYear()*100+createdDate.getMonth();
			// A separate category query is issued for each note, and moveToFirst positions it on
			// the category row.
			Cursor c=managedQuery(categoryCP, DatabaseProvider.TABLE.CATEGORY.PROJECTION, 
					"_id="+noteCursor.getInt(noteCursor.getColumnIndex("category_id")), null, null);
			c.moveToFirst();
			if(!noteMap.containsKey(key)){
				noteMap.put(key, new ArrayList<Note>());
			}
			noteMap.get(key).add(new Note(noteCursor,new Category(c)));
		}
		
		GroupListAdapter groupAdapter=new GroupListAdapter(this);
		for(int key:noteMap.keySet()){
			ArrayList<Note> notes=noteMap.get(key);
			// Each month's notes are reordered by Note's natural ordering. The section title is
			// then taken from the first note after sorting.
			Collections.sort(notes);
			Date createdDate=new Date(notes.get(0).getCreatedTime());
			String datename=new StringBuilder().append(createdDate.getYear()+1900)
					.append(getString(R.string.year))
					.append(CalendarUtils.getChineseMonth(createdDate.getMonth()))
					.toString();
			groupAdapter.addSection(datename, new NoteDiaryListAdapter(this, notes));
			Console.log(""+key);
			Console.log(notes.toString());
		}
		noteList.setAdapter(groupAdapter);
		noteList.setOnItemClickListener(
			new OnItemClickListener() {
			    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    	// The item returned by the group adapter is cast to Note and sent to the
			    	// editor as the note extra.
			    	Note note=(Note)parent.getAdapter().getItem(position);
					Intent intent=new Intent(NoteList.this, NoteEdit.class);
					Bundle bundle=new Bundle();
					bundle.putSerializable("note", note);
					intent.putExtras(bundle);
					startActivity(intent);
			    }
			});
	}
	
	/**
	 * Groups the rows of noteCursor into one section per category. categoryIds records each id the
	 * first time it appears, so sections follow the position of their first note in the sorted
	 * query, and notes inside a section keep the query's order.
	 */
	private void renderPlainList(){
		
		/**
		 * Variables
		 */
		RelativeLayout container;
		ListView noteList;
		
		container=(RelativeLayout)findViewById(R.id.note_list_container);
		LayoutInflater inflater=LayoutInflater.from(this);
		View view=inflater.inflate(R.layout.note_list_plain,container);
		noteList=(ListView)view.findViewById(R.id.listview);
		HashMap<Integer,ArrayList<Note>> noteMap=new HashMap<Integer,ArrayList<Note>>();
		ArrayList<Integer> categoryIds=new ArrayList<Integer>();
		for(int i=0;i<noteCursor.getCount();i++){
			noteCursor.moveToPosition(i);
			Note note=new Note(noteCursor,categoryMap.get(noteCursor.getInt(noteCursor.getColumnIndex("category_id"))));
			if(!noteMap.containsKey(note.getCategory().getId())){
				noteMap.put(note.getCategory().getId(), new ArrayList<Note>());
				categoryIds.add(note.getCategory().getId());
			}
			noteMap.get(note.getCategory().getId()).add(note);
		}
		
		GroupListAdapter groupAdapter=new GroupListAdapter(this);
		for(int i=0;i<categoryIds.size();i++){
			// Section headers are the category name followed by its note count, so a category with
			// three notes gets "name (3)".
			groupAdapter.addSection(
					new StringBuilder().append(noteMap.get(categoryIds.get(i)).get(0).getCategory().getName())
					.append(" (")
					.append(noteMap.get(categoryIds.get(i)).size())
					.append(")")
					.toString(),
					new NotePlainListAdapter(noteMap.get(categoryIds.get(i))));
		}
		noteList.setAdapter(groupAdapter);
		noteList.setOnItemClickListener(
			new OnItemClickListener() {
			    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent=new Intent(NoteList.this, NoteEdit.class);
					Note note=(Note)(((GroupListAdapter)parent.getAdapter()).getItem(position));
					Bundle bundle=new Bundle();
					bundle.putSerializable("note", note);
					intent.putExtras(bundle);
					startActivity(intent);
			    }
			});
	}
	
	/**
	 * Overriding Dialog methods
	 */
	protected Dialog onCreateDialog(int id) {
		// With showDialog, this runs once per id and the returned dialog is reused afterwards. The
		// adapters and listeners are therefore built only once.
		switch(id){
			case DIALOG_LISTMODE_PICKER:
				Dialog dialog=new Dialog(NoteList.this);
				dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
				dialog.setTitle(getString(R.string.dialog_choose_listmode));
				dialog.setContentView(R.layout.listview);
				ListView modeList=(ListView)dialog.findViewById(R.id.listview);
				modeList.setAdapter(new ListmodeAdapter());
				modeList.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The clicked position is used directly as the mode constant, and commit
						// writes it to the preferences before the redraw.
						currentListMode=position;
						SharedPreferences.Editor editor=pref.edit();
						editor.putInt(KEY_LISTMODE, currentListMode);
						editor.commit();
						initialWidget();
						dismissDialog(DIALOG_LISTMODE_PICKER);
					}
				});
				dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.btn_arrow_d);
				return dialog;
			case DIALOG_SORT:
				Dialog sortDialog=new Dialog(NoteList.this);
				sortDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
				sortDialog.setTitle(getString(R.string.dialog_choose_sort));
				sortDialog.setContentView(R.layout.listview);
				ListView sortList=(ListView)sortDialog.findViewById(R.id.listview);
				sortList.setAdapter(new SortmodeAdapter());
				sortList.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The sort choice is stored only in the field, so it lasts for this
						// activity instance.
						currentSortMode=position;
						dismissDialog(DIALOG_SORT);
						initialWidget();
					}
				});
				sortDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.btn_arrow_d);
				return sortDialog;
		}
		return null;
	}
	
	/**
	 * Adapters
	 */
	private class SortmodeAdapter extends BaseAdapter{
		/**
		 * The label order must match the SORT_ constants, because the row position is taken as the
		 * sort mode.
		 */
		private String[] modes={
				getString(R.string.sort_createdate),
				getString(R.string.sort_duedate),
				getString(R.string.sort_importance)
		};
		@Override
		public int getCount() {
			return modes.length;
		}

		@Override
		public Object getItem(int position) {
			return modes[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row=convertView;
			// A recycled row is reused, and only its label, icon and background are reset.
			if(row==null){
				LayoutInflater inflater=getLayoutInflater();
				row=inflater.inflate(R.layout.listmode_picker_row, parent,
						false);
			}
			ImageView imgIcon=(ImageView)row.findViewById(R.id.listmode_picker_icon);
			TextView textName=(TextView)row.findViewById(R.id.listmode_picker_name);
			ChangeableRelativeLayout layout=(ChangeableRelativeLayout)row.findViewById(R.id.listmode_picker_layout);
			layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_btn_normal),
					getResources().getDrawable(R.drawable.dialog_btn_down));
			textName.setText(modes[position]);
			
			switch(position){
				case SORT_CREATEDATE:
					imgIcon.setImageResource(R.drawable.icon_content_i);
					break;
				case SORT_DUEDATE:
					imgIcon.setImageResource(R.drawable.icon_content_j);
					break;
				case SORT_IMPORTANCE:
					imgIcon.setImageResource(R.drawable.icon_content_k);
					break;
			}
			return row;
		}
	}
	
	private class ListmodeAdapter extends BaseAdapter{
		/**
		 * The label order must match the MODE_ constants, because the row position is taken as the
		 * list mode.
		 */
		private String[] modes={
				getString(R.string.mode_list),
				getString(R.string.mode_diary),
				getString(R.string.mode_calendar)
		};
		@Override
		public int getCount() {
			return modes.length;
		}

		@Override
		public Object getItem(int position) {
			return modes[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row=convertView;
			if(row==null){
				LayoutInflater inflater=getLayoutInflater();
				row=inflater.inflate(R.layout.listmode_picker_row, parent,
						false);
			}
			ImageView imgIcon=(ImageView)row.findViewById(R.id.listmode_picker_icon);
			TextView textName=(TextView)row.findViewById(R.id.listmode_picker_name);
			ChangeableRelativeLayout layout=(ChangeableRelativeLayout)row.findViewById(R.id.listmode_picker_layout);
			layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_btn_normal),
					getResources().getDrawable(R.drawable.dialog_btn_down));
			textName.setText(modes[position]);
			
			switch(position){
				case MODE_LIST:
					imgIcon.setImageResource(R.drawable.pattern_icon_b);
					break;
				case MODE_DIARY:
					imgIcon.setImageResource(R.drawable.pattern_icon_c);
					break;
				case MODE_CALENDAR:
					imgIcon.setImageResource(R.drawable.pattern_icon_a);
					break;
			}
			return row;
		}
	}
	
	/**
	 * Backs one category section in the plain list with a fixed list of notes, using the position
	 * as the item id.
	 */
	private class NotePlainListAdapter extends BaseAdapter{
		private ArrayList<Note> mNotes;
		public NotePlainListAdapter(ArrayList<Note> notes){
			mNotes=notes;
		}
		@Override
		public int getCount() {
			return mNotes.size();
		}

		@Override
		public Object getItem(int position) {
			return mNotes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view=convertView;
			Note note=mNotes.get(position);
			if(view==null){
				LayoutInflater inflater=getLayoutInflater();
				view=inflater.inflate(R.layout.note_list_plain_row, parent,false);
			}
			
			TextView textTitle=(TextView)view.findViewById(R.id.note_row_name);
			TextView textDate=(TextView)view.findViewById(R.id.note_row_date);
			TextView textDifference=(TextView)view.findViewById(R.id.note_row_difference_duedate);
			ImageView imageIcon=(ImageView)view.findViewById(R.id.note_row_icon);
			ImageView iconDuedate=(ImageView)view.findViewById(R.id.note_row_icon_duedate);
			CheckBox checkboxIsDone=(CheckBox)view.findViewById(R.id.note_row_checkbox);
			RelativeLayout layoutDuedate=(RelativeLayout)view.findViewById(R.id.note_row_duedate_layout);
			RelativeLayout layoutSplitter=(RelativeLayout)view.findViewById(R.id.notification_row_splitter);
			ChangeableRelativeLayout layout=(ChangeableRelativeLayout)view.findViewById(R.id.note_row_layout);
			RatingBar ratingImportance=(RatingBar)view.findViewById(R.id.note_edit_importance_one);
			
			ratingImportance.setRating(note.getImportance());
			ratingImportance.setVisibility(View.VISIBLE);
			// The rating is hidden for importance 0 or 1. INVISIBLE keeps its space, so row layout
			// stays aligned.
			if(note.getImportance()<=1)ratingImportance.setVisibility(View.INVISIBLE);
			ImageView imageClip=(ImageView)view.findViewById(R.id.note_row_pack);
			imageClip.setVisibility(View.VISIBLE);

			// The clip icon stays visible when the note has at least one photo, a location, a
			// contact or a tag, and is hidden only when all four are absent.
			if((note.getPhotos()==null || note.getPhotos().size()==0) &&
				note.getLocation()==null &&	(note.getContacts()==null || note.getContacts().size()==0) && 
				(note.getTags()==null || note.getTags().size()==0)){
				imageClip.setVisibility(View.INVISIBLE);
			}
			
			layoutSplitter.setBackgroundDrawable(ThemeHelper.getDrawable(
					NoteList.this, "folders/"+note.getCategory().getBackground()+"04.png"));
			textTitle.setText(note.getName());
			textDate.setText(CalendarUtils.formatShort(note.getCreatedTime()));
			
			if(note.getDueDate()>0){
				imageIcon.setVisibility(View.GONE);
				checkboxIsDone.setVisibility(View.VISIBLE);
				// The listener is cleared before setChecked so binding a recycled row does not
				// fire the confirmation dialog or a database write for a note shown earlier. It is
				// attached again at the end.
				checkboxIsDone.setOnCheckedChangeListener(null);
				checkboxIsDone.setChecked(note.isDone());
				layoutDuedate.setVisibility(View.VISIBLE);
			}else{
				imageIcon.setVisibility(View.VISIBLE);
				checkboxIsDone.setVisibility(View.GONE);
				layoutDuedate.setVisibility(View.GONE);
			}

			// A note with no due date yields the epoch here. The value is only compared when
			// getDueDate() is positive.
			Date duedate=new Date(note.getDueDate());
			Date now=new Date(System.currentTimeMillis());
			iconDuedate.setImageResource(R.drawable.icon_clock);
			textDifference.setTextColor(getResources().getColor(R.color.grey));
			
			// Open notes with a due date show "expired" in red, "today", or the number of days
			// left.
			if(note.getDueDate()>0 && !note.isDone()){
				iconDuedate.setVisibility(View.VISIBLE);
				textDifference.setVisibility(View.VISIBLE);
				
				if(duedate.before(now)){
					iconDuedate.setImageResource(R.drawable.icon_due);
					textDifference.setText(getString(R.string.expire));
					textDifference.setTextColor(getResources().getColor(R.color.red));
				}else if(duedate.getYear()==now.getYear() && duedate.getMonth()==now.getMonth() && duedate.getDate()==now.getDate()){
					textDifference.setText(getString(R.string.today));
				}else{
					// Whole days left, using truncating division plus one. Due dates later today are
					// caught by the branch above.
					long dayDiff=(duedate.getTime()-now.getTime())/DateUtils.DAY_IN_MILLIS+1;
					textDifference.setText(new StringBuilder().append(dayDiff).append(getString(R.string.day)).toString());
				}
			}else{
				// For notes with no due date this label ends up in layoutDuedate, which is GONE.
				// It is therefore seen only on done notes that have a due date.
				iconDuedate.setImageResource(R.drawable.icon_clock_checked);
				textDifference.setText("完成");
			}			
			
			// The tag is set before the listener so that a confirmed change knows which note to
			// update.
			checkboxIsDone.setTag(note);
			checkboxIsDone.setOnCheckedChangeListener(onCheckedChangeListener);
			
			return view;
		}		
	}
	
	/**
	 * Lists the selected calendar day's rows straight from a cursor. The row layout and rules are
	 * the same as the plain list.
	 */
	private class NoteCalendarListAdapter extends CursorAdapter{
		public NoteCalendarListAdapter() {
			super(NoteList.this, noteCursor);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			Console.poke();
			TextView textTitle=(TextView)view.findViewById(R.id.note_row_name);
			TextView textDate=(TextView)view.findViewById(R.id.note_row_date);
			TextView textDifference=(TextView)view.findViewById(R.id.note_row_difference_duedate);
			ImageView imageIcon=(ImageView)view.findViewById(R.id.note_row_icon);
			ImageView iconDuedate=(ImageView)view.findViewById(R.id.note_row_icon_duedate);
			CheckBox checkboxIsDone=(CheckBox)view.findViewById(R.id.note_row_checkbox);
			RelativeLayout layoutDuedate=(RelativeLayout)view.findViewById(R.id.note_row_duedate_layout);
			RelativeLayout layoutSplitter=(RelativeLayout)view.findViewById(R.id.notification_row_splitter);
			ChangeableRelativeLayout layout=(ChangeableRelativeLayout)view.findViewById(R.id.note_row_layout);
			RatingBar ratingImportance=(RatingBar)view.findViewById(R.id.note_edit_importance_one);
			
			// A Note is built from the current cursor row on every bind, with its category taken
			// from categoryMap.
			Note note=new Note(cursor,
					categoryMap.get(cursor.getInt(cursor.getColumnIndex("category_id"))));
			
			layoutSplitter.setBackgroundDrawable(ThemeHelper.getDrawable(
					NoteList.this, "folders/"+note.getCategory().getBackground()+"04.png"));
			textTitle.setText(note.getName());
			textDate.setText(CalendarUtils.formatShort(note.getCreatedTime()));
			ratingImportance.setRating(note.getImportance());
			ratingImportance.setVisibility(View.VISIBLE);
			if(note.getImportance()<=1)ratingImportance.setVisibility(View.INVISIBLE);
			ImageView imageClip=(ImageView)view.findViewById(R.id.note_row_pack);
			imageClip.setVisibility(View.VISIBLE);

			if((note.getPhotos()==null || note.getPhotos().size()==0) &&
				note.getLocation()==null &&	(note.getContacts()==null || note.getContacts().size()==0) && 
				(note.getTags()==null || note.getTags().size()==0)){
				imageClip.setVisibility(View.INVISIBLE);
			}
			
			if(note.getDueDate()>0){
				imageIcon.setVisibility(View.GONE);
				checkboxIsDone.setVisibility(View.VISIBLE);
				// The listener is detached before setChecked so rebinding does not fire
				// onCheckedChangeListener.
				checkboxIsDone.setOnCheckedChangeListener(null);
				checkboxIsDone.setChecked(note.isDone());
				layoutDuedate.setVisibility(View.VISIBLE);
			}else{
				imageIcon.setVisibility(View.VISIBLE);
				checkboxIsDone.setVisibility(View.GONE);
				layoutDuedate.setVisibility(View.GONE);
			}
			
			Date duedate=new Date(note.getDueDate());
			Date now=new Date(System.currentTimeMillis());
			iconDuedate.setImageResource(R.drawable.icon_clock);
			textDifference.setTextColor(getResources().getColor(R.color.grey));
			
			if(note.getDueDate()>0 && !note.isDone()){
				iconDuedate.setVisibility(View.VISIBLE);
				textDifference.setVisibility(View.VISIBLE);
				
				if(duedate.before(now)){
					iconDuedate.setImageResource(R.drawable.icon_due);
					textDifference.setText(getString(R.string.expire));
					textDifference.setTextColor(getResources().getColor(R.color.red));
				}else if(duedate.getYear()==now.getYear() && duedate.getMonth()==now.getMonth() && duedate.getDate()==now.getDate()){
					textDifference.setText(getString(R.string.today));
				}else{
					// Example: a due date 36 hours ahead gives 36/24, truncated to 1, plus 1, so
					// "2" and the day label are shown.
					long dayDiff=(duedate.getTime()-now.getTime())/DateUtils.DAY_IN_MILLIS+1;
					textDifference.setText(new StringBuilder().append(dayDiff).append(getString(R.string.day)).toString());
				}
			}else{
				iconDuedate.setImageResource(R.drawable.icon_clock_checked);
				textDifference.setText("完成");
			}
			
			checkboxIsDone.setTag(note);
			checkboxIsDone.setOnCheckedChangeListener(onCheckedChangeListener);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v=LayoutInflater.from(context).inflate(R.layout.note_list_plain_row,parent,false);
			// The new view is bound straight away. The adapter also calls bindView after newView,
			// so a new row is bound twice.
			bindView(v, context, cursor);
			return v;
		}
	}

	private class NoteDiaryListAdapter extends ArrayAdapter<Note>{
		private ArrayList<Note> mNotes;
		public NoteDiaryListAdapter(Context context,
				ArrayList<Note> objects) {
			// Resource 0 is passed because getView inflates notification_row itself and never uses
			// the ArrayAdapter's default view.
			super(context, 0, objects);
			mNotes=objects;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View row=convertView;
			Note note=mNotes.get(position);
			if(row==null){
				LayoutInflater inflater=getLayoutInflater();
				row=inflater.inflate(R.layout.notification_row, parent,
						false);
			}
			
			TextView textName=(TextView)row.findViewById(R.id.notification_row_name);
			TextView textMonth=(TextView)row.findViewById(R.id.notification_row_date_month);
			TextView textDay=(TextView)row.findViewById(R.id.notification_row_date_day);
			TextView textTime=(TextView)row.findViewById(R.id.notification_row_time);
			TextView textDifference=(TextView)row.findViewById(R.id.notification_row_difference_duedate);
			ImageView iconDuedate=(ImageView)row.findViewById(R.id.notification_row_icon_duedate);
			RelativeLayout layoutSplitter=(RelativeLayout)row.findViewById(R.id.notification_row_splitter);
			CheckBox checkboxIsDone=(CheckBox)row.findViewById(R.id.notification_row_checkbox_isdone);
			RatingBar ratingImportance=(RatingBar)row.findViewById(R.id.note_edit_importance_two);
			
			ratingImportance.setRating(note.getImportance());
			ratingImportance.setVisibility(View.VISIBLE);
			if(note.getImportance()<=1)ratingImportance.setVisibility(View.INVISIBLE);
			
			ImageView imageClip=(ImageView)row.findViewById(R.id.note_row_pack);
			imageClip.setVisibility(View.VISIBLE);

			if((note.getPhotos()==null || note.getPhotos().size()==0) &&
				note.getLocation()==null &&	(note.getContacts()==null || note.getContacts().size()==0) && 
				(note.getTags()==null || note.getTags().size()==0)){
				imageClip.setVisibility(View.INVISIBLE);
			}
			
			layoutSplitter.setBackgroundDrawable(ThemeHelper.getDrawable(
					NoteList.this, "folders/"+note.getCategory().getBackground()+"04.png"));
			
			Date createdDate=new Date(note.getCreatedTime());
			Date duedate=new Date(note.getDueDate());
			
			textName.setText(note.getName());
			textMonth.setText(CalendarUtils.getChineseMonth(createdDate.getMonth()));
			textDay.setText(Integer.toString(createdDate.getDate()));
			textTime.setText("");
			Date now=new Date(System.currentTimeMillis());
			iconDuedate.setImageResource(R.drawable.icon_clock);
			textDifference.setTextColor(getResources().getColor(R.color.grey));
			
			textMonth.setVisibility(View.VISIBLE);
			textDay.setVisibility(View.VISIBLE);
			// The month and day are hidden when the previous note was created on the same calendar
			// day, so a date appears once per day. At position 0, get(-1) throws and the empty
			// catch leaves the first row's date visible.
			try{
				Note prevNote=mNotes.get(position-1);
				Date prevNoteCreatedDate=new Date(prevNote.getCreatedTime());
				if(createdDate.getYear()==prevNoteCreatedDate.getYear() && 
						createdDate.getMonth()==prevNoteCreatedDate.getMonth() &&
						createdDate.getDate()==prevNoteCreatedDate.getDate()){
					textMonth.setVisibility(View.INVISIBLE);
					textDay.setVisibility(View.INVISIBLE);
				}
			}catch(Exception e){}

			if(note.getDueDate()>0){
				checkboxIsDone.setVisibility(View.VISIBLE);
				// The listener is detached before the stored state is applied, so binding does not
				// trigger a write.
				checkboxIsDone.setOnCheckedChangeListener(null);
				checkboxIsDone.setChecked(note.isDone());
			}else{
				checkboxIsDone.setVisibility(View.GONE);
			}
			
			if(note.getDueDate()>0 && !note.isDone()){
				iconDuedate.setVisibility(View.VISIBLE);
				textDifference.setVisibility(View.VISIBLE);
				
				if(duedate.before(now)){
					iconDuedate.setImageResource(R.drawable.icon_due);
					textDifference.setText(getString(R.string.expire));
					textDifference.setTextColor(getResources().getColor(R.color.red));
				}else if(duedate.getYear()==now.getYear() && duedate.getMonth()==now.getMonth() && duedate.getDate()==now.getDate()){
					textDifference.setText(getString(R.string.today));
				}else{
					// Example: a due date 50 hours ahead gives 50/24, truncated to 2, plus 1, so 3
					// days are shown.
					long dayDiff=(duedate.getTime()-now.getTime())/DateUtils.DAY_IN_MILLIS+1;
					textDifference.setText(new StringBuilder().append(dayDiff).append(getString(R.string.day)).toString());
				}
			}else{
				iconDuedate.setVisibility(View.VISIBLE);
				iconDuedate.setImageResource(R.drawable.icon_clock_checked);
				textDifference.setText("完成");
			}
			
			// Notes without a due date end with no clock icon and no text. This overrides the done
			// label set just above.
			if(note.getDueDate()<=0){
				iconDuedate.setVisibility(View.GONE);
				textDifference.setText("");
			}
			
			// The Note tag lets the check listener update the right row before the listener is
			// attached again.
			checkboxIsDone.setTag(note);
			checkboxIsDone.setOnCheckedChangeListener(onCheckedChangeListener);
			
			return row;
		}
	}
}
