/*
 * Tests the "my" tab of HomeActivity. setUp fills a new UserBean with a member whose avatar points
 * at a file on the test server, builds the activity, taps the tab's bar item and idles, so
 * fragment 3's view exists. Tests then tap each entry and check the next started intent;
 * Ui.nextStarted takes intents in order, so each check pairs with exactly one tap.
 */
package cn.ralvalin.xdy.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import app.lib.core.user.UserBean;
import cn.ralvalin.xdy.HomeActivity;
import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.Webapp;
import cn.ralvalin.xdy.home.ShareGo;
import cn.ralvalin.xdy.support.TestServer;
import cn.ralvalin.xdy.support.Ui;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyTabTest {
    private ActivityController<HomeActivity> screen;
    private HomeActivity home;
    private View tab;

    @Before
    public void setUp() {
        String server = TestServer.get().url();
        // A new UserBean becomes the shared instance, so values from other tests don't show; its
        // fields are set before the activity is built.
        new UserBean().initInstance();
        UserBean.instance.setAvator(server + "files/face.png");
        UserBean.instance.setUuId("dev-i8");
        UserBean.instance.setSsoId("8888");
        UserBean.instance.setNickName("小当家");
        screen = Robolectric.buildActivity(HomeActivity.class).setup();
        home = screen.get();
        ((View) Ui.withText(home.navigationBar, "我的").getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tab = home.fragments.get(3).getView();
    }

    @After
    public void tearDown() {
        Ui.close(screen);
    }

    private String opens(int id) {
        tab.findViewById(id).performClick();
        return Ui.nextStarted(home).getComponent().getClassName();
    }

    @Test
    public void tabShowsProfileAndEachEntryOpensItsScreen() {
        // The name field shows the sso id, and mem_jifen shows the nickname.
        assertEquals("8888", ((TextView) tab.findViewById(R.id.meminfo_name)).getText().toString());
        assertEquals("小当家", ((TextView) tab.findViewById(R.id.mem_jifen)).getText().toString());
        ImageView avatar = tab.findViewById(R.id.main_frag_image);
        // Waits until the placeholder icon_no_login is replaced by the picture loaded from the
        // server URL.
        Ui.waitFor(() -> avatar.getDrawable() != null
                && shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.mipmap.icon_no_login);
        int[] ids = {R.id.mem_info_line, R.id.mem_sructure, R.id.mem_duizhang, R.id.mem_vip, R.id.mem_exchange,
                R.id.mem_release, R.id.mem_info, R.id.mem_todo, R.id.mem_fabu, R.id.mem_about};
        // mem_release and mem_info both open ShareGo.
        Class<?>[] screens = {MyinfoSet.class, ShouruActivity.class, MemListActivity.class, BuyVip.class,
                GoldToMoneyActivity.class, ShareGo.class, ShareGo.class, DongList.class, MyFabu.class, About.class};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(screens[i].getName(), opens(ids[i]));
        }
        tab.findViewById(R.id.mem_feed).performClick();
        Intent feed = Ui.nextStarted(home);
        assertEquals(Webapp.class.getName(), feed.getComponent().getClassName());
        // The feedback URL ends with the device uuid taken from UserBean.
        assertTrue(feed.getStringExtra("url").endsWith("/type/feed/os/android/uuid/dev-i8"));
        tab.findViewById(R.id.mem_chengshi).performClick();
        // These two entries only show a toast and open nothing.
        assertEquals("等级不足,城市运营未开放", ShadowToast.getTextOfLatestToast());
        tab.findViewById(R.id.mem_guoji).performClick();
        assertEquals("等级不足,线下入驻未开放", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuShowsItsRowsWithIconsByName() {
        ListView list = tab.findViewById(R.id.listV_main);
        String[] names = {"我的发布", "用户反馈", "用户协议", "隐私政策"};
        int[] icons = {R.drawable.icon_fabu, R.drawable.icon_my_help, R.drawable.icon_my_xieyi, R.drawable.icon_my_ys};
        assertEquals(4, list.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.menu_title)).getText().toString());
            ImageView icon = row.findViewById(R.id.menu_icon);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void menuTapOpensMyFabuOnRowZeroAndWebappWithTheRowUrlElsewhere() {
        ListView list = tab.findViewById(R.id.listV_main);
        // populateItems lays the rows out so getChildAt has views to hand to performItemClick.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(MyFabu.class.getName(), Ui.nextStarted(home).getComponent().getClassName());
        // Row 0 opens MyFabu; every other row opens Webapp with that row's URL, here the last row
        // with the uuid appended.
        list.performItemClick(list.getChildAt(3), 3, 3);
        Intent web = Ui.nextStarted(home);
        assertEquals(Webapp.class.getName(), web.getComponent().getClassName());
        assertEquals("https://app.service.example/Webapp/My/setting2/type/yszc/os/android/uuid/dev-i8",
                web.getStringExtra("url"));
    }

    @Test
    public void aboutBacksOutAndItsLinksOpenWebapp() {
        tab.findViewById(R.id.mem_about).performClick();
        Intent about = Ui.nextStarted(home);
        // The About screen is built from the same intent the tab started.
        About screen = Robolectric.buildActivity(About.class, about).setup().get();
        screen.findViewById(R.id.xy_url).performClick();
        Intent xy = Ui.nextStarted(screen);
        assertEquals(Webapp.class.getName(), xy.getComponent().getClassName());
        assertTrue(xy.getStringExtra("url").endsWith("/setting/type/yhxy/os/android/uuid/dev-i8"));
        screen.findViewById(R.id.zcxy_url).performClick();
        assertTrue(Ui.nextStarted(screen).getStringExtra("url").endsWith("/setting/type/yszc/os/android/uuid/dev-i8"));
        // The back button finishes the About screen.
        screen.findViewById(R.id.back_btn).performClick();
        assertTrue(screen.isFinishing());
    }
}
