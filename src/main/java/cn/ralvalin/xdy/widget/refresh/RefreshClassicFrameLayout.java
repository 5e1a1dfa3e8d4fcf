package cn.ralvalin.xdy.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;

import common.app.base.refresh.view.ClassicHeader;
import common.app.base.refresh.view.PullToRefreshLayout;

public  class RefreshClassicFrameLayout extends PullToRefreshLayout {
    public ClassicHeader header;

    public RefreshClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeader();
    }

    public final void initHeader() {
        header = new ClassicHeader(this.getContext());
        setHeaderView(header);
        addHeaderHandler(header);
    }

    public ClassicHeader getHeader() {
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
