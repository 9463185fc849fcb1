/*
 * Prepares the Robolectric environment as a rooted phone. It creates real folders under /system,
 * /data/data and /sdcard on this machine and links su into stubs/device. It also marks external
 * storage as mounted, sets free space and grants the phone-state permission. Tests call setUp
 * first, then register packages, deny root or shrink free space. They drive the main looper with
 * waitFor, settle and endAnimations, and read back su's requests through log. The STATE folder is
 * shared with the su script: a deny file there makes it refuse, and its log file is read back.
 */
package com.selrovan.googleinstaller;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The rooted phone, laid out on this machine with the stand-in su of stubs/device (see README):
 * its paths, root, mounted external storage at /sdcard and free space, for the tests and the start.
 */
public final class Device {
    /**
     * The DEVICE_STATE environment variable can move this folder, and every setUp empties it.
     */
    public static final File STATE = new File(System.getenv().getOrDefault("DEVICE_STATE", "/tmp/device-stand-in"));
    public static final File SU = new File("/system/xbin/su");
    public static final File PRIV_APP = new File("/system/priv-app");
    public static final File DOWNLOAD = new File("/sdcard/GoogleInstaller/download");

    private Device() {
    }

    /** A phone with root, a mounted SD card at /sdcard, nothing downloaded or copied yet. */
    public static void setUp() throws IOException {
        // The folders are created first because Files.walk in clear throws on a missing start
        // folder.
        for (String dir : new String[]{"/system/xbin", "/system/priv-app", "/data/data", "/sdcard", STATE.getPath()}) {
            Files.createDirectories(Paths.get(dir));
        }
        clear(PRIV_APP.toPath());
        clear(Paths.get("/data/data"));
        clear(Paths.get("/sdcard"));
        clear(STATE.toPath());
        // createSymbolicLink fails if the link already exists, so the old link is removed first.
        // The target is made absolute because a relative target would resolve against
        // /system/xbin.
        Files.deleteIfExists(SU.toPath());
        Files.createSymbolicLink(SU.toPath(), Paths.get("stubs/device/bin/su").toAbsolutePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
        // 1 << 20 blocks of 4 KiB each is 4 GiB free.
        setFreeSpace(1 << 20);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /** Free space of every partition, in 4 KiB blocks. */
    public static void setFreeSpace(int blocks) {
        // Total, free and available blocks are all set to the same count.
        ShadowStatFs.registerStats("/", blocks, blocks, blocks);
    }

    /** A package as the phone lists it: its apk under /system/priv-app, or under /data/app. */
    public static void installPackage(String packageName, String apkPath) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apkPath;
        info.applicationInfo.publicSourceDir = apkPath;
        // Only /system paths get FLAG_SYSTEM, so a /data/app path stays a user install.
        // MainScreenTest's uninstall test uses one of each.
        if (apkPath.startsWith("/system")) {
            info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The user denies the root prompt from now on. */
    public static void denyRoot() throws IOException {
        // Files.createFile throws if deny already exists, so call this at most once between setUp
        // calls.
        Files.createFile(new File(STATE, "deny").toPath());
    }

    /** What the phone's mount and reboot were asked to do. */
    public static String log() {
        File log = new File(STATE, "log");
        try {
            // A missing log means su has run nothing yet and reads as empty. Read errors fail the
            // test.
            return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void waitFor(BooleanSupplier condition) {
        // The limit is 30 s. Each round advances the looper clock by 100 ms, then sleeps 10 ms of
        // real time so background threads can progress.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the app's queued tasks (TaskExecutor) have finished. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks in order, so this latch counts down only after every task
        // queued before it. The last idle then delivers the results those tasks posted to the main
        // looper.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor(() -> done.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper past the screen's fade animations (config_mediumAnimTime), as a user waits for them. */
    public static void endAnimations() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Empties the folder, keeping the folder itself. */
    static void clear(Path dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir)) {
            // Reverse order visits children before their parents, so each folder is already empty
            // when it is deleted. The start folder is filtered out and so kept. Failed deletes are
            // ignored.
            paths.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(dir)).forEach(p -> p.toFile().delete());
        }
    }
}
