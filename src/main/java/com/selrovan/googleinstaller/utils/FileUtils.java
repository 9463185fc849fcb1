/*
 * Helpers over external storage: whether it is mounted, paths in the download folder under its
 * root, folder creation, file size and folder listing.
 */
package com.selrovan.googleinstaller.utils;

import android.os.Environment;

import com.selrovan.googleinstaller.GoogleConstants;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class FileUtils {

    /** 外部存储是否已挂载 */
    public static boolean isExistSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A file in the download folder; "root" names the download folder itself.
     */
    public static String getDownloadPath(String fileName) {
        String downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + GoogleConstants.DOWNLOAD_DIR;
        // For "a.apk" the result is the download folder followed by a separator and a.apk. Only
        // the exact string "root" returns the folder itself.
        return "root".equals(fileName) ? downloadDir : downloadDir + File.separator + fileName;
    }

    public static void createPathDir(String path) {
        // The result of mkdirs is ignored, so a failure and an already existing folder both pass
        // silently.
        new File(path).mkdirs();
    }

    public static long getFileSize(File file) {
        // File.length returns 0 for a missing file as well as an empty one.
        return file.length();
    }

    /** Null where the path is not a readable folder. */
    public static List<File> getFileList(String path) {
        File[] files = new File(path).listFiles();
        return files == null ? null : Arrays.asList(files);
    }
}
