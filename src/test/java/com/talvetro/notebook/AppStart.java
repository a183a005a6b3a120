/*
 * Starts the four servers from the stubs package and marks external storage as mounted. It then
 * launches whichever activity the manifest declares as launcher and prints the text that is
 * visible on screen. The main looper is idled between short sleeps, so that replies arriving on
 * background threads are delivered before the dump. print then walks the decor view of the
 * activity, and of each dialog still showing, depth first.
 */
package com.talvetro.notebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.AdServer;
import stubs.BackupServer;
import stubs.SignInServer;
import stubs.WeiboServer;

/**
 * The app's start command (not part of the test suite: the name doesn't end in Test):
 *   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * starts the stand-in servers, launches the manifest's launcher activity the way the host does,
 * and prints the texts of the visible views, screen first, then any dialog over it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        SignInServer.start();
        BackupServer.start();
        AdServer.start();
        WeiboServer.start();
        // External storage is set to mounted before the activity is built, so any check made
        // during setup already sees a mounted card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The class is taken from the package manager's launch intent rather than named here, so
        // this follows the manifest. The intent is null when no launcher is declared, and the next
        // line would then throw.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the activity through create, start and resume and makes its window visible,
        // so its views can report isShown as true.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // let the answers of the servers arrive
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("== " + launcher.getSimpleName() + " ==");
        print(activity.getWindow().getDecorView());
        // getShownDialogs lists every dialog that was ever shown, so isShowing leaves out the ones
        // already dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog ==");
                print(dialog.getWindow().getDecorView());
            }
        }
    }

    /**
     * An unshown view is skipped together with its whole subtree, and empty text views print
     * nothing. Children are visited in index order, which gives a depth-first listing.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
