// Stand-in for the PhotoPicker library's AndroidLifecycleUtils (not served by Maven Central),
// with the member its caller (my/PhotoAdapter) uses.
package me.iwf.photopicker.utils;

import android.app.Activity;
import android.content.Context;

public class AndroidLifecycleUtils {

    /** False when the context is an Activity that is finishing or destroyed. */
    public static boolean canLoadImage(Context context) {
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            return !a.isFinishing() && !a.isDestroyed();
        }
        return true;
    }
}
