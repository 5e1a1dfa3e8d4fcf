/*
 * Shows a pageable list fetched from the server, replacing it on pull-to-refresh and appending to
 * it on load-more. initViews wires the adapter and the refresh view, whose listeners set offset
 * and limit and then call requestList. The request callback parses the reply into tempList and
 * hands it to DongListHandler as message 1 for a request sent at offset 0, or message 2 otherwise.
 * The handler runs handleListResult, which copies the page into dataList, which the adapter holds
 * by reference, and ends the refresh or load-more state. tempList, dataList, limit, offset,
 * loadingDialog and post are inherited, not declared here.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.lib.core.user.AppState;

import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.tools.ConnectionManager;
import cn.ralvalin.xdy.widget.MyListView;

import com.andview.refreshview.XRefreshView;

import lib.net.http.request.callback.ResponseCallback;

import app.lib.core.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONStringer;

public class DongList extends ConnectionManager {
	public DongListAdapter adapter;
	public MyListView listView;

    /**
     * Static, so every DongList instance shares it. A response callback adds one and the
     * handler takes one away after each message, so each response is applied once.
     */
    public static int pendingResponses = 0;
    /**
     * Built with the activity and given no looper, so it delivers messages on the thread that
     * created the activity, which is where the list and views are changed.
     */
    public final DongListHandler handler = new DongListHandler(this);
    
    public XRefreshView refreshView;
    
    /**
     * Sent as the type field of every request; both refresh listeners pass it on unchanged.
     */
    public String queryType = "score"; // init query type

    /**
     * Holds the activity only weakly, so a message still queued after the activity is collected
     * finds null and is dropped.
     */
    public static class DongListHandler extends Handler {
        public final WeakReference<DongList> activityRef;
        public DongListHandler(DongList activity) {
        	activityRef = new WeakReference<DongList>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            DongList activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1:
                    case 2:
                        // The count is read before it is lowered. A message with no response
                        // behind it gets false and changes nothing.
                        activity.handleListResult(msg, pendingResponses > 0);
                        pendingResponses = Math.max(0, pendingResponses - 1);
                        break;
                }
            }
        }
    }

    /**
     * The page arrives as msg.obj and is stored back into tempList. Message 1 replaces dataList
     * and message 2 appends to it; either way the adapter is pointed at dataList again, redrawn,
     * and the loading dialog is closed if still showing.
     */
    public void handleListResult(Message msg, boolean isSuccess) {
        tempList = (ArrayList<HashMap<String, Object>>) msg.obj;
        if (msg.what == 1 && isSuccess) {
        	dataList.clear();
            dataList.addAll(tempList);
            adapter.setData(dataList);
            adapter.notifyDataSetChanged();
            // The rows were already copied into dataList, so only the page buffer is emptied.
            tempList.clear();

            if(loadingDialog != null){
                if(loadingDialog.isShowing()){
                	loadingDialog.dismiss();
                }
            }
            refreshView.stopRefresh();
        } else if (msg.what == 2 && isSuccess) {
            // An empty page leaves dataList as it was, but the adapter is still redrawn and the
            // load-more state is still ended.
            int tempSize = tempList.size();
            if (tempSize != 0) {
            	dataList.addAll(tempList);
            	tempList.clear();
            }
            adapter.setData(dataList);
            adapter.notifyDataSetChanged();
            
            if(loadingDialog != null){
                if(loadingDialog.isShowing()){
                	loadingDialog.dismiss();
                }
            }
            refreshView.stopLoadMore();
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dong_listview);
		initViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/** Requests one page of the list of the given type. */
	public final void requestList(final String queryType) {
		// For example, after one refresh and two load-mores the body is
		// {"type":"score","limit":20,"offset":40}.
		try {
			JSONStringer mJson2 = new JSONStringer();
			mJson2.object();
			mJson2.key("type").value(queryType);
			mJson2.key("limit").value(limit);
			mJson2.key("offset").value(offset);
			mJson2.endObject();
			Log.i("mJson2.toString()", mJson2.toString());

			// Captured now because a later refresh or load-more changes the shared offset before
			// this reply comes back.
			final int requestOffset = offset;
			post(mJson2.toString(),
					"user/getdonglist", new ResponseCallback() {
						public void onResponse(String result) {

							// Closed on every reply, before parsing, so a reply that fails to
							// parse does not leave it open.
							if (loadingDialog != null) {
								if (loadingDialog.isShowing()) {
									loadingDialog.dismiss();
								}
							}
							Log.i("response",result);
							try {
								if (!(AppState.getUserId().equals(null))) {
									try {
										// A new list, so a page still queued in an earlier message
										// stays whole. A reply that fails to parse keeps the shown
										// list.
										tempList = new ArrayList<HashMap<String, Object>>();
										// The reply must be a JSON array at top level; any other
										// text throws and takes the catch below.
										JSONArray newsBody = new JSONArray(result);
										tempList = JsonUtils.toMapList(newsBody);
									
									} catch (JSONException e) {
										e.printStackTrace();
										// Both states are stopped, whichever one started this
										// request; the return skips the counter and the message.
										refreshView.stopRefresh();
										refreshView.stopLoadMore();
										return;
									}
								}} catch (Exception e) {
								Log.e("getAll", e.toString());
							}
							// Raised before the message is sent, so the handler sees it above zero
							// when this message arrives.
							pendingResponses++;
							// offset 0 means a fresh load (message 1, replace). Any other offset
							// means a further page (message 2, append).
							// It is the offset the request was sent with; the page goes with it.
							if (requestOffset == 0) {
								handler.obtainMessage(1, tempList).sendToTarget();
							} else {
								handler.obtainMessage(2, tempList).sendToTarget();
							}
						}		

					});

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}

	}

	
	/**
	 * Must run after setContentView, since every view is looked up in that layout; it ends by
	 * loading the first page.
	 */
	public final void initViews() {
		LinearLayout indexLayout = (LinearLayout) findViewById(R.id.index_layout);
		LinearLayout recordLayout = (LinearLayout) findViewById(R.id.record_layout);
		TextView headTitle = (TextView) findViewById(R.id.head_title);
		headTitle.setText("动力明细");
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView = (MyListView) findViewById(R.id.pull_refresh_list);
		adapter = new DongListAdapter(this);
		listView.setDivider(null);
		listView.setAdapter(adapter);

		refreshView = (XRefreshView) findViewById(R.id.parent_scrollView);
		refreshView.setPullLoadEnable(true);
		refreshView.setPinnedTime(500);
		refreshView.setAutoLoadMore(false);
		refreshView.setMoveForHorizontal(true);
		refreshView.setScrollBackDuration(300);
		refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
			@Override
			public void onRefresh(boolean isMove) {
				// A refresh starts over at offset 0 with twenty rows, so its reply goes out as
				// message 1 and replaces the list.
				offset = 0;
				limit = 20;
				requestList(queryType);
			}

			@Override
			public void onLoadMore(boolean isMove) {

				// Each load-more moves on by a fixed 20 before asking, e.g. offset 20, then 40;
				// the reply goes out as message 2 and is appended.
				offset += 20;
				requestList(queryType);

			}
		});

		// The first load uses whatever offset and limit the inherited fields hold, with the
		// default type.
		requestList(queryType);
	}

	// Adapter
	public class DongListAdapter extends BaseAdapter {
		public LayoutInflater inflater;
		public Context ctx;
		/**
		 * After setData this is the same list object as dataList, so later changes to dataList
		 * show on the next notifyDataSetChanged.
		 */
		public ArrayList<HashMap<String, Object>> data;

		public DongListAdapter(Context con) {
			ctx = con;
			inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setData(ArrayList<HashMap<String, Object>> dt) {
			data = dt;
		}

		@Override
		public int getCount() {
			// Zero until setData has run.
			if (data != null)
				return data.size();
			else
				return 0;
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row map must hold status and num, and status must be numeric text, since both
			// are read with no null check; a missing reason, tdate or type shows as the text null.
			HashMap<String, Object> info = data.get(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_dong_list, null);
			}
			TextView reasonTv = (TextView) convertView
					.findViewById(R.id.title);
			TextView dateTv = (TextView) convertView.findViewById(R.id.info);
			TextView valueOfDytv = (TextView) convertView
					.findViewById(R.id.value_of_dy);

			int status = Integer.valueOf(info.get("status").toString());
			reasonTv.setText("" + info.get("reason"));
			dateTv.setText("" + info.get("tdate"));
			// type and num are joined with no separator, so "x" and 5 give "x5".
			valueOfDytv.setText("" + info.get("type")
					+ info.get("num").toString());

			convertView.setTag(position);
			return convertView;
		}

	}

}
