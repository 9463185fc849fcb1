/*
 * Runs the app's start once against a local market server and prints what the main screen shows
 * instead of asserting it. The server's API address goes into the market.api system property
 * before the main screen is opened, and views are read only after Device.settle and
 * Device.endAnimations, since a view counts as shown only once the animations have ended.
 */
package com.selrovan.googleinstaller;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import market.MarketServer;

/**
 * The app's start in its host (see README; not part of the plain test run): the rooted-device
 * and market stand-ins in place, the launcher activity started as a phone's launcher does, then
 * what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Device.setUp();
        File marketFolder = new File("target/market");
        marketFolder.mkdirs();
        MarketServer market = new MarketServer(marketFolder, 0);
        System.setProperty("market.api", market.apiUrl());
        Activity main = StartTest.openMainScreen().get();
        Device.settle();
        Device.endAnimations();
        System.out.println("== " + main.getClass().getName() + " (" + main.getString(R.string.app_name) + ")");
        for (int id : new int[]{R.id.button_main_install, R.id.button_main_uninstall, R.id.button_main_help,
                R.id.button_main_disclaimer, R.id.button_main_share}) {
            Button button = main.findViewById(id);
            // A button that isn't shown prints hidden even when it is also disabled.
            System.out.println("[" + button.getText() + "] " + (!button.isShown() ? "hidden" : button.isEnabled() ? "enabled" : "disabled"));
        }
        AlertDialog dialog = StartTest.dialog();
        // The latest dialog may be null or already dismissed, so only one still showing is
        // printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + StartTest.title(dialog) + " / " + StartTest.message(dialog));
        }
        market.stop();
    }
}
