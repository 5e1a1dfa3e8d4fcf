/*
 * Shows a grid of red envelopes loaded from hb/gethblist. Tapping a claimable one posts its id to
 * hb/gethb, and unless the reply's success is "no", the grid reloads. fetchHbList posts limit and
 * offset, parses the reply into a list of maps and sends it to HbHandler as message 0;
 * handleHbResult copies that list into hbList, which HbAdapter renders. The static replaceData
 * flag is set true before each send and false after each handled message. handleListResult,
 * reached by messages 1 and 2, acts only while the flag is true. loadingDialog, pendingList,
 * itemList, context, post, pageSize and offset are inherited from ConnectionManager.
 */
package cn.ralvalin.xdy.home;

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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import common.app.base.LoadingDialog;
import app.lib.core.adapter.OrderAdapter;
import app.lib.core.util.JsonUtils;
import common.app.base.util.ToastUtil;

import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.tools.ConnectionManager;

import com.andview.refreshview.XRefreshView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import lib.net.http.request.callback.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class HbListActivity extends ConnectionManager {
    //加载列表刷新框
    public XRefreshView refreshView;

    //订单适配器
    public OrderAdapter listAdapter;

    public HbAdapter gridAdapter;

    public GridView gridView;

    /**
     * Rows the grid shows. After the first reply gridAdapter holds this same list, so item clicks
     * index it directly.
     */
    public ArrayList<HashMap<String, Object>> hbList = new ArrayList<>();

    /**
     * Holds "index" or "record". In "record" the back button switches back to the index layout
     * instead of closing the activity.
     */
    private String viewMode = "index";

    private LinearLayout indexLayout;

    private LinearLayout recordLayout;

    /**
     * Static, so it is shared by every instance. Each send sets it true and each handled message
     * sets it false, so if two sends happen before either is handled, the second message reads
     * false.
     */
    private static boolean replaceData = true;

    /**
     * Holds the activity only weakly, so a pending message does not keep a finished activity
     * alive.
     */
    private final HbHandler handler = new HbHandler(this);

    private static class HbHandler extends Handler {
        private final WeakReference<HbListActivity> activityRef;

        HbHandler(HbListActivity activity) {
            activityRef = new WeakReference<HbListActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            HbListActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Message 0 carries the grid list, and 1 and 2 go to handleListResult. Any other what
            // returns before the flag is reset.
            switch (message.what) {
                case 0:
                    activity.handleHbResult(message, isReplaceData());
                    break;
                case 1:
                case 2:
                    activity.handleListResult(message, isReplaceData());
                    break;
                default:
                    return;
            }
            setReplaceData(false);
        }
    }

    private static String getViewMode(HbListActivity activity) {
        return activity.viewMode;
    }

    private static String setViewMode(HbListActivity activity, String mode) {
        activity.viewMode = mode;
        return mode;
    }

    private static LinearLayout getIndexLayout(HbListActivity activity) {
        return activity.indexLayout;
    }

    private static boolean isReplaceData() {
        return replaceData;
    }

    private static boolean setReplaceData(boolean replace) {
        replaceData = replace;
        return replace;
    }

    private static HbHandler getHandler(HbListActivity activity) {
        return activity.handler;
    }

    private static LinearLayout getRecordLayout(HbListActivity activity) {
        return activity.recordLayout;
    }

    /**
     * These six getters all return the same loadingDialog field, read at call time. The callbacks
     * therefore act on whichever dialog is current when the reply arrives.
     */
    private static LoadingDialog getDialogForNullCheck(HbListActivity activity) {
        return activity.loadingDialog;
    }

    private static LoadingDialog getDialogForShowing(HbListActivity activity) {
        return activity.loadingDialog;
    }

    private static LoadingDialog getDialogToDismiss(HbListActivity activity) {
        return activity.loadingDialog;
    }

    /**
     * Called from claimHongbao's callback to refresh the grid after a successful claim.
     */
    private static void reloadHbList(HbListActivity activity) {
        activity.fetchHbList();
    }

    private static LoadingDialog getDialogForNullCheckAfterLoad(HbListActivity activity) {
        return activity.loadingDialog;
    }

    private static LoadingDialog getDialogForShowingAfterLoad(HbListActivity activity) {
        return activity.loadingDialog;
    }

    private static LoadingDialog getDialogToDismissAfterLoad(HbListActivity activity) {
        return activity.loadingDialog;
    }

    /**
     * Does not read msg.obj. It moves the inherited pendingList into itemList and listAdapter,
     * replacing for what 1 and appending for what 2, and only while shouldReplace is true.
     */
    private void handleListResult(Message msg, boolean shouldReplace) {

        // 数据的加载
        if (msg.what == 1 && shouldReplace) {
            itemList.clear();
            itemList.addAll(pendingList);
            listAdapter.setOrders(itemList);
            listAdapter.notifyDataSetChanged();
            // Cleared after copying, so the same rows are not appended again by a later message 2.
            pendingList.clear();

            // Checked for null before isShowing, since no dialog may have been created yet.
            if (loadingDialog != null) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }

            refreshView.stopRefresh();
        } else if (msg.what == 2 && shouldReplace) {
            // An empty page leaves itemList unchanged, but the adapter is still refreshed and the
            // spinner stopped.
            if (pendingList.size() != 0) {
                itemList.addAll(pendingList);
                pendingList.clear();
            }
            listAdapter.setOrders(itemList);
            listAdapter.notifyDataSetChanged();

            if (loadingDialog != null) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }

            refreshView.stopLoadMore();
        }

    }

    /**
     * Always replaces the grid whatever the flag says with the list in msg.obj, then empties it so
     * it is not reused.
     */
    private void handleHbResult(Message msg, boolean shouldReplace) {
        // Reassigns the inherited pendingList to the message's list. The clear below empties that
        // same list object, which leaves the rows already copied into hbList intact.
        pendingList = (ArrayList<HashMap<String, Object>>) msg.obj;
        hbList.clear();
        hbList.addAll(pendingList);

        gridAdapter.setItems(hbList);
        gridAdapter.notifyDataSetChanged();
        pendingList.clear();

        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    //领取红包
    public void claimHongbao(String hbId) {
        // Shows the loading dialog before posting; the reply callback dismisses it.
        loadingDialog = LoadingDialog.show(context,
                "", true, true, null);

        JSONStringer json = null;
        try {
            json = new JSONStringer();
            json.object();
            // The body is {"tid": hbId}; for example, a cell whose id is "15" sends {"tid":"15"}.
            json.key("tid").value(hbId);
            json.endObject();

            Log.i("mmm", "mmm:" + json.toString());
            post(json.toString(), "hb/gethb", new ResponseCallback() {
                @Override
                public void onResponse(String bd) {
                    Log.i("gethb", bd);
                    // Dismissed before parsing, so the dialog closes even when the reply is not
                    // valid JSON.
                    if (getDialogForNullCheck(HbListActivity.this) != null) {
                        if (getDialogForShowing(HbListActivity.this).isShowing()) {
                            getDialogToDismiss(HbListActivity.this).dismiss();
                        }
                    }
                    try {
                        JSONObject result = new JSONObject(bd);
                        // getString throws when "success" or "str" is absent. The catch below only
                        // logs, so then no toast is shown and no reload happens.
                        String success = result.getString("success");
                        if (success != null) {
                            ToastUtil.show(HbListActivity.this, result.getString("str"), 2);
                            // Any success value other than "no" counts as claimed and reloads the
                            // grid. "no" only shows the server's str text.
                            if (!success.equals("no")) {
                                reloadHbList(HbListActivity.this);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("getAll", e.toString());
                    }
                }
            });

        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (Exception e) {

        }
    }


    //加载我的红包列表
    private void fetchHbList() {
        // Posts {"limit":pageSize,"offset":offset} using the inherited paging fields. This class
        // never changes them, so each call asks for the same page.
        JSONStringer json = null;
        try {
            json = new JSONStringer();
            json.object();
            json.key("limit").value(pageSize);
            json.key("offset").value(offset);
            json.endObject();
            Log.e("mJson2.toString()", json.toString());
            post(json.toString(), "hb/gethblist", new ResponseCallback() {
                @Override
                public void onResponse(String bd) {
                    Log.e("response", bd);
                    if (getDialogForNullCheckAfterLoad(HbListActivity.this) != null) {
                        if (getDialogForShowingAfterLoad(HbListActivity.this).isShowing()) {
                            getDialogToDismissAfterLoad(HbListActivity.this).dismiss();
                        }
                    }
                    try {
                        // On a parse failure the grid stays as it is. Each reply's list goes
                        // with its own message, so a second reply cannot empty the first one's.
                        pendingList = new ArrayList<HashMap<String, Object>>();
                        JSONArray jsonArray = new JSONArray(bd);
                        pendingList = JsonUtils.toMapList(jsonArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    // Set just before sending, so the handler reads true for this message.
                    setReplaceData(true);
                    // Message 0 always reaches handleHbResult, which replaces the whole grid.
                    getHandler(HbListActivity.this).obtainMessage(0, pendingList).sendToTarget();
                }
            });
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (Exception e) {

        }
    }

    /**
     * Every view is looked up by id in the activity's layout, so this must run after
     * setContentView.
     */
    private void initViews() {
        indexLayout = (LinearLayout) findViewById(R.id.index_layout);
        recordLayout = (LinearLayout) findViewById(R.id.record_layout);

        TextView titleView = (TextView) findViewById(R.id.title_text_view);
        titleView.setText("红包雨");

        Button backButton = (Button) findViewById(R.id.back_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getViewMode(HbListActivity.this).equals("record")) {
                    getIndexLayout(HbListActivity.this).setVisibility(View.VISIBLE);
                    getRecordLayout(HbListActivity.this).setVisibility(View.INVISIBLE);
                    setViewMode(HbListActivity.this, "index");
                } else {
                    finish();
                }
            }
        });

        gridView = (GridView) findViewById(R.id.grid_view);

        // The adapter inflates through this activity's LayoutInflater.
        gridAdapter = new HbAdapter(HbListActivity.this);
        gridView.setAdapter(gridAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                // hbList is the list the adapter shows, so position maps straight to a row.
                HashMap<String, Object> hashMap = hbList.get(position);

                Log.e("info.toString()", hashMap.toString());

                // Only "can" cells post a claim. A cell without is_can throws NullPointerException
                // here.
                if (hashMap.get("is_can").toString().equals("can")) {
                    claimHongbao(hashMap.get("id").toString());
                    Log.e("info.toString()", "-------------v");
                }

            }
        });


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: setContentView comes before initViews looks up views, and gridAdapter
        // must exist before fetchHbList's reply reaches handleHbResult.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hb_list);
        initViews();
        fetchHbList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public class HbAdapter extends BaseAdapter {

        LayoutInflater inflater;

        /**
         * Starts as an empty list rather than null, so the grid shows zero cells until the first
         * reply.
         */
        private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

        public HbAdapter(Context context) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            // Returns the position boxed as an Integer, not the row map; row data is read from
            // hbList instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // The row is read before inflation. items is non-null whenever a position exists,
            // because getCount returns 0 for null.
            HashMap<String, Object> info = items.get(position);
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.hb_item, null);
            }

            ImageView hbImage = (ImageView) v.findViewById(R.id.hb_image);
            ImageView shapeImage = (ImageView) v.findViewById(R.id.shape_image);

            TextView titleView = (TextView) v.findViewById(R.id.title);
            TextView stateTextView = (TextView) v.findViewById(R.id.state_text_view);

            // Expected values are "have", "wait", "not" and "can". Each state sets its image, and
            // only "can" lifts the shade, so a reused convertView shows nothing of its last item.
            String isCan = info.get("is_can").toString();
            shapeImage.setVisibility(View.VISIBLE);


            // The default caption is the unlock hour; for example, hour 20 gives "20点解锁". Only
            // "have" replaces it, with "明日再来".
            stateTextView.setText(info.get("hour").toString() + "点解锁");
            if (isCan.equals("have")) {
                titleView.setText("已领取");
                hbImage.setImageResource(R.drawable.icon_hb_open);
                stateTextView.setText("明日再来");
            } else if (isCan.equals("wait")) {
                titleView.setText("等待中");
                hbImage.setImageResource(R.drawable.icon_hb);
            } else if (isCan.equals("not")) {
                titleView.setText("已过期");
                hbImage.setImageResource(R.drawable.icon_hb_open);
            } else if (isCan.equals("can")) {
                titleView.setText("点击领取");
                shapeImage.setVisibility(View.GONE);
                hbImage.setImageResource(R.drawable.icon_hb);
            }


            return v;
        }

    }

}
