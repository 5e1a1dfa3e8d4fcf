/*
 * Receives a JSON reply as a JsonMap, with error null on success.
 */
package lib.json.http.callback;

import com.kongzue.baseokhttp.util.JsonMap;

/**
 * Callback of ConnectionManager.post for a JSON reply, on the main thread. On failure the map is
 * empty and error is set.
 */
public abstract class JsonCallback {

    public abstract void onResponse(JsonMap response, Exception error);
}
