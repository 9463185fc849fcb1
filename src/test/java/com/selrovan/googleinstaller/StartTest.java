/*
 * Checks that the launcher's start reaches the main screen, and holds helpers the other tests
 * share for opening it and reading its dialogs. launch() finds the launcher activity through the
 * package manager's launch intent and runs it through setup(). openMainScreen() takes the intent
 * that activity started next and builds MainActivity from it, so every call runs the start again.
 * Device.setUp() runs before each test here, and the other tests that use these helpers call it
 * first too.
 */
package com.selrovan.googleinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.selrovan.googleinstaller.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    /** The launcher starts the splash, which makes the download folder and opens the main screen. */
    @Test
    public void launcherOpensMainScreenWithDownloadFolder() throws Exception {
        ActivityController<? extends Activity> splash = launch();
        assertTrue(splash.get().isFinishing());
        assertTrue(new File("/sdcard/GoogleInstaller").isDirectory());
        assertTrue(Device.DOWNLOAD.isDirectory());
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // intent can be read once; when nothing was started it is null.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The main screen, opened by the splash that the launcher starts. */
    public static ActivityController<MainActivity> openMainScreen() throws ClassNotFoundException {
        Intent main = shadowOf(launch().get()).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    /** Once the screen's animations have ended, the view is shown to the user. */
    static void assertShown(View view) {
        Device.endAnimations();
        assertTrue("not shown: " + view, view.isShown());
    }

    /** Taps the view as a user can: only where it is shown. */
    static void tap(View view) {
        // Fails rather than clicking when the view is hidden, since performClick would fire the
        // listener anyway.
        assertShown(view);
        view.performClick();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog dialog) {
        // Gives an empty string for no dialog and "null" for a dialog with no title; message has
        // no null check, so callers must pass a dialog.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Starts the activity that the manifest names as launcher, as a phone's launcher does. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // Null when the manifest names no launcher activity, which ends the call with a
        // NullPointerException on the next line.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, launch).setup();
    }
}
