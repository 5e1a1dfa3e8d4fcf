/*
 * Robolectric tests that run the home tab inside a real HomeActivity against the shared test API
 * server. Each test signs in a new device member, so balances, level and power start from the same
 * seed values. The main looper is moved by hand: clock() advances virtual time only, and waitFor()
 * alternates one 16 ms frame with a short real sleep, so replies from other threads get posted and
 * handled. Helpers read views from the fragment root, change balances on the server directly and
 * read back the last body the app posted, so a test can check both what the screen shows and what
 * the app sent.
 */
package cn.ralvalin.xdy.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import app.lib.core.user.UserBean;
import cn.ralvalin.xdy.HomeActivity;
import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.Webapp;
import cn.ralvalin.xdy.my.BuyVip;
import cn.ralvalin.xdy.my.GoldToMoneyActivity;
import cn.ralvalin.xdy.support.TestServer;
import cn.ralvalin.xdy.support.Ui;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import server.ApiServer;

/** The home tab (TodayFragment) as HomeActivity shows it. */
@RunWith(RobolectricTestRunner.class)
public class TodayFragmentTest {
    private ApiServer server;
    private String uuid;
    private ActivityController<HomeActivity> screen;
    private HomeActivity home;
    /**
     * Root view of fragment 0, read once in setUp after setup() has created the fragments; every
     * view lookup below goes through it.
     */
    private View root;

    /** A fresh device member signed in as MainActivity does it; returns its uuid. */
    static String signIn(ApiServer server) throws Exception {
        // nanoTime makes each uuid unique, so each test gets a new member rather than one whose
        // water or level was changed by an earlier test.
        String uuid = "i6-" + System.nanoTime();
        TestServer.deviceLogin(uuid);
        return uuid;
    }

    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        uuid = signIn(server);
        // Endless jitter animations: a free-running Choreographer would move the clock by minutes.
        ShadowChoreographer.setPaused(true);
        // setup() takes the activity through create, start and resume, so the fragment's views
        // exist by the time root is read below.
        screen = Robolectric.buildActivity(HomeActivity.class).setup();
        home = screen.get();
        root = home.fragments.get(0).getView();
    }

    @After
    public void tearDown() {
        Ui.close(screen);
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        root.findViewById(id).performClick();
    }

    private static void clock(long ms) {
        // Runs every main-looper task due within ms of virtual time; no real time passes, so
        // replies still on network threads are not waited for here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for replies; each step moves the clock one frame on (the screen keeps drawing). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 15-second limit is measured in wall time, not virtual time, because replies are
        // waited for in real time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // One 16 ms frame per round keeps timers and animations moving without leaping ahead,
            // and the 10 ms sleep gives reply threads time to post back; 15000 / 10 allows at most
            // about 1500 rounds, about 24 s of virtual time.
            clock(16);
            Thread.sleep(10);
        }
    }

    private static void toast(String text) throws InterruptedException {
        // Only the latest toast is compared, so a toast with the same text still left from earlier
        // in the test passes at once; ShadowToast.reset() is needed where that matters.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void refresh(String water) throws InterruptedException {
        // Five seconds is the repeat interval that dashboardRefreshesAfterOneSecondThenEveryFive
        // checks, so at least one more fetch falls due before the water text is awaited.
        clock(5000);
        waitFor(() -> text(R.id.todayWaterOfSy).equals(water));
    }

    private void spendWater(int n) throws Exception {
        // Changes the balance on the server without the app, so only a later dashboard fetch can
        // show it.
        server.call("index/updateNum", new JSONObject().put("uuid", uuid).put("type", "delWater").put("num", n));
    }

    /** The last index/updateNum the app posted, as "type num". */
    private String update() {
        // Posts made through server.call are not recorded here: after two spendWater calls
        // exchangeAmountStaysBetweenTenAndTheWaterBalance still gets null for this path.
        JSONObject b = server.lastRequest("index/updateNum");
        return b.optString("type") + " " + b.optInt("num");
    }

    private String started() {
        // Each call takes the next queued launch, in launch order, so every check pairs with
        // exactly one click.
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void dashboardRefreshesAfterOneSecondThenEveryFive() throws Exception {
        ImageView avatar = root.findViewById(R.id.today_avator);
        assertEquals(R.mipmap.kjzh2, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        // 999 ms is one short of the first fetch delay, so the water text is still empty; the
        // following 1 ms crosses it.
        clock(999);
        assertEquals("", text(R.id.todayWaterOfSy));
        clock(1);
        waitFor(() -> text(R.id.todayWaterOfSy).equals("300g"));
        assertEquals("0", text(R.id.text_gongxian));
        assertEquals("500", text(R.id.todayGoldOfSy));
        assertEquals("当前分红池:￥10000.00元", text(R.id.todayPoolTextNoticeWidget));
        assertEquals("分红可达:￥0.00元", text(R.id.todayPoolTextNoticeWidgetMe));
        assertEquals("+60", text(R.id.text_jinyan));
        assertTrue(shown(R.id.todayDongli1));
        assertEquals("升级至Lv.2", text(R.id.todayShengjiTextLevel));
        assertEquals("消耗动力：50动力", text(R.id.todayShengjiTextCost));
        // The same reply also writes the gold balance into the shared UserBean, not only into the
        // view.
        assertEquals(500, UserBean.instance.gold);
        // 300 - 100 = 200: the spend appears only after the next five-second fetch, and UserBean
        // points follow the same reply.
        spendWater(100);
        refresh("200g");
        assertEquals(200, UserBean.instance.getPoints());
        JSONObject last = server.lastRequest("index/getnum");
        // After the screen is closed, ten virtual seconds (two intervals) must post no new getnum;
        // assertSame shows the last recorded body is still the same object.
        Ui.close(screen);
        clock(10000);
        assertSame(last, server.lastRequest("index/getnum"));
    }

    @Test
    public void upgradeDialogUpgradesThenRefusesWhenPowerIsShort() throws Exception {
        refresh("300g");
        // todayShengjiCloseBtn opens the upgrade panel, and cancel hides it again.
        click(R.id.todayShengjiCloseBtn);
        assertTrue(shown(R.id.todayShengjiLayout));
        click(R.id.todayShengjiCancel);
        assertFalse(shown(R.id.todayShengjiLayout));
        click(R.id.todayShengjiCloseBtn);
        // The first upgrade costs the 50 power the dashboard shows; the second, from Lv.2, needs
        // 100, is refused, and leaves the panel open.
        click(R.id.todayShengjiUpgrade);
        toast("升级成功，当前Lv.2");
        waitFor(() -> text(R.id.todayShengjiTextLevel).equals("升级至Lv.3"));
        assertFalse(shown(R.id.todayShengjiLayout));
        click(R.id.todayShengjiCloseBtn);
        click(R.id.todayShengjiUpgrade);
        toast("动力不足，升级需要100动力");
        assertTrue(shown(R.id.todayShengjiLayout));
    }

    @Test
    public void exchangeSpendsWaterCountsDownThenShowsThePowerPoint() throws Exception {
        refresh("300g");
        click(R.id.todayGongxianBtn);
        assertTrue(shown(R.id.todayShuidiLayout));
        // todayTaskMinusData1 raises the amount by 10 from its starting 10, so 20 water is
        // exchanged; todayTaskAddData1 lowers it, as the bounds test shows.
        click(R.id.todayTaskMinusData1);
        click(R.id.todayAddActionBtn);
        assertFalse(shown(R.id.todayShuidiLayout));
        assertTrue(shown(R.id.todayTaskCountdown1Layout));
        waitFor(() -> text(R.id.todayTaskCountdown1).equals("正在获取动力，剩余时间：9"));
        // delWater is already posted when the countdown shows 9, before it ends.
        assertEquals("delWater 20", update());
        waitFor(() -> text(R.id.todayTaskCountdown1).equals("正在获取动力，剩余时间：4"));
        // The layout hides when the countdown reaches 0, and the last text stays in the view.
        waitFor(() -> !shown(R.id.todayTaskCountdown1Layout));
        assertEquals("正在获取动力，剩余时间：0", text(R.id.todayTaskCountdown1));
        // At the end, 20 experience is added to the shown 60, giving +80, and is posted as
        // addJinyan 20; the power point stays visible.
        waitFor(() -> text(R.id.text_jinyan).equals("+80"));
        assertEquals("addJinyan 20", update());
        assertTrue(shown(R.id.todayDongli1));
        // The server balance dropped by the same amount: 300 - 20 = 280.
        refresh("280g");
    }

    @Test
    public void leavingDuringTheExchangeCountdownStopsIt() throws Exception {
        refresh("300g");
        click(R.id.todayGongxianBtn);
        click(R.id.todayAddActionBtn);
        waitFor(() -> text(R.id.todayTaskCountdown1).equals("正在获取动力，剩余时间：9"));
        // Each waitFor round moves 16 ms, so 1.5 s of rounds (roughly 150) is about 2.4 s of
        // virtual time, more than one countdown second; the text must still read 9.
        Ui.close(screen);
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals("正在获取动力，剩余时间：9", text(R.id.todayTaskCountdown1));
    }

    @Test
    public void exchangeAmountStaysBetweenTenAndTheWaterBalance() throws Exception {
        refresh("300g");
        click(R.id.todayGongxianBtn);
        // The amount starts at 10, so lowering it is refused with a toast and the value stays at
        // 10.
        click(R.id.todayTaskAddData1);
        toast("最低兑换10");
        assertEquals("10", text(R.id.todayCostTextView));
        spendWater(280);
        refresh("20g");
        // With 20 water, raising to 20 is allowed because it equals the balance; the next raise to
        // 30 is refused and the value stays at 20.
        click(R.id.todayTaskMinusData1);
        assertEquals("20", text(R.id.todayCostTextView));
        click(R.id.todayTaskMinusData1);
        toast("您的水滴不足，快去观看视频吧");
        assertEquals("20", text(R.id.todayCostTextView));
        // Lowering to 10 and raising again leaves 20 selected while the balance then drops to 10.
        click(R.id.todayTaskAddData1);
        assertEquals("10", text(R.id.todayCostTextView));
        click(R.id.todayTaskMinusData1);
        spendWater(10);
        refresh("10g");
        // Cleared so the check below can only see a toast raised by the exchange button, not the
        // identical one from earlier.
        ShadowToast.reset();
        click(R.id.todayAddActionBtn);
        assertEquals("您的水滴不足，快去观看视频吧", ShadowToast.getTextOfLatestToast());
        // A refused exchange posts nothing and starts no countdown.
        assertNull(server.lastRequest("index/updateNum"));
        assertFalse(shown(R.id.todayTaskCountdown1Layout));
    }

    @Test
    public void collectingThePowerPointAddsContribution() throws Exception {
        refresh("300g");
        click(R.id.todayDongli1);
        // 600 ms of virtual time runs first; then the contribution shows the collected 100, the
        // point hides and addDongli 100 has been posted.
        clock(600);
        waitFor(() -> text(R.id.text_gongxian).equals("100"));
        assertFalse(shown(R.id.todayDongli1));
        assertEquals("addDongli 100", update());
    }

    @Test
    public void buttonsOpenTheirScreensAndRedPacketsNeedVip() throws Exception {
        click(R.id.todayHbListBtn);
        // Without VIP the red-packet button shows a toast and opens BuyVip instead of the list.
        toast("只对VIP用户开放");
        assertEquals(BuyVip.class.getName(), started());
        // The next tap opens the list with no waiting in between, so the VIP check reads the
        // shared UserBean directly.
        UserBean.instance.setVip(1);
        click(R.id.todayHbListBtn);
        assertEquals(HbListActivity.class.getName(), started());
        click(R.id.todayTixianBtn);
        assertEquals(GoldToMoneyActivity.class.getName(), started());
        click(R.id.todayShareBtn);
        assertEquals(ShareGo.class.getName(), started());
        // The power-task button and the all-info entry both open Webapp.
        click(R.id.todayDongliTaskBtn);
        assertEquals(Webapp.class.getName(), started());
        click(R.id.todayTaskAllInfo);
        assertEquals(Webapp.class.getName(), started());
        click(R.id.todayVideoBtn);
        // The video button only shows a toast and starts nothing.
        toast("视频待接入");
    }
}
