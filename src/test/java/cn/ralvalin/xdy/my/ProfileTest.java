/*
 * Tests the profile screen and its single-field editor against the test API server. setUp logs the
 * seed member in under a device uuid, stores a real name and sex 2 on the server, copies the login
 * reply into a new UserBean, and waits until row 4 shows 女, which marks the member reply as
 * handled. Rows are read through populateItems so the list is laid out. Saves are checked both on
 * screen and in the last body posted to member/updateData. The failure tests point api.url at a
 * port where nothing listens, so saves fail.
 */
package cn.ralvalin.xdy.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import app.lib.core.user.UserBean;
import cn.ralvalin.xdy.HomeActivity;
import cn.ralvalin.xdy.Login;
import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.support.TestServer;
import cn.ralvalin.xdy.support.Ui;
import common.app.base.util.UserSessionHelper;
import me.iwf.photopicker.PhotoPickerActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private ApiServer server;
    private ActivityController<MyinfoSet> controller;
    private MyinfoSet screen;

    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        server.reset();
        JSONObject me = new JSONObject(server.call("member/gologin", new JSONObject().put("uuid", "dev-p8")
                .put("mobile", ApiServer.SEED_MOBILE).put("password", ApiServer.SEED_PASSWORD)));
        server.call("member/updateData", new JSONObject().put("uid", me.get("uid")).put("f_name", "realname").put("f_value", "张三"));
        server.call("member/updateData", new JSONObject().put("uid", me.get("uid")).put("f_name", "sex_id").put("f_value", "2"));
        new UserBean().initInstance();
        UserBean.instance.setUuId("dev-p8");
        UserBean.instance.setUserId(me.getString("uid"));
        UserBean.instance.setSsoId(me.getString("sso_id"));
        UserBean.instance.setNickName(me.getString("nickname"));
        controller = Robolectric.buildActivity(MyinfoSet.class).setup();
        screen = controller.get();
        // Row 4 is filled from the member reply, so waiting for 女 here waits for that reply.
        Ui.waitFor(() -> "女".contentEquals(value(4).getText()));
    }

    private View row(int i) {
        ListView list = screen.findViewById(R.id.zone_setting);
        // Lays out the list's rows so getChildAt has a view to return.
        shadowOf(list).populateItems();
        return list.getChildAt(i);
    }

    private TextView value(int i) {
        return row(i).findViewById(R.id.item_value);
    }

    private void tap(int i) {
        ListView list = screen.findViewById(R.id.zone_setting);
        // Position and id are both i, as the list's rows are addressed.
        list.performItemClick(row(i), i, i);
    }

    @Test
    public void profileLoadsTheMemberIntoFiveRows() throws Exception {
        // The profile is fetched by sso id, which for the seed member equals SEED_CODE.
        assertEquals(ApiServer.SEED_CODE, server.lastRequest("member/getMember").getString("sso_id"));
        String[] labels = {"头像", "手机号", "姓名", "昵称", "性别"};
        // The avatar row carries no text value.
        String[] values = {"", ApiServer.SEED_MOBILE, "张三", "小当家", "女"};
        for (int i = 0; i < 5; i++) {
            assertEquals(labels[i], ((TextView) row(i).findViewById(R.id.item_label)).getText().toString());
            assertEquals(values[i], value(i).getText().toString());
        }
    }

    @Test
    public void nameRowOpensTheEditorWhichShowsAndSavesTheValue() throws Exception {
        tap(3);
        Intent edit = Ui.nextStarted(screen);
        assertEquals(MyinfoSetVar.class.getName(), edit.getComponent().getClassName());
        // The editor is built from the intent the profile started, so its hint and starting value
        // come from that intent.
        MyinfoSetVar editor = Robolectric.buildActivity(MyinfoSetVar.class, edit).setup().get();
        assertEquals("请输入:昵称", ((TextView) editor.findViewById(R.id.inputTipsView)).getText().toString());
        TextView input = editor.findViewById(R.id.valueInputView);
        assertEquals("小当家", input.getText().toString());
        input.setText("新昵称");
        editor.findViewById(R.id.saveButton).performClick();
        // The editor finishes only after a successful save, and the confirmation toast follows.
        Ui.waitFor(editor::isFinishing);
        assertEquals("信息已更新", ShadowToast.getTextOfLatestToast());
        JSONObject sent = server.lastRequest("member/updateData");
        assertEquals("nickname", sent.getString("f_name"));
        assertEquals("新昵称", sent.getString("f_value"));
        // Pausing and resuming the profile brings the new nickname into row 3.
        controller.pause().resume();
        Ui.waitFor(() -> "新昵称".contentEquals(value(3).getText()));
    }

    @Test
    public void aFailedSaveKeepsTheEditorOpenWithTheTypedValue() {
        tap(2);
        MyinfoSetVar editor = Robolectric.buildActivity(MyinfoSetVar.class, Ui.nextStarted(screen)).setup().get();
        TextView input = editor.findViewById(R.id.valueInputView);
        input.setText("李四");
        System.setProperty("api.url", "http://127.0.0.1:1/"); // nothing listens there
        // With the save failing, the editor stays open and keeps the typed value, so it can be
        // saved again.
        editor.findViewById(R.id.saveButton).performClick();
        TestServer.get();
        Ui.waitForToast("提交失败，请稍后再试");
        assertFalse(editor.isFinishing());
        assertEquals("李四", input.getText().toString());
    }

    @Test
    public void sexDialogSavesSexId() throws Exception {
        tap(4);
        // Choosing male posts sex_id 1; once the save succeeds, the row shows 男 and UserBean.sexId
        // becomes 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.sex_select_male).performClick();
        Ui.waitForToast("信息已更新");
        JSONObject sent = server.lastRequest("member/updateData");
        assertEquals("sex_id", sent.getString("f_name"));
        assertEquals("1", sent.getString("f_value"));
        assertEquals("男", value(4).getText().toString());
        assertEquals(1, UserBean.instance.sexId);
    }

    @Test
    public void aFailedSexSaveShowsTheSavedSexAgain() {
        // The address is broken before the tap, so the dialog's save is the request that fails.
        System.setProperty("api.url", "http://127.0.0.1:1/"); // nothing listens there
        tap(4);
        ShadowDialog.getLatestDialog().findViewById(R.id.sex_select_male).performClick();
        TestServer.get();
        Ui.waitForToast("提交失败，请稍后再试");
        // Row 4 returns to the stored 女; sexId stays 0 because setUp never set it and only a
        // successful save writes it.
        assertEquals("女", value(4).getText().toString());
        assertEquals(0, UserBean.instance.sexId);
    }

    @Test
    public void avatarRowOpensThePickerAndShowsTheChosenPicture() throws Exception {
        tap(0);
        // Row 0 starts PhotoPickerActivity for a result with request code 233; the result is
        // passed back by hand below.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PhotoPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(233, picker.requestCode);
        File photo = new File(screen.getCacheDir(), "face.png");
        // A real 4x4 PNG in the cache dir gives the image loader a file it can decode.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView avatar = row(0).findViewById(R.id.item_useravatar);
        assertNull(avatar.getDrawable());
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(photo.getAbsolutePath());
        // SELECTED_PHOTOS carries the chosen path; the screen keeps it in avatarPath and shows the
        // picture.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("SELECTED_PHOTOS", chosen));
        Ui.waitFor(() -> avatar.getDrawable() != null);
        assertEquals(photo.getAbsolutePath(), screen.avatarPath);
    }

    @Test
    public void logoutResetsTheSessionAndHomeBringsUpLogin() throws Exception {
        // HomeActivity is opened first so the test can see logout send it to Login.
        ActivityController<HomeActivity> homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeScreen.get();
        screen.findViewById(R.id.logoutbutton).performClick();
        Ui.waitFor(screen::isFinishing);
        assertEquals("logout", server.lastRequest("member/logout").getString("type"));
        // After logout the session flag need_login is yes, and UserBean holds an empty sso id and
        // the guest nickname.
        assertEquals("yes", UserSessionHelper.get(screen).getString("need_login"));
        assertEquals("", UserBean.instance.getSsoId());
        assertEquals("游客", UserBean.instance.getNickName());
        // The home screen that was already open starts Login and finishes itself.
        assertEquals(Login.class.getName(), Ui.nextStarted(home).getComponent().getClassName());
        assertTrue(home.isFinishing());
        Ui.close(homeScreen);
    }
}
