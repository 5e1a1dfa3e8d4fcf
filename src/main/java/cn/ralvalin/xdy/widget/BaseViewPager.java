package cn.ralvalin.xdy.widget;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

public class BaseViewPager extends ViewPager {

    public boolean scrollable;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollable)  {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    public void setScrollable(boolean isScrollable) {
        this.scrollable = isScrollable;
    }

    protected BaseViewPager() {
        super(null);
    }
}
