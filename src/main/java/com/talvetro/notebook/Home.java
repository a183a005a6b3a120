/*
 * Runs the notebook's home screen: a list of note categories with per-category note counts, a
 * slide-out panel of open notes that have due dates grouped by month, and an optional ad banner.
 * onCreate binds the widgets, requests the ad and shows a one-time guide. onResume rebuilds the
 * notification panel each time, so notes changed in other screens show up on return. Button clicks
 * share one listener that switches on view id. Category rows and notification rows open the list
 * or edit screens with a serialized bean in the intent extras.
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
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvetro.gc.request.BitmapRequest;
import com.talvetro.notebook.adapters.GroupListAdapter;
import com.talvetro.notebook.beans.Category;
import com.talvetro.notebook.beans.Note;
import com.talvetro.notebook.beans.NoteAd;
import com.talvetro.notebook.beans.NoteAd.getNoteAdCallback;
import com.talvetro.notebook.helpers.LoginHelper;
import com.talvetro.notebook.helpers.StorageHelper;
import com.talvetro.notebook.helpers.ThemeHelper;
import com.talvetro.notebook.providers.DatabaseProvider.TABLE;
import com.talvetro.notebook.utils.CalendarUtils;
import com.talvetro.notebook.utils.Console;
import com.talvetro.notebook.widgets.ChangeableRelativeLayout;
import com.talvetro.notebook.widgets.Panel;
import com.talvetro.notebook.widgets.Panel.OnPanelListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import net.youmi.android.AdManager;

public class Home extends Activity {
    /**
     * Content URIs for the provider's category and note tables, used by every query and update
     * here.
     */
    private Uri categoryCP = Uri.parse("content://com.talvetro.notebook.provider/categories");
    private Uri noteCP = Uri.parse("content://com.talvetro.notebook.provider/notes");
    /**
     * Preference key stored as an int: missing or 0 means the guide has not been shown yet, 1
     * means it has.
     */
    private static final String IS_FIRST_LOGIN = "isFirstLogin";
    /**
     * Obtained through managedQuery, so the activity manages this cursor's lifecycle.
     * CategoryAdapter reads it in its constructor.
     */
    private Cursor categoryCursor;
    /**
     * Reopened and closed within each renderNotificationPanel call. It holds no open cursor
     * between renders.
     */
    private Cursor notificationCursor;
    private ListView categoryList;
    private ListView notificationList;
    private SharedPreferences mPreferences;
    private Dialog mNavDialog;

    /**
     * Assigned only in renderNotificationPanel, which onResume calls. onKeyDown therefore depends
     * on onResume having run before any key arrives.
     */
    Panel mPanel;
    private GroupListAdapter notificationAdapter;

    /**
     * A TreeMap, so iterating over keySet yields month keys in ascending, chronological order.
     * That order decides the section order in the panel.
     */
    private TreeMap<Integer, ArrayList<Note>> notificationMap;
    private LayoutInflater mInflater;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialWidgets and prepareNoteAd, because both look up
        // views by id.
        setContentView(R.layout.home);

        // 广告初始化
        AdManager.init(this, "YOUR_APP_ID", "YOUR_APP_SECRET", 30, false);

        Console.poke();

        // Set before showNavigatorDialog, which inflates the guide layout through this inflater.
        mInflater = LayoutInflater.from(this);
        // Initialiaze Preferences
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        initialWidgets();

        // 设置广告
        prepareNoteAd();

        // The guide shows only on the first launch.
        if (mPreferences.getInt(IS_FIRST_LOGIN, 0) == 0) {
            // The guide is shown while the flag is still 0.
            showNavigatorDialog();

            // The flag is written right after the guide is shown, so it never appears again, even
            // if the user dismisses it without tapping. commit writes synchronously.
            Editor editor = mPreferences.edit();
            editor.putInt(IS_FIRST_LOGIN, 1);
            editor.commit();
        }
    }

    /**
     * Rebuilds the whole notification panel on every resume, re-querying notes and replacing the
     * adapter. A note marked done or edited elsewhere is reflected without extra wiring.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Render notification area
        renderNotificationPanel();
    }

    /**
     * 展示初次使用新手引导
     */
    private void showNavigatorDialog() {
        // A full-screen dialog in a transparent style that overlays the home screen with the guide
        // layout.
        mNavDialog = new Dialog(this, R.style.fullTransparentDialog);
        View navigatorView = mInflater.inflate(R.layout.home_navigator, null);
        mNavDialog.setContentView(navigatorView);
        // A tap anywhere on the guide opens the note editor and closes the guide.
        navigatorView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Home.this, NoteEdit.class));
                mNavDialog.dismiss();
            }
        });
        mNavDialog.show();
    }

    private void initialWidgets() {
        Console.poke();

        // Both helpers are initialized here, before the category list is bound further down in
        // this method.
        StorageHelper.initialize(this);
        LoginHelper.initialize(this);

        ImageView btnAddNote = (ImageView) findViewById(R.id.home_btn_add);
        ImageView btnAll = (ImageView) findViewById(R.id.home_btn_all);
        ImageView btnFolder = (ImageView) findViewById(R.id.home_btn_folder);
        ImageView btnSync = (ImageView) findViewById(R.id.home_btn_sync);
        ImageView btnConfig = (ImageView) findViewById(R.id.home_btn_config);
        categoryList = (ListView) findViewById(R.id.home_category_list);
        notificationList = (ListView) findViewById(R.id.home_notification_list);

        // All five buttons share onClickEventListener, which tells them apart by view id.
        btnAddNote.setOnClickListener(onClickEventListener);
        btnAll.setOnClickListener(onClickEventListener);
        btnFolder.setOnClickListener(onClickEventListener);
        btnSync.setOnClickListener(onClickEventListener);
        btnConfig.setOnClickListener(onClickEventListener);

        // Render all categories
        categoryCursor = managedQuery(categoryCP, TABLE.CATEGORY.PROJECTION, null, null, null);
        // CategoryAdapter passes the categoryCursor field to its superclass, so the query above
        // must run first.
        categoryList.setAdapter(new CategoryAdapter());
        categoryList.setOnItemClickListener(categoryOnItemClickListener);
        // A transparent selector hides the list's own highlight. The pressed look comes from the
        // StateListDrawable built in CategoryAdapter.bindView.
        categoryList.setSelector(R.drawable.transparent);
    }

    private void prepareNoteAd() {
        final RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.home_ad_layout);
        // The callback decides what the banner shows. A null ad changes nothing. A type "0" ad
        // whose package is already installed is skipped. Any other ad makes the layout visible and
        // fills it. On failure the layout is hidden.
        NoteAd.getAD(new getNoteAdCallback() {

            public void onSuccess(NoteAd ad) {
                if (ad != null) {
                    Console.log("test", ad.toString());
                    String type = ad.type;
                    String packageName = ad.packageName;
                    // 如果 广告类型为 游戏 并且本地已经有安装 则不显示广告
                    if (type.equals("0") && isInstalledGame(Home.this, packageName)) {

                    } else {
                        // The ad layout becomes visible only on this branch.
                        adLayout.setVisibility(View.VISIBLE);
                        // 绑定监听事件
                        adLayout.setOnClickListener(mOnClickAdListener);
                        // 添加广告地址标签
                        adLayout.setTag(ad.url);
                        // The close icon shares onClickEventListener, whose home_ad_close case
                        // hides the whole ad layout.
                        ImageView ivAdClose = (ImageView) findViewById(R.id.home_ad_close);
                        ivAdClose.setOnClickListener(onClickEventListener);

                        TextView tvAdContent = (TextView) findViewById(R.id.home_ad_content);
                        tvAdContent.setText(ad.text);

                        ImageView ivAdIcon = (ImageView) findViewById(R.id.home_ad_icon);
                        // The icon is loaded from the ad's picture value into the image view.
                        BitmapRequest.fillImageView(ad.pic, ivAdIcon);
                    }
                }
            }

            public void onFail(String msg) {
                // Hides the banner when no ad could be fetched.
                adLayout.setVisibility(View.GONE);
            }
        });

    }

    /**
     * 广告点击监听事件：跳转至广告地址
     */
    private OnClickListener mOnClickAdListener = new OnClickListener() {

        public void onClick(View v) {
            String url = (String) v.getTag();
            if (!(url == null || url.equals(""))) {
                if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                    url = "http://" + url;
                }
                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        }
    };

    /**
     * 判断本地是否已经安装某游戏
     * 
     * @param context
     *            上下文
     * @param packageName
     *            游戏包名
     * @return true:已安装，false：未安装
     */
    private static boolean isInstalledGame(Context context, String packageName) {
        // Scans every installed application and returns true at the first exact package-name
        // match, otherwise false. An empty list returns false.
        List<ApplicationInfo> appinfo = context.getPackageManager().getInstalledApplications(
                PackageManager.GET_META_DATA);
        int size = appinfo.size();
        for (int i = 0; i < size; i++) {
            ApplicationInfo ai = appinfo.get(i);
            if (ai.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    private void renderNotificationPanel() {
        // Render notification
        mPanel = (Panel) findViewById(R.id.home_panel);
        final TextView panelNotification = (TextView) findViewById(R.id.home_panel_notification);

        // Selects only notes that have a due date and are not marked done, oldest due date first.
        // That sort order matters later: each month's list and the day-grouping in
        // NotificationAdapter rely on it.
        notificationCursor = getContentResolver().query(noteCP, TABLE.NOTE.PROJECTION, "duedate>0 AND checked!=1", null,
                "duedate ASC");
        notificationMap = new TreeMap<Integer, ArrayList<Note>>();

        for (int i = 0; i < notificationCursor.getCount(); i++) {
            notificationCursor.moveToPosition(i);
            // Each note's month key is computed from its due date. As a worked example, getYear
            // 124 with getMonth 2 gives key 12402, which sorts below every key whose getYear is
            // 125.
            Date duedate = new Date(notificationCursor.getLong(notificationCursor.getColumnIndex("duedate")));
            // Key is years since 1900 times 100 plus the zero-based month, so keys sort by month.
            int key = duedate.getYear() * 100 + duedate.getMonth();

            // Get category for this note
            Cursor c = getContentResolver().query(categoryCP, TABLE.CATEGORY.PROJECTION,
                    "_id=" + notificationCursor.getInt(notificationCursor.getColumnIndex("category_id")), null, null);
            // Each note costs one extra category query by its category_id. The Category bean is
            // built from the first row of that result.
            c.moveToFirst();

            // A month's list is created when the first note of that month is seen.
            if (!notificationMap.containsKey(key)) {
                notificationMap.put(key, new ArrayList<Note>());
            }
            Console.log(i + ":Added:" + notificationMap.toString());
            // The Note is built from the notification cursor's current row plus its Category.
            notificationMap.get(key).add(new Note(notificationCursor, new Category(c)));
            // The per-note category cursor is closed once the Category has been built from it.
            c.close();
        }

        // The badge shows the total number of open notes that have due dates, across all months.
        panelNotification.setText(Integer.toString(notificationCursor.getCount()));
        // Closed after the loop, because every Note has already been built from its row.
        notificationCursor.close();

        // The count badge is hidden while the panel is open and shown again when it closes.
        mPanel.setOnPanelListener(new OnPanelListener() {
            public void onPanelOpened(Panel panel) {
                panelNotification.setVisibility(View.GONE);
            }

            public void onPanelClosed(Panel panel) {
                panelNotification.setVisibility(View.VISIBLE);
            }
        });

        // A fresh adapter on each render replaces the previous one, so stale sections never
        // remain.
        notificationAdapter = new GroupListAdapter(this);

        for (int key : notificationMap.keySet()) {
            ArrayList<Note> notes = notificationMap.get(key);

            // Because notes arrive sorted ascending, the first note of a month is its earliest.
            // Any note of that month would yield the same header.
            Date duedate = new Date(notes.get(0).getDueDate());
            // getYear() counts from 1900.
            String datename = new StringBuilder(Integer.toString(duedate.getYear() + 1900))
                    .append(getString(R.string.year)).append(CalendarUtils.getChineseMonth(duedate.getMonth()))
                    .toString();
            // Each month becomes one section, with the year, the year string and the month name as
            // the title, and its notes in a NotificationAdapter.
            notificationAdapter.addSection(datename, new NotificationAdapter(this, notes));
            Console.log("" + key);
            Console.log(notes.toString());
        }

        notificationList.setAdapter(notificationAdapter);
        notificationList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast depends on GroupListAdapter.getItem returning the Note at that flat
                // position.
                Note note = (Note) notificationAdapter.getItem(position);
                Intent intent = new Intent(Home.this, NoteEdit.class);
                Bundle bundle = new Bundle();
                // The note is passed to NoteEdit serialized under the "note" key.
                bundle.putSerializable("note", note);
                intent.putExtras(bundle);
                Home.this.startActivity(intent);
            }
        });
    }

    /**
     * Binds categoryCursor rows to category_row views, each showing a themed background, an icon,
     * a name and that category's note count.
     */
    private class CategoryAdapter extends CursorAdapter {

        private boolean isFirst = true;

        public CategoryAdapter() {
            super(Home.this, categoryCursor);
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public Object getItem(int position) {
            return super.getItem(position);
        }

        /**
         * Each bound row runs its own query for the notes whose category_id matches the row's _id.
         * Only that cursor's count is used.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Get the note number from every folder
            Cursor cursorCategoryNote = getContentResolver().query(noteCP, TABLE.NOTE.PROJECTION,
                    "category_id=" + cursor.getInt(cursor.getColumnIndex("_id")), null, null);

            // Get widgets
            ImageView rowIcon = (ImageView) view.findViewById(R.id.category_row_icon);
            TextView rowName = (TextView) view.findViewById(R.id.category_row_name);
            TextView rowNumber = (TextView) view.findViewById(R.id.category_row_number);
            RelativeLayout rowLayout = (RelativeLayout) view.findViewById(R.id.category_row_layout);

            // Render drawable
            StateListDrawable drawables = new StateListDrawable();
            // A StateListDrawable uses the first state that matches, so the pressed "02" image
            // must be added before the empty-state "01" default. The default matches every state
            // and would hide the pressed image if added first. With a background value of x, the
            // files are folders/x02.png and folders/x01.png.
            drawables.addState(new int[] { android.R.attr.state_pressed }, ThemeHelper.getDrawable(context,
                    "folders/" + cursor.getString(cursor.getColumnIndex("background")) + "02.png"));
            drawables.addState(new int[] {}, ThemeHelper.getDrawable(context,
                    "folders/" + cursor.getString(cursor.getColumnIndex("background")) + "01.png"));
            rowLayout.setBackgroundDrawable(drawables);

            // Render icon
            rowIcon.setImageDrawable(ThemeHelper.getDrawable(context,
                    "folders/" + cursor.getString(cursor.getColumnIndex("icon")) + ".png"));

            // Render name
            rowName.setText(cursor.getString(cursor.getColumnIndex("name")));

            // Render note number
            rowNumber.setText(Integer.toString(cursorCategoryNote.getCount()));
            // The count cursor is closed as soon as its count is read.
            cursorCategoryNote.close();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflates without attaching to the parent, then fills the row at once from the
            // cursor's current position.
            View v = LayoutInflater.from(context).inflate(R.layout.category_row, parent, false);
            bindView(v, context, cursor);
            return v;
        }
    }

    /**
     * A single-row adapter for notes with category_id 0. getItem returns null and getItemId
     * returns 0.
     */
    private class UncategorisedAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when there is one, and inflates category_row only when there
            // is none.
            View view = convertView;

            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.category_row, parent, false);
            }

            // Get the number of uncategorised notes
            Cursor cursorUncategorised = getContentResolver().query(noteCP, TABLE.NOTE.PROJECTION, "category_id=0", null, null);

            // Get widgets
            ImageView rowIcon = (ImageView) view.findViewById(R.id.category_row_icon);
            TextView rowName = (TextView) view.findViewById(R.id.category_row_name);
            TextView rowNumber = (TextView) view.findViewById(R.id.category_row_number);
            // The layout's two-argument setBackgroundDrawable gets the "01" image first and the
            // "02" image second.
            ChangeableRelativeLayout rowLayout = (ChangeableRelativeLayout) view.findViewById(R.id.category_row_layout);

            // Uses index 0 of both the background list and the icon list, so both lists must be
            // non-empty.
            ArrayList<String> backgrounds = ThemeHelper.getBackgrounds(Home.this);

            // Render drawable
            rowLayout.setBackgroundDrawable(ThemeHelper.getDrawable(Home.this,
                    "folders/" + backgrounds.get(0) + "01.png"),
                    ThemeHelper.getDrawable(Home.this, "folders/" + backgrounds.get(0) + "02.png"));

            // Render icon
            rowIcon.setImageDrawable(ThemeHelper.getDrawable(Home.this,
                    "folders/" + ThemeHelper.getIcons(Home.this).get(0) + ".png"));

            // Render name
            rowName.setText(getString(R.string.uncategorised));

            // Render note number
            rowNumber.setText(Integer.toString(cursorUncategorised.getCount()));
            cursorUncategorised.close();

            return view;
        }
    }

    /**
     * Renders one month's notes as notification rows. mNotes is the same list given to the
     * superclass, and getView reads neighbours from it by position.
     */
    private class NotificationAdapter extends ArrayAdapter<Note> {
        private ArrayList<Note> mNotes;

        public NotificationAdapter(Context context, ArrayList<Note> objects) {
            super(context, 0, objects);
            mNotes = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // The note for this position. It is final because the checkbox dialog's listeners use
            // it after getView returns.
            final Note note = mNotes.get(position);

            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.notification_row, parent, false);
            }

            // Get widgets
            TextView textName = (TextView) row.findViewById(R.id.notification_row_name);
            TextView textMonth = (TextView) row.findViewById(R.id.notification_row_date_month);
            TextView textDay = (TextView) row.findViewById(R.id.notification_row_date_day);
            TextView textTime = (TextView) row.findViewById(R.id.notification_row_time);
            TextView textDifference = (TextView) row.findViewById(R.id.notification_row_difference_duedate);

            ImageView iconDuedate = (ImageView) row.findViewById(R.id.notification_row_icon_duedate);
            RelativeLayout layoutSplitter = (RelativeLayout) row.findViewById(R.id.notification_row_splitter);
            final CheckBox checkboxIsDone = (CheckBox) row.findViewById(R.id.notification_row_checkbox_isdone);

            // Importance
            RatingBar ratingImportance = (RatingBar) row.findViewById(R.id.note_edit_importance_two);
            // The stars are visible only when importance is above 1. At 1 or less the bar is
            // INVISIBLE, so it still takes up its space.
            ratingImportance.setRating(note.getImportance());
            ratingImportance.setVisibility(View.VISIBLE);
            if (note.getImportance() <= 1) {
                ratingImportance.setVisibility(View.INVISIBLE);
            }

            // Has attached
            ImageView imageClip = (ImageView) row.findViewById(R.id.note_row_pack);
            // The clip icon is shown when the note has any photo, a location, any contact or any
            // tag. Null and empty lists both count as none.
            imageClip.setVisibility(View.VISIBLE);
            if ((note.getPhotos() == null || note.getPhotos().size() == 0) && note.getLocation() == null
                    && (note.getContacts() == null || note.getContacts().size() == 0)
                    && (note.getTags() == null || note.getTags().size() == 0)) {
                imageClip.setVisibility(View.INVISIBLE);
            }

            // Choose background
            layoutSplitter.setBackgroundDrawable(ThemeHelper.getDrawable(Home.this, "folders/"
                    + note.getCategory().getBackground() + "04.png"));

            // Render row
            Date duedate = new Date(note.getDueDate());
            textName.setText(note.getName());
            textMonth.setText(CalendarUtils.getChineseMonth(duedate.getMonth()));
            textDay.setText(Integer.toString(duedate.getDate()));
            // The time text is always cleared.
            textTime.setText("");

            Date now = new Date(System.currentTimeMillis());

            // by default
            iconDuedate.setImageResource(R.drawable.icon_clock);
            // Rows are recycled, so the icon, colour and date visibility are reset to their
            // defaults on every bind before the cases below change them.
            textDifference.setTextColor(getResources().getColor(R.color.grey));

            textMonth.setVisibility(View.VISIBLE);
            textDay.setVisibility(View.VISIBLE);

            // At position 0, get(-1) throws and the catch leaves the date visible, so the first
            // row of each month always shows its month and day. A later row hides them when it
            // falls on the same calendar day as the row before it. That grouping relies on the
            // ascending sort.
            try {
                Note prevNote = mNotes.get(position - 1);
                Date prevNoteDuedate = new Date(prevNote.getDueDate());

                if (duedate.getYear() == prevNoteDuedate.getYear()
                        && duedate.getMonth() == prevNoteDuedate.getMonth()
                        && duedate.getDate() == prevNoteDuedate.getDate()) {
                    textMonth.setVisibility(View.INVISIBLE);
                    textDay.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
            }

            // A due time already past shows the expired text in red. Otherwise, a due time later
            // on the same calendar day shows "today". Any later date shows a day count.
            if (duedate.before(now)) {
                iconDuedate.setImageResource(R.drawable.icon_due);
                textDifference.setText(getString(R.string.expire));
                textDifference.setTextColor(getResources().getColor(R.color.red));
            } else if (duedate.getYear() == now.getYear() && duedate.getMonth() == now.getMonth()
                    && duedate.getDate() == now.getDate()) {
                textDifference.setText(getString(R.string.today));
            } else {
                // The integer division truncates and the + 1 counts the due day itself.
                long dayDiff = (duedate.getTime() - now.getTime()) / DateUtils.DAY_IN_MILLIS + 1;
                // As a worked example, with now at 23:00 and the note due at 01:00 the next day,
                // the difference is 2 hours. Dividing gives 0, plus 1 makes 1 day. With the note
                // due 36 hours ahead, 1 plus 1 makes 2 days.
                textDifference.setText(new StringBuilder(Long.toString(dayDiff)).append(getString(R.string.day))
                        .toString());
            }

            // Checking the box asks for confirmation. Confirm stores checked=1 for this note's _id
            // and rebuilds the panel, which drops the note because the query excludes checked=1.
            // Cancel unticks the box, and that re-fires this listener with false, which does
            // nothing.
            checkboxIsDone.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
                        builder.setMessage(getString(R.string.notice_confirm_donetask));
                        builder.setCancelable(false);

                        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ContentValues cv = new ContentValues();
                                cv.put("checked", 1);
                                getContentResolver().update(noteCP, cv, "_id=" + note.getId(), null);
                                dialog.dismiss();
                                renderNotificationPanel();
                            }
                        });

                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                checkboxIsDone.setChecked(false);
                            }
                        });

                        Dialog dialog = builder.create();
                        dialog.show();
                    }
                }
            });

            return row;
        }
    }

    private OnClickListener onClickEventListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each case starts another screen, except home_ad_close, which hides the ad layout.
            // Views with any other id are ignored.
            switch (v.getId()) {
            case R.id.home_btn_all: {
                // The "all" button opens NoteList with no category extra, unlike a category row
                // click.
                Intent intent = new Intent(Home.this, NoteList.class);
                startActivity(intent);
                break;
            }

            case R.id.home_btn_folder: {
                Intent intent = new Intent(Home.this, CategoryManagement.class);
                startActivity(intent);
                break;
            }

            case R.id.home_btn_config: {
                Intent intent = new Intent(Home.this, Config.class);
                startActivity(intent);
                break;
            }

            case R.id.home_btn_sync: {
                Intent intent = new Intent(Home.this, Sync.class);
                startActivity(intent);
                break;
            }

            // 关闭广告
            case R.id.home_ad_close: {
                findViewById(R.id.home_ad_layout).setVisibility(View.GONE);
                break;
            }

            case R.id.home_btn_add: {
                Intent intent = new Intent(Home.this, NoteEdit.class);
                startActivity(intent);
                break;
            }
            }
        }
    };

    private OnItemClickListener categoryOnItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // CursorAdapter.getItem returns the cursor moved to that position, so Category is
            // built from the clicked row. It is passed to NoteList under the "category" key.
            Category category = new Category((Cursor) categoryList.getAdapter().getItem(position));

            Bundle bundle = new Bundle();
            bundle.putSerializable("category", category);

            Intent intent = new Intent(Home.this, NoteList.class);
            intent.putExtras(bundle);

            startActivity(intent);
        }

    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back first closes the panel if it is open. Otherwise it asks, in a non-cancelable
        // dialog, whether to exit, and only confirm calls finish. Returning true for Back stops
        // the default behaviour from closing the activity. Other keys go to the superclass.
        if (KeyEvent.KEYCODE_BACK == keyCode && mPanel.isOpen()) {
            mPanel.setOpen(false, false);
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).setInverseBackgroundForced(true).setTitle(null)
                    .setMessage(getString(R.string.public_confirm_exit_app)).setCancelable(false)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).create();
            alertDialog.show();
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

}
