/*
 * Robolectric tests of the withdrawal screen (TixianActivity), with the seed member signed in
 * through member/gologin. open() waits until the grid of 6 amounts has arrived. settle() waits
 * until OkHttp has no call to a path in flight, then drains the main looper. The tests follow a
 * withdrawal from the balance shown to the record list and its paging. They also cover a race
 * between the amounts reply and the record reply, and the three refusals made before any request
 * is sent.
 */
package cn.ralvalin.xdy.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import app.lib.core.user.UserBean;
import cn.ralvalin.xdy.Login;
import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.support.TestServer;
import cn.ralvalin.xdy.support.Ui;
import common.app.base.util.UserSessionHelper;
import lib.network.http.core.HttpConfig;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class WithdrawalTest {
    private ApiServer server;

    /** The seed member signed in on this device, as Login leaves it. */
    @Before
    public void setUp() throws Exception {
        server = TestServer.fresh("dev-i9w");
        // The reply's uid and need_login are what later checks depend on.
        // refusesWithoutSignInChoiceOrBalance overwrites need_login with "yes" to force the
        // sign-in path.
        JSONObject r = new JSONObject(server.call("member/gologin", new JSONObject().put("is_login", "yes")
                .put("mobile", ApiServer.SEED_MOBILE).put("password", ApiServer.SEED_PASSWORD).put("uuid", "dev-i9w")));
        UserBean.instance.setUserId(r.getString("uid"));
        UserSessionHelper.get(RuntimeEnvironment.getApplication()).putString("need_login", r.getString("need_login"));
    }

    private TixianActivity open() {
        // setup() takes the activity through create, start and resume.
        // recordOpenedBeforeTheAmountsLandShowsBoth uses create() alone instead, so it can control
        // when replies are handled.
        TixianActivity t = Robolectric.buildActivity(TixianActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TixianActivity.class)).setup().get();
        Ui.waitFor(() -> t.gridAdapter.getCount() == 6);
        return t;
    }

    private static void pick(GridView grid, int pos) {
        // Goes through the grid's OnItemClickListener with the position also used as the id, as a
        // real tap would.
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
    }

    /** Waits until no request to this path is in flight and its reply has been handled. */
    private static void settle(String path) {
        // OkHttp removes an async call from runningCalls only after its callback returns. Anything
        // that callback posted to the main looper is therefore run by the idle below.
        Ui.waitFor(() -> HttpConfig.getInstance().getClient().dispatcher().runningCalls().stream()
                .noneMatch(c -> c.request().url().encodedPath().endsWith(path)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(TixianActivity t, int id) {
        return ((TextView) t.findViewById(id)).getText().toString();
    }

    @Test
    public void firstWithdrawalUsesTheBalanceFromGetnumThenShowsTheRecord() throws Exception {
        // the balance TodayFragment takes from index/getnum (that step is TodayFragmentTest's)
        UserBean.instance.setDistance(Float.valueOf(new JSONObject(server.call("index/getnum",
                new JSONObject().put("uid", UserBean.instance.getUserId()))).getString("hb_money")));
        TixianActivity t = open();
        assertEquals("1.0", text(t, R.id.tixian_mymoney));
        pick(t.grid, 5);
        // Cell 5 cannot be picked, so no cell is selected.
        assertEquals(-1, t.selectedPos);
        pick(t.grid, 0);
        View cell = t.gridAdapter.getView(0, null, t.grid);
        assertEquals(0xffd81e06, ((TextView) cell.findViewById(R.id.tixian_item_display)).getCurrentTextColor());
        t.findViewById(R.id.button_commit).performClick();
        Ui.waitForToast("提现申请已提交，等待审核");
        // The balance falls from 1.0 to 0.7, so cell 0 is worth 0.3, which matches the "￥0.3元"
        // record below. The coins stay at 500.
        assertEquals("0.7", text(t, R.id.tixian_mymoney));
        assertEquals("500", text(t, R.id.tixian_mycoins));
        // Cell 0 is sent as select_money "1".
        assertEquals("1", server.lastRequest("user/submittixian").getString("select_money"));

        t.findViewById(R.id.mytitle_right_button).performClick();
        Ui.waitFor(() -> t.listAdapter.getCount() == 1);
        View row = t.listAdapter.getView(0, null, t.listView);
        assertEquals("微信提现 - 待审", ((TextView) row.findViewById(R.id.reason)).getText().toString());
        assertEquals("￥0.3元", ((TextView) row.findViewById(R.id.type)).getText().toString());
        assertEquals(View.VISIBLE, t.recordLayout.getVisibility());
        t.refreshView.startLoadMore();
        settle("gettixianhistory");
        // Load-more asks for offset 20 even though only one row is shown. The count stays 1, so an
        // empty page appends nothing.
        assertEquals(20, server.lastRequest("user/gettixianhistory").getInt("offset"));
        assertEquals(1, t.listAdapter.getCount());
        // The first back press returns from the record view to the amounts view. Only the second
        // one finishes the activity.
        t.findViewById(R.id.mytitle_back_button).performClick();
        assertEquals(View.VISIBLE, t.indexLayout.getVisibility());
        t.findViewById(R.id.mytitle_back_button).performClick();
        assertTrue(t.isFinishing());
    }

    @Test
    public void recordOpenedBeforeTheAmountsLandShowsBoth() throws Exception {
        // The record exists on the server before the screen opens, so the record list has one row
        // to show.
        server.call("user/submittixian", new JSONObject().put("uid", UserBean.instance.getUserId()).put("select_money", "1"));
        TixianActivity t = Robolectric.buildActivity(TixianActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TixianActivity.class)).create().get();
        // The amounts request sent during create() has its reply waiting, unhandled, when the
        // record request goes out. Both replies are then handled in one looper run, and neither
        // list may be left empty.
        Ui.landTogether(() -> t.findViewById(R.id.mytitle_right_button).performClick()); // the amounts' reply has landed, unhandled
        assertEquals(6, t.gridAdapter.getCount());
        assertEquals(1, t.listAdapter.getCount());
    }

    @Test
    public void refusesWithoutSignInChoiceOrBalance() {
        UserBean.instance.setDistance(1.0f);
        TixianActivity t = open();
        t.findViewById(R.id.button_commit).performClick();
        // A commit with nothing picked is refused first.
        Ui.waitForToast("请选择提现金额");
        pick(t.grid, 2);
        t.findViewById(R.id.button_commit).performClick();
        // Cell 2 costs more than the 1.0 balance.
        Ui.waitForToast("您的账户余额不足");
        UserSessionHelper.get(t).putString("need_login", "yes");
        pick(t.grid, 0);
        t.findViewById(R.id.button_commit).performClick();
        // With need_login set to "yes", even a valid pick opens Login instead of sending a
        // request. The null below confirms that no submittixian ever reached the server.
        assertEquals(Login.class.getName(), Ui.nextStarted(t).getComponent().getClassName());
        assertNull(server.lastRequest("user/submittixian"));
    }
}
