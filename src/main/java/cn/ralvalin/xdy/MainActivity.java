/*
 * Launch screen that collects device details and gets the user's consent. It then keeps posting a
 * login request until the server answers, and sends the user on to HomeActivity or Login. onCreate
 * fills the shared UserBean.instance with OS, model and screen size. If consent is not yet stored
 * it shows the consent dialog; otherwise it reads the device id and starts the login timer. Each
 * timer tick runs requestLogin on the timer's thread; a usable response stores the user fields and
 * need_login, then sends message 3 to handler1, which stops the timer and navigates. Values
 * persisted in cache decide on later launches whether the consent dialog appears and which screen
 * follows.
 */
package cn.ralvalin.xdy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import common.app.base.DeviceIdHelper;
import app.lib.core.user.AppState;
import app.lib.core.user.UserBean;
import common.app.base.util.RunState;
import common.app.base.util.UserSessionHelper;

import cn.ralvalin.xdy.tools.ConnectionManager;

import com.kongzue.baseokhttp.util.JsonMap;

import ext.android.app.permission.PermissionHelper;

import lib.json.http.callback.JsonCallback;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONStringer;

public class MainActivity extends Activity implements Handler.Callback {
    /**
     * Static, so one ConnectionManager serves every MainActivity instance; requestLogin posts the
     * login body through it.
     */
    public static ConnectionManager connectionManager = new ConnectionManager();

    public AppState loginState;
    public UserBean userBean;
    /**
     * Persistent store obtained first in onCreate; it carries need_login, token and is_agree_me_v3
     * across launches, and every dialog and the login callback read or write it.
     */
    public UserSessionHelper cache;

    /**
     * A java.util.Timer runs its tasks on its own background thread, so requestLogin runs off the
     * main thread; once cancelled in handler1 or onDestroy it accepts no further schedules.
     */
    public Timer timer = new Timer();
    /**
     * Counts taps on the settings button of the network dialog; incrementCount also advances it.
     */
    public int settingsClicks = 0;

    /**
     * Scheduled at most once per instance: the two schedule calls sit on exclusive branches of
     * onCreate (stored consent, or the agree button of the dialog shown when consent is missing),
     * and scheduling the same TimerTask twice would throw IllegalStateException.
     */
    public TimerTask timerTask = new TimerTask() {
        public void run() {
            startLogin(MainActivity.this);
        }
    };

    /**
     * Created on the main thread while the activity is constructed, so it is bound to the main
     * looper; the login callback sends message 3 here to move navigation onto the UI thread.
     */
    public Handler handler1 = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    break;
                case 2:
                    break;
                // Message 3 means the login response was stored. Cancelling the timer stops
                // further login requests, and the isFinishing check avoids starting a screen from
                // an activity that is already closing.
                case 3: {
                    timer.cancel();
                    if (!isFinishing()) {
                        navigateNext(MainActivity.this);
                    }
                }
                break;
                default:

                    break;

            }
        }
    };
    /**
     * These static accessors give the anonymous callbacks and listeners an explicit reference to
     * this activity's members.
     */
    public static UserSessionHelper getCache(MainActivity mainActivity) {
        return mainActivity.cache;
    }
    public static void startPermissionRequest(MainActivity mainActivity) {
        mainActivity.requestPhonePermissions();
    }

    public static void startLogin(MainActivity mainActivity) {
        mainActivity.requestLogin();
    }
    public static void navigateNext(MainActivity mainActivity) {
        mainActivity.goHomeOrLogin();
    }

    public static Handler getHandler(MainActivity mainActivity) {
        return mainActivity.handler1;
    }

    /**
     * Post-increment: returns the count before raising it, e.g. with settingsClicks at 0 it
     * returns 0 and the field becomes 1.
     */
    public static int incrementCount(MainActivity mainActivity) {
        return mainActivity.settingsClicks++;
    }

    /**
     * Must run before the first requestLogin, which sends UserBean.instance's uuid; both onCreate
     * and the agree button call it before scheduling the timer.
     */
    public void getDeviceUuid() {

        DeviceIdHelper deviceIdHelper = new DeviceIdHelper(this);
        UserBean.instance.setUuId(deviceIdHelper.getDeviceId());
        Log.d("pushgetLocalMacAddress", "uuid" + UserBean.instance.getUuId());
    }

    public final void requestPhonePermissions() {

        String[] permissions = {
                Manifest.permission.READ_PHONE_STATE,//读取手机状态权限
                Manifest.permission.WRITE_EXTERNAL_STORAGE//存储权限
        };
        // Request code 100 tags this request in the permission result; the agree button schedules
        // login right after this call without waiting for the user's answer.
        int requestCode = 100;
        PermissionHelper.requestPermissions(this, requestCode, permissions);


    }

    /**
     * finish removes this launch screen from the back stack, so Back from HomeActivity does not
     * return here.
     */
    public final void goHome() {
        Log.d("----","goHomeNowgoHomeNowgoHomeNowgoHomeNow");
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    public final void goHomeOrLogin() {
        // Only the exact stored value "no", written from the login response, leads to
        // HomeActivity; any other stored value sends the user to Login.
        if (cache.getString("need_login").equals("no")) {
                goHome();

        } else {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, Login.class);
            startActivity(intent);
            finish();
        }
    }

    public final void requestLogin() {

        // This default survives only when the package lookup throws; otherwise the UMENG_CHANNEL
        // metadata value is sent as from_channel, and it is null if that key is absent.
        String chanelVal = "channel_name";
        try {
            ApplicationInfo pi = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            chanelVal = pi.metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.i("MainActivity", "init");

        try {
            // Builds one flat JSON object from the UserBean.instance fields filled in onCreate and
            // getDeviceUuid; first_reg is always sent as 1.
            JSONStringer mJson2 = new JSONStringer();
            mJson2.object();
            mJson2.key("uuid");
            mJson2.value(UserBean.instance.getUuId());
            mJson2.key("own_version");
            mJson2.value(ConnectionManager.getVersionName(this));
            mJson2.key("os");
            mJson2.value(UserBean.instance.getOs());
            mJson2.key("os_version");
            mJson2.value(UserBean.instance.getOsVersion());
            mJson2.key("device_name");
            mJson2.value(UserBean.instance.getDeviceName());
            mJson2.key("screen_w");
            mJson2.value(UserBean.instance.getScreenW());
            mJson2.key("screen_h");
            mJson2.value(UserBean.instance.getScreenH());
            mJson2.key("first_reg");
            mJson2.value(1L);
            mJson2.key("from_channel");
            mJson2.value(chanelVal);

            String saveToken = cache.getString("token");
            // The token key is added only when a token is cached; with no cached token the body
            // carries the device fields alone.
            if (saveToken != null) {

                mJson2.key("token");
                mJson2.value(saveToken);
            }

            mJson2.endObject();
            // 请求体含登录令牌，日志中不输出其内容
            Log.i("mJson2.toString()", "login request prepared");
            // Each timer tick posts a fresh request. Navigation follows whichever response is
            // first stored, because handler1 cancels the timer on message 3.
            connectionManager.post(mJson2.toString(), "Member/login", new JsonCallback() {
                @Override
                public void onResponse(JsonMap jm, Exception error) {

                    // On an error or an empty map nothing is stored and no message is sent, so the
                    // timer's next tick simply posts the request again.
                    if (error == null) {
                        if (!jm.isEmpty()) {
                            JsonMap jo2 = jm.getJsonMap("member_login");

                            loginState.setUserId(jo2.getString("status"));
                            UserBean.instance.setUserId(jo2.getString("uid"));
                            UserBean.instance.setNickName(jo2.getString("nickname"));
                            UserBean.instance.setAvator(jo2.getString("avator"));
                            UserBean.instance.setVip(jo2.getInt("is_vip"));
                            UserBean.instance.setSsoId(jo2.getString("sso_id"));
                            UserBean.instance.setPayState(jo2.getString("bindwx"));
                            // need_login is persisted before message 3 is sent, so goHomeOrLogin
                            // reads the value from this response.
                            getCache(MainActivity.this).putString("need_login", jo2.getString("need_login"));
                            getHandler(MainActivity.this).sendEmptyMessage(3);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            // Failures while building or posting are only printed; the timer keeps running, so the
            // next tick retries.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onCreate when no network is available; it does not halt onCreate, so the consent
     * dialog or the login timer still starts behind it.
     */
    public void showNetworkDialog(final Context context) {
        final AlertDialog.Builder normalDialog = new AlertDialog.Builder(context);

        normalDialog.setIcon(R.drawable.tip_logo);
        normalDialog.setTitle("网络设置提示");
        normalDialog.setMessage("网络不稳定，是否检查？");
        normalDialog.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                settingsClicks++;
                Intent intent = null;
                //先判断当前系统版本
                if (Build.VERSION.SDK_INT > 10) {  //3.0以上
                    intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);

                } else {
                    intent = new Intent();
                    // Below API 11 the wireless settings screen is reached through an explicit
                    // component instead of the settings action.
                    ComponentName component = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
                    intent.setComponent(component);
                    intent.setAction("android.intent.action.VIEW");
                }

                context.startActivity(intent);
            }
        });
        normalDialog.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // isFirst comes from the "data" preferences and is true when never
                        // written. Either branch starts HomeActivity, and only the second
                        // dismisses the dialog explicitly. finish then closes this screen, and its
                        // onDestroy cancels the login timer.
                        boolean mFirst = getSharedPreferences("data", 0).getBoolean("isFirst", true);
                        if (mFirst) {
                            Intent i = new Intent(MainActivity.this, HomeActivity.class);
                            startActivity(i);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(context, HomeActivity.class);
                            context.startActivity(intent);
                            dialog.dismiss();
                        }
                        finish();
                    }
                }
        );
        normalDialog.setCancelable(false);//点击屏幕返回键对话框不关闭！
        normalDialog.show();
    }

    /**
     * Neither Back nor a tap outside can close it, so the user must choose agree or disagree.
     */
    public class AgreementDialog extends Dialog {
        public AgreementDialog(Context context) {
            super(context, R.style.custom_dialog2);
            setContentView(R.layout.layout_dialog_loading2);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }
    }

    public final void showAgreementDialog() {
        final AgreementDialog dialog = new AgreementDialog(this);
        // These lookups work before show because the constructor already set the content view.
        TextView tvTips = dialog.findViewById(R.id.tv_on_log_start);
        TextView tvNo = dialog.findViewById(R.id.tv_disagree);
        TextView tvIagree = dialog.findViewById(R.id.tv_agree);
        dialog.show();
        String allMessage = "请你务必审慎阅读、充分理解“服务协议”和“隐私政策”各条款，我们需要收集你的IMEI设备码用于创建账户唯一ID，使用你的存储权限用于更新app。你可在个人中心阅读《服务协议》和《隐私政策》了解详细信息。如你同意，请点击“同意”开始接受我们的服务。";
        SpannableString spannableStringBuilder = new SpannableString(allMessage);
        // 81-87 为《服务协议》，88-94 为《隐私政策》在文本中的位置
        ForegroundColorSpan buleSpan = new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary));
        // All six spans share these two ranges, so any edit to allMessage must move the offsets
        // too. The end index is exclusive, e.g. 81 to 87 covers the six characters at 81 through
        // 86.
        spannableStringBuilder.setSpan(buleSpan, 81, 87, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        ForegroundColorSpan buleSpan2 = new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary));
        spannableStringBuilder.setSpan(buleSpan2, 88, 94, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // The true flag makes 18 a density-independent size, not raw pixels.
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(18, true);
        spannableStringBuilder.setSpan(sizeSpan, 81, 87, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        AbsoluteSizeSpan sizeSpan2 = new AbsoluteSizeSpan(18, true);
        spannableStringBuilder.setSpan(sizeSpan2, 88, 94, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // Opens Webapp with a url extra, which Webapp.onCreate reads and loads. updateDrawState is
        // overridden without calling super, so the span adds no underline or link colour and the
        // colour span above stays in effect.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(MainActivity.this, Webapp.class);
                intent.putExtra("url", "http://admin.service.example/Webapp/My/setting/type/yhxy");
                MainActivity.this.startActivity(intent);

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        spannableStringBuilder.setSpan(clickableSpan, 81, 87, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(MainActivity.this, Webapp.class);
                intent.putExtra("url", "http://admin.service.example/Webapp/My/setting/type/yszc");
                MainActivity.this.startActivity(intent);

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        spannableStringBuilder.setSpan(clickableSpan2, 88, 94, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        //只有调用了setMovementMethod()，ClickableSpan才能起作用，否则看不到点击效果。
         tvTips.setHighlightColor(Color.TRANSPARENT);
        tvTips.setMovementMethod(LinkMovementMethod.getInstance());
        tvTips.setText(spannableStringBuilder);
        //获取屏幕大小属性
        Display mDisplay = getWindowManager().getDefaultDisplay();
        //获取对话框当前的参数值
        android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        // Width becomes 80% of the display width in pixels, truncated: a 1080-pixel-wide display
        // gives 864.
        p.width = (int) (mDisplay.getWidth() * 0.8); //宽度设置为屏幕的0.8
        dialog.getWindow().setAttributes(p);
        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disagreeing closes the screen without storing consent, reading the device id or
                // scheduling login, so the dialog appears again on the next launch.
                dialog.dismiss();
                finish();


            }
        });
        tvIagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Storing a value makes onCreate skip this dialog on later launches. The device id
                // is read before the timer starts because requestLogin sends it, and the first
                // tick runs at once and then repeats every 1000 ms.
                getCache(MainActivity.this).putString("is_agree_me_v3", "yes");
                dialog.dismiss();
                getDeviceUuid();
                startPermissionRequest(MainActivity.this);
                timer.schedule(timerTask, 0, 1000);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before anything else because the later steps, both dialogs and the login
        // callback all use it.
        cache = UserSessionHelper.get(this);
          setContentView(R.layout.activity_main);
        cache.remove("mcache_loading");
        // Cleared here and set again in onDestroy; NetworkReceiver drops broadcasts while it is
        // true.
        RunState.stopped = false;
        userBean = new UserBean();
        userBean.initInstance();
        UserBean.instance.setOsVersion(Build.VERSION.RELEASE);
        UserBean.instance.setOs("android");
        UserBean.instance.setDeviceName(Build.MODEL);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeigh = dm.heightPixels;
        // Screen size is stored as decimal strings, e.g. a 1080 by 2340 pixel display gives "2340"
        // for height and "1080" for width.
        UserBean.instance.setScreenH(screenHeigh + "");
        UserBean.instance.setScreenW(screenWidth + "");

        if (!ConnectionManager.isNetworkAvailable(getApplicationContext())) {
            showNetworkDialog(this);
        }
        // A null value means consent was never recorded; any stored value, not only "yes", skips
        // the dialog.
        String isAgree = cache.getString("is_agree_me_v3");

        if(isAgree == null){
            showAgreementDialog();

        }else{
            getDeviceUuid();
            // Returning users start login at once and then every 2000 ms, twice the interval used
            // right after consent.
            timer.schedule(timerTask, 0, 2000);
        }
    }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onResume() {
            super.onResume();

        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onStop() {
            super.onStop();
        }

        @Override
        public void onDestroy() {
            Log.i("MainActivity", "onDestroy");
            super.onDestroy();
            // Cancelling the timer stops pending login ticks once the screen is gone, and setting
            // RunState.stopped makes NetworkReceiver ignore later connectivity changes.
            timer.cancel();
            RunState.stopped = true;
        }




        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            Log.i("MainActivity", "onKeyDown");
            if (keyCode == KeyEvent.KEYCODE_BACK) {//表示按返回键 时的操作
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    finish();
                }
            }
            return super.onKeyDown(keyCode, event);
        }
        @Override
        public boolean handleMessage(Message msg) {
            // Returning false marks every message as unhandled here; handler1 is created without
            // this callback, so the work for message 3 happens in handler1.handleMessage.
            return false;
        }
    }
