/*
 * Exercises HomeActivity's task tab (fragment index 1) and goods tab (index 2), plus the
 * GoodsDetail screen a goods row opens, against the shared signed-in server. A new HomeActivity is
 * built in setUp and closed in tearDown. tab() switches tabs by clicking navigation bar buttons
 * and draining the main looper before reading the fragment's view. Goods tests wait for six rows,
 * start GoodsDetail from the intent a row click fires, and check joining, a refused second join
 * and the WebView's link handling.
 */
package cn.ralvalin.xdy.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import app.lib.core.user.UserBean;
import cn.ralvalin.xdy.HomeActivity;
import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.Webapp;
import cn.ralvalin.xdy.my.TaskFragment;
import cn.ralvalin.xdy.support.TestServer;
import cn.ralvalin.xdy.support.Ui;
import com.andview.refreshview.XRefreshView;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import server.ApiServer;

/** HomeActivity's task and goods tabs, and the goods detail a row opens. */
@RunWith(RobolectricTestRunner.class)
public class TasksAndGoodsTest {
    private ApiServer server;
    private String uuid;
    private ActivityController<HomeActivity> screen;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        // signIn returns the user's uuid, used for server-side joins and in the expected web page
        // URL.
        uuid = TodayFragmentTest.signIn(server);
        screen = Robolectric.buildActivity(HomeActivity.class).setup();
        home = screen.get();
    }

    @After
    public void tearDown() {
        // Every test builds its own HomeActivity, so each is closed afterwards.
        Ui.close(screen);
    }

    /**
     * Joins through the server API without the UI, to set up already-joined state.
     */
    private void join(String goodId) throws Exception {
        server.call("goods/joinme", new JSONObject().put("uuid", uuid).put("good_id", goodId));
    }

    private View tab(int i) {
        // The tab buttons are the children of the navigation bar's second child; idling the looper
        // lets the fragment switch finish before its view is read.
        ViewGroup bar = (ViewGroup) ((ViewGroup) home.navigationBar).getChildAt(1);
        bar.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home.fragments.get(i).getView();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private TaskFragment taskTab() {
        tab(1);
        TaskFragment task = (TaskFragment) home.fragments.get(1);
        // The tab counts as loaded only when both lists are in: three tasks and four prizes.
        Ui.waitFor(() -> task.taskAdapter.getCount() == 3 && task.prizeAdapter.getCount() == 4);
        return task;
    }

    private ListView goodsTab() {
        ListView list = tab(2).findViewById(R.id.listview);
        Ui.waitFor(() -> list.getAdapter().getCount() == 6);
        return list;
    }

    private static View goodsRow(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private GoodsDetail openDetail(ListView list, int i) {
        list.performItemClick(goodsRow(list, i), i, i);
        Intent next = Ui.nextStarted(home);
        assertEquals(GoodsDetail.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(GoodsDetail.class, next).setup().get();
    }

    @Test
    public void taskTabListsTasksAndPrizesWithAButtonPerStatus() throws Exception {
        join("1");
        TaskFragment task = taskTab();
        // With goods 1 joined, the first task reads unfinished and the second offers a claim;
        // clicking a task shows the video placeholder toast.
        View row = task.taskAdapter.getView(0, null, task.taskListView);
        assertEquals("每日领取红包", text(row, R.id.name));
        assertEquals("+10水滴", text(row, R.id.prize));
        assertEquals("未完成", text(row, R.id.btn));
        assertEquals("领取", text(task.taskAdapter.getView(1, null, task.taskListView), R.id.btn));
        task.taskListView.performItemClick(row, 0, 0);
        Ui.waitForToast("视频待接入");
        View prize = task.prizeAdapter.getView(0, null, task.prizeListView);
        assertEquals("邀请一位好友", text(prize, R.id.name));
        // Clears the earlier toast so the next wait can only match the one from the prize click.
        ShadowToast.reset();
        task.prizeListView.performItemClick(prize, 0, 0);
        Ui.waitForToast("视频待接入");

        HashMap<String, Object> done = new HashMap<>();
        done.put("status", "done");
        // Feeding the adapter a row whose only key is status done must give the claimed label.
        task.taskAdapter.setData(new ArrayList<>(java.util.List.of(done)));
        assertEquals("已领取", text(task.taskAdapter.getView(0, null, task.taskListView), R.id.btn));
    }

    @Test
    public void pullUpAsksForTheNextPageAndKeepsTheListPullDownReloads() throws Exception {
        ListView list = goodsTab();
        Thread.sleep(300); // the tab asks for its first page twice (initView, resume): let both land
        shadowOf(Looper.getMainLooper()).idle();
        // Counts change notifications, because the row count stays at 6 across both loads and
        // cannot show that a reply was handled.
        int[] changes = new int[1];
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        XRefreshView refresh = home.fragments.get(2).getView().findViewById(R.id.xrefreshview);
        // The pull-up requests offset 20 and, with nothing more to add, keeps the six rows and
        // notifies once.
        refresh.startLoadMore();
        Ui.waitFor(() -> changes[0] == 1);
        assertEquals(20, server.lastRequest("goods/getgoodslist").getInt("offset"));
        assertEquals(6, list.getAdapter().getCount());

        // The pull-down requests offset 0 and replaces the rows with the same six, which is the
        // second notification.
        refresh.startRefresh();
        Ui.waitFor(() -> changes[0] == 2);
        assertEquals(0, server.lastRequest("goods/getgoodslist").getInt("offset"));
        assertEquals(6, list.getAdapter().getCount());
    }

    @Test
    public void twoGoodsListsBothFillAndAPullUpDuringAReloadKeepsThePage() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Two lists for categories 0 and 1 share one host; landTogether with an empty action only
        // lets both first-page replies land, and each must hold six rows.
        GoodsList first = GoodsList.newInstance(0), second = GoodsList.newInstance(1);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, first)
                .add(android.R.id.content, second).commitNow();
        Ui.landTogether(() -> { });
        ListView list = first.getView().findViewById(R.id.listview);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(6, ((ListView) second.getView().findViewById(R.id.listview)).getAdapter().getCount());
        first.onFragmentResume(); // the tab shows again and reloads; a pull-up comes before that reply is handled
        Ui.landTogether(((XRefreshView) first.getView().findViewById(R.id.xrefreshview))::startLoadMore);
        // The pull-up reply must not discard the reloaded page: the list keeps exactly six rows.
        assertEquals(6, list.getAdapter().getCount());
        // The first list is detached and attached again after the overlapping replies.
        host.getSupportFragmentManager().beginTransaction().remove(first).commitNow();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, first).commitNow();
    }

    @Test
    public void goodsRowOpensItsDetailWhichJoinsAndFollowsLinks() throws Exception {
        ListView list = goodsTab();
        View row = goodsRow(list, 0);
        // The row and the detail must agree: the title with its period, 12 joined out of 100, and
        // 0 of 30 videos.
        assertEquals("智能手机 - 第一期", text(row, R.id.title));
        assertEquals("参与人数:12/100", text(row, R.id.member_count_view));
        assertEquals("0/30", text(row, R.id.video_count_view));
        GoodsDetail detail = openDetail(list, 0);
        assertEquals("智能手机 - 第一期", text(detail.rootView, R.id.price));
        assertEquals("12/100", text(detail.rootView, R.id.info_collect));
        assertEquals("需视频数:0/30", text(detail.rootView, R.id.video_limit));
        WebView web = detail.findViewById(R.id.web_view);
        // The description HTML reaches the WebView through loadDataWithBaseURL.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("智能手机：每期100个名额"));
        TextView submit = detail.findViewById(R.id.submit);
        // Joining sends goods/joinme with good_id 1 and changes the button text once the reply is
        // handled.
        submit.performClick();
        Ui.waitForToast("加入成功");
        Ui.waitFor(() -> submit.getText().toString().equals("已加入"));
        assertEquals("1", server.lastRequest("goods/joinme").getString("good_id"));

        // A link made of w plus a server goods URL is taken over. Webapp opens titled 查看, with the
        // w dropped and os/android/uuid/<uuid> appended.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "w" + server.url() + "goods/1"));
        Intent page = shadowOf(detail).getNextStartedActivity();
        assertEquals(Webapp.class.getName(), page.getComponent().getClassName());
        assertEquals(server.url() + "goods/1/os/android/uuid/" + uuid, page.getStringExtra("url"));
        assertEquals("查看", page.getStringExtra("web_title"));
        // Any other link, such as an apk download, is passed to the system as an ACTION_VIEW
        // intent.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://app.example/xdy.apk"));
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://app.example/xdy.apk"), view.getData());
    }

    @Test
    public void aSecondJoinIsRefusedAndAJoinedGoodsShowsJoined() throws Exception {
        ListView list = goodsTab();
        // The detail opens before the server-side join, so its data still shows not joined. The
        // click is refused with a toast and the button keeps its join label.
        GoodsDetail stale = openDetail(list, 1);
        join("2");
        TextView submit = stale.findViewById(R.id.submit);
        submit.performClick();
        Ui.waitForToast("您已加入该商品");
        assertEquals("加入", submit.getText().toString());

        ((XRefreshView) home.fragments.get(2).getView().findViewById(R.id.xrefreshview)).startRefresh();
        Ui.waitFor(() -> "yes".equals(((HashMap<?, ?>) list.getAdapter().getItem(1)).get("have_join")));
        GoodsDetail fresh = openDetail(list, 1);
        assertEquals("已加入", ((TextView) fresh.findViewById(R.id.submit)).getText().toString());
    }
}
