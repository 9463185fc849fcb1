/*
 * Shared paths and the cached platform API level, used by the installer tasks and the startup
 * screen.
 */
package com.selrovan.googleinstaller;

import android.os.Build;

public class GoogleConstants {
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    public static final String INSTALL_SYS_DIR = "/system/app/";
    public static final String DATA_DIR_NAME = "GoogleInstaller";
    public static final String DOWNLOAD_DIR = DATA_DIR_NAME + "/download";
}
