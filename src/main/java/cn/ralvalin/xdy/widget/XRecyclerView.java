/*
 * A RecyclerView that tells one optional listener when the user scrolls down onto its last item,
 * so that the next page can be loaded. The scroll listener is attached in the constructor, and
 * setOnLoadNextPageListener may be called at any time.
 */
package cn.ralvalin.xdy.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class XRecyclerView extends RecyclerView {

    public interface OnLoadNextPageListener {
        void onLoadNextPage();
    }

    public OnLoadNextPageListener listener;

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollListener(context);
    }

    public final void initScrollListener(Context context) {
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView,
                                   int dx, int dy) {
                // The cast needs a LinearLayoutManager or a subclass; any other manager throws
                // ClassCastException on the first scroll.
                LinearLayoutManager layoutManager =  (LinearLayoutManager)recyclerView.getLayoutManager();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();
                // Turns the count into the last index: with 20 items the check fires once item 19
                // is visible.
                totalItemCount--;
                // ask for the next page once the end is reached while scrolling down
                if (dy > 0 && lastVisibleItem >= totalItemCount) {
                    if (listener != null) {
                        // This runs on every downward scroll event while the last item is visible,
                        // so the listener can be called several times during one fling.
                        listener.onLoadNextPage();
                    }
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    public void setOnLoadNextPageListener(OnLoadNextPageListener l) {
        listener = l;
    }
}
