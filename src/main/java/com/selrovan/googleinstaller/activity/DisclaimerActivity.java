/*
 * Shows the disclaimer text loaded from the app's assets under a fixed title, and tapping the
 * title closes the screen. The static helpers read a whole asset into a string and work with any
 * context.
 */
package com.selrovan.googleinstaller.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selrovan.googleinstaller.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class DisclaimerActivity extends Activity {
    @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_text);

    TextView title = (TextView) findViewById(R.id.text_title);
    title.setText("免责声明");

    TextView content = (TextView) findViewById(R.id.text_content);
    // Decoded with the platform default charset; if the asset can't be read, getString returns
    // null.
    content.setText(getString(getBaseContext(), "disclaimer.txt", Charset.defaultCharset()));

    title.setOnClickListener(new View.OnClickListener() {
      @Override
      @Instrumented
      public void onClick(View v) {
          // Reports the click to the GrowingIO agent before closing.
          VdsAgent.onClick(this, v);
          finish();
      }
    });
  }

    /**
     * Returns null when opening or reading fails; the stream is closed on both the success path
     * and the failure path.
     */
    public static String getString(Context context, String fileName, Charset encoding) {
        String value = null;
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            byte[] bytes = read(in);
            in.close();
            value = new String(bytes, 0, bytes.length, encoding.name());
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
                ignored.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Copies the stream in chunks of up to 1024 bytes until read returns -1, so a 2500-byte asset
     * might arrive as 1024, 1024 and 452. The caller closes the stream.
     */
    public static byte[] read(InputStream in) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = in.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        return bos.toByteArray();
    }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }
}
