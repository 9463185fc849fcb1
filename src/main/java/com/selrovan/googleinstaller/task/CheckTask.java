/*
 * Prepares APK files bundled in the app's assets for installation. It decides which ones need
 * copying into the app's internal files directory, checks free space and then copies them.
 * markNeedCopyFile must run first, because it sets each ApkFile's save path and needCopy flag,
 * which the space check and the copy loop read. Files already installed and not marked for
 * override are skipped throughout, and any shortfall or failure is thrown to the caller before
 * anything is copied.
 */
package com.selrovan.googleinstaller.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import com.selrovan.googleinstaller.ApkFile;
import com.selrovan.googleinstaller.ExecuteException;
import com.selrovan.googleinstaller.InstanllAsyncTask;
import com.selrovan.googleinstaller.utils.MessageDigestUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CheckTask implements InstanllAsyncTask.Task {

   public void onExecute(Context context, ApkFile[] apkFiles) throws Throwable {

      File dir = getDir(context); // 目录

      // 验证是否需要拷贝
      markNeedCopyFile(dir, apkFiles);

      // 检测存储空间大小,计算需要拷贝到本地存储的文件大小
      checkStorageSpace1(context, dir, apkFiles);
      checkStorageSpace2(context, apkFiles);
      checkStorageSpace3(context, apkFiles);

      // 拷贝apk到本地存储
      for (ApkFile file : apkFiles) {
         // Same skip rule as markNeedCopyFile; files already present with a matching MD5 have
         // needCopy false and are not copied again.
         if ((!file.isInstalled() || file.isOverride()) && file.isNeedCopy()) {
            copyFromAssets(context, file, new File(file.getSavePath()));
         }
      }

   }

   /** 初始化拷贝目录 */
   private File getDir(Context context) {

      File dir = context.getFilesDir();

      if (dir == null) {
         throw new IllegalStateException("初始化拷贝目录失败");
      }

      return dir;

   }

   /** 验证是否需要拷贝 */
   private void markNeedCopyFile(File dir, ApkFile[] apkFiles) {
      for (ApkFile file : apkFiles) {
         if (file.isInstalled() && !file.isOverride()) { // 是否不需要覆盖安装
            file.setNeedCopy(false);
            continue;
         }
         // The save path is set only for files that will be installed; InstanllTask later reads it
         // as the source of its cat command.
         File targetFile = new File(dir, file.getFileName());
         file.setSavePath(targetFile.getPath());
         if (targetFile.exists()) {
            // A copy whose MD5 differs is deleted so it is rewritten from assets; an MD5 that
            // cannot be computed throws instead of returning false.
            if (md5Check(file, targetFile)) {
               Log.d("GoogleInstanller", targetFile.getName() + " 已存在且已通过验证");
               file.setNeedCopy(false);
            } else {
               Log.w("GoogleInstanller", targetFile.getName() + " 已存在但未通过验证");
               targetFile.delete();
               file.setNeedCopy(true);
            }
         } else {
            Log.w("GoogleInstanller", targetFile.getName() + " 不存在");
            file.setNeedCopy(true);
         }
      }
   }

   /** 检测存储空间大小,计算需要拷贝到本地存储的文件大小 */
   private void checkStorageSpace1(Context context, File dir, ApkFile[] apkFiles)
         throws ExecuteException {
      String path = dir.getPath();
      StatFs sf = new StatFs(path);
      long blockSize = sf.getBlockSize();
      @SuppressWarnings("deprecation")
      long availCount = sf.getAvailableBlocks(); // 返回剩余存储的block个数
      // Free space is block size times available blocks; for example 4096-byte blocks with 262144
      // available give 1073741824 bytes, logged as 1024M.
      long size = blockSize * availCount; // 可用空间
      Log.d("GoogleInstaller", "本地存储剩余可用空间：" + (size / 1024 / 1024) + "M");

      long copySize = 0;
      for (ApkFile file : apkFiles) {
         if (file.isNeedCopy()) {
            copySize += file.getLength();
         }
      }
      Log.d("GoogleInstaller", "拷贝到本地存储需要空间：" + (copySize / 1024 / 1024) + "M");

      // Only files flagged needCopy count here, and the test is strict, so needing exactly the
      // free amount also fails.
      if (copySize >= size) {
         throw new ExecuteException("剩余存储空间不足，无法安装");
      }
   }

   /** 检测存储空间大小,计算/system/app/需要的空间 */
   private void checkStorageSpace2(Context context, ApkFile[] apkFiles) throws ExecuteException {
      String path = "/system/app/";
      StatFs sf = new StatFs(path);
      long blockSize = sf.getBlockSize();
      @SuppressWarnings("deprecation")
      long availCount = sf.getAvailableBlocks(); // 返回剩余存储的block个数
      long size = blockSize * availCount; // 可用空间

      Log.d("GoogleInstaller", path + " 剩余可用空间：" + (size / 1024 / 1024) + "M");

      long length = 0;
      for (ApkFile file : apkFiles) {
         // Unlike the local check, every file to be installed counts, including ones already
         // copied, because all of them will be written into /system/app.
         if (!file.isInstalled() || file.isOverride()) {
            length += file.getLength();
         }
      }

      Log.d("GoogleInstaller", path + " 需要空间：" + (length / 1024 / 1024) + "M");

      if (length >= size) {
         throw new ExecuteException("/system/app 剩余空间不足，无法安装");
      }
   }

   /** 检测存储空间大小,计算/data/data/需要的空间 */
   @SuppressLint("SdCardPath")
   private void checkStorageSpace3(Context context, ApkFile[] apkFiles) throws ExecuteException {
      String path = "/data/data/";
      StatFs sf = new StatFs(path);
      long blockSize = sf.getBlockSize();
      @SuppressWarnings("deprecation")
      long availCount = sf.getAvailableBlocks(); // 返回剩余存储的block个数
      long size = blockSize * availCount; // 可用空间

      Log.d("GoogleInstaller", path + " 剩余可用空间：" + (size / 1024 / 1024) + "M");

      long length = 0;
      for (ApkFile file : apkFiles) {
         // The same install total is tested again, this time against free space under /data/data/.
         if (!file.isInstalled() || file.isOverride()) {
            length += file.getLength();
         }
      }

      Log.d("GoogleInstaller", path + " 需要空间：" + (length / 1024 / 1024) + "M");

      if (length >= size) {
         throw new ExecuteException(path + " 剩余空间不足，无法安装");
      }
   }

   /** 验证本地已存在文件是否可用 */
   private boolean md5Check(ApkFile apkFile, File file) {
      String md5 = MessageDigestUtils.getFileMD5(file);
      if (md5 == null) {
         throw new IllegalArgumentException("文件 " + file.getName() + " MD5值计算失败");
      }
      Log.w("GoogleInstanller", file.getName() + " MD5值：" + md5);
      // Compared case-insensitively, so a difference in hex letter case between the expected value
      // and getFileMD5 still matches.
      if (apkFile.getMd5Value().equalsIgnoreCase(md5)) {
         return true;
      }
      return false;
   }

   /** 拷贝 */
   private void copyFromAssets(Context context, ApkFile apkFile, File targetFile)
         throws IOException {
      targetFile.createNewFile();
      InputStream is = null;
      OutputStream os = null;
      try {
         is = context.getAssets().open(apkFile.getFileName());
         os = new FileOutputStream(targetFile);
         byte[] buffer = new byte[1024];
         int length;
         // Copies in 1024-byte chunks and stops when read returns 0 or -1.
         while ((length = is.read(buffer)) > 0) {
            os.write(buffer, 0, length);
         }
         is.close();
         os.flush();
         os.close();
      } catch (IOException ex) {
         if (is != null) {
            try {
               is.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
         if (os != null) {
            try {
               os.flush();
               os.close();
            } catch (IOException ce) {
               ce.printStackTrace();
            }
         }
         // On an IO error both streams are closed and the partial target is deleted so no
         // truncated APK is left behind, then the original exception is rethrown.
         targetFile.delete();
         throw ex;
      }
   }
}
