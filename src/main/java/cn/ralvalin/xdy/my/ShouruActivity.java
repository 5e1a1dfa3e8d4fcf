/*
 * Shows the user's wallet: the coin and score balances, plus a paged record list that a tab
 * switches between "score" and "gold". fetchList posts the sort type, limit and offset to
 * "user_getscorelist". The reply callback parses the page, drops it if the tab has changed since
 * the request, raises the static needReload count and sends the page to the handler. The handler
 * calls handleResult, which replaces the shown rows for offset 0 and appends them otherwise.
 * offset, limit, displayList, fetchedList and loadingDialog are inherited, and the refresh
 * listener and both tabs reset offset and limit before each load.
 */
package cn.ralvalin.xdy.my;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import common.app.base.LoadingDialog;

import cn.ralvalin.xdy.R;

import app.lib.core.user.AppState;
import app.lib.core.util.JsonUtils;

import app.lib.core.user.UserBean;

import app.lib.core.adapter.RecordAdapter;

import cn.ralvalin.xdy.tools.ConnectionManager;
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

public class ShouruActivity extends ConnectionManager {
	/**
	 * Built in the constructor, so messages from reply callbacks have a target before any request
	 * is sent.
	 */
	public final ActivityHandler handler;
	/**
	 * Holds the activity weakly so queued messages do not keep a finished activity alive. Messages
	 * 1 (first page) and 2 (next page) run only while needReload counts a response, and the count
	 * is then lowered. A repeated message without a new response is therefore ignored.
	 */
	public static class ActivityHandler extends Handler {
		public final WeakReference<ShouruActivity> activityRef;
		public ActivityHandler(ShouruActivity activity) { this.activityRef = new WeakReference<>(activity); }
		@Override public void handleMessage(Message msg) {
			ShouruActivity activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {
					case 1:
					case 2:
						// The flag is read before the count is lowered, so the message that
						// matches a raised count is the one that gets shown.
						activity.handleResult(msg, isNeedReload());
						setNeedReload(false);
						break;
				}
			}
		}
	}
	/**
	 * Static, so the count is shared by every ShouruActivity instance.
	 */
	public static int needReload = 0;
	/**
	 * The default "score" matches the scoreTab being the first tab; fetchList sends it as "type".
	 */
	public ShouruActivity() {
		this.sortType = "score";
		this.handler = new ActivityHandler(this);
	}
	public String sortType;
	public RecordAdapter adapter;
	public MyListView listView;
	public XRefreshView refreshView;
	
	public TextView scoreTab;
	public TextView goldTab;
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drawings);

		this.initViews();
	}

	@Override public void onDestroy() { super.onDestroy(); }
	@Override public void onResume() { super.onResume(); }

	public final void initViews() {
		LinearLayout layTop = (LinearLayout) this.findViewById(R.id.layTop);
		LinearLayout layTixian =  (LinearLayout) this.findViewById(R.id.layTixian);
		TextView tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		// The title, the dialog text and the button text are fixed strings in the code, not
		// resources.
		tvTitle.setText("我的钱包");
		Button btnBack = (Button) this.findViewById(R.id.btnLeftBack);
		btnBack.setVisibility(View.VISIBLE);

		TextView tvMsg = (TextView) this.findViewById(R.id.tvMsg);
		tvMsg.setText("收益说明");
		tvMsg.setVisibility(View.GONE);
		tvMsg.setClickable(true);
		tvMsg.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ShouruActivity.this);
				builder.setIcon(R.mipmap.logo);
				builder.setTitle("收益说明");
				builder.setMessage("1.您可以通过完成各种任务来获取动力值。\n" +
						"2.贡献值可在每天完成任务情况下释放出金币。\n" +
						"3.金币可兑换成金豆，金豆可参与每日分红、也可兑换提现。\n" +
						"4.我们应用先进的人工智能分析您的行为，如发现造假等违规操作，我们有权阻止您使用。");
				builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { ShouruActivity.this.finish(); }
		});

		TextView goldCount = (TextView)this.findViewById(R.id.goldCount);
		// Concatenating with "" turns the numeric balance into text for setText; goldCount and
		// goldCount2 show the same coin value.
		goldCount.setText(""+UserBean.instance.getCoins());

		TextView scoreCount = (TextView)this.findViewById(R.id.scoreCount);
		scoreCount.setText(""+UserBean.instance.getScore());

		TextView goldCount2 = (TextView)this.findViewById(R.id.goldCount2);
		goldCount2.setText(""+UserBean.instance.getCoins());

		View btn_tixian = this.findViewById(R.id.btn_tixian);
		btn_tixian.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(ShouruActivity.this,TixianActivity.class);
				ShouruActivity.this.startActivity(intent);

			}
		});

		// 列表控件初始化
		this.listView = (MyListView)this.findViewById(R.id.listView);
		adapter = new RecordAdapter(this);
		listView.setDivider(null);
		listView.setAdapter(adapter);
		
		this.refreshView = (XRefreshView) this.findViewById(R.id.custom_view);
		this.refreshView.setPullLoadEnable(true);
		this.refreshView.setPinnedTime(500);
		this.refreshView.setAutoLoadMore(false);
		this.refreshView.setMoveForHorizontal(true);
		this.refreshView.setScrollBackDuration(300);
		// onRefresh restarts from offset 0 with page size 20. onLoadMore requests the page after the
		// current one.
		this.refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener () {
			@Override public void onRefresh(boolean isPullDown) {
				offset = 0;
				limit = 20;
				// The static loadList helper simply calls fetchList on the given activity.
				loadList(ShouruActivity.this, getSortType(ShouruActivity.this));
			}
			@Override public void onLoadMore(boolean isSilence) {
				// The step matches the page size of 20, so the third page is requested with offset
				// 40. onLoadMore leaves limit unchanged.
				offset = offset + 20;
				loadList(ShouruActivity.this, getSortType(ShouruActivity.this));
			}
		});
		// First load, with whatever offset and limit the inherited fields hold at this point.
		this.fetchList(this.sortType);
		
		scoreTab = (TextView) this.findViewById(R.id.scoreTab);
		goldTab = (TextView) this.findViewById(R.id.goldTab);
		scoreTab.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				setSortType(ShouruActivity.this, "score");
				getAdapter(ShouruActivity.this).setFilter(getSortType(ShouruActivity.this));
				// The chosen tab turns green and the other turns grey; the gold handler below does
				// the reverse with red.
				getScoreTab(ShouruActivity.this).setTextColor(Color.parseColor("#0d8028"));
				getGoldTab(ShouruActivity.this).setTextColor(Color.parseColor("#999999"));
				// Clearing the records and setting the adapter again empties the list before the
				// new tab's first page arrives.
				getAdapter(ShouruActivity.this).setRecords(null);
				getListView(ShouruActivity.this).setAdapter(getAdapter(ShouruActivity.this));
				
				// Restarting at offset 0 makes the reply go out as message 1, which replaces the
				// rows rather than appending.
				offset = 0;
				limit = 20;
				loadList(ShouruActivity.this, getSortType(ShouruActivity.this));
			}
		});
		
		goldTab.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				setSortType(ShouruActivity.this, "gold");
				getAdapter(ShouruActivity.this).setFilter(getSortType(ShouruActivity.this));
				getScoreTab(ShouruActivity.this).setTextColor(Color.parseColor("#999999"));
				getGoldTab(ShouruActivity.this).setTextColor(Color.parseColor("#d81e06"));
				getAdapter(ShouruActivity.this).setRecords(null);
				getListView(ShouruActivity.this).setAdapter(getAdapter(ShouruActivity.this));

				offset = 0;
				limit = 20;
				loadList(ShouruActivity.this, getSortType(ShouruActivity.this));
			}
		});
	}

	public void handleResult(Message msg, boolean needLoad) {
		// The page posted in the message becomes fetchedList. Since fetchList creates a new list
		// for each reply, a later reply does not overwrite this one.
		fetchedList = (ArrayList<HashMap<String, Object>>) msg.obj;
		// When needLoad is false, neither branch runs and the message changes nothing on screen.
		if (msg.what == 1  && needLoad) {
			// Message 1 replaces the rows. For example, a 20-row list followed by a first page of
			// 5 rows shows 5 rows.
			displayList.clear();
			displayList.addAll(fetchedList);
			this.adapter.setRecords(displayList);
			this.adapter.notifyDataSetChanged();
			// Clearing after the copy also empties the list the message carried, since both names
			// point to the same object.
			fetchedList.clear();
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			this.refreshView.stopRefresh();
		} else if (msg.what == 2 && needLoad) {
			// An empty next page adds nothing, but the list is still redrawn and the load-more
			// spinner is stopped.
			if (fetchedList.size() != 0) {
				displayList.addAll(fetchedList);
				fetchedList.clear();
			}
			this.adapter.setRecords(displayList);
			this.adapter.notifyDataSetChanged();
			if (loadingDialog != null && loadingDialog.isShowing())
				loadingDialog.dismiss();
			this.refreshView.stopLoadMore();
		}
	}

	public static String getSortType(ShouruActivity activity) { return activity.sortType; }
	public static String setSortType(ShouruActivity activity, String sortType) {
		activity.sortType = sortType;
		return sortType;
	}
	public static void loadList(ShouruActivity activity, String sortType) { activity.fetchList(sortType); }

	public static ActivityHandler getHandler(ShouruActivity activity) { return activity.handler; }
	public static RecordAdapter getAdapter(ShouruActivity activity) { return activity.adapter; }
	public static TextView getScoreTab(ShouruActivity activity) { return activity.scoreTab; }
	public static TextView getGoldTab(ShouruActivity activity) { return activity.goldTab; }
	public static MyListView getListView(ShouruActivity activity) { return activity.listView; }
	/**
	 * All three dialog getters return the same loadingDialog field.
	 */
	public static LoadingDialog getProgressDialog(ShouruActivity activity) { return activity.loadingDialog; }
	public static LoadingDialog getLoadingDialog(ShouruActivity activity) { return activity.loadingDialog; }
	public static LoadingDialog getWaitDialog(ShouruActivity activity) { return activity.loadingDialog; }
	public static boolean isNeedReload() { return needReload > 0; }
	/** true counts one more response waiting to be handled, false one handled. */
	public static boolean setNeedReload(boolean needReload) {
		// Math.max keeps the count at zero or above. From 1, one false gives 0, and a second false
		// stays at 0 rather than -1.
		ShouruActivity.needReload = Math.max(0, ShouruActivity.needReload + (needReload ? 1 : -1));
		return isNeedReload();
	}

	/**
	 * For the score tab on the first page the body is {"type":"score","limit":20,"offset":0}.
	 */
	public final void fetchList(final String sortType) {
		
		JSONStringer mJson2 = null;
		try {
			mJson2 = new JSONStringer();
			mJson2.object();
			mJson2.key("type").value(sortType);
			mJson2.key("limit").value(limit);
			mJson2.key("offset").value(offset);
			mJson2.endObject();
			
			Log.i("mJson2.toString()",mJson2.toString());
			// The callback uses this copy because offset can change, for example when onLoadMore
			// adds 20, before the reply arrives.
			final int requestOffset = offset;
			this.post(mJson2.toString(), "user_getscorelist", new ResponseCallback() {
				@Override public void onResponse(final String response) {
					ShouruActivity.this.handleResponse(response, "user_getscorelist");
					
					// The loading dialog is dismissed on every reply, before its content is
					// checked.
					if(getProgressDialog(ShouruActivity.this)!=null){
						if(getLoadingDialog(ShouruActivity.this).isShowing()){
							getWaitDialog(ShouruActivity.this).dismiss();
						}
					}
					Log.i("response",response);
					// The reply is parsed and posted only when AppState.isEnabled() returns false.
					if(!AppState.isEnabled()){
						ArrayList<HashMap<String, Object>> datalist= new ArrayList<HashMap<String, Object>>();
						try {
							if(!AppState.getUserId().equals(null)){
								try {
									// A new list, so a page still queued in an earlier message
									// stays whole. A JSON error keeps the shown rows.
									fetchedList = new ArrayList<HashMap<String, Object>>();
									JSONObject jo2 = new JSONObject(response);
									// The page is read as a JSON array stored under the same key
									// as the request name.
									JSONArray data = new JSONArray(jo2.getString("user_getscorelist"));
									fetchedList = JsonUtils.toMapList(data);
								} catch (JSONException e) {
									e.printStackTrace();
									refreshView.stopRefresh();
									refreshView.stopLoadMore();
									return;
								}
							}
						} catch (Exception e) {
							Log.e("getAll", e.toString());
						}
						// A reply of the tab left before it arrived is not shown under the new tab.
						if (!sortType.equals(getSortType(ShouruActivity.this))) {
							refreshView.stopRefresh();
							refreshView.stopLoadMore();
							return;
						}
						// The count must be raised before posting, or handleMessage ignores the
						// result.
						ShouruActivity.setNeedReload(true);
						// offset is the one the request was sent with, and the page goes with the
						// message. It decides between replace and append.
						if (requestOffset == 0 ) {
							// Message 1 carries the page for replacing the rows; message 2 below
							// carries it for appending.
							ShouruActivity.getHandler(ShouruActivity.this).obtainMessage(1, fetchedList).sendToTarget();
						} else {
							ShouruActivity.getHandler(ShouruActivity.this).obtainMessage(2, fetchedList).sendToTarget();
						}
					} else {
						// A failed reply posts no message, so the refresh view is stopped here.
						refreshView.stopRefresh();
						refreshView.stopLoadMore();
					}
				}
			});
				
		} catch (JSONException e) {
			// When building the JSON fails, post is never reached, so no request is sent.
			e.printStackTrace();
		} catch (Exception e) {
		}
		
	}

}
