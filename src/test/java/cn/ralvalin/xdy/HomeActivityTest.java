/*
 * Drives HomeActivity and WXEntryActivity against a local ApiServer. It checks the tab bar and its
 * event-driven switching, the version check and update prompt, the no-network toast, the pay
 * cover, binding through WeChat auth, and logout. Each test logs a device in first and starts
 * activities through start so that tearDown can close them all. Asynchronous replies are awaited
 * with Ui.waitFor or by idling the main looper.
 */
package cn.ralvalin.xdy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.lib.core.user.UserBean;
import app.lib.core.util.LabelCount;
import app.lib.core.util.StringHolder;
import cn.ralvalin.xdy.home.TodayFragment;
import cn.ralvalin.xdy.my.MyInfoFragment;
import cn.ralvalin.xdy.my.TaskFragment;
import cn.ralvalin.xdy.support.TestServer;
import cn.ralvalin.xdy.support.Ui;
import cn.ralvalin.xdy.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.ycbjie.ycupdatelib.UpdateFragment;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private ApiServer server;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Logs a device in before every test; the tests then read the resulting UserBean.instance.
        server = TestServer.get();
        TestServer.deviceLogin("i5-home");
    }

    @After
    public void tearDown() {
        // Closes each controller started in this test, in start order.
        for (ActivityController<?> c : started) Ui.close(c);
    }

    private <T extends android.app.Activity> T start(Class<T> type) {
        // setup runs create, start and resume, so the activity is on screen when returned.
        ActivityController<T> c = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup();
        started.add(c);
        return c.get();
    }

    private static boolean shown(Fragment f) {
        // Shown means added to the manager and not hidden by a transaction.
        return f.isAdded() && !f.isHidden();
    }

    @Test
    public void tabBarShowsFourTabsTodayFirstAndSwitchesOnTapAndOnTabEvent() {
        // Sets the pay state before start; the cover tests below start without setting it.
        UserBean.instance.setPayState("yes");
        HomeActivity home = start(HomeActivity.class);
        // Child 1 of navigationBar is the row of four tabs; each tab holds an icon and then a
        // label.
        LinearLayout bar = (LinearLayout) home.navigationBar.getChildAt(1);
        String[] titles = {"首页", "任务", "拼团", "我的"};
        int[] icons = {R.mipmap.today_on, R.mipmap.task, R.mipmap.goods, R.mipmap.userinfo};
        for (int i = 0; i < 4; i++) {
            LinearLayout tab = (LinearLayout) bar.getChildAt(i);
            TextView text = (TextView) tab.getChildAt(1);
            assertEquals(titles[i], text.getText().toString());
            // Only the selected first tab uses the highlight colour; the other three keep the
            // default.
            assertEquals(i == 0 ? 0xff74bff8 : 0xff333333, text.getCurrentTextColor());
            assertEquals(icons[i], shadowOf(((ImageView) tab.getChildAt(0)).getDrawable()).getCreatedFromResId());
        }
        assertTrue(home.fragments.get(0) instanceof TodayFragment);
        assertTrue(shown(home.fragments.get(0)));
        // The task fragment is not added until its tab is chosen.
        assertFalse(home.fragments.get(1).isAdded());

        bar.getChildAt(1).performClick();
        // Idling the main looper runs the work the click posted before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(home.fragments.get(1) instanceof TaskFragment);
        assertTrue(shown(home.fragments.get(1)));
        assertTrue(home.fragments.get(0).isHidden());
        // The chosen tab switches to its _on icon.
        assertEquals(R.mipmap.task_on, shadowOf(((ImageView) ((LinearLayout) bar.getChildAt(1)).getChildAt(0)).getDrawable()).getCreatedFromResId());

        LabelCount tab = new LabelCount();
        tab.text = "tab";
        tab.count = 3;
        // A LabelCount with text tab and count 3 selects tab index 3 through the event bus and
        // hides the task tab.
        EventBus.getDefault().post(tab);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(home.fragments.get(3) instanceof MyInfoFragment);
        assertTrue(shown(home.fragments.get(3)));
        assertTrue(home.fragments.get(1).isHidden());
    }

    @Test
    public void updateCheckShowsPromptForNewerVersionAndNothingWhenCurrent() {
        // The latest version is 2.0 against the app's 1.0, which the request carries as
        // now_version.
        server.setLatestVersion("2.0");
        HomeActivity home = start(HomeActivity.class);
        // The update check is asynchronous, so the test waits for the prompt fragment to be added.
        Ui.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("UpdateFragment") != null);
        assertEquals("1.0", server.lastRequest("Index/update").optString("now_version"));
        UpdateFragment prompt = (UpdateFragment) home.getSupportFragmentManager().findFragmentByTag("UpdateFragment");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) prompt.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("发现新版本 2.0", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens the apk URL that the server builds from its own base URL.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.url() + "files/app-2.0.apk", view.getData().toString());

        // Keeps the first request object so the wait below can tell when a new check has reached
        // the server.
        JSONObject first = server.lastRequest("Index/update");
        server.setLatestVersion("1.0");
        HomeActivity current = start(HomeActivity.class);
        Ui.waitFor(() -> server.lastRequest("Index/update") != first);
        // After the second request arrives, 500 more milliseconds give a late prompt time to
        // appear before asserting that none did.
        long t = System.currentTimeMillis() + 500;
        Ui.waitFor(() -> System.currentTimeMillis() > t);
        assertNull(current.getSupportFragmentManager().findFragmentByTag("UpdateFragment"));
    }

    @Test
    public void withoutNetworkHomeToastsNetworkUnavailable() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the start-up connectivity check fail.
        shadowOf(cm).setActiveNetworkInfo(null);
        start(HomeActivity.class);
        assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unboundMemberSeesCoverAndDoPaySendsWeChatAuthRequest() {
        List<Object> sent = new ArrayList<>();
        MspApp app = MspApp.getInstance();
        IWXAPI real = app.wxApi;
        // The proxy records every sendReq argument and forwards every call to the real api, which
        // finally puts back.
        app.wxApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (p, method, args) -> {
                    if (method.getName().equals("sendReq")) sent.add(args[0]);
                    return method.invoke(real, args);
                });
        try {
            HomeActivity home = start(HomeActivity.class);
            // need_pay, the cover, shows because this test never sets the pay state to yes.
            assertEquals(View.VISIBLE, home.findViewById(R.id.need_pay).getVisibility());
            home.findViewById(R.id.do_pay).performClick();
            assertEquals(1, sent.size());
            SendAuth.Req req = (SendAuth.Req) sent.get(0);
            // The auth request asks for the snsapi_userinfo scope with state none.
            assertEquals("snsapi_userinfo", req.scope);
            assertEquals("none", req.state);
        } finally {
            app.wxApi = real;
        }
    }

    @Test
    public void weChatAuthOkBindsWeChatAndHidesTheCover() {
        HomeActivity home = start(HomeActivity.class);
        assertEquals(View.VISIBLE, home.findViewById(R.id.need_pay).getVisibility());
        // WXEntryActivity receives the WeChat answer; onResp is called directly instead of through
        // the SDK.
        WXEntryActivity wx = start(WXEntryActivity.class);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "wx-code-1";
        wx.onResp(resp);
        // Binding is asynchronous: the OK answer sends its code to User/wxlogin and the pay state
        // turns yes.
        Ui.waitFor(() -> "yes".equals(UserBean.instance.getPayState()));
        assertEquals("wx-code-1", server.lastRequest("User/wxlogin").optString("code"));
        // The home that is already running hides its cover without being restarted.
        assertEquals(View.GONE, home.findViewById(R.id.need_pay).getVisibility());
        assertTrue(wx.isFinishing());
    }

    @Test
    public void otherWeChatAnswersOnlyFinish() {
        WXEntryActivity wx = start(WXEntryActivity.class);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.code = "x";
        wx.onResp(resp);
        // A cancelled answer finishes the activity at once.
        assertTrue(wx.isFinishing());
        // Waits 500 ms so that a late wxlogin call would have been recorded before asserting that
        // none was sent and the pay state stayed no.
        long t = System.currentTimeMillis() + 500;
        Ui.waitFor(() -> System.currentTimeMillis() > t);
        assertNull(server.lastRequest("User/wxlogin"));
        assertEquals("no", UserBean.instance.getPayState());
    }

    @Test
    public void logoutEventOpensLoginAndClosesHome() {
        HomeActivity home = start(HomeActivity.class);
        // HomeActivity reacts to a StringHolder holding logout, posted on the default bus.
        EventBus.getDefault().post(StringHolder.of("logout"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = Ui.nextStarted(home);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
        // Closing home's controller must also unregister it from the bus.
        Ui.close(started.get(0));
        assertFalse(EventBus.getDefault().isRegistered(home));
    }
}
