/*
 * A pull-to-refresh frame that installs the library's classic header when it is built. The header
 * is both the header view and a UI handler, so it follows the pull states. The setters forward
 * last-update-time settings to that same header.
 */
package cn.ralvalin.xdy.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrFrameLayout;

public  class RefreshClassicFrameLayout extends PtrFrameLayout {
    public PtrClassicDefaultHeader header;

    public RefreshClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeader();
    }

    public final void initHeader() {
        header = new PtrClassicDefaultHeader(this.getContext());
        setHeaderView(header);
        // Without this registration the header would be shown but would not react to pull or
        // refresh states.
        addPtrUIHandler(header);
    }

    public PtrClassicDefaultHeader getHeader() {
        return header;
    }

    public void setLastUpdateTimeKey(String key) {
        if (header != null) {
            header.setLastUpdateTimeKey(key);
        }
    }

    public void setLastUpdateTimeRelateObject(Object object) {
        if (header != null) {
            header.setLastUpdateTimeRelateObject(object);
        }
    }
}
