/*
 * Checks the app's custom views by measuring, laying out and touching them by hand inside a bare
 * Activity. They are a swipe-to-reveal row with the SwipeManager that tracks the open row, a
 * column grid, a ratio-sized layout, a rebounding scroll view, a pager and a paging list. place
 * measures at an exact width and lays out at the measured height. swipe sends a down, ten evenly
 * spaced moves and an up. settle advances the clock while running computeScroll.
 */
package cn.ralvalin.xdy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import app.lib.core.widget.adapter.FlowBaseAdapter;
import app.lib.core.widget.swipe.SwipeManager;
import cn.ralvalin.xdy.home.view.XGridLayout;
import cn.ralvalin.xdy.home.widget.SwipeLayoutSecond;
import cn.ralvalin.xdy.widget.BaseViewPager;
import cn.ralvalin.xdy.widget.ReboundScrollView;
import cn.ralvalin.xdy.widget.ScaleLayout;
import cn.ralvalin.xdy.widget.XRecyclerView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own started Activity.
     */
    private final ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
    private final Activity activity = host.get();

    @Test
    public void draggingARowOpensItAndTouchingAnotherRowClosesIt() throws Exception {
        SwipeManager manager = SwipeManager.getInstance();
        // SwipeManager is a shared instance, so an open row left by another test is cleared first.
        manager.openedLayout = null;
        SwipeLayoutSecond first = row(), second = row();
        // A 150 px drag left on a 300 px row settles fully open: the main view moves by the 100 px
        // menu width to -100, and the menu sits at 300 - 100 = 200.
        swipe(first, 250, 50, 100, 50);
        settle(first);
        assertEquals(-100, first.mainView.getLeft());
        assertEquals(200, first.menuView.getLeft());
        assertSame(first, manager.openedLayout);

        // A touch that ends where it began, on another row, closes the open one and clears
        // openedLayout.
        swipe(second, 250, 50, 250, 50);
        settle(first);
        assertEquals(0, first.mainView.getLeft());
        assertNull(manager.openedLayout);

        swipe(second, 250, 50, 100, 50);
        settle(second);
        assertSame(second, manager.openedLayout);
        // closeOpened slides the menu back to 300, just past the row's right edge.
        manager.closeOpened();
        settle(second);
        assertEquals(0, second.mainView.getLeft());
        assertEquals(300, second.menuView.getLeft());
        assertNull(manager.openedLayout);
    }

    @Test
    public void gridPlacesFiveSquaresInTwoColumnsAndFollowsItsAdapterUntilTheActivityDies() {
        // With 210 px, two columns and 10 px between them, each column is (210 - 10) / 2 = 100 px
        // wide, and isSquare makes each cell 100 px high.
        XGridLayout grid = new XGridLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.numColumns, "2").addAttribute(R.attr.horizontalSpacing, "10px")
                .addAttribute(R.attr.verticalSpacing, "20px").addAttribute(R.attr.isSquare, "true")
                .addAttribute(R.attr.maxItem, "5").build());
        Items items = new Items();
        items.count = 7;
        grid.setAdapter(items);
        // setAdapter registered exactly one observer, which the test later fires by hand.
        assertEquals(1, items.observers.size());
        place(grid, 210, -1);
        // maxItem caps 7 items at 5 children in 3 rows, so the height is 3 × 100 + 2 gaps of 20 =
        // 340 px.
        assertEquals(5, grid.getChildCount());
        assertEquals(100 * 3 + 20 * 2, grid.getMeasuredHeight());
        // The second cell starts after one column and one gap, at 110; the fifth opens the third
        // row at 2 × (100 + 20) = 240.
        View second = grid.getChildAt(1), fifth = grid.getChildAt(4);
        assertEquals(110, second.getLeft());
        assertEquals(0, second.getTop());
        assertEquals(0, fifth.getLeft());
        assertEquals(240, fifth.getTop());
        assertEquals(100, fifth.getWidth());
        assertEquals(100, fifth.getHeight());

        items.count = 3;
        items.observers.get(0).onChanged();
        assertEquals(3, grid.getChildCount());
        // 5 px padding on each side of 220 px leaves 210, so cells stay 100 px.
        grid.setPadding(5, 5, 5, 5);
        place(grid, 220, -1);
        assertEquals(100, grid.getChildAt(0).getWidth());
        assertEquals(100, grid.getChildAt(0).getHeight());
        grid.setGridSpan(3);
        assertTrue(grid.isLayoutRequested());

        // Destroying the activity unregisters the grid's observer from the adapter.
        host.destroy();
        assertTrue(items.observers.isEmpty());
    }

    @Test
    public void scaleLayoutIsItsWidthTimesTheRatio() {
        ScaleLayout layout = new ScaleLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.heightRatio, "0.5").build());
        // 200 px wide × 0.5 gives a measured height of 100.
        place(layout, 200, -1);
        assertEquals(100, layout.getMeasuredHeight());
    }

    @Test
    public void reboundScrollViewSpringsBackAfterAnOverPull() {
        ReboundScrollView scroll = new ReboundScrollView(activity, Robolectric.buildAttributeSet().build());
        View content = new View(activity);
        scroll.addView(content, new FrameLayout.LayoutParams(-1, 500));
        scroll.onFinishInflate();
        // 500 px of content in a 200 px viewport sits at the top, so pulling down is an over-pull.
        place(scroll, 300, 200);
        long t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // A 100 px pull moves the content 50 px, and on release it springs back to 0.
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 150, 0));
        assertEquals(50, content.getTop());
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 150, 0));
        assertEquals(0, content.getTop());
    }

    @Test
    public void pagerSwipesOnlyWhenScrollable() {
        BaseViewPager pager = new BaseViewPager(activity, Robolectric.buildAttributeSet().build());
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return 2; }
            @Override public boolean isViewFromObject(View view, Object o) { return view == o; }
            @Override public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(activity);
                container.addView(page);
                return page;
            }
        });
        activity.setContentView(pager);
        // Idling the main looper lets the pager be measured and laid out, so its width is known.
        shadowOf(Looper.getMainLooper()).idle();
        int w = pager.getWidth();
        // The same full-width swipe leaves page 0 until setScrollable(true), then moves to page 1.
        swipe(pager, w - 20, 50, 20, 50);
        assertEquals(0, pager.getCurrentItem());
        pager.setScrollable(true);
        swipe(pager, w - 20, 50, 20, 50);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void recyclerAsksForTheNextPageAtTheLastItem() {
        XRecyclerView list = new XRecyclerView(activity, Robolectric.buildAttributeSet().build());
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View row = new View(activity);
                row.setLayoutParams(new RecyclerView.LayoutParams(-1, 50));
                return new RecyclerView.ViewHolder(row) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 20; }
        });
        int[] calls = {0};
        list.setOnLoadNextPageListener(() -> calls[0]++);
        place(list, 300, 200);
        // 20 rows of 50 px make 1000 px in a 200 px viewport; scrolling 300 px leaves the last row
        // unseen, while 5000 px stops at the end and shows it, asking once for the next page.
        list.scrollBy(0, 300);
        assertEquals(0, calls[0]);
        list.scrollBy(0, 5000);
        assertEquals(1, calls[0]);
    }

    /** A row as a layout file gives it: built through the inflater, main view then a 100px menu. */
    private SwipeLayoutSecond row() throws Exception {
        SwipeLayoutSecond row = (SwipeLayoutSecond) LayoutInflater.from(activity).createView(
                SwipeLayoutSecond.class.getName(), null, Robolectric.buildAttributeSet().build());
        row.addView(new View(activity), new FrameLayout.LayoutParams(-1, -1));
        row.addView(new View(activity), new FrameLayout.LayoutParams(100, -1));
        row.onFinishInflate();
        place(row, 300, 100);
        return row;
    }

    /** Frames of the settle animation, as drawing would run computeScroll. */
    private static void settle(SwipeLayoutSecond row) {
        // 60 frames of 20 ms advance the clock 1.2 s, each followed by computeScroll.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            row.computeScroll();
        }
    }

    private static void place(View view, int w, int h) {
        // A negative height leaves it unspecified, so the view picks its own height, which layout
        // then uses.
        view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                h < 0 ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                        : MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        view.layout(0, 0, w, view.getMeasuredHeight());
    }

    private static void swipe(View view, int x0, int y0, int x1, int y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Moves step in tenths with integer division, so 250 to 100 passes 235, 220 and so on, 10
        // ms apart, and the up comes at 110 ms.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /**
     * Records its observers so a test can fire onChanged and see them removed; getCount returns
     * whatever count holds.
     */
    static class Items extends FlowBaseAdapter {
        final List<DataSetObserver> observers = new ArrayList<>();
        int count;

        @Override public int getCount() { return count; }
        @Override public View getView(int position, ViewGroup parent) { return new View(parent.getContext()); }
        @Override public void registerObserver(DataSetObserver o) { observers.add(o); }
        @Override public void unregisterObserver(DataSetObserver o) { observers.remove(o); }
    }
}
