/*
 * Drives the install button end to end under Robolectric. Before each test, setUp resets the
 * device and fills target/market-test with a generated apk for each of the four packages. It then
 * starts a MarketServer on a free port and passes its URL through the market.api system property,
 * which tearDown clears. Some tests point market.api at a bare ServerSocket instead, either to
 * answer with errors or to prove nobody connects. Results are read from the button's texts and
 * tag, the dialog shown, and the files in the download folder and /system/priv-app.
 */
package com.selrovan.googleinstaller;

import static com.selrovan.googleinstaller.StartTest.assertShown;
import static com.selrovan.googleinstaller.StartTest.dialog;
import static com.selrovan.googleinstaller.StartTest.message;
import static com.selrovan.googleinstaller.StartTest.tap;
import static com.selrovan.googleinstaller.StartTest.text;
import static com.selrovan.googleinstaller.StartTest.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import com.selrovan.googleinstaller.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import market.MarketServer;

/** Install through the market stand-in or from the download folder, and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    /**
     * This path is relative to the working folder and is emptied and refilled before every test.
     */
    private final File marketFolder = new File("target/market-test");
    private MarketServer market;
    private Button install;
    /**
     * Records every text the install button takes after open, in order, so short-lived progress
     * texts can be checked after the run.
     */
    private final List<String> buttonTexts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        marketFolder.mkdirs();
        Device.clear(marketFolder.toPath());
        for (String[] app : MainScreenTest.GOOGLE_APPS) {
            File apk = new File(marketFolder, app[0] + "/" + app[1] + ".apk");
            apk.getParentFile().mkdirs();
            Files.write(apk.toPath(), apkBytes(app[1]));
        }
        // Port 0 asks the system for a free port, so the server never needs a fixed one.
        market = new MarketServer(marketFolder, 0);
        System.setProperty("market.api", market.apiUrl());
    }

    @After
    public void tearDown() {
        market.stop();
        System.clearProperty("market.api");
    }

    private static byte[] apkBytes(String name) {
        // The content depends on the name, so each package's bytes differ, while the same name
        // always gives the same bytes, so a copy can be compared with a fresh call. Example:
        // "Phonesky" gives 20008 bytes, and byte 9 is 'h' + 9, because 9 % 8 = 1.
        byte[] bytes = new byte[20000 + name.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (name.charAt(i % name.length()) + i);
        }
        return bytes;
    }

    private MainActivity open() throws Exception {
        // The text listener is attached before settle, so texts set while queued start-up work
        // finishes are recorded too.
        MainActivity activity = StartTest.openMainScreen().get();
        install = activity.findViewById(R.id.button_main_install);
        onButtonText(buttonTexts::add);
        Device.settle();
        return activity;
    }

    private void onButtonText(Consumer<String> listener) {
        install.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                listener.accept(s.toString());
            }
        });
    }

    private void assertAllCopied() throws Exception {
        for (String[] app : MainScreenTest.GOOGLE_APPS) {
            File copy = new File(Device.PRIV_APP, app[1] + "/" + app[1] + ".apk");
            // Each copy must sit at /system/priv-app/Name/Name.apk with exactly the bytes the
            // market or download folder held.
            assertArrayEquals(app[1], apkBytes(app[1]), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void installThroughTheMarketCopiesAllFourAndOffersReboot() throws Exception {
        open();
        tap(install);
        // Waiting on the reboot tag, rather than a fixed time, lets the install take as long as it
        // needs, up to waitFor's limit.
        Device.waitFor(() -> "reboot".equals(install.getTag()));
        assertTrue(buttonTexts.contains("正在寻找合适的版本…"));
        assertTrue(buttonTexts.contains("正在下载Phonesky 100%"));
        for (String[] app : MainScreenTest.GOOGLE_APPS) {
            assertTrue(new File(Device.DOWNLOAD, app[1] + ".apk").isFile());
        }
        assertAllCopied();
        assertTrue(Device.log().contains("mount -o remount,rw /system"));
        assertEquals(text(R.string.dialog_message_rebootHint), message(dialog()));
        assertShown(install);
        tap(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        Device.waitFor(() -> Device.log().contains("reboot"));
    }

    @Test
    public void downloadedPackagesAreInstalledWithoutAskingTheMarket() throws Exception {
        // This socket is bound to a free port but never accepts during the run, so any connection
        // from the app waits in its backlog for the check below.
        try (ServerSocket unused = new ServerSocket(0)) {
            System.setProperty("market.api", "http://127.0.0.1:" + unused.getLocalPort() + "/market/api");
            download();
            open();
            tap(install);
            Device.waitFor(() -> "reboot".equals(install.getTag()));
            assertAllCopied();
            // With a 100 ms timeout, a connection queued during the run is accepted at once and
            // fails the test. A timeout means the market was never asked.
            unused.setSoTimeout(100);
            try (Socket asked = unused.accept()) {
                throw new AssertionError("the market was asked");
            } catch (SocketTimeoutException expected) {
                // nobody asked
            }
        }
    }

    private void download() throws Exception {
        Device.DOWNLOAD.mkdirs();
        for (String[] app : MainScreenTest.GOOGLE_APPS) {
            Files.write(new File(Device.DOWNLOAD, app[1] + ".apk").toPath(), apkBytes(app[1]));
        }
    }

    @Test
    public void failingMarketOffersRetryWhichAsksAgain() throws Exception {
        try (ServerSocket failing = new ServerSocket(0)) {
            System.setProperty("market.api", "http://127.0.0.1:" + failing.getLocalPort() + "/market/api");
            open();
            tap(install);
            // The first request is the search. It is read fully and answered with status 500,
            // which the app must report as a failed search.
            answer500(failing);
            Device.waitFor(() -> title(dialog()).equals("寻找失败"));
            assertEquals(text(R.string.button_install), install.getText().toString());
            assertShown(install);
            // Retry must restart the search, as the search text shows. The second answer500 proves
            // a new request really arrives, since accept otherwise times out after 10 s.
            tap(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
            Device.waitFor(() -> "正在寻找合适的版本…".equals(install.getText().toString()));
            answer500(failing);
        }
    }

    private static void answer500(ServerSocket market) throws Exception {
        market.setSoTimeout(10000);
        try (Socket request = market.accept()) {
            answer500(request);
        }
    }

    /** Reads the whole request, then fails it with status 500. */
    static void answer500(Socket request) throws Exception {
        InputStream in = request.getInputStream();
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            head.append((char) in.read());
        }
        Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
        // The body is drained by its Content-Length so the client has finished sending before the
        // reply. A request without that header has no body read.
        in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
        OutputStream out = request.getOutputStream();
        out.write("HTTP/1.1 500 Server Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    @Test
    public void md5MismatchStopsTheRunAndReDownloadFetchesThatPackageAgain() throws Exception {
        open();
        File served = new File(marketFolder, "com.google.android.gsf.login/GoogleLoginService.apk");
        AtomicBoolean changed = new AtomicBoolean();
        onButtonText(text -> {
            // The market has answered with the MD5 of GoogleLoginService; what it serves first differs.
            if ("正在下载…".equals(text) && !changed.getAndSet(true)) {
                // Swaps in 500 zero bytes once, at the first downloading text, so the served file
                // no longer matches the MD5 the market gave.
                write(served, new byte[500]);
            }
        });
        tap(install);
        Device.waitFor(() -> title(dialog()).equals("下载失败"));
        Device.settle();
        // The mismatching file must be deleted, not kept, so the next run downloads it again.
        assertFalse(new File(Device.DOWNLOAD, "GoogleLoginService.apk").exists());
        assertEquals(text(R.string.button_install), install.getText().toString());
        assertShown(install);
        // The correct bytes are restored before retry, so the second download matches and the run
        // completes.
        write(served, apkBytes("GoogleLoginService"));
        tap(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        Device.waitFor(() -> "reboot".equals(install.getTag()));
        assertAllCopied();
    }

    private static void write(File file, byte[] bytes) {
        try {
            Files.write(file.toPath(), bytes);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void marketWithoutThePackagesReportsTheSearchFailed() throws Exception {
        // Empties the folder setUp filled, so the market has no package to offer.
        Device.clear(marketFolder.toPath());
        open();
        tap(install);
        Device.waitFor(() -> title(dialog()).equals("寻找失败"));
        assertEquals(text(R.string.button_install), install.getText().toString());
        assertShown(install);
    }

    @Test
    public void tooLittleFreeSpaceFailsTheInstall() throws Exception {
        download();
        // Two 4 KiB blocks are far less than the four packages of about 20 KB each, so the space
        // check fails before anything is copied.
        Device.setFreeSpace(2);
        open();
        tap(install);
        Device.waitFor(() -> title(dialog()).equals(text(R.string.dialog_title_installFail)));
        assertEquals("剩余存储空间不足，无法安装", message(dialog()));
        assertEquals(text(R.string.button_install), install.getText().toString());
        assertShown(install);
        assertFalse(new File(Device.PRIV_APP, "GoogleLoginService").exists());
    }

    @Test
    public void refusedSuFailsTheInstall() throws Exception {
        download();
        // The files are already downloaded, so the market is not involved and the failure comes
        // from su alone.
        Device.denyRoot();
        open();
        tap(install);
        Device.waitFor(() -> title(dialog()).equals(text(R.string.dialog_title_installFail)));
        assertEquals("安装失败（没有取到ROOT权限）", message(dialog()));
        assertShown(install);
    }
}
