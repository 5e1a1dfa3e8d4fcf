/*
 * Screen for sharing the user's promotion link. It shows the code from
 * UserBean.instance.getSsoId(), copies the share URL with that code as ycode to the clipboard, and
 * sends the same URL as a WeChat web-page message to a chat or to the timeline. shareTo builds
 * that message with a PNG thumbnail of share_logo from bitmapToPngBytes and a transaction id from
 * generateTransactionId, then passes it to the IWXAPI from MspApp. The QQ button has a listener
 * with an empty body.
 */
package cn.ralvalin.xdy.home;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.lib.core.user.UserBean;
import common.app.base.util.ToastUtil;

import cn.ralvalin.xdy.MspApp;
import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.tools.ConnectionManager;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ShareGo extends ConnectionManager{

	ArrayList<HashMap<String, Object>> values = new ArrayList<HashMap<String, Object>>();
	Map<String, Object> valuesMap = new HashMap<String, Object>();
	
	/**
	 * Android creates activities through a public no-argument constructor.
	 */
	public ShareGo() {
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_go);
        initViews();
    }
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void initViews() {
		Button titleBackButton = (Button) findViewById(R.id.back_button);
		titleBackButton.setVisibility(View.VISIBLE);
		titleBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareGo.this.finish();
            }
        });
		
		TextView shareTitleView = (TextView) findViewById(R.id.share_title_view);
		// UserBean.instance must be set before this screen opens, or this line throws
		// NullPointerException.
		shareTitleView.setText("推广码:"+UserBean.instance.getSsoId());
		
		View copyUrlButton = findViewById(R.id.share_copy_button);
		copyUrlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The clip label is "xdy". The copied text is the share URL followed by the user's
                // code, read when the button is clicked.
                ClipData clip = ClipData.newPlainText("xdy", "http://app.example/webapp/Index/share/?ycode=" + UserBean.instance
                        .getSsoId());
                clipboard.setPrimaryClip(clip);

                ToastUtil.show(ShareGo.this, "已复制到剪切板", 1);
            }
        });
		
		View qqButton = findViewById(R.id.share_qq_button);
		qqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
		
		View wechatButton = findViewById(R.id.share_wechat_button);
		wechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	shareTo("wx");
            }
        });
		
		View t_pyqButton = findViewById(R.id.share_t_pyq_button);
		t_pyqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	shareTo("wx_pyq");
            }
        });
	}
	
	public void shareTo(String type){
		IWXAPI api = MspApp.getInstance().getWxApi();

        WXWebpageObject wxwebpageObject=new WXWebpageObject();
        // Same link as the clipboard copy, so both share routes carry the user's code as ycode.
        wxwebpageObject.webpageUrl= "http://app.example/webapp/Index/share/?ycode=" + UserBean.instance.getSsoId();
        WXMediaMessage wxMediaMessage=new WXMediaMessage(wxwebpageObject);
        wxMediaMessage.title="新动员";
        wxMediaMessage.description= "邀请好友，天天分红";
        // decodeResource returns a new Bitmap. bitmapToPngBytes recycles it after encoding because
        // recycle is true.
        Bitmap thumb= BitmapFactory.decodeResource(getResources(), R.mipmap.share_logo) ;
        wxMediaMessage.thumbData=bitmapToPngBytes(thumb, true);
        SendMessageToWX.Req req=new SendMessageToWX.Req();
        req.transaction= generateTransactionId("webpage");
        req.message=wxMediaMessage;
        // The scene defaults to a chat session. "wx" keeps it; any other type, including "wx_pyq",
        // posts to the timeline.
        req.scene = SendMessageToWX.Req.WXSceneSession;

        if(type.equals("wx")){
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }else{
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }

        api.sendReq(req);

	}
	
	private static byte[] bitmapToPngBytes(Bitmap image, boolean recycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the bytes.
        image.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (recycle) {
        	// The bitmap must not be used after this. Setting image to null only clears the local
        	// parameter.
        	image.recycle();
        	image = null;
        }

        byte[] result = output.toByteArray();
        try {
            // Closing a ByteArrayOutputStream has no effect; the bytes were already copied out
            // above.
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
	
	private static String generateTransactionId(String type) {
        // Example: type "webpage" at 1234 ms gives "webpage1234"; a null type gives only the
        // millisecond count.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
	
}
