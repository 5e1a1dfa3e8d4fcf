/*
 * Activity for the about screen. It sets the title, shows a back button that finishes the
 * activity, and wires two entries that each open Webapp on a settings page for the current user.
 */
package cn.ralvalin.xdy.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.lib.core.user.UserBean;

import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.Webapp;
import cn.ralvalin.xdy.tools.ConnectionManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 关于我们
 */
public class About extends ConnectionManager{

	// 临时store
	public UserBean app;
	private ArrayList<HashMap<String, String>> rList = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> rList2 = new ArrayList<>();
	public Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// Kept so that the anonymous click listeners can build Intents with this activity as
		// context.
		this.context = this;

		bindViews();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public final void bindViews() {

		((TextView) findViewById(R.id.page_title)).setText("关于我们");

		// 退出
		Button back = (Button) findViewById(R.id.back_btn);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 用户协议
		findViewById(R.id.xy_url).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent it = new Intent(context, Webapp.class);
				// The page is chosen by a type segment in the path. The user's uuid from the
				// UserBean singleton is appended last and is read at click time.
				it.putExtra("url", "https://portal.example/Webapp/My/setting/type/yhxy/os/android/uuid/" + UserBean.instance.getUuId());
				startActivity(it);
			}
		});

		findViewById(R.id.zcxy_url).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent it = new Intent(context, Webapp.class);
				// Same route as the entry above, differing only in the type segment.
				it.putExtra("url", "https://portal.example/Webapp/My/setting/type/yszc/os/android/uuid/" + UserBean.instance.getUuId());
				startActivity(it);
			}
		});
	}

}
