/*
 * Shows a pull-to-refresh list of entries for one category passed in through the launching Intent,
 * fetching pages of 20 rows from "fabu/getlist" and opening FabuDetail when a row is tapped.
 * onCreate reads the category map, then initViews wires the refresh view, list and adapter and
 * sends the first request. Each parsed response raises the static dataLoaded counter and is posted
 * to MessageHandler, which calls handleResult on the handler's thread to replace or append rows in
 * dataList, the same list the adapter shows. A pull-down sets offset back to 0, and load-more adds
 * 20 to it before requesting.
 */
package cn.ralvalin.xdy.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import app.lib.core.util.JsonUtils;
import app.lib.core.widget.swipe.SwipeManager;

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

public class FabuList extends ConnectionManager {

    /**
     * Refers to the activity itself; the adapter, Glide and the item-click Intent all reach it
     * through getListContext.
     */
    public Context context = this;
    public View rootView;

    //==================================================
    /**
     * 弱引用持有当前页面，收到消息后刷新列表
     */
    public static class MessageHandler extends Handler {
        /**
         * A weak reference means a queued message does not keep a finished activity alive; if the
         * activity has been collected, the message is dropped and the counter is left as it is.
         */
        public final WeakReference<FabuList> mActivity;

        public MessageHandler(FabuList activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The counter is read before handling and lowered afterwards, so each posted response
            // uses up the one count that onResponse added for it. Example: two responses queued
            // give a counter of 2; the first message sees true and lowers it to 1, and the second
            // sees true and lowers it to 0.
            FabuList theActivity = mActivity.get();
            if(theActivity!=null) {
                boolean isDataLoaded = FabuList.isDataLoaded();
                theActivity.handleResult(msg, isDataLoaded);
                FabuList.setDataLoaded(false);
            }
        }
    }

    // 等待处理的返回数，每条消息处理后减一
    public static int dataLoaded = 0;
    /**
     * True while at least one parsed response is still waiting; the count is static, so every
     * FabuList instance shares it.
     */
    public static boolean isDataLoaded() {
        return dataLoaded > 0;
    }
    /** true counts one more response waiting to be handled, false one handled. */
    public static boolean setDataLoaded(boolean loaded) {
        // Clamped at zero so an unmatched false cannot make the count negative. Example: 0 and
        // false gives max(0, -1) = 0, and a later true gives 1.
        dataLoaded = Math.max(0, dataLoaded + (loaded ? 1 : -1));
        return isDataLoaded();
    }

    /**
     * requestData sends the map's "id" as cate_id, so a map without "id" makes requestData throw
     * before posting; the generic catch there only logs it.
     */
    public HashMap<String,Object> info = new HashMap<>(); //传入的分类信息


    public void handleResult(Message msg, boolean isDataLoaded){
        // The payload is the list object built in onResponse, so clearing newList after copying
        // also empties that payload.
        newList = (ArrayList<HashMap<String, Object>>) msg.obj; // 本条消息带来的一页

        // what 1 comes from a request sent at offset 0 and replaces every row; what 2 appends one
        // page. If isDataLoaded is false, neither branch runs, so the rows stay unchanged and no
        // indicator is stopped.
        if (msg.what==1 && isDataLoaded){
            dataList.clear();
            dataList.addAll(newList);
            // The adapter holds dataList by reference, so later clear and addAll calls on dataList
            // appear once notifyDataSetChanged runs.
            adapter.setItems(dataList);  // 设置 adapter 的数据
            adapter.notifyDataSetChanged();//提示绑定器集合改变;
            newList.clear();

            refreshView.stopRefresh();

        }else if (msg.what==2  && isDataLoaded){
            // An empty page adds nothing, but the adapter is still notified and the load-more
            // indicator still stops.
            if(newList.size()!=0) {
                dataList.addAll(newList);
                newList.clear();
            }

            adapter.setItems(dataList);  // 设置 adapter 的数据
            adapter.notifyDataSetChanged();//提示绑定器集合改变;
            refreshView.stopLoadMore();

        }

        Log.i("----","----dataList333=="+dataList.toString());

    }
   //============================================================================

    public static void triggerLoad(FabuList activity) {
        // The refresh listener sets offset and limit first and then calls this, so the request
        // always uses the new values.
        activity.requestData();
    }

    public static Context getListContext(FabuList activity) {
        return activity.context;
    }

    public FabuAdapter adapter;

    // 下拉刷新标记头控件
    public XRefreshView refreshView;
    // 主列表控件
    public MyListView listView;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds the
     * activity, so handleResult and the adapter updates run on that thread.
     */
    public final MessageHandler handler = new MessageHandler(FabuList.this);

    /**
     * Rows come from items, which stays null until the first response arrives; getCount returns 0
     * in that state.
     */
    public class FabuAdapter  extends BaseAdapter {

        public Context context;
        public ArrayList<HashMap<String, Object>> items;

        public FabuAdapter(Context context) {
            this.context = context;
        }

        public void setItems(ArrayList<HashMap<String, Object>> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            if (items == null) return 0;
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A row view passed back by the list is reused, but a fresh ViewHolder still looks up
            // its four views on every call.
            if (view == null) {
                view = View.inflate(context, R.layout.item_home, null);
            }

            HashMap<String, Object> dataR = items.get(i);
            final ViewHolder holder = new ViewHolder(view);
            // 复用的行先清掉上一条的图片
            ViewHolder.getImage1(holder).setImageDrawable(null);
            ViewHolder.getImage2(holder).setImageDrawable(null);
            ViewHolder.getImage3(holder).setImageDrawable(null);

            // A row without a "title" key shows the prefix followed by "null", because the value
            // is joined by string concatenation.
            ViewHolder.getTitle(holder).setText("[热门]"+dataR.get("title"));


            //如果是多图 根据是否有|来判断，图片用|分割，把字符串变成数组

            if(dataR.get("images").toString().contains("|")) {

                // The pipe is escaped because split takes a regular expression in which a bare |
                // matches the empty string. Example: "a.jpg|b.jpg" gives two entries, so image3
                // stays cleared.
                String images[] = dataR.get("images").toString().split("\\|");


                RequestBuilder<Drawable> r = Glide.with(getListContext(FabuList.this)).load(images[0]);
                // The first image is sized to 800x600, and the second and third to 400x300.
                r.override(800, 600);
                r.into(ViewHolder.getImage1(holder));



                if (images.length > 1) {
                    RequestBuilder<Drawable> r2 = Glide.with(getListContext(FabuList.this)).load(images[1]);
                    r2.override(400, 300);
                    r2.into(ViewHolder.getImage2(holder));
                }

                if (images.length > 2) {
                    RequestBuilder<Drawable> r3 = Glide.with(getListContext(FabuList.this)).load(images[2]);
                    r3.override(400, 300);
                    r3.into(ViewHolder.getImage3(holder));
                }

            }else {  //只有一构图
                // An empty "images" value leaves all three views cleared; a single URL loads at
                // its own size into image1 only.
                if(dataR.get("images").toString().equals("")){
                    //没有
                }else{
                    RequestBuilder<Drawable> r = Glide.with(getListContext(FabuList.this)).load(dataR.get("images").toString());
                    r.into(ViewHolder.getImage1(holder));

                }

            }



            return view;
        }

        /**
         * Created anew on every getView call because it is never stored on the row view.
         */
        public class ViewHolder {

            public TextView title;

            public ImageView image1;
            public ImageView image2;
            public ImageView image3;



            public ViewHolder(View view) {

                title =view.findViewById(R.id.title);
                image1 =view.findViewById(R.id.image1);
                image2 =view.findViewById(R.id.image2);
                image3 =view.findViewById(R.id.image3);

            }



            public static TextView getTitle(FabuList.FabuAdapter.ViewHolder holder) {
                return holder.title;
            }

            public static ImageView getImage1(FabuList.FabuAdapter.ViewHolder holder) {
                return holder.image1;
            }

            public static ImageView getImage2(FabuList.FabuAdapter.ViewHolder holder) {
                return holder.image2;
            }

            public static ImageView getImage3(FabuList.FabuAdapter.ViewHolder holder) {
                return holder.image3;
            }

        }



    }



    /**
     * 按 offset 和 limit 向后台请求列表数据
     *
     */
    public final void requestData() {
        // Posts {"limit", "offset", "cate_id"} built from the current paging values and the
        // category id.
        try {
            JSONStringer mJson2 = new JSONStringer();
            mJson2.object();
            mJson2.key("limit").value(limit);//列表数据长度
            mJson2.key("offset").value(offset);//偏移量

            mJson2.key("cate_id").value("" + info.get("id").toString());//分类id
            mJson2.endObject();
            Log.e("----mJson2.toString()vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv", mJson2.toString());
            // offset may change through another pull or load-more before this reply arrives, so
            // the value captured when the request was sent decides between replacing and
            // appending.
            final int requestOffset = offset; // 按发出请求时的偏移量决定替换还是追加
            post(mJson2.toString(), "fabu/getlist", new ResponseCallback() {
                @Override
                public void onResponse(String res) {

                    Log.e("----", "rrr:" + res);
                    try {
                        newList = new ArrayList<HashMap<String, Object>>();
                        JSONArray arr = new JSONArray(res); //列表数据

                        // The body must be a JSON array of objects, and each object becomes one
                        // row map. On a parse error both indicators stop, nothing is posted, and
                        // the counter is not raised.
                        newList = JsonUtils.toMapList(arr);


                    } catch (JSONException e) {
                        e.printStackTrace();
                        refreshView.stopRefresh(); // 列表保持不变
                        refreshView.stopLoadMore();
                        return;
                    }

                    // Raised before posting so the handler sees a pending response; each true here
                    // pairs with the false in handleMessage.
                    FabuList.setDataLoaded(true);
                    if(requestOffset==0){
                        // Offset 0 sends what 1 (replace the rows); any later page sends what 2
                        // (append).
                        FabuList.getMessageHandler(FabuList.this).obtainMessage(1, newList).sendToTarget();
                    }else {
                        FabuList.getMessageHandler(FabuList.this).obtainMessage(2, newList).sendToTarget();
                    }

                }
            });
        }   catch (JSONException e) {
            Log.e("----", "rrr:77777");
            e.printStackTrace();
        } catch (Exception ex) {
            Log.e("----", "rrr:88888");
        }
    }


    /**
     * 初始化界面，包括标题栏、下拉刷新、ListView渲染和首次请求数据
     */
    public final void initViews() {

        TextView tvPagerHead = rootView.findViewById(R.id.vv_title);
        tvPagerHead.setText("信息列表");
        Button bt_fn = rootView.findViewById(R.id.bt_back);
        bt_fn.setVisibility(View.VISIBLE);
        bt_fn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 下拉刷新控件初始化
        refreshView = (XRefreshView)this.findViewById(R.id.custom_view);
        refreshView.setPullLoadEnable(true);
        refreshView.setPinnedTime(500);
        refreshView.setAutoLoadMore(false);
        refreshView.setMoveForHorizontal(true);
        refreshView.setScrollBackDuration(300);

        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {

            @Override
            public void onRefresh(boolean isPullDown) {
                // A pull-down asks for the first 20 rows again, and the reply replaces dataList.
                offset = 0;
                limit = 20;

                FabuList.triggerLoad(FabuList.this);
            }

            @Override
            public void onLoadMore(boolean isSilence) {
                // 开始向后台请求下一页
                offset = offset + 20;
                // offset grows by a fixed 20 rather than by limit, so pages line up only while
                // limit stays 20. Example: offsets 0, 20 and 40 fetch rows 0–19, 20–39 and 40–59.
                FabuList.triggerLoad(FabuList.this);

            }
        });

        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("----","----click222");
                // Tapping the refresh container closes any swipe row left open in the shared
                // SwipeManager.
                SwipeManager.getInstance().closeOpened();

            }
        });


        listView = (MyListView) rootView.findViewById(R.id.lenadar_collection_listv);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The click position indexes dataList directly, and the whole row map is passed to
                // FabuDetail as the "info" extra.
                HashMap<String, Object> data = dataList.get(i);
                Intent intent = new Intent();
                intent.setClass(FabuList.getListContext(FabuList.this), FabuDetail.class);
                //信息
                Bundle mapbundle = new Bundle();
                mapbundle.putSerializable("info", data);
                intent.putExtras(mapbundle);
                FabuList.this.startActivity(intent);

            }
        });

        dataList.clear(); // 清空

        adapter = new FabuAdapter(this.context);  // 新建adapter
        // With null items the list shows no rows until handleResult hands it dataList.
        adapter.setItems(null);
        listView.setDivider(null);
        listView.setAdapter(adapter);

        // Uses the same first-page values as a pull-down refresh.
        offset = 0;
        limit = 20;
        requestData();  // 首次请求数据

    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated before initViews, which finds the title bar and list views through rootView.
        this.rootView = LayoutInflater.from(this).inflate(R.layout.fabu_list, null); // 加载根布局文件
        setContentView(this.rootView);

        Intent i = this.getIntent();
        if (!i.equals(null)) {
            Bundle extras = i.getExtras();
            if(extras!=null){
                if (extras.containsKey("info")) {
                    // info is replaced only when the extra is present; otherwise the empty map
                    // stays and the first request fails on the missing "id".
                    info = (HashMap<String,Object>)extras.getSerializable("info"); //传入的信息
                }
            }
        }


        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Must come after info is read, because initViews sends the first request using info's id.
        this.initViews();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    //==================================================
    /**
     * 返回消息handler
     */
    public static MessageHandler getMessageHandler(FabuList p){
        // Used by the response callback to post onto this activity's handler.
        return p.handler;
    }




}
