/*
 * The callback activity for the WeChat SDK. It hands its launching intent to the app-wide IWXAPI,
 * which calls back onReq or onResp. A successful auth response carries a code, which loginWithCode
 * posts to the User/wxlogin endpoint through the inherited post(). On a "yes" result the shared
 * UserBean gets pay state, avatar and nickname, and a "success" StringHolder is posted on the
 * default EventBus. Requests and responses both end in finish().
 */
package cn.ralvalin.xdy.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import app.lib.core.util.StringHolder;
import app.lib.core.user.UserBean;

import cn.ralvalin.xdy.MspApp;
import cn.ralvalin.xdy.tools.ConnectionManager;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import lib.net.http.request.callback.ResponseCallback;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class WXEntryActivity extends ConnectionManager implements IWXAPIEventHandler {

	public IWXAPI api;

    public static void closeActivity(WXEntryActivity activity){
        activity.finishActivity();
    }
	public final void loginWithCode(String code){
        try {
            // Builds the body {"code": code}.
            JSONStringer mJson2 = new JSONStringer();
            mJson2.object();
            mJson2.key("code").value(code);
            mJson2.endObject();
            post(mJson2.toString(),
                    "User/wxlogin", new ResponseCallback() {

                        @Override
                        public void onResponse(String response) {
                            try {
                                Log.e("mJson2.toString()2----", response);
                                JSONObject jsonObj = new JSONObject(response);
                                // getString throws JSONException when a key is missing, which
                                // skips the user update and the Toast; the activity is still
                                // closed below.
                                if (jsonObj.getString("result").equals("yes")) {
                                    UserBean.instance.setPayState("yes");
                                    UserBean.instance.setAvator(jsonObj.getString("avator"));
                                    UserBean.instance.setNickName(jsonObj.getString("nickname"));
                                    EventBus.getDefault().post(StringHolder.of("success"));
                                }
                                // The server's "str" message is shown whether the result was "yes"
                                // or not.
                                Toast.makeText(WXEntryActivity.this, jsonObj.getString("str"), Toast.LENGTH_LONG).show();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Runs whether or not parsing succeeded, so the activity never waits
                            // on a bad reply.
                            closeActivity(WXEntryActivity.this);
                        }

                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e) {
        }
    }
    public final void finishActivity(){
        this.finish();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The API comes from the application singleton, so it must already be created there before
		// WeChat calls back.
		api = MspApp.getInstance().getWxApi();

        try{
            // Errors from dispatching the launch intent are only logged.
            api.handleIntent(getIntent(), this);
        }catch (Exception e){
            e.printStackTrace();
        }
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent() return the newest callback when the activity instance is
		// reused.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.e("----", "onReq.getType = " + req.getType() + ",,," + "");
		switch (req.getType()) {
		case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:

			break;
		case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
			break;
		default:
			break;
		}
        Log.i("Share", "onReq");
		// Every incoming request only closes the activity, whatever its type.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
        Log.e("----", "onResp.getType = " + resp.getType() + ",,,"
                + resp.errCode);
        // Only ERR_OK is acted on; cancelled, denied or failed responses go straight to finish().
        switch (resp.errCode) {

            case BaseResp.ErrCode.ERR_OK:
                switch (resp.getType()) {
                    case ConstantsAPI.COMMAND_PAY_BY_WX:
                        Log.e("----", "ppppay:" + resp.toString());

                        break;
                    case ConstantsAPI.COMMAND_SENDAUTH:
                        // A COMMAND_SENDAUTH response is a SendAuth.Resp, which carries the code
                        // exchanged by the server.
                        String code = ((SendAuth.Resp) resp).code;
                        loginWithCode(code);

                        break;

                    case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
                        String extMsg = ((WXLaunchMiniProgram.Resp) resp).extMsg;
                        break;
                }

                break;
        }
        // Runs on every path, including just after loginWithCode starts its request, so the server
        // reply arrives after finish() has been called.
        finish();



	}
}
