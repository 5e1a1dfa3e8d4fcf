/*
 * Covers the three post lists (the home ArticleListFragment, the per-category FabuList and MyFabu)
 * and the FabuDetail screen they open. The server holds 24 posts for the general list, so a first
 * page has 20 rows and a pull-up appends the last 4. Ui.landTogether makes a pull-up reply get
 * handled alongside an earlier page reply, to check that neither overwrites the other. Rows are
 * also rebound into recycled views to check that pictures from the old row are cleared. The static
 * helpers are reused by FabuAddTest.
 */
package cn.ralvalin.xdy.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import app.lib.core.user.UserBean;
import app.lib.core.util.JsonUtils;
import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.my.MyFabu;
import cn.ralvalin.xdy.support.TestServer;
import cn.ralvalin.xdy.support.Ui;
import com.andview.refreshview.XRefreshView;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PostsTest {
    private ApiServer server;

    @Before
    public void setUp() {
        server = TestServer.fresh("");
    }

    /** Row i of a list as the adapter draws it. */
    static View row(ListView list, int i) {
        // No convertView is passed, so every call builds a new view instead of returning one the
        // list is showing.
        return list.getAdapter().getView(i, null, list);
    }

    static String title(ListView list, int i, int id) {
        return ((TextView) row(list, i).findViewById(id)).getText().toString();
    }

    /** Clicks row i and returns the FabuDetail intent with its "info". */
    static HashMap<?, ?> openRow(android.app.Activity from, ListView list, int i) {
        list.performItemClick(row(list, i), i, i);
        Intent next = Ui.nextStarted(from);
        assertEquals(FabuDetail.class.getName(), next.getComponent().getClassName());
        // The cast fails the test unless the row's data travels as a HashMap under info.
        return (HashMap<?, ?>) next.getExtras().getSerializable("info");
    }

    /** The example host: a plain activity that adds the fragment. */
    static ArticleListFragment host(FragmentActivity activity) {
        // commitNow attaches the fragment synchronously, so getView() is non-null when this
        // returns.
        ArticleListFragment fragment = new ArticleListFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void articleListShowsRowsPagesAndOpensDetailAndAdd() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ArticleListFragment fragment = host(activity);
        View root = fragment.getView();
        ListView list = root.findViewById(R.id.article_listview);
        // Twenty rows make the first page; row 0 is the newest post, number 24, with the [热门]
        // prefix on its title.
        Ui.waitFor(() -> list.getAdapter().getCount() == 20);
        View first = row(list, 0);
        assertEquals("[热门]本地生活信息第24条", ((TextView) first.findViewById(R.id.article_title)).getText().toString());
        ImageView third = first.findViewById(R.id.image_3);
        // The third image slot must load, so the first post carries three images.
        Ui.waitFor(() -> third.getDrawable() != null);

        XRefreshView refresh = root.findViewById(R.id.customer_xrefreshview);
        // The pull-up requests offset 20 and appends the last 4 rows (20 + 4 = 24); a refresh then
        // returns the list to a single page of 20.
        refresh.startLoadMore();
        Ui.waitFor(() -> list.getAdapter().getCount() == 24);
        assertEquals(20, server.lastRequest("fabu/getlist").getInt("offset"));
        refresh.startRefresh();
        Ui.waitFor(() -> list.getAdapter().getCount() == 20);

        // The detail map carries the bare title, without the prefix that the row adds.
        assertEquals("本地生活信息第24条", openRow(activity, list, 0).get("title"));
        Ui.withText(root, "发布").performClick();
        assertEquals(FabuAdd.class.getName(), Ui.nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void articleListKeepsBothPagesWhenAReloadAndAPullUpOverlap() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ArticleListFragment fragment = host(activity);
        ListView list = fragment.getView().findViewById(R.id.article_listview);
        // The resume reload's reply and the pull-up's reply are handled in one pass. The list must
        // hold both: 20 + 4 rows, with post 24 first and post 4 at position 20.
        Ui.landTogether(() -> // the resume reload's reply has landed, unhandled
                ((XRefreshView) fragment.getView().findViewById(R.id.customer_xrefreshview)).startLoadMore());
        assertEquals(24, list.getAdapter().getCount());
        assertEquals("[热门]本地生活信息第24条", title(list, 0, R.id.article_title));
        assertEquals("[热门]本地生活信息第4条", title(list, 20, R.id.article_title));
    }

    @Test
    public void articleRowsDropOldImagesAndTheListCanBeAddedAgain() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ArticleListFragment fragment = host(activity);
        ListView list = fragment.getView().findViewById(R.id.article_listview);
        Ui.waitFor(() -> list.getAdapter().getCount() == 20);
        View row = row(list, 0); // three images
        Ui.waitFor(() -> ((ImageView) row.findViewById(R.id.image_3)).getDrawable() != null);
        // Rebinding row 2, which has one image, into row 0's view must empty image_2 and image_3
        // rather than keep the old pictures.
        list.getAdapter().getView(2, row, list); // one image
        assertEquals(null, ((ImageView) row.findViewById(R.id.image_2)).getDrawable());
        assertEquals(null, ((ImageView) row.findViewById(R.id.image_3)).getDrawable());
        // The same fragment instance is removed and added again; its new view must load the first
        // page once more.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        Ui.waitFor(() -> ((ListView) fragment.getView().findViewById(R.id.article_listview)).getAdapter().getCount() == 20);
    }

    /** 21 more posts in 招聘求职 (category "1", 26 in all), and the FabuList intent for that category. */
    private Intent jobsCategory() throws Exception {
        // Added as user other, so they are not the signed-in user's posts; with 26 in category 1
        // there is a full page of 20 and 6 left.
        for (int i = 0; i < 21; i++) {
            server.call("user/fabu", new JSONObject().put("uuid", "other").put("cate", "招聘求职")
                    .put("title", "招工" + i).put("content", "内容内容"));
        }
        // FabuList takes its category from the id key of the info map.
        HashMap<String, Object> cate = new HashMap<>();
        cate.put("id", "1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FabuList.class).putExtra("info", cate);
        return intent;
    }

    @Test
    public void categoryListShowsOnlyItsCategoryAndPages() throws Exception {
        FabuList activity = Robolectric.buildActivity(FabuList.class, jobsCategory()).setup().get();
        ListView list = activity.findViewById(R.id.lenadar_collection_listv);
        Ui.waitFor(() -> list.getAdapter().getCount() == 20);
        // The request names cate_id 1. Newest is first, so 招工20, the last one added, heads the
        // list, and the oldest category post ends at position 25.
        assertEquals("1", server.lastRequest("fabu/getlist").getString("cate_id"));
        assertEquals("[热门]招工20", title(list, 0, R.id.title));
        ((XRefreshView) activity.findViewById(R.id.custom_view)).startLoadMore();
        Ui.waitFor(() -> list.getAdapter().getCount() == 26);
        assertEquals("[热门]招聘求职信息第1条", title(list, 25, R.id.title));
        assertEquals("招工20", openRow(activity, list, 0).get("title"));
    }

    @Test
    public void categoryListKeepsBothPagesOfAPullUpDuringItsFirstLoadAndRowsDropOldImages() throws Exception {
        // Only create() runs, so the first page is still in flight when the pull-up starts; both
        // replies land together and all 26 rows must remain.
        FabuList activity = Robolectric.buildActivity(FabuList.class, jobsCategory()).create().get(); // first page on its way
        Ui.landTogether(((XRefreshView) activity.findViewById(R.id.custom_view))::startLoadMore);
        ListView list = activity.findViewById(R.id.lenadar_collection_listv);
        assertEquals(26, list.getAdapter().getCount());
        View row = row(list, 21); // 招聘求职信息第21条: three images
        Ui.waitFor(() -> ((ImageView) row.findViewById(R.id.image3)).getDrawable() != null);
        // Rebinding row 0, which has no images, into the recycled view must clear every image
        // slot.
        list.getAdapter().getView(0, row, list); // no image
        assertEquals(null, ((ImageView) row.findViewById(R.id.image1)).getDrawable());
        assertEquals(null, ((ImageView) row.findViewById(R.id.image3)).getDrawable());
    }

    @Test
    public void detailShowsTitleTextAndEachImage() throws Exception {
        // The first post comes straight from the server and is turned by JsonUtils.toMapList into
        // the map shape the lists pass as info.
        JSONArray rows = new JSONArray(server.call("fabu/getlist", new JSONObject().put("limit", 1).put("offset", 0)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FabuDetail.class)
                .putExtra("info", JsonUtils.toMapList(rows).get(0));
        FabuDetail activity = Robolectric.buildActivity(FabuDetail.class, intent).setup().get();
        assertEquals("本地生活信息第24条", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("这是第24条本地生活的内容。", ((TextView) activity.findViewById(R.id.content)).getText().toString());
        LinearLayout images = activity.findViewById(R.id.imagesLayout);
        // One child per image of the post; the third must load its picture into mainpic.
        assertEquals(3, images.getChildCount());
        ImageView last = images.getChildAt(2).findViewById(R.id.mainpic);
        Ui.waitFor(() -> last.getDrawable() != null);
    }

    @Test
    public void myPostsListOnlyMineWithPagingAndOpenDetail() throws Exception {
        // Signs in with the server's seed account and stores the returned uid in UserBean before
        // MyFabu opens.
        JSONObject me = new JSONObject(server.call("member/gologin", new JSONObject().put("is_login", "yes")
                .put("mobile", ApiServer.SEED_MOBILE).put("password", ApiServer.SEED_PASSWORD)));
        UserBean.instance.setUserId(me.getString("uid"));
        // A post by another user that must not appear among this user's 24.
        server.call("user/fabu", new JSONObject().put("uuid", "other").put("cate", "招聘求职")
                .put("title", "别人的帖子").put("content", "内容内容"));
        MyFabu activity = Robolectric.buildActivity(MyFabu.class,
                new Intent(RuntimeEnvironment.getApplication(), MyFabu.class)).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        Ui.waitFor(() -> list.getAdapter().getCount() == 20);
        // The list request carries ismy yes, and its first row is the user's newest post.
        assertEquals("yes", server.lastRequest("fabu/getlist").getString("ismy"));
        assertEquals("[热门]本地生活信息第24条", title(list, 0, R.id.planname));
        View reused = row(list, 0); // three images
        // Row 0 has three images, so its view is recycled for row 2, which has one, and the stale
        // pictures must be gone.
        Ui.waitFor(() -> ((ImageView) reused.findViewById(R.id.home_midpic2)).getDrawable() != null);
        list.getAdapter().getView(2, reused, list); // one image
        assertEquals(null, ((ImageView) reused.findViewById(R.id.home_midpic1)).getDrawable());
        assertEquals(null, ((ImageView) reused.findViewById(R.id.home_midpic2)).getDrawable());
        // The add_time text only has to contain a digit, whatever format it uses.
        assertTrue(title(list, 0, R.id.add_time).matches(".*\\d.*"));
        ((XRefreshView) activity.findViewById(R.id.custom_view)).startLoadMore();
        Ui.waitFor(() -> list.getAdapter().getCount() == 24);
        // After the pull-up, the last of the 24 rows is the oldest post.
        assertTrue(title(list, 23, R.id.planname).endsWith("第1条"));
        // MyFabu passes the post's describe field in info.
        assertEquals("这是第24条本地生活的内容。", openRow(activity, list, 0).get("describe"));
    }
}
