/*
 * Shows the member page: the user's name, avatar and nickname taken from the shared UserBean, a
 * set of rows that open other screens or show a notice, and a four-row menu list. onAttach stores
 * the context and session helper and builds a UserBean when none is shared. initView then wires
 * every click and fills the menu. onFragmentResume reloads the avatar and nickname each time it
 * runs. Menu clicks are routed by position: row 0 opens MyFabu and the other rows open Webapp with
 * that row's url.
 */
package cn.ralvalin.xdy.my;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import app.lib.core.user.UserBean;
import app.lib.core.adapter.MenuAdapter;
import common.app.base.util.UserSessionHelper;
import common.app.base.util.ToastUtil;

import cn.ralvalin.xdy.Fragment.AbstractSimpleLazyLifeCycleFragment;
import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.Webapp;
import cn.ralvalin.xdy.home.ShareGo;
import cn.ralvalin.xdy.tools.ConnectionManager;
import cn.ralvalin.xdy.tools.RoundedImageView;
import cn.ralvalin.xdy.widget.MyListView;

import com.kongzue.baseokhttp.util.JsonMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class MyInfoFragment extends AbstractSimpleLazyLifeCycleFragment {
    /**
     * Set in onAttach; the click handlers below use it to build intents and toasts.
     */
    Context context;

    private UserBean userHelper;

    private ScrollView scrollView;
    /**
     * Got in onAttach; initView calls it, so initView has to run after the fragment is attached.
     */
    private UserSessionHelper helper;
    private TextView scoreView;
    private TextView nameView;
    private RoundedImageView avatarView;
    private MyListView myListView;

    private MenuAdapter menuAdapter;
    private ArrayList<HashMap<String, Object>> menuItems = new ArrayList<>();
    private JsonMap userMap = new JsonMap();

    static {
        // Runs once, when the class is first loaded, and builds a ConnectionManager that is not
        // kept; any effect comes from that constructor.
        new ConnectionManager();
    }

    /**
     * Static flag that starts true. The handler passes it to handleResult and then clears it, so
     * only the first message after the class loads sees true unless setDataBool(true) is called
     * again.
     */
    private static boolean dataBool = true;
    private static boolean isDataBool() {
        return dataBool;
    }
    private static boolean setDataBool(boolean dataBool) {
        MyInfoFragment.dataBool = dataBool;
        return dataBool;
    }


    private static class InfoHandler extends Handler {
        /**
         * Weak, so a queued message doesn't keep a destroyed fragment alive; messages arriving
         * after it was collected are skipped.
         */
        private final WeakReference<MyInfoFragment> mActivityReference;
        InfoHandler(MyInfoFragment activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MyInfoFragment homeActivity = mActivityReference.get();
            if (homeActivity != null) {
                homeActivity.handleResult(msg, MyInfoFragment.isDataBool());
                MyInfoFragment.setDataBool(false);
            }
        }
    }

    private final InfoHandler handler = new InfoHandler(this);


    /**
     * Puts the page number in the arguments under "index", which Android keeps when it recreates
     * the fragment.
     */
    public static MyInfoFragment newInstance(int pageNum) {
        Bundle bundle = new Bundle();
        bundle.putInt("index", pageNum);

        MyInfoFragment fragment = new MyInfoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_member;
    }

    @Override
    public void initView(final View v) {
        scrollView = v.findViewById(R.id.scrollv_info);
        scrollView.setVisibility(View.VISIBLE);
        scoreView = v.findViewById(R.id.mem_jifen);
        nameView = v.findViewById(R.id.meminfo_name);
        // Reads the shared UserBean.instance; onAttach runs before this and builds a UserBean when
        // none is shared.
        nameView.setText(UserBean.instance.getSsoId());

        avatarView = v.findViewById(R.id.main_frag_image);

        helper.getString("need_login");

        v.findViewById(R.id.mem_info_line).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(context, MyinfoSet.class);
                MyInfoFragment.this.startActivity(intent);
            }
        });

        //我的收入
        v.findViewById(R.id.mem_sructure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ShouruActivity.class);
                MyInfoFragment.this.startActivity(intent);
            }
        });

        v.findViewById(R.id.mem_duizhang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MemListActivity.class);
                MyInfoFragment.this.startActivity(intent);
            }
        });

        v.findViewById(R.id.mem_chengshi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This row and the next only show a long toast saying the level is too low and the
                // feature isn't open; no screen opens.
                ToastUtil.show(context, "等级不足,城市运营未开放", Toast.LENGTH_LONG);
            }
        });

        v.findViewById(R.id.mem_guoji).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToastUtil.show(context, "等级不足,线下入驻未开放", Toast.LENGTH_LONG);
            }
        });

        v.findViewById(R.id.mem_vip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, BuyVip.class);
                MyInfoFragment.this.startActivity(intent);
            }
        });

        v.findViewById(R.id.mem_exchange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, GoldToMoneyActivity.class);
                MyInfoFragment.this.startActivity(intent);
            }
        });


        v.findViewById(R.id.mem_release).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // While the fragment is attached, getContext() gives the same host as the stored
                // context; this row and mem_info both open ShareGo.
                intent.setClass(getContext(), ShareGo.class);
                MyInfoFragment.this.startActivity(intent);
            }
        });

        v.findViewById(R.id.mem_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getContext(), ShareGo.class);
                MyInfoFragment.this.startActivity(intent);
            }
        });

        v.findViewById(R.id.mem_todo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, DongList.class);
                MyInfoFragment.this.startActivity(intent);
            }
        });


        v.findViewById(R.id.mem_fabu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(context, MyFabu.class);
                MyInfoFragment.this.startActivity(intent);
            }
        });

        v.findViewById(R.id.mem_feed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, Webapp.class);

                // The feedback page address is a fixed base plus the type segment feed and the
                // user's uuid; menu row 1 uses the same address.
                intent.putExtra("url", "https://app.service.example/Webapp/My/setting2/type/feed/os/android/uuid/" + UserBean.instance.getUuId());


                MyInfoFragment.this.startActivity(intent);

            }
        });

        v.findViewById(R.id.mem_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(context, About.class);
                MyInfoFragment.this.startActivity(intent);
            }
        });

        // Runs for i = 0 to 3, so four rows are added: 0 for my posts with no url, then 1 user
        // feedback, 2 user agreement and 3 privacy policy, each with a url whose type segment is
        // feed, yhxy or yszc.
        for (int i = 0; i < 4; i++) {
            HashMap<String, Object> map = new HashMap<>();
            if (i == 10) {
                map.put("icon", "icon_qianyue");
                map.put("name", "我的分红");
            } else if (i == 11) {
                map.put("icon", "icon_duihuan");
                map.put("name", "我的兑换");
            } else if (i == 0) {
                map.put("icon", "icon_fabu");
                map.put("name", "我的发布");
            } else if (i == 1) {
                map.put("icon", "icon_my_help");
                map.put("name", "用户反馈");
                map.put("url", "https://app.service.example/Webapp/My/setting2/type/feed/os/android/uuid/" + UserBean.instance.getUuId());
            } else if (i == 2) {
                map.put("icon", "icon_my_xieyi");
                map.put("name", "用户协议");
                map.put("url", "https://app.service.example/Webapp/My/setting2/type/yhxy/os/android/uuid/" + UserBean.instance.getUuId());
            } else if (i == 3) {
                map.put("icon", "icon_my_ys");
                map.put("name", "隐私政策");
                map.put("url", "https://app.service.example/Webapp/My/setting2/type/yszc/os/android/uuid/" + UserBean.instance.getUuId());
            }

            // Each map is added at index i, so a list position matches the branch taken above,
            // which the click routing below depends on.
            menuItems.add(map);

        }

        myListView = v.findViewById(R.id.listV_main);

        menuAdapter = new MenuAdapter(context);
        // The adapter is given the same list object, so the rows it shows are menuItems.
        menuAdapter.items = menuItems;
        myListView.setDivider(null);
        myListView.setAdapter(menuAdapter);

        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;

                // Routes by position only; the id argument is not used.
                if (position == 10) {
                    intent = new Intent(context, MyMoneyActivity.class);
                    MyInfoFragment.this.startActivity(intent);
                } else if (position == 11) {
                    intent = new Intent(context, MyGoods.class);
                    MyInfoFragment.this.startActivity(intent);
                } else if (position == 0) {
                    intent = new Intent(context, MyFabu.class);
                    MyInfoFragment.this.startActivity(intent);
                } else {
                    // Rows 1 to 3 end up here, and each of them has a url set in the loop above.
                    HashMap<String, Object> map = menuItems.get(position);
                    intent = new Intent(context, Webapp.class);
                    intent.putExtra("url", map.get("url").toString());
                    MyInfoFragment.this.startActivity(intent);
                }

            }
        });

    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        // Loads the avatar at 180 by 180 pixels, centre-cropped, and shows icon_no_login while it
        // loads; this runs on every resume so a changed avatar appears.
        RequestBuilder<Drawable> avatarRequest = Glide.with(this).load(UserBean.instance.getAvator());
        avatarRequest.override(180, 180);
        avatarRequest.centerCrop();
        avatarRequest.placeholder(R.mipmap.icon_no_login);
        avatarRequest.into(avatarView);

        // Shows the nickname in the score field; with no nickname the concatenation shows "null".
        scoreView.setText("" + UserBean.instance.getNickName());

    }


    public void handleResult(Message msg, boolean ifPendingUpdate) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Taken here so it is ready before initView reads from it.
        helper = UserSessionHelper.get(context);

        // When no UserBean is shared, a new one is built and initInstance is called on it, because
        // initView and onFragmentResume read UserBean.instance.
        if (UserBean.instance == null) {
            userHelper = new UserBean();
            userHelper.initInstance();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

}
