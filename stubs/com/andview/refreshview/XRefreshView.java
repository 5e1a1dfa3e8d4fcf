// Stand-in for the XRefreshView library (not served by Maven Central): a frame around one
// scrollable child. Pulling the child down at its top past a threshold calls onRefresh(true);
// pulling it up at its bottom calls onLoadMore(false). The child stays moved aside until
// stopRefresh()/stopLoadMore(). Written from this app's callers only.
package com.andview.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class XRefreshView extends FrameLayout {

    public interface XRefreshViewListener {
        void onRefresh(boolean isPullDown);

        void onLoadMore(boolean isSilence);
    }

    public static class SimpleXRefreshListener implements XRefreshViewListener {
        @Override
        public void onRefresh(boolean isPullDown) {
        }

        @Override
        public void onLoadMore(boolean isSilence) {
        }
    }

    private XRefreshViewListener listener;
    private boolean pullLoadEnable = true;
    private int pinnedTime;
    private int scrollBackDuration = 300;
    private boolean refreshing, loading, dragging;
    private float downY;
    private final int slop;
    private final float threshold;

    public XRefreshView(Context context) {
        this(context, null);
    }

    public XRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = 60 * context.getResources().getDisplayMetrics().density;
    }

    public void setXRefreshViewListener(XRefreshViewListener l) {
        listener = l;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
    }

    /** Kept for the callers; the stand-in loads more only on a pull up (or startLoadMore). */
    public void setAutoLoadMore(boolean auto) {
    }

    /** Kept for the callers; the stand-in only ever takes vertical drags, so sideways moves always reach the child. */
    public void setMoveForHorizontal(boolean move) {
    }

    /** Time in ms the child stays pulled down after stopRefresh() before it slides back. */
    public void setPinnedTime(int ms) {
        pinnedTime = ms;
    }

    /** Duration in ms of the slide back. */
    public void setScrollBackDuration(int ms) {
        scrollBackDuration = ms;
    }

    /**
     * Only sets the flag and calls onRefresh(true) at once, and nothing moves on screen. The
     * library's startRefresh also shows its header.
     */
    public void startRefresh() {
        if (refreshing || loading) return;
        refreshing = true;
        if (listener != null) listener.onRefresh(true);
    }

    /**
     * Only sets the flag and calls onLoadMore(false), showing no footer, unlike the library.
     */
    public void startLoadMore() {
        if (refreshing || loading || !pullLoadEnable) return;
        loading = true;
        if (listener != null) listener.onLoadMore(false);
    }

    public void stopRefresh() {
        refreshing = false;
        slideBack(pinnedTime);
    }

    public void stopLoadMore() {
        loading = false;
        slideBack(0);
    }

    private void slideBack(int delay) {
        View c = getChildAt(0);
        if (c != null) c.animate().translationY(0).setStartDelay(delay).setDuration(scrollBackDuration);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return track(ev) || super.onTouchEvent(ev);
    }

    /** Follows a vertical drag that starts where the child cannot scroll further; true while dragging. */
    private boolean track(MotionEvent ev) {
        View c = getChildAt(0);
        if (c == null) return false;
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !refreshing && !loading && Math.abs(dy) > slop
                        && (dy > 0 ? !c.canScrollVertically(-1) : pullLoadEnable && !c.canScrollVertically(1))) {
                    dragging = true;
                }
                if (dragging) c.setTranslationY(dy / 2);
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return false;
                dragging = false;
                float off = dy / 2;
                if (off > threshold) {
                    c.animate().translationY(threshold).setStartDelay(0).setDuration(scrollBackDuration);
                    startRefresh();
                } else if (-off > threshold) {
                    c.animate().translationY(-threshold).setStartDelay(0).setDuration(scrollBackDuration);
                    startLoadMore();
                } else {
                    slideBack(0);
                }
                return true;
        }
        return dragging;
    }
}
