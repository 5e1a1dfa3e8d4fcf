/*
 * Abstract ViewGroup that fills itself with child views from a FlowBaseAdapter and rebuilds them
 * whenever the adapter's observer fires; subclasses supply onLayout. setAdapter swaps the observer
 * and rebuilds the children, while attaching to and detaching from a window register and
 * unregister the observer. For an Activity context, an application lifecycle callback drops the
 * adapter and observer when that activity is destroyed, and leaving the window removes the
 * callback.
 */
package app.lib.core.widget.layout;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.lib.core.widget.adapter.ActivityLifecycleAdapter;
import app.lib.core.widget.adapter.FlowBaseAdapter;

/**
 * 流式布局
 */
public abstract class FlowLayout extends ViewGroup {

    // 适配器
    public FlowBaseAdapter adapter;

    /**
     * True while observer is registered with adapter, so attach and detach calls pair up instead
     * of registering twice.
     */
    public boolean attached = false;
    public DataSetObserver observer;
    /** The destroy hook below; a layout that leaves its window takes it off the application. */
    public Application.ActivityLifecycleCallbacks destroyHook;

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 初始化布局容器
     *
     * @param context 上下文
     * @param attrs Attribute属性集合
     * @param defStyleAttr 默认的Style
     */
    public FlowLayout(final Context context, AttributeSet attrs,
                      int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Only an Activity context gets the destroy hook; otherwise destroyHook stays null.
        if (context instanceof Activity) {
            Application application = ((Activity) context).getApplication();

            application.registerActivityLifecycleCallbacks(destroyHook = new ActivityLifecycleAdapter() {

                @Override
                public void onActivityDestroyed(Activity activity) {

                    // The callback hears about every activity in the application, so checking
                    // identity against this layout's context picks the right one.
                    if (activity == context) {
                        if (adapter != null && observer != null) {
                            adapter.unregisterObserver(observer);
                            adapter = null;
                            observer = null;
                        }
                        ((Activity) context).getApplication().unregisterActivityLifecycleCallbacks(this);
                    }
                }
            });
        }
    }

    /**
     * 绑定数据观察者
     */
    public final void attachObserver() {
        if (adapter != null && null != observer && !attached) {
            adapter.registerObserver(observer);
            attached = true;
        }
    }

    /**
     * Rebuilds the children from scratch by removing them all and then adding the adapter's views
     * in position order; a count of 0 leaves the layout empty.
     */
    public void refreshViews() {
        if (adapter == null) {
            return;
        }
        removeAllViews();
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            final View view = adapter.getView(i, this);
            view.setFocusable(true);
            addView(view);
        }
    }

    /**
     * 解绑数据观察者
     */
    public final void detachObserver() {
        if (adapter != null && null != observer && attached) {
            attached = false;
            adapter.unregisterObserver(observer);
        }
    }

    /**
     * View加载完毕注册观察者
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachObserver();
    }

    /**
     * View从窗口撤销注销观察者
     */
    @Override
    public void onDetachedFromWindow() {
        detachObserver();
        // The cast holds because this class sets destroyHook only for an Activity context; once it
        // is cleared, attaching again does not register the hook again.
        if (destroyHook != null) {
            ((Activity) getContext()).getApplication().unregisterActivityLifecycleCallbacks(destroyHook);
            destroyHook = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * 设置适配器并启动数据观察者
     *
     * @param adapter 适配器，并通过adapter为容器添加数据
     * @throws NullPointerException 判定当adapter为null时
     */
    public void setAdapter(FlowBaseAdapter adapter) {
        // Unregisters the previous adapter's observer first; a null argument throws only after
        // this step, leaving the old adapter stored but unobserved.
        detachObserver();
        if (adapter != null) {
            this.adapter = adapter;
            observer = new DataSetObserver() {

                @Override
                public void onChanged() {
                    refreshViews();
                }
            };
            // Registers at once even if the view is not yet in a window; onAttachedToWindow then
            // finds attached true and skips.
            attachObserver();
        } else {
            throw new NullPointerException("FlowBaseAdapter is null");
        }
        refreshViews();
    }
}
