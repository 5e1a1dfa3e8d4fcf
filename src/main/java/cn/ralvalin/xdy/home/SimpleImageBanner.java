/*
 * A banner widget built on BaseBanner with untyped items; it adds only constructors, which pass
 * the context, XML attributes and a style value through to the base class.
 */
package cn.ralvalin.xdy.home;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import com.flyco.banner.widget.Banner.base.BaseBanner;

public class SimpleImageBanner extends BaseBanner<Object, SimpleImageBanner> {

    public SimpleImageBanner(Context context, AttributeSet attributeSet) {
        // Passes a default style of 0 so both constructors go through the three-argument one.
        this(context, attributeSet,0);
    }

    public SimpleImageBanner(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#555555"));

    }
}
