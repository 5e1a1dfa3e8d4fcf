package cn.ralvalin.xdy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;
import cn.ralvalin.xdy.support.TestServer;
import cn.ralvalin.xdy.support.Ui;
import common.app.base.util.UserSessionHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() {
        TestServer.get();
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
        main.get().timer.cancel();
    }

    @Test
    public void agreeingLogsTheDeviceInAndANewDeviceMovesOnToLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
        assertEquals("yes", UserSessionHelper.get(main).getString("is_agree_me_v3"));
        Intent next = Ui.nextStarted(main);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertEquals("yes", UserSessionHelper.get(main).getString("need_login"));
        assertNotNull(TestServer.get().lastRequest("Member/login"));
        assertTrue(main.isFinishing());
    }
}
