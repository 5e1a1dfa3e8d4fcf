// Stand-in for FlycoBanner's BaseBanner (not served by Maven Central), with the one constructor
// its caller (home/SimpleImageBanner) uses.
package com.flyco.banner.widget.Banner.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Base of banner views over items of type E; T is the concrete banner type.
 */
public abstract class BaseBanner<E, T extends BaseBanner<E, T>> extends RelativeLayout {

    /**
     * Only a bare RelativeLayout, without FlycoBanner's paging, indicators or auto-scroll.
     */
    public BaseBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
