/*
 * Lays out an adapter's views as a fixed-column grid on top of FlowLayout. refreshViews rebuilds
 * the children from the adapter, capped at maxItem. onMeasure gives each of those children an
 * exact cell width, computed from the available width, the spacing and gridSpan, and adds up the
 * row heights. onLayout walks the same children left to right and wraps after every gridSpan
 * items. Changing gridSpan only needs a new measure and layout, while changing maxItem rebuilds
 * the children.
 */
package cn.ralvalin.xdy.home.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import app.lib.core.widget.layout.FlowLayout;

import cn.ralvalin.xdy.R;

public class XGridLayout extends FlowLayout {
    /**
     * Columns per row. It must be at least 1, because onMeasure and onLayout divide by it.
     */
    public int gridSpan = 1;//列数
    public int horizontalSpacing = 0;
    public int verticalSpacing = 0;
    /**
     * Caps how many adapter views refreshViews adds and how many children are measured and placed.
     */
    public int maxItem = 30;
    /**
     * When set, each cell is measured with its width as its height.
     */
    public boolean squareItems;

    public XGridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.XGridLayout);
        // Attributes are read by their index in the XGridLayout styleable array, not by generated
        // constants. An absent attribute keeps the field's initial value.
        gridSpan = ta.getInteger(3, gridSpan);
        horizontalSpacing = (int) ta.getDimension(0, horizontalSpacing);
        verticalSpacing = (int) ta.getDimension(4, verticalSpacing);
        maxItem = ta.getInteger(2, maxItem);
        squareItems = ta.getBoolean(1, false);
        ta.recycle();
    }

    @Override
    public void refreshViews() {
        if (adapter==null){
            return;
        }
        removeAllViews();
        // Adapter items beyond maxItem are never asked for a view.
        int subSize = Math.min(adapter.getCount(), maxItem);
        for (int i = 0; i < subSize; i++) {
            View view =adapter.getView(i,this);
            addView(view);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int totalChild = getChildCount();
        int subChild = Math.min(totalChild, maxItem);
        if (subChild <= 0) {
            return;
        }
        int childL = getPaddingLeft(), childT = getPaddingTop();
        for (int i = 0; i < subChild; i++) {
            View childV = getChildAt(i);
            // A GONE child takes no cell. Its index still counts toward the row wrap, but the wrap
            // check below is skipped for it.
            if (childV.getVisibility() == GONE) {
                continue;
            }
            int childW = childV.getMeasuredWidth(), childH = childV.getMeasuredHeight();

            childV.layout(childL, childT, childL + childW, childT + childH);

            childL += childW + horizontalSpacing;

            if ((i + 1) % gridSpan == 0) {
                childL = getPaddingLeft();
                childT += childH + verticalSpacing;

            }

        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int selfWidth = MeasureSpec.getSize(widthMeasureSpec);
        int freSpaceW = selfWidth - getPaddingLeft() - getPaddingRight();
        // Cell width is the inner width minus the gaps between columns, split evenly. For example,
        // 300px wide, no padding, 10px spacing and 3 columns gives (300 - 20) / 3 = 93px.
        final int childW = (freSpaceW - horizontalSpacing * (gridSpan - 1)) / gridSpan;
        int childT = 0;
        int totalChild = getChildCount();
        int subChild = Math.min(totalChild, maxItem);

        if (subChild <= 0) {
            setMeasuredDimension(0, 0);
            return;
        }

        for (int i = 0; i < subChild; i++) {
            View childV = getChildAt(i);
            final int childWSpec = MeasureSpec.makeMeasureSpec(childW, MeasureSpec.EXACTLY);
            if (squareItems) {
                /**
                 * 需要正方形的gridView：让高度和宽度一样即可
                 */
                childV.measure(childWSpec, childWSpec);
            } else {
                // The cell width is already net of the grid's padding; only the height spec takes it off.
                childV.measure(childWSpec, getChildMeasureSpec(heightMeasureSpec,
                        getPaddingTop() + getPaddingBottom(), childV.getLayoutParams().height));
                // Height takes the first child's height for row one, then for each later row the
                // height of that row's first child plus verticalSpacing.
                if (i == 0) {
                    childT += childV.getMeasuredHeight();
                } else if (i % gridSpan == 0) {
                    childT += childV.getMeasuredHeight() + verticalSpacing;
                }
            }
        }
        if (squareItems) {
            // Rows are the ceiling of subChild / gridSpan. For example, 7 items, 3 columns, 93px
            // cells and 10px spacing give 3 rows and 93*3 + 10*2 = 299px.
            int row = subChild % gridSpan != 0 ? (subChild / gridSpan) + 1 : subChild / gridSpan;
            childT = childW * row + verticalSpacing * ((subChild - 1) / gridSpan);
        }
        setMeasuredDimension(selfWidth, childT + getPaddingTop() + getPaddingBottom());
    }

    public void setGridSpan(int span) {
        gridSpan = span;
        requestLayout();
    }

    public void setMaxItem(int maxItem) {
        this.maxItem = maxItem;
        refreshViews();
    }

}
