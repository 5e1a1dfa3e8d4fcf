/*
 * Robolectric tests of the income screen (ShouruActivity) and the gold exchange screen
 * (GoldToMoneyActivity) against the local ApiServer. Each test first puts server-side records in
 * place by calling the server directly, then builds the activity. Ui.waitFor runs the main looper
 * until the adapter reaches the expected row count. The counts show pages of 20 rows, and they
 * show that switching tabs or refreshing replaces the list rather than appending to it.
 */
package cn.ralvalin.xdy.my;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import app.lib.core.user.UserBean;
import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.support.TestServer;
import cn.ralvalin.xdy.support.Ui;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    private ApiServer server;

    /** A new device member (500 gold, 60 power), known to the server by its uuid. */
    @Before
    public void setUp() {
        // fresh() resets the server data and replaces the UserBean profile, so every test starts
        // from the seed state of one new device.
        server = TestServer.fresh("dev-i9g");
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the view
     * has no such id.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void walletShowsBalancesAndRecordsByTabThenOpensWithdrawal() throws Exception {
        // Twenty-one power updates plus the seed power gift make 22 power rows. The first page
        // shows 20, and one load-more brings the count to 22, with the seed gift last at index 21.
        for (int i = 0; i < 21; i++) {
            server.call("index/updateNum", new JSONObject().put("uuid", "dev-i9g").put("type", "addDongli").put("num", 1));
        }
        // Both gold fields then show 1234 rather than the server's 500, so the screen reads this
        // value from UserBean.
        UserBean.instance.setCoins(1234);
        ShouruActivity s = Robolectric.buildActivity(ShouruActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShouruActivity.class)).setup().get();
        View root = s.getWindow().getDecorView();
        assertEquals("1234", text(root, R.id.goldCount));
        assertEquals("1234", text(root, R.id.goldCount2));
        Ui.waitFor(() -> s.adapter.getCount() == 20);
        // Row 0 is the newest record, one of the 21 updates.
        assertEquals("动力转化贡献值", text(s.adapter.getView(0, null, s.listView), R.id.reason));
        s.refreshView.startLoadMore();
        Ui.waitFor(() -> s.adapter.getCount() == 22);
        assertEquals("新人赠送动力", text(s.adapter.getView(21, null, s.listView), R.id.reason));

        s.goldTab.performClick();
        Ui.waitFor(() -> s.adapter.getCount() == 1);
        View row = s.adapter.getView(0, null, s.listView);
        assertEquals("新人赠送金币", text(row, R.id.reason));
        assertEquals("+500", text(row, R.id.type));
        // The server takes the exchange directly, so only the pull-down refresh below can make its
        // record appear. The refreshed list holds 2 rows, with the new exchange row first.
        server.call("gold/submittixian", new JSONObject().put("uuid", "dev-i9g").put("select_money", "1"));
        s.refreshView.startRefresh();
        Ui.waitFor(() -> s.adapter.getCount() == 2);
        assertEquals("兑换0.30元", text(s.adapter.getView(0, null, s.listView), R.id.reason));

        s.findViewById(R.id.btn_tixian).performClick();
        // nextStarted skips intents without a component, so only an explicit start of
        // TixianActivity passes.
        assertEquals(TixianActivity.class.getName(), Ui.nextStarted(s).getComponent().getClassName());
    }

    @Test
    public void aPullUpBeforeTheGoldTabsRowsLandShowsOnlyGoldRows() throws Exception {
        for (int i = 0; i < 21; i++) {
            server.call("index/updateNum", new JSONObject().put("uuid", "dev-i9g").put("type", "addDongli").put("num", 1));
        }
        ShouruActivity s = Robolectric.buildActivity(ShouruActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShouruActivity.class)).setup().get();
        Ui.waitFor(() -> s.adapter.getCount() == 20);
        s.goldTab.performClick();
        Ui.landTogether(() -> s.refreshView.startLoadMore()); // the gold tab's first reply has landed, unhandled
        // If the power tab's reply, or a second page, were appended on top of the gold tab's row,
        // the count would be above 1.
        assertEquals(1, s.adapter.getCount());
        assertEquals("新人赠送金币", text(s.adapter.getView(0, null, s.listView), R.id.reason));
    }

    @Test
    public void goldExchangeHighlightsThePickAndShowsTheNewGold() {
        GoldToMoneyActivity g = Robolectric.buildActivity(GoldToMoneyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GoldToMoneyActivity.class)).setup().get();
        Ui.waitFor(() -> g.exchangeAdapter.getCount() == 3);
        assertEquals("500", text(g.getWindow().getDecorView(), R.id.cash));
        g.gridView.performItemClick(g.exchangeAdapter.getView(0, null, g.gridView), 0, 0);
        // Only the picked cell takes the red title colour. Cell 1 keeps the plain colour.
        assertEquals(0xffd81e06, ((TextView) g.exchangeAdapter.getView(0, null, g.gridView).findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(0xff8f5c27, ((TextView) g.exchangeAdapter.getView(1, null, g.gridView).findViewById(R.id.title)).getCurrentTextColor());
        g.findViewById(R.id.btn_submit).performClick();
        Ui.waitForToast("兑换成功");
        // The gold goes from 500 to 200, so option 0 costs 300 gold on this server.
        assertEquals("200", text(g.getWindow().getDecorView(), R.id.cash));
    }
}
