/*
 * Full-screen web page viewer: onCreate reads the target address from the launching intent's "url"
 * extra, then setupWebView configures the WebView and loads that address. Links stay inside the
 * same WebView, except addresses ending in .apk, which are handed to the system. JavaScript alerts
 * become toasts, and the back key closes the activity instead of stepping back through page
 * history.
 */
package cn.ralvalin.xdy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class HomeWebapp extends Activity {
	public static final String TAG = HomeWebapp.class.getSimpleName();
	/**
	 * Set only in onCreate from the "url" extra. onNewIntent does not change it, so a new intent
	 * sent to a running instance does not load a new page.
	 */
	public String url;

	public WebView webView;

	public final void setupWebView(){

		webView = (WebView)findViewById(R.id.webView);
		// Settings are applied before any page is loaded, so the first load already runs with
		// JavaScript, DOM storage and caching enabled.
		configureSettings();

		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				view.getTitle();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Both branches return true, so the WebView never navigates on its own: .apk links
				// go to whichever app handles ACTION_VIEW, and every other address is loaded
				// explicitly here.
				if( url.endsWith(".apk")){
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW,uri);
					startActivity(intent);
					return true;
				}
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			}
		});
		webView.setWebChromeClient(new ProgressChromeClient(){
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				Log.e(getTag(),"onJsAlert "+ message );
				Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();
				// Confirming at once releases the page's waiting alert call, and returning true
				// suppresses the WebView's own dialog, so the message appears only as a toast.
				result.confirm();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {

				Log.e(getTag(),"onJsConfirm "+ message );

				return super.onJsConfirm(view, url, message, result);
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {

				Log.e(getTag(),"onJsPrompt "+ url );

				return super.onJsPrompt(view, url, message, defaultValue, result);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view,newProgress);
			}
		});
		webView.loadUrl(url);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public final void configureSettings(){
		final WebSettings webViewSettings = webView.getSettings();
		webViewSettings.setSupportZoom(false);
		webViewSettings.setBuiltInZoomControls(false);
		//设置支持js
		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);  //提高渲染的优先级

		//设置缓存策略
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);  //根据cache-control获取数据。
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);

		// One directory under the app's private files folder serves as both the database path and
		// the application cache, capped at 10,000,000 bytes.
		String cacheDirPath = getFilesDir().getAbsolutePath() +"/webcache";
		Log.i("webapp","cacheDirPath="+cacheDirPath);
		webView.getSettings().setDatabasePath(cacheDirPath);

		webView.getSettings().setAppCacheMaxSize(10000000L);  //设置缓存的最大空间
		webView.getSettings().setAppCachePath(cacheDirPath);   //设置缓存路径
		webView.getSettings().setAppCacheEnabled(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webapp_main_layout);
		url = getIntent().getStringExtra("url");
		setupWebView();
	}


	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	public static String getTag(){
		return TAG;
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	/**
	 * Finishing directly means Back leaves the screen even when the WebView has pages in its
	 * history.
	 */
	@Override
	public void onBackPressed() {
		finish();

	}

	/**
	 * Passes progress straight through to WebChromeClient; the anonymous subclass in setupWebView
	 * extends it with the JavaScript dialog overrides.
	 */
	public class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}
	}

}
