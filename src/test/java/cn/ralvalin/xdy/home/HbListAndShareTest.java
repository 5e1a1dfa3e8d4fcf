/*
 * Covers two screens for a signed-in user: HbListActivity's grid of eight packets, and the ShareGo
 * invite screen. The server's hour is pinned so each cell's state is predictable, then cleared in
 * tearDown. The share test swaps the app's IWXAPI for a recording proxy, so outgoing share
 * requests are captured instead of sent, then restores the real one.
 */
package cn.ralvalin.xdy.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import app.lib.core.user.UserBean;
import cn.ralvalin.xdy.MspApp;
import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.support.TestServer;
import cn.ralvalin.xdy.support.Ui;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.ApiServer;

/** The red-packet grid (a VIP opens it from the home tab) and the share screen. */
@RunWith(RobolectricTestRunner.class)
public class HbListAndShareTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // The shared server from TestServer.get, with a user signed in through
        // TodayFragmentTest.signIn before every test.
        server = TestServer.get();
        TodayFragmentTest.signIn(server);
    }

    /**
     * Cells are rebuilt from the adapter on every call, so each read reflects the adapter's
     * current data rather than a laid-out child.
     */
    private static View cell(GridView grid, int i) {
        return grid.getAdapter().getView(i, null, grid);
    }

    private static String cellText(GridView grid, int i, int id) {
        return ((TextView) cell(grid, i).findViewById(id)).getText().toString();
    }

    /**
     * The resource id that the cell's hb_image drawable was created from, read through its
     * Robolectric shadow so it can be compared with icon_hb and icon_hb_open.
     */
    private static int icon(GridView grid, int i) {
        return shadowOf(((ImageView) cell(grid, i).findViewById(R.id.hb_image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void claimingAnOpenPacketPaysAndReloadsTheGrid() throws Exception {
        // With the hour at 7, cell 0 reads expired and unlocks at 0, cell 2 is claimable with its
        // shape overlay hidden, and cell 3 is still waiting.
        server.setHour(7);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), HbListActivity.class);
        GridView grid = Robolectric.buildActivity(HbListActivity.class, open).setup().get().findViewById(R.id.grid_view);
        Ui.waitFor(() -> grid.getAdapter().getCount() == 8);
        assertEquals("已过期", cellText(grid, 0, R.id.title));
        assertEquals("0点解锁", cellText(grid, 0, R.id.state_text_view));
        assertEquals("点击领取", cellText(grid, 2, R.id.title));
        assertEquals(View.GONE, cell(grid, 2).findViewById(R.id.shape_image).getVisibility());
        assertEquals(R.drawable.icon_hb, icon(grid, 2));
        assertEquals("等待中", cellText(grid, 3, R.id.title));

        // Claiming cell 2 sends hb/gethb with tid 3 and shows the amount toast. After the reload,
        // the same cell reads claimed, says come back tomorrow, and uses the opened icon.
        grid.performItemClick(cell(grid, 2), 2, 2);
        Ui.waitForToast("领取成功，获得0.50元");
        assertEquals("3", server.lastRequest("hb/gethb").getString("tid"));
        Ui.waitFor(() -> cellText(grid, 2, R.id.title).equals("已领取"));
        assertEquals("明日再来", cellText(grid, 2, R.id.state_text_view));
        assertEquals(R.drawable.icon_hb_open, icon(grid, 2));
    }

    @After
    public void tearDown() {
        // The server is shared across tests, so the pinned hour is cleared after each one.
        server.setHour(null);
    }

    @Test
    public void shareShowsTheInviteCodeCopiesTheLinkAndSendsToWeChat() {
        // The invite code is the user's SSO id, and the expected link is the share page with that
        // code as ycode.
        String code = UserBean.instance.getSsoId();
        String link = "http://app.example/webapp/Index/share/?ycode=" + code;
        ShareGo share = Robolectric.buildActivity(ShareGo.class).setup().get();
        assertEquals("推广码:" + code, ((TextView) share.findViewById(R.id.share_title_view)).getText().toString());

        // Copy must put exactly that link on the clipboard and confirm with a toast.
        share.findViewById(R.id.share_copy_button).performClick();
        ClipboardManager clip = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clip.getPrimaryClip().getItemAt(0).getText().toString());
        Ui.waitForToast("已复制到剪切板");

        List<SendMessageToWX.Req> sent = new ArrayList<>();
        MspApp app = MspApp.getInstance();
        IWXAPI real = app.wxApi;
        // A dynamic proxy over IWXAPI records each sendReq request and reports success, so no real
        // send happens.
        app.wxApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add((SendMessageToWX.Req) args[0]);
                        return true;
                    }
                    // Every other call is forwarded to the real api with the same arguments.
                    return method.invoke(real, args);
                });
        try {
            share.findViewById(R.id.share_wechat_button).performClick();
            share.findViewById(R.id.share_t_pyq_button).performClick();
        } finally {
            // Restored in finally so a failed click cannot leave the proxy on the app object.
            app.wxApi = real;
        }
        // One request per button in click order: session scene, then timeline. Both carry the same
        // link, title and description and a non-empty thumbnail.
        assertEquals(2, sent.size());
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.get(0).scene);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.get(1).scene);
        for (SendMessageToWX.Req req : sent) {
            assertEquals(link, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            assertEquals("新动员", req.message.title);
            assertEquals("邀请好友，天天分红", req.message.description);
            assertTrue(req.message.thumbData.length > 0);
        }
    }
}
