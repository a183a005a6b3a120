/*
 * Manages the app's folder on external storage, with a tmp subfolder for temporary files, and
 * reads text and drawables from the app assets. initialize creates both folders and empties tmp.
 * If external storage is not mounted, it first shows a non-cancelable notice whose button finishes
 * the Home activity. The path helpers build on the two folder strings fixed in the static block.
 */
package com.talvetro.notebook.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.talvetro.notebook.Home;
import com.talvetro.notebook.R;
import com.talvetro.notebook.utils.Console;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public class StorageHelper {

    private static String basedir;
    private static String tmpdir;

    static {
        // Both folders are computed once when the class loads; tmpdir extends basedir, so every
        // temporary path also lies under basedir.
        basedir = Environment.getExternalStorageDirectory().getAbsolutePath()
                  + "/.idreamskynb/";

        tmpdir = basedir + "tmp/";
    };

    public static void initialize(Home home) {
        Console.poke();
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(home);
	        builder.setMessage(home.getString(R.string.notice_no_sdcard));
	        builder.setCancelable(false);
	        builder.setPositiveButton(home.getString(R.string.confirm), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	                home.finish();
	            }
            });
	        builder.show();
        }

        // The notice is shown without waiting, so these folder steps still run right away.
        prepareDir(StorageHelper.basedir);
        prepareDir(StorageHelper.tmpdir);

        // Emptying tmp here removes temporary files left over from before this start.
        cleanDir(StorageHelper.tmpdir);
    }

    public static void prepareDir(String path) {
        Console.poke(path);

        File dir = new File(path);
        if (!dir.exists()) { 
            dir.mkdirs();
        }
    }

    public static void cleanDir(String path) {
        Console.poke(path);

        File dir = new File(path);
        // Only direct children are deleted, and a child directory that still has contents stays,
        // since File.delete fails on non-empty directories.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                try {
                    new File(dir, children[i]).delete();
                } catch (Exception e) {
                }
            }

            return;
        }
    }

    public static String getAbsolutePath(String relativePath) {
        // basedir already ends with "/".
        return StorageHelper.basedir + relativePath;
    }

    public static String getAssetFileContent(Context context, String res) {
        String filecontent = null;

        // The stream is closed by try-with-resources, and on IOException the method returns null
        // instead of throwing.
        try (InputStream is = context.getAssets().open(res)) {
            filecontent = IOUtils.toString(is);
        } catch (IOException e) {
        }

        return filecontent;
    }

	public static Drawable getAssetDrawable(Context context, String res) {
		InputStream ims = null;
		Drawable drawable = null;
		try {
			ims = context.getAssets().open(res);
			// Returns null when the asset cannot be opened; closeQuietly in finally closes the
			// stream either way.
			drawable = Drawable.createFromStream(ims, null);
		} catch (IOException e) {
		} finally {
			IOUtils.closeQuietly(ims);
		}
		
		return drawable;
	}

    public static String getTemporaryFilePath(String extname) {
        // The extension is passed without its dot: "jpg" gives tmpdir, then a random UUID, then
        // ".jpg".
        return tmpdir + UUID.randomUUID().toString() + "." + extname;
    }
    
    public static boolean isTemporaryFile (String file) {
    	// Any path containing the tmp folder string counts, which matches every path from
    	// getTemporaryFilePath.
    	return file.contains(tmpdir);
    }

    /**
     * Children are removed before their parent, since a directory must be empty to delete.
     */
    public static void deltree(File file) {
        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                deltree(new File(file, children[i]));
            }
        }

        // Delete failures are ignored, so the tree may be only partly removed without any signal
        // to the caller.
        try {
            file.delete();
        } catch (Exception e) {
        }
    }
}
