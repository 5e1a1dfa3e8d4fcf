/*
 * Tests four paged list screens (team members, power history, money records and exchanged goods),
 * each filled from the test API server. Data is first created on the server through direct calls;
 * then the activity is opened and its adapter count is waited on. Pulling up loads the next page
 * at offset 20 with limit 20, and refreshing reloads from offset 0. settle() is used where a load
 * must add nothing, since a count that never changes can't be waited for.
 */
package cn.ralvalin.xdy.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import app.lib.core.user.UserBean;
import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.support.TestServer;
import cn.ralvalin.xdy.support.Ui;
import com.andview.refreshview.XRefreshView;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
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
public class ListsTest {
    private ApiServer server;

    /** A new device member, known to the server by its uuid. */
    @Before
    public void setUp() {
        server = TestServer.fresh("dev-i9l");
    }

    private static <T extends Activity> T open(Class<T> screen) {
        // The intent names the activity explicitly, and setup() takes it through to resumed.
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    private static ListAdapter rows(Activity a, int list) {
        return ((ListView) a.findViewById(list)).getAdapter();
    }

    private static String cell(Activity a, int list, int pos, int id) {
        ListView v = a.findViewById(list);
        // Builds a new row with no view to reuse, so the text comes from the adapter's data rather
        // than from a row the list happened to lay out.
        return ((TextView) v.getAdapter().getView(pos, null, v).findViewById(id)).getText().toString();
    }

    /** Waits until no request to this path is in flight and its reply has been handled. */
    private static void settle(String path) {
        // Checks OkHttp's dispatcher for a running call whose path ends with the suffix; once none
        // is left, idle() runs whatever the reply posted to the main looper.
        Ui.waitFor(() -> HttpConfig.getInstance().getClient().dispatcher().runningCalls().stream()
                .noneMatch(c -> c.request().url().encodedPath().endsWith(path)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void call(String path, JSONObject body) throws Exception {
        // Every test here uses the same device uuid, so each direct post lands on the member
        // created in setUp.
        server.call(path, body.put("uuid", "dev-i9l"));
    }

    private String register(String inviter, String mobile) throws Exception {
        // Asks for a code, reads it back from the server and registers with it; ycode is the
        // inviting member's code, and the returned sso_id can serve as ycode for a later member.
        server.call("member/getcode", new JSONObject().put("mobile", mobile));
        return new JSONObject(server.call("member/reg", new JSONObject().put("is_login", "no").put("mobile", mobile)
                .put("password", "123456").put("code", server.lastCode(mobile)).put("ycode", inviter))).getString("sso_id");
    }

    @Test
    public void teamCountsPagesAndSecondTab() throws Exception {
        // 21 members invited by the seed code (0000 plus 01 to 20) fill the first tab one row past
        // a page of 20; the one member invited by the first fills the second tab.
        String first = register(ApiServer.SEED_CODE, "13911110000");
        for (int i = 1; i <= 20; i++) {
            register(ApiServer.SEED_CODE, String.format("139111100%02d", i));
        }
        register(first, "13722223333");
        // The first member logs in through wxlogin, and its row is the one that loads an avatar
        // below.
        server.call("User/wxlogin", new JSONObject().put("code", "c").put("uid", new JSONObject(server.call("member/gologin",
                new JSONObject().put("mobile", "13911110000").put("password", "123456"))).getString("uid")));
        // The lists are read for the seed member, whose uid is set on UserBean directly.
        UserBean.instance.setUserId(new JSONObject(server.call("member/gologin", new JSONObject().put("is_login", "yes")
                .put("mobile", ApiServer.SEED_MOBILE).put("password", ApiServer.SEED_PASSWORD))).getString("uid"));
        MemListActivity m = open(MemListActivity.class);
        Ui.waitFor(() -> rows(m, R.id.listView).getCount() == 20);
        // The count shows all 21 members while only the first page of 20 rows is loaded.
        assertEquals("21", ((TextView) m.findViewById(R.id.num_tuan)).getText().toString());
        assertEquals("用户0000", cell(m, R.id.listView, 0, R.id.member_title));
        assertEquals("Lv1", cell(m, R.id.listView, 0, R.id.level));
        ListView list = m.findViewById(R.id.listView);
        ImageView face = list.getAdapter().getView(0, null, list).findViewById(R.id.userface); // the WeChat avatar
        Ui.waitFor(() -> new DrawableImageViewTarget(face).getRequest().isComplete());
        Drawable avatar = face.getDrawable();
        // Reusing row 0's view for row 1, which has no avatar, must replace the drawable, so a
        // reused row never keeps the previous member's picture.
        list.getAdapter().getView(1, (View) face.getParent(), list); // no avatar
        assertNotSame(avatar, face.getDrawable());
        ((XRefreshView) m.findViewById(R.id.custom_view)).startLoadMore();
        Ui.waitFor(() -> rows(m, R.id.listView).getCount() == 21);

        m.findViewById(R.id.tabTwo).performClick();
        Ui.waitFor(() -> rows(m, R.id.listView).getCount() == 1);
        assertEquals("用户3333", cell(m, R.id.listView, 0, R.id.member_title));
        assertEquals("1", ((TextView) m.findViewById(R.id.num_tuan)).getText().toString());
    }

    @Test
    public void powerHistoryPagesByOffsetAndReloads() throws Exception {
        TestServer.deviceLogin("dev-i9l"); // its status in AppState is what DongList checks
        for (int i = 1; i <= 21; i++) {
            // 21 entries worth 1 to 21, plus the member's starting gift, make 22 rows: 20 on the
            // first page, newest (+21) on top, and 2 on the next.
            call("index/updateNum", new JSONObject().put("type", "addDongli").put("num", i));
        }
        DongList d = open(DongList.class);
        Ui.waitFor(() -> rows(d, R.id.pull_refresh_list).getCount() == 20);
        assertEquals("动力转化贡献值", cell(d, R.id.pull_refresh_list, 0, R.id.title));
        assertEquals("+21", cell(d, R.id.pull_refresh_list, 0, R.id.value_of_dy));
        d.refreshView.startLoadMore();
        Ui.waitFor(() -> rows(d, R.id.pull_refresh_list).getCount() == 22);
        assertEquals(20, server.lastRequest("user/getdonglist").getInt("offset"));
        assertEquals(20, server.lastRequest("user/getdonglist").getInt("limit"));
        assertEquals("新人赠送动力", cell(d, R.id.pull_refresh_list, 21, R.id.title));

        // After a new +99 entry, a refresh reloads from offset 0: the list falls back to one page
        // of 20 with +99 on top.
        call("index/updateNum", new JSONObject().put("type", "addDongli").put("num", 99));
        d.refreshView.startRefresh();
        Ui.waitFor(() -> rows(d, R.id.pull_refresh_list).getCount() == 20);
        assertEquals("+99", cell(d, R.id.pull_refresh_list, 0, R.id.value_of_dy));
    }

    @Test
    public void dividendsListReloadsAndKeepsRowsOnPullUp() throws Exception {
        call("gold/submittixian", new JSONObject().put("select_money", "1"));
        MyMoneyActivity a = open(MyMoneyActivity.class);
        Ui.waitFor(() -> rows(a, R.id.lv_green_list).getCount() == 1);
        assertEquals("金币兑换", cell(a, R.id.lv_green_list, 0, R.id.name1_money));
        assertEquals("+0.30元", cell(a, R.id.lv_green_list, 0, R.id.name2_money));
        // Hour 0 is set only for hb/gethb so it grants the hour-0 red packet; setHour(null)
        // returns the server to its usual hour.
        server.setHour(0);
        call("hb/gethb", new JSONObject().put("tid", "1"));
        server.setHour(null);
        a.refreshView.startRefresh();
        Ui.waitFor(() -> rows(a, R.id.lv_green_list).getCount() == 2);
        assertEquals("0点红包", cell(a, R.id.lv_green_list, 0, R.id.name1_money));
        // Offset is 20 although only two rows are shown, so paging moves by page size, not by rows
        // held; the empty page leaves both rows in place.
        a.refreshView.startLoadMore();
        settle("getmoneylist");
        assertEquals(20, server.lastRequest("user/getmoneylist").getInt("offset"));
        assertEquals(2, rows(a, R.id.lv_green_list).getCount());
    }

    @Test
    public void exchangedGoodsListReloadsAndKeepsRowsOnPullUp() throws Exception {
        // Joining goods 1 then 2 puts the newest first, as with the other lists.
        call("goods/joinme", new JSONObject().put("good_id", 1));
        MyGoods g = open(MyGoods.class);
        Ui.waitFor(() -> rows(g, R.id.listV_main).getCount() == 1);
        assertEquals("智能手机 - 第一期", cell(g, R.id.listV_main, 0, R.id.item_good_name1));
        call("goods/joinme", new JSONObject().put("good_id", 2));
        XRefreshView refresh = g.findViewById(R.id.xrefreshview);
        refresh.startRefresh();
        Ui.waitFor(() -> rows(g, R.id.listV_main).getCount() == 2);
        assertEquals("蓝牙耳机 - 第一期", cell(g, R.id.listV_main, 0, R.id.item_good_name1));
        // As with money records, loading past a short first page asks for offset 20 and keeps the
        // rows already shown.
        refresh.startLoadMore();
        settle("getgoodslist");
        assertEquals(20, server.lastRequest("user/getgoodslist").getInt("offset"));
        assertEquals(2, rows(g, R.id.listV_main).getCount());
    }
}
