/*
 * Draws a solid colour block whose bottom edge is a downward curve. A rectangle fills the area
 * above the arc band, and a filled quadratic curve covers the band below it. The view's size comes
 * only from exact measure specs.
 */
package cn.ralvalin.xdy.my;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import cn.ralvalin.xdy.R;

/**
 * 自定义圆弧视图
 */

public class ArcView extends View {
    public int arcHeight;//圆弧高度
    public Paint paint;
    public int arcColor;
    public int viewWidth;
    public int viewHeight;
    public ArcView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ArcView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ArcView);
        // Defaults to 0, which flattens the curve and leaves a plain rectangle.
        arcHeight = typedArray.getDimensionPixelSize(R.styleable.ArcView_arcHeight, 0);
        arcColor = typedArray.getColor(R.styleable.ArcView_arcShapeColor, Color.parseColor("#303F9F"));
        typedArray.recycle();
        paint = new Paint();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(arcColor);
        canvas.drawRect(new Rect(0,0,viewWidth,viewHeight-arcHeight),paint);
        Path path = new Path();
        path.moveTo(0,viewHeight-arcHeight);
        // The curve joins the rectangle's bottom corners, with its control point at bottom centre.
        // A filled path is closed by a straight line, and its lowest point reaches halfway into
        // the band. For example, height 200 and arcHeight 40 give a rectangle down to 160 and a
        // curve dipping to 180.
        path.quadTo(viewWidth/2,viewHeight,viewWidth,viewHeight-arcHeight);
        canvas.drawPath(path,paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        // Non-exact modes keep the previous size, which is 0 on the first pass, so wrap_content
        // yields an empty view.
        if (widthSpecMode == MeasureSpec.EXACTLY){
            viewWidth = widthSpecSize;
        }
        if (heightSpecMode == MeasureSpec.EXACTLY){
            viewHeight = heightSpecSize;
        }
        setMeasuredDimension(viewWidth,viewHeight);

    }
}
