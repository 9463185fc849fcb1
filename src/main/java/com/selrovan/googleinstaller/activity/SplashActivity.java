/*
 * Startup screen that makes sure the app's data and download directories exist on external
 * storage. It then opens the main screen and finishes, so back does not return here.
 */
package com.selrovan.googleinstaller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;

import com.selrovan.googleinstaller.GoogleConstants;
import com.selrovan.googleinstaller.R;
import com.selrovan.googleinstaller.utils.FileUtils;

import java.io.File;

public class SplashActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_splash);
        checkDownloadDir();
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        finish();
    }

    private void checkDownloadDir() {
        String rootDir = "";
        String downloadPath = "";
        // Without an SD card both paths stay empty but are still passed to createPathDir.
        if (FileUtils.isExistSDCard()) {
            rootDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + GoogleConstants.DATA_DIR_NAME;
            downloadPath = FileUtils.getDownloadPath("root");
        }
        FileUtils.createPathDir(rootDir);
        FileUtils.createPathDir(downloadPath);
    }

}
