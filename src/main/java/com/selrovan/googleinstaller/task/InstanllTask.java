/*
 * Writes each APK selected for install into /system/app through one root shell session. It
 * remounts /system read-write, copies each file from the save path set by CheckTask with cat and
 * sets mode 777, remounts read-only and exits. The result is then judged by the shell's exit code.
 * Commands are queued on the shell's stdin and run as the shell reads them, so waitFor is what
 * lets them complete; failures are thrown with user-facing messages.
 */
package com.selrovan.googleinstaller.task;

import android.content.Context;
import android.util.Log;

import com.selrovan.googleinstaller.ApkFile;
import com.selrovan.googleinstaller.ExecuteException;
import com.selrovan.googleinstaller.InstanllAsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class InstanllTask implements InstanllAsyncTask.Task {

   private String installDir;
   private String updateDir;

   @Override
   public void onExecute(Context context, ApkFile[] apkFiles) throws Throwable {

      installDir = "/system/app";
      updateDir = "/system";

      DataOutputStream os = null;
      Process process = null;
      BufferedReader in = null;

      try {

         Log.d("GoogleInstaller", "执行su命令");
         process = Runtime.getRuntime().exec("su");
         os = new DataOutputStream(process.getOutputStream());
         in = new BufferedReader(new InputStreamReader(process.getErrorStream()));

         os.writeBytes("mount -o remount,rw -t yaffs2 /dev/block/mtdblock3 " + updateDir + "\n");

         for (ApkFile apkFile : apkFiles) {
            // Same selection rule as CheckTask, so only files whose save path was set there are
            // written.
            if (!apkFile.isInstalled() || apkFile.isOverride()) {
               String cmd = "cat " + InstallTask.quoteArg(apkFile.getSavePath()) + " > "
                     + InstallTask.quoteArg(installDir + "/" + apkFile.getFileName());
               Log.d("GoogleInstaller", "执行命令：" + cmd);
               os.writeBytes(cmd + "\n");
               os.flush();

               cmd = "chmod 777 " + InstallTask.quoteArg(installDir + "/" + apkFile.getFileName());
               Log.d("GoogleInstaller", "执行命令：" + cmd);
               os.writeBytes(cmd + "\n");
               os.flush();
            }
         }

         os.writeBytes("mount -o remount,ro -t yaffs2 /dev/block/mtdblock3 " + updateDir + "\n");
         os.flush();

         os.writeBytes("exit\n");
         os.flush();
         process.waitFor();
         int ret = process.exitValue();
         // 255 is treated like 0; any other code, for example 1, is reported as root being
         // refused.
         if ((ret == 0) || (ret == 255)) {
            Log.i("GoogleInstaller", "结果：" + ret + "(正常结束)");
         } else {
            Log.e("GoogleInstaller", "结果：" + ret + "(异常结束)");
            throw new ExecuteException("您好像拒绝了授予ROOT权限，这样我是没法工作的");
         }

      } catch (Exception ex) {
         // ExecuteException is rethrown unchanged; other errors are mapped by message text, with
         // "su" checked before "Permission denied".
         if (ex instanceof ExecuteException) {// 用户拒绝,这里抛出异常
            throw ex;
         } else if (String.valueOf(ex.getMessage()).contains("su")) {
            ex.printStackTrace(); // 您的设备貌似没有ROOT,这里抛出异常
            throw new IllegalStateException("您的设备没有ROOT，无法使用");
         } else if (String.valueOf(ex.getMessage()).contains("Permission denied")) {
            ex.printStackTrace(); // 您好像拒绝了授予ROOT权限,这里抛出异常
            throw new IllegalStateException("您好像拒绝了授予ROOT权限，这样我是没法工作的");
         }
         ex.printStackTrace();
         throw new IllegalStateException("获取ROOT权限失败");
      } finally {
         if (os != null) {
            try {
               os.close();
            } catch (IOException ex) {
               ex.printStackTrace();
            }
         }
         if (in != null) {
            try {
               in.close();
            } catch (IOException ex) {
               ex.printStackTrace();
            }
         }
         if (process != null) {
            process.destroy();
         }
      }
      // Reached only when no exception was thrown above.
      Log.d("GoogleInstaller", "安装结束");
   }
}
