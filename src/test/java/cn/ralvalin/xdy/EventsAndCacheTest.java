/*
 * Covers five behaviours: the image cache's hard and soft tiers, the listener chain's
 * de-duplication and fan-out, and the SMS list leaving the event bus. It also covers the logger's
 * level filter, HomeWebapp loading its url extra, and ShowPopUp finishing on a touch. The caches
 * and Logger.logLevel are shared across tests, so tests reset them first or restore them in
 * finally.
 */
package cn.ralvalin.xdy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import app.events.Event;
import app.events.EventListener;
import app.events.Frame;
import app.events.ListenerChain;
import app.events.Logger;
import cn.ralvalin.xdy.home.SmsListFragment;
import cn.ralvalin.xdy.tools.dialog.ShowPopUp;
import cn.ralvalin.xdy.tools.imageCache.ImageCache;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EventsAndCacheTest {

    @Test
    public void hardCacheKeepsFifteenAndSpillsTheLeastRecentlyUsedIntoTheSoftCache() {
        LinkedHashMap<String, Bitmap> hard = ImageCache.getHardCache();
        // Both tiers are static, so they are emptied first to give a count that does not depend on
        // earlier tests.
        hard.clear();
        ImageCache.cache.clear();
        Bitmap[] bitmaps = new Bitmap[16];
        for (int i = 0; i < 16; i++) {
            bitmaps[i] = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            if (i == 15) {
                // Reading k0 just before the sixteenth put makes it recently used, so k1 becomes
                // the oldest entry and is the one evicted.
                hard.get("k0");
            }
            hard.put("k" + i, bitmaps[i]);
        }
        // Fifteen entries stay in the hard tier; the sixteenth put pushed out exactly one.
        assertEquals(15, hard.size());
        assertTrue(hard.containsKey("k0"));
        assertFalse(hard.containsKey("k1"));
        assertEquals(1, ImageCache.cache.size());
        // The soft tier holds a reference whose get still returns k1's own bitmap object.
        assertSame(bitmaps[1], ImageCache.cache.get("k1").get());
    }

    @Test
    public void chainTakesEachListenerOnceAndHandsEveryEventToAll() {
        List<String> seen = new ArrayList<>();
        EventListener a = recorder("a", seen), b = recorder("b", seen);
        ListenerChain chain = ListenerChain.create();
        ListenerChain.addListener(chain, a);
        ListenerChain.addListener(chain, b);
        // Adding a and b a second time leaves the chain at two listeners.
        ListenerChain.addListener(chain, a);
        ListenerChain.addListener(chain, b);
        Event event = new Event();
        chain.onStart(event);
        chain.onMessage(event, true, (byte) 1, new Frame());
        chain.onStateChanged(event, true);
        chain.onComplete(event);
        chain.onStop(event);
        // Each event reaches a and then b, once each, in insertion order.
        assertEquals(Arrays.asList("a onStart", "b onStart", "a onMessage", "b onMessage",
                "a onStateChanged", "b onStateChanged", "a onComplete", "b onComplete",
                "a onStop", "b onStop"), seen);
    }

    @Test
    public void smsListLeavesTheBusWhenRemovedSoItCanBeAddedAgain() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SmsListFragment list = new SmsListFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        host.getSupportFragmentManager().beginTransaction().remove(list).commitNow();
        // Removal must unregister, because the re-add on the next line registers the same fragment
        // again.
        assertFalse(EventBus.getDefault().isRegistered(list));
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
    }

    @Test
    public void loggerWritesOnlyAtOrAboveItsLevel() {
        // At level 2, debug is dropped while info and error are written; finally restores 0 for
        // other tests.
        Logger.logLevel = 2;
        try {
            Logger.debug("lvl", "d");
            Logger.info("lvl", "i");
            Logger.error("lvl", "e");
        } finally {
            Logger.logLevel = 0;
        }
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("lvl")) {
            messages.add(item.msg);
        }
        assertEquals(Arrays.asList("i", "e"), messages);
    }

    @Test
    public void homeWebappShowsItsUrlAndPopUpClosesOnATouch() {
        String page = "http://admin.service.example/Webapp/help";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeWebapp.class).putExtra("url", page);
        HomeWebapp web = Robolectric.buildActivity(HomeWebapp.class, intent).setup().get();
        // The shadow WebView records the last url passed to loadUrl.
        assertEquals(page, shadowOf(web.webView).getLastLoadedUrl());

        Activity popUp = Robolectric.buildActivity(ShowPopUp.class).setup().get();
        long t = SystemClock.uptimeMillis();
        // A single down event at (5,5) is enough to finish the popup.
        popUp.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(popUp.isFinishing());
    }

    private static EventListener recorder(String name, List<String> seen) {
        // Builds an EventListener whose every method appends the name plus the method name to
        // seen.
        return (EventListener) Proxy.newProxyInstance(EventListener.class.getClassLoader(),
                new Class<?>[] {EventListener.class}, (proxy, method, args) -> {
                    seen.add(name + " " + method.getName());
                    return null;
                });
    }
}
