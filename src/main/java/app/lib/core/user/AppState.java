/*
 * Process-wide static holder for the current user's id and name plus an enabled switch. Every
 * caller shares the same values; enabled starts false and both strings start null.
 */
package app.lib.core.user;

public class AppState {
    public static String userId;
    public static String userName;
    public static boolean enabled;

    public static String getUserName(){
        return userName;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        AppState.enabled = enabled;
    }

    public static String getUserId() {
        return userId;
    }

    public static void setUserId(String userId) {
        AppState.userId = userId;
    }

    public static void setUserName(String userName) {
        AppState.userName = userName;
    }
}
