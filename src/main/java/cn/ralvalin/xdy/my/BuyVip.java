/*
 * Screen for buying or renewing VIP. It shows the current user's details from the UserBean
 * singleton, loads a plan description, lets the user pick one of four periods, and creates an
 * order that, for WeChat, goes to the WeChat SDK for payment. The order id is then polled through
 * a main-thread Handler and checkOrderRunnable. Each queryOrderStatus call schedules the next one,
 * until the server reports success or a request fails. A StringHolder event carrying "success"
 * triggers an immediate check, and the EventBus registration lasts from onCreate to onDestroy.
 */
package cn.ralvalin.xdy.my;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import common.app.base.LoadingDialog;
import app.lib.core.user.UserBean;
import app.lib.core.util.StringHolder;
import common.app.base.util.ToastUtil;

import cn.ralvalin.xdy.MspApp;
import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.tools.ConnectionManager;

import com.kongzue.baseokhttp.util.JsonMap;
import com.tencent.mm.opensdk.modelpay.PayReq;

import lib.json.http.callback.JsonCallback;
import lib.net.http.request.callback.ResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 开通VIP页
 */
public class BuyVip extends ConnectionManager{

	// 临时store
	private ArrayList<HashMap<String, String>> rList = new ArrayList<>();
	/**
	 * Replaced by the map passed under the "info" extra, if present. Otherwise it stays empty.
	 */
	private HashMap<String, String> info = new HashMap<>();

	// 需要开通的VIP类型
	public String vip_period = "week";
	// 支付方式
	public String payType = "wechat";

	/**
	 * Created in onCreate on the main looper, and carries every delayed order check.
	 */
	public Handler handler;
	public Timer timer = new Timer();
	public TimerTask pollTask = new TimerTask() {
		public void run() {

		}
	};

	// vip订单
	public String orderId = "";

	/**
	 * Set to 1 while an order request is in flight, so repeated taps send one request. Reset when
	 * the response arrives or when the request cannot be sent.
	 */
	public int submitFlag = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_vip);

		Intent it = getIntent();
		if( !it.equals(null) ) {
			Bundle bundle = it.getExtras();
			if (bundle != null) {
				if (bundle.containsKey("info")) {
					info = (HashMap<String, String>) bundle.getSerializable("info");
				}
			}
		}

		// 初始化视图
		initViews();

		loadVipInfo();

		timer.schedule(pollTask, 100, 3000);

		EventBus.getDefault().register(this);

		// VIP订单检测
		handler = new Handler(Looper.getMainLooper());
		// orderId is empty until an order is created, so from here the check repeats every 3
		// seconds. It becomes a real query once createOrder stores an id.
		handler.postDelayed(checkOrderRunnable, 500); // 0.5秒后开始检测
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGetMessage(StringHolder holder) {
		// Delivered on the main thread. Any other value is ignored.
		if( holder.value.equals("success") ) {
			queryOrderStatus();
		}
	}

	// 加载VIP信息
	public final void loadVipInfo() {

		try {

			JSONStringer mJson = new JSONStringer();
			mJson.object();
			mJson.key("ismy").value(1);
			mJson.endObject();

			// Only the vip_content field of the reply is used. Errors and empty replies are just
			// logged.
			post(mJson.toString(), "order/getvipinfo", new JsonCallback() {
				@Override
				public void onResponse(JsonMap response, Exception error) {
					if (error == null && !response.isEmpty()) {
						// 操作成功
						final String vip_content = response.getString("vip_content");

						// The callback is not assumed to run on the UI thread, so the text is set
						// through runOnUiThread.
						BuyVip.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								((TextView) findViewById(R.id.vip_content)).setText(vip_content);
							}
						});

					} else {
						// 请求失败
						Log.e("----", "error:" + (error != null ? error.getMessage() : null));
					}
				}
			});
		} catch (JSONException e) {
			Log.e("----", "rrr:77777");
			e.printStackTrace();
		} catch (Exception e) {
			Log.e("----", "rrr:88888");
		}
	}


	// view
	public final void initViews() {

		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.vip_price);
		LinearLayout linearLayoutVipPay = (LinearLayout)findViewById(R.id.vip_pay_button);
		// 标题
		((TextView) findViewById(R.id.page_title)).setText("开通VIP");

		// 退出
		Button back = (Button) findViewById(R.id.back_btn);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 用户信息
		((TextView) findViewById(R.id.user_nick)).setText("" + UserBean.instance.getNickName());
		((TextView) findViewById(R.id.user_sn)).setText("ID:" + UserBean.instance.getSsoId());
		((TextView) findViewById(R.id.user_net_type)).setText("" +  UserBean.instance.getRank());
		((TextView) findViewById(R.id.rank_top)).setText("" +  UserBean.instance.getNetType());

		// VIP到期时间
		if( UserBean.instance.getRemark() != null && !UserBean.instance.getRemark().equals("") ) {
			((TextView) findViewById(R.id.expire_time)).setText("" + UserBean.instance.getRemark() + "到期");
		}

		((TextView)findViewById(R.id.rank_count)).setText("" +  UserBean.instance.getRank());
		((TextView)findViewById(R.id.rank_level)).setText(" / " +  UserBean.instance.getLevel());

		// 需要开通的VIP类型
		final LinearLayout vip_week_btn = (LinearLayout) findViewById(R.id.vip_week_btn);
		final LinearLayout vip_month_half = (LinearLayout) findViewById(R.id.vip_month_half);
		final LinearLayout vip_month = (LinearLayout) findViewById(R.id.vip_month);
		final LinearLayout vip_month4 = (LinearLayout) findViewById(R.id.vip_month4);

		View.OnClickListener onClickListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Every tile is first reset to the unselected look, then only the clicked one is
				// highlighted, so one tile shows as selected.
				vip_week_btn.setBackgroundResource(R.drawable.border_vip_box_gray);
				vip_month_half.setBackgroundResource(R.drawable.border_vip_box_gray);
				vip_month.setBackgroundResource(R.drawable.border_vip_box_gray);
				vip_month4.setBackgroundResource(R.drawable.border_vip_box_gray);

				// Each tile must have a badge view at child 0 and a TextView at child 1.
				vip_week_btn.getChildAt(0).setBackgroundResource(R.drawable.border_vip_now_gray);
				vip_month_half.getChildAt(0).setBackgroundResource(R.drawable.border_vip_now_gray);
				vip_month.getChildAt(0).setBackgroundResource(R.drawable.border_vip_now_gray);
				vip_month4.getChildAt(0).setBackgroundResource(R.drawable.border_vip_now_gray);

				((TextView)vip_week_btn.getChildAt(1)).setTextColor(Color.parseColor("#959595"));
				((TextView)vip_month_half.getChildAt(1)).setTextColor(Color.parseColor("#959595"));
				((TextView)vip_month.getChildAt(1)).setTextColor(Color.parseColor("#959595"));
				((TextView)vip_month4.getChildAt(1)).setTextColor(Color.parseColor("#959595"));

				// The clicked tile's id picks the period string that createOrder later sends as
				// select_money.
				if( v.getId() == R.id.vip_week_btn ){
					// 开通周VIP
					vip_period = "week";

					vip_week_btn.setBackgroundResource(R.drawable.border_vip_box);
					vip_week_btn.getChildAt(0).setBackgroundResource(R.drawable.border_vip_now);
					((TextView)vip_week_btn.getChildAt(1)).setTextColor(Color.parseColor("#f5af54"));
				}else if( v.getId() == R.id.vip_month_half ){
					// 开通半月VIP
					vip_period = "half";

					vip_month_half.setBackgroundResource(R.drawable.border_vip_box);
					vip_month_half.getChildAt(0).setBackgroundResource(R.drawable.border_vip_now);
					((TextView)vip_month_half.getChildAt(1)).setTextColor(Color.parseColor("#f5af54"));
				}else if( v.getId() == R.id.vip_month ){
					// 开通月VIP
					vip_period = "month";

					vip_month.setBackgroundResource(R.drawable.border_vip_box);
					vip_month.getChildAt(0).setBackgroundResource(R.drawable.border_vip_now);
					((TextView)vip_month.getChildAt(1)).setTextColor(Color.parseColor("#f5af54"));
				}else if( v.getId() == R.id.vip_month4 ){
					// 开通4个月VIP
					vip_period = "month4";

					vip_month4.setBackgroundResource(R.drawable.border_vip_box);
					vip_month4.getChildAt(0).setBackgroundResource(R.drawable.border_vip_now);
					((TextView)vip_month4.getChildAt(1)).setTextColor(Color.parseColor("#f5af54"));
				}
			}
		};

		vip_week_btn.setOnClickListener(onClickListener);
		vip_month_half.setOnClickListener(onClickListener);
		vip_month.setOnClickListener(onClickListener);
		vip_month4.setOnClickListener(onClickListener);

		// 提交支付
		findViewById(R.id.vip_pay_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createOrder();
			}
		});
	}

	// 查询VIP支付结果
	public final void queryOrderStatus() {

		// No order yet, so the server is not called and the check runs again in 3 seconds.
		if( orderId.equals("") ) {

			handler.postDelayed(checkOrderRunnable, 3000); // 每3秒执行一次runnable.
			return;
		}

		try {

			JSONStringer mJson2 = new JSONStringer();
			mJson2.object();
			mJson2.key("orderid").value(orderId);
			mJson2.endObject();

			Log.e("----mJson2.toString()vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv", mJson2.toString());

			post(mJson2.toString(), "order/getinfo", new ResponseCallback() {

				@Override
				public void onError(Exception exception) {
					// A failed request schedules no further check, so polling ends here.
					Log.e("----", "eee：" + exception.getMessage());
				}

				@Override
				public void onResponse(String responseStr) {
					Log.e("----", "rrr:" + responseStr);

					try {
						// A reply missing the success or is_vip key throws JSONException into the
						// catch below, which also ends polling.
						JSONObject response = new JSONObject(responseStr);
						final String success = response.getString("success");
						final String isVip = response.getString("is_vip");
						// On success no further check is scheduled and polling stops. Any other
						// value retries after 1 second.
						if (success.equals("yes")) {

							UserBean.instance.setVip(1);
							ToastUtil.show(BuyVip.this, "支付成功", Toast.LENGTH_LONG);
						} else {

							handler.postDelayed(checkOrderRunnable, 1000); // 每1秒执行一次runnable.
						}

						BuyVip.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {

								// The button label follows the server's is_vip flag, whether or
								// not this order has succeeded.
								if (isVip.equals("yes")) {
									((TextView) findViewById(R.id.vip_pay_label)).setText("立即续费");
								} else {
									((TextView) findViewById(R.id.vip_pay_label)).setText("立即开通");
								}

								// VIP到期时间
								((TextView) findViewById(R.id.expire_time)).setText("" + UserBean.instance.getRemark() + "到期");
							}
						});

					} catch (JSONException e) {

						e.printStackTrace();
					}

					BuyVip.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {


						}
					});
				}
			});

		} catch (JSONException e) {
			Log.e("----", "rrr:77777");
			e.printStackTrace();
		} catch (Exception e) {
			Log.e("----", "rrr:88888");
		}
	}

	// VIP订单检测
	public Runnable checkOrderRunnable = new Runnable() {
		@Override
		public void run() {
			// The same Runnable instance is reposted for each delayed check.
			queryOrderStatus();
		}
	};

	// 创建订单
	public final void createOrder() {

		// Drops taps while an earlier order request is still waiting for its response.
		if( submitFlag > 0 ) {
			return;
		}

		submitFlag = 1;

		// 弹出提示动画
		loadingDialog = LoadingDialog.show(context, "正在提交，请稍后……", true, true, null);

		try {

			JSONStringer mJson = new JSONStringer();
			mJson.object();
			mJson.key("type").value(payType);
			mJson.key("name").value("VIP");
			// The selected period string from the tiles, for example "month4".
			mJson.key("select_money").value(vip_period+"");
			mJson.endObject();

			post(mJson.toString(), "order/getnew", new JsonCallback() {

				@Override
				public void onResponse(JsonMap response, Exception error) {

					// Cleared first so that a new order can be submitted, whatever the outcome
					// below.
					submitFlag = 0;

					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}

					if (error == null && !response.isEmpty()) {
						// 操作成功

						final String success = response.getString("success");
						if (success.equals("yes")) {
							// 验证成功

							String need_pay = response.getString("need_pay");
							// Stored before need_pay is checked, so the running poll starts
							// querying this order even when no payment is required.
							orderId = response.getString("orderid");
							if( need_pay.equals("yes") ) {
								// 需要支付

								if (payType.equals("wechat")) {

									PayReq request = new PayReq();
									request.appId = "YOUR_WECHAT_APP_ID";
									request.partnerId = response.getString("partnerid");
									request.prepayId = response.getString("prepayid");
									// The fixed package value of the WeChat pay request. The other
									// signed fields come straight from the server reply.
									request.packageValue = "Sign=WXPay";
									request.nonceStr = response.getString("noncestr");
									request.timeStamp = response.getString("timestamp");
									request.sign = response.getString("sign");
									// Hands the request to the WeChat app. The payment result is
									// not read here; the order's status is learned by polling
									// order/getinfo.
									MspApp.getInstance().getWxApi().sendReq(request);
								} else if (payType.equals("alipay")) {

									final String orderInfo = response.getString("sign_info");
								}
							}
						} else {
							// 验证失败
							final String str = response.getString("str");

							// Shows the server's rejection message as a toast.
							BuyVip.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ToastUtil.show(BuyVip.this, str, Toast.LENGTH_LONG);
								}
							});
						}
					} else {
						// 请求失败
						Log.e("----", "error:" + (error != null ? error.getMessage() : null));
					}
				}
			});
			// Returning here leaves submitFlag at 1 until the callback clears it.
			return;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
		// Reached only when building or posting the request threw, so the flag is released for
		// another try.
		submitFlag = 0;
	}
}
