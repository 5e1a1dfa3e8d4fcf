/*
 * Requests runtime permissions on API 23 and later and does nothing below that; results reach the
 * activity's onRequestPermissionsResult with requestCode.
 */
package ext.android.app.permission;

import android.app.Activity;
import android.os.Build;

/**
 * Asks for runtime permissions (Android 6 and later).
 */
public class PermissionHelper {

    public static void requestPermissions(Activity activity, int requestCode, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
