/*
 * Drives the post-creation screen FabuAdd under Robolectric against the in-process ApiServer. Each
 * test opens the activity and waits for its title to show that the categories have loaded. It then
 * picks a category from a five-entry dialog, hands photo paths back as if the picker had returned,
 * fills in a title and content, and presses the right action button. Outcomes are checked on
 * screen (toasts, finishing, the photo grid, the article list) and on the server through its
 * recorded uploads and last request bodies.
 */
package cn.ralvalin.xdy.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.support.TestServer;
import cn.ralvalin.xdy.support.Ui;
import me.iwf.photopicker.PhotoPickerActivity;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class FabuAddTest {
    /**
     * Bytes written to every file handed back as a picked photo; the grid test expects a thumbnail
     * drawable built from them.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    private ApiServer server;

    @Before
    public void setUp() {
        // Each test gets its own server from TestServer.fresh, which later answers the upload and
        // request-body queries.
        server = TestServer.fresh("fabu-device");
    }

    /** FabuAdd as the article list's 发布 starts it, once the categories have arrived. */
    private FabuAdd open(Intent intent) {
        // setup() runs create, start and resume, but the categories arrive asynchronously, so the
        // helper blocks on the title bar text before a test can open the category picker.
        FabuAdd add = Robolectric.buildActivity(FabuAdd.class, intent).setup().get();
        Ui.waitFor(() -> "发布信息".equals(((TextView) add.findViewById(R.id.tv_title)).getText().toString()));
        return add;
    }

    /**
     * Fills both fields together; the validation test calls it again between clicks to change one
     * field and keep the other.
     */
    private static void type(Activity a, String title, String content) {
        ((TextView) a.findViewById(R.id.title)).setText(title);
        ((TextView) a.findViewById(R.id.content)).setText(content);
    }

    /**
     * Opens the dialog from the selected_cat view and clicks entry which; the dialog must list
     * exactly five categories, so a changed category list fails here first.
     */
    private static void pickCategory(Activity a, int which) {
        a.findViewById(R.id.selected_cat).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        assertEquals(5, items.getAdapter().getCount());
        // The row view is built from the adapter and passed along with the position as both
        // position and id.
        items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
    }

    @Test
    public void newPostWithPhotosUploadsClosesAndShowsInTheList() throws Exception {
        // Full path from the list: a plain FragmentActivity hosts the article list fragment, its
        // 发布 button is pressed, and FabuAdd is built from the intent the host fired.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        ArticleListFragment list = PostsTest.host(host.get());
        Ui.withText(list.getView(), "发布").performClick();
        FabuAdd add = open(Ui.nextStarted(host.get()));

        pickCategory(add, 2);
        assertEquals("二手闲置", ((TextView) add.findViewById(R.id.selected_cat)).getText().toString());

        add.findViewById(R.id.addphoto).performClick();
        // Pressing addphoto must start PhotoPickerActivity for a result with request code 233 and
        // a limit of nine photos; receiveResult later replies to that same request.
        ShadowActivity.IntentForResult picker = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(PhotoPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(233, picker.requestCode);
        assertEquals(9, picker.intent.getIntExtra(PhotoPickerActivity.EXTRA_MAX_COUNT, 0));
        // Real files are written so thumbnails and uploads have bytes to read; their file names
        // are what server.uploads() reports.
        ArrayList<String> paths = new ArrayList<>();
        for (String name : Arrays.asList("a.png", "b.png")) {
            File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            Files.write(f.toPath(), PNG);
            paths.add(f.getAbsolutePath());
        }
        // The selection comes back with RESULT_OK as a SELECTED_PHOTOS string-list extra.
        shadowOf(add).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("SELECTED_PHOTOS", paths));
        GridView grid = add.findViewById(R.id.GridView);
        assertEquals(2, grid.getAdapter().getCount());
        // Position 1 is the second photo; a non-null drawable means its thumbnail was loaded from
        // the file.
        ImageView thumb = grid.getAdapter().getView(1, null, grid).findViewById(R.id.gritem_picture);
        assertNotNull(thumb.getDrawable());

        type(add, "出售旧自行车", "八成新，价格面议");
        // Submitting must upload both photos in pick order and send user/fabu with the chosen
        // category name and the content. It must then show the pending-review toast and finish the
        // activity.
        add.findViewById(R.id.bn_action_right).performClick();
        Ui.waitForToast("信息已提交，正在等待审核");
        assertTrue(add.isFinishing());
        assertEquals(Arrays.asList("a.png", "b.png"), server.uploads());
        JSONObject sent = server.lastRequest("user/fabu");
        assertEquals("二手闲置", sent.getString("cate"));
        assertEquals("八成新，价格面议", sent.getString("content"));

        // Pausing and resuming the host reloads the article list, where the new post must appear
        // first with the [热门] prefix.
        host.pause().resume();
        ListView rows = list.getView().findViewById(R.id.article_listview);
        Ui.waitFor(() -> "[热门]出售旧自行车".equals(PostsTest.title(rows, 0, R.id.article_title)));
    }

    @Test
    public void aLargePhotoIsSentAsACompressedCopyAndThePickedFileStays() throws Exception {
        FabuAdd add = open(new Intent(RuntimeEnvironment.getApplication(), FabuAdd.class));
        pickCategory(add, 0);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.png");
        byte[] big = Arrays.copyOf(PNG, 300 * 1024); // over the 200 KB that compression starts at
        Files.write(photo.toPath(), big);
        add.findViewById(R.id.addphoto).performClick();
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("SELECTED_PHOTOS", new ArrayList<>(Arrays.asList(photo.getAbsolutePath()))));
        type(add, "出售旧自行车", "八成新，价格面议");
        add.findViewById(R.id.bn_action_right).performClick();
        Ui.waitForToast("信息已提交，正在等待审核");
        // One upload for the one photo, while the picked file still holds its original 300 KB of
        // bytes, so the compressed version went to a separate copy.
        assertEquals(1, server.uploads().size());
        assertTrue(Arrays.equals(big, Files.readAllBytes(photo.toPath())));
    }

    @Test
    public void submitRefusesMissingCategoryShortTitleShortContentAndShowsServerRefusal() throws Exception {
        // Each refusal is a toast that leaves the screen open; fields change one at a time so the
        // checks are hit in order: category, then title, then content.
        FabuAdd add = open(new Intent(RuntimeEnvironment.getApplication(), FabuAdd.class));
        TextView submit = add.findViewById(R.id.bn_action_right);
        type(add, "标题很长", "内容很长");
        submit.performClick();
        Ui.waitForToast("请选择分类");
        pickCategory(add, 0);
        // A two-character title such as 标题 is refused, while the four-character 标题很长 passes; the
        // content check follows the same pattern.
        type(add, "标题", "内容很长");
        submit.performClick();
        Ui.waitForToast("请填写发布标题");
        type(add, "标题很长", "内容");
        submit.performClick();
        Ui.waitForToast("请填写发布内容");
        // None of the local refusals may reach the server.
        assertEquals(null, server.lastRequest("user/fabu"));
        // Four spaces pass the length check, so the request is sent and the title toast shown
        // comes from the server's reply; the activity must stay open.
        type(add, "    ", "内容很长");
        submit.performClick();
        Ui.waitForToast("请填写发布标题");
        assertNotNull(server.lastRequest("user/fabu"));
        assertFalse(add.isFinishing());
    }
}
