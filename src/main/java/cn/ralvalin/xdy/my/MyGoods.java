/*
 * Shows the user's exchanged goods as a paged list with pull-down reload and pull-up load more.
 * Each request posts a JSON body with limit and offset to user/getgoodslist. The response callback
 * parses a JSON array into a list of maps, raises the shared static count and queues a message to
 * BoxHandler. The handler calls updateList, which replaces the list for message 1 or appends to it
 * for message 2 and then stops the matching refresh state. GoodsAdapter draws three text fields
 * from each map.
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

public class MyGoods extends ConnectionManager {
    /**
     * This count is static, so all instances of this screen share it. A response adds one and
     * the handler takes one away after use, so each response updates the list at most
     * once.
     */
    private static int dataBool = 0;
    /**
     * Set in onCreate before initViews, because the adapter built there inflates its rows with it.
     */
    private Context context;
    private XRefreshView xRefreshView;
    private MyListView myListView;
    private GoodsAdapter boxAdapter;
    /**
     * Page size sent with each request; initViews and onRefresh set it to 20 before requesting,
     * which matches the step onLoadMore adds to offset.
     */
    private int limit = 10;
    /**
     * Index of the first row asked for: 0 on a reload, then 20, 40 and so on as each load more
     * adds 20.
     */
    private int offset = 0;
    /**
     * Rows on screen; setGoods hands the adapter this same list object, so changes made to it show
     * after notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, Object>> goods = new ArrayList<>();
    /**
     * Latest parsed page; the response callback replaces it, and updateList takes it back from the
     * message's obj.
     */
    private ArrayList<HashMap<String, Object>> temGoods = new ArrayList<>();


    /**
     * Holds the screen only weakly, so queued messages don't keep a finished screen in memory; a
     * message that arrives after the screen was collected is skipped.
     */
    private static class BoxHandler extends Handler {
        private final WeakReference<MyGoods> mActivityReference;

        BoxHandler(MyGoods activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MyGoods homeActivity = mActivityReference.get();
            if (homeActivity != null) {
                // The count is read before it is lowered, so this message still sees the value set
                // by the response.
                homeActivity.updateList(msg, MyGoods.isDataBool());
                MyGoods.setDataBool(false);
            }
        }
    }

    /**
     * Handler() with no looper binds to the thread that builds the screen, so updateList and the
     * view calls in it run on that thread.
     */
    private final BoxHandler handler = new BoxHandler(this);

    private static boolean isDataBool() {
        return dataBool > 0;
    }

    /** true counts one more response waiting to be handled, false one handled. */
    private static boolean setDataBool(boolean dataBool) {
        // Math.max keeps the count at zero or above: from 0, a false gives max(0, -1) = 0. The
        // returned flag tells whether any response is still waiting, and callers here ignore it.
        MyGoods.dataBool = Math.max(0, MyGoods.dataBool + (dataBool ? 1 : -1));
        return isDataBool();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mygoods);
        context = this;
        initViews();

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("----", "----planlistfragment==");
    }



    //为Handler设置一个处理msgWhat和其他参数的函数updateList
    public void updateList(Message msg, boolean ifHasUpdate) {
        // msg.obj is the page list sent by the callback, and the cast is unchecked. If ifHasUpdate
        // is false, the shown list is left as it is and only this field changes.
        temGoods = (ArrayList<HashMap<String, Object>>) msg.obj;
        if (msg.what == 1 && ifHasUpdate) {
            // Message 1 replaces the rows: old rows are cleared first, so a reload that returns an
            // empty page leaves an empty list.
            goods.clear();
            goods.addAll(temGoods);
            boxAdapter.setGoods(goods);
            boxAdapter.notifyDataSetChanged();
            // Only the page list is emptied; goods already holds its own references to the same
            // maps.
            temGoods.clear();

            // stopRefresh is called only after a reload and stopLoadMore only after an append.
            xRefreshView.stopRefresh();
        } else if (msg.what == 2 && ifHasUpdate) {
            // An empty page appends nothing, but the adapter is still refreshed and the load-more
            // state still ends.
            if (temGoods.size() != 0) {
                goods.addAll(temGoods);
                temGoods.clear();
            }
            boxAdapter.setGoods(goods);
            boxAdapter.notifyDataSetChanged();
            xRefreshView.stopLoadMore();
        }

        Log.i("----", "----dataList333==" + goods.toString());

    }

    private void refreshPlanList() {
        try {
            // Builds a body such as {"limit":20,"offset":40} for the third page.
            JSONStringer mJson2 = new JSONStringer();
            mJson2.object();

            mJson2.key("limit").value(limit);
            mJson2.key("offset").value(offset);

            mJson2.endObject();


            Log.i("mJson2.toString()", mJson2.toString());
            // Copied before the call because onLoadMore or onRefresh can change offset while the
            // request is still out.
            final int requestOffset = offset;
            post(mJson2.toString(), "user/getgoodslist", new ResponseCallback() {
                @Override
                public void onResponse(String response) {

                    // dialog is not declared here; it is hidden on every response, before parsing
                    // starts.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Log.i("response", response);

                    try {

                        // A new list, so a page still queued in an earlier message stays whole. If
                        // the JSON fails to parse, the shown list stays and the refresh view
                        // stops.
                        temGoods = new ArrayList<>();
                        JSONArray results = new JSONArray(response);
                        temGoods = JsonUtils.toMapList(results);


                    } catch (JSONException e) {
                        e.printStackTrace();
                        xRefreshView.stopRefresh();
                        xRefreshView.stopLoadMore();
                        return;
                    }

                    // Reached only after a successful parse, so a failed response queues no
                    // message and leaves the count unchanged.
                    setDataBool(true);

                    // An offset of 0 means a reload (message 1). Any other offset appends (message
                    // 2).
                    // It is the offset the request was sent with; the page goes with the message.
                    if (requestOffset == 0) {
                        handler.obtainMessage(1, temGoods).sendToTarget();
                    } else {
                        handler.obtainMessage(2, temGoods).sendToTarget();
                    }

                }
            });
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {

        }
    }


    private void initViews() {
        AppUtil.init();

        TextView mTitle = findViewById(R.id.tv_title);
        mTitle.setText("我的兑换");
        Button rightButton = findViewById(R.id.tv_right);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyGoods.this.finish();
            }
        });

        myListView = findViewById(R.id.listV_main);

        boxAdapter = new GoodsAdapter(context);
        myListView.setDivider(null);
        myListView.setAdapter(boxAdapter);


        myListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // When a finger starts a scroll, any row left swiped open is closed.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    Log.i("----", "----click1");
                    SwipeManager.getInstance().closeOpened();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        xRefreshView = findViewById(R.id.xrefreshview);
        xRefreshView.setPullLoadEnable(true);
        xRefreshView.setPinnedTime(500);
        // Pull-up load more is on, but with auto load off it waits for the user's pull instead of
        // starting at the end of the list.
        xRefreshView.setAutoLoadMore(false);
        xRefreshView.setMoveForHorizontal(true);
        xRefreshView.setScrollBackDuration(300);
        xRefreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onLoadMore(boolean isSilence) {
                // Steps by 20 to match the limit; limit is not reset here and stays at the 20 set
                // before the first request.
                offset += 20;
                refreshPlanList();
            }

            @Override
            public void onRefresh(boolean isPullDown) {
                // A reload starts again from the first row, and offset 0 makes the callback send
                // message 1.
                offset = 0;
                limit = 20;
                refreshPlanList();
            }

        });

        xRefreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("----", "----click222");
                SwipeManager.getInstance().closeOpened();
            }
        });



        // First load when the screen opens, done the same way as a pull-down reload.
        offset = 0;
        limit = 20;
        refreshPlanList();

    }

    /**
     * Reads the list given by setGoods; until then goods is null, getCount returns 0 and no row is
     * drawn.
     */
    private class GoodsAdapter extends BaseAdapter {
        private ArrayList<HashMap<String, Object>> goods;
        Context ctx;

        GoodsAdapter(Context context) {
            ctx = context;
        }

        public void setGoods(ArrayList<HashMap<String, Object>> list) {
            this.goods = list;
        }

        public int getCount() {

            return goods == null ? 0 : goods.size();
        }

        public Object getItem(int position) {
            return goods.get(position);
        }

        public long getItemId(int position) {
            // Row ids are positions, so an id changes when rows shift.
            return position;
        }

        public View getView(int pos, View view, ViewGroup parent) {
            // A recycled row is reused as it is; all three of its text fields are overwritten
            // below.
            View v = view;
            if (v == null) {
                v = View.inflate(ctx, R.layout.my_goods_item, null);
            }

            final HashMap<String, Object> map = goods.get(pos);

            TextView tv1 = v.findViewById(R.id.item_good_name1);

            TextView tv2 = v.findViewById(R.id.item_good_name2);

            TextView tv3 = v.findViewById(R.id.item_good_name3);

            // String concatenation turns a missing key into the text "null".
            tv1.setText(""+map.get("name1"));

            tv2.setText(""+map.get("name2"));

            tv3.setText(""+map.get("name3"));
            v.setTag(pos);


            return v;
        }


    }
}
