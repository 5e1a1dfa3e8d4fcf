/*
 * Application subclass that publishes itself through a static field and sets up process-wide
 * services at start. It creates the IWXAPI handle and registers the app with it. It registers
 * again whenever the refresh broadcast arrives, then sets the shared HttpConfig timeout to 10
 * seconds.
 */
package cn.ralvalin.xdy;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import app.lib.core.config.FeatureFlags;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import lib.network.http.core.HttpConfig;

import java.util.concurrent.TimeUnit;

public class MspApp extends Application {

    public static MspApp instance;
    public IWXAPI wxApi;
    public static MspApp getInstance() {
        return instance;
    }

    public IWXAPI getWxApi() {
        return wxApi;
    }

    public MspApp() {

    }

    public void checkStatus() {
        boolean flag = FeatureFlags.enabled;
    }

    @Override
    public void onCreate() {
        Log.v("MspApp", "onCreate");
        // getInstance returns null until this assignment runs, so it is made before any other
        // start-up work.
        instance = this; // instance赋值
        super.onCreate();

        // 具体用法可参考官网文档
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        // 将该app注册到微信
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                wxApi.registerApp("YOUR_WECHAT_APP_ID");
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));

        HttpConfig.getInstance().setTimeout(10, TimeUnit.SECONDS);
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
