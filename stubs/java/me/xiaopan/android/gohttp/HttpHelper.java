/*
 * Stand-in for the GoHttp HTTP library, which no registry here serves: a small working
 * replacement with only what the app calls. HttpURLConnection does the HTTP work off the main
 * thread; the listeners are called on the main thread.
 */
package me.xiaopan.android.gohttp;

import org.apache.http.HttpEntity;

/** Builds one request; go() starts it. */
public class HttpHelper {
    private final HttpRequest request;

    public HttpHelper(GoHttp goHttp, String url, HttpResponseHandler<?> responseHandler, HttpRequest.Listener<?> listener) {
        request = new HttpRequest(url, responseHandler, listener);
    }

    public HttpHelper entity(HttpEntity entity) {
        request.entity = entity;
        return this;
    }

    public HttpHelper method(MethodType method) {
        request.method = method;
        return this;
    }

    public HttpHelper progressListener(HttpRequest.ProgressListener progressListener) {
        request.progressListener = progressListener;
        return this;
    }

    public HttpRequestFuture go() {
        request.listener.onStarted(request);
        return new HttpRequestFuture(request, GoHttp.EXECUTOR.submit(request));
    }
}
