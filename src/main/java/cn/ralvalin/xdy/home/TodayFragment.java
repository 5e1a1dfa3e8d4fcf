/*
 * Runs a home screen that polls the server for the user's counters, shows them, and offers three
 * flows: spending water on a timed reward, collecting a floating dongli dot, and requesting a
 * level upgrade. loadUserData posts to index/getnum, keeps the reply in userData, levelData and
 * UserBean.instance, updates text views on the UI thread, then posts refreshTask on uiHandler
 * again, so polling repeats every 5 seconds. The water flow sets pendingWater and sends delWater,
 * then starts a Timer whose task sends message 101 to countdownHandler once a second. When the
 * remaining time reaches zero, addJinyan is sent with the pending amount, and its reply clears
 * pendingWater. Every view lookup goes through host getters that return rootView, so initView must
 * have run before any reply or timer message is handled.
 */
package cn.ralvalin.xdy.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import common.app.base.LoadingDialog;
import app.lib.core.user.UserBean;
import app.lib.core.util.JsonUtils;
import common.app.base.util.UserSessionHelper;
import common.app.base.util.ToastUtil;
import cn.ralvalin.xdy.R;

import cn.ralvalin.xdy.Fragment.AbstractSimpleLazyLifeCycleFragment;
import cn.ralvalin.xdy.Webapp;
import cn.ralvalin.xdy.my.BuyVip;
import cn.ralvalin.xdy.my.GoldToMoneyActivity;
import cn.ralvalin.xdy.tools.ConnectionManager;
import cn.ralvalin.xdy.tools.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import lib.net.http.request.callback.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Lazy-lifecycle fragment whose state is kept in public fields and read from network callbacks,
 * the timer thread and the main thread.
 */
public class TodayFragment extends AbstractSimpleLazyLifeCycleFragment {

    /**
     * One static client shared by every instance; the getnum, uplevel and updateNum requests all
     * go through it.
     */
    public static ConnectionManager connectionManager = new ConnectionManager();

    /**
     * Stores the argument under the "index" key; this class never reads it back.
     */
    public static TodayFragment newInstance(int param1) {
        TodayFragment fragment = new TodayFragment();
        Bundle args = new Bundle();
        args.putInt("index", param1);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Assigned in onAttach and used for intents, toasts and the loading dialog, so it is null
     * before attachment.
     */
    public Context context;

    public UserBean userInfo;

    public RoundedImageView avatarView;

    /**
     * Created once in initView on the main looper; being null is also the guard that keeps
     * initView from wiring listeners twice.
     */
    public Handler uiHandler;

    public LoadingDialog loadingDialog;

    /**
     * Water committed to the running countdown. Any value above zero blocks a new start, and only
     * the addJinyan reply resets it to 0. Example: spending 30 sets it to 30, sends delWater 30,
     * and later sends addJinyan 30.
     */
    public int pendingWater = 0;
    /**
     * Runs loadUserData on the main thread; each successful or malformed reply posts this runnable
     * again, which forms the 5-second poll loop.
     */
    public Runnable refreshTask = () -> {
        loadUserData();
    };

    /**
     * Each reply replaces these maps whole rather than merging into them, and the UI runnables
     * read whichever map is current when they run.
     */
    public HashMap<String, Object> userData = new HashMap<>();
    public HashMap<String, Object> levelData = new HashMap<>();

    public Timer timer;
    public TimerTask timerTask;
    public int initialCountdown;
    public boolean isCounting;

    /**
     * Remaining countdown in milliseconds; 0 means idle, and the timer task treats 0 as the start
     * and jumps to 9000.
     */
    public long countdownMillis = 0;
    /**
     * Built without an explicit looper, so it handles messages on the thread that constructed the
     * fragment; the timer thread posts here so views are touched off the timer thread.
     */
    public Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 101 is the only code handled, and createCountdown is the only sender.
            if (msg.what == 101) {
                long millisUntilFinished = (long) msg.obj;

                TextView countdownTextView = (TextView) getCountdownTextHost().findViewById(R.id.todayTaskCountdown1);
                // Whole seconds by integer division: 9000 shows 9 and 0 shows 0.
                countdownTextView.setText("正在获取动力，剩余时间：" + millisUntilFinished / 1000);

                // With ticks going 9000, 8000 … 0, zero arrives on the tenth tick, about nine
                // seconds after the start. It hides the countdown, claims the pending water as
                // addJinyan and stops the timer.
                if (millisUntilFinished <= 0) {
                    getCountdownLayout().findViewById(R.id.todayTaskCountdown1Layout).setVisibility(View.GONE);
                    callUpdateNum("addJinyan", getPendingWater());
                    // Cancels the Timer but leaves the field set; the next start calls
                    // cancelTimers, which cancels it again and clears it.
                    getTimer().cancel();
                    setCountdownMillis(0);
                }
            }
        }
    };

    public TodayFragment() {
    }
    @Override
    public int getLayoutId() {
        return R.layout.fragment_sy_01;
    }

    /**
     * Wires every button of the screen once, starts polling and starts the idle icon animations.
     */
    @Override
    public void initView(View inflatedView) {
        if (uiHandler == null) {
            // 启动定时刷新任务
            uiHandler = new Handler(Looper.getMainLooper());
            // The first poll runs one second after the view is set up; later polls are scheduled
            // by the replies.
            uiHandler.postDelayed(refreshTask, 1000);

            Log.i("initView:::::", "------------");

            //用户头像
            avatarView = inflatedView.findViewById(R.id.today_avator);

            //根据点击弹出升级对话框
            View layout = inflatedView.findViewById(R.id.todayShengjiLayout);
            View btnShengjiClose = inflatedView.findViewById(R.id.todayShengjiCloseBtn);
            // Tapping this button shows the upgrade panel; the cancel button and a successful
            // upgrade reply hide it again.
            btnShengjiClose.setOnClickListener(v -> {
                layout.setVisibility(View.VISIBLE);
            });

            //确认升级的事件
            View upgradeBtn = inflatedView.findViewById(R.id.todayShengjiUpgrade);
            upgradeBtn.setOnClickListener(v -> {
                //发起请求升级到下一级
                requestUpgrade();
            });

            View cancelBtn = inflatedView.findViewById(R.id.todayShengjiCancel);
            cancelBtn.setOnClickListener(v -> {
                //关闭升级对话框
                layout.setVisibility(View.GONE);
            });

            //根据点击提现按钮跳转提现页面
            View btnJinyan = inflatedView.findViewById(R.id.todayTixianBtn);
            // Opens the withdrawal screen with no extras.
            btnJinyan.setOnClickListener(v -> {
                // 跳转到黄金提现：GoldToMoneyActivity
                Intent intent = new Intent(context, GoldToMoneyActivity.class);

                // 启动目标Activity
                startActivity(intent);
            });

            //根据点击弹出提供动力对话框
            View gongliLayout = inflatedView.findViewById(R.id.todayGongliLayout);
            View btnJinyanN = inflatedView.findViewById(R.id.todayJinyanBtn);
            btnJinyanN.setOnClickListener(v -> {
                gongliLayout.setVisibility(View.VISIBLE);
            });

            View btnGongliCancel = inflatedView.findViewById(R.id.todayGongliCancelBtn);
            btnGongliCancel.setOnClickListener(v -> {
                gongliLayout.setVisibility(View.GONE);
            });

            View btnGongliOk = inflatedView.findViewById(R.id.todayGongliOkBtn);
            // The confirm button only hides the panel and sends nothing.
            btnGongliOk.setOnClickListener(v -> {
                gongliLayout.setVisibility(View.GONE);
            });

            //根据点击弹出提水滴对话框
            View shuidiLayout = inflatedView.findViewById(R.id.todayShuidiLayout);
            View btnGongxianN = inflatedView.findViewById(R.id.todayGongxianBtn);
            btnGongxianN.setOnClickListener(v -> {
                shuidiLayout.setVisibility(View.VISIBLE);
            });

            /**
             * 关闭提水滴对话框
             */
            View btnShuidiCancel = inflatedView.findViewById(R.id.todayShuidiCancelBtn);
            btnShuidiCancel.setOnClickListener(v -> {
                shuidiLayout.setVisibility(View.GONE);
            });

            /**
             * 动力添加到贡献值的动画
             */
            View btnDongli23 = inflatedView.findViewById(R.id.todayDongli1);
            // Flies the dot toward the contribution counter while spinning and fading it, then
            // reports the reward. The offsets are the difference between the current positions of
            // the two views, and the animation moves translation from 0 to that offset.
            btnDongli23.setOnClickListener(v -> {
                //取出动力点到在右上角的贡献值坐标
                View baseView = btnDongli23;
                View targetView = inflatedView.findViewById(R.id.text_gongxian);

                //计算两点之间的距离
                float distanceX = targetView.getX() - baseView.getX();
                float distanceY = targetView.getY() - baseView.getY();

                // 清除视图上的动画
                baseView.clearAnimation();

                // 创建动画
                ObjectAnimator rotation = ObjectAnimator.ofFloat(baseView, "rotation", 0f, 360f);
                ObjectAnimator translationX = ObjectAnimator.ofFloat(baseView, "translationX", 0f, distanceX);
                ObjectAnimator translationY = ObjectAnimator.ofFloat(baseView, "translationY", 0f, distanceY);
                ObjectAnimator fade = ObjectAnimator.ofFloat(baseView, "alpha", 1f, 0.7f, 0f);

                // 将动画组合成一个动画集
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(rotation).with(translationX).with(translationY).with(fade);
                // All four animators share this 500 ms duration because the set overrides each
                // animator's own.
                animatorSet.setDuration(500);
                animatorSet.start();

                // The listener is attached after start(); this still works because the end event
                // arrives later on the main thread.
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation, boolean isReverse) {
                        // 动画结束后隐藏动力点并恢复透明度
                        baseView.setVisibility(View.GONE);
                        baseView.setAlpha(1f);

                        // 通知服务器+100贡献值
                        callUpdateNum("addDongli", 100);
                    }
                });
            });

            // 兑换数量减10
            View btn1Add = inflatedView.findViewById(R.id.todayTaskAddData1);
            // Lowers the amount by 10, with 10 as the floor. Example: 20 becomes 10, while 10
            // shows the minimum toast and stays. The text view is the only store of the chosen
            // amount and is parsed on every tap.
            btn1Add.setOnClickListener(v -> {
                TextView rightTextView = inflatedView.findViewById(R.id.todayCostTextView);
                int rightText = Integer.valueOf(rightTextView.getText().toString());
                if (rightText <= 10) {
                   ToastUtil.show(getContext(), "最低兑换10", 0);
                } else {
                    int rText = rightText - 10;
                    rightTextView.setText("" + rText);
                }
            });
            // 兑换数量加10
            View btn2Minus = inflatedView.findViewById(R.id.todayTaskMinusData1);
            // Raises the amount by 10 only if the result does not exceed the user's points.
            // Example: with 25 points, 20 becomes 30, which is over 25, so the toast shows and the
            // value stays.
            btn2Minus.setOnClickListener(v -> {
                TextView rightTextView = inflatedView.findViewById(R.id.todayCostTextView);
                int rightText = Integer.valueOf(rightTextView.getText().toString()) + 10;
                if (rightText > UserBean.instance.getPoints()) {
                    ToastUtil.show(getContext(), "您的水滴不足，快去观看视频吧", 0);
                } else {
                    rightTextView.setText("" + rightText);
                }
            });

            // 执行添加动力
            View btn3 = inflatedView.findViewById(R.id.todayAddActionBtn);
            // Starts a water-for-reward batch. A tap is ignored while an earlier batch is still
            // pending, and the amount is checked again because polling may have lowered the
            // points.
            btn3.setOnClickListener(v -> {
                if (getPendingWater() > 0) {
                    return;
                }

                TextView leftTextView = inflatedView.findViewById(R.id.todayCostTextView);
                int leftText = Integer.valueOf(leftTextView.getText().toString());

                // 检查
                if (leftText > UserBean.instance.getPoints()) {
                    ToastUtil.show(getContext(), "您的水滴不足，快去观看视频吧", 0);
                    return;
                }
                // Recorded before the request so the amount is known when the countdown ends and
                // so a second tap is blocked at once.
                setPendingWater(leftText);
                callUpdateNum("delWater", leftText);

                shuidiLayout.setVisibility(View.GONE);

                // 显示工作时间提示
                inflatedView.findViewById(R.id.todayTaskCountdown1Layout).setVisibility(View.VISIBLE);
                initialCountdown = 10;
                // Old timers must be cancelled and new ones built, because a cancelled Timer or an
                // already-scheduled TimerTask cannot be scheduled again.
                cancelTimers();
                createCountdown();
                // 将 TimerTask 安排到 Timer 中，每秒执行一次
                getTimer().schedule(getTimerTask(), 0, 1000);
                setCounting(false);
            });



            // 跳转分享页
            View dialogTixian = inflatedView.findViewById(R.id.todayShareBtn);
            dialogTixian.setOnClickListener(v -> {
                Intent intent = new Intent();
                // ShareGo is opened with no extras.
                intent.setClass(getContext(), ShareGo.class);
                startActivity(intent);
            });

            View btnUpdateDongli = inflatedView.findViewById(R.id.todayVideoBtn);
            btnUpdateDongli.setOnClickListener(v -> {
                ToastUtil.show(context, "视频待接入", 1);
            });

            //动力任务列表
            View btnDongliTaskData = inflatedView.findViewById(R.id.todayDongliTaskBtn);
            btnDongliTaskData.setOnClickListener(v -> {
                // Opens the in-app web page, passing its address in the "url" extra.
                Intent intent = new Intent(context, Webapp.class);
                String url="https://task.example/ditch/task?union_id=UNION_ID";
                intent.putExtra("url", url);
                startActivity(intent);
            });

            //动力任务列表
            View btnDongliTaskDataAll = inflatedView.findViewById(R.id.todayTaskAllInfo);
            btnDongliTaskDataAll.setOnClickListener(v -> {
                Intent intent = new Intent(context, Webapp.class);
                String url="https://task.example/ditch/task?union_id=UNION_ID";
                intent.putExtra("url", url);
                startActivity(intent);
            });

            // 分红池列表
            View btnPoolTaskDataAll = inflatedView.findViewById(R.id.todayHbListBtn);
            // Only a vip value of exactly 1 opens the bonus-pool list; any other value shows a
            // toast and opens BuyVip instead.
            btnPoolTaskDataAll.setOnClickListener(v -> {
                UserBean userBean = UserBean.instance;
                Intent intent;
                if (userBean.getVip() == 1) {
                    intent = new Intent();
                    intent.setClass(getContext(), HbListActivity.class);
                } else {
                    // 提示这个功能仅对VIP会员
                    ToastUtil.show(context, "只对VIP用户开放", 1);
                    intent = new Intent(context, BuyVip.class);
                }
                // 启动目标Activity
                startActivity(intent);
            });

            // Starts the idle jitter on the four icons once, together with the listener setup.
            startIconAnimations();

        }
    }
    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Reloads the avatar on every resume at 180×180 with no fade, using the placeholder while
        // loading. This relies on initView having set avatarView.
        RequestBuilder<Drawable> request = Glide.with(this).load(UserBean.instance.getAvator());
        request.override(180, 180);
        request.dontAnimate(); // 禁用过渡效果
        request.placeholder(R.mipmap.kjzh2);
        request.into(avatarView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        UserSessionHelper.get(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending runnable stops the poll loop. A reply already in flight then finds
        // no activity and returns before posting again.
        uiHandler.removeCallbacks(refreshTask);
        cancelTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //重新加载用户数据
    public final void loadUserData() {
        try {
            JSONStringer jsonStringer = new JSONStringer();
            jsonStringer.object();
            jsonStringer.key("ismy").value(1);
            jsonStringer.endObject();
            // 发送json数据
            connectionManager.post(jsonStringer.toString(), "index/getnum", new ResponseCallback() {
                @Override
                public void onResponse(String result) {
                    // Reset on every reply, before the activity check.
                    pendingCount = 0;
                    // A reply that comes after the fragment left its screen is dropped, and so is its next refresh.
                    if (getActivity() == null) return;
                    try {
                        JSONObject resultObject = new JSONObject(result);
                        userData = JsonUtils.toMap(resultObject);
                        levelData = JsonUtils.toMap(resultObject.getJSONObject("levinfo"));
                        // 刷新到状态
                        UserBean.instance.setCoins(resultObject.getInt("num_gongxian"));
                        UserBean.instance.setGold(resultObject.getInt("num_gold"));
                        UserBean.instance.setPoints(resultObject.getInt("num_water"));
                        UserBean.instance.setCycle(resultObject.getInt("num_jinyan"));
                        UserBean.instance.setNetType(resultObject.getInt("level"));
                        UserBean.instance.setRemark(resultObject.getString("vip_date"));
                        UserBean.instance.setLevel(resultObject.getInt("level_next_exp"));
                        UserBean.instance.setDistance(Float.valueOf(resultObject.getString("hb_money")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // 数据不完整：保留当前显示，5秒后再次刷新
                        getUiHandler().postDelayed(refreshTask, 5000);
                        return;
                    }

                    // View changes go through runOnUiThread because the thread that calls the
                    // callback is not fixed here; it runs at once if already on the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        TextView textGongxian = getGongxianTextHost().findViewById(R.id.text_gongxian);
                                                        textGongxian.setText("" + userData.get("num_gongxian").toString());
                                                        TextView textGoldOfSy = getGoldTextHost().findViewById(R.id.todayGoldOfSy);
                                                        textGoldOfSy.setText("" + userData.get("num_gold").toString());
                                                        //剩余水滴
                                                        TextView textWaterOfSy = getWaterTextHost().findViewById(R.id.todayWaterOfSy);
                                                        textWaterOfSy.setText("" + userData.get("num_water").toString() + "g");
                                                        // 分红池
                                                        TextView txtPoolViewOfSy = getPoolTextHost().findViewById(R.id.todayPoolTextNoticeWidget);
                                                        txtPoolViewOfSy.setText("当前分红池:￥" + userData.get("pool_money_all").toString() + "元");
                                                        // 刷新我的分红池
                                                        TextView txtPoolMeViewOfSy = getMyPoolTextHost().findViewById(R.id.todayPoolTextNoticeWidgetMe);
                                                        txtPoolMeViewOfSy.setText("分红可达:￥" + userData.get("pool_money_my").toString() + "元");

                                                        // The dot appears only when cycle (num_jinyan) is
                                                        // above zero. Example: a cycle of 0 leaves the dot
                                                        // in whatever state it was.
                                                        if (UserBean.instance.getCycle() > 0) {
                                                            // 显示动力点
                                                            TextView textJinyan = getJinyanTextHost().findViewById(R.id.text_jinyan);
                                                            textJinyan.setText("+" + userData.get("num_jinyan").toString());

                                                            View btnUpdateDongli = getDongliViewHost().findViewById(R.id.todayDongli1);
                                                            btnUpdateDongli.setVisibility(View.VISIBLE);

                                                            //让动力点动起来：animateJitter
                                                            animateJitter(getDongliViewHost().findViewById(R.id.todayDongli1), 1, 9);
                                                        }

                                                        // 升级信息
                                                        TextView levText = getLevelTextHost().findViewById(R.id.todayShengjiTextLevel);
                                                        // levinfo gives the next level's id and its dongli
                                                        // cost.
                                                        levText.setText("升级至Lv." + levelData.get("id").toString());
                                                        TextView costText = getCostTextHost().findViewById(R.id.todayShengjiTextCost);
                                                        costText.setText("消耗动力：" + levelData.get("num").toString() + "动力");
                                                    }
                                                });
                    // 5秒后再次刷新
                    getUiHandler().postDelayed(refreshTask, 5000);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }
    }
    //请求升级到下一级
    public final void requestUpgrade() {
        loadingDialog = LoadingDialog.show(context, "", true, true, null);

        //发送json数据
        try {
            JSONStringer jsonStringer = new JSONStringer();
            jsonStringer.object();
            jsonStringer.key("type").value("up");
            jsonStringer.endObject();
            // 发送json数据
            connectionManager.post(jsonStringer.toString(), "index/uplevel", new ResponseCallback() {
                @Override
                public void onResponse(String result) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    try {
                        JSONObject resultObject = new JSONObject(result);
                        String success = resultObject.getString("success");
                        if (success != null) {
                            ToastUtil.show(getActivity(), resultObject.getString("str"), 2);
                            // Only the literal "no" counts as failure; any other value reloads the
                            // data and hides the upgrade panel.
                            if (!success.equals("no")) {
                                // 重新加载数据
                                loadUserData();
                                //设置升级对话框消失
                                getUpgradeDialogView().findViewById(R.id.todayShengjiLayout).setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
        }

    }

    //关闭所有已启动的定时任务
    public void cancelTimers() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel(); // 停止计时
            timerTask = null;
        }
    }

    //新建倒计时任务：每次执行减少一秒，从零开始时重置为9秒
    public void createCountdown() {
        // 创建 TimerTask 类的实例
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // 0 becomes 9000; any other value drops by 1000. Example sequence: 9000, 8000, …,
                // 1000, 0.
                setCountdownMillis(getCountdownMillis() == 0 ? 9000 : getCountdownMillis() - 1 * 1000);

                // 使用 Message 对象将倒计时值发送给主线程
                Message message = new Message();
                message.what = 101;
                message.obj = getCountdownMillis();
                countdownHandler.sendMessage(message);
            }
        };

        // 创建 Timer 类的实例
        timer = new Timer();
    }
    //更新贡献值或者动力点到服务器
    public final void callUpdateNum(String fields, int points) {
        //发送json数据
        try {
            JSONStringer jsonStringer = new JSONStringer();
            jsonStringer.object();
            jsonStringer.key("type").value(fields);
            jsonStringer.key("num").value(points);
            jsonStringer.endObject();
            // 发送json数据
            connectionManager.post(jsonStringer.toString(), "index/updateNum", new ResponseCallback() {
                @Override
                public void onResponse(String result) {
                    // A reply that comes after the fragment left its screen is dropped.
                    if (getActivity() == null) return;
                    try {
                        JSONObject resultObject = new JSONObject(result);
                        userData = JsonUtils.toMap(resultObject);
                        //刷新个人中心
                        UserBean.instance.setCoins(resultObject.getInt("num_gongxian"));

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //更新贡献值或动力点
                                if (fields.equals("addJinyan")) {
                                    // Clearing here, rather than when the countdown ends, keeps a
                                    // new batch blocked until the server has confirmed the reward.
                                    setPendingWater(0);
                                    // 1、更新数据
                                    TextView textJinyan = getJinyanTextHost().findViewById(R.id.text_jinyan);
                                    textJinyan.setText("+" + userData.get("num_jinyan").toString());
                                    // 2、更新显现动画
                                    View btnUpdateDongli = getDongliViewHost().findViewById(R.id.todayDongli1);
                                    btnUpdateDongli.setVisibility(View.VISIBLE);

                                    //让动力点动起来：animateJitter
                                    animateJitter(getAddJinyanView().findViewById(R.id.todayDongli1), 1, 9);
                                }

                                // 更新贡献值
                                TextView textGongxian = getGongxianView().findViewById(R.id.text_gongxian);
                                textGongxian.setText("" + userData.get("num_gongxian").toString());
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
        }
    }

    //首页图片动画效果，出现抖动
    public final void startIconAnimations() {
        // Reads from rootView, so this must run after the base class has set it; each icon gets
        // its own start delay and amplitude.
        View layoutGongxian = rootView.findViewById(R.id.todayTaskAllBtn);
        animateJitter(layoutGongxian, 1, 4);

        View btnUpdateDongli2 = rootView.findViewById(R.id.todayDongli2);
        animateJitter(btnUpdateDongli2, 2, 9);

        View btnUpdateDongli3 = rootView.findViewById(R.id.todayDongli3);
        animateJitter(btnUpdateDongli3, 3, 12);

        View btnUpdateDongli4 = rootView.findViewById(R.id.todayDongli4);
        animateJitter(btnUpdateDongli4, 4, 5);
    }

    @SuppressLint("WrongConstant")
    public final void animateJitter(View view, int swi, int pointIdx) {
        List<Animator> list = new ArrayList<>();

        // X方向抖动动画
        ObjectAnimator xAnimator = ObjectAnimator.ofFloat(view, "translationX", -1 * pointIdx, pointIdx, -1 * pointIdx);
        xAnimator.setDuration(pointIdx * 1000);
        xAnimator.setRepeatCount(ObjectAnimator.INFINITE); // 无限重复
        xAnimator.setRepeatMode(ObjectAnimator.INFINITE);
        xAnimator.start();
        list.add(xAnimator);

        // Y方向抖动动画
        ObjectAnimator yAnimator = ObjectAnimator.ofFloat(view, "translationY", -1 * pointIdx / 2, pointIdx / 2, -1 * pointIdx / 2);
        yAnimator.setDuration(pointIdx * 800);
        yAnimator.setRepeatCount(ObjectAnimator.INFINITE); // 无限重复
        yAnimator.setRepeatMode(ObjectAnimator.INFINITE);
        yAnimator.start();
        list.add(yAnimator);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(list);
        animatorSet.setStartDelay(swi);
        animatorSet.start();
    }

    /**
     * This and the host getters below all return rootView, so every lookup searches the whole
     * inflated layout.
     */
    public View getGongxianView() {
        return rootView;
    }

    public View getAddJinyanView() {
        return rootView;
    }
    public View getCostTextHost() {
        return rootView;
    }
    public View getLevelTextHost() {
        return rootView;
    }
    public View getDongliViewHost() {
        return rootView;
    }

    public View getJinyanTextHost() {
        return rootView;
    }

    public View getPoolTextHost() {
        return rootView;
    }

    public View getMyPoolTextHost() {
        return rootView;
    }

    public View getWaterTextHost() {
        return rootView;
    }

    public View getGoldTextHost() {
        return rootView;
    }

     public View getGongxianTextHost() {
        return rootView;
    }

    public View getUpgradeDialogView() {
        return rootView;
    }

    public View getCountdownTextHost() {
        return rootView;
    }
    public View getCountdownLayout() {
        return rootView;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    public int getPendingWater() {
        return pendingWater;
    }

    /**
     * Returns the value it stored; this setter and the ones below are used as expressions.
     */
    public int setPendingWater(int pendingWater) {
        this.pendingWater = pendingWater;
        return pendingWater;
    }
    public int pendingCount;

    public TimerTask getTimerTask() {
        return timerTask;
    }

    public Timer getTimer() {
        return timer;
    }

    public boolean setCounting(boolean counting) {
        isCounting = counting;
        return counting;
    }

    public long getCountdownMillis() {
        return countdownMillis;
    }

    /**
     * Written from both the timer thread and the main thread without synchronisation.
     */
    public long setCountdownMillis(long countdownMillis) {
        this.countdownMillis = countdownMillis;
        return countdownMillis;
    }
}
