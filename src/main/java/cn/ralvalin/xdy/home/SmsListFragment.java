/*
 * A lazily loaded fragment that shows rows of string-keyed maps and moves staged rows into the
 * shown list when its handler delivers a load result. Rows wait in pendingItems; SmsHandler then
 * calls handleLoadResult, which replaces or appends rows, refreshes the adapter and stops the
 * matching indicator on refreshView. A static canRefresh flag gates this, and the handler clears
 * it after each message, so later results are ignored until something sets it true again. The
 * fragment is registered on the EventBus only while attached.
 */
package cn.ralvalin.xdy.home;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;

import cn.ralvalin.xdy.Fragment.AbstractSimpleLazyLifeCycleFragment;
import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.home.widget.SwipeLayoutSecond;
import cn.ralvalin.xdy.tools.ConnectionManager;

import com.andview.refreshview.XRefreshView;

import app.lib.core.util.LabelCount;
import app.common.core.util.AppUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SmsListFragment extends AbstractSimpleLazyLifeCycleFragment {
    /**
     * Shared by every instance and set true once in the static initializer.
     */
    public static boolean canRefresh;
    public ArrayList<HashMap<String,Object>> items = new ArrayList<>();
    /**
     * Staged rows waiting for a handler message; emptied after each merge.
     */
    public ArrayList<HashMap<String,Object>> pendingItems = new ArrayList<>();
    public XRefreshView refreshView;
    public SmsAdapter adapter;
    public SmsHandler handler;

    static {
        new ConnectionManager();
        canRefresh = true;
    }

    public SmsListFragment() {
        // The handler keeps only a weak reference, so a queued message does not keep the fragment
        // alive.
        handler = new SmsHandler(this);
    }

    public static boolean getCanRefresh() {
        return canRefresh;
    }

    public static boolean setCanRefresh(boolean b) {
        canRefresh = b;
        return canRefresh;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_sms_list;
    }

    @Override
    public void initView(View view) {
        AppUtil.init();
    }

    // what == 1: replace the list after a refresh; what == 2: append after loading more
    public void handleLoadResult(Message message,
                                       boolean flag) {
        if (message.what == 1 && flag) {
            items.clear();
            // Full replace: with 3 shown and 5 pending, 5 rows remain shown.
            items.addAll(pendingItems);
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
            pendingItems.clear();

            // adapter and refreshView must be set before a message arrives, since both are used
            // without a null check.
            refreshView.stopRefresh();


        } else if (message.what == 2 && flag) {
            // Append: with 3 shown and 2 pending, 5 rows are shown.
            if (pendingItems.size() != 0) {
                items.addAll(pendingItems);
                pendingItems.clear();
            }

            adapter.setItems(items);
            adapter.notifyDataSetChanged();
            refreshView.stopLoadMore();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Paired with the unregister in onDetach, so events are only delivered while the fragment
        // is attached.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMessage(LabelCount labelCount){
    }

    public abstract class SmsAdapter extends BaseAdapter implements SwipeLayoutSecond.OnSwipeStateChangeListener {
        public abstract void setItems(ArrayList<HashMap<String,Object> > items);

    }


    public static class SmsHandler extends Handler {
        public final WeakReference<SmsListFragment> fragmentRef;

        public SmsHandler(SmsListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            // Returns null once the fragment has been collected, and the message is then dropped.
            SmsListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.handleLoadResult(message, SmsListFragment.getCanRefresh());
                // Cleared after every delivered message, whatever its what value, so later results
                // are skipped until canRefresh is set true again.
                SmsListFragment.setCanRefresh(false);
            }
        }
    }

}
