/*
 * Builds the JSON request body for the market. It holds the requested file names plus this phone's
 * SDK level, primary ABI and screen density, and is returned as a compact JSON string.
 */
package com.selrovan.googleinstaller;

import android.content.Context;
import android.os.Build;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class JsonParams {

    /**
     * The market's "param": the packages asked for by file name, and what the market needs to
     * choose a version that runs on this phone.
     */
    public static String getAppDetailParams(Context context, ArrayList<String> apkNames) {
        // Names keep the list's order. An empty list yields an empty array, and duplicates are
        // sent as given.
        JsonArray names = new JsonArray();
        for (String name : apkNames) {
            names.add(name);
        }
        JsonObject params = new JsonObject();
        params.add("appNames", names);
        params.addProperty("sdkInt", GoogleConstants.SDK_INT);
        params.addProperty("abi", Build.CPU_ABI);
        params.addProperty("density", context.getResources().getDisplayMetrics().densityDpi);
        return params.toString();
    }
}
