/*
 * Persists one installed-success flag in the private preference file named by SETTING_PREFS_NAME,
 * opened through the application context. The setter and getter share a single key.
 */
package com.selrovan.googleinstaller.utils;

import android.app.Activity;
import android.content.SharedPreferences;

import com.selrovan.googleinstaller.GoogleInstallerApplication;

public class PreferenceUtil {

    // 自定义设置的xml
    public static final String SETTING_PREFS_NAME = "setting";

    private static SharedPreferences getSharedPreferences() {

        return GoogleInstallerApplication.getContext().getSharedPreferences(
                PreferenceUtil.SETTING_PREFS_NAME, Activity.MODE_PRIVATE);
    }

    public static void setInstalledSuccess(boolean isInstalled) {
        getSharedPreferences().edit().putBoolean("installed_success", isInstalled).commit();
    }

    public static boolean getInstalledSuccess() {
        // Reads false until the setter has run at least once.
        return getSharedPreferences().getBoolean("installed_success", false);
    }
}
