/*
 * Shows the user's own posts as a paged list with pull-down reload and load-more, and opens a
 * detail screen for a tapped post. The initial load, a pull-down and a load-more set offset and
 * call requestList, which posts limit, offset and ismy and parses the reply as a JSON array. The
 * page goes to the handler as message 1 (replace) or message 2 (append). The handler applies it
 * through handleResult only while the static loadReady counter shows a pending reply. handleResult
 * fills dataList, which both the adapter and the item click listener read.
 */
package cn.ralvalin.xdy.my;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import app.lib.core.widget.swipe.SwipeManager;

import app.lib.core.util.JsonUtils;

import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.home.FabuDetail;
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

/**
 * post and loadingDialog are not declared here and come through the ConnectionManager superclass
 * chain.
 */
public class MyFabu extends ConnectionManager {


    public FabuAdapter adapter;
    public Context context;
    public MyListView listView;
    public XRefreshView refreshView;
    /**
     * Sent as limit. Every request goes out after this has been set to 20, so the 10 is never
     * used.
     */
    public int pageSize = 10;
    /**
     * Offset of the next request: 0 on the first load and on a pull-down, and 20 more for each
     * load-more, e.g. 20 then 40.
     */
    public int offset = 0;
    /**
     * Rows on screen. The adapter shows this same list, and the click listener looks up a tapped
     * row in it by position.
     */
    public ArrayList<HashMap<String,Object>> dataList = new ArrayList<HashMap<String,Object>>();
    public ArrayList<HashMap<String,Object>> tempList = new ArrayList<HashMap<String,Object>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myfabu_activity);

        context = MyFabu.this;


        //初始化控件
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("----","----planlistfragment==");

    }

    /**
     * 初始化控件
     */
    public final void initView() {

        TextView tvTitle = (TextView) findViewById(R.id.title_tv);
        tvTitle.setText("我的发布");
        Button btn_back = (Button) findViewById(R.id.backbnt);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listView = (MyListView) findViewById(R.id.listView);
        adapter = new FabuAdapter(context);

        listView.setDivider(null);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener(){
            public void onScroll(AbsListView absListView, int i, int j, int k){

            }
            public void onScrollStateChanged(AbsListView view, int scrollState){
                // A touch drag closes the open swipe row and then falls into the empty fling and
                // idle cases.
                switch(scrollState){
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        Log.i("----","----click1");
                        SwipeManager.getInstance().closeOpened();
                    case OnScrollListener.SCROLL_STATE_FLING:
                    case OnScrollListener.SCROLL_STATE_IDLE:
                        break;
                }
            }
        });
        // position indexes dataList, the list the adapter shows. The tapped map goes to FabuDetail
        // as a Serializable extra under "info".
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap item = dataList.get(position);
                Intent intent = new Intent();
                intent.setClass(context, FabuDetail.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("info", item);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        refreshView = (XRefreshView) findViewById(R.id.custom_view);

        refreshView.setPullLoadEnable(true);
        // 设置刷新完成以后，headerview固定的时间
        refreshView.setPinnedTime(500);
        refreshView.setAutoLoadMore(false);
        refreshView.setMoveForHorizontal(true);
        refreshView.setScrollBackDuration(300);

        //刷新监听事件的处理
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {
                // A pull-down restarts at offset 0, which makes the reply go out as message 1 and
                // replace the list.
                offset = 0 ;
                pageSize = 20;
                requestList();
            }

            @Override
            public void onLoadMore(boolean isSilence) {
                // Moves 20 past the last page; the nonzero offset makes the reply go out as
                // message 2 and be appended.
                offset = offset + 20 ;
                requestList();
            }

        });
        // A tap on the refresh container also closes an open swipe row.
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("----","----click222");
                SwipeManager.getInstance().closeOpened();
            }
        });
        // First request when the screen is built; pageSize becomes 20 here before anything is
        // sent.
        offset = 0 ;
        pageSize = 20;
        requestList();
    }

    //请求我的发布列表数据
    public final void requestList() {
        try {

            // Builds the body from the fields, e.g. {"limit":20,"offset":0,"ismy":"yes"} on the
            // first load.
            JSONStringer mJson2 = new JSONStringer();
            mJson2.object();
            mJson2.key("limit").value(pageSize);
            mJson2.key("offset").value(offset);
            mJson2.key("ismy").value("yes");
            mJson2.endObject();
            Log.i("mJson2.toString()",mJson2.toString());
            // offset is copied because a later pull can change the field before this reply
            // arrives; the copy chooses between message 1 and message 2.
            final int requestOffset = offset;
            post(mJson2.toString(), "fabu/getlist", new ResponseCallback() {
                @Override
                public void onResponse(final String response) {
                    // The loading dialog is closed first, so it also closes when the reply cannot
                    // be parsed.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    Log.i("response",response);

                    JSONArray jsonArray = null;
                    try {
                        // A new list, so a page still queued in an earlier message stays whole. If
                        // the reply is not an array, the shown list stays and the refresh view stops.
                        tempList = new ArrayList<HashMap<String,Object>>();
                        // The whole reply must be a JSON array; an object or other text throws
                        // JSONException and takes the catch path.
                        jsonArray = new JSONArray(response);

                        tempList = JsonUtils.toMapList(jsonArray);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        refreshView.stopRefresh();
                        refreshView.stopLoadMore();
                        return;
                    }

                    // The flag is raised just before the message so the handler applies this page.
                    // offset is the one sent with the request, and the page goes with the message.
                    setLoadReady(true);
                    // Offset 0 becomes message 1 (replace), and any other offset becomes message 2
                    // (append).
                    if(requestOffset == 0)
                        handler.obtainMessage(1, tempList).sendToTarget();
                    else
                        handler.obtainMessage(2, tempList).sendToTarget();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
    }


    /**
     * Static, so one count is shared by every instance of this activity. The reply callback raises
     * it and the handler lowers it.
     */
    public static int loadReady = 0;
    public static boolean isloadReady(){
        return loadReady > 0;
    }
    /** true counts one more response waiting to be handled, false one handled. */
    public static boolean setLoadReady(boolean a){
        // Never drops below zero: a false at 0 stays 0, and a true at 1 gives 2. Returns whether
        // any reply is still counted as pending.
        loadReady = Math.max(0, loadReady + (a ? 1 : -1));
        return isloadReady();
    }

    //用于处理分线程传递过来的消息
    public final FabuHandler handler = new FabuHandler(this);

    public static class FabuHandler extends Handler {

        /**
         * Weak, so a pending message does not hold a finished activity; the message is ignored
         * once the activity is gone.
         */
        public final WeakReference<MyFabu> activityRef;

        public FabuHandler(MyFabu storeListActivity) {
            activityRef = new WeakReference<MyFabu>(storeListActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            MyFabu storeListActivity = activityRef.get();
            if (storeListActivity != null) {
                // A message is applied only while loadReady counts a reply, and one is taken away
                // after. Of two replies queued together, both are applied.
                storeListActivity.handleResult(msg, isloadReady());
                setLoadReady(false);
            }
        }
    }

    // 子线程请求数据后，执行该方法处理数据
    public void handleResult(final Message msg, final boolean isopen) {
        // Reads the page carried by the message, since the field may already have been replaced by
        // a newer reply.
        tempList = (ArrayList<HashMap<String,Object>>) msg.obj;
        // Message 1 clears the rows and copies the page in; the page list is emptied only after
        // its items are copied.
        if (msg.what == 1 && isopen) {
            dataList.clear();
            dataList.addAll(tempList);

            adapter.setData(dataList);
            adapter.notifyDataSetChanged();
            tempList.clear();
            refreshView.stopRefresh();
        }else if (msg.what == 2 && isopen ) {
            if(tempList.size()!=0){
                dataList.addAll(tempList);
                tempList.clear();
            }
            adapter.setData(dataList);
            adapter.notifyDataSetChanged();
            refreshView.stopLoadMore();
        }
        Log.i("----","----dataList333==" + dataList.toString());
    }


    //自定义发布list的Adapter类
    public class FabuAdapter extends BaseAdapter {
        public Context context;
        /**
         * Set to dataList by handleResult; while it is still null, getCount reports no rows.
         */
        public ArrayList<HashMap<String,Object>> data;

        public FabuAdapter(Context context){
            this.context = context;
        }
        public void setData(ArrayList<HashMap<String,Object>> ld){
            data = ld;
        }

        @Override
        public int getCount() {
            if(data==null) return 0;
            return data.size();
        }

        @Override
        public Object getItem(int pos) {
            return data.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // A recycled row is passed in when one has scrolled away; a new one is inflated only
            // when convertView is null.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.index_tuan, null);
            }
            final HashMap item = data.get(pos);
            TextView title = (TextView) convertView.findViewById(R.id.planname);

            ImageView pic = (ImageView) convertView.findViewById(R.id.home_pic);
            ImageView md1 = (ImageView) convertView.findViewById(R.id.home_midpic1);
            ImageView md2 = (ImageView) convertView.findViewById(R.id.home_midpic2);

            TextView date = (TextView) convertView.findViewById(R.id.add_time);
            // A reused row drops the images of the post it showed before.
            pic.setImageDrawable(null);
            md1.setImageDrawable(null);
            md2.setImageDrawable(null);

            // Every title gets the "[热门]" tag. A missing title or tdate is null in the map, which
            // string concatenation shows as "null".
            title.setText("[热门]" + item.get("title"));
            date.setText(""+item.get("tdate"));

            // The pipe is escaped because split takes a regular expression. "a|b|c" fills all
            // three images, and "a|b" leaves md2 empty. "a|" splits to ["a"], since trailing empty
            // strings are dropped, so only pic loads.
            if(item.get("images").toString().contains("|")) {
                String[] imgs = item.get("images").toString().split("\\|");

                RequestBuilder<Drawable> picRequest = Glide.with(MyFabu.this.context).load(imgs[0]);
                // The first image is requested at 800x600 and the second and third at 400x300.
                picRequest.override(800,600);
                picRequest.into(pic);

                if(imgs.length > 1){
                    RequestBuilder<Drawable> midPic1Request = Glide.with(MyFabu.this.context).load(imgs[1]);
                    midPic1Request.override(400,300);

                    midPic1Request.into(md1);
                }
                if(imgs.length > 2){
                    RequestBuilder<Drawable> midPic2Request = Glide.with(MyFabu.this.context).load(imgs[2]);
                    midPic2Request.override(400,300);
                    midPic2Request.into(md2);
                }

            }else if(!item.get("images").toString().equals("")) {
                RequestBuilder<Drawable> picRequest = Glide.with(MyFabu.this.context).load(item.get("images").toString());
                picRequest.into(pic);
            }
            // The row's position is stored as its tag and rewritten on each bind, because rows are
            // reused for other positions.
            convertView.setTag(pos);

            return convertView;
        }
    }
}
