/*
 * Checks the Login screen against a fresh test server. It covers switching between the login,
 * register and reset panels, the SMS code button and its countdown, and the local input checks. It
 * also checks that password login, registration and reset each open Home. Helpers type into and
 * click views by id, and the kept ApiServer is read for the codes it issued and the requests it
 * got. Steps that wait on a network reply go through Ui.waitFor or Ui.waitForToast, while
 * assertOpensHome takes the next screen from Ui.nextStarted.
 */
package cn.ralvalin.xdy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import app.lib.core.user.UserBean;
import cn.ralvalin.xdy.support.TestServer;
import cn.ralvalin.xdy.support.Ui;
import common.app.base.util.UserSessionHelper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The server TestServer.fresh returned for this test; lastCode and lastRequest are read from
     * it.
     */
    private ApiServer server;

    @Before
    public void setUp() {
        server = TestServer.fresh("login-test-device");
    }

    /** Login as MainActivity starts it (a plain intent for Login). */
    private Login start() {
        return Robolectric.buildActivity(Login.class, new Intent(RuntimeEnvironment.getApplication(), Login.class)).setup().get();
    }

    private static void type(Login login, int id, String text) {
        ((TextView) login.findViewById(id)).setText(text);
    }

    private static void click(Login login, int id) {
        login.findViewById(id).performClick();
    }

    private static String text(Login login, int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    /**
     * Passes only when the next started screen is HomeActivity and Login has finished itself.
     */
    private static void assertOpensHome(Login login) {
        assertEquals(HomeActivity.class.getName(), Ui.nextStarted(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerForgetAndBackSwitchTheAccountPanel() {
        Login login = start();
        // Merely opening Login stores mcache_loading as yes.
        assertEquals("yes", UserSessionHelper.get(login).getString("mcache_loading"));
        // account is the register/reset panel and rg_ycode_layout its invite code row, which only
        // the register panel shows.
        View account = login.findViewById(R.id.account), ycode = login.findViewById(R.id.rg_ycode_layout);
        click(login, R.id.register);
        assertEquals("注册", text(login, R.id.rg_go));
        assertEquals(View.VISIBLE, account.getVisibility());
        assertEquals(View.VISIBLE, ycode.getVisibility());
        click(login, R.id.forget);
        assertEquals("重置", text(login, R.id.rg_go));
        assertEquals(View.GONE, ycode.getVisibility());
        click(login, R.id.rg_back);
        assertEquals(View.GONE, account.getVisibility());
    }

    @Test
    public void smsCodeCountsDownAndComesBack() {
        Login login = start();
        click(login, R.id.register);
        type(login, R.id.rg_mobile, "13900001111");
        click(login, R.id.send_verify);
        // The label and toast change off the test's thread, so both are polled rather than read
        // once.
        Ui.waitFor(() -> text(login, R.id.send_verify).equals("重新获取(60)"));
        Ui.waitForToast("验证码已发送");
        assertNotNull(server.lastCode("13900001111"));
        login.countdown = 1000; // skip ahead to the last tick (java.util.Timer runs in real time)
        Ui.waitFor(() -> text(login, R.id.send_verify).equals("发送验证码"));
        // Once the countdown ends the button reads 发送验证码 again and smsState is back at 1, the same
        // value a failed request leaves.
        assertEquals(1, login.smsState);
    }

    @Test
    public void aFailedCodeRequestLetsTheButtonSendAgain() {
        Login login = start();
        click(login, R.id.register);
        type(login, R.id.rg_mobile, "13900001111");
        // Nothing listens on port 1, so the code request fails and the test waits for smsState to
        // return to 1.
        System.setProperty("api.url", "http://127.0.0.1:1/"); // nothing listens there
        click(login, R.id.send_verify);
        Ui.waitFor(() -> login.smsState == 1);
        // Calling TestServer.get again makes the next request reach the test server, and the same
        // button now sends.
        TestServer.get();
        click(login, R.id.send_verify);
        Ui.waitForToast("验证码已发送");
        assertNotNull(server.lastCode("13900001111"));
    }

    @Test
    public void checksToastAndSendNothing() {
        Login login = start();
        click(login, R.id.register);
        // Each row breaks the next check in turn, so the toast names the first check failing: a
        // 10-digit mobile, then a 3-digit code, then a 5-character password, then invite code 888
        // with everything else valid.
        String[][] cases = { // rg_mobile, rg_verify, rg_password, rg_ycode, toast
                {"1390000111", "", "", "", "请输入正确手机号"},
                {"13900001111", "123", "", "", "请输入正确的验证码"},
                {"13900001111", "1234", "12345", "", "密码不能低于6位"},
                {"13900001111", "1234", "123456", "888", "邀请码不正确"}};
        for (String[] c : cases) {
            type(login, R.id.rg_mobile, c[0]);
            type(login, R.id.rg_verify, c[1]);
            type(login, R.id.rg_password, c[2]);
            type(login, R.id.rg_ycode, c[3]);
            click(login, R.id.rg_go);
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
        }
        type(login, R.id.rg_mobile, "1390000111");
        click(login, R.id.send_verify);
        assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast());
        click(login, R.id.forget);
        type(login, R.id.rg_mobile, "13900001111");
        type(login, R.id.rg_verify, "12");
        click(login, R.id.rg_go);
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
        type(login, R.id.l_mobile, "138001380");
        click(login, R.id.loginwith_password);
        assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast());
        type(login, R.id.l_mobile, ApiServer.SEED_MOBILE);
        type(login, R.id.l_password, "12345");
        click(login, R.id.loginwith_password);
        assertEquals("密码不能低于6位", ShadowToast.getTextOfLatestToast());
        // No endpoint received a request, so every check stops before anything is sent.
        for (String path : new String[]{"member/getcode", "member/reg", "member/resetPass", "member/gologin"}) {
            assertNull(path, server.lastRequest(path));
        }
    }

    @Test
    public void passwordLoginFillsTheProfileAndOpensHome() {
        Login login = start();
        type(login, R.id.l_mobile, ApiServer.SEED_MOBILE);
        type(login, R.id.l_password, ApiServer.SEED_PASSWORD);
        click(login, R.id.loginwith_password);
        assertOpensHome(login);
        // The seeded account logs in as uid 1000 named 小当家 with SEED_CODE as ssoId, and the
        // session records a mobile login that no longer needs logging in.
        assertEquals("1000", UserBean.instance.getUserId());
        assertEquals("小当家", UserBean.instance.getNickName());
        assertEquals(ApiServer.SEED_CODE, UserBean.instance.getSsoId());
        assertEquals(ApiServer.SEED_MOBILE, UserBean.instance.mobile);
        UserSessionHelper session = UserSessionHelper.get(login);
        assertEquals("no", session.getString("need_login"));
        assertEquals("mobile", session.getString("authLoginType"));
    }

    @Test
    public void wrongPasswordShowsTheServersStr() {
        Login login = start();
        type(login, R.id.l_mobile, ApiServer.SEED_MOBILE);
        type(login, R.id.l_password, "wrong-pass");
        click(login, R.id.loginwith_password);
        Ui.waitForToast("手机号或密码错误");
        // A refusal shows the server's message, keeps Login open with nothing started, and leaves
        // need_login unset.
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(UserSessionHelper.get(login).getString("need_login"));
    }

    @Test
    public void registerOpensHomeAndARefusalShowsStr() {
        Login login = start();
        click(login, R.id.register);
        type(login, R.id.rg_mobile, "13900002222");
        click(login, R.id.send_verify);
        Ui.waitForToast("验证码已发送");
        // Stopping the countdown keeps its timer from changing the label during the rest of the
        // test.
        login.cancelCountdown();
        // 0000 is refused with 验证码错误; the retry uses the code the server actually issued.
        type(login, R.id.rg_verify, "0000");
        type(login, R.id.rg_password, "secret1");
        type(login, R.id.rg_ycode, ApiServer.SEED_CODE);
        click(login, R.id.rg_go);
        Ui.waitForToast("验证码错误");
        type(login, R.id.rg_verify, server.lastCode("13900002222"));
        click(login, R.id.rg_go);
        assertOpensHome(login);
        // A new member's nickname is 用户 plus the mobile's last four digits, so 13900002222 gives
        // 用户2222.
        assertEquals("用户2222", UserBean.instance.getNickName());
        assertEquals("no", UserSessionHelper.get(login).getString("need_login"));
    }

    @Test
    public void resetOpensHomeAndARefusalShowsStr() throws Exception {
        Login login = start();
        click(login, R.id.forget);
        type(login, R.id.rg_mobile, "13900003333");
        type(login, R.id.rg_verify, "1234");
        type(login, R.id.rg_password, "newpass1");
        click(login, R.id.rg_go);
        // 13900003333 has no account, so the reset is refused with 该手机号未注册.
        Ui.waitForToast("该手机号未注册");
        // A code for the seeded mobile is requested from the server directly, so the reset can use
        // a real code while the password field still holds newpass1.
        server.call("member/getcode", new JSONObject().put("mobile", ApiServer.SEED_MOBILE));
        type(login, R.id.rg_mobile, ApiServer.SEED_MOBILE);
        type(login, R.id.rg_verify, server.lastCode(ApiServer.SEED_MOBILE));
        click(login, R.id.rg_go);
        assertOpensHome(login);
        assertEquals(ApiServer.SEED_CODE, UserBean.instance.getSsoId());
        assertEquals("no", UserSessionHelper.get(login).getString("need_login"));
        assertEquals("newpass1", server.lastRequest("member/resetPass").getString("password"));
    }
}
