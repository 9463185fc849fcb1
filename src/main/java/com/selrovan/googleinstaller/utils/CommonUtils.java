/*
 * Gives the app one random identifier. It is created on first request and stored in the default
 * shared preferences, so later calls return the same string.
 */
package com.selrovan.googleinstaller.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class CommonUtils {
    private static final String KEY_GUID = "KEY_GUID";

    public static String getGuid(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String guid = preferences.getString(KEY_GUID, null);
        // A missing value means first use. Commit writes synchronously, so the new id is stored
        // before it is returned.
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_GUID, guid).commit();
        }
        return guid;
    }
}
