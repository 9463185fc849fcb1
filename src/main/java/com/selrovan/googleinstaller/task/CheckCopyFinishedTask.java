/*
 * Marks each app entry as installed when its APK file is found in the system app directory and
 * FileUtils.getFileSize reports more than 100 for it.
 */
package com.selrovan.googleinstaller.task;

import com.selrovan.googleinstaller.GoogleConstants;
import com.selrovan.googleinstaller.TaskExecutor;
import com.selrovan.googleinstaller.model.ApkGson;
import com.selrovan.googleinstaller.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 检查拷贝是否完成
 */
public class CheckCopyFinishedTask implements TaskExecutor.Task {
    private ArrayList<ApkGson.DatasBean.AppInfoBean> apkFiles;
    private String installDir = GoogleConstants.INSTALL_SYS_DIR;
    private String appName;

    public CheckCopyFinishedTask(ArrayList<ApkGson.DatasBean.AppInfoBean> apkFiles) {
        this.apkFiles = apkFiles;
    }

    @Override
    public void onExecute() throws Throwable {

        // Prefers /system/priv-app when it exists; the choice stays in the field for later runs.
        File priv = new File("/system/priv-app");
        if (priv.exists()) {
            installDir = "/system/priv-app/";
        }
        for (ApkGson.DatasBean.AppInfoBean apkFile : apkFiles) {

            appName = apkFile.appName;
            File file;
            // Above API 19 each APK sits in its own folder. With priv-app present and appName Foo,
            // the path is /system/priv-app/Foo/Foo.apk, and on older levels it is
            // /system/priv-app/Foo.apk.
            if (GoogleConstants.SDK_INT > 19) {
                file = new File(installDir + appName + File.separator + appName + ".apk");
            } else {
                file = new File(installDir + appName + ".apk");
            }
            apkFile.installed = file.exists() && FileUtils.getFileSize(file) > 100;
        }
    }
}
