/*
 * Shows one goods entry passed in as the "info" map: its image, title, member and video counts,
 * join state, and an HTML body rendered in a WebView. The WebView serves .js and .css files from
 * the app's assets for URLs under a fixed prefix, opens "whttp" links in Webapp, and passes .apk
 * links to the system. The submit button posts the entry's id to "goods/joinme"; a "success" of
 * "yes" relabels the button, and the server's "str" text is shown as a toast. onCreate fills info
 * before calling initViews, which reads it throughout.
 */
package cn.ralvalin.xdy.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import common.app.base.BaseWebViewClient;
import common.app.base.LoadingDialog;
import app.lib.core.user.UserBean;
import common.app.base.util.ToastUtil;

import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.Webapp;
import cn.ralvalin.xdy.tools.ConnectionManager;

import com.kongzue.baseokhttp.util.JsonMap;

import lib.json.http.callback.JsonCallback;
import lib.network.http.core.HttpConfig;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONStringer;

public class GoodsDetail extends ConnectionManager {
    public View rootView;

    /**
     * initViews reads image, title, num_mem_now, num_mem, num_video, have_join, content and id,
     * calling toString on all but num_mem_now, so any other one of these keys missing throws.
     */
    public HashMap<String,Object> info = new HashMap<>(); //传入的参加活动信息
    public WebView webView;

    /**
     * All three accessors return the same loadingDialog; ProgressChromeClient uses them to close
     * it once the page finishes loading.
     */
    public static LoadingDialog getProgressDialog(GoodsDetail detail) {
        return detail.loadingDialog;
    }

    public static LoadingDialog getWaitDialog(GoodsDetail detail) {
        return detail.loadingDialog;
    }

    public static LoadingDialog getAlertDialog(GoodsDetail detail) {
        return detail.loadingDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        this.rootView = LayoutInflater.from(this).inflate(R.layout.goods_detail, null); // 加载根布局文件
        setContentView(this.rootView);

        Intent i = this.getIntent();
        if (!i.equals(null)) {
            Bundle extras = i.getExtras();
            if(extras!=null){
                if (extras.containsKey("info")) {
                    info = (HashMap<String,Object>)extras.getSerializable("info"); //传入的信息
                }
            }
        }


        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        this.initViews();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }



    public final void initViews() {

        TextView tvPagerHead = rootView.findViewById(R.id.vv_title);
        tvPagerHead.setText("详情");
        Button bt_fn = rootView.findViewById(R.id.bt_back);
        bt_fn.setVisibility(View.VISIBLE);
        bt_fn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each tap sends a new join request through submitJoin, whatever the button currently
        // says.
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               GoodsDetail.submitJoin(GoodsDetail.this);

            }
        });

        ImageView image1 = rootView.findViewById(R.id.image);

        Glide.with(this).load(info.get("image").toString()).into(image1);

        TextView tvPrice = rootView.findViewById(R.id.price);
        // The title is always followed by the fixed "第一期" suffix.
        tvPrice.setText(info.get("title").toString()+" - "+"第一期");

        TextView tv_infoCollect = rootView.findViewById(R.id.info_collect);
        // Shown as current/total, for example "3/10"; num_mem_now is concatenated without
        // toString, so a missing value shows as "null".
        tv_infoCollect.setText(info.get("num_mem_now")+"/"+(info.get("num_mem").toString()));

        TextView tv_limit = rootView.findViewById(R.id.video_limit);
        // The first number is fixed at 0; only the required total comes from info.
        tv_limit.setText("需视频数:"+"0/"+(info.get("num_video").toString()));


        Button bt_join = findViewById(R.id.submit);

        // Only "yes" changes the label; any other value keeps the layout's text.
        if(info.get("have_join").toString().equals("yes")){
            bt_join.setText("已加入");
        }


        webView = (WebView) findViewById(R.id.web_view);
        initWebView();

        // A null base URL gives the page the default blank origin, so asset files must be
        // referenced with the full prefix for AssetWebViewClient to serve them.
        webView.loadDataWithBaseURL(null, "" + info.get("content").toString(), "text/html", "UTF-8", null);


    }

    /**
     * JavaScript, DOM storage, database storage and an app cache under the app's files directory
     * are enabled; zoom is turned off.
     */
    public final void initWebView() {
        WebSettings settings = webView.getSettings();

        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);

        try {
            webView.getSettings().setJavaScriptEnabled(true);
        }catch (Exception e){
            System.out.println(e);
        }

        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        //设置缓存路径
        String cacheDirPath = getFilesDir().getAbsolutePath()+"/webcache";
        webView.getSettings().setAppCachePath(cacheDirPath);
        webView.getSettings().setAppCacheEnabled(true);

        //设置可混合
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // The mixed-content setting exists only from Lollipop on; here it applies on API 22
            // and above and blocks http resources inside https pages.
            WebSettings websets = webView.getSettings();
            websets.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }


        webView.getSettings().setBlockNetworkImage(false);


        // The chrome client closes the loading dialog, and the view client serves assets and
        // routes links.
        webView.setWebChromeClient(new ProgressChromeClient());
        webClient = new AssetWebViewClient(webView);
        webClient.initBridge();

        webView.setWebViewClient(webClient);

    }

    public BaseWebViewClient webClient;

    public class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView webView, int i) {
            // Only a progress of 100 triggers the check, and a null dialog is skipped.
            if(i==100){
                if(GoodsDetail.getProgressDialog(GoodsDetail.this)!=null && GoodsDetail.getWaitDialog(GoodsDetail.this).isShowing()){
                    GoodsDetail.getAlertDialog(GoodsDetail.this).dismiss();
                }
            }

            super.onProgressChanged(webView,i);
        }
    }


    //判断打开链接还是内部操作
    public class AssetWebViewClient extends BaseWebViewClient {

        public AssetWebViewClient(WebView webView) {
            // Every message the page sends through the bridge is ignored.
            super(webView, new BaseWebViewClient.JsCallback() {
                @Override
                public void handle(Object object, BaseWebViewClient.JsResponse requestHandleBase) {

                }
            });
            this.initBridge();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

            String url = request.getUrl().toString();
            String assetPrefix = "https://www.app.example/android_asset/";
            // Only URLs under the fixed asset prefix are intercepted; all others go to the base
            // client.
            if (url.startsWith(assetPrefix)) {



                try {

                    // The rest of the URL is the asset path; for example "js/app.js" opens
                    // assets/js/app.js. isAssetPath keeps the lookup inside the asset tree.
                    String filePath = url.substring(assetPrefix.length());
                    if (!isAssetPath(filePath)) {
                        return super.shouldInterceptRequest(view, request);
                    }
                    InputStream is = getAssets().open(filePath);
                    WebResourceResponse response ;
                    // Only .js and .css files are served from assets. For other files the stream
                    // is closed and null is returned, which lets the WebView fetch the URL itself.
                    // A missing asset throws in open and falls through to the base client.
                    if(filePath.endsWith(".js")){
                        response = new WebResourceResponse("application/x-javascript", "UTF-8", is);
                    }else if(filePath.endsWith(".css")){
                        response = new WebResourceResponse("text/css", "UTF-8", is);
                    }else{
                        response = null;
                        is.close();

                    }
                    return response;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return super.shouldInterceptRequest(view, request);
        }

        /**
         * Rejects empty paths, absolute paths and any "." or ".." segment. Example: "css/a.css"
         * passes, while "../x" and "/etc" fail; "a//b" passes because its empty segment is
         * neither.
         */
        private boolean isAssetPath(String path) {
            if (path.isEmpty() || path.startsWith("/")) {
                return false;
            }
            for (String segment : path.split("/")) {
                if (segment.equals("..") || segment.equals(".")) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.startsWith("whttp")){
                Intent i = new Intent();
                i.setClass(GoodsDetail.this, Webapp.class);

                Bundle bundle = new Bundle();
                String page = url.replace("whttp","http");
                bundle.putString("url", HttpConfig.getInstance().isApiHost(page) ? page+"/os/android/uuid/" + UserBean.instance.getUuId() : page);

                bundle.putString("web_title", "查看");



                i.putExtras(bundle);
                GoodsDetail.this.startActivity(i);
                return true;
            }

            // .apk links go to ACTION_VIEW so another app handles them; returning true keeps the
            // WebView from loading them.
            if(url.endsWith(".apk")){
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }



            return super.shouldOverrideUrlLoading(view, url);
        }


    }



    /**
     * Posts {"good_id": id as a string}. The reply is read as a map whose "success" and "str"
     * fields drive the button and the toast.
     */
    public final void joinGoods() {
        try {
            JSONStringer mJson2 = new JSONStringer();
            mJson2.object();
            mJson2.key("good_id").value("" + info.get("id").toString());

            mJson2.endObject();

            post(mJson2.toString(), "goods/joinme", new JsonCallback() {
                //请求返回后的回调
                @Override
                public void onResponse(JsonMap object, Exception e) {
                    // Handles the reply only when there is no exception and the map is not empty.
                    // The label change goes through runOnUiThread because views must be changed on
                    // the main thread.
                    if (e == null && !object.isEmpty()) {
                        //如果返回success:yes，按钮显示已加入
                        if(object.getString("success").equals("yes")) {

                            GoodsDetail.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Button bt_join = findViewById(R.id.submit);
                                    bt_join.setText("已加入");
                                }
                            });
                        }

                        // "str" is shown whether or not success is "yes", so the server's failure
                        // text reaches the user too.
                        ToastUtil.show(GoodsDetail.this, object.getString("str"), Toast.LENGTH_LONG);


                    }else {
                        Log.e("----","error:"+(e == null ? "empty response" : e.getMessage()));
                    }


                }
            });


        }catch (JSONException e) {
            Log.e("----", "rrr:77777");
            e.printStackTrace();
        } catch (Exception ex) {
            Log.e("----", "rrr:88888");
        }


    }


    /**
     * Static entry point for the submit button; it only calls joinGoods.
     */
    public static void submitJoin(GoodsDetail detail) {


        detail.joinGoods();



    }




    @Override
    public void onDestroy() {
        super.onDestroy();



    }


}
