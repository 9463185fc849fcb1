/*
 * Stand-in for the GrowingIO analytics SDK, which no registry here serves.
 * It records nothing anywhere; only the calls the app makes are here.
 */
package com.growingio.android.sdk.collection;

import android.app.Application;

public class GrowingIO {
    public static void startTracing(Application application, String projectId) {
    }

    public static void setScheme(String scheme) {
    }
}
