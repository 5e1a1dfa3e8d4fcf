/*
 * A swipe-to-reveal row. Child 0 is the main content and child 1 a menu placed just to its right,
 * and a ViewDragHelper slides them together so that dragging left uncovers the menu. Child sizes
 * are captured in onSizeChanged and feed onLayout and the drag bounds. Each position change runs
 * updateState, which uses the SwipeManager singleton to keep one row open, and both touch entry
 * points first ask SwipeManager whether this row may open.
 */
package cn.ralvalin.xdy.home.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.lib.core.widget.swipe.SwipeManager;

public class SwipeLayoutSecond extends FrameLayout {
  /**
   * Copied from the children's measured sizes in onSizeChanged. Until then they are 0, so the main
   * view cannot leave 0.
   */
  public int mainWidth;
  public int mainHeight;
  public int menuWidth;
  public int menuHeight;
  public ViewDragHelper dragHelper;
  public View mainView;
  public View menuView;

  public SwipeState state = SwipeState.Close;

  public SwipeLayoutSecond(Context context) {
    this(context, null);
  }

  public SwipeLayoutSecond(Context context, AttributeSet attrs) {
    super(context, attrs);
    dragHelper = ViewDragHelper.create(this, new DragCallback());
  }

  /**
   * Either child may be dragged; the other follows it. The main view moves between 0 (closed) and
   * -menuWidth (open); on release it settles on the nearer end, or the one a fling points at.
   */
  public class DragCallback extends ViewDragHelper.Callback {
    @Override
    public boolean tryCaptureView(View child, int pointerId) {
      return child == mainView || child == menuView;
    }

    @Override
    public int getViewHorizontalDragRange(View child) {
      return menuWidth;
    }

    @Override
    public int clampViewPositionHorizontal(View child, int left, int dx) {
      // The main view ranges from -menuWidth to 0, and the menu from mainWidth - menuWidth to
      // mainWidth. For example, mainWidth 400 and menuWidth 120 keep main in [-120, 0] and menu in
      // [280, 400].
      int min = child == mainView ? -menuWidth : mainWidth - menuWidth;
      return Math.max(min, Math.min(min + menuWidth, left));
    }

    @Override
    public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
      View other = changedView == mainView ? menuView : mainView;
      // Shifting the other child by the same dx keeps the two edge to edge, whichever one is
      // dragged.
      other.offsetLeftAndRight(dx);
      updateState();
      invalidate();
    }

    @Override
    public void onViewReleased(View releasedChild, float xvel, float yvel) {
      // A leftward fling opens the row. With no velocity the halfway point decides: with menuWidth
      // 120, the row opens when main's left is below -60. Any rightward fling closes it.
      if (xvel < 0 || (xvel == 0 && mainView.getLeft() < -menuWidth / 2)) {
        open();
      } else {
        close();
      }
    }
  }

  public void open() {
    dragHelper.smoothSlideViewTo(mainView, -menuWidth, mainView.getTop());
    // This only starts the settle. The invalidate makes computeScroll run, and computeScroll keeps
    // stepping the settle frame by frame.
    ViewCompat.postInvalidateOnAnimation(this);
  }

  /**
   * Opening records this layout in SwipeManager (closing another open one first); closing clears
   * it there.
   */
  public void updateState() {
    SwipeManager manager = SwipeManager.getInstance();
    if (mainView.getLeft() == -menuWidth && menuWidth > 0 && state != SwipeState.Open) {
      state = SwipeState.Open;
      if (manager.openedLayout != this) {
        manager.closeOpened();
        manager.openedLayout = this;
      }
    } else if (mainView.getLeft() == 0 && state != SwipeState.Close) {
      state = SwipeState.Close;
      if (manager.openedLayout == this) {
        manager.openedLayout = null;
      }
    }
  }

  public void close() {
      dragHelper.smoothSlideViewTo(mainView, 0, mainView.getTop());
      ViewCompat.postInvalidateOnAnimation(this);
      // Already at 0 (for example after a layout pass): no slide will report it, so record it now.
      if (mainView.getLeft() == 0) updateState();
  }

  public float lastX;
  public float lastY;
  public void setOnSwipeStateChangeListener(OnSwipeStateChangeListener listener) {

  }

  @Override
  public void computeScroll() {
    super.computeScroll();
    //持续的接收滑动事件
    if (dragHelper.continueSettling(true)) {
      // Each settle step moves the captured view, so onViewPositionChanged moves the other child
      // and updates the state.
      ViewCompat.postInvalidateOnAnimation(this);
    }
  }

  /**
   * 作为布局文件的解析动作   高度和宽度 margin的值
   * 此时内容视图和菜单视图还没有被摆放到合适的位置
   */
  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
    // The inflated layout needs at least two children. Any beyond the second are neither dragged
    // nor placed by onLayout.
    mainView = getChildAt(0);
    menuView = getChildAt(1);

  }

  public interface OnSwipeStateChangeListener {

  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    boolean result = dragHelper.shouldInterceptTouchEvent(event);
    // When SwipeManager refuses this row, the open row is closed and the gesture is intercepted so
    // the children do not react to it.
    if (!SwipeManager.getInstance().isAllowedToOpen(this)){
        SwipeManager.getInstance().closeOpened();
      result = true;  //此时，我们不希望内容区域对事件做出响应
    }
    return result;
  }

  /**
   * 此时视图已经测量完毕 ，高度和宽度 margin 都已经被测量出来
   * 放置视图的方法
   * @param changed
   * @param left
   * @param top
   * @param right
   * @param bottom
   */
  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Each layout pass puts main back at 0 with the menu right after it, whatever the drag
    // position was.
    mainView.layout(0,0,mainWidth,mainHeight);
    menuView.layout(mainView.getRight(),0,mainView.getRight()+menuWidth,menuHeight);
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    mainHeight = mainView.getMeasuredHeight();
    mainWidth = mainView.getMeasuredWidth();
    menuHeight = menuView.getMeasuredHeight();
    menuWidth = menuView.getMeasuredWidth();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!SwipeManager.getInstance().isAllowedToOpen(this)){
      // While SwipeManager refuses this row, the gesture is consumed and the parent may not take
      // it.
      requestDisallowInterceptTouchEvent(true);
      return true;
    }
    switch (event.getAction()){
      case MotionEvent.ACTION_DOWN:
        lastX = event.getX();
        lastY = event.getY();
        break;
      case MotionEvent.ACTION_MOVE:

        float diffX = event.getX() - lastX;
        float diffY = event.getY() - lastY;
        float currentX = event.getX();
        float currentY = event.getY();
        // A mostly horizontal move claims the gesture from a scrolling parent. Vertical moves
        // leave the parent free to intercept.
        if (Math.abs(diffX) > Math.abs(diffY)){  //做动作的目的是为了判断用户意图
          requestDisallowInterceptTouchEvent(true);
        }
        lastX = currentX;
        lastY = currentY;
        break;
    }
    dragHelper.processTouchEvent(event);
    // Always returns true, so the rest of the gesture keeps arriving here.
    return true;
  }

  public  enum  SwipeState{
    Open,
    Close
  }
}
