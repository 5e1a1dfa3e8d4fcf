/*
 * Checks Webapp, the in-app browser screen opened with a url extra: its default title, the page it
 * loads, the loading dialog and the back button, then how its WebViewClient routes links. setUp
 * gives UserBean a fresh instance with uuid dev-w8 before each Webapp is built, since links to the
 * test server get that uuid appended.
 */
package cn.ralvalin.xdy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import app.lib.core.user.UserBean;
import cn.ralvalin.xdy.support.TestServer;
import cn.ralvalin.xdy.support.Ui;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebappTest {
    private static final String PAGE = "https://app.service.example/Webapp/My/setting2/type/feed/os/android/uuid/dev-w8";
    private Webapp web;

    @Before
    public void setUp() {
        TestServer.get();
        new UserBean().initInstance();
        UserBean.instance.setUuId("dev-w8");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Webapp.class).putExtra("url", PAGE);
        web = Robolectric.buildActivity(Webapp.class, intent).setup().get();
    }

    @Test
    public void showsTheUrlPageWithTheDefaultTitleAndBackCloses() {
        assertEquals("查看", ((TextView) web.findViewById(R.id.title_txt_nav)).getText().toString());
        WebView view = web.findViewById(R.id.main_webview);
        assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
        // Mixed content is never allowed, and the loading dialog stays up until the page reports
        // progress 100.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        assertTrue(web.loadingDialog.isShowing());
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        assertFalse(web.loadingDialog.isShowing());
        web.findViewById(R.id.btn_return).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void linkRulesWhttpOpensWebappApkOpensViewerOthersStay() {
        WebView view = web.findViewById(R.id.main_webview);
        WebViewClient client = shadowOf(view).getWebViewClient();
        String own = TestServer.get().url() + "a/1";
        // A link prefixed with w is taken over (true) and opens a new Webapp with the w stripped;
        // on the test server's host /os/android/uuid/dev-w8 is appended to the path.
        assertTrue(client.shouldOverrideUrlLoading(view, "w" + own));
        Intent next = Ui.nextStarted(web);
        assertEquals(Webapp.class.getName(), next.getComponent().getClassName());
        assertEquals(own + "/os/android/uuid/dev-w8", next.getStringExtra("url"));
        // The child built from that intent loads the url as given and shows the same default title
        // 查看.
        Webapp child = Robolectric.buildActivity(Webapp.class, next).setup().get();
        assertEquals("查看", ((TextView) child.findViewById(R.id.title_txt_nav)).getText().toString());
        assertEquals(own + "/os/android/uuid/dev-w8",
                shadowOf((WebView) child.findViewById(R.id.main_webview)).getLastLoadedUrl());
        // another host's page opens too, without the device's uuid
        assertTrue(client.shouldOverrideUrlLoading(view, "whttp://news.example/a/1"));
        assertEquals("http://news.example/a/1", Ui.nextStarted(web).getStringExtra("url"));

        // An .apk link without the prefix is handed to an ACTION_VIEW intent with the link as its
        // data.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://dl.example/app.apk"));
        Intent viewer = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("https://dl.example/app.apk", viewer.getDataString());

        // Any other link returns false, so the WebView loads it itself and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://news.example/a/2"));
        assertNull(shadowOf(web).getNextStartedActivity());
    }
}
