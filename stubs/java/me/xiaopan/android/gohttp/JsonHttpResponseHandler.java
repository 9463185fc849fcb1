/*
 * Stand-in for the GoHttp HTTP library, which no registry here serves: a small working
 * replacement with only what the app calls. HttpURLConnection does the HTTP work off the main
 * thread; the listeners are called on the main thread.
 */
package me.xiaopan.android.gohttp;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/** Reads a JSON body into the given class. */
public class JsonHttpResponseHandler<T> implements HttpResponseHandler<T> {
    private final Class<T> type;

    public JsonHttpResponseHandler(Class<T> type) {
        this.type = type;
    }

    @Override
    public T handleResponse(HttpRequest request, HttpURLConnection connection) throws IOException {
        try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, type);
        }
    }
}
