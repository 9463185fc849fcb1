/*
 * Background thread that drains a process stream line by line into the Android log, as error or
 * info according to its Type. It logs a start marker, then each line, then an end marker once the
 * stream ends.
 */
package com.selrovan.googleinstaller.task;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 接收到的输出, 线程执行 BufferedReader readLine
 */
public class CmdResultOutputThread extends Thread {
    private boolean running;
    private BufferedReader bufferedReader;
    private Type type;

    public CmdResultOutputThread(InputStream inputStream, Type type) {
        bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        this.type = type;
    }

    /**
     * Each constant logs under the same tag at its own level.
     */
    public enum Type {
        ERROR {
            @Override
            public void printResult(String result) {
                Log.e("GoogleInstaller", "Error："+result);
            }
        },
        INFO {
            @Override
            public void printResult(String result) {
                Log.i("GoogleInstaller", "Info："+result);
            }
        }
        ;

        public abstract void printResult(String result);
    }

    @Override
    public void run() {
        String result;
        type.printResult("运行");
        running = true;
        while (running) {
            result = null;
            try {
                // A read error leaves result null, which ends the loop the same way as end of
                // stream.
                result = bufferedReader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (null == result) running = false;
            else type.printResult(result);
        }
        type.printResult("结束");
    }

    /**
     * Clears the run flag and closes the reader; the thread also ends by itself at end of stream.
     */
    public void destory() {
        running = false;
        if (bufferedReader != null) {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
