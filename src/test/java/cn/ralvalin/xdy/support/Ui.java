/*
 * Drives Robolectric's main looper while the local server's replies arrive on OkHttp threads.
 * waitFor() alternates between idling the looper and checking a condition, for up to 10 s.
 * landTogether() lets two replies queue up before one looper run, so tests can reach races. The
 * other helpers find started screens, toasts and views, and close a screen while giving late
 * replies time to land.
 */
package cn.ralvalin.xdy.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Waits for replies from the server stand-in and finds views the way a person would. */
public final class Ui {
    private Ui() {
    }

    /** Runs the main looper until the condition holds (network replies arrive from OkHttp's threads). */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 s, with 20 ms between rounds. Each round idles the looper first, so a
        // condition that is already true returns after one idle. A timeout fails the test with
        // AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets the reply of a request already sent arrive without running the main looper, does the
     * second step, lets its replies arrive too, then runs the looper once for all.
     */
    public static void landTogether(Runnable second) {
        // Depends on timing. Each reply must reach the looper's queue within its 500 ms sleep, and
        // nothing checks that it did.
        try {
            Thread.sleep(500);
            second.run();
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the activity starts one of the app's screens, and returns that intent. */
    public static Intent nextStarted(Activity activity) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            // Drains the started intents and skips those without a component. Skipped intents are
            // lost to later calls.
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                if (next.getComponent() != null) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits for a toast with this text. */
    public static void waitForToast(String text) {
        // Only the latest toast counts, so a toast with this text that is followed by a different
        // one is never matched.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The first view under root whose text is exactly this. */
    public static TextView withText(View root, String text) {
        // Searches depth-first in child order. contentEquals also matches styled CharSequence
        // text.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Closes the screen as the system does, and lets replies still on their way land before the next test. */
    public static void close(ActivityController<?> screen) {
        // A screen the test has already destroyed is not taken through the lifecycle again.
        if (!screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
        // Waits about 300 ms while still idling the looper, so late replies are handled before the
        // next test resets the server.
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }
}
