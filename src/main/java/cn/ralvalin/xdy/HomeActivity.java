/*
 * Main tabbed screen: builds a four-tab bottom navigation bar backed by fragments, tints the
 * status bar, and asks a server for a newer app version when the network is up. When the current
 * user's pay state is "no" it shows a payment overlay, whose button starts a WeChat authorization
 * request. It registers with the default EventBus in onCreate and unregisters in onDestroy. In
 * between, LabelCount events switch tabs, and StringHolder events either hide the overlay or log
 * out to the Login screen.
 */
package cn.ralvalin.xdy;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import app.lib.core.util.LabelCount;
import app.lib.core.util.StringHolder;
import app.lib.core.user.UserBean;

import cn.ralvalin.xdy.home.GoodsList;
import cn.ralvalin.xdy.home.TodayFragment;
import cn.ralvalin.xdy.my.MyInfoFragment;
import cn.ralvalin.xdy.my.TaskFragment;
import cn.ralvalin.xdy.tools.ConnectionManager;

import com.hxb.easynavigition.view.EasyNavigitionBar;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.ycbjie.ycupdatelib.UpdateFragment;

import lib.net.http.request.callback.ResponseCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class HomeActivity extends AppCompatActivity {
    /**
     * Static, so every instance of this activity shares one ConnectionManager.
     */
    public static ConnectionManager connectionManager=new ConnectionManager();
    public UserBean session;

    // 以下对象创建后未被保存引用
    {
        new Timer();
        new TimerTask() {
            @Override
            public void run() {
                refresh();
            }
        };

        new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2:
                        break;
                    case 3:
                        if (currentTab == 4) {
                            if (pushData.containsKey("new_num")) {
                                String count = pushData.get("new_num").toString();
                                if (count != null) {
                                    try {
                                        if (Integer.valueOf(count) > 0) {
                                            badgeView.setVisibility(View.VISIBLE);
                                        } else {
                                            badgeView.setVisibility(View.GONE);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        };
    }

    public int currentTab;
    public TextView badgeView;
    /**
     * The three arrays and the fragments list are parallel by index: entry i of each describes the
     * same tab, so all four must keep the same length and order.
     */
    public String tabTitles[] = new String[]{"首页", "任务", "拼团", "我的"};
    public int tabIcons[] = new int[]{R.mipmap.today, R.mipmap.task,R.mipmap.goods,R.mipmap.userinfo};
    public int selectedTabIcons[] = new int[]{R.mipmap.today_on, R.mipmap.task_on,R.mipmap.goods_on,R.mipmap.userinfo_on};
    public List<Fragment> fragments = new ArrayList<>();
    public EasyNavigitionBar navigationBar;
    public HashMap<String, Object> pushData = new HashMap<>();

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setStatusBarColor(int statusColor, Activity activity) {
        // Below Lollipop nothing happens. Clearing the translucent-status flag and requesting
        // system bar backgrounds are both needed for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusColor);
        }
    }

    public final void checkUpdate(){

        // Fallback values, sent unchanged when the package's own application info cannot be found.
        String masterChannle = "channel";
        String app_version = "0";
        try {

            String packageName = this.getPackageName();
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            masterChannle = applicationInfo.metaData.getString("UMENG_CHANNEL");
            app_version = applicationInfo.metaData.getString("APP_VERSION");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        try {

            // The request body holds the keys os, from_type, from_channel and now_version and is
            // posted to Index/update. The empty onError means a failed check leaves the screen
            // unchanged.
            String mJson = new JSONStringer().object().key("os").value("android").key("from_type").value("app").key("from_channel").value(masterChannle).key("now_version").value(app_version).endObject().toString();
            Log.i("update_mJson",mJson);
            connectionManager.post(mJson, "Index/update", new ResponseCallback() {
                @Override
                public void onError(Exception e) {
                }

                @Override
                public void onResponse(String response) {
                    Log.i("update_mJson", "response:" + response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Only status "yes" opens the update dialog, using the response's link as
                        // the download address and content as the text. Any other status shows
                        // nothing; so does a response missing one of these keys, because getString
                        // then throws and the catch only prints it.
                        if (jsonObject.getString("status").equals("yes")) {

                            String URL = jsonObject.getString("link");

                            UpdateFragment.showFragment(HomeActivity.this, true, URL, "game_xdy_z", jsonObject.getString("content"), "cn.ralvalin.xdy", null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }});
        }catch(JSONException e){
            e.printStackTrace();
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initNavigation and the findViewById calls below, which
        // look views up in it.
        setContentView(R.layout.activity_home);

        // A session is created only when no shared UserBean instance exists yet; the pay-state
        // check further down reads UserBean.instance, so it relies on that instance being present
        // by then.
        if (UserBean.instance == null) {
            session = new UserBean();
            session.initInstance();
        }

        HomeActivity.setStatusBarColor(Color.parseColor("#74bff8"), this);

        initNavigation();

        if (ConnectionManager.isNetworkAvailable(getApplicationContext())) {
            //检查更新
            checkUpdate();
        } else {
            Toast.makeText(this, "网络不可用", Toast.LENGTH_SHORT).show();
        }

        // Pay state "no" shows the need_pay overlay; a StringHolder event with "success" hides it
        // again.
        if(UserBean.instance.getPayState().equals("no")){

            findViewById(R.id.need_pay).setVisibility(View.VISIBLE);
            // The empty click listener makes the overlay consume taps, so they do not reach the
            // tabs underneath.
            findViewById(R.id.need_pay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            findViewById(R.id.do_pay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // WeChat OAuth request for the user-info scope, sent through the app-wide API
                    // object held by MspApp.
                    SendAuth.Req weChartReq = new SendAuth.Req();
                    weChartReq.scope = "snsapi_userinfo";
                    weChartReq.state = "none";

                    MspApp.getInstance().getWxApi().sendReq(weChartReq);
                }
            });

        }else{
            findViewById(R.id.need_pay).setVisibility(View.GONE);
        }

        new Handler().postDelayed(new Runnable() {
            public void run() {

            }
        }, 3000);

        // Registration makes both @Subscribe methods receive events, delivered on the main thread
        // because of ThreadMode.MAIN.
        EventBus.getDefault().register(this);

    }

    public void refresh(){

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate; without it the bus would keep delivering to,
        // and referencing, a destroyed activity.
        EventBus.getDefault().unregister(this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMessage(LabelCount labelCount) {
        // "tab" passes count straight to selectTab as the tab to show, so navigationBar must
        // already have been built by initNavigation.
        if (labelCount.text.equals("tab")) {
            navigationBar.selectTab(labelCount.count);
        } else if(labelCount.text.equals("redpoint")){

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMessage(StringHolder stringHolder) {

        // "success" hides the payment overlay. "logout" opens Login, carries over this activity's
        // intent extras, and finishes this screen so that Back does not return here. Any other
        // value is ignored.
        if(stringHolder.value.equals("success")){
            findViewById(R.id.need_pay).setVisibility(View.GONE);
        }else if(stringHolder.value.equals("logout")){
            Intent intent = new Intent(HomeActivity.this, Login.class);
            intent.putExtras(getIntent());
            startActivity(intent);
            finish();
        }

    }

    /**
     * Called once from onCreate; a second call would append another four fragments to the same
     * list.
     */
    public final void initNavigation() {
        navigationBar = findViewById(R.id.navigationBar);
        // Fragments are added in the same order as tabTitles, and each receives the numbers 1 to 4
        // in tab order.
        fragments.add(TodayFragment.newInstance(1));
        fragments.add(TaskFragment.newInstance(2));
        fragments.add(GoodsList.newInstance(3));
        fragments.add(MyInfoFragment.newInstance(4));

        navigationBar.titleItems(tabTitles);
        navigationBar.normalIconItems(tabIcons);
        navigationBar.selectIconItems(selectedTabIcons);
        navigationBar.selectTextColor(Color.parseColor("#74bff8"));
        navigationBar.normalTextColor(Color.parseColor("#333333"));
        navigationBar.fragmentList(fragments);
        navigationBar.fragmentManager(getSupportFragmentManager());
        // build runs last, after the titles, icons, colors, fragments and fragment manager have
        // all been set.
        navigationBar.build();
    }
}
