/*
 * Backs up the logged-in player's local categories and notes to a server, and restores them from
 * it, each on a worker thread behind a shared progress dialog. A backup first posts only the uuid
 * and update time of every row. The server replies with comma-separated uuids it wants, and only
 * those rows are then sent in full, followed by the photo files queued while the notes were built.
 * A restore posts the account, then upserts each returned category by name and each note by uuid
 * through the content provider, downloading note photos along the way. Results reach the caller as
 * the MESSAGE_* codes on its optional Handler.
 */
package com.talvetro.notebook.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.talvetro.gamecenter.resource.Player;
import com.talvetro.notebook.AccountManagerActivity;
import com.talvetro.notebook.R;
import com.talvetro.notebook.beans.Category;
import com.talvetro.notebook.beans.Note;
import com.talvetro.notebook.exceptions.NotBoundMobileException;
import com.talvetro.notebook.exceptions.NotLoggedInException;
import com.talvetro.notebook.gadgets.Photo;
import com.talvetro.notebook.providers.DatabaseProvider;
import com.talvetro.notebook.utils.Console;
import com.talvetro.notebook.utils.NetUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class SyncHelper {
    /**
     * Values of Message.what sent to the caller's Handler when one is given: backup paths send
     * 1001 or 1002, and restore paths send 1003 or 1004.
     */
    public static final int MESSAGE_BACKUP_SUCCEED = 1001;
    public static final int MESSAGE_BACKUP_FAIL = 1002;
    public static final int MESSAGE_RESTORE_SUCCEED = 1003;
    public static final int MESSAGE_RESTORE_FAIL = 1004;

    /**
     * Shared by backup and restore, so it holds only the most recently shown dialog; dialogHandler
     * dismisses whatever it refers to at that moment.
     */
    private static ProgressDialog dialog;
    /**
     * Filled while the full note list is built in getNoteList(Activity, String), and read by
     * ThreadBackup after the data post. ThreadBackup empties it before each build.
     */
    private static ArrayList<UploadPhotoTask> photoQueue = new ArrayList<UploadPhotoTask>();


    /**
     * Shows the dialog before the login check, so each early return must dismiss it through
     * dialogHandler. A player without a bound mobile number gets no toast but a non-cancelable
     * prompt whose confirm button opens AccountManagerActivity. Only after a successful lookup
     * does the work move to ThreadBackup.
     */
    public static void backup(final Activity activity, final Handler handler) {
        LoginHelper loginHelper = LoginHelper.getInstance();

        dialog = ProgressDialog.show(activity, "", activity
                .getString(R.string.dialog_loading), true);
        dialog.show();

        Player player;
        try {
            player = loginHelper.getLoggedUser(activity);
        } catch (NotLoggedInException e) {
            MessageHelper.toast(activity, activity.getString(R.string.toast_not_logged_in));
            // The caller's handler is optional, and every report to it is guarded by a null check.
            if (handler != null) {
                handler.sendEmptyMessage(MESSAGE_BACKUP_FAIL);
            }
            dialogHandler.sendEmptyMessage(0);
            return;
        } catch (NotBoundMobileException e) {
            if (handler != null) {
                handler.sendEmptyMessage(MESSAGE_BACKUP_FAIL);
            }
            dialogHandler.sendEmptyMessage(0);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.notice_bind_mobileno));
            builder.setCancelable(false);
            builder.setPositiveButton(activity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.startActivity(new Intent(activity, AccountManagerActivity.class));
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
            return;
        }

        new ThreadBackup(activity, player, handler).start();
    }

    /**
     * Unlike backup, the login lookup comes before the dialog, so a failed lookup has nothing to
     * dismiss. Any exception from the lookup, including a missing mobile binding, is reported with
     * the not-logged-in toast and MESSAGE_RESTORE_FAIL.
     */
    public static void restore(final Activity activity, final Handler handler) {
        LoginHelper loginHelper = LoginHelper.getInstance();

        Player player;
        try {
            player = loginHelper.getLoggedUser(activity);
        } catch (Exception e1) {
            MessageHelper.toast(activity, activity.getString(R.string.toast_not_logged_in));
            if (handler != null) {
                handler.sendEmptyMessage(MESSAGE_RESTORE_FAIL);
            }
            return;
        }

        dialog = ProgressDialog.show(activity, "", activity
                .getString(R.string.dialog_loading), true);
        dialog.show();

        new ThreadRestore(activity, player, handler).start();
    }

    /**
     * Asks the server for everything stored under the player's account by posting {"account": id}
     * as the single form field "json". JSONValue.parse yields null for a reply it cannot parse,
     * which ThreadRestore treats as failure.
     */
    private static JSONObject checkRestore(Activity activity, Player player) throws IOException {
        JSONObject params = new JSONObject();

        params.put("account", player.id);

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("json", params.toJSONString());

        String result = NetUtils.doHttpPost(activity.getString(R.string.server_restore_check_element), data);

        Console.poke("response:" + result);

        return (JSONObject) JSONValue.parse(result);
    }

    /**
     * Sends a summary of every local category and note, as uuid plus updated time under "id" and
     * "lastest_update", so the server can name the rows it needs in full. ThreadBackup reads the
     * reply as comma-separated uuid strings under "category" and "note".
     */
    private static JSONObject checkBackup(Activity activity, Player player) throws IOException {
        JSONArray categories = getCategoryList(activity);
        JSONArray notes = getNoteList(activity);
        JSONObject params = new JSONObject();
        params.put("account", player.id);
        params.put("category", categories);
        params.put("note", notes);

        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("json", params.toJSONString());

        String result = NetUtils.doHttpPost(activity.getString(R.string.server_backup_check_element),
                paramMap);

        Console.poke(result);

        return (JSONObject) JSONValue.parse(result);
    }

    /**
     * Runs the two-round backup off the calling thread: the summary check, then a full post of the
     * requested rows, then the queued photos. Each return path dismisses the dialog before
     * reporting to mHandler.
     */
    private static class ThreadBackup extends Thread {
        private Activity mActivity;
        private Player mUser;
        private Handler mHandler;

        public ThreadBackup(Activity activity, Player user, Handler handler) {
            super();
            mActivity = activity;
            mUser = user;
            mHandler = handler;
        }

        @Override
        public void run() {
            JSONObject needle;
            try {
                needle = checkBackup(mActivity, mUser);

            } catch (IOException e2) {
                needle = null;
            }

            // A failed check or an unparseable reply means nothing was uploaded, so it is
            // reported as failure.
            if (needle == null) {
                dialogHandler.sendEmptyMessage(0);
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MESSAGE_BACKUP_FAIL);
                }
                return;
            }

            JSONObject params = new JSONObject();

            // Must come before getNoteList(Activity, String), which appends to the static queue;
            // without clearing, photos queued by an earlier run would be uploaded again.
            photoQueue.clear();
            JSONArray categories = getCategoryList(mActivity,
                    (String) needle.get("category"));
            JSONArray notes = getNoteList(mActivity, (String) needle.get("note"));

            // When the server requests no rows, no data post is made and the run still reports
            // success.
            if (categories.size() == 0 && notes.size() == 0) {
                dialogHandler.sendEmptyMessage(0);
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MESSAGE_BACKUP_SUCCEED);
                }
                return;
            }

            // The full records go out in the same envelope as the check: account, category and
            // note under the form field "json".
            params.put("account", mUser.id);
            params.put("category", categories);
            params.put("note", notes);

            HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("json", params.toJSONString());

            // Photos are sent only after the data post returns. If that post throws, the photos
            // are skipped and failure is reported.
            int result = MESSAGE_BACKUP_SUCCEED;
            try {
                String json = NetUtils.doHttpPost(mActivity.getString(R.string.server_backup_data),
                        paramMap);
                Console.poke(json);

                // A failed photo upload is only printed and does not change result; the loop moves
                // on to the next file.
                for (int i = 0; i < photoQueue.size(); i++) {
                    UploadPhotoTask task = photoQueue.get(i);
                    try {
                        NetUtils.doHttpPost(mActivity.getString(R.string.server_backup_photo), task.getParams(), task.getFile());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = MESSAGE_BACKUP_FAIL;
            }

            dialogHandler.sendEmptyMessage(0);
            if (mHandler != null) {
                mHandler.sendEmptyMessage(result);
            }
        }
    }

    /**
     * Applies the server's restore reply, handling every category first and then the notes, so a
     * note's cat_id can match a category inserted earlier in the same run. Any exception while
     * applying ends the run with MESSAGE_RESTORE_FAIL, and rows already written stay in place.
     */
    private static class ThreadRestore extends Thread {
        private Activity mActivity;
        private Player mPlayer;
        private Handler mHandler;

        public ThreadRestore(Activity activity, Player player, Handler handler) {
            mActivity = activity;
            mPlayer = player;
            mHandler = handler;
        }

        @Override
        public void run() {
            JSONObject jsonRestore;
            try {
                jsonRestore = checkRestore(mActivity, mPlayer);
            } catch (IOException e1) {
                dialogHandler.sendEmptyMessage(0);
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MESSAGE_RESTORE_FAIL);
                }
                return;
            }
            if (jsonRestore == null) {
                dialogHandler.sendEmptyMessage(0);
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MESSAGE_RESTORE_FAIL);
                }
                return;
            }
            try {
                // Process restore categories
                JSONArray categories = (JSONArray) jsonRestore.get("category");
                JSONArray notes = (JSONArray) jsonRestore.get("note");
                for (int i = 0; i < categories.size(); i++) {
                    JSONObject categoryValues = (JSONObject) categories.get(i);
                    Console.log(categoryValues);
                    // Categories are matched by name, not uuid, so a local category with the same
                    // name takes the server's uuid, icon ("pic") and background ("color") on
                    // update.
                    Cursor categoryCursor = mActivity.getContentResolver().query(Uri.parse(DatabaseProvider.CATEGORYCP),
                            DatabaseProvider.TABLE.CATEGORY.PROJECTION, "name=?",
                            new String[] { String.valueOf((String) categoryValues.get("name")) },
                            null);
                    categoryCursor.moveToFirst();
                    ContentValues cv = new ContentValues();
                    cv.put("name", (String) categoryValues.get("name"));
                    cv.put("uuid", (String) categoryValues.get("id"));
                    cv.put("icon", (String) categoryValues.get("pic"));
                    cv.put("background", (String) categoryValues.get("color"));
                    cv.put("created_time", (String) categoryValues.get("created_time"));
                    cv.put("updated_time", (String) categoryValues.get("updated_time"));

                    // Only the row count from the name lookup decides between update and insert.
                    if (categoryCursor.getCount() > 0) {
                        // UPDATE
                        Console.log("Update");
                        mActivity.getContentResolver().update(Uri.parse(DatabaseProvider.CATEGORYCP),
                                cv, "name=?", new String[] { String.valueOf((String) categoryValues.get("name")) });
                    } else {
                        // INSERT
                        Console.log("Insert");
                        mActivity.getContentResolver().insert(Uri.parse(DatabaseProvider.CATEGORYCP), cv);
                    }
                    categoryCursor.close();
                }

                // Process restore notes
                for (int i = 0; i < notes.size(); i++) {
                    JSONObject noteValues = (JSONObject) notes.get(i);
                    Console.log(noteValues);
                    // Notes, unlike categories, are matched by uuid, through the server's "id".
                    Cursor noteCursor = mActivity.getContentResolver().query(Uri.parse(DatabaseProvider.NOTECP),
                            DatabaseProvider.TABLE.NOTE.PROJECTION, "uuid=?",
                            new String[] { String.valueOf((String) noteValues.get("id")) }, null);
                    noteCursor.moveToFirst();

                    // Resolves the server's cat_id, a category uuid, to the local _id; when no
                    // category matches, the note is stored with category_id 0.
                    Cursor categoryCursor = mActivity.getContentResolver().query(Uri.parse(DatabaseProvider.CATEGORYCP),
                            DatabaseProvider.TABLE.CATEGORY.PROJECTION, "uuid=?",
                            new String[] { String.valueOf((String) noteValues.get("cat_id")) }, null);
                    categoryCursor.moveToFirst();

                    ContentValues cv = new ContentValues();
                    cv.put("uuid", (String) noteValues.get("id"));
                    cv.put("name", (String) noteValues.get("title"));
                    cv.put("background", (String) noteValues.get("theme"));
                    cv.put("content", (String) noteValues.get("content"));
                    cv.put("textsize", (String) noteValues.get("font_size"));
                    cv.put("importance", (String) noteValues.get("important"));
                    cv.put("duedate", (String) noteValues.get("dead_line"));
                    cv.put("checked", (String) noteValues.get("finished"));

                    // Location, tags, contacts and photos are stored as JSON text, with "[]"
                    // written whenever the key is absent.
                    cv.put("pois", noteValues.get("location") == null ? "[]" : ((JSONObject) noteValues.get("location")).toJSONString());

                    cv.put("updated_time", (String) noteValues.get("lastest_update"));
                    cv.put("created_time", (String) noteValues.get("created_time"));
                    cv.put("tags", noteValues.get("tag") == null ? "[]" : ((JSONArray) noteValues.get("tag")).toJSONString());
                    cv.put("contacts", noteValues.get("contact") == null ? "[]" : ((JSONArray) noteValues.get("contact")).toJSONString());
                    cv.put("photos", noteValues.get("photo") == null ? "[]" : ((JSONArray) noteValues.get("photo")).toJSONString());

                    if (categoryCursor.getCount() > 0) {
                        Category category = new Category(categoryCursor);
                        cv.put("category_id", Integer.valueOf(category.getId()));
                    } else {
                        cv.put("category_id", Integer.valueOf(0));
                    }
                    categoryCursor.close();

                    // Download and save photos
                    try {
                        JSONArray photos = (JSONArray) noteValues.get("photo");
                        for (int j = 0; j < photos.size(); j++) {
                            String url = String.format(mActivity.getString(R.string.server_restore_photo), mPlayer.id, (String) noteValues.get("id"), (String) photos.get(j));
                            // The target path joins the note id and photo name from the reply, and
                            // isInsideDir skips any pair whose canonical path leaves the notes
                            // directory. For example, a photo name of "../../x" resolves to a
                            // sibling of notes.
                            File notesDir = new File(StorageHelper.getAbsolutePath("notes"));
                            File target = new File(StorageHelper.getAbsolutePath("notes/" + (String) noteValues.get("id") + "/" + (String) photos.get(j)));
                            try {
                                if (!isInsideDir(notesDir, target)) {
                                    continue;
                                }
                                // A download error affects only this photo; the loop continues
                                // with the next one.
                                StorageHelper.prepareDir(target.getParent());
                                NetUtils.doHttpGetToFile(url, target);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The upsert uses the uuid lookup made at the top of this iteration, before
                    // the photos were fetched.
                    if (noteCursor.getCount() > 0) {
                        mActivity.getContentResolver().update(Uri.parse(DatabaseProvider.NOTECP), cv,
                                "uuid=?", new String[] { String.valueOf((String) noteValues.get("id")) });
                    } else {
                        mActivity.getContentResolver().insert(Uri.parse(DatabaseProvider.NOTECP), cv);
                    }
                    noteCursor.close();
                }
            } catch (Exception e) {
                Console.log(Console.DEBUG, "SyncHelper");
                dialogHandler.sendEmptyMessage(0);
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MESSAGE_RESTORE_FAIL);
                }
                return;
            }
            dialogHandler.sendEmptyMessage(0);
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MESSAGE_RESTORE_SUCCEED);
            }
        }
    }

    /**
     * Canonicalising both paths resolves "..", and the added trailing separator stops a sibling
     * such as "notes2/a" from matching a base of "notes". For example, base /s/notes and target
     * /s/notes/n1/../../x give /s/x, which does not start with "/s/notes/", so the result is
     * false.
     */
    private static boolean isInsideDir(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Dismissal goes through this Handler rather than being called on the worker threads. The
     * no-arg Handler binds to the Looper of the thread that initialises SyncHelper, and the
     * message content is ignored.
     */
    private static Handler dialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (dialog != null) {
                dialog.dismiss();
            }
        };
    };

    /**
     * Builds the summary for checkBackup, with one {"id", "lastest_update"} pair per category row
     * and nothing else. managedQuery leaves the cursor's lifecycle to the activity, so the cursor
     * is not closed here.
     */
    private static JSONArray getCategoryList(Activity activity) {
        JSONArray categoriesNeedToBackup = new JSONArray();
        /*
		 * get all categories
		 */
        Cursor categoriesCursor = activity.managedQuery(
                Uri.parse(DatabaseProvider.CATEGORYCP), DatabaseProvider.TABLE.CATEGORY.PROJECTION,
                null, null, null);
        for (int i = 0; i < categoriesCursor.getCount(); i++) {
            categoriesCursor.moveToPosition(i);
            String uuid = categoriesCursor.getString(categoriesCursor.getColumnIndex("uuid"));
            long updatedTime = categoriesCursor.getLong(categoriesCursor.getColumnIndex("updated_time"));
            JSONObject category = new JSONObject();
            category.put("id", uuid);
            category.put("lastest_update", updatedTime);
            categoriesNeedToBackup.add(category);
        }
        return categoriesNeedToBackup;
    }

    /**
     * Expands the server's comma-separated uuid string into full category objects and drops uuids
     * with no local row. For example, "a,b" with only a stored locally gives one element, and null
     * or "" gives an empty array.
     */
    private static JSONArray getCategoryList(Activity activity, String needleString) {
        JSONArray needle = new JSONArray();
        if (needleString == null || needleString.equals("")) {
            return needle;
        }
        String[] categories = needleString.split(",");
        for (int i = 0; i < categories.length; i++) {
            String uuid = categories[i];
            Cursor c = activity.managedQuery(Uri.parse(DatabaseProvider.CATEGORYCP),
                    DatabaseProvider.TABLE.CATEGORY.PROJECTION, "uuid=?", new String[] { uuid }, null);
            if (c != null && c.getCount() != 0) {
                c.moveToFirst();
                Category category = new Category(c);

                JSONObject categoryValues = new JSONObject();
                categoryValues.put("id", category.getUUID());
                categoryValues.put("name", category.getName());
                categoryValues.put("color", category.getBackground());
                categoryValues.put("pic", category.getIcon());
                categoryValues.put("priority", category.getPriority());
                categoryValues.put("lastest_update", category.getUpdatedTime());
                categoryValues.put("created_time", category.getCreatedTime());
                needle.add(categoryValues);
            }
        }
        return needle;
    }

    /**
     * Builds the same uuid-and-updated-time summary as getCategoryList(Activity), but for note
     * rows.
     */
    private static JSONArray getNoteList(Activity activity) {
		/* list of all notes to backup */
        JSONArray notes = new JSONArray();

		/*
         * get all notes
		 */
        Cursor cursorNotes = activity.managedQuery(Uri.parse(DatabaseProvider.NOTECP),
                DatabaseProvider.TABLE.NOTE.PROJECTION, null, null, null);

        for (int i = 0; i < cursorNotes.getCount(); i++) {
            cursorNotes.moveToPosition(i);

            String uuid = cursorNotes.getString(cursorNotes.getColumnIndex("uuid"));
            long updated_time = cursorNotes.getLong(cursorNotes.getColumnIndex("updated_time"));

            JSONObject note = new JSONObject();
            note.put("id", uuid);
            note.put("lastest_update", updated_time);

            notes.add(note);
        }
        return notes;
    }

    /**
     * For each requested note uuid found locally, builds the full JSON record. As a side effect,
     * it appends one UploadPhotoTask per photo to photoQueue. Uuids with no local row are skipped.
     */
    private static JSONArray getNoteList(Activity activity, String needleString) {
        JSONArray needle = new JSONArray();
        if (needleString == null || needleString.equals("")) {
            return needle;
        }

        String[] notes = needleString.split(",");

        for (int i = 0; i < notes.length; i++) {
            String uuid = notes[i];

            Cursor cursornote = activity.managedQuery(Uri.parse(DatabaseProvider.NOTECP),
                    DatabaseProvider.TABLE.NOTE.PROJECTION, "uuid=?", new String[] { uuid }, null);

            if (cursornote == null || cursornote.getCount() == 0) {
                continue;
            }

            cursornote.moveToFirst();

            // The category is looked up by the note's integer category_id so the record can carry
            // the category's uuid as cat_id, the form that restore resolves back to a local id.
            Cursor categoryCursor = activity.managedQuery(Uri.parse(DatabaseProvider.CATEGORYCP),
                    DatabaseProvider.TABLE.CATEGORY.PROJECTION, "_id="
                            + cursornote.getInt(cursornote.getColumnIndex("category_id")),
                    null, null);
            categoryCursor.moveToFirst();

            Note note = new Note(cursornote, new Category(categoryCursor));

            JSONObject noteValues = new JSONObject();
            noteValues.put("id", note.getUUID());
            noteValues.put("title", note.getName());
            noteValues.put("cat_id", note.getCategory().getUUID());
            noteValues.put("theme", note.getBackground());
            noteValues.put("content", note.getContent());
            noteValues.put("font_size", note.getTextSize());
            noteValues.put("important", note.getImportance());
            noteValues.put("dead_line", note.getDueDate());
            // The finished flag goes out as 1 or 0 rather than as a boolean.
            noteValues.put("finished", note.isDone() ? 1 : 0);

            // A note without a location gets an explicit null value under "location".
            noteValues.put("location", note.getLocation() == null ? null : note.getLocation().toJSONObject());

            noteValues.put("lastest_update", note.getUpdatedTime());
            noteValues.put("created_time", note.getCreatedTime());

            JSONArray tags =  new JSONArray();
            for (int j = 0; j < note.getTags().size(); j++) {
                tags.add(note.getTags().get(j));
            }

            noteValues.put("tag", tags);

            JSONArray photos = new JSONArray();
            for (int j = 0; j < note.getPhotos().size(); j++) {
                Photo photo = note.getPhotos().get(j);
                // Only the file name goes into the record. The file itself is uploaded later from
                // photoQueue, with the note uuid and that name as its form fields.
                photos.add(photo.getPhoto().getName());

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("id", note.getUUID());
                params.put("photo", photo.getPhoto().getName());

                File file = photo.getPhoto();

                photoQueue.add(new UploadPhotoTask(params, file));
            }
            noteValues.put("photo", photos);

            JSONArray contacts = new JSONArray();
            for (int j = 0; j < note.getContacts().size(); j++) {
                contacts.add(note.getContacts().get(j).toJSONObject());
            }
            noteValues.put("contact",  contacts);

            needle.add(noteValues);
        }
        return needle;
    }

    /**
     * Pairs the form fields with the file for one photo upload, which ThreadBackup sends through
     * the three-argument doHttpPost after the data post.
     */
    private static class UploadPhotoTask {
        private HashMap<String, String> params;
        private File file;

        public UploadPhotoTask(HashMap<String, String> params, File file) {
            super();
            this.params = params;
            this.file = file;
        }

        public HashMap<String, String> getParams() {
            return params;
        }

        public void setParams(HashMap<String, String> params) {
            this.params = params;
        }

        public File getFile() {
            return file;
        }

        public void setFile(File file) {
            this.file = file;
        }
    }
}
