/*
 * Keeps one process-wide static flag; update and direct writes both set it without
 * synchronization.
 */
package common.app.base.util;

/**
 * Whether the launcher has stopped; NetworkReceiver ignores changes while it is set.
 */
public class RunState {

    public static boolean stopped;

    public static void update(boolean stopped) {
        RunState.stopped = stopped;
    }
}
