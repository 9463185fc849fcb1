/*
 * Runs a reboot command through a root shell on a background thread and reports the outcome to an
 * optional listener. onPreExecute notifies the listener before work starts. doInBackground starts
 * su, writes the commands and waits for the exit code. onPostExecute then hands back either null
 * for success or a Throwable whose message describes the failure, since errors are returned rather
 * than thrown so they reach the listener.
 */
package com.selrovan.googleinstaller;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;

public class RebootAsyncTask extends AsyncTask<Integer, Integer, Throwable> {

   /**
    * Both callbacks are invoked on the UI thread; onFinishedReboot receives null when the shell
    * ended normally.
    */
   public interface RebootListener {
      void onStartReboot();

      void onFinishedReboot(Throwable ex);
   }

   private RebootListener rebootListener;

   public RebootAsyncTask(RebootListener rebootListener) {
      this.rebootListener = rebootListener;
   }

   @Override
   protected void onPreExecute() {
      if (rebootListener != null) {
         rebootListener.onStartReboot();
      }
   }

   @Override
   protected Throwable doInBackground(Integer... params) {

      DataOutputStream os = null;
      Process process = null;

      try {
         process = Runtime.getRuntime().exec("su");
         os = new DataOutputStream(process.getOutputStream());
         os.writeBytes("reboot\n");
         os.writeBytes("exit\n");
         os.flush();
         process.waitFor();
         int ret = process.exitValue();
         // Exit code 255 is accepted alongside 0 as a normal end; any other value, for example 1,
         // becomes an ExecuteException saying root was refused.
         if ((ret == 0) || (ret == 255)) {
            Log.i("GoogleInstaller", "结果：" + ret + "(正常结束)");
         } else {
            Log.e("GoogleInstaller", "结果：" + ret + "(异常结束)");
            throw new ExecuteException("您好像拒绝了授予ROOT权限");
         }
         return null;
      } catch (Throwable ex) {
         // ExecuteException already carries a user-facing message, so it is passed through as is;
         // other errors are mapped by message text, with "su" tested first so a missing su binary
         // is reported as an unrooted device.
         if (ex instanceof ExecuteException) {
            return ex;
         } else if (String.valueOf(ex.getMessage()).contains("su")) {
            ex.printStackTrace();
            return new IllegalStateException("您的设备没有ROOT无法使用");
         } else if (String.valueOf(ex.getMessage()).contains("Permission denied")) {
            ex.printStackTrace();
            return new IllegalStateException("您好像拒绝了授予ROOT权限");
         }
         ex.printStackTrace();
         return new IllegalStateException("安装失败");
      } finally {
         // Runs on success and failure alike, so the shell's stdin stream and the process are
         // always released.
         if (os != null) {
            try {
               os.close();
            } catch (IOException ex) {
               ex.printStackTrace();
            }
         }
         if (process != null) {
            process.destroy();
         }
      }
   }

   @Override
   protected void onPostExecute(Throwable result) {
      if (rebootListener != null) {
         rebootListener.onFinishedReboot(result);
      }
   }
}
