/*
 * Stand-in for the GrowingIO analytics SDK's agent, which no registry here serves.
 * It records nothing; showToast and showDialog stand where the app's own show() calls were,
 * so they show the toast or dialog.
 */
package com.growingio.android.sdk.agent;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

public class VdsAgent {
    public static void onClick(Object listener, View view) {
    }

    public static void onClick(Object listener, DialogInterface dialog, int which) {
    }

    public static void showToast(Toast toast) {
        toast.show();
    }

    public static void showDialog(Dialog dialog) {
        dialog.show();
    }
}
