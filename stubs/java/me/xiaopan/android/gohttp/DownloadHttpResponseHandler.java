/*
 * Stand-in for the GoHttp HTTP library, which no registry here serves: a small working
 * replacement with only what the app calls. HttpURLConnection does the HTTP work off the main
 * thread; the listeners are called on the main thread.
 */
package me.xiaopan.android.gohttp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/** Writes the body to the given file, reporting total and completed length. */
public class DownloadHttpResponseHandler implements HttpResponseHandler<File> {
    private final File file;

    public DownloadHttpResponseHandler(File file) {
        this.file = file;
    }

    @Override
    public File handleResponse(HttpRequest request, HttpURLConnection connection) throws IOException {
        long totalLength = connection.getContentLengthLong();
        long completedLength = 0;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                completedLength += len;
                request.updateProgress(totalLength, completedLength);
            }
        }
        return file;
    }
}
