/*
 * Checks the main screen's start state and what the install, retry, reboot and uninstall taps lead
 * to. Each test starts from Device.setUp and may add packages or a saved installed flag. It then
 * opens the screen through StartTest.openMainScreen and settles queued work before reading button
 * state, the install button's tag and the dialogs. The tags "reboot" and "retry" on the install
 * button change what a tap on it does.
 */
package com.selrovan.googleinstaller;

import static com.selrovan.googleinstaller.StartTest.assertShown;
import static com.selrovan.googleinstaller.StartTest.dialog;
import static com.selrovan.googleinstaller.StartTest.message;
import static com.selrovan.googleinstaller.StartTest.tap;
import static com.selrovan.googleinstaller.StartTest.text;
import static com.selrovan.googleinstaller.StartTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;

import com.selrovan.googleinstaller.activity.MainActivity;
import com.selrovan.googleinstaller.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The main screen's states on start, retry, reboot and uninstall, on the rooted-device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Each entry holds a package name and a file name. The file name is also the folder and apk
     * name under /system/priv-app, and InstallTest reuses this list.
     */
    static final String[][] GOOGLE_APPS = {
            {"com.google.android.gsf.login", "GoogleLoginService"},
            {"com.android.vending", "Phonesky"},
            {"com.google.android.gsf", "GoogleServicesFramework"},
            {"com.google.android.gms", "PrebuiltGmsCore"}};

    private MainActivity activity;
    private Button install;
    private Button uninstall;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    private void open() throws Exception {
        activity = StartTest.openMainScreen().get();
        install = activity.findViewById(R.id.button_main_install);
        uninstall = activity.findViewById(R.id.button_main_uninstall);
        // settle lets the start-up checks queued as background tasks finish and post their results
        // before the assertions run.
        Device.settle();
    }

    @Test
    public void withoutSdCardTheButtonIsDisabledWithAHint() throws Exception {
        // Unmounted after Device.setUp mounted it but before opening, so the start-up check sees
        // no card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        open();
        assertFalse(install.isEnabled());
        assertEquals("未检测到SD卡", install.getText().toString());
        assertEquals(text(R.string.dialog_content_sd_error), message(dialog()));
        assertShown(install);
    }

    @Test
    public void withoutSuTheButtonIsDisabledWithTheNoRootText() throws Exception {
        // Removing the su link alone makes the device read as not rooted.
        Files.delete(Device.SU.toPath());
        open();
        assertFalse(install.isEnabled());
        assertEquals(text(R.string.button_install_noRoot), install.getText().toString());
        assertShown(install);
    }

    @Test
    public void nothingInstalledOffersInstall() throws Exception {
        open();
        assertTrue(install.isEnabled());
        // No tag means a tap installs, as opposed to the "reboot" and "retry" tags in the tests
        // below.
        assertNull(install.getTag());
        assertEquals(text(R.string.button_install), install.getText().toString());
        assertFalse(uninstall.isEnabled());
        assertShown(install);
    }

    @Test
    public void allFourInstalledOffersUninstall() throws Exception {
        installAll();
        open();
        assertFalse(install.isEnabled());
        assertEquals(text(R.string.button_installed), install.getText().toString());
        assertTrue(uninstall.isEnabled());
        assertShown(install);
    }

    @Test
    public void installedButNotRebootedIsInRebootMode() throws Exception {
        // A saved successful install alone, with no package present, is enough for reboot mode.
        PreferenceUtil.setInstalledSuccess(true);
        open();
        assertEquals("reboot", install.getTag());
        assertEquals(text(R.string.button_reboot), install.getText().toString());
        assertShown(install);
    }

    @Test
    public void retryChecksTheInstalledStateAgain() throws Exception {
        open();
        // The tag is set by hand and the packages are added after opening, so the tap, not the
        // start-up check, must be what finds them.
        install.setTag("retry");
        installAll();
        tap(install);
        Device.settle();
        assertEquals(text(R.string.button_installed), install.getText().toString());
        assertTrue(uninstall.isEnabled());
        assertShown(install);
    }

    @Test
    public void rebootModeTapRebootsThroughSu() throws Exception {
        PreferenceUtil.setInstalledSuccess(true);
        open();
        tap(install);
        Device.settle();
        assertTrue(Device.log().contains("reboot"));
    }

    @Test
    public void refusedRebootShowsTheFailDialogAndKeepsRebootMode() throws Exception {
        PreferenceUtil.setInstalledSuccess(true);
        open();
        // Root is denied only after opening, so the start-up root check still passes and only the
        // reboot request is refused.
        Device.denyRoot();
        tap(install);
        Device.settle();
        assertEquals(text(R.string.dialog_title_rebootFail), title(dialog()));
        assertEquals("您好像拒绝了授予ROOT权限", message(dialog()));
        assertEquals("reboot", install.getTag());
        assertFalse(Device.log().contains("reboot"));
        assertShown(install);
    }

    @Test
    public void uninstallRemovesSystemAppsBySuAndAsksTheSystemForUserApps() throws Exception {
        installAll();
        // Re-registers com.android.vending under /data/app, so it lacks FLAG_SYSTEM and counts as
        // a user app, while its priv-app folder from installAll stays. The other three stay system
        // apps and go through su.
        Device.installPackage("com.android.vending", "/data/app/com.android.vending-1/base.apk");
        open();
        tap(uninstall);
        tap(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        Device.settle();
        // The progress dialog is checked right after settle, while removal continues in the
        // background, hence the later waitFor on the toast.
        assertEquals("正在卸载，请稍后…", message(dialog()));
        Device.waitFor(() -> "卸载完成".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(Device.PRIV_APP, "GoogleLoginService").exists());
        assertFalse(new File(Device.PRIV_APP, "PrebuiltGmsCore").exists());
        // The user app's folder stays untouched; it is removed only through the system delete
        // screen checked next.
        assertTrue(new File(Device.PRIV_APP, "Phonesky").exists());
        Intent delete = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.android.vending", delete.getDataString());
        assertTrue(Device.log().contains("mount -o remount,rw /system"));
        assertEquals("reboot", install.getTag());
        assertShown(install);
    }

    @Test
    public void refusedUninstallShowsTheFailDialog() throws Exception {
        installAll();
        open();
        Device.denyRoot();
        tap(uninstall);
        tap(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        Device.waitFor(() -> title(dialog()).equals(text(R.string.dialog_title_uninstallFail)));
        assertEquals("您好像拒绝了授予ROOT权限，这样我是没法工作的", message(dialog()));
        assertTrue(new File(Device.PRIV_APP, "Phonesky/Phonesky.apk").exists());
        assertShown(install);
    }

    /** The four packages, each copied to /system/priv-app/Name/Name.apk. */
    static void installAll() {
        for (String[] app : GOOGLE_APPS) {
            File apk = new File(Device.PRIV_APP, app[1] + "/" + app[1] + ".apk");
            apk.getParentFile().mkdirs();
            try {
                // The content does not matter here, only that the file exists and the package is
                // registered.
                Files.write(apk.toPath(), new byte[1000]);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            Device.installPackage(app[0], apk.getPath());
        }
    }
}
