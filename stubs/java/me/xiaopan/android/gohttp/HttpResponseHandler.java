/*
 * Stand-in for the GoHttp HTTP library, which no registry here serves: a small working
 * replacement with only what the app calls. HttpURLConnection does the HTTP work off the main
 * thread; the listeners are called on the main thread.
 */
package me.xiaopan.android.gohttp;

import java.io.IOException;
import java.net.HttpURLConnection;

/** Turns a successful response into the listener's content. */
public interface HttpResponseHandler<T> {
    T handleResponse(HttpRequest request, HttpURLConnection connection) throws IOException;
}
