/*
 * Tests the VIP purchase screen against the test API server, with MspApp's IWXAPI wrapped in a
 * dynamic proxy so every pay request the screen sends is recorded while the real object still
 * handles it. setUp sets rank, level, net type and expiry on UserBean before the activity is
 * built, so the header can be checked against them. Tests follow an order from submission through
 * the order reply, the pay request, order polling and the server marking it paid. tearDown puts
 * the real API back on the shared MspApp and cancels the screen's timer before destroying it.
 */
package cn.ralvalin.xdy.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.lib.core.user.UserBean;
import cn.ralvalin.xdy.MspApp;
import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.support.TestServer;
import cn.ralvalin.xdy.support.Ui;
import cn.ralvalin.xdy.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
public class BuyVipTest {
    private ApiServer server;
    private ActivityController<BuyVip> controller;
    private BuyVip buy;
    private IWXAPI realApi;
    /**
     * Arguments of every sendReq call, in call order.
     */
    private final List<Object> sent = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        TestServer.deviceLogin("i5-vip");
        UserBean u = UserBean.instance;
        u.setRank(7);
        u.setLevel(2);
        u.setNetType(1);
        u.setRemark("2030-01-01");
        MspApp app = MspApp.getInstance();
        // Kept so the proxy can delegate to it and tearDown can restore it; MspApp.wxApi is
        // shared, so leaving the proxy there would carry into other tests.
        realApi = app.wxApi;
        app.wxApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (p, method, args) -> {
                    if (method.getName().equals("sendReq")) sent.add(args[0]);
                    // Every method, sendReq included, still goes to the real API, so the screen
                    // gets its normal return values.
                    return method.invoke(realApi, args);
                });
        controller = Robolectric.buildActivity(BuyVip.class, new Intent(RuntimeEnvironment.getApplication(), BuyVip.class)).setup();
        buy = controller.get();
    }

    @After
    public void tearDown() {
        MspApp.getInstance().wxApi = realApi;
        buy.timer.cancel();
        controller.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) buy.findViewById(id)).getText().toString();
    }

    /**
     * Resource id that the view's background drawable was loaded from, as Robolectric records it.
     */
    private static int bg(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** 开通 with the chosen period; returns the new order's id once the reply is in. */
    private String submit() {
        buy.findViewById(R.id.vip_pay_submit).performClick();
        // orderId is empty until the order reply is handled, so a non-empty id marks that the
        // reply has arrived.
        Ui.waitFor(() -> !buy.orderId.isEmpty());
        return buy.orderId;
    }

    @Test
    public void showsMemberFromUserBeanAndVipTextFromServer() {
        UserBean u = UserBean.instance;
        assertEquals(u.getNickName(), text(R.id.user_nick));
        assertEquals("ID:" + u.getSsoId(), text(R.id.user_sn));
        assertEquals("7", text(R.id.user_net_type));
        assertEquals("1", text(R.id.rank_top));
        assertEquals("7", text(R.id.rank_count));
        assertEquals(" / 2", text(R.id.rank_level));
        assertEquals("2030-01-01到期", text(R.id.expire_time));
        // The VIP text arrives with a server reply, so only it is waited for; the UserBean fields
        // above are already on screen after setup().
        Ui.waitFor(() -> text(R.id.vip_content).startsWith("VIP会员：7天 ￥9.90"));
        assertTrue(text(R.id.vip_content).endsWith("您还不是VIP"));
    }

    @Test
    public void choosingAPeriodMarksOnlyItsBox() {
        int[] boxes = {R.id.vip_week_btn, R.id.vip_month_half, R.id.vip_month, R.id.vip_month4};
        String[] periods = {"week", "half", "month", "month4"};
        for (int chosen = 0; chosen < 4; chosen++) {
            buy.findViewById(boxes[chosen]).performClick();
            assertEquals(periods[chosen], buy.vip_period);
            for (int i = 0; i < 4; i++) {
                LinearLayout box = buy.findViewById(boxes[i]);
                boolean on = i == chosen;
                // Only the chosen box uses the first of each pair of backgrounds and the first
                // text color; the other three use the second.
                assertEquals(on ? 0x7f070088 : 0x7f070089, bg(box));
                assertEquals(on ? 0x7f07008a : 0x7f07008b, bg(box.getChildAt(0)));
                assertEquals(on ? 0xfff5af54 : 0xff959595, ((TextView) box.getChildAt(1)).getCurrentTextColor());
            }
        }
    }

    @Test
    public void submitCreatesOrderAndSendsPayReqOrShowsRefusal() throws Exception {
        buy.findViewById(R.id.vip_month).performClick();
        String orderId = submit();
        JSONObject req = server.lastRequest("order/getnew");
        assertEquals("month", req.getString("select_money"));
        assertEquals("wechat", req.getString("type"));
        assertEquals("VIP", req.getString("name"));
        // The pay request is sent only after the order reply, so its arrival is waited for
        // separately.
        Ui.waitFor(() -> sent.size() == 1);
        PayReq pay = (PayReq) sent.get(0);
        assertEquals("1900000109", pay.partnerId);
        // The prepay id ends with the order id, which ties the pay request to the order just
        // created.
        assertTrue(pay.prepayId.endsWith(orderId));
        assertEquals("Sign=WXPay", pay.packageValue);
        assertNotNull(pay.sign);

        // A period outside the four boxes is refused with a toast, and sendReq is not called a
        // second time.
        buy.vip_period = "year";
        buy.findViewById(R.id.vip_pay_submit).performClick();
        Ui.waitForToast("请选择VIP套餐");
        assertEquals(1, sent.size());
    }

    @Test
    public void pollingChangesNothingWhileUnpaidAndMakesVipOncePaid() {
        String orderId = submit();
        // One virtual second after the order, the screen asks order/getinfo about that order id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Ui.waitFor(() -> server.lastRequest("order/getinfo") != null);
        assertEquals(orderId, server.lastRequest("order/getinfo").optString("orderid"));
        // Two more polling seconds while unpaid; the 300 ms real pause gives any reply in flight
        // time to land before vip and the label are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        long t = System.currentTimeMillis() + 300;
        Ui.waitFor(() -> System.currentTimeMillis() > t);
        assertEquals(0, UserBean.instance.getVip());
        assertEquals("立即开通", text(R.id.vip_pay_label));

        // markPaid changes the order on the server; each wait round then moves one virtual second
        // so the next poll sees it.
        assertTrue(server.markPaid(orderId));
        Ui.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return UserBean.instance.getVip() == 1;
        });
        Ui.waitForToast("支付成功");
        assertEquals("立即续费", text(R.id.vip_pay_label));
    }

    @Test
    public void weChatPayOkMakesBuyVipAskForTheOrderAtOnce() {
        String orderId = submit();
        server.markPaid(orderId);
        // WXPayEntryActivity receives an ERR_OK response and must finish itself.
        WXPayEntryActivity wx = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        wx.onResp(resp);
        assertTrue(wx.isFinishing());
        // Unlike the polling test, this test moves no clock itself before waiting, so vip is
        // reached through the pay response.
        Ui.waitFor(() -> UserBean.instance.getVip() == 1);
        assertEquals("立即续费", text(R.id.vip_pay_label));
    }
}
