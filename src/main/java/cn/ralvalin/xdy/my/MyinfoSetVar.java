/*
 * onCreate takes the serializable "info" map from the intent extras before initView, which needs
 * its "title" entry for the prompt and its "var" entry to prefill the input. saveField reads the
 * input when Save is clicked, and the loading dialog it shows is dismissed on either reply.
 * Finishing returns to MyinfoSet, whose onResume reloads the member, so the saved value appears
 * there.
 */
package cn.ralvalin.xdy.my;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import common.app.base.LoadingDialog;
import common.app.base.util.ToastUtil;

import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.tools.ConnectionManager;

import com.kongzue.baseokhttp.util.JsonMap;

import lib.json.http.callback.JsonCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Edits the single member field named by info's "var", sends it to member/updateData, and closes
 * once it is saved.
 */
public class MyinfoSetVar extends ConnectionManager {
	public View rootView;
	/**
	 * Replaced by the caller's map when the intent carries an "info" extra.
	 */
	public HashMap<String, Object> info = new HashMap();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = LayoutInflater.from(this).inflate(R.layout.activity_myinfo_set_var, null);
		this.setContentView(this.rootView);
		Intent intent = this.getIntent();
		if (!intent.equals(null)) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.containsKey("info")) {
					this.info = (HashMap) bundle.getSerializable("info");
				}
			}
		}
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		this.initView();
	}

	public final void initView() {
		((TextView) this.rootView.findViewById(R.id.tv_title_bar)).setText("修改信息");
		Button btn_back = (Button) this.rootView.findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyinfoSetVar.this.finish();
			}
		});

		((TextView) this.rootView.findViewById(R.id.inputTipsView)).setText("请输入:" + this.info.get("title").toString());
		Button saveBtn = (Button) this.findViewById(R.id.saveButton);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyinfoSetVar.this.saveField();
			}
		});
		TextView valueView = (TextView) this.rootView.findViewById(R.id.valueInputView);

		Log.e("----", "" + this.info.get("var").toString());
		Log.e("----", "" + this.info.toString());
		// "var" names the key whose current value is edited
		valueView.setText(this.info.get(this.info.get("var").toString()).toString());
	}

	public void saveField() {
		// Shown until the reply arrives; both reply paths dismiss it.
		this.loadingDialog = LoadingDialog.show(this, "正在提交，请稍后", true, true, null);
		TextView valueView = (TextView) this.rootView.findViewById(R.id.valueInputView);

		try {
			JSONStringer e = new JSONStringer();
			e.object();
			// With var "nickname" the body is {"f_name":"nickname","f_value":<typed text>}.
			e.key("f_name").value(this.info.get("var").toString());
			e.key("f_value").value(valueView.getText().toString());
			e.endObject();
			Log.i("mmm", "mmm:" + e.toString());
			this.post(e.toString(), "member/updateData", new JsonCallback() {
				@Override
				public void onResponse(JsonMap data, Exception e) {
					// A save the server did not confirm shows why and keeps the screen open with
					// the typed value.
					if (!data.getString("success").equals("yes")) {
						MyinfoSetVar.this.loadingDialog.dismiss();
						ToastUtil.show(MyinfoSetVar.this, data.isEmpty() ? "提交失败，请稍后再试" : data.getString("str"));
						return;
					}
					ToastUtil.show(MyinfoSetVar.this, "信息已更新");
					MyinfoSetVar.this.loadingDialog.dismiss();
					// Closing only after a confirmed save means MyinfoSet reloads a value the
					// server has stored.
					MyinfoSetVar.this.finish();
				}
			});
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception ignored) {
		}

	}
}
