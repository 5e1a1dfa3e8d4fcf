/*
 * Shows a toast on the main thread whatever thread calls it, and maps any type except LENGTH_LONG
 * to a short toast.
 */
package common.app.base.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts from any thread; off the main thread the toast is posted to it.
 */
public class ToastUtil {

    public static void show(Context context, String message) {
        show(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * type is the caller's kind of message (0 hint, 1 info, 2 server reply); 1 (Toast.LENGTH_LONG)
     * shows long, the others short.
     */
    public static void show(final Context context, final String message, final int type) {
        // Example: type 2 gives a short toast.
        Runnable toast = () -> Toast.makeText(context, message,
                type == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        // On the main thread the toast shows at once; on other threads it is posted and shows
        // later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.run();
        } else {
            new Handler(Looper.getMainLooper()).post(toast);
        }
    }
}
