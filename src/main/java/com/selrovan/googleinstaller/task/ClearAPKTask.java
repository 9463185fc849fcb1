/*
 * Deletes the APK copies, by file name, from both the app's external and internal files
 * directories. A directory that is null or missing is skipped and files that don't exist are
 * ignored, so running it again does no harm.
 */
package com.selrovan.googleinstaller.task;

import android.content.Context;

import com.selrovan.googleinstaller.ApkFile;
import com.selrovan.googleinstaller.InstanllAsyncTask;

import java.io.File;

public class ClearAPKTask implements InstanllAsyncTask.Task {

   @Override
   public void onExecute(Context context, ApkFile[] apkFiles) throws Throwable {

      File extApkDir = context.getExternalFilesDir(null);
      if (extApkDir != null && !extApkDir.exists()) {
         extApkDir = null;
      }
      File apkDir = context.getFilesDir();
      if (apkDir != null && !apkDir.exists()) {
         apkDir = null;
      }
      for (ApkFile apkFile : apkFiles) {
         if (extApkDir != null) {
            File file = new File(extApkDir, apkFile.getFileName());
            if (file != null && file.exists()) {
               file.delete();
            }
         }
         if (apkDir != null) {
            File file = new File(apkDir, apkFile.getFileName());
            if (file != null && file.exists()) {
               file.delete();
            }
         }
      }

   }

}
