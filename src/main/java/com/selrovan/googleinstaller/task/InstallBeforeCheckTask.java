/*
 * Checks free space before installing one app, in three steps: the app's external or internal
 * files directory, the system app partition, and /data/data. Each step compares the entry's size
 * with the free bytes that StatFs reports and throws ExecuteException at the first shortfall,
 * which TaskExecutor then returns to its listener. The system and data checks count the size only
 * when the app is not installed or override is set.
 */
package com.selrovan.googleinstaller.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import com.selrovan.googleinstaller.TaskExecutor;
import com.selrovan.googleinstaller.model.ApkGson;

import java.io.File;

/**
 * 安装环境检查
 */
public class InstallBeforeCheckTask implements TaskExecutor.Task {
    private Context context;
    private ApkGson.DatasBean.AppInfoBean apkFile;

    public InstallBeforeCheckTask(Context context, ApkGson.DatasBean.AppInfoBean apkFile) {
        this.context = context;
        this.apkFile = apkFile;
    }

    @Override
    public void onExecute() throws Throwable {
        File fsRoot = getDir(context);
        checkStorageSpace1(fsRoot, apkFile);
        checkStorageSpace2(apkFile);
        checkStorageSpace3(apkFile);
    }

    /**
     * Uses the external files directory, falls back to internal files, and throws
     * IllegalStateException when neither is available.
     */
    public static File getDir(Context context) {
        File safeDirectory = context.getExternalFilesDir(null);
        if (safeDirectory == null) {
            safeDirectory = context.getFilesDir();
        }
        if (safeDirectory == null) {
            throw new IllegalStateException("初始化拷贝目录失败");
        }
        return safeDirectory;
    }

    private void checkStorageSpace1(File fs, ApkGson.DatasBean.AppInfoBean apkFile) throws TaskExecutor.ExecuteException {
        // 检查SD卡上剩余的存储空间
        StatFs statFs = new StatFs(fs.getPath());
        long blockSize = statFs.getBlockSize();
        long availableBlocks = statFs.getAvailableBlocks();
        // Free bytes are block size times available blocks: 4096 times 25600 is 104857600, logged
        // as 100M.
        long availableSize = blockSize * availableBlocks;
        Log.d("GoogleInstaller", "SD卡存储剩余可用空间：" + availableSize / 1024 / 1024 + "M");

        // 检查拷贝到SD卡上需要的存储空间
        long needDataSize = 0;
        needDataSize += apkFile.size;
        Log.d("GoogleInstaller", "拷贝到SD卡需要空间：" + needDataSize / 1024 / 1024 + "M");

        // Uses >=, so a file exactly the size of the free space also fails.
        if (needDataSize >= availableSize) {
            throw new TaskExecutor.ExecuteException("剩余存储空间不足，无法安装");
        }
    }

    private void checkStorageSpace2(ApkGson.DatasBean.AppInfoBean apkFile) throws TaskExecutor.ExecuteException {
        // 检查/system/app/上剩余的存储空间
        StatFs statFs;
        File priv_app = new File("/system/priv-app/");
        // Measures /system/priv-app when it exists and /system/app otherwise, the same choice
        // CheckCopyFinishedTask makes.
        if (priv_app.exists()) {
            statFs = new StatFs("/system/priv-app/");
        } else {
            statFs = new StatFs("/system/app/");
        }
        long sysBlockSize = statFs.getBlockSize();
        long sysAvailableBlocks = statFs.getAvailableBlocks();
        long sysAvailableSize = sysAvailableBlocks * sysBlockSize;
        Log.d("GoogleInstaller", "/system/app/ 剩余可用空间：" + sysAvailableSize / 1024 / 1024 + "M");

        // 检查/system/app/所需要的空间
        long sysNeedDataSize = 0;
        // For an installed entry without override the need is 0, which fails only when the
        // partition reports no free space.
        if (!apkFile.installed || apkFile.override)
            sysNeedDataSize += apkFile.size;
        Log.d("GoogleInstaller", "/system/app/ 需要空间：" + sysNeedDataSize / 1024 / 1024 + "M");

        if (sysNeedDataSize >= sysAvailableSize) {
            throw new TaskExecutor.ExecuteException("/system/app 剩余空间不足，无法安装");
        }
    }

    @SuppressLint("SdCardPath")
    private void checkStorageSpace3(ApkGson.DatasBean.AppInfoBean apkFile) throws TaskExecutor.ExecuteException {
        // 检查/data/data/上剩余的存储空间
        StatFs dataStatFs = new StatFs("/data/data/");
        long dataBlockSize = dataStatFs.getBlockSize();
        long dataAvailableBlocks = dataStatFs.getAvailableBlocks();
        long dataAvailableSize = dataAvailableBlocks * dataBlockSize;
        Log.d("GoogleInstaller", "/data/data/ 剩余可用空间：" + dataAvailableSize / 1024 / 1024 + "M");

        // 检查/data/data/所需要的空间
        long dataNeedDataSize = 0;
        if (!apkFile.installed || apkFile.override)
            dataNeedDataSize += apkFile.size;
        Log.d("GoogleInstaller", "/data/data/ 需要空间：" + dataNeedDataSize / 1024 / 1024 + "M");

        if (dataNeedDataSize >= dataAvailableSize) {
            throw new TaskExecutor.ExecuteException("/data/data/ 剩余空间不足，无法安装");
        }
    }
}
