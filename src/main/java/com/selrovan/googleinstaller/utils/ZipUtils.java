/*
 * Extracts a zip archive into a directory on the calling thread while a second thread polls the
 * zip4j progress monitor and sends START, HANDLING percentages, and COMPLETED or ERROR messages to
 * an optional Handler. Each entry name is first resolved against the destination and rejected if
 * it lands outside it. The source can be deleted afterwards, by the poller when a handler exists
 * and otherwise by the calling thread.
 */
package com.selrovan.googleinstaller.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.UnzipParameters;
import net.lingala.zip4j.progress.ProgressMonitor;

public class ZipUtils {
    private static String TAG = "ZipUtils";

    /**
     * Blocks until extraction ends. It throws ZipException on failed validation, an escaping entry
     * or a failed extract, and only the last case interrupts the poller.
     */
    public static void unZip(File zipFile, String filePath, Handler handler,
                              boolean deleteSource, String passwd) throws ZipException {
        Log.d(TAG, "开始解压");
        ZipFile zFile = new ZipFile(zipFile);// 首先创建ZipFile指向磁盘上的.zip文件
        zFile.setFileNameCharset("GBK");// 设置文件名编码，在GBK系统中需要设置
        if (!zFile.isValidZipFile()) {// 验证.zip文件是否合法，包括文件是否存在、是否为zip文件、是否被损坏等
            throw new ZipException("valid exception");
        }
        File destDir = new File(filePath);// 解压目录
        if (!destDir.exists()) {
            destDir.mkdir();
        }
        if (zFile.isEncrypted()) {
            zFile.setPassword(passwd);// 设置密码
        }
        // Runs before the poller starts and before anything is written, so a rejected entry leaves
        // only the created directory behind.
        checkEntries(zFile, destDir);
        final ProgressMonitor progressMonitor = zFile.getProgressMonitor();
        // Written by the calling thread after extractAll returns and read by the poller. It is
        // atomic so the change is seen across threads.
        final AtomicBoolean extracted = new AtomicBoolean(false);
        final Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // 刚开始
                    if (handler == null) {
                        return;
                    }
                    handler.sendEmptyMessage(CompressStatus.START);
                    while (true) {
                        // Polling every 50 ms sends about twenty HANDLING messages a second, each
                        // with a fresh Bundle.
                        Thread.sleep(50);
                        // zip4j resets the monitor to 0 once the extract ends, so a finished extract counts as 100.
                        int percent = extracted.get() ? 100 : progressMonitor.getPercentDone();
                        Bundle data = new Bundle();
                        data.putInt(CompressStatus.PERCENT, percent);
                        Message msg = new Message();
                        msg.what = CompressStatus.HANDLING;
                        msg.setData(data);
                        handler.sendMessage(msg);
                        // The loop ends once the monitor reports 100 or more or the extract has
                        // finished, and COMPLETED follows.
                        if (percent >= 100) {
                            handler.sendEmptyMessage(CompressStatus.COMPLETED);
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Bundle data = new Bundle();
                    data.putString(CompressStatus.ERROR_COM, e.getMessage());
                    Message msg = new Message();
                    msg.what = CompressStatus.ERROR;
                    msg.setData(data);
                    handler.sendMessage(msg);
                } finally {
                    // Without a handler this thread returns at once, and the source is deleted
                    // below, once the extract has ended.
                    if (deleteSource && handler != null) {
                        zipFile.delete();
                    }
                }

            }
        });
        t.start();
        // Extraction runs on this thread, so the call below blocks and its ZipException reaches
        // the catch.
        zFile.setRunInThread(false);// 设置是否单独开线程去解压(耗时操作)..
        UnzipParameters up = new UnzipParameters();// 解压参数
        up.setIgnoreHiddenFileAttribute(true);// 忽略隐藏文件属性
        try {
            zFile.extractAll(filePath, up);// 解压全部文件,并设置解压参数
        } catch (ZipException e) {
            t.interrupt();// the polling thread then sends ERROR and ends
            throw e;
        }
        // Set only on success. The poller's next tick then reports 100 and sends COMPLETED.
        extracted.set(true);
        if (deleteSource && handler == null) {
            zipFile.delete();
        }
    }

    /**
     * Accepts an entry only if its canonical path equals destDir or starts with destDir plus a
     * separator. For example, with destDir /data/out, entry ../x resolves to /data/x and fails.
     * The separator keeps /data/outside from passing as inside /data/out.
     */
    private static void checkEntries(ZipFile zFile, File destDir) throws ZipException {
        List<?> headers = zFile.getFileHeaders();
        if (headers == null) {
            return;
        }
        try {
            String base = destDir.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            for (Object header : headers) {
                String name = ((FileHeader) header).getFileName();
                String entryPath = new File(destDir, name).getCanonicalPath();
                if (!entryPath.equals(base) && !entryPath.startsWith(prefix)) {
                    throw new ZipException("invalid entry: " + name);
                }
            }
        } catch (IOException e) {
            // Wraps canonicalization failures so callers see one exception type.
            throw new ZipException(e.getMessage());
        }
    }

    /**
     * Holds the message what codes and Bundle keys shared by the poller and handler code. The four
     * codes run consecutively from 10000.
     */
    public class CompressStatus {
        /**
         * 开始
         */
        public static final int START = 10000;
        /**
         * 进行中
         */
        public static final int HANDLING = 10001;
        /**
         * 完成
         */
        public static final int COMPLETED = 10002;
        /**
         * 错误
         */
        public static final int ERROR = 10003;
        /**
         * 百分比
         */
        public static final String PERCENT = "PERCENT";
        /**
         * 错误消息
         */
        public static final String ERROR_COM = "ERROR";
    }


}
