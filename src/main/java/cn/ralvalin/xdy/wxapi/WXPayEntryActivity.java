/*
 * An activity that receives payment results. It creates its own IWXAPI from the fixed app id and
 * hands each intent to it. When a payment succeeds, it posts a "success" StringHolder on the
 * default EventBus. That is the same payload WXEntryActivity posts after login.
 */
package cn.ralvalin.xdy.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.lib.core.util.StringHolder;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

public class WXPayEntryActivity extends Activity implements
        IWXAPIEventHandler {

    public IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // setIntent keeps getIntent() pointing at the latest result when the activity instance is
        // reused.
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests are only logged; unlike onResp, this does not finish the activity.
        Log.d("MicroMsg.SDKSample.WXPayEntryActivity", "----onReq, errCode = " + req.toString());
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d("MicroMsg.SDKSample.WXPayEntryActivity", "----onPayFinish, errCode = " + resp.errCode);
        // User cancel and every other error code post nothing; only ERR_OK with COMMAND_PAY_BY_WX
        // posts the event.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                break;
            case BaseResp.ErrCode.ERR_OK:
                switch (resp.getType()) {
                    case ConstantsAPI.COMMAND_PAY_BY_WX:
                        Log.e("----", "ppppay:" + resp.toString());
                        EventBus.getDefault().post(StringHolder.of("success"));
                        break;
                }
                break;
        }
        // This adds a log line only and changes no state.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Log.d("MicroMsg.SDKSample.WXPayEntryActivity", "----getType, type = " + ConstantsAPI.COMMAND_PAY_BY_WX);
        }
        // The activity closes after every response, whether it succeeded or failed.
        finish();
    }
}
