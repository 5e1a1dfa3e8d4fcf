/*
 * Shows exchange options for a gold balance in a grid, lets the user pick one and submits it as a
 * withdrawal request. onCreate builds the views and calls loadRecords, whose callback fills
 * tempList, writes the balance into the cash view and sends message 0 to ExchangeHandler, which
 * copies tempList into gridData for ExchangeAdapter. Tapping a cell stores its position in
 * selectedIndex, which both the adapter's highlight and submitWithdraw read. submitWithdraw posts
 * the chosen option's id and, on success, shows the new balance; the server's message is toasted
 * for any non-empty reply. mode tracks whether the back button returns to the index layout or
 * finishes the activity.
 */
package cn.ralvalin.xdy.my;

import android.content.Context;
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
import app.lib.core.adapter.OrderAdapter;
import common.app.base.util.ToastUtil;

import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.tools.ConnectionManager;
import cn.ralvalin.xdy.widget.MyGridView;

import com.andview.refreshview.XRefreshView;
import com.kongzue.baseokhttp.util.JsonMap;

import lib.json.http.callback.JsonCallback;

import app.lib.core.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONStringer;

public class GoldToMoneyActivity extends ConnectionManager {
	public OrderAdapter recordAdapter;
	public ExchangeAdapter exchangeAdapter;

    /**
     * Static, so shared by every instance. It starts true, is set true just before message 0 is
     * sent, is passed on as the success flag and is set false after each message the handler
     * processes.
     */
    public static boolean isRefreshing = true;

    /**
     * Created with the activity and given no looper, so messages run on the thread that created
     * the activity.
     */
    public final ExchangeHandler handler = new ExchangeHandler(this);
    
    public XRefreshView refreshView;
    
    public ArrayList<HashMap<String, Object>> gridData = new ArrayList<HashMap<String, Object>>();
    public String mode = "index";
    public int selectedIndex = -1;
    public int submitting = 0;
    public LinearLayout indexLayout;
    public LinearLayout recordLayout;
    public MyGridView gridView;

    /**
     * Holds the activity weakly; once it is collected, queued messages are dropped.
     */
    public static class ExchangeHandler extends Handler {
        public final WeakReference<GoldToMoneyActivity> activityRef;
        public ExchangeHandler(GoldToMoneyActivity activity) {
        	activityRef = new WeakReference<GoldToMoneyActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            GoldToMoneyActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                case 0:  
                    activity.handleExchangeResult(msg, isRefreshing);
                    break;
                    
                case 1:
                case 2:
                    activity.handleRecordResult(msg, isRefreshing);
                    break;

                default:
                    return;
                }
                
                // Reached only for 0, 1 and 2, because the default case returns first and leaves
                // the flag as it was.
                isRefreshing = false;
            }
        }
    }

    /**
     * Reads the page from the shared tempList, not from msg.obj. Message 1 replaces dataList and
     * ends the refresh, message 2 appends a non-empty page and ends the load-more; with isSuccess
     * false neither branch runs.
     */
    public void handleRecordResult(Message msg, boolean isSuccess) {
        if (msg.what == 1 && isSuccess) {
        	dataList.clear();
            dataList.addAll(tempList);
            recordAdapter.setOrders(dataList);
            recordAdapter.notifyDataSetChanged();
            tempList.clear();

            if(loadingDialog != null){
                if(loadingDialog.isShowing()){
                	loadingDialog.dismiss();
                }
            }
            refreshView.stopRefresh();
        } else if (msg.what == 2 && isSuccess) {
            int tempSize = tempList.size();
            if (tempSize != 0) {
            	dataList.addAll(tempList);
            	tempList.clear();
            }
            recordAdapter.setOrders(dataList);
            recordAdapter.notifyDataSetChanged();
            
            if(loadingDialog != null){
                if(loadingDialog.isShowing()){
                	loadingDialog.dismiss();
                }
            }
            refreshView.stopLoadMore();
        }
    }

    /**
     * isSuccess is not read, so the grid is always rebuilt from tempList. gridData gets its own
     * references to the rows, so emptying tempList afterwards leaves the grid intact.
     */
    public void handleExchangeResult(Message msg, boolean isSuccess) {
        gridData.clear();
        gridData.addAll(tempList);
        exchangeAdapter.setData(gridData);
        exchangeAdapter.notifyDataSetChanged();

        tempList.clear();
        if(loadingDialog != null){
            if(loadingDialog.isShowing()){
            	loadingDialog.dismiss();
            }
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gold_to_money);
		initViews();
		
		loadRecords();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/** Loads the exchange options and the current gold balance. */
	public final void loadRecords() {
		// Sends {limit, offset} from the inherited fields; from the reply, list becomes the grid
		// rows and num_gold the balance text.
		try {
			JSONStringer mJson2 = new JSONStringer();
			mJson2.object();
			mJson2.key("limit").value(limit);
			mJson2.key("offset").value(offset);
			mJson2.endObject();
			Log.e("mJson2.toString()", mJson2.toString());
			
			
			post(mJson2.toString(), "gold/gettixianlist", new JsonCallback() {
		        @Override
		        public void onResponse(JsonMap reout, Exception error) {
	                if(loadingDialog != null){
	                    if(loadingDialog.isShowing()){
	                    	loadingDialog.dismiss();
	                    }
	                }

                    // With error set, the || stops before reout is touched. On either failure
                    // nothing changes and no message is sent, so the grid keeps its old rows.
                    if (error != null || reout.isEmpty()) {
                        Log.e("----", "error:" + (error != null ? error.getMessage() : "empty response"));
                        return;
                    }
		        	
		        	Log.e("----reout.toString()", reout.toString());

                	tempList.clear();
                	tempList = JsonUtils.toMapList(reout.getList("list"));
                	
                	final String numGold = reout.getString("num_gold");
                	
                	// runOnUiThread runs this at once on the main thread or posts it there from
                	// any other thread, so the view is only touched on the main thread.
                	runOnUiThread(new Runnable() {
                		public void run() {
                			TextView c = (TextView) findViewById(R.id.cash);
                			c.setText(numGold);
                		}
                	});
                	
                	// Set just before sending, so the handler passes true for this message and
                	// then resets it.
                	isRefreshing = true;
                	handler.sendEmptyMessage(0);
		        }
			});

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}

	}

	
	public final void initViews() {
		indexLayout = (LinearLayout) findViewById(R.id.index_layout);
		recordLayout = (LinearLayout) findViewById(R.id.record_layout);
		
		TextView headTitle = (TextView) findViewById(R.id.head_title);
		headTitle.setText("团队分红");
		
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.VISIBLE);
		
		TextView btnTxRecord = (TextView) findViewById(R.id.btn_tx_record);
		btnTxRecord.setText("提现记录");
		// Hidden from the start; its listener only swaps layouts, resets offset and sets mode, and
		// sends no request.
		btnTxRecord.setVisibility(View.GONE);
		btnTxRecord.setClickable(true);
		btnTxRecord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				indexLayout.setVisibility(View.INVISIBLE);
				recordLayout.setVisibility(View.VISIBLE);
				offset = 0;
				mode = "record";
			}
		});
		
		// back
		btnRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In record mode, back returns to the index layout instead of closing the
				// activity.
				if (mode.equals("record")) {
					indexLayout.setVisibility(View.VISIBLE);
					recordLayout.setVisibility(View.INVISIBLE);
					mode = "index";
				} else {
					finish();
				}
			}
		});
		
		// submit
		View submitBtn = findViewById(R.id.btn_submit);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitWithdraw();
			}
		});
		
		gridView = (MyGridView) findViewById(R.id.grid_view);
		
		exchangeAdapter = new ExchangeAdapter(this);
		gridView.setAdapter(exchangeAdapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				HashMap<String, Object> info = gridData.get(position);
				Log.e("info.toString()",info.toString());
				
				// A grid position; the redraw below lets getView move the highlight to the tapped
				// cell.
				selectedIndex = position;
				
				exchangeAdapter.notifyDataSetChanged();
				
				Log.e("info.totSetChanged",info.toString());
			}
		});
		
	}
	
	/**
	 * submitting blocks a second submit while one is in flight: it is set to 1 here and back to 0
	 * on a missing selection, in the callback, or when building or posting the request throws.
	 */
	public final void submitWithdraw() {
		if (submitting > 0) {
			return;
		}
		submitting = 1;

		if (selectedIndex < 0) {
			ToastUtil.show(this, "请选择兑换金额", Toast.LENGTH_LONG);
			submitting = 0;
			return;
		}
		
		// Reads the row at the stored position, so gridData must still hold at least selectedIndex
		// + 1 rows.
		HashMap<String, Object> info = gridData.get(selectedIndex);

		loadingDialog = LoadingDialog.show(context, "正在提交，请稍后……", true, true, null);
		
		try {
			JSONStringer mJson = new JSONStringer();
			mJson.object();
			// select_type is always "1"; select_money carries the option's id, not its money
			// value.
			mJson.key("select_type").value("1");
			mJson.key("select_money").value(info.get("id").toString());
			mJson.endObject();
			post(mJson.toString(),  "gold/submittixian", new JsonCallback() {
		        @Override
		        public void onResponse(JsonMap reout, Exception error) {
                    // Reset before any early return, so an error reply still allows another
                    // submit.
                    submitting = 0;
                    
    				if(loadingDialog != null){
    					if(loadingDialog.isShowing()){
    						loadingDialog.dismiss();
    					}
    				}

                    // An error or empty reply returns with no toast and leaves the balance
                    // unchanged.
                    if (error != null || reout.isEmpty()) {
                        return;
                    }
		        	
                	String status = reout.getString("success");
                	final String msg = reout.getString("str");
                	
                	// Only a success value of exactly yes updates the balance; the str message is
                	// toasted in every case that gets this far.
                	if (status.equals("yes")) {
                    	final String numGold = reout.getString("num_gold");
                    	
                    	runOnUiThread(new Runnable() {
                    		public void run() {
                    			TextView c = (TextView) findViewById(R.id.cash);
                    			c.setText(numGold);
                    		}
                    	});
                	}

                	runOnUiThread(new Runnable() {
                		public void run() {
                			ToastUtil.show(GoldToMoneyActivity.this, msg, Toast.LENGTH_LONG);
                		}
                	});
		        }
			});
			// the callback resets the submitting flag
			return;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
		
		// Reached only when building or posting the request throws, since the try block returns
		// right after post.
		submitting = 0;
	}

	// Adapter
	public class ExchangeAdapter extends BaseAdapter {
		public LayoutInflater inflater;
		public Context ctx;
		/**
		 * Starts empty, so getCount is 0 before the first setData; after that the adapter shares
		 * the gridData list.
		 */
		public ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

		public ExchangeAdapter(Context con) {
			ctx = con;
			inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setData(ArrayList<HashMap<String, Object>> dt) {
			data = dt;
		}

		@Override
		public int getCount() {
			if (data == null) {
				return 0;
			} else {
				return data.size();
			}
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row map; the item click reads rows from
			// gridData instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HashMap<String, Object> info = data.get(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_exchange_gold, null);
			}
			TextView times = (TextView) convertView.findViewById(R.id.times);
			TextView money = (TextView) convertView.findViewById(R.id.title);
			TextView num = (TextView) convertView.findViewById(R.id.info);

			// 取得屏幕宽高
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics(); 
            int widthPixels = dm.widthPixels; 
            
			LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.layout_item);
			
			// The params start as fill-parent in both directions and then get a fixed size below.
			RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		   
            // Integer pixels: on a 1080-pixel-wide screen, width = (1080 - 40) / 2 - 60 = 460 and
            // height = 460 * 100 / 250 = 184.
            para.width = (widthPixels-40)/2-60;
		   
		   // 高度为宽的100/250
		   para.height = para.width * 100/250;
		   
		   layout.setLayoutParams(para);
			
			// The selected cell gets the select drawable and its own text colors; every other cell
			// gets the plain ones, so a redraw after a tap moves the highlight.
			if (position == selectedIndex) {
				layout.setBackgroundResource(R.drawable.gold_exchange_select);
				money.setTextColor(Color.parseColor("#d81e06"));
				num.setTextColor(Color.parseColor("#c6805b"));
			} else {
				layout.setBackgroundResource(R.drawable.gold_exchange);
				money.setTextColor(Color.parseColor("#8f5c27"));
				num.setTextColor(Color.parseColor("#959595"));
			}

			// Each row needs money, num and times, since all three are read with toString; times
			// is filled in but then hidden.
			money.setText(info.get("money").toString() + "元");
			num.setText("");
			num.setText( "兑换" + info.get("num").toString() + "金币");
			times.setText( info.get("times").toString() + "次");
			times.setVisibility(View.GONE);

			return convertView;
		}

	}

}
