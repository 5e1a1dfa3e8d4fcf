/*
 * Full-screen, title-less activity that shows the activity_pop_hb_window layout in a window
 * narrower and shorter than the screen. Its close button finishes the activity, and its confirm
 * button calls onConfirm.
 */
package cn.ralvalin.xdy.home;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import app.common.core.display.DensityUtil;

import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.tools.ConnectionManager;

public class PopHbWindow extends ConnectionManager{
	private boolean isInitialized = false;
	
	private int screenWidth;
	private int screenHeight;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView; Android throws if content has
		// already been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏设置
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		View decorView = getWindow().getDecorView();
		// Hide the status bar.
		int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
		decorView.setSystemUiVisibility(uiOptions);
		setContentView(R.layout.activity_pop_hb_window);
		
		// Pixel size of the whole display, used below to size the window.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;  
		screenHeight = dm.heightPixels;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		lp.width = screenWidth - 40;
		lp.height = screenHeight - 80;
		// This call sets the window size: screen width less DensityUtil.dip2px(this, 40), and
		// screen height less DensityUtil.dip2px(this, 200).
		getWindow().setLayout(screenWidth - DensityUtil.dip2px(this, 40), screenHeight - DensityUtil.dip2px(this, 200));
		
		
		RelativeLayout all_layout = (RelativeLayout) findViewById(R.id.all_layout);
		RelativeLayout.LayoutParams all_lp = (RelativeLayout.LayoutParams)all_layout.getLayoutParams();

		
		bindClickListeners();
		initData();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void initData(){

	}
	
	private void bindClickListeners() {
		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// One listener serves both buttons and branches on the clicked view's id. Any
				// other id does nothing.
				switch(v.getId()){
				case R.id.close_button:
				{
					finish();
				}
				break;
				case R.id.confirm_button:
				{
					onConfirm();
				}
				break;
				};
			}
		};
		this.findViewById(R.id.close_button).setOnClickListener(clickListener);
		this.findViewById(R.id.confirm_button).setOnClickListener(clickListener);
	}
	private void onConfirm() {
	}
}
