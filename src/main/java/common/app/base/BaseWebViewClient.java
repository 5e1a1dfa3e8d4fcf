/*
 * Links a page to native code: initBridge exposes a Bridge as window.AppBridge, and its send hands
 * the page's string to the JsCallback along with a JsResponse that writes back into the page.
 */
package common.app.base;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * WebViewClient with a JavaScript bridge: the page's window.AppBridge.send(data) reaches the
 * JsCallback on the main thread; JsResponse.callback(data) calls window.onAppBridgeResponse(data).
 */
public class BaseWebViewClient extends WebViewClient {

    public interface JsCallback {
        void handle(Object data, JsResponse response);
    }

    public interface JsResponse {
        void callback(Object data);
    }

    protected WebView webView;
    protected JsCallback handler;

    public BaseWebViewClient(WebView webView, JsCallback handler) {
        this.webView = webView;
        this.handler = handler;
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void initBridge() {
        // Must run before the page loads; an object added later appears only after the next load.
        webView.addJavascriptInterface(new Bridge(), "AppBridge");
    }

    public class Bridge {
        @JavascriptInterface
        public void send(final String data) {
            // send runs on a WebView background thread, so the handler is posted to the UI thread.
            // The reply is quoted as a JavaScript string literal, and the && makes a missing page
            // handler a no-op.
            webView.post(() -> handler.handle(data, reply -> webView.evaluateJavascript(
                    "window.onAppBridgeResponse && window.onAppBridgeResponse("
                            + JSONObject.quote(String.valueOf(reply)) + ")", null)));
        }
    }
}
