/*
 * Refreshes each app entry's installed flag and package path from the packages the PackageManager
 * reports. All entries are reset first, then every installed package is compared by package name
 * with each entry that is not yet matched.
 */
package com.selrovan.googleinstaller.task;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.selrovan.googleinstaller.TaskExecutor;
import com.selrovan.googleinstaller.model.ApkGson;

import java.util.ArrayList;
import java.util.List;

/**
 * 检查当前安装状态
 */
public class CheckInstalledTask implements TaskExecutor.Task {
    private ArrayList<ApkGson.DatasBean.AppInfoBean> apkFiles;
    private Context context;

    public CheckInstalledTask(Context context, ArrayList<ApkGson.DatasBean.AppInfoBean> apkFiles) {
        this.context = context;
        this.apkFiles = apkFiles;
    }

    @Override
    public void onExecute() throws Throwable {
        for (ApkGson.DatasBean.AppInfoBean apkFile : apkFiles)
            apkFile.reset();

        final PackageManager pm = context.getPackageManager();
        final List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (final PackageInfo pack : packages) {
            for (ApkGson.DatasBean.AppInfoBean apkFile : apkFiles) {
                // Once an entry matches it is skipped, so later packages can't clear its flag.
                if (!apkFile.installed) {
                    if (pack.packageName.equals(apkFile.packageName)) {
                        apkFile.installed = true;
                        // Records where the installed APK lives.
                        apkFile.packagePath = pack.applicationInfo.publicSourceDir;
                    } else {
                        apkFile.installed = false;
                    }
                }
            }
        }
    }
}
