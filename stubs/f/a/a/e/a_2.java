// Stand-in for the PhotoPicker library's AndroidLifecycleUtils (not served by Maven Central),
// under the obfuscated name its caller (my/PhotoAdapter) uses.
package f.a.a.e;

import android.app.Activity;
import android.content.Context;

public class a_2 {

    /** canLoadImage(context): false when the context is an Activity that is finishing or destroyed. */
    public static boolean b(Context context) {
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            return !a.isFinishing() && !a.isDestroyed();
        }
        return true;
    }
}
