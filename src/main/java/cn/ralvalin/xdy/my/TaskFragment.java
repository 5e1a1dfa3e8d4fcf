/*
 * Lazily loads a task list and a prize list from "task/getinfo" into two list views each time the
 * fragment resumes. onAttach stores the context that initView uses to build the two TaskAdapters.
 * fetchTasks posts limit and offset through the shared static connection. The reply sets
 * fetchedList and fetchedPrizeList, sets the static needReload flag and sends an empty message to
 * the handler. The handler then calls handleResult, which fills the adapters: message 1 replaces
 * the task rows and sets the prize rows, and message 2 appends pendingList to the task rows.
 */
package cn.ralvalin.xdy.my;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvalin.xdy.R;

import common.app.base.util.UserSessionHelper;

import common.app.base.util.ToastUtil;

import app.lib.core.util.JsonUtils;

import cn.ralvalin.xdy.Fragment.AbstractSimpleLazyLifeCycleFragment;
import cn.ralvalin.xdy.tools.ConnectionManager;
import cn.ralvalin.xdy.widget.MyListView;

import lib.net.http.request.callback.ResponseCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class TaskFragment  extends AbstractSimpleLazyLifeCycleFragment {
    public final FragmentHandler handler;
    /**
     * Holds the fragment weakly, so a queued message does not keep a destroyed fragment alive.
     */
    public static class FragmentHandler extends Handler {
        public final WeakReference<TaskFragment> fragmentRef;
        public FragmentHandler(TaskFragment fragment) { this.fragmentRef = new WeakReference<>(fragment); }
        @Override public void handleMessage(Message msg) {
            TaskFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    case 1:
                    case 2:
                        // Messages 1 and 2 are handled only while needReload is true, and the flag
                        // is then cleared, so a second message without a new reply is ignored.
                        fragment.handleResult(msg, isNeedReload());
                        setNeedReload(false);
                        break;

                }

            }
        }
    }
    /**
     * A single boolean shared by every TaskFragment instance; unlike a counter, several replies
     * before handling still leave it just true.
     */
    public static boolean needReload = true;
    public TaskFragment() {
        this.handler = new FragmentHandler(this);
    }



    public TaskAdapter taskAdapter;
    public MyListView taskListView;
    public MyListView prizeListView;

    public TaskAdapter prizeAdapter;

    /**
     * initView and onFragmentResume overwrite this default of 10 with 20.
     */
    public int limit = 10;
    public int offset = 0;
    public ArrayList<HashMap<String, Object>> displayList = new ArrayList<HashMap<String, Object>>();
    public ArrayList<HashMap<String, Object>> pendingList = new ArrayList<HashMap<String, Object>>();
    /**
     * Static, so every TaskFragment instance sends through one ConnectionManager.
     */
    public static ConnectionManager connection = new ConnectionManager();
    public Context context;


    /**
     * Replaced by each successful reply and read by handleResult for message 1.
     */
    public ArrayList<HashMap<String, Object>> fetchedList = new ArrayList<>();
    public ArrayList<HashMap<String, Object>> fetchedPrizeList = new ArrayList<>();


    public static boolean isNeedReload() { return needReload; }
    /**
     * Returns the value it was given, not the previous one.
     */
    public static boolean setNeedReload(boolean needRefresh) {
        TaskFragment.needReload = needRefresh;
        return needRefresh;
    }
    public static FragmentHandler getHandler(TaskFragment fragment) { return fragment.handler; }

    public static TaskFragment newInstance(int index) {
        Bundle args = new Bundle();
        // The index is stored in the arguments bundle under the key "index".
        args.putInt("index", index);
        TaskFragment fragment = new TaskFragment();
        fragment.setArguments(args);
        return fragment;
    }




    @Override
    public int getLayoutId() { return R.layout.fragement_task; }
    @Override public void initView(View root) {

        taskListView = root.findViewById(R.id.listView);
        // context is the one stored in onAttach, so the adapters need onAttach to have run
        // already.
        taskAdapter=new TaskAdapter(context);
        taskListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                Log.i("----","---:1111");

                // Both lists answer a click with the same toast, whatever row was clicked.
                ToastUtil.show(getContext(),"视频待接入",2);

            }
        });

        taskListView.setDivider(null);
        taskListView.setAdapter(taskAdapter);

        prizeListView = root.findViewById(R.id.listView2);
        prizeAdapter=new TaskAdapter(context);
        prizeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                Log.i("----","---:1111");

                ToastUtil.show(getContext(),"视频待接入",2);

            }
        });

        prizeListView.setDivider(null);
        prizeListView.setAdapter(prizeAdapter);
        // Paging starts at offset 0 with 20 rows, so the first reply goes out as message 1.
        this.offset = 0;
        this.limit = 20;
        Log.i("----","---2");
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();


        // Every resume restarts at offset 0, so the reply replaces the task rows instead of
        // appending.
        this.offset = 0;
        this.limit = 20;

        this.fetchTasks();

    }

    public class TaskAdapter extends BaseAdapter {

        public ArrayList<HashMap<String, Object>> data;
        public Context context;
        public LayoutInflater inflater;

        public TaskAdapter(Context context) {
            this.context = context;
            // The inflater comes from the system service of the context passed in, which is the
            // fragment's stored context.
            this.inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        public void setData(ArrayList<HashMap<String,Object>> _data){
            this.data = _data;
        }
        @Override
        public int getCount() {
            // With no data set yet, the list shows zero rows instead of reading a null list.
            return this.data != null? this.data.size():0;
        }
        @Override
        public Object getItem(int position) {
            return this.data.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HashMap<String, Object> one = this.data.get(position);
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.item_tasklist, null);
            }
             ImageView cnt = (ImageView)convertView.findViewById(R.id.pic);
             TextView name = (TextView)convertView.findViewById(R.id.name);
             TextView prize = (TextView)convertView.findViewById(R.id.prize);
             Button btn = (Button)convertView.findViewById(R.id.btn);

            // unit is read but not shown in the row.
            String unit = "" + one.get("unit");
            String status = "" + one.get("status");
            // Concatenating with "" turns a missing status into "null", which falls to the last
            // branch. "get" shows the claim button, "go" shows the not-finished button, and
            // anything else shows the claimed button.
            if(status.equals("get")){
                btn.setText("领取");
                btn.setBackgroundResource(R.mipmap.btn_submit);
            }else if(status.equals("go")){
                btn.setText("未完成");
                btn.setBackgroundResource(R.mipmap.btn_tasklist_nofinish);
            }else{
                btn.setText("已领取");
                btn.setBackgroundResource(R.mipmap.btn_tasklist_done);
            }

            name.setText(""+one.get("name"));
            // A prize of 5 is shown as "+5水滴".
            prize.setText("+"+one.get("prize")+"水滴");


            // The row view is tagged with its position, so a reused view always carries the row it
            // shows now.
            convertView.setTag(position);

            return convertView;

        }
    }


    public void handleResult(Message msg, boolean needLoad) {
        // Message 1 replaces the task rows with fetchedList and hands fetchedPrizeList to the
        // prize adapter as it is.
        if (msg.what == 1  && needLoad) {
            displayList.clear();
            displayList.addAll(fetchedList);
            this.taskAdapter.setData(displayList);
            this.taskAdapter.notifyDataSetChanged();

            this.prizeAdapter.setData(fetchedPrizeList);
            this.prizeAdapter.notifyDataSetChanged();
            Log.i("----dataList:",displayList.toString());

            pendingList.clear();
        } else if (msg.what == 2 && needLoad) {
            // Message 2 appends whatever pendingList holds and then empties it; the prize list is
            // left as it is.
            if (pendingList.size() != 0) {
                displayList.addAll(pendingList);
                pendingList.clear();
            }
            this.taskAdapter.setData(displayList);
            this.taskAdapter.notifyDataSetChanged();

        }
    }

    /**
     * With the values set in onFragmentResume, the body is {"limit":20,"offset":0}.
     */
    public final void fetchTasks() {

        JSONStringer mJson2 = null;
        try {
            mJson2 = new JSONStringer();
            mJson2.object();
            mJson2.key("limit").value(limit);
            mJson2.key("offset").value(offset);
            mJson2.endObject();

            Log.e("----mJson2.toString()", mJson2.toString());
            connection.post(mJson2.toString(), "task/getinfo", new ResponseCallback() {
                @Override
                public void onResponse(final String response) {
                    try {
                        // The task rows come from the "list" array and the prize rows from
                        // "list2". A parse error is only logged: the previous lists stay, and the
                        // message below is still sent.
                        JSONObject jo2 = new JSONObject(response);
                        fetchedList= JsonUtils.toMapList(jo2.getJSONArray("list")) ;
                        fetchedPrizeList= JsonUtils.toMapList(jo2.getJSONArray("list2"));

                    } catch (Exception e) {
                        Log.e("getAll", e.toString());
                    }

                    setNeedReload(true);
                    // offset is read when the reply arrives, not when the request was sent, and it
                    // decides between message 1 and message 2.
                    if(offset==0){
                        getHandler(TaskFragment.this).sendEmptyMessage(1);
                    }else{
                        getHandler(TaskFragment.this).sendEmptyMessage(2);
                    }

                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the context for initView and the adapters, which are built after attachment.
        this.context= context;
        UserSessionHelper.get(context);
    }

}
