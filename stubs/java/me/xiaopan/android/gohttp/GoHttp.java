/*
 * Stand-in for the GoHttp HTTP library, which no registry here serves: a small working
 * replacement with only what the app calls. HttpURLConnection does the HTTP work off the main
 * thread; the listeners are called on the main thread.
 */
package me.xiaopan.android.gohttp;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoHttp {
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "GoHttp");
        thread.setDaemon(true);
        return thread;
    });

    public static GoHttp with(Context context) {
        return new GoHttp();
    }

    public <T> HttpHelper newRequest(String url, HttpResponseHandler<T> responseHandler, HttpRequest.Listener<T> listener) {
        return new HttpHelper(this, url, responseHandler, listener);
    }
}
