/*
 * An activity with no layout of its own that closes itself as soon as any touch event reaches it.
 */
package cn.ralvalin.xdy.tools.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

public class ShowPopUp extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		finish();
		return true;
	}

}
