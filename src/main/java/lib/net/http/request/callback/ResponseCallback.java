/*
 * Requires onResponse; onError is optional, and failures are ignored unless it is overridden.
 */
package lib.net.http.request.callback;

/**
 * Callback of ConnectionManager.post/uploadRequest: the reply body as text, on the main thread.
 */
public abstract class ResponseCallback {

    public abstract void onResponse(String response);

    public void onError(Exception e) {
    }
}
