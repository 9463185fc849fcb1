/*
 * Tests ZipUtils.unZip directly and through MainActivity.unZipPrebuilt, on zips that zip() writes
 * to the download folder's PrebuiltGmsCore.zip. Each .apk entry holds APK and every other entry
 * holds SO, so extracted files are checked byte for byte against those arrays. Progress comes as
 * Handler messages on the main looper, so the tests wait on it with Device.waitFor. An extract
 * that fails throws ZipException at once and also reports ERROR.
 */
package com.selrovan.googleinstaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;

import com.selrovan.googleinstaller.activity.MainActivity;
import com.selrovan.googleinstaller.utils.FileUtils;
import com.selrovan.googleinstaller.utils.ZipUtils;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The PrebuiltGmsCore zip of API 21 and 22, unpacked where InstallTask reads it. */
@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {
    private static final byte[] APK = new byte[300000];
    private static final byte[] SO = "native code".getBytes();

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        // A fixed seed gives the same 300000 random bytes on every run; random bytes compress
        // poorly, so the entry stays about that large.
        new java.util.Random(7).nextBytes(APK);
    }

    private static File zip(String... entries) throws Exception {
        // Always the same path, so each call replaces the zip written by the one before.
        File zip = new File(FileUtils.getDownloadPath("PrebuiltGmsCore.zip"));
        zip.getParentFile().mkdirs();
        // Closing the stream writes the zip's central directory; the archive can't be read before
        // that.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.endsWith(".apk") ? APK : SO);
            }
        }
        return zip;
    }

    @Test
    public void mainScreenUnpacksThePrebuiltZipWithProgressOnTheButton() throws Exception {
        MainActivity activity = StartTest.openMainScreen().get();
        Button install = activity.findViewById(R.id.button_main_install);
        File zip = zip("PrebuiltGmsCore/PrebuiltGmsCore.apk", "PrebuiltGmsCore/lib/arm/x.so");
        activity.unZipPrebuilt(zip);
        // Waits until the install button shows the completion text.
        Device.waitFor(() -> "解压完成".equals(install.getText().toString()));
        assertArrayEquals(APK, Files.readAllBytes(new File(Device.DOWNLOAD, "PrebuiltGmsCore/PrebuiltGmsCore.apk").toPath()));
        assertEquals(1, FileUtils.getFileList(Device.DOWNLOAD + "/PrebuiltGmsCore/lib/arm/").size());
        // unZipPrebuilt keeps the source zip, unlike unZip called with true as its fourth argument
        // below.
        assertTrue(zip.exists());
    }

    @Test
    public void progressEndsWithCompletedAndTheSourceIsDeletedWhenAsked() throws Exception {
        File zip = zip("PrebuiltGmsCore/PrebuiltGmsCore.apk", "PrebuiltGmsCore/lib/arm/x.so");
        List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message once handleMessage returns, so a copy is kept
                // instead of msg itself.
                Message copy = Message.obtain(msg);
                messages.add(copy);
            }
        };
        ZipUtils.unZip(zip, FileUtils.getDownloadPath("root"), handler, true, "");
        // The messages are expected as START first, HANDLING at PERCENT 100 next to last and
        // COMPLETED last; the source is deleted because the fourth argument is true.
        Device.waitFor(() -> !zip.exists() && !messages.isEmpty()
                && messages.get(messages.size() - 1).what == ZipUtils.CompressStatus.COMPLETED);
        assertEquals(ZipUtils.CompressStatus.START, messages.get(0).what);
        Message last = messages.get(messages.size() - 2);
        assertEquals(ZipUtils.CompressStatus.HANDLING, last.what);
        assertEquals(100, last.getData().getInt(ZipUtils.CompressStatus.PERCENT));
        assertArrayEquals(SO, Files.readAllBytes(new File(Device.DOWNLOAD, "PrebuiltGmsCore/lib/arm/x.so").toPath()));
    }

    @Test
    public void withoutAHandlerTheSourceIsDeletedOnceTheExtractHasEnded() throws Exception {
        File zip = zip("PrebuiltGmsCore/PrebuiltGmsCore.apk", "PrebuiltGmsCore/lib/arm/x.so", "PrebuiltGmsCore/lib/arm/y.so");
        // With a null handler the zip must be gone as soon as unZip returns, so nothing is
        // awaited.
        ZipUtils.unZip(zip, FileUtils.getDownloadPath("root"), null, true, "");
        assertFalse(zip.exists());
        assertArrayEquals(APK, Files.readAllBytes(new File(Device.DOWNLOAD, "PrebuiltGmsCore/PrebuiltGmsCore.apk").toPath()));
        assertArrayEquals(SO, Files.readAllBytes(new File(Device.DOWNLOAD, "PrebuiltGmsCore/lib/arm/y.so").toPath()));
    }

    @Test
    public void aWrongPasswordEndsTheProgressWithError() throws Exception {
        File apk = new File(Device.DOWNLOAD, "PrebuiltGmsCore.apk");
        apk.getParentFile().mkdirs();
        // zip4j's addFile reads from disk, so the APK bytes are written to a file first.
        Files.write(apk.toPath(), APK);
        File zip = new File(FileUtils.getDownloadPath("PrebuiltGmsCore.zip"));
        ZipParameters parameters = new ZipParameters();
        // Standard zip encryption with the password right, while the extract below is given wrong.
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        parameters.setPassword("right");
        new ZipFile(zip).addFile(apk, parameters);
        List<Integer> codes = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                codes.add(msg.what);
            }
        };
        try {
            // The wrong password throws ZipException from the call itself, while ERROR and the
            // source's deletion are still awaited afterwards.
            ZipUtils.unZip(zip, Device.DOWNLOAD + "/out", handler, true, "wrong");
            fail("the zip was unpacked");
        } catch (ZipException expected) {
            // the extract failed
        }
        Device.waitFor(() -> codes.contains(ZipUtils.CompressStatus.ERROR) && !zip.exists());
        // A failed extract must never report COMPLETED.
        assertFalse(codes.contains(ZipUtils.CompressStatus.COMPLETED));
    }

    @Test
    public void anEntryOutsideTheTargetIsRefusedBeforeAnythingIsWritten() throws Exception {
        // The second entry's ../ leads out of the target folder.
        File zip = zip("PrebuiltGmsCore/PrebuiltGmsCore.apk", "../escaped.so");
        try {
            ZipUtils.unZip(zip, FileUtils.getDownloadPath("root"), null, false, "");
            fail("the zip was unpacked");
        } catch (ZipException expected) {
            assertEquals("invalid entry: ../escaped.so", expected.getMessage());
        }
        // Neither the valid first entry nor the escaped file exists, so every entry is checked
        // before any is written.
        assertFalse(new File(Device.DOWNLOAD, "PrebuiltGmsCore").exists());
        assertFalse(new File(Device.DOWNLOAD.getParentFile(), "escaped.so").exists());
    }
}
