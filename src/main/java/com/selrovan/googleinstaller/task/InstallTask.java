/*
 * Installs one downloaded app into the system partition through a root shell: onExecute starts su,
 * keeps it open, and writes commands to its stdin one line at a time via executeCmd. The order is
 * fixed: cd /, remount /system read-write, the per-app remove, create, copy and chmod steps from
 * doRealCmd, remount read-only, then exit. The command builders share installDir and sdkInt, so
 * installDir must be chosen before any builder runs, and sdkInt is only set inside doRealCmd.
 * Shell failures surface only through the exit code and exception messages, which are mapped to
 * user-facing IllegalStateException texts.
 */
package com.selrovan.googleinstaller.task;

import android.content.Context;
import android.util.Log;

import com.selrovan.googleinstaller.GoogleConstants;
import com.selrovan.googleinstaller.TaskExecutor;
import com.selrovan.googleinstaller.model.ApkGson;
import com.selrovan.googleinstaller.utils.FileUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class InstallTask implements TaskExecutor.Task {

    private String TAG = "InstallTask";

    private DataOutputStream outputStream;
    private Context context;
    private ApkGson.DatasBean.AppInfoBean apkFile;
    /**
     * Base directory for every system path built here; the builders append names to it directly,
     * so it must end with a separator, as the priv-app value does.
     */
    private String installDir = GoogleConstants.INSTALL_SYS_DIR;
    /**
     * Stays 0 until doRealCmd copies the platform level in, so a builder called earlier takes the
     * sdkInt <= 19 branch.
     */
    private int sdkInt = 0;

    public InstallTask(Context context, ApkGson.DatasBean.AppInfoBean apkFile) {
        this.context = context;
        this.apkFile = apkFile;
    }

    @Override
    public void onExecute() throws Throwable {
        // Devices that have priv-app get the app installed there; otherwise the default from
        // GoogleConstants stays.
        File dir = new File("/system/priv-app");
        if (dir.exists()) {
            installDir = "/system/priv-app/";
        }
        Process process = null;
        outputStream = null;
        CmdResultOutputThread errorOutputThread = null;
        CmdResultOutputThread infoOutputThread = null;
        try {
            String cmd = "su";
            Log.d(TAG, "执行命令：" + cmd);
            // The su process stays alive for the whole method, and every later command reaches it
            // through its stdin rather than through a separate exec.
            process = Runtime.getRuntime().exec(cmd);

            outputStream = new DataOutputStream(
                    process.getOutputStream());
            // Both output streams are drained on their own threads, which keeps the child from
            // blocking on a full pipe while commands are still being written.
            errorOutputThread = new CmdResultOutputThread(process.getErrorStream(), CmdResultOutputThread.Type.ERROR);
            errorOutputThread.start();
            infoOutputThread = new CmdResultOutputThread(process.getInputStream(), CmdResultOutputThread.Type.INFO);
            infoOutputThread.start();

            cmd = "cd /";
            executeCmd(cmd);
            // The remount must come before doRealCmd because the rm, mkdir and cat targets all sit
            // under /system.
            cmd = "mount -o remount,rw /system";
            executeCmd(cmd);
            doRealCmd();

            // Restores read-only before exit; if doRealCmd throws, this step is skipped and only
            // the cleanup in finally runs.
            cmd = "mount -o remount,ro /system";
            executeCmd(cmd);
            cmd = "exit";
            executeCmd(cmd);

            // Returns once the shell has handled exit, so exitValue below does not throw
            // IllegalThreadStateException.
            process.waitFor();

            int exitCode = process.exitValue();
            // Codes 0 and 255 both count as success; any other code is reported as a missing root
            // grant.
            if (exitCode != 0 && exitCode != 255) {
                Log.e(TAG, "结果：" + exitCode + "(异常结束)");
                throw new TaskExecutor.ExecuteException("安装失败（没有取到ROOT权限）");
            }
            Log.i(TAG, "结果：" + exitCode + "(正常结束)");
        } catch (Exception e) {
            // ExecuteException is rethrown unchanged; other exceptions are classified by message
            // substring in this order, and String.valueOf turns a null message into "null", so
            // contains never gets null.
            if (e instanceof TaskExecutor.ExecuteException) {
                throw e;
            }
            if (String.valueOf(e.getMessage()).contains("su")) {
                e.printStackTrace();
                throw new IllegalStateException("您的设备没有ROOT，无法使用");
            }
            if (String.valueOf(e.getMessage()).contains("Permission denied")) {
                e.printStackTrace();
                throw new IllegalStateException("安装失败（没有取到ROOT权限）");
            }
            if (String.valueOf(e.getMessage()).contains("No such file or directory")) {
                e.printStackTrace();
                throw new IllegalStateException("安装失败(没有找到下载目录)");
            }
            e.printStackTrace();
            throw new IllegalStateException("安装失败");
        } finally {
            // Runs on success and on failure: it closes stdin, stops both reader threads, then
            // kills the shell even if it is still running.
            try {
                if (outputStream != null) {
                    Log.d(TAG, "outputStream closed");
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
        Log.d(TAG, "安装结束");
    }

    /**
     * On levels 21 and 22, an app whose name ends with PrebuiltGmsCore goes through
     * doCopyForPrebuild, which also copies native libraries. Every other case runs the same five
     * steps: remove the old system copy, remove the data dir, create the folder, copy the apk,
     * then chmod.
     */
    private void doRealCmd() throws IOException {
        sdkInt = GoogleConstants.SDK_INT;
        if (sdkInt == 21 || sdkInt == 22) {
            if (apkFile.appName.endsWith("PrebuiltGmsCore")) {
                doCopyForPrebuild();
            } else {
                executeCmd(getRemoveSysCmd());
                executeCmd(getRemoveDataCmd());
                executeCmd(getMkDirCmd());
                executeCmd(getCopyExtraCmd());
                executeCmd(getUpdateCmd());
            }
        } else {
            executeCmd(getRemoveSysCmd());
            executeCmd(getRemoveDataCmd());
            executeCmd(getMkDirCmd());
            executeCmd(getCopyExtraCmd());
            executeCmd(getUpdateCmd());
        }
    }


    public void executeCmd(String cmd) throws IOException {
        Log.d(TAG, "执行命令：" + cmd);
        // The newline makes the shell run the command as it reads it, and the flush stops it from
        // waiting in the buffer; outputStream is only open inside onExecute's try block.
        outputStream.writeBytes(cmd + "\n");
        outputStream.flush();
    }

    public String getRemoveSysCmd() {
        // At level 19 and below the app is the single file installDir/appName.apk; above that it
        // is the folder installDir/appName.
        return sdkInt <= 19 ? "rm -rf " + quoteArg(installDir + apkFile.appName + ".apk") : "rm -rf " + quoteArg(installDir + apkFile.appName);
    }

    /**
     * Wraps arg in single quotes and rewrites each embedded quote as close, escaped quote, reopen,
     * so the shell sees the path as one literal word; for example it's becomes 'it'\''s'.
     */
    static String quoteArg(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    public String getRemoveDataCmd() {
        // This is a relative path, so it resolves under / only because onExecute sends cd / first.
        String dataDir = "data/data/";

        return "rm -rf " + quoteArg(dataDir + apkFile.packageName);
    }

    public String getCopyCmd() {
        return sdkInt <= 19 ? getCatCmdString(apkFile.savePath, apkFile.appName + ".apk") : getCatCmdString(apkFile.savePath, apkFile.appName + File.separator + apkFile.appName + ".apk");
    }

    public String getCopyExtraCmd() {
        // The source is always appName.apk in the fixed download folder; the destination follows
        // the same file-or-folder layout as getRemoveSysCmd.
        return sdkInt <= 19 ? getCatCmdString("/sdcard/GoogleInstaller/download/" + apkFile.appName + ".apk", apkFile.appName + ".apk") : getCatCmdString("/sdcard/GoogleInstaller/download/" + apkFile.appName + ".apk", apkFile.appName + File.separator + apkFile.appName + ".apk");
    }

    public String getMkDirCmd() {
        if (sdkInt <= 19) {
            // No folder is needed at level 19 and below, so an empty command line is sent.
            return "";
        } else {
            return "mkdir " + quoteArg(installDir + apkFile.appName);
        }
    }

    public String getUpdateCmd() {
        // Mode 777 applies to the single apk file, or recursively to the whole app folder above
        // level 19.
        return sdkInt <= 19 ? "chmod 777 " + quoteArg(installDir + apkFile.appName + ".apk") : "chmod -R 777 " + quoteArg(installDir + apkFile.appName);
    }

    /**
     * Runs the same remove steps, then creates PrebuiltGmsCore/lib/arm with -p so parent folders
     * are made too. It copies the apk from the app's download subfolder and each file in its
     * lib/arm download folder, applies chmod, and finally deletes the path that
     * FileUtils.getDownloadPath returns.
     */
    private void doCopyForPrebuild() throws IOException {
        executeCmd(getRemoveSysCmd());
        executeCmd(getRemoveDataCmd());
        String mkdirCmd = "mkdir -p " + installDir + "PrebuiltGmsCore/lib/arm";
        executeCmd(mkdirCmd);
        String copyCmd = getCatCmdString("/sdcard/GoogleInstaller/download/" + apkFile.appName
                + File.separator + apkFile.appName + ".apk", apkFile.appName + File.separator + apkFile.appName + ".apk");
        executeCmd(copyCmd);
        String filePath = "/sdcard/GoogleInstaller/download/" + apkFile.appName + "/lib/arm/";
        // The listing runs in this app's process, not in the root shell; a null or empty list
        // skips the library copies.
        List<File> files = FileUtils.getFileList(filePath);
        if (files != null && files.size() > 0) {
            int count = files.size();
            for (int i = 0; i < count; i++) {
                String cpArmCmd = getCatCmdString(filePath + files.get(i).getName(), "PrebuiltGmsCore/lib/arm/" + files.get(i).getName());
                executeCmd(cpArmCmd);
            }
        }
        executeCmd(getUpdateCmd());
        String rmPreZipCmd = "rm -rf " + quoteArg(FileUtils.getDownloadPath(apkFile.appName));
        executeCmd(rmPreZipCmd);
    }

    public String getCatCmdString(String fromPath, String toPath) {
        // Copies with cat and shell redirection; toPath is relative to installDir, so
        // appName/appName.apk becomes installDir/appName/appName.apk.
        return "cat " + quoteArg(fromPath) + " > " + quoteArg(installDir + toPath);
    }
}
