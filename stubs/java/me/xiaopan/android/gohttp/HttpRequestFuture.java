/*
 * Stand-in for the GoHttp HTTP library, which no registry here serves: a small working
 * replacement with only what the app calls. HttpURLConnection does the HTTP work off the main
 * thread; the listeners are called on the main thread.
 */
package me.xiaopan.android.gohttp;

import java.util.concurrent.Future;

public class HttpRequestFuture {
    private final HttpRequest request;
    private final Future<?> future;

    HttpRequestFuture(HttpRequest request, Future<?> future) {
        this.request = request;
        this.future = future;
    }

    public boolean isFinished() {
        return request.isFinished();
    }

    /** The listener then gets onCanceled and no other callback. */
    public void cancel(boolean mayInterruptIfRunning) {
        request.cancel();
        future.cancel(mayInterruptIfRunning);
    }
}
