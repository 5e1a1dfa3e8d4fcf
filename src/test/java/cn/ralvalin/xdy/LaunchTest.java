/*
 * Checks MainActivity, the launcher, against the test server: the agreement dialog on first run,
 * the device login that agreeing starts, and the screen the reply chooses. It also covers the
 * retries stopping once the launcher is destroyed, the dialog's links and refusal, and the offline
 * dialog. Each test starts from a reset TestServer, reads what the app sent through lastRequest,
 * and takes the launcher's next screen from Ui.nextStarted, which waits for pending replies.
 * Agreement, login need and profile are read back through UserSessionHelper and UserBean.instance.
 */
package cn.ralvalin.xdy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;
import app.lib.core.user.UserBean;
import cn.ralvalin.xdy.support.TestServer;
import cn.ralvalin.xdy.support.Ui;
import common.app.base.DeviceIdHelper;
import common.app.base.util.UserSessionHelper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() {
        // Resetting before every test means lastRequest only sees requests this test caused.
        TestServer.get().reset();
    }

    @Test
    public void firstRunShowsTheAgreementDialog() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MspApp);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(R.id.tv_on_log_start);
        assertTrue(text.getText().toString().contains("《服务协议》和《隐私政策》"));
        assertEquals("不同意", ((TextView) dialog.findViewById(R.id.tv_disagree)).getText().toString());
        assertEquals("同意", ((TextView) dialog.findViewById(R.id.tv_agree)).getText().toString());
        // Cancelling the launcher's timer stops it from firing after this test, which never
        // agrees, has finished.
        main.get().timer.cancel();
    }

    @Test
    public void agreeingLogsTheDeviceInAndANewDeviceMovesOnToLogin() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
        // Clicking 同意 stores the agreement at once, before any login reply has been handled.
        assertEquals("yes", UserSessionHelper.get(main).getString("is_agree_me_v3"));
        Intent next = Ui.nextStarted(main);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertEquals("yes", UserSessionHelper.get(main).getString("need_login"));
        // The device login sends the same uuid the app keeps in UserBean, and a new device gets
        // the guest nickname 游客 plus its returned uid, so uid 1001 would give 游客1001.
        assertEquals(UserBean.instance.getUuId(), TestServer.get().lastRequest("Member/login").getString("uuid"));
        assertEquals("游客" + UserBean.instance.getUserId(), UserBean.instance.getNickName());
        assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // The launcher finishes itself once it has started the next screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void repliesThatLandTogetherOpenTheNextScreenOnce() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
        Thread.sleep(2300); // the 1 s retry sends three logins before the first reply is handled
        Ui.nextStarted(main); // handles every reply that has landed
        // Drains every intent still queued; intents without a component may remain, but none may
        // name another screen.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNull(next.getComponent()); // no second app screen
        }
    }

    @Test
    public void leavingTheLauncherStopsItsLoginRetries() throws Exception {
        // With the agreement already stored, setup skips the dialog and starts the device login
        // and its retries at once.
        UserSessionHelper.get(RuntimeEnvironment.getApplication()).putString("is_agree_me_v3", "yes");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().stop().destroy();
        // The wait lets an in-flight login land before the last request is taken; assertSame then
        // shows no later login reached the server, since a later request would be a different
        // object.
        Thread.sleep(500);
        JSONObject last = TestServer.get().lastRequest("Member/login");
        Thread.sleep(2300); // past the next 2 s retry
        assertSame(last, TestServer.get().lastRequest("Member/login"));
    }

    @Test
    public void agreementLinksOpenWebappAndDisagreeClosesTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(R.id.tv_on_log_start);
        // Spans come back in text order, so the first opens the type yhxy page and the second the
        // yszc page, each on the admin host.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        String[] types = {"yhxy", "yszc"};
        for (int i = 0; i < 2; i++) {
            links[i].onClick(text);
            Intent web = shadowOf(main).getNextStartedActivity();
            assertEquals(Webapp.class.getName(), web.getComponent().getClassName());
            assertEquals("http://admin.service.example/Webapp/My/setting/type/" + types[i], web.getStringExtra("url"));
        }
        // Disagree closes the dialog and finishes the launcher without storing the agreement, so
        // is_agree_me_v3 stays unset.
        dialog.findViewById(R.id.tv_disagree).performClick();
        assertTrue(!dialog.isShowing() && main.isFinishing());
        assertEquals(null, UserSessionHelper.get(main).getString("is_agree_me_v3"));
    }

    @Test
    public void laterRunSkipsTheDialogAndASignedInDeviceGoesHome() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        UserSessionHelper.get(app).putString("is_agree_me_v3", "yes");
        // Signing the seeded account in beforehand on this device's id makes the launcher's device
        // login answer with that member, so Home opens with nickname 小当家 and SEED_CODE as ssoId.
        TestServer.get().call("member/gologin", new JSONObject().put("mobile", ApiServer.SEED_MOBILE)
                .put("password", ApiServer.SEED_PASSWORD).put("uuid", new DeviceIdHelper(app).getDeviceId()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(null, ShadowDialog.getLatestDialog());
        Intent next = Ui.nextStarted(main);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("no", UserSessionHelper.get(main).getString("need_login"));
        assertEquals("小当家", UserBean.instance.getNickName());
        assertEquals(ApiServer.SEED_CODE, UserBean.instance.getSsoId());
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutNetworkTheDialogOffersSettingsOrHome() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi as the active network makes the launcher show the 网络设置提示 dialog.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络设置提示", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the button click posted before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // A second launcher is built because the first one left for the settings screen; this
        // one's negative button goes to Home and finishes it.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
