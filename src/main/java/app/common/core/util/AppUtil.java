/*
 * Offers a start-up hook whose init does nothing at all.
 */
package app.common.core.util;

/**
 * Called by screens before they build their views; the app needs no set-up there.
 */
public class AppUtil {

    public static void init() {
    }
}
