/*
 * Receives connectivity broadcasts. Unless RunState.stopped is set, it stores the broadcast's
 * no-connectivity flag in a static field and calls handleNetworkState with 3 when connectivity is
 * lost or 4 otherwise.
 */
package cn.ralvalin.xdy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import common.app.base.util.RunState;

public class NetworkReceiver extends BroadcastReceiver {
    /**
     * Static, so other code can read the latest reported value; it keeps its last value while
     * RunState.stopped blocks updates.
     */
    public static boolean noConnectivity = false;
    /**
     * 抽象方法，必须重写。
     *
     * @param context 接收异步消息的通道。
     * @param intent  要传递给接收器的内容。
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // MainActivity sets RunState.stopped in onDestroy and clears it in onCreate, so broadcasts
        // in between return before any system lookup.
        if (RunState.stopped) return;
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetInfo = conMgr.getActiveNetworkInfo();
        NetworkInfo gprs = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // 无移动网络或无WiFi的设备上此处可能为null
        boolean gprsConnected = gprs != null && gprs.isAvailable();
        NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean wifiConnected = wifi != null && wifi.isAvailable();

        NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        String extraInfo = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
        boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
        noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        
        // The state code comes from the intent extra alone, e.g. a broadcast with
        // EXTRA_NO_CONNECTIVITY true gives 3 even if mobile or Wi-Fi was found available above.
        if (noConnectivity && !RunState.stopped){
            handleNetworkState(3);
        }else if( !RunState.stopped){
            handleNetworkState(4);
        }
        networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
        String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);

    }

    public void handleNetworkState(int state) {


    }


}
