package app.lib.core.widget.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * 数据源适配器
 */
public abstract class FlowBaseAdapter {

    // 获取View中绑定的数据数目
    public abstract int getCount();

    // 获取数据源中指定位置的列表项
    public abstract View getView(int position, ViewGroup parent);

    // 注册数据观察者
    public abstract void registerObserver(DataSetObserver observer);

    // 注销数据观察者
    public abstract void unregisterObserver(DataSetObserver observer);
}
