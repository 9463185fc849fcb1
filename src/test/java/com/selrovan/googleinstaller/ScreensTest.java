/*
 * Checks the main screen's other buttons under Robolectric. Help and disclaimer must each open a
 * text screen whose content equals its asset. Share must either start a send intent or show a
 * toast when no app accepts text. Destroying the screen during a market search must leave the
 * search text unchanged. setUp opens the main screen before each test, and tearDown clears any
 * market.api a test set.
 */
package com.selrovan.googleinstaller;

import static com.selrovan.googleinstaller.StartTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Button;
import android.widget.TextView;

import com.selrovan.googleinstaller.activity.DisclaimerActivity;
import com.selrovan.googleinstaller.activity.HelpActivity;
import com.selrovan.googleinstaller.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Help, disclaimer and share from the main screen, and leaving it while the market is asked. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        // The controller is kept, not only the activity, so a test can drive the activity through
        // pause, stop and destroy.
        main = StartTest.openMainScreen();
        Device.settle();
    }

    @After
    public void tearDown() {
        System.clearProperty("market.api");
    }

    @Test
    public void helpShowsItsTextAndTheTitleClosesIt() throws Exception {
        assertTextScreen(R.id.button_main_help, HelpActivity.class, "help.txt");
    }

    @Test
    public void disclaimerShowsItsTextAndTheTitleClosesIt() throws Exception {
        assertTextScreen(R.id.button_main_disclaimer, DisclaimerActivity.class, "disclaimer.txt");
    }

    private void assertTextScreen(int buttonId, Class<? extends Activity> screen, String asset) throws Exception {
        tap(main.get().findViewById(buttonId));
        // Robolectric records the intent instead of starting the activity, so the screen is built
        // here from that same intent.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        String expected;
        // The expected text is the asset read as UTF-8, so this passes only where the activity's
        // default-charset read decodes it the same way.
        try (InputStream in = activity.getAssets().open(asset)) {
            expected = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals(expected, ((TextView) activity.findViewById(R.id.text_content)).getText().toString());
        tap(activity.findViewById(R.id.text_title));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareWithoutAnAppThatTakesTextShowsAToast() {
        // No activity accepts ACTION_SEND in this test, so the share finds no app.
        tap(main.get().findViewById(R.id.button_main_share));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_notFoundShareApp), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareStartsTheSendIntentWhereAnAppTakesIt() throws Exception {
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");
        // Registers an activity that accepts ACTION_SEND with text/plain, so the share intent
        // resolves to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(chat, filter);
        tap(main.get().findViewById(R.id.button_main_share));
        Intent share = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.get().getString(R.string.text_shareContent), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void leavingTheMainScreenCancelsTheMarketRequest() throws Exception {
        // A bare socket that accepts the connection but answers only when the test chooses, which
        // holds the request open while the screen is destroyed.
        try (ServerSocket market = new ServerSocket(0)) {
            System.setProperty("market.api", "http://127.0.0.1:" + market.getLocalPort() + "/market/api");
            Button install = main.get().findViewById(R.id.button_main_install);
            tap(install);
            assertEquals("正在寻找合适的版本…", install.getText().toString());
            try (Socket request = market.accept()) {
                // Destroys the screen while the request is in flight, before any answer arrives.
                main.pause().stop().destroy();
                // The market now fails the request; a cancelled request reports nothing.
                InstallTest.answer500(request);
            }
            // For one second of real time waitFor also keeps running the looper, which gives a
            // late result the chance to change the text; the text must stay the same.
            long end = System.currentTimeMillis() + 1000;
            Device.waitFor(() -> System.currentTimeMillis() > end);
            assertEquals("正在寻找合适的版本…", install.getText().toString());
        }
    }
}
