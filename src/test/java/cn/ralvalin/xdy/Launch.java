/*
 * Runs the app's launch once, printing progress to standard output. MainActivity is built, and the
 * agree button of the latest dialog is clicked when that dialog is showing. Ui.nextStarted then
 * waits for the launcher's next intent, and the screen that intent names is built from that same
 * intent.
 */
package cn.ralvalin.xdy;

import android.app.Dialog;
import android.content.Intent;
import cn.ralvalin.xdy.support.Ui;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program's start under Robolectric (its host here): opens the launcher against the server at
 * the system property api.url (start.sh starts the server stand-in and sets it), accepts the
 * agreement and follows the app to the screen the server's reply chooses.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        System.out.println("[start] server: " + System.getProperty("api.url"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog agreement = ShadowDialog.getLatestDialog();
        // When the agreement is already accepted no dialog is open, so the click is skipped and
        // the launcher goes straight to its device login.
        if (agreement != null && agreement.isShowing()) {
            System.out.println("[start] agreement dialog shown; choosing 同意");
            agreement.findViewById(R.id.tv_agree).performClick();
        }
        Intent next = Ui.nextStarted(main);
        System.out.println("[start] device login done (uid " + app.lib.core.user.UserBean.instance.getUserId()
                + "); launcher opened " + next.getComponent().getShortClassName());
        // Only Login is matched by name; any other target is built as HomeActivity.
        Class<? extends android.app.Activity> screen = next.getComponent().getClassName().equals(Login.class.getName())
                ? Login.class : HomeActivity.class;
        Robolectric.buildActivity(screen, next).setup();
        System.out.println("[start] " + next.getComponent().getShortClassName() + " is showing");
    }
}
