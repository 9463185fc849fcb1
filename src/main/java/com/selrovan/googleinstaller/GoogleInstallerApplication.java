/*
 * Keeps a static reference to the application context for code that has none of its own, and
 * starts GrowingIO tracking when the process starts.
 */
package com.selrovan.googleinstaller;

import android.app.Application;
import android.content.Context;

import com.growingio.android.sdk.collection.GrowingIO;

public class GoogleInstallerApplication extends Application {
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        GrowingIO.startTracing(this, "YOUR_GROWINGIO_PROJECT_ID");
        GrowingIO.setScheme("growing.YOUR_GROWINGIO_URL_SCHEME");
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getContext() { return mContext; }
}
