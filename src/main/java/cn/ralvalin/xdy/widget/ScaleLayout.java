/*
 * A RelativeLayout whose height follows its width. The height is the width times heightRatio, read
 * from the heightRatio XML attribute with scale (1.0) as default. Both sizes are then passed down
 * as EXACTLY specs, so children lay out inside that box.
 */
package cn.ralvalin.xdy.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import cn.ralvalin.xdy.R;

public class ScaleLayout extends RelativeLayout {

    public float scale = 1.0f;
    public float heightRatio;

    public ScaleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScaleLayout);
        //宽高比默认是 1.0， 不可以使用 getDimension() 获取，需要使用 getFloat()
        heightRatio = a.getFloat(R.styleable.ScaleLayout_heightRatio, scale);
        // Returns the TypedArray to its pool; it must not be read after this.
        a.recycle();

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the spec size for EXACTLY and AT_MOST, and 0 for UNSPECIFIED.
        // Example: width 600 with ratio 0.5 gives 600×300, while an unspecified width gives 0×0.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                (int) (getDefaultSize(0, widthMeasureSpec) * heightRatio));
        int childHeightSize = getMeasuredHeight();
        int childWidthSize = getMeasuredWidth();
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeightSize, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
