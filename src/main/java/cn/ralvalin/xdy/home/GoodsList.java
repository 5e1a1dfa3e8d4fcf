/*
 * Shows a pull-to-refresh list of goods fetched page by page from the goods/getgoodslist endpoint,
 * and opens GoodsDetail with the tapped row's map. initView, onFragmentResume, pull-down and
 * pull-up each set offset and pageSize and then call fetchGoodsList, which posts a JSON body of
 * cid, limit and offset through the shared static ConnectionManager. The response callback parses
 * the reply into a list of maps, raises the static replaceData counter and hands the list to
 * GoodsHandler as message 1 for a first page or 2 for a later one. GoodsHandler passes it to
 * handleFetchResult, which replaces or extends dataList, the list the adapter renders and item
 * clicks read.
 */
package cn.ralvalin.xdy.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import app.lib.core.util.JsonUtils;
import app.lib.core.util.LabelCount;
import app.common.core.util.AppUtil;
import app.lib.core.widget.swipe.SwipeManager;

import cn.ralvalin.xdy.Fragment.AbstractSimpleLazyLifeCycleFragment;
import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.tools.ConnectionManager;
import cn.ralvalin.xdy.widget.MyListView;

import com.andview.refreshview.XRefreshView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import lib.net.http.request.callback.ResponseCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONStringer;

public class GoodsList extends AbstractSimpleLazyLifeCycleFragment {

    private GoodsAdapter adapter;

    private MyListView listView;

    /**
     * Limit sent with each request. Every path that fetches sets it to 20 first, so this initial
     * 10 is overwritten before the first request in initView.
     */
    public int pageSize = 10;
    /**
     * Offset of the next page to ask for: reset to 0 on refresh, on resume and in initView, and
     * advanced by 20 for each load-more.
     */
    public int offset = 0;
    /**
     * Static, so it is shared by every GoodsList instance. Each response adds one and the handler
     * takes one away after each message, so a message with no fresh response behind it changes
     * nothing.
     */
    private static int replaceData = 0;
    /**
     * Rows currently shown. After the first handled response the adapter holds this same list
     * object, so item clicks and the adapter index the same rows.
     */
    private ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
    /**
     * Most recent parsed page. The handler reassigns it to the message's list and clears it once
     * its rows are copied into dataList, so its contents do not outlive one message.
     */
    private ArrayList<HashMap<String, Object>> loadedList = new ArrayList<HashMap<String, Object>>();
    /**
     * Request filter; only its "id" entry is read, and it is sent as cid.
     */
    private HashMap<String, Object> queryParams = new HashMap<>();
    /**
     * Static, so every GoodsList instance posts through one ConnectionManager.
     */
    public static ConnectionManager connectionManager = new ConnectionManager();

    /**
     * The Handler binds to the Looper of the thread that creates the fragment, and handleMessage
     * runs there.
     */
    private final GoodsHandler handler = new GoodsHandler(this);

    private XRefreshView refreshView;

    /**
     * Set in onAttach. Used for the adapter's inflation, Glide loads and the detail Intent.
     */
    private Context context;

    private static void triggerFetch(GoodsList fragment) {
        fragment.fetchGoodsList();
    }

    private static Context getHostContext(GoodsList fragment) {
        return fragment.context;
    }

    private static boolean isReplaceData() {
        return replaceData > 0;
    }

    /** true counts one more response waiting to be handled, false one handled. */
    private static boolean setReplaceData(boolean value) {
        replaceData = Math.max(0, replaceData + (value ? 1 : -1));
        return isReplaceData();
    }

    private static GoodsHandler getUiHandler(GoodsList fragment) {
        return fragment.handler;
    }

    /**
     * Holds the fragment through a WeakReference, so a pending message does not keep a discarded
     * fragment alive; once the fragment is collected, messages are dropped.
     */
    private static class GoodsHandler extends Handler {
        private final WeakReference<GoodsList> fragmentRef;

        GoodsHandler(GoodsList fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            GoodsList fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // The count is read before it is lowered, so this message is applied and any later one
            // without a new response is not.
            fragment.handleFetchResult(message, isReplaceData());
            setReplaceData(false);
        }
    }

    /**
     * @param position
     * @return
     */
    public static GoodsList newInstance(int position) {
        // Arguments go through a Bundle so they are still there when the system recreates the
        // fragment.
        GoodsList f = new GoodsList();
        Bundle b = new Bundle();
        b.putInt("index", position);
        f.setArguments(b);
        return f;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_product_list;
    }

    @Override
    public void initView(View view) {
        AppUtil.init();

        //列表刷新
        refreshView = (XRefreshView) view.findViewById(R.id.xrefreshview);
        refreshView.setPullLoadEnable(true);
        //设置时间
        refreshView.setPinnedTime(500);
        // 设置上拉加载是否可用
        refreshView.setAutoLoadMore(false);
        // 设置上拉加载是否支持横向滑动
        refreshView.setMoveForHorizontal(true);
        refreshView.setScrollBackDuration(300);

        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {
                // 下拉刷新
                offset = 0;
                // Refresh also sets pageSize to 20, so a refreshed first page matches the 20-row
                // step that load-more adds to offset.
                pageSize = 20;
                GoodsList.triggerFetch(GoodsList.this);
            }

            @Override
            public void onLoadMore(boolean isSilence) {
                // 加载更多
                offset += 20;
                // Example: after a refresh offset is 0, so the first load-more asks for limit 20
                // at offset 20 and the second for offset 40. A non-zero offset routes the reply as
                // message 2, which appends.
                GoodsList.triggerFetch(GoodsList.this);
            }
        });
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("----", "----click222");
                //拦截点击事件，如果有正在编辑的项目，则关闭项目
                SwipeManager.getInstance().closeOpened();
            }
        });
        listView = (MyListView) view.findViewById(R.id.listview);

        // Drops rows left from an earlier view creation. The new adapter below starts with no
        // items until a reply is handled.
        dataList.clear();

        //动态加载列表
        adapter = new GoodsAdapter(context);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // position indexes dataList directly. That matches the adapter because setItems
                // was given dataList itself.
                HashMap<String, Object> hashMap = dataList.get(position);
                Intent intent = new Intent();
                intent.setClass(getHostContext(GoodsList.this), GoodsDetail.class);
                Bundle bundle = new Bundle();
                // The row map goes in as a Serializable extra under "info"; GoodsDetail reads it
                // from there.
                bundle.putSerializable("info", hashMap);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // With null items getCount returns 0, so the list stays empty until the first handled
        // response.
        adapter.setItems(null);

        listView.setAdapter(adapter);
        offset = 0;
        pageSize = 20;
        // First page request. offset and pageSize are set just before it because fetchGoodsList
        // reads both fields.
        fetchGoodsList();
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        //页面刷新
        offset = 0;
        // Each resume reloads from offset 0, so its reply arrives as message 1 and replaces the
        // whole list.
        pageSize = 20;
        fetchGoodsList();
    }


    /**
     * Renders rows from whatever list setItems last received. It keeps that reference rather than
     * a copy, so changes to the list show after notifyDataSetChanged.
     */
    public class GoodsAdapter extends BaseAdapter {

        private Context context;

        private ArrayList<HashMap<String, Object>> items;


        public GoodsAdapter(Context context) {
            this.context = context;
            this.items = items;
        }

        public void setItems(ArrayList<HashMap<String, Object>> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            if (null == items) {
                return 0;
            } else {
                return items.size();
            }
        }

        @Override
        public Object getItem(int position) {
            // Throws if items is null. getCount reports 0 in that case, so the list view has no
            // position to ask for.
            return items.get(position);

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (null == view) {
                // Reuses convertView when the list view passes one. Otherwise it inflates
                // fragment_product_item with no parent.
                view = View.inflate(context, R.layout.fragment_product_item, null);
            }

            HashMap<String, Object> info = items.get(position);

            // A new holder is built on each call, so the four findViewById lookups run for every
            // row bound.
            GoodsViewHolder holder = new GoodsViewHolder(view);

            // Missing keys print as "null" through string concatenation; for example, num_mem 10
            // with no num_mem_now gives "参与人数:null/10".
            holder.titleView.setText(info.get("title") + " - " + "第一期");
            holder.memberCountView.setText("参与人数:" + info.get("num_mem_now") + "/" + info.get("num_mem"));
            holder.videoCountView.setText(info.get("num_video_now") + "/" + info.get("num_video"));

            // Unlike the text fields, a row without an "image" entry throws NullPointerException
            // here from toString.
            String img_url = info.get("image").toString();
            // Glide loads with the fragment's attached context. into() on a recycled ImageView
            // replaces the load it had before.
            Glide.with(getHostContext(GoodsList.this)).load(img_url).into(holder.imageView);

            return view;
        }

        private class GoodsViewHolder {
            private TextView titleView;
            private TextView memberCountView;
            private TextView videoCountView;
            private ImageView imageView;


            GoodsViewHolder(View itemView) {
                this.titleView = (TextView) itemView.findViewById(R.id.title);
                this.memberCountView = (TextView) itemView.findViewById(R.id.member_count_view);
                this.videoCountView = (TextView) itemView.findViewById(R.id.video_count_view);
                this.imageView = (ImageView) itemView.findViewById(R.id.image);
            }
        }
    }

    /**
     * Message 1 replaces dataList with the loaded page in msg.obj; message 2 appends it. When
     * shouldReplace is false, neither branch runs and the list is left as it is.
     */
    private void handleFetchResult(Message msg, boolean shouldReplace) {
        // Unchecked cast. fetchGoodsList sends only the ArrayList of maps built by
        // JsonUtils.toMapList as obj.
        loadedList = (ArrayList<HashMap<String, Object>>) msg.obj;

        if(msg.what == 1 && shouldReplace){
            // Example: a refresh reply with 20 rows leaves dataList holding exactly those 20,
            // whatever was shown before.
            dataList.clear();
            dataList.addAll(loadedList);
            adapter.setItems(dataList);
            adapter.notifyDataSetChanged();
            // Cleared only after addAll has copied the elements, so dataList keeps them.
            loadedList.clear();
            refreshView.stopRefresh();
        }else if((msg.what == 2) && shouldReplace){
            // An empty page leaves dataList unchanged, but the load-more spinner below still
            // stops.
            if (loadedList.size() != 0) {
                dataList.addAll(loadedList);
                loadedList.clear();
            }
            adapter.setItems(dataList);
            adapter.notifyDataSetChanged();
            refreshView.stopLoadMore();
        }

        Log.i("----", "----dataList333==" + dataList.toString());
    }

    /**
     * Builds a body such as {"limit":20,"offset":40}, with "cid" first when queryParams has an id,
     * and posts it. Results arrive only through the callback.
     */
    private void fetchGoodsList() {
        JSONStringer json = null;

        try {
            json = new JSONStringer();
            json.object();

            if (queryParams.containsKey("id")) {
                // The empty-string prefix sends the id as a JSON string, not a number.
                json.key("cid").value("" + queryParams.get("id").toString());
            }
            json.key("limit").value(pageSize);
            json.key("offset").value(offset);

            json.endObject();

            Log.i("mJson2.toString()", json.toString());
            // Captured now because offset can change before the reply arrives. Without it, a
            // load-more started after a refresh could route the refresh reply as an append.
            final int requestOffset = offset;
            connectionManager.post(json.toString(), "goods/getgoodslist", new ResponseCallback() {
                @Override
                public void onResponse(String bd) {
                    Log.i("response", bd);
                    try {
                        // If parsing fails, the list stays as it is and only the spinner stops.
                        loadedList = new ArrayList<HashMap<String, Object>>();
                        JSONArray jsonArray = new JSONArray(bd);
                        loadedList = JsonUtils.toMapList(jsonArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        refreshView.stopRefresh();
                        refreshView.stopLoadMore();
                        return;
                    }
                    // Raised before sending, so the handler reads a positive count when this
                    // message arrives.
                    setReplaceData(true);
                    // Routing follows the offset the request was sent with; the page goes with
                    // the message.
                    if (requestOffset == 0) {
                        // Message 1 carries a first page, which replaces the list.
                        getUiHandler(GoodsList.this).obtainMessage(1, loadedList).sendToTarget();
                    } else {
                        // Message 2 carries a later page, which is appended.
                        getUiHandler(GoodsList.this).obtainMessage(2, loadedList).sendToTarget();
                    }
                }
            });
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (Exception e) {

        }
    }

    @Override
    public void onAttach(Context context) {
        // The context is kept for the adapter, Glide and Intents. EventBus registration here is
        // paired with unregister in onDetach; registering an object that is already registered
        // throws.
        super.onAttach(context);
        this.context = context;
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMessage(LabelCount messageEvent) {
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("----", "----planlistfragment==");
    }
}
