/*
 * Serves both as a base Activity for screens and as the app's HTTP client. post wraps a JSON
 * string and uploadRequest builds a multipart body; both first pass the JSON through withIds.
 * enqueue then joins HttpConfig's base URL with the path and sends the request on the shared
 * OkHttp client. Every outcome, including a local JSON or URL failure, reaches the
 * ResponseCallback through a Handler on the main looper.
 */
package cn.ralvalin.xdy.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.kongzue.baseokhttp.util.JsonMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import app.lib.core.user.AppState;
import app.lib.core.user.UserBean;
import common.app.base.LoadingDialog;
import common.app.base.util.UserSessionHelper;
import lib.json.http.callback.JsonCallback;
import lib.net.http.request.callback.ResponseCallback;
import lib.network.http.core.HttpConfig;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base Activity of most screens, and the app's HTTP client (also used through `new`): posts JSON
 * to <base URL><path> with the member's uid and the device uuid; callbacks run on the main thread.
 */
public class ConnectionManager extends Activity {

    /**
     * Content types for the JSON body and for each uploaded file part.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType FILE = MediaType.parse("application/octet-stream");

    public Context context = this;
    public Context mContext = this;
    public LoadingDialog loadingDialog;
    public LoadingDialog progressDialog;
    public Dialog dialog;

    public ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
    public ArrayList<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
    public ArrayList<HashMap<String, Object>> newList = new ArrayList<HashMap<String, Object>>();
    public ArrayList<HashMap<String, Object>> itemList = new ArrayList<HashMap<String, Object>>();
    public ArrayList<HashMap<String, Object>> pendingList = new ArrayList<HashMap<String, Object>>();
    public ArrayList<HashMap<String, Object>> pendingItems = new ArrayList<HashMap<String, Object>>();
    public ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
    public ArrayList<HashMap<String, Object>> fetchedList = new ArrayList<HashMap<String, Object>>();
    public ArrayList<HashMap<String, Object>> displayList = new ArrayList<HashMap<String, Object>>();

    public int limit = 20;
    public int pageSize = 20;
    public int offset = 0;
    public int pageIndex = 0;

    public UserSessionHelper prefs;
    public UserSessionHelper sessionHelper;

    public ConnectionManager() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields hold the same store instance, which reads the shared user_session
        // preferences.
        prefs = UserSessionHelper.get(this);
        sessionHelper = prefs;
    }

    public void post(String json, String path, ResponseCallback callback) {
        String body;
        try {
            // Invalid JSON sends no request; the JSONException goes to onError instead.
            body = withIds(json);
        } catch (JSONException e) {
            deliverError(callback, e);
            return;
        }
        enqueue(path, RequestBody.create(JSON, body), callback);
    }

    public void post(String json, String path, final JsonCallback callback) {
        // Adapts the text reply to a JsonMap, so JSON callers share the one request path.
        post(json, path, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                callback.onResponse(new JsonMap(response), null);
            }

            @Override
            public void onError(Exception e) {
                // Errors give an empty map plus the exception, so callers test error before
                // reading keys.
                callback.onResponse(new JsonMap(), e);
            }
        });
    }

    /**
     * multipart/form-data: part "json" holds the JSON (with uid and uuid), each file goes in a part
     * named "file[]" with its file name. The server stand-in reads the same names.
     */
    public void uploadRequest(String json, String path, ArrayList<File> files, ResponseCallback callback) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        try {
            // The JSON part is checked before any file part, so a bad JSON string uploads nothing.
            body.addFormDataPart("json", withIds(json));
        } catch (JSONException e) {
            deliverError(callback, e);
            return;
        }
        for (File file : files) {
            // Files are streamed when the request is written, not read here.
            body.addFormDataPart("file[]", file.getName(), RequestBody.create(FILE, file));
        }
        enqueue(path, body.build(), callback);
    }

    /**
     * Records the reply in AppState: enabled when it is not JSON or lacks key, else not enabled and
     * userId holds the value under key.
     */
    public void handleResponse(String response, String key) {
        // Example with key "id": {"id":"7"} disables and stores "7"; {} or plain text falls
        // through to enabled.
        try {
            JSONObject object = new JSONObject(response);
            if (object.has(key)) {
                AppState.setEnabled(false);
                AppState.setUserId(object.optString(key));
                return;
            }
        } catch (JSONException e) {
        }
        AppState.setEnabled(true);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package yields an empty name rather than an exception.
            return "";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The answer is false when there is no connectivity service or no active network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static String withIds(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // When UserBean.instance is null, the JSON is only re-serialized, with no uid or uuid
        // added.
        if (UserBean.instance != null) {
            object.put("uid", UserBean.instance.getUserId());
            object.put("uuid", UserBean.instance.getUuId());
        }
        return object.toString();
    }

    private static void deliverError(final ResponseCallback callback, final Exception e) {
        // Posts even when already on the main thread, so errors always arrive asynchronously,
        // after the caller returns.
        new Handler(Looper.getMainLooper()).post(() -> callback.onError(e));
    }

    private static void enqueue(String path, RequestBody body, final ResponseCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        Request request;
        try {
            // The path is appended as is: a base ending in api/ and the path User/wxlogin give
            // …api/User/wxlogin.
            request = new Request.Builder().url(HttpConfig.getInstance().getBaseUrl() + path).post(body).build();
        } catch (IllegalArgumentException e) {
            deliverError(callback, e);
            return;
        }
        HttpConfig.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Network failures and timeouts from HttpConfig arrive here on an OkHttp worker
                // thread.
                main.post(() -> callback.onError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read on the worker thread; only the finished text crosses to the
                    // main thread.
                    final String text = response.body().string();
                    if (response.isSuccessful()) {
                        main.post(() -> callback.onResponse(text));
                    } else {
                        // A non-2xx status reports an IOException naming the code, such as "HTTP
                        // 500", and drops the body.
                        main.post(() -> callback.onError(new IOException("HTTP " + response.code())));
                    }
                } catch (IOException e) {
                    main.post(() -> callback.onError(e));
                } finally {
                    // Closing in finally frees the connection on success, error status and read
                    // failure alike.
                    response.close();
                }
            }
        });
    }
}
