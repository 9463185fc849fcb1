/*
 * Stand-in for the GoHttp HTTP library, which no registry here serves: a small working
 * replacement with only what the app calls. HttpURLConnection does the HTTP work off the main
 * thread; the listeners are called on the main thread.
 */
package me.xiaopan.android.gohttp;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** One request; run() does the HTTP work on a background thread. */
@SuppressWarnings({"rawtypes", "unchecked"})
public class HttpRequest implements Runnable {
    final String url;
    final HttpResponseHandler responseHandler;
    final Listener listener;
    MethodType method = MethodType.GET;
    HttpEntity entity;
    ProgressListener progressListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean canceled;
    private volatile boolean finished;

    HttpRequest(String url, HttpResponseHandler<?> responseHandler, Listener<?> listener) {
        this.url = url;
        this.responseHandler = responseHandler;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method.name());
            if (entity != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
                try (OutputStream out = connection.getOutputStream()) {
                    entity.writeTo(out);
                }
            }
            int status = connection.getResponseCode();
            if (status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            Object result = responseHandler.handleResponse(this, connection);
            deliver(() -> listener.onCompleted(this, null, result, false, false));
        } catch (Exception e) {
            deliver(() -> listener.onFailed(this, null, new Failure(e), false, false));
        }
    }

    void updateProgress(long totalLength, long completedLength) {
        if (progressListener != null) {
            mainHandler.post(() -> {
                if (!canceled) {
                    progressListener.onUpdateProgress(this, totalLength, completedLength);
                }
            });
        }
    }

    private void deliver(Runnable callback) {
        mainHandler.post(() -> {
            if (!canceled) {
                finished = true;
                callback.run();
            }
        });
    }

    void cancel() {
        if (!finished) {
            canceled = true;
            finished = true;
            mainHandler.post(() -> listener.onCanceled(this));
        }
    }

    boolean isFinished() {
        return finished;
    }

    public interface Listener<T> {
        void onStarted(HttpRequest httpRequest);

        void onCompleted(HttpRequest httpRequest, HttpResponse httpResponse, T responseContent, boolean isCache, boolean isContinueCallback);

        void onFailed(HttpRequest httpRequest, HttpResponse httpResponse, Failure failure, boolean isCache, boolean isContinueCallback);

        void onCanceled(HttpRequest httpRequest);
    }

    public interface ProgressListener {
        void onUpdateProgress(HttpRequest httpRequest, long totalLength, long completedLength);
    }

    public static class Failure {
        private final Exception exception;

        public Failure(Exception exception) {
            this.exception = exception;
        }
    }
}
