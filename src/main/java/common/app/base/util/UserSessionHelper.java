/*
 * Wraps the private user_session preferences file; get makes a new wrapper on each call, but all
 * wrappers share the same stored data.
 */
package common.app.base.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one session store (need_login, token, is_agree_me_v3, ...), in SharedPreferences.
 */
public class UserSessionHelper {

    private final SharedPreferences preferences;

    private UserSessionHelper(Context context) {
        preferences = context.getSharedPreferences("user_session", Context.MODE_PRIVATE);
    }

    public static UserSessionHelper get(Context context) {
        return new UserSessionHelper(context);
    }

    public String getString(String key) {
        // An absent key gives null, which DeviceIdHelper relies on.
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, but later reads see the new value at once.
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
