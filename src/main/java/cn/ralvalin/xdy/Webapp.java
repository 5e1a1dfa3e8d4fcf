/*
 * Activity that shows one web page in a WebView, taking the page address and an optional title
 * from the starting intent. onCreate builds the title bar, shows a loading dialog and calls
 * loadPage, which configures the WebView and its clients before loading. CustomWebViewClient
 * serves .js and .css requests under a fixed asset prefix from the APK's assets. It opens whttp
 * links in a new instance of this activity and hands .apk links to another app.
 * ProgressChromeClient closes the loading dialog when progress reaches 100.
 */
package cn.ralvalin.xdy;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import common.app.base.BaseWebViewClient;
import common.app.base.LoadingDialog;
import app.lib.core.user.UserBean;
import common.app.base.util.RunState;

import cn.ralvalin.xdy.tools.ConnectionManager;

import lib.network.http.core.HttpConfig;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class Webapp extends ConnectionManager {

    public WebView webView;
    public String tag = "Webapp";
    public Context context = this;
    public BaseWebViewClient webClient;
    public String url;
    public String title;

    private static Timer timer = new Timer();
    public class ClearFlagTask extends TimerTask {
        public void run() {
            RunState.update(false);
        }
    };
    TimerTask navTitleTask = new ClearFlagTask();

    public class MsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent bIntent) {
            String act = bIntent.getStringExtra("act");
            if (act.equals("play_progress")){
            }else if(act.equals("download")){
            }
        }
    };

    public class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress can reach 100 more than once; the null and isShowing checks make later
            // reports do nothing after the first dismissal.
            if (newProgress == 100 && loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            super.onProgressChanged(view, newProgress);

        }
    }

    public class CustomWebViewClient extends BaseWebViewClient{
        public CustomWebViewClient(WebView webView) {
            // The bridge callback only logs the page's data together with this activity's tag and
            // answers nothing through jsResponse.
            super(webView, new BaseWebViewClient.JsCallback() {
                @Override
                public void handle(Object data, BaseWebViewClient.JsResponse jsResponse) {

                    Log.i("----=======","data:"+Webapp.this.tag+",,,,,"+data.toString());
                }
            });
            initBridge();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

            // Concatenation with an empty string turns the Uri into its text form for the prefix
            // checks.
            String url = request.getUrl()+"";

            if(url.startsWith("https://www.assets.example/android_asset/")){
                    // Strips the prefix, leaving a path relative to the assets folder, e.g. the
                    // prefix followed by "js/app.js" becomes "js/app.js".
                    url = url.substring("https://www.assets.example/android_asset/".length());
                // Paths that isAssetPath rejects go to the default handling instead of being
                // opened from assets.
                if (!isAssetPath(url)) {
                    return super.shouldInterceptRequest(view, request);
                }
                try {
                    InputStream i = getAssets().open(url);
                    WebResourceResponse response = null;
                    // Only .js and .css are served, and the open stream is handed to the response.
                    // Any other asset is closed and null is returned, which lets the WebView load
                    // that request normally.
                    if(url.endsWith(".js"))
                         response = new WebResourceResponse("application/x-javascript","UTF-8", i);
                    else if (url.endsWith(".css"))
                        response = new WebResourceResponse("text/css", "UTF-8", i);
                    else
                        i.close();

                    return response;
                } catch (Exception e) {
                    // A missing asset makes open throw; the exception is printed and the request
                    // falls through to default handling.
                    e.printStackTrace();
                }
            }

            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Every "whttp" in the url becomes "http", so a whttps link opens as https in a new
            // Webapp. For hosts that HttpConfig marks as API hosts, "/os/android/uuid/" plus the
            // device uuid is appended. Returning true keeps this WebView from loading the link
            // itself.
            if(url.startsWith("whttp")){
                Intent intent = new Intent();
                intent.setClass(Webapp.this, Webapp.class);
                Bundle bundle = new Bundle();
                url = url.replace("whttp","http");
                bundle.putString("url", HttpConfig.getInstance().isApiHost(url) ? url+"/os/android/uuid/"+UserBean.instance.getUuId() : url);
                bundle.putString("web_title","查看");
                intent.putExtras(bundle);
                startActivity(intent);
                return true;
            }else if(url.endsWith(".apk")){

                // .apk links are sent as an ACTION_VIEW intent so another app handles them instead
                // of this WebView.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);
                return true;
            }else{
                return super.shouldOverrideUrlLoading(view, url);
            }

        }


    }

    /**
     * Accepts only relative asset paths. It rejects an empty path, a leading "/", any backslash
     * and any "." or ".." segment. For example "js/app.js" passes, while "js/../x.js" fails on its
     * ".." segment.
     */
    private static boolean isAssetPath(String path) {
        if (path.isEmpty() || path.startsWith("/") || path.contains("\\")) {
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
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webapp);

        // The url extra comes from MainActivity's consent links or from a whttp link; without it
        // url stays null.
        if (getIntent().hasExtra("url")) {
            url = getIntent().getStringExtra("url");
        }
        // 接收上一个Activity传来的数据
        Intent aIntent = getIntent();
        if(!aIntent.equals(null)) {
            //从上层获取参数
            Bundle bundle = aIntent.getExtras();
            if(bundle != null) {
                if(bundle.containsKey("info")) {
                    @SuppressWarnings("unchecked")
                    HashMap<String,String> message =
                            (HashMap<String,String>)bundle.getSerializable("info");
                }
                // Only whttp links set web_title; when it is absent the title bar falls back to
                // the same label.
                if(bundle.containsKey("web_title")) {
                    title = bundle.getString("web_title");
                }
            }
        }


        TextView txtTitle = (TextView) findViewById(R.id.title_txt_nav);
        txtTitle.setText(title == null ? "查看" : title);
        Button btnReturn = (Button) findViewById(R.id.btn_return);
        btnReturn.setVisibility(View.VISIBLE);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageView btnAdd = (ImageView) findViewById(R.id.btn_add);
        btnAdd.setVisibility(View.INVISIBLE);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Shown before loadPage so ProgressChromeClient can dismiss it when the first load
        // completes.
        loadingDialog = LoadingDialog.show(context, "", true, true, null);
        loadPage();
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
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    public void loadPage()
    {

        webView = (WebView)this.findViewById(R.id.main_webview);

        // Settings and clients are applied before loadUrl, so the first load already goes through
        // asset interception, link overrides and progress tracking.
        configureWebView();

        webView.loadUrl(url);

    }

    @SuppressLint("SetJavaScriptEnabled")
    public void configureWebView() {

        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);

        try{
            // JavaScript is enabled so scripts served from assets and the loaded pages can run.
            webView.getSettings().setJavaScriptEnabled(true);
        }catch(Exception e){
            System.out.println(e);
        }

        webView.getSettings().setRenderPriority(android.webkit.WebSettings.RenderPriority.HIGH);


        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);



        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The application cache goes under the app's private files directory in a webcache folder.
        String cacheDirPath = getFilesDir().getAbsolutePath()+"/webcache";
        webView.getSettings().setAppCachePath(cacheDirPath);
        webView.getSettings().setAppCacheEnabled(true);
        if (Build.VERSION.SDK_INT > 21) {
            // SDK_INT > 21 applies this from API 22 upward; NEVER_ALLOW keeps https pages from
            // loading http resources.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }


        webView.getSettings().setBlockNetworkImage(false);

        webView.setWebChromeClient(new ProgressChromeClient());

        // The client is built around this WebView before setWebViewClient, so its bridge is tied
        // to the same view that loads the page.
        webClient = new CustomWebViewClient(webView);
        webClient.initBridge();
        webView.setWebViewClient(webClient);

    }
}
