/*
 * Returns a stable device id: the system ANDROID_ID when it has one, otherwise one UUID generated
 * once and stored under device_uuid for later calls.
 */
package common.app.base;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

import common.app.base.util.UserSessionHelper;

/**
 * The device id: ANDROID_ID, or else a random UUID kept in the session store.
 */
public class DeviceIdHelper {

    private final Context context;

    public DeviceIdHelper(Context context) {
        this.context = context;
    }

    public String getDeviceId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Checking the length too sends an empty ANDROID_ID to the fallback instead of returning
        // it.
        if (id != null && id.length() > 0) {
            return id;
        }
        UserSessionHelper store = UserSessionHelper.get(context);
        id = store.getString("device_uuid");
        // Only the first fallback call generates an id; later calls return the stored value.
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.putString("device_uuid", id);
        }
        return id;
    }
}
