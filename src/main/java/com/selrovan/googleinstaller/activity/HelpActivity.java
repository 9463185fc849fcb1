/*
 * Shows the asset help.txt under a fixed title and finishes the activity when the title is tapped.
 * The text is read through DisclaimerActivity.getString.
 */
package com.selrovan.googleinstaller.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selrovan.googleinstaller.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.nio.charset.Charset;

public class HelpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_text);

        TextView title = (TextView) findViewById(R.id.text_title);
        title.setText("帮助");

        TextView content = (TextView) findViewById(R.id.text_content);
        // The asset is decoded with the platform default charset, so it reads correctly only where
        // that default matches the file's encoding. ScreensTest compares the shown text against a
        // UTF-8 read of the same asset.
        content.setText(DisclaimerActivity.getString(getBaseContext(), "help.txt", Charset.defaultCharset()));

        // Tapping the title closes the screen.
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
            }
        });
    }
}
