/*
 * A ScrollView that lets its first child be dragged past either edge and springs it back on
 * release. onLayout records the child's rest bounds, and dispatchTouchEvent tracks whether a
 * gesture started at an edge. While dragging away from that edge it moves the child by hand; on
 * ACTION_UP it animates the child back. Every event is still passed to the ScrollView, so normal
 * scrolling keeps working.
 */
package cn.ralvalin.xdy.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

public class ReboundScrollView extends ScrollView {

    /**
     * Set by onFinishInflate; while it is null all touch handling falls through to ScrollView.
     */
    public View contentView;
    public Rect contentRect = new Rect();
    public boolean atTop = false, atBottom = false, moved = false;
    public float startY;

    public ReboundScrollView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Also true when the content ends above the visible bottom edge, for example 800 px of content
     * in a 1000 px view, so short content can be pulled both ways.
     */
    public final boolean isAtTop() {
        return getScrollY() == 0
                || contentView.getHeight() < getHeight() + getScrollY();
    }

    /**
     * Example: 2000 px of content, a 1000 px view and scrollY 1000 gives 2000 <= 2000, which is
     * true.
     */
    public final boolean isAtBottom() {
        return contentView.getHeight() <= getHeight() + getScrollY();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (null == contentView) {
            return super.dispatchTouchEvent(ev);
        }

        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            atTop = isAtTop();
            atBottom = isAtBottom();
            startY = ev.getY();
            break;
            
        case MotionEvent.ACTION_MOVE:
            if (atTop || atBottom) {
                // Example: a 100 px downward drag from the top gives distance 100, halved to a 50
                // px offset.
                int distance = (int) (ev.getY() - startY);
                if ((atTop && distance > 0) ||
                    (atBottom && distance < 0) ||
                    (atBottom && atTop)) { 
                    // move the content by half of the drag distance
                    distance *= 0.5f;
                    // offset the content view from its original position
                    contentView.layout(contentRect.left, contentRect.top + distance, 
                            contentRect.right, contentRect.bottom + distance);    
                    moved = true;
                }
            } else {
                // The gesture began away from an edge, so the edges are checked again on each
                // move; startY is reset so that the distance counts from where an edge was
                // reached.
                atTop = isAtTop();
                atBottom = isAtBottom();
                startY = ev.getY();
            }
            break;
            
        case MotionEvent.ACTION_UP:
            if (moved) {
                // translate animation from now position to the original position
                TranslateAnimation anim = new TranslateAnimation(0, 0, contentView.getTop(), contentRect.top);
                anim.setDuration(300);
                contentView.startAnimation(anim);
                
                // set the view to the original position
                contentView.layout(contentRect.left, contentRect.top, 
                        contentRect.right, contentRect.bottom);
                
                // Edge flags are cleared only after a drag; a tap leaves them until the next
                // ACTION_DOWN recomputes them.
                atTop = false;
                atBottom = false;
                moved = false;
            }
            break;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Takes the first child as the content view.
     */
    @Override
    public void onFinishInflate() {
        if (getChildCount() > 0) {
            contentView = getChildAt(0);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (null == contentView) 
            return;
        // The rest bounds are refreshed after every layout; the drag offset and the rebound both
        // measure from them.
        contentRect.set(contentView.getLeft(), contentView.getTop(),
                contentView.getRight(), contentView.getBottom());
    }
}
