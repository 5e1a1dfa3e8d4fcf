/*
 * Runs a withdrawal screen with two panes. The index pane shows a grid of amounts loaded from
 * "user/gettixianlist" plus a commit button, and the record pane shows the withdrawal history from
 * "user/gettixianhistory", paged by offset and limit through an XRefreshView. Each network
 * callback parses a JSON array into a list of maps and posts it to ActivityHandler. The message
 * code is 0 for the grid, 1 for a first history page that replaces the list, and 2 for a later
 * page that is appended. The static responseReady counter goes up before each post and down after
 * each handled message, and the handlers apply list data only while it is above zero. submitTixian
 * checks login state, the selection and the balance, then sends the request and updates UserBean
 * and the balance views from the reply.
 */
package cn.ralvalin.xdy.my;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import common.app.base.LoadingDialog;
import app.lib.core.util.JsonUtils;
import app.lib.core.user.UserBean;
import app.lib.core.adapter.OrderAdapter;
import common.app.base.util.ToastUtil;

import cn.ralvalin.xdy.Login;
import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.tools.ConnectionManager;
import cn.ralvalin.xdy.widget.MyGridView;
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

public class TixianActivity extends ConnectionManager{
	
	public LinearLayout indexLayout;
	public LinearLayout recordLayout;
	
	public MyGridView grid;
	public TixianGridAdapter gridAdapter;
	public ArrayList<HashMap<String, Object>> gridItems = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * Sent as the "type" field of the withdrawal request; initViews sets it to "wechat" again.
	 */
	public String payType = "wechat";
	/**
	 * Either "index" or "record"; the back button reads it to leave the record pane instead of
	 * finishing the activity.
	 */
	public String page = "index";
	/**
	 * -1 means no amount is chosen. The grid adapter highlights the cell at this position, and
	 * submitTixian refuses to send while it is negative.
	 */
	public int selectedPos = -1;

	/**
	 * 1 while a withdrawal request is in flight and 0 otherwise.
	 */
	public int submitting = 0;
	
	//list
	public XRefreshView refreshView;
	public MyListView listView;
	public OrderAdapter listAdapter;
	
	/**
	 * Static, so one count is shared by every instance. Each response callback adds one just
	 * before posting, and the handler takes one away after passing the message on.
	 */
	public static int responseReady = 0;
	/**
	 * The handler is created on the main thread when the activity is built, so its messages are
	 * handled on the main looper.
	 */
	public final ActivityHandler handler = new ActivityHandler(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tixian_activity);

		this.initViews();
		this.loadTixianList();
	}
	
	@Override
	public void onResume()	{
		super.onResume();
		
	}
	@Override
	public void onDestroy()	{
		super.onDestroy();
	}
	
	/**
	 * Being static, the handler holds no hidden reference to the activity, only the weak one
	 * below; once the activity is collected, queued messages are dropped.
	 */
	public static class ActivityHandler extends Handler	{
		public final WeakReference<TixianActivity> activityRef;
		public ActivityHandler(TixianActivity layout) {
			activityRef = new WeakReference<TixianActivity>(layout);
		}
		@Override
		public void handleMessage(Message msg)	{
			TixianActivity layout = activityRef.get();
			if (layout != null)	{
				// Message codes other than 0, 1 and 2 are ignored and do not change the counter.
				if(msg.what == 0)	{
					//load tixian list
					layout.onGridMessage(msg, isResponseReady());
					// The count is lowered after the message is handled, whatever readiness value
					// was passed in.
					setResponseReady(false);
				}
				else if(msg.what == 1 || msg.what == 2)	{
					layout.onListMessage(msg, isResponseReady());
					setResponseReady(false);
				}
			}
		}
	}
	
	public static boolean isResponseReady()	{
		return responseReady > 0;
	}
	/** true counts one more response waiting to be handled, false one handled. */
	public static boolean setResponseReady(boolean isReady)	{
		// Never drops below zero: from 0, false stays at 0; from 2, false gives 1, and the call
		// returns true.
		responseReady = Math.max(0, responseReady + (isReady ? 1 : -1));
		return isResponseReady();
	}
	/**
	 * When isReady is false the page is dropped entirely and neither refresh state is ended.
	 */
	public void onListMessage(Message message, boolean isReady)	{
		pendingItems = (ArrayList<HashMap<String, Object>>) message.obj;
		switch(message.what)	{
			case 1:	{
				if(isReady)	{
					
					// First-page result replaces the whole list, then stopRefresh ends the refresh state.
					listItems.clear();
					listItems.addAll(pendingItems);
					
					listAdapter.setOrders(listItems);
					listAdapter.notifyDataSetChanged();
					// Clearing is safe because addAll has already copied the elements into
					// listItems; pendingItems is the same object that was sent as message.obj.
					pendingItems.clear();
					
					if (this.progressDialog != null && this.progressDialog.isShowing()) {
						this.progressDialog.dismiss();
					}
					
					refreshView.stopRefresh();
					
				}
				
				break;
			}
			case 2:	{
				if(isReady)	{
					
					// Later-page result is appended. An empty page leaves the list unchanged
					// before stopLoadMore ends the load-more state.
					int num = 0;
					// Example: with 20 rows shown and a page of 20, the list grows to 40; with a
					// page of 0 it stays at 20.
					if(pendingItems.size() != 0)	{
						num = pendingItems.size();
						listItems.addAll(pendingItems);
						pendingItems.clear();
					}
					
					listAdapter.setOrders(listItems);
					listAdapter.notifyDataSetChanged();
					
					if (this.progressDialog != null && this.progressDialog.isShowing()) {
						this.progressDialog.dismiss();
					}
					
					refreshView.stopLoadMore();
					
				}
				
				break;
			}
		}		
	}
	/**
	 * Unlike onListMessage, this applies the grid data without checking isReady.
	 */
	public void onGridMessage(Message message, boolean isReady)	{
		pendingItems = (ArrayList<HashMap<String, Object>>) message.obj;
		gridItems.clear();
		gridItems.addAll(pendingItems);
		// The adapter is handed gridItems itself, so selectedPos and the click handler index the
		// same list the grid draws.
		gridAdapter.setItems(gridItems);
		gridAdapter.notifyDataSetChanged();
		pendingItems.clear();
		
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
	}
	
	public final void loadTixianList()	{
		
		try	{
			// The request body is {"limit":…, "offset":…}, using the current values of both
			// fields.
			JSONStringer mJson2 = new JSONStringer();
			mJson2.object();
			
			mJson2.key("limit").value(limit);
			mJson2.key("offset").value(offset);
			
			mJson2.endObject();
			Log.e("mJson2.toString()", mJson2.toString());
			
			this.post(mJson2.toString(), "user/gettixianlist", new ResponseCallback()	{
				@Override
				public void onResponse(String response)	{
					Log.e("response", response);
					if(progressDialog != null && progressDialog.isShowing())	{
						progressDialog.dismiss();
					}
					
					try	{
						// A new list, so a page still queued in an earlier message stays whole. A
						// parse failure posts no message and the grid stays as it was.
						pendingItems = new ArrayList<HashMap<String, Object>>();
						JSONArray items = new JSONArray(response);
						pendingItems = JsonUtils.toMapList(items);
					}
					catch(JSONException e)	{
						e.printStackTrace();
						return;
					}
					
					setResponseReady(true);
					// Code 0 routes the parsed amounts to onGridMessage.
					handler.obtainMessage(0, pendingItems).sendToTarget();
					
				}
			});
		}
		catch(JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
		
	}

	public final void loadHistory() {

		try	{
			JSONStringer mJson2 = new JSONStringer();
			mJson2.object();
			
			mJson2.key("limit").value(limit);
			mJson2.key("offset").value(offset);
			
			mJson2.endObject();
			// The history request body has the same shape as the grid request; onRefresh and
			// onLoadMore set the offset and limit it sends.
			Log.e("mJson2.toString()", mJson2.toString());
			
			final int requestOffset = offset;
			this.post(mJson2.toString(), "user/gettixianhistory", new ResponseCallback() {
				@Override
				public void onResponse(String response) {
					
					try {
						pendingItems = new ArrayList<HashMap<String, Object>>();
						JSONArray items = new JSONArray(response);
						pendingItems = JsonUtils.toMapList(items);
					} catch(JSONException e) {
						e.printStackTrace();
						// A reply that is not a list keeps the shown history.
						refreshView.stopRefresh();
						refreshView.stopLoadMore();
						return;
					}
					
					setResponseReady(true);
					// Offset 0 means the first page, so message 1 replaces the list. Any other
					// offset sends 2, which appends.
					// The offset is the one the request was sent with; the page goes with the message.
					if(requestOffset == 0)
						handler.obtainMessage(1, pendingItems).sendToTarget();
					else
						handler.obtainMessage(2, pendingItems).sendToTarget();					
				}
			});

		} catch(JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
	}
	
	public final void initViews()	{
		this.indexLayout = (LinearLayout) findViewById(R.id.tixian_index_layout);
		this.recordLayout = (LinearLayout) findViewById(R.id.tixian_record_layout);
		
		TextView title = (TextView) findViewById(R.id.mytitle_title);
		title.setText("提现");
		
		Button backBtn = (Button) findViewById(R.id.mytitle_back_button);
		backBtn.setVisibility(View.VISIBLE);

		TextView recordBtn = (TextView) findViewById(R.id.mytitle_right_button);
		recordBtn.setText("提现记录");
		recordBtn.setVisibility(View.VISIBLE);
		recordBtn.setClickable(true);
		recordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opening the record pane restarts the history at offset 0, so the reply goes out
				// as code 1 and replaces any old rows.
				indexLayout.setVisibility(View.INVISIBLE);
				recordLayout.setVisibility(View.VISIBLE);
				offset = 0;
				page = "record";
				loadHistory();
			}
		});

		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Going back from the record pane only switches the panes; the history is kept and
				// nothing is reloaded.
				if (page.equals("record")) {
					indexLayout.setVisibility(View.VISIBLE);
					recordLayout.setVisibility(View.INVISIBLE);
					page = "index";
				} else {
					finish();
					
				}
				
			}
		});
		
		this.payType = "wechat";
		
		TextView coinsText = (TextView) findViewById(R.id.tixian_mycoins);
		// The balances come from the UserBean singleton; after a successful withdrawal the submit
		// callback overwrites these same two views.
		coinsText.setText("" + UserBean.instance.getCoins());
		TextView moneyText = (TextView) findViewById(R.id.tixian_mymoney);
		moneyText.setText("" + UserBean.instance.getDistance());
		
		this.findViewById(R.id.button_commit).setOnClickListener(new View.OnClickListener()	{
			@Override
			public void onClick(View v) {
				submitTixian();
			}
		});
		
		this.grid = (MyGridView) findViewById(R.id.grid_money_display);
		
		this.gridAdapter = new TixianGridAdapter(this);
		this.grid.setAdapter(this.gridAdapter);
		this.grid.setOnItemClickListener(new AdapterView.OnItemClickListener()	{
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				final HashMap<String, Object> info = gridItems.get(position);
				
				Log.e("info.toString()", info.toString());
				
				// "is_can" must parse as an int. A value of 0 makes the tap do nothing; any other
				// value moves the highlight to this cell.
				int isCan = Integer.valueOf(info.get("is_can").toString());
				
				if(isCan != 0)	{
					selectedPos = position;
					gridAdapter.notifyDataSetChanged();
					Log.e("info.totSetChanged", info.toString());
				}
				
			}
		});
		
		//listview
		this.listView = (MyListView) findViewById(R.id.list_view);
		
		this.listAdapter =new OrderAdapter(this);
		
		this.listView.setDivider(null);
		this.listView.setAdapter(this.listAdapter);
		
		refreshView = (XRefreshView) findViewById(R.id.refresh_layout);
		refreshView.setPullLoadEnable(true);
		refreshView.setPinnedTime(500);
		refreshView.setAutoLoadMore(false);
		refreshView.setMoveForHorizontal(true);
		refreshView.setScrollBackDuration(300);
		//刷新监听器
		refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener()	{
			@Override
			public void onRefresh(boolean isRefresh) {
				// A pull to refresh restarts at the first page with 20 rows per page, so
				// loadHistory sends code 1.
				offset = 0;
				limit = 20;
 
				loadHistory();
			}
			@Override
			public void onLoadMore(boolean isLoadMore) {
				// Each load-more moves the offset on by 20 (0, then 20, then 40), so the nonzero
				// offset makes loadHistory send code 2.
				offset = offset + 20;

				loadHistory();
			}
		});
		
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		
	}
	
	public final void submitTixian()	{
		// submitting blocks repeat taps. It is set to 1 here and cleared on the empty-selection
		// and low-balance returns, in the response callback, when building the request fails, or after opening Login.
		if(this.submitting > 0)
			return;

		this.submitting = 1;
		
		JsonUtils.isDebuggable(this);
		// Only the value "no" continues with the withdrawal; a missing key or any other value
		// opens Login.
		String need_login = prefs.getString("need_login");
		
		if(need_login != null)	{
			if(need_login.equals("no"))	{
				if(this.selectedPos < 0)	{
					ToastUtil.show(this, "请选择提现金额", Toast.LENGTH_LONG);
					this.submitting = 0;
					return;
				}
				
				final HashMap<String, Object> info = gridItems.get(this.selectedPos);
				// The amount is compared with getDistance, the balance shown in tixian_mymoney: a
				// balance of 5.0 against an amount of 10 shows the low-balance toast.
				float money = Float.valueOf(info.get("money").toString());
				if(UserBean.instance.getDistance() < money)	{
					ToastUtil.show(this, "您的账户余额不足", Toast.LENGTH_LONG);
					this.submitting = 0;
					return;
				}
				
				this.progressDialog = LoadingDialog.show(mContext, "正在提交，请稍后……", true, true, null);
				
				try	{
					JSONStringer mJson2 = new JSONStringer();
					mJson2.object();
					
					mJson2.key("type").value(this.payType);
					mJson2.key("select_type").value("1");
					// The request sends the cell's "id" rather than its amount.
					mJson2.key("select_money").value(info.get("id").toString());
					
					mJson2.endObject();
					
					this.post(mJson2.toString(), "user/submittixian", new ResponseCallback()	{
						@Override
						public void onResponse(String response) {
							
							// Cleared first, so taps are allowed again even if the reply fails to
							// parse.
							submitting = 0;
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							
							try	{
								JSONObject result = new JSONObject(response);
								// The reply is an object whose "user/submittixian" value is itself
								// a JSON string, so it is parsed a second time.
								String json = result.getString("user/submittixian");
								JSONObject info = new JSONObject(json);
								if(info.getString("success").equals("yes"))	{
									// On success, "gold" replaces the coin count and "hb_money"
									// replaces the balance kept in UserBean.
									int hongbao = info.getInt("gold");
									float money = Float.valueOf(info.getString("hb_money"));
									UserBean.instance.setCoins(hongbao);
									UserBean.instance.setDistance(money);
									
									runOnUiThread(new Runnable()	{
										public void run()	{
											//refresh money
											((TextView) findViewById(R.id.tixian_mycoins)).setText("" + UserBean.instance.getCoins());
											((TextView) findViewById(R.id.tixian_mymoney)).setText("" + UserBean.instance.getDistance());
										}
									});
								}
								
								// The server's "str" message is shown whether or not the
								// withdrawal succeeded.
								final String msg = info.getString("str");
								runOnUiThread(new Runnable()	{
									public void run()
									{
										ToastUtil.show(TixianActivity.this, msg, Toast.LENGTH_LONG);
									}
								});
								
							}
							catch(JSONException e) {
								e.printStackTrace();
								ToastUtil.show(TixianActivity.this, "提现结果未知，请查看提现记录", Toast.LENGTH_LONG);
							}
						}
					});
					// Returning here leaves submitting at 1 until the response callback clears it.
					return;
				}
				catch(JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
				}
				
				// Reached only when building or posting the request throws.
				this.submitting = 0;
				
			}
			else	{
				//go login
				Intent intent = new Intent();
				intent.setClass(this, Login.class);
				startActivity(intent);
			}
		}
		else	{
			Intent intent = new Intent();
			intent.setClass(this, Login.class);
			startActivity(intent);
		}
		this.submitting = 0;
		
	}
	
	public class TixianGridAdapter extends BaseAdapter
	{
		public ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		public Context context;
		public LayoutInflater inflater;
		
		public TixianGridAdapter(Context context) {
			this.context = context;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		public void setItems(ArrayList<HashMap<String, Object>> dataItems) {
			this.items = dataItems;
		}
		@Override
		public int getCount() {
			if(this.items == null) {
				return 0;
			}
			return this.items.size();
		}
		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the map at that position.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final HashMap<String, Object> info = items.get(position);
			if(convertView == null) {
				convertView = this.inflater.inflate(R.layout.tixian_item, null);
			}
			
			TextView moneyText = (TextView) convertView.findViewById(R.id.tixian_item_display);
			TextView unit = (TextView) convertView.findViewById(R.id.tixian_item_unit);
			
			DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;
			// Example: a screen 1080 pixels wide gives (1080 - 40) / 2 - 60 = 460, and the height
			// below is 100 * 460 / 250 = 184, a 2.5 to 1 cell.
			int width = (int) (screenWidth-40)/2 - 60;
			
			LinearLayout view = (LinearLayout) convertView.findViewById(R.id.tixian_item_content);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.width = width;
			
			params.height = 100 * width / 250;
			view.setLayoutParams(params);
			
			// The highlight follows the activity's selectedPos, so the grid must be redrawn after
			// that field changes, as the click handler does.
			if(position == selectedPos)	{
				view.setBackgroundResource(R.drawable.tixian_active_style);
				
				moneyText.setTextColor(Color.parseColor("#d81e06"));
				unit.setTextColor(Color.parseColor("#c6805b"));
			}
			else	{
				view.setBackgroundResource(R.drawable.tixian_normal_style);
				
				moneyText.setTextColor(Color.parseColor("#8f5c27"));
				unit.setTextColor(Color.parseColor("#959595"));
			}
			
			// The amount text carries its unit itself, so the separate unit view is left empty.
			moneyText.setText("" + info.get("money").toString() + "元");
			unit.setText("");
			
			return convertView;
		}
	}
	
}
