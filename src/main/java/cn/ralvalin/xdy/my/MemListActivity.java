/*
 * Shows a paged list of team members under two tabs, with a pull-down header that reloads and a
 * footer that loads more. A refresh, a load-more or a tab change first resets or advances offset
 * and then calls requestList. requestList posts a JSON query. Its reply callback fills two
 * counters and hands the page to the handler as message 1 (replace) or message 2 (append). The
 * handler passes the page to handleResult only while the static loadReady counter shows a pending
 * reply, and handleResult copies the page into dataList, which the adapter displays. A drag on the
 * list or a tap on the refresh view closes any open swipe row.
 */
package cn.ralvalin.xdy.my;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import app.lib.core.widget.swipe.SwipeManager;

import app.lib.core.util.JsonUtils;

import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.tools.ConnectionManager;
import cn.ralvalin.xdy.tools.RoundedImageView;
import cn.ralvalin.xdy.widget.MyListView;

import com.andview.refreshview.XRefreshView;

import lib.net.http.request.callback.ResponseCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * post, loadingDialog and mContext are not declared here and come through the ConnectionManager
 * superclass chain.
 */
public class MemListActivity extends ConnectionManager {


    public Context context;
    public MemberAdapter adapter;
    public XRefreshView refreshView;
    public MyListView listView;
    public TextView tabOne;
    public TextView tabTwo;
    /**
     * List type sent as stype. "sso1" is the first tab, which is selected at start, and each tab
     * click overwrites it; a reply whose stype no longer matches it is dropped.
     */
    public String type = "sso1";
    /**
     * Sent as limit. The 10 here never goes out, because the first request, and every reset after
     * it, sets this to 20 first.
     */
    public int pageSize = 10;
    /**
     * Offset sent with the next request: 0 for a fresh list, raised by 20 per load-more, so the
     * second load-more after a refresh sends 40.
     */
    public int offset = 0;
    /**
     * The rows on screen. Only handleResult changes it, and the adapter holds this same list, so a
     * change shows after notifyDataSetChanged.
     */
    public ArrayList<HashMap<String,Object>> dataList = new ArrayList<HashMap<String,Object>>();
    /**
     * Page parsed from the latest reply. Its reference travels in the handler message, and
     * handleResult reassigns the field from the message before using it.
     */
    public ArrayList<HashMap<String,Object>> tempList = new ArrayList<HashMap<String,Object>>();

    private HashMap<String, Boolean> mapCheck = new HashMap<String,Boolean>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listmem_activity);
        context = MemListActivity.this;
        Intent intent1 = getIntent();
        if(!intent1.equals(null)){
            Bundle bundle = intent1.getExtras();
            if(bundle!=null && bundle.containsKey("info")){
                //获取传递的参数
                //(xx)是获取传递的参数，转换为自己的类型
                HashMap itemss = (HashMap<String,Object>)bundle.getSerializable("info");

            }
        }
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
        tvTitle.setText("我的团队");
        Button btn_back = (Button) findViewById(R.id.backbnt);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The adapter starts with no data, so getCount is 0 and the list is empty until the first
        // page is handled.
        listView = (MyListView) findViewById(R.id.listView);
        adapter = new MemberAdapter(context);

        listView.setDivider(null);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener(){
            public void onScroll(AbsListView absListView, int i, int j, int k){

            }
            public void onScrollStateChanged(AbsListView view, int scrollState){
                // Only the start of a drag closes the opened row. It then falls through to the shared
                // break, and fling and idle do nothing.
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
        refreshView = (XRefreshView) findViewById(R.id.custom_view);

        // Enables the footer whose pull calls onLoadMore; with auto load-more off below, the next
        // page is fetched on the user's pull rather than on reaching the end.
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
                // A pull-down starts again at the first page: offset 0 makes the reply go out as
                // message 1, which replaces dataList.
                offset = 0 ;
                pageSize = 20;
                requestList(type);
            }

            @Override
            public void onLoadMore(boolean isSilence) {
                // Advances by 20, the page size set before the first request; because the offset
                // is not 0, the reply goes out as message 2 and is appended.
                offset = offset + 20 ;
                requestList(type);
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

        // First load when the screen is built, for the default tab "sso1".
        offset = 0 ;
        pageSize = 20;
        requestList(type);

        tabOne = (TextView) findViewById(R.id.tabOne);
        tabTwo = (TextView) findViewById(R.id.tabTwo);


        //设置tab按钮点击事件
        tabOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching tab empties the view at once: setData(null) makes getCount return 0,
                // and setting the adapter again redraws the list before the new first page
                // arrives.
                type = "sso1";
                tabOne.setTextColor(Color.parseColor("#0d8028"));
                tabTwo.setTextColor(Color.parseColor("#999999"));

                adapter.setData(null);
                listView.setAdapter(adapter);
                offset = 0 ;
                pageSize = 20;
                requestList(type);

            }
        });
        tabTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same reset as the first tab, for the other list type; the colors of the two tabs
                // swap.
                type = "sso2";
                tabOne.setTextColor(Color.parseColor("#999999"));
                tabTwo.setTextColor(Color.parseColor("#0d8028"));

                adapter.setData(null);
                listView.setAdapter(adapter);

                offset = 0 ;
                pageSize = 20;
                requestList(type);
            }
        });
    }

    //请求团队列表数据
    public final void requestList(String stype) {
        try {

            // Builds the body from the current fields, e.g.
            // {"stype":"sso1","limit":20,"offset":40} on the second load-more of the first tab.
            JSONStringer mJson2 = new JSONStringer();
            mJson2.object();
            mJson2.key("stype").value(stype);
            mJson2.key("limit").value(pageSize);
            mJson2.key("offset").value(offset);
            mJson2.endObject();
            Log.i("mJson2.toString()",mJson2.toString());
            // offset is copied because a later refresh, load-more or tab click can change the
            // field before this reply arrives; the copy decides between message 1 and message 2.
            final int requestOffset = offset;
            post(mJson2.toString(), "user/getTuanList", new ResponseCallback() {
                @Override
                public void onResponse(final String response) {
                    // The loading dialog is closed before any other step, so it also closes for
                    // dropped and unparsable replies.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // A reply of the tab left before it arrived is not shown under the new tab.
                    if (!stype.equals(type)) {
                        refreshView.stopRefresh();
                        refreshView.stopLoadMore();
                        return;
                    }
                    Log.i("----response",response);

                    JSONObject reply = null;
                    try {
                        // A new list, so a page still queued in an earlier message stays whole. If
                        // parsing fails below, the shown rows stay and the refresh view stops.
                        tempList = new ArrayList<HashMap<String,Object>>();
                        reply = new JSONObject(response);

                        // getString and getJSONArray throw JSONException when a key is missing, so
                        // a reply lacking num_tuan, num_active or list takes the catch path and
                        // shows no counters.
                        final String numTuan = reply.getString("num_tuan");
                        final String numActive = reply.getString("num_active");
                        JSONArray members = reply.getJSONArray("list");
                        tempList = JsonUtils.toMapList(members);

                        // runOnUiThread runs the counter update on the UI thread, where the two
                        // TextViews may be changed.
                        MemListActivity.this.runOnUiThread(new Runnable() {

                            @Override

                            public void run() {

                                TextView tv_tuan = (TextView) findViewById(R.id.num_tuan);
                                TextView tv_active = (TextView) findViewById(R.id.num_active);

                                tv_tuan.setText(""+numTuan);
                                tv_active.setText(""+numActive);

                            }

                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        refreshView.stopRefresh();
                        refreshView.stopLoadMore();
                        return;
                    }

                    // The flag is raised just before the message so the handler applies this page.
                    // offset is the one sent with the request, and the page goes with the message.
                    setLoadReady(true);
                    // A request sent with offset 0 (first load, pull-down or tab change) becomes
                    // message 1. Any other offset becomes message 2.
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
     * Static, so one count is shared by every instance of this activity and lasts beyond any
     * single one. The reply callback raises it and the handler lowers it.
     */
    public static int loadReady = 0;
    /**
     * True while at least one reply has been counted and not yet handled.
     */
    public static boolean isloadReady(){
        return loadReady > 0;
    }
    /** true counts one more response waiting to be handled, false one handled. */
    public static boolean setLoadReady(boolean a){
        // Math.max keeps the count at zero or above: false at 0 leaves 0, and from 2 a true gives
        // 3, then a false gives 2. Returns whether a reply is still pending after the change.
        loadReady = Math.max(0, loadReady + (a ? 1 : -1));
        return isloadReady();
    }

    //用于处理分线程传递过来的消息
    public final MemberHandler handler = new MemberHandler(this);

    public static class MemberHandler extends Handler {

        /**
         * Weak, so a queued message does not keep a finished activity in memory; a message whose
         * activity is gone is skipped.
         */
        public final WeakReference<MemListActivity> activityRef;

        public MemberHandler(MemListActivity planlistActivity) {
            activityRef = new WeakReference<MemListActivity>(planlistActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            MemListActivity planlistActivity = activityRef.get();
            if (planlistActivity != null) {
                // Each message is applied only while loadReady counts a reply, and one is taken
                // away right after. If two replies queue before either is handled, both are applied.
                planlistActivity.handleResult(msg, isloadReady());
                setLoadReady(false);
            }
        }
    }

    // 子线程请求数据后，执行该方法处理数据
    public void handleResult(final Message msg, final boolean isopen) {
        // The page comes from the message, not the field, because the field may already hold a
        // newer reply's page.
        tempList = (ArrayList<HashMap<String,Object>>) msg.obj;
        // Message 1 replaces every row: with 40 rows shown, a 20-row first page leaves 20. The
        // page list is emptied only after addAll has copied its items, so the shown rows keep
        // them.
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


    //自定义成员list的Adapter类
    public class MemberAdapter extends BaseAdapter {
        /**
         * Set to dataList by handleResult and to null by a tab switch; null counts as no rows in
         * getCount.
         */
        public ArrayList<HashMap<String,Object>> data;
        public Context context;

        public MemberAdapter(Context context){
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
            // convertView is a row recycled from one that scrolled away; a new row is inflated
            // only when none is passed.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.mem_item, null);
            }
            final HashMap item = data.get(pos);
            TextView title = (TextView) convertView.findViewById(R.id.member_title);

            TextView date = (TextView) convertView.findViewById(R.id.reg_time);
            TextView level = (TextView) convertView.findViewById(R.id.level);
            RoundedImageView face = (RoundedImageView) convertView.findViewById(R.id.userface);
            // A reused row drops the avatar of the member it showed before.
            face.setImageDrawable(null);

            // The avatar is loaded only when the avator value is longer than 8 characters; an
            // empty or shorter value leaves the picture cleared.
            if (!item.get("avator").toString().equals("")&& item.get("avator").toString().length()>8) {
                RequestBuilder<Drawable> avatarRequest = Glide.with(MemListActivity.this.mContext).load(item.get("avator").toString());
                avatarRequest.placeholder(R.mipmap.userface_default);
                avatarRequest.into(face);
            }
            title.setText("" + item.get("nickname").toString());
            // Fields come straight from the member map: the registration time gets a label, and
            // the level gets a "Lv" prefix, so level 3 shows Lv3.
            date.setText("注册时间:" + item.get("reg_time").toString());
            level.setText("Lv"+item.get("level").toString());

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            return convertView;
        }
    }
}
