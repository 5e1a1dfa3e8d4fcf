/*
 * Holds one process-wide configuration: the timeout, a lazily built OkHttp client that uses it,
 * and the base URL that every request path is appended to. setTimeout drops the client so the next
 * getClient rebuilds it; calls already made keep the old client.
 */
package lib.network.http.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

import cn.ralvalin.xdy.MspApp;
import okhttp3.OkHttpClient;

/**
 * HTTP settings shared by every request: the timeout, the base URL and the client built from them.
 */
public class HttpConfig {

    private static final HttpConfig instance = new HttpConfig();

    /**
     * Ten seconds, applied alike to connect, read and write.
     */
    private long timeoutMillis = 10000;
    private OkHttpClient client;

    public static HttpConfig getInstance() {
        return instance;
    }

    public synchronized void setTimeout(long timeout, TimeUnit unit) {
        // Example: setTimeout(30, SECONDS) stores 30000.
        timeoutMillis = unit.toMillis(timeout);
        client = null;
    }

    public synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .build();
        }
        return client;
    }

    /**
     * The JVM property "api.url" when set, else the manifest meta-data "API_URL". Paths are
     * appended as they are, so the base URL ends with "/".
     */
    public String getBaseUrl() {
        String url = System.getProperty("api.url");
        if (url != null) {
            return url;
        }
        Context app = MspApp.getInstance();
        try {
            return app.getPackageManager().getApplicationInfo(app.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("API_URL");
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package yields an empty base URL, which enqueue then reports as an error.
            return "";
        }
    }

    /** Whether url is on the API server's host, the one host that web links may send the device's uuid to. */
    public boolean isApiHost(String url) {
        String host = Uri.parse(url).getHost();
        // Only hosts are compared, case-insensitively; scheme, port and path are ignored, and a
        // url without a host gives false.
        return host != null && host.equalsIgnoreCase(Uri.parse(getBaseUrl()).getHost());
    }
}
