/*
 * Shows a paged list of money records from user/getmoneylist with pull to refresh and load more.
 * initView wires the list, adapter and XRefreshView listeners and sends the first request.
 * requestMoneyList reads offset and pageSize, posts them as JSON and parses the JSON array reply
 * into pendingList. It then raises the static loadSuccess count and sends the page to
 * MoneyHandler, which calls handleLoadResult to replace or extend dataList, stop the indicator and
 * lower the count. The listeners must set offset and pageSize before each request, because the
 * request reads them when it is built.
 */
package cn.ralvalin.xdy.my;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import common.app.base.LoadingDialog;
import app.lib.core.widget.swipe.SwipeManager;
import app.common.core.util.AppUtil;
import app.lib.core.util.JsonUtils;

import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.tools.ConnectionManager;
import cn.ralvalin.xdy.widget.MyListView;

import com.andview.refreshview.XRefreshView;

import lib.net.http.request.callback.ResponseCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONStringer;

public class MyMoneyActivity extends ConnectionManager {
    public Context context;
    public MyListView listView;
    public XRefreshView refreshView;

    public MoneyAdapter adapter;
    /**
     * The default 10 is never sent, since initView and onRefresh both set 20 before requesting.
     */
    public int pageSize = 10;
    /**
     * Row index sent as "offset"; 0 marks a first page, so its reply replaces the list instead of
     * extending it.
     */
    public int offset = 0;

    /**
     * Rows on screen; after setItems the adapter holds this same list, so a change shows after
     * notifyDataSetChanged.
     */
    public ArrayList<HashMap<String, Object>> dataList = new ArrayList<>();
    /**
     * Latest parsed page; each response replaces the reference with a new list.
     */
    public ArrayList<HashMap<String, Object>> pendingList = new ArrayList<>();
    // Counts responses waiting; the handler applies a result only while one is counted
    public static int loadSuccess = 0;
    /**
     * Built while the activity is constructed on the main thread, so this no-argument Handler
     * binds to the main looper and pages sent from the network callback are applied on the UI
     * thread.
     */
    public final MoneyHandler handler = new MoneyHandler(this);

    public static class MoneyHandler extends Handler {
        /**
         * Weak, so a queued message does not keep a finished screen alive; once collected, the
         * message is dropped.
         */
        public final WeakReference<MyMoneyActivity> activityRef;

        public MoneyHandler(MyMoneyActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MyMoneyActivity activity = activityRef.get();
            if (activity != null) {
                // The shared count is read and then lowered, so each response is applied at most
                // once. Because it is static, every instance of this screen shares it.
                activity.handleLoadResult(msg, MyMoneyActivity.isLoadSuccess());
                MyMoneyActivity.setLoadSuccess(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_green_list);
        this.context = this;
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("----", "----planlistfragment==");
    }

    // what == 1: first page after a refresh, what == 2: next page appended
    public void handleLoadResult(Message msg, boolean loadSuccess) {
        // The list the callback attached to the message; the cast is unchecked.
        this.pendingList = (ArrayList<HashMap<String, Object>>) msg.obj;
        // A refresh replaces the rows only while a response is counted; with a zero count neither
        // branch runs and no indicator is stopped.
        if (msg.what == 1 && loadSuccess) {
            this.dataList.clear();
            this.dataList.addAll(this.pendingList);
            this.adapter.setItems(this.dataList);
            this.adapter.notifyDataSetChanged();
            // This is the msg.obj list; addAll already copied its entries into dataList, so
            // clearing it leaves the shown rows intact.
            this.pendingList.clear();
            this.refreshView.stopRefresh();
        } else if (msg.what == 2 && loadSuccess) {
            // An empty page appends nothing, but the load-more indicator is still stopped below.
            if (this.pendingList.size() != 0) {
                this.dataList.addAll(this.pendingList);
                this.pendingList.clear();
            }
            this.adapter.setItems(this.dataList);
            this.adapter.notifyDataSetChanged();
            this.refreshView.stopLoadMore();
        }
        Log.i("----", "----dataList333==" + this.dataList.toString());
    }

    public final void requestMoneyList() {
        try {
            JSONStringer mJson2 = new JSONStringer();
            mJson2.object();
            // With offset 0 and pageSize 20 the body is {"limit":20,"offset":0}.
            mJson2.key("limit").value(this.pageSize);
            mJson2.key("offset").value(this.offset);
            mJson2.endObject();

            Log.i("mJson2.toString()",mJson2.toString());

            // Captured so a later refresh or load-more that changes offset cannot change which
            // message this reply sends.
            final int requestOffset = this.offset;
            post(mJson2.toString(), "user/getmoneylist", new ResponseCallback() {
                @Override
                public void onResponse(String response) {
                    // All three accessors return the same loadingDialog field, so this checks,
                    // tests and dismisses one dialog.
                    if (MyMoneyActivity.getDialog(MyMoneyActivity.this) != null && MyMoneyActivity.getProgressDialog(MyMoneyActivity.this).isShowing()) {
                        MyMoneyActivity.getLoadingDialog(MyMoneyActivity.this).dismiss();
                    }
                    Log.i("response", response);
                    try {
                        // A new list, so a page still queued in an earlier message stays whole. If
                        // the response is not a JSON array, the shown list stays.
                        MyMoneyActivity.this.pendingList = new ArrayList<>();
                        JSONArray advJarray = new JSONArray(response);
                        MyMoneyActivity.this.pendingList = JsonUtils.toMapList(advJarray);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // This path cannot tell a refresh from a load-more, so both indicators
                        // stop, and it returns before counting or sending anything.
                        MyMoneyActivity.this.refreshView.stopRefresh();
                        MyMoneyActivity.this.refreshView.stopLoadMore();
                        return;
                    }
                    // Counted only for a page that was read, so the handler applies it and stops the
                    // refresh or load-more indicator.
                    // The offset is the one the request was sent with; the page goes with it.
                    MyMoneyActivity.setLoadSuccess(true);
                    // For example, a first load or refresh (offset 0) sends what 1, which replaces
                    // the list. A load-more at offset 20 sends what 2, which appends.
                    if (requestOffset == 0) {
                        MyMoneyActivity.getHandler(MyMoneyActivity.this).obtainMessage(1, MyMoneyActivity.this.pendingList).sendToTarget();
                    } else {
                        MyMoneyActivity.getHandler(MyMoneyActivity.this).obtainMessage(2, MyMoneyActivity.this.pendingList).sendToTarget();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ignored) {
        }

    }

    public final void initView() {
        AppUtil.init();
        ((TextView) this.findViewById(R.id.tv_title_bar)).setText("我的分红");
        Button btn_back = (Button) this.findViewById(R.id.btn_back);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                MyMoneyActivity.this.finish();
            }
        });

        this.listView = (MyListView)this.findViewById(R.id.lv_green_list);
        this.adapter = new MyMoneyActivity.MoneyAdapter(this.context);
        this.listView.setDivider(null);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Closes any open swipe row as soon as the user starts a touch scroll.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    Log.i("----", "----click1");
                    SwipeManager.getInstance().closeOpened();
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        this.refreshView = (XRefreshView)this.findViewById(R.id.custom_view);
        this.refreshView.setPullLoadEnable(true);
        this.refreshView.setPinnedTime(500);
        this.refreshView.setAutoLoadMore(false);
        this.refreshView.setMoveForHorizontal(true);
        this.refreshView.setScrollBackDuration(300);
        this.refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {
                // A refresh always restarts at the first page of 20 rows.
                MyMoneyActivity.this.offset = 0;
                MyMoneyActivity.this.pageSize = 20;
                MyMoneyActivity.reloadList(MyMoneyActivity.this);
            }

            @Override
            public void onLoadMore(boolean isSilence) {
                // The step is the literal 20, equal to the pageSize set by initView and onRefresh:
                // 0, then 20, then 40.
                MyMoneyActivity.this.offset = MyMoneyActivity.this.offset + 20;
                MyMoneyActivity.reloadList(MyMoneyActivity.this);
            }
        });
        this.refreshView.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
                Log.i("----", "----click222");
                SwipeManager.getInstance().closeOpened();
            }
        });
        // The first page is requested as soon as the views and listeners exist.
        this.offset = 0;
        this.pageSize = 20;
        this.requestMoneyList();
    }

    /**
     * Static entry point used by the refresh listener callbacks.
     */
    public static void reloadList(MyMoneyActivity activity) {
        activity.requestMoneyList();
    }

    public static LoadingDialog getDialog(MyMoneyActivity activity) {
        return activity.loadingDialog;
    }

    public static LoadingDialog getProgressDialog(MyMoneyActivity activity) {
        return activity.loadingDialog;
    }

    public static LoadingDialog getLoadingDialog(MyMoneyActivity activity) {
        return activity.loadingDialog;
    }

    public static boolean isLoadSuccess() {
        // True while one or more responses are counted and not yet handled.
        return loadSuccess > 0;
    }

    /**
     * true counts one more response waiting to be handled, false one handled.
     */
    public static boolean setLoadSuccess(boolean loadSuccess) {
        // For example, two replies raise the count 0 to 1 to 2, and each handled message lowers it
        // by one. Lowering at 0 gives max(0, -1) = 0, so the count never goes negative.
        MyMoneyActivity.loadSuccess = Math.max(0, MyMoneyActivity.loadSuccess + (loadSuccess ? 1 : -1));
        return isLoadSuccess();
    }

    public static MoneyHandler getHandler(MyMoneyActivity activity) {
        return activity.handler;
    }

    public class MoneyAdapter extends BaseAdapter {
        public Context context;
        public ArrayList<HashMap<String, Object>> items;

        public MoneyAdapter(Context context) {
            this.context = context;
        }

        public void setItems(ArrayList<HashMap<String, Object>> items) {
            this.items = items;
        }

        /**
         * items stays null until the first handleLoadResult, so the list shows zero rows before
         * then.
         */
        public int getCount() {
            return this.items == null ? 0 : this.items.size();
        }

        public Object getItem(int position) {
            return this.items.get(position);
        }

        public long getItemId(int position) {
            return (long)position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused; only a missing row is inflated.
                convertView = View.inflate(this.context, R.layout.item_money_list, null);
            }

            HashMap<String, Object> itemHashMap = (HashMap)this.items.get(position);
            TextView name1 = (TextView)convertView.findViewById(R.id.name1_money);
            TextView name2 = (TextView)convertView.findViewById(R.id.name2_money);
            TextView name3 = (TextView)convertView.findViewById(R.id.name3_money);

            // Concatenating with "" renders each value by its string form; a missing key becomes
            // the text null.
            name1.setText(itemHashMap.get("name1") + "");
            name2.setText(itemHashMap.get("name2") + "");
            name3.setText(itemHashMap.get("name3") + "");

            convertView.setTag(position);
            return convertView;
        }
    }
}
