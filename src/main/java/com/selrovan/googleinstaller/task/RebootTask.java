/*
 * Reboots the device by writing reboot and exit to a root shell's stdin, then maps the shell's
 * exit code or exception message to a user-facing error.
 */
package com.selrovan.googleinstaller.task;

import android.util.Log;

import com.selrovan.googleinstaller.TaskExecutor;

import java.io.DataOutputStream;
import java.io.IOException;

public class RebootTask implements TaskExecutor.Task {

    @Override
    public void onExecute() throws Throwable {
        Process process = null;
        DataOutputStream outputStream = null;
        try {
            process = Runtime.getRuntime().exec("su");
            outputStream = new DataOutputStream(
                    process.getOutputStream());
            String cmd = "reboot" + "\n";
            // Both lines are buffered and go out with the single flush below; no reader threads
            // drain the shell's output here.
            outputStream.writeBytes(cmd);
            cmd = "exit" + "\n";
            outputStream.writeBytes(cmd);
            outputStream.flush();
            process.waitFor();

            int exitCode = process.exitValue();
            // 0 and 255 pass; any other code is reported as a refused root request.
            if (exitCode != 0 && exitCode != 255) {
                Log.e("GoogleInstaller", "结果：" + exitCode + "(异常结束)");
                throw new TaskExecutor.ExecuteException("您好像拒绝了授予ROOT权限");
            }
            Log.i("GoogleInstaller", "结果：" + exitCode + "(正常结束)");
        } catch (Throwable e) {
            // Catching Throwable means errors are remapped too, except ExecuteException, which
            // passes through unchanged.
            if (e instanceof TaskExecutor.ExecuteException) {
                throw e;
            }
            if (String.valueOf(e.getMessage()).contains("su")) {
                e.printStackTrace();
                throw new IllegalStateException("您的设备没有ROOT无法使用");
            }
            if (String.valueOf(e.getMessage()).contains("Permission denied")) {
                e.printStackTrace();
                throw new IllegalStateException("您好像拒绝了授予ROOT权限");
            }
            e.printStackTrace();
            throw new IllegalStateException("安装失败");
        } finally {
            // stdin is closed before the process is destroyed, whether or not the reboot command
            // ran.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (process != null) {
                process.destroy();
            }
        }
    }
}
