/*
 * Removes a list of apps in two passes, and apps that are not installed are skipped in both.
 * First, each installed app whose package path starts with /data gets the system uninstall screen,
 * started from the given Context; these requests are not awaited. Then one su shell remounts
 * /system read-write, deletes the system folder or apk of each installed app whose path starts
 * with /system, remounts read-only and exits. The exit code and exception messages are mapped to
 * user-facing errors.
 */
package com.selrovan.googleinstaller.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.selrovan.googleinstaller.GoogleConstants;
import com.selrovan.googleinstaller.TaskExecutor;
import com.selrovan.googleinstaller.model.ApkGson;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class UninstallTask implements TaskExecutor.Task {

    private DataOutputStream outputStream;
    private Context context;
    private ArrayList<ApkGson.DatasBean.AppInfoBean> apkFiles;
    private String installDir = GoogleConstants.INSTALL_SYS_DIR;
    /**
     * Read at construction, so the layout choice in getRemoveSysCmd is fixed from the start.
     */
    private int sdkInt = GoogleConstants.SDK_INT;
    private String TAG = "UninstallTask";

    public UninstallTask(Context context, ArrayList<ApkGson.DatasBean.AppInfoBean> apkFiles) {
        this.apkFiles = apkFiles;
        this.context = context;
    }

    /**
     * Builds an ACTION_DELETE intent with a package: URI, which the system resolves to its
     * uninstall confirmation screen.
     */
    public static Intent getUninstallApplicationIntent(final String packageName) {
        return new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
    }

    @Override
    public void onExecute() throws Throwable {
        // installDir must be settled before the second pass builds any delete command.
        File dir = new File("/system/priv-app");
        if (dir.exists()) {
            installDir = "/system/priv-app/";
        }
        for (ApkGson.DatasBean.AppInfoBean apkFile : apkFiles) {
            if (apkFile.installed) {
                // Apps installed under /data are removed through the system UI, not through the
                // root shell; packagePath must be non-null for every installed entry.
                if (apkFile.packagePath.startsWith("/data")) {
                    Intent intent = getUninstallApplicationIntent(apkFile.packageName);
                    // Needed because the Context may not be an Activity, and starting an activity
                    // from a non-activity context requires a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Log.e(TAG, intent.getDataString());
                    context.startActivity(intent);
                }
            }

        }

        Process process = null;
        outputStream = null;
        CmdResultOutputThread errorOutputThread = null;
        CmdResultOutputThread infoOutputThread = null;

        try {
            process = Runtime.getRuntime().exec("su");

            outputStream = new DataOutputStream(
                    process.getOutputStream());
            errorOutputThread = new CmdResultOutputThread(process.getErrorStream(), CmdResultOutputThread.Type.ERROR);
            errorOutputThread.start();
            infoOutputThread = new CmdResultOutputThread(process.getInputStream(), CmdResultOutputThread.Type.INFO);
            infoOutputThread.start();

            // Written directly with its own newline; later commands go through executeCmd, which
            // adds the newline.
            String cmd = "mount -o remount,rw /system" + "\n";
            outputStream.writeBytes(cmd);
            outputStream.flush();
            //开始删除系统级
            for (ApkGson.DatasBean.AppInfoBean apkFile : apkFiles) {
                if (apkFile.installed) {
                    // Only /system entries are deleted here, because /data entries were handed to
                    // the uninstall screen in the first pass.
                    if (apkFile.packagePath.startsWith("/system")) {
                        cmd = getRemoveSysCmd(apkFile);
                        executeCmd(cmd);
                    }

                }
            }

            cmd = "mount -o remount,ro /system";
            executeCmd(cmd);
            cmd = "exit";
            executeCmd(cmd);
            process.waitFor();

            int exitCode = process.exitValue();

            // 0 and 255 are accepted; any other code is treated as a refused root grant.
            if (exitCode != 0 && exitCode != 255) {
                Log.e("GoogleInstaller", "结果：" + exitCode + "(异常结束)");
                throw new TaskExecutor.ExecuteException("您好像拒绝了授予ROOT权限，这样我是没法工作的");
            }
            Log.i("GoogleInstaller", "结果：" + exitCode + "(正常结束)");
        } catch (Exception e) {
            // Rethrown unchanged; other exceptions are matched by message substring in order, with
            // a generic root-failure text as the fallback.
            if (e instanceof TaskExecutor.ExecuteException) {
                throw e;
            }
            if (String.valueOf(e.getMessage()).contains("su")) {
                e.printStackTrace();
                throw new IllegalStateException("您的设备没有ROOT，无法使用");
            }
            if (String.valueOf(e.getMessage()).contains("Permission denied")) {
                e.printStackTrace();
                throw new IllegalStateException("您好像拒绝了授予ROOT权限，这样我是没法工作的");
            }
            e.printStackTrace();
            throw new IllegalStateException("获取ROOT权限失败");
        } finally {
            // Always closes stdin, stops the reader threads and destroys the shell, even if the
            // read-only remount was never sent.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (errorOutputThread != null) {
                errorOutputThread.destory();
            }
            if (infoOutputThread != null) {
                infoOutputThread.destory();
            }
            if (process != null) {
                process.destroy();
            }
        }
        Log.d("GoogleInstaller", "卸载结束");

    }

    public String getRemoveSysCmd(ApkGson.DatasBean.AppInfoBean apkFile) {
        // Uses the install layout: the single file installDir/appName.apk at level 19 and below,
        // otherwise the whole installDir/appName folder.
        return sdkInt <= 19 ? "rm -rf " + quoteArg(installDir + apkFile.appName + ".apk") : "rm -rf " + quoteArg(installDir + apkFile.appName);
    }

    private static String quoteArg(String arg) {
        // Single-quotes the path and rewrites embedded quotes as close, escaped quote, reopen, so
        // the shell treats it as one word.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    public void executeCmd(String cmd) throws IOException {
        Log.d(TAG, "执行命令：" + cmd);
        // Appends the newline and flushes at once; this only works while outputStream is open
        // inside onExecute.
        outputStream.writeBytes(cmd + "\n");
        outputStream.flush();
    }

}
