/*
 * Drives a login screen with three flows (password login, registration and password reset) plus an
 * SMS verification-code request with a 60-second resend countdown. onCreate wires the clickable
 * text views: register and forget both open the same account panel and differ only in the submit
 * label and whether the invite-code row shows, and that label later picks registerAccount or
 * resetPassword. Each flow checks its fields in order, shows a loading dialog, posts a JSON body
 * through the inherited post method, and on a success reply fills UserBean.instance and the
 * session store, then opens HomeActivity and finishes. The countdown is a Timer task posting tick
 * messages to timerHandler, while smsState gates repeat code requests.
 */
package cn.ralvalin.xdy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import common.app.base.LoadingDialog;
import common.app.base.util.UserSessionHelper;
import app.lib.core.user.UserBean;
import common.app.base.util.ToastUtil;

import cn.ralvalin.xdy.tools.ConnectionManager;

import lib.net.http.request.callback.ResponseCallback;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * post, loadingDialog and context are used unqualified and are not declared here, so they come
 * from the ConnectionManager superclass chain.
 */
public class Login extends ConnectionManager implements Handler.Callback {

    /**
     * Session key-value store; null until onCreate assigns it, so every putString call depends on
     * onCreate having run.
     */
    public UserSessionHelper userSession;
    /**
     * Timer and task are rebuilt for each countdown by startCountdown, and cancelCountdown sets
     * both back to null.
     */
    public Timer countdownTimer;
    public TimerTask countdownTask;
    /**
     * 1 lets requestVerifyCode proceed; 0 means a code request is pending or a countdown is
     * running.
     */
    public int smsState = 1; // 短信发送状态
    /**
     * Remaining milliseconds of the resend wait; 0 means no countdown, so the next tick restarts
     * it at 60000.
     */
    public long countdown = 0;
    /**
     * Created with the no-argument Handler constructor while the activity is built, so it is bound
     * to that thread's looper; ticks from the Timer thread are delivered here, which is why the
     * TextView is touched inside this handler and not in the task.
     */
    public Handler timerHandler = new Handler() {//计时--Handler
        @Override
        public void handleMessage(Message msg) {
            // 101 is the tick code that countdownTask sends; other message codes are ignored.
            if (msg.what == 101) {
                // obj holds the boxed Long from the task, and the cast unboxes it.
                long time = (long) msg.obj;
                Log.i("mHandlerT", "---mHandlerT:重新获取("+time/1000+")");
                TextView sendVerify = (TextView) findViewById(R.id.send_verify);
                // Integer division shows whole seconds, e.g. 60000 shows 60 and 59000 shows 59.
                sendVerify.setText("重新获取("+time/1000+")");
                // At zero the label is restored and smsState returns to 1, which lets
                // requestVerifyCode send again (as a failed code request does).
                if (time <= 0) {
                    sendVerify.setText("发送验证码");
                    // Cancelling the Timer stops its thread so no further ticks arrive after the
                    // label is restored.
                    countdownTimer.cancel();
                    countdown = 0;
                    smsState = 1;
                }
            }
        }
    };

    /**
     * Handler.Callback hook; returning false tells a Handler using this callback that the message
     * was not handled, so the Handler's own handleMessage would run.
     */
    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    //倒计时方法初始化
    public void startCountdown() {
        // Only builds the task and a fresh Timer; scheduling is left to the caller, which runs it
        // at 0 delay every 1000 ms. Trace: the first run sees 0 and sets 60000 (label 60), then
        // 59000 and so on, until the 61st run sends 0 and the handler ends the countdown.
        countdownTask = new TimerTask() {//计时
            @Override
            public void run() {
                if(countdown==0){
                    countdown=60000;
                }else{
                    countdown -= 1000;
                }
                android.os.Message msg = new Message();
                msg.what = 101;
                msg.obj = countdown;
                timerHandler.sendMessage(msg);
            }
        };
        // A cancelled Timer or TimerTask cannot be scheduled again, which is why both are created
        // anew on each start.
        countdownTimer = new Timer();
    }

    //关闭计时
    public void cancelCountdown() {
        // Both checks make this callable before any countdown exists and more than once, as from
        // the success callback and from onDestroy.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
    }

    /**
     * The context is cast to Activity, so passing any other Context type throws
     * ClassCastException; nothing happens when no view has focus.
     */
    public static void hideKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            Activity activity = (Activity) context;
            if (activity.getCurrentFocus() != null) {
                // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    //请求验证码
    public void requestVerifyCode() {
        /*--------非正常状态下，不能请求短信验证码------*/
        if (smsState != 1) {
            // Blocks a second request while one is pending or the countdown runs.
            return;
        }
        /*---------验证手机号是否正确----------*/
        EditText edit1 = (EditText) findViewById(R.id.rg_mobile);
        if (edit1.getText() == null) {
            ToastUtil.show(this, "请输入手机号",2);return ;
        }
        // The phone check is only a length test: exactly 11 characters, whatever they are.
        if (edit1.getText().toString().length() != 11) {
            ToastUtil.show(this, "请输入正确手机号",2);return ;
        }
        // Marked busy before the network call, so repeated taps are ignored while waiting for the
        // reply.
        smsState = 0;
        /*--------请求短信验证码服务器并进行计时-----------*/
        try {
            JSONStringer param = new JSONStringer();
            param.object();
            param.key("mobile").value(edit1.getText().toString());
            param.key("can_reg").value("2");
            param.endObject();
            Log.i("mmm", "---mmm:" + param.toString());
            // Posts to the member/getcode endpoint; the callback sets smsState back to 1 on a
            // refused, unparsable or failed request so the user can try again.
            post(param.toString(), "member/getcode", new ResponseCallback() {
                @Override
                public void onResponse(String t) {
                    Log.i("---article_getlist", t);
                    try {
                        JSONObject s = new JSONObject(t);
                        if (s.getString("success").equals("yes")) {
                            smsState = 0;
                            // Any earlier timer is stopped before a new one is built, so only one
                            // countdown ever ticks the label.
                            cancelCountdown();
                            startCountdown();
                            countdownTimer.schedule(countdownTask, 0, 1000);
                        } else {
                            smsState = 1;
                        }
                        // The server's str text is shown for both success and refusal.
                        ToastUtil.show(Login.this, s.getString("str"), 1);
                    } catch (JSONException e) {
                        // A reply that is not JSON, or lacks success, ends up here and re-enables
                        // sending.
                        smsState = 1;
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Exception e) {
                    // Network failure re-enables sending; no countdown is started.
                    smsState = 1;
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
    }

    //密码方式登录
    public void loginWithPassword() {
        // Hides the soft keyboard before validation and any toast or dialog.
        hideKeyboard(this);
        /*-------验证手机号码是否正确-------*/
        EditText edit1 = (EditText) findViewById(R.id.l_mobile);
        // temp holds the first failing check's message, checked in order: phone present, phone
        // length 11, password present, password at least 6; the request path returns early so only
        // failures reach the toast at the end.
        String temp = "";
        if (edit1.getText() == null) {
            temp = "请输入手机号";
        } else if (edit1.getText().toString().length() != 11) {
            temp = "请输入正确手机号";
        } else {
            EditText edit2 = (EditText) findViewById(R.id.l_password);
            if (edit2.getText() == null) {
                temp = "请输入密码";
            } else if (edit2.getText().toString().length() < 6) {
                temp = "密码不能低于6位";
            } else {
                /*-------密码和手机符合条件，发起服务进行发送服务器端-------*/
                loadingDialog = LoadingDialog.show(context, "", true, true, null);
                try {
                    JSONStringer param = new JSONStringer();
                    param.object();
                    param.key("is_login").value("yes");
                    param.key("mobile").value(edit1.getText().toString());
                    param.key("password").value(edit2.getText().toString());
                    param.endObject();
                    // Body carries is_login "yes" with mobile and password, posted to
                    // member/gologin.
                    post(param.toString(), "member/gologin", new ResponseCallback() {
                        @Override
                        public void onResponse(String t) {
                            Log.i("member_loginreg", t);
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            try {
                                JSONObject s = new JSONObject(t);
                                // getString throws instead of returning null when a key is absent,
                                // so a reply without success lands in the catch below.
                                String temp = s.getString("success");
                                if (temp != null) {
                                    // Only the exact value "no" counts as refusal; any other
                                    // value, such as "yes", is handled as a login.
                                    if (temp.equals("no")) {
                                        ToastUtil.show(Login.this, s.getString("str"),2);
                                    } else {
                                        // The mobile comes from the input field and the rest from
                                        // the reply; if any reply key is missing, getString throws
                                        // after the earlier setters have run and HomeActivity is
                                        // not opened.
                                        UserBean.instance.setMobile(edit1.getText().toString());
                                        UserBean.instance.setUserId(s.getString("uid"));
                                        UserBean.instance.setNickName(s.getString("nickname"));
                                        UserBean.instance.setSsoId(s.getString("sso_id"));
                                        UserBean.instance.setPayState(s.getString("bindwx"));
                                        // need_login is copied from the reply, and authLoginType
                                        // records that this session came from phone-number login.
                                        userSession.putString("need_login",s.getString("need_login"));
                                        userSession.putString("authLoginType","mobile");
                                        Intent intent = new Intent(Login.this, HomeActivity.class);
                                        startActivity(intent);
                                        // finish removes the login screen, so Back from
                                        // HomeActivity does not return to it.
                                        finish();
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("getAll", e.toString());
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                }
                return;
            }
        }
        // Reached only when a validation check failed.
        ToastUtil.show(this, temp,2);
    }

    //密码重置
    public void resetPassword() {
        /*-------验证手机号码是否正确-------*/
        EditText edit1 = (EditText) findViewById(R.id.rg_mobile);
        // Uses the same rg_* fields as registration; checks run in order: phone length 11, code at
        // least 4, password at least 6. Example: code "123" gives the wrong-code message and no
        // request is sent.
        String temp = "";
        if (edit1.getText() == null) {
            temp = "请输入手机号";
        } else if (edit1.getText().toString().length() != 11) {
            temp = "请输入正确手机号";
        } else {
            EditText edit2 = (EditText) findViewById(R.id.rg_verify);
            if (edit2.getText() == null) {
                temp = "请输入验证码";
            } else if (edit2.getText().toString().length() < 4) {
                temp = "请输入正确的验证码";
            } else {
                EditText edit3 = (EditText) findViewById(R.id.rg_password);
                if (edit3.getText() == null) {
                    temp = "请输入密码";
                } else if (edit3.getText().toString().length() < 6) {
                    temp = "密码不能低于6位";
                } else {
                    /*-------密码和手机符合条件，发起服务进行发送服务器端-------*/
                    loadingDialog = LoadingDialog.show(context, "", true, true, null);
                    // Body has mobile, password and code but no is_login key, posted to
                    // member/resetPass.
                    try {
                        JSONStringer param = new JSONStringer();
                        param.object();
                        param.key("mobile").value(edit1.getText().toString());
                        param.key("password").value(edit3.getText().toString());
                        param.key("code").value(edit2.getText().toString());
                        param.endObject();
                        post(param.toString(), "member/resetPass", new ResponseCallback() {
                            @Override
                            public void onResponse(String t) {
                                Log.i("article_getlist", t);
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                try {
                                    JSONObject s = new JSONObject(t);
                                    String temp = s.getString("success");
                                    if (temp != null) {
                                        if (temp.equals("no")) {
                                            ToastUtil.show(Login.this, s.getString("str"),2);
                                        } else {
                                            // Unlike password login, the mobile, pay state and
                                            // authLoginType are not stored here.
                                            UserBean.instance.setUserId(s.getString("uid"));
                                            UserBean.instance.setNickName(s.getString("nickname"));
                                            UserBean.instance.setSsoId(s.getString("sso_id"));
                                            userSession.putString("need_login",s.getString("need_login"));
                                            Intent intent = new Intent(Login.this, HomeActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("getAll", e.toString());
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                    }
                    return;
                }
            }
        }
        ToastUtil.show(this, temp,2);
    }

    //注册用户
    public void registerAccount() {
        /*-------验证手机号码是否正确-------*/
        EditText edit1 = (EditText) findViewById(R.id.rg_mobile);
        // Same checks as resetPassword plus the invite code from rg_ycode, which must be at least
        // 4 characters; the first failure is toasted.
        String temp = "";
        if (edit1.getText() == null) {
            temp = "请输入手机号";
        } else if (edit1.getText().toString().length() != 11) {
            temp = "请输入正确手机号";
        } else {
            EditText edit2 = (EditText) findViewById(R.id.rg_verify);
            if (edit2.getText() == null) {
                temp = "请输入验证码";
            } else if (edit2.getText().toString().length() < 4) {
                temp = "请输入正确的验证码";
            } else {
                EditText edit3 = (EditText) findViewById(R.id.rg_password);
                if (edit3.getText() == null) {
                    temp = "请输入密码";
                } else if (edit3.getText().toString().length() < 6) {
                    temp = "密码不能低于6位";
                } else {
                    EditText edit4 = (EditText) findViewById(R.id.rg_ycode);
                    if (edit4.getText() == null) {
                        temp = "请输入邀请码";
                    } else if (edit4.getText().toString().length() < 4) {
                        temp = "邀请码不正确";
                    } else {
                        /*-------密码和手机符合条件，发起服务进行发送服务器端-------*/
                        loadingDialog = LoadingDialog.show(context, "", true, true, null);
                        try {
                            JSONStringer param = new JSONStringer();
                            param.object();
                            // is_login "no" separates this body from password login, which sends
                            // "yes" with the same mobile and password keys.
                            param.key("is_login").value("no");
                            param.key("mobile").value(edit1.getText().toString());
                            param.key("password").value(edit3.getText().toString());
                            param.key("code").value(edit2.getText().toString());
                            param.key("ycode").value(edit4.getText().toString());
                            param.endObject();
                            // On a non-"no" reply the same user fields as a reset are stored
                            // before opening HomeActivity.
                            post(param.toString(), "member/reg", new ResponseCallback() {
                                @Override
                                public void onResponse(String t) {
                                    Log.i("article_getlist", t);
                                    if (loadingDialog != null && loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                    }
                                    try {
                                        JSONObject s = new JSONObject(t);
                                        String temp = s.getString("success");
                                        if (temp != null) {
                                            if (temp.equals("no")) {
                                                ToastUtil.show(Login.this, s.getString("str"),2);
                                            } else {
                                                UserBean.instance.setUserId(s.getString("uid"));
                                                UserBean.instance.setNickName(s.getString("nickname"));
                                                UserBean.instance.setSsoId(s.getString("sso_id"));
                                                userSession.putString("need_login",s.getString("need_login"));
                                                Intent intent = new Intent(Login.this, HomeActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e("getAll", e.toString());
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                        }
                        return;
                    }
                }
            }
        }
        ToastUtil.show(this, temp,2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // userSession must be assigned before putString and before any response callback writes to
        // it.
        userSession = UserSessionHelper.get(this);
        // The layout must be set before any findViewById below, or those lookups return null.
        setContentView(R.layout.login);

        userSession.putString("mcache_loading", "yes");

        // Final so the click listeners below can use it to show or hide the account panel.
        final LinearLayout accountLayout = (LinearLayout) findViewById(R.id.account);
        TextView reg = (TextView) findViewById(R.id.register);
        reg.setClickable(true);
        reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label set here is what the rg_go listener compares to decide which request
                // to send.
                TextView goView = (TextView) findViewById(R.id.rg_go);
                goView.setText("注册");
                accountLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.rg_ycode_layout).setVisibility(View.VISIBLE);
            }
        });

        TextView forget = (TextView) findViewById(R.id.forget);
        forget.setClickable(true);
        forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView goView = (TextView) findViewById(R.id.rg_go);
                goView.setText("重置");
                accountLayout.setVisibility(View.VISIBLE);
                // Reset needs no invite code, so its row is removed from the layout.
                findViewById(R.id.rg_ycode_layout).setVisibility(View.GONE);
            }
        });

        TextView rgBack = (TextView) findViewById(R.id.rg_back);
        rgBack.setClickable(true);
        rgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only hides the panel; typed field contents stay for the next time it opens.
                accountLayout.setVisibility(View.GONE);
            }
        });

        TextView sendVerify = (TextView) findViewById(R.id.send_verify);
        sendVerify.setClickable(true);
        sendVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestVerifyCode();
            }
        });

        TextView sendPassLogin = (TextView) findViewById(R.id.loginwith_password);
        sendPassLogin.setClickable(true);
        sendPassLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginWithPassword();
            }
        });

        TextView rggo = (TextView) findViewById(R.id.rg_go);
        rggo.setClickable(true);
        rggo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dispatch is by the submit view's current text: "注册" runs registerAccount, any
                // other text runs resetPassword.
                if(rggo.getText().toString().equals("注册")){
                    registerAccount();
                }else{
                    resetPassword();
                }
            }
        });
    }

    /**
     * These lifecycle overrides add nothing beyond the super call and, for resume, a log line.
     */
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.i("Login","onResume");
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onDestroy() {
        Log.i("Login","onDestroy");
        super.onDestroy();
        // Stops the countdown Timer thread so no more ticks are posted once the activity is
        // destroyed.
        cancelCountdown();
    }
}
