/*
 * A ViewPager whose paging can be switched off: while scrollable is false, touches are neither
 * intercepted nor consumed, so they go on to children or parents.
 */
package cn.ralvalin.xdy.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class BaseViewPager extends ViewPager {

    /**
     * Defaults to false, so swiping stays off until setScrollable(true) is called.
     */
    public boolean scrollable;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollable)  {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollable)  {
            return super.onTouchEvent(ev);
        }
        return false;
    }

    public void setScrollable(boolean isScrollable) {
        this.scrollable = isScrollable;
    }

    public BaseViewPager(Context context) {
        super(context);
    }

    public BaseViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
