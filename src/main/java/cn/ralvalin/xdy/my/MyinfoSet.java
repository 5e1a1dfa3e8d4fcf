/*
 * Shows the member profile as five fixed rows (avatar, mobile, real name, nickname, sex) with a
 * logout button. onResume posts member/getMember, copies each key of the reply as a string into
 * userInfo and messages InfoHandler, which redraws the list. Real name and nickname rows open
 * MyinfoSetVar with userInfo. The sex row opens a dialog that writes the pick locally and saves it
 * with updateField, which restores the earlier value unless the server answers success "yes". The
 * avatar row starts a photo picker, and logout posts member/logout before resetting session state
 * and closing the screen.
 */
package cn.ralvalin.xdy.my;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import common.app.base.LoadingDialog;
import app.lib.core.util.StringHolder;
import app.lib.core.user.AppState;
import app.lib.core.user.UserBean;
import common.app.base.util.UserSessionHelper;
import common.app.base.util.ToastUtil;

import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.tools.ConnectionManager;

import com.kongzue.baseokhttp.util.JsonMap;
import me.iwf.photopicker.PhotoPicker;

import com.bumptech.glide.Glide;
import lib.json.http.callback.JsonCallback;
import lib.net.http.request.callback.ResponseCallback;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;

public class MyinfoSet extends ConnectionManager {
	public ListView listView;
	public LayoutInflater inflater;
	public MyinfoSet.SettingsAdapter adapter;
	/**
	 * Server fields plus the "title" and "var" entries added before opening the editor; the
	 * adapter reads it and the whole map is passed to MyinfoSetVar.
	 */
	public HashMap<String, Object> userInfo = new HashMap();
	public android.app.Dialog dialog;
	public View dialogView;
	public Button sexMaleButton;
	public Button sexFemaleButton;
	/**
	 * Null until a photo is picked; once set, the avatar row loads it instead of the UserBean
	 * avatar.
	 */
	public String avatarPath = null;
	/** The sex shown when the sex dialog opened, put back when saving the pick fails. */
	public Object sexBeforePick;
	/**
	 * UserBean sex id when the dialog opened, put back by updateField when the save fails.
	 */
	public int sexIdBeforePick;
	/**
	 * Created during construction on the main thread, so messages from network callbacks are
	 * handled on the UI thread.
	 */
	public final MyinfoSet.InfoHandler handler = new MyinfoSet.InfoHandler(this);

	public static class InfoHandler extends Handler {
		public final WeakReference<MyinfoSet> activityRef;

		public InfoHandler(MyinfoSet activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MyinfoSet activity = activityRef.get();
			if (activity != null) {
				activity.handleUpdate(msg);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = LayoutInflater.from(this).inflate(R.layout.acitivity_my_info, null);
		this.setContentView(view);
		this.initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume makes a value saved in MyinfoSetVar show after returning here.
		this.loadUserInfo();
	}

	public void loadUserInfo() {
		try {
			JSONStringer e = new JSONStringer();
			e.object();
			// Body is {"sso_id": <current id>}.
			e.key("sso_id").value(UserBean.instance.getSsoId());
			e.endObject();
			Log.i("mmm", "mmm:" + e.toString());
			this.post(e.toString(), "member/getMember", new JsonCallback(){
				@Override
				public void onResponse(JsonMap data, Exception e) {

					// Each returned key overwrites its entry; entries the reply lacks, such as
					// title and var, are kept.
					Iterator it = data.getJsonObj().keys();
					while(it.hasNext()){
						String key = (String) it.next();
						String value = data.getString(key);
						userInfo.put(key, value);
					}
					// pageIndex comes from the superclass; handleUpdate only acts on what 1, so a
					// what 2 message redraws nothing.
					if (MyinfoSet.this.pageIndex == 0) {
						MyinfoSet.getHandler(MyinfoSet.this).sendEmptyMessage(1);
					} else {
						MyinfoSet.getHandler(MyinfoSet.this).sendEmptyMessage(2);
					}

				}
			});
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception ignored) {
		}

	}

	public final void initView() {
		((TextView) this.findViewById(R.id.tv_title_bar)).setText("我的信息");
		Button btn_back = (Button) this.findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyinfoSet.this.finish();
			}
		});
		Button logout = (Button)this.findViewById(R.id.logoutbutton);
		logout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyinfoSet.this.logout();
			}
		});
		this.listView = (ListView) this.findViewById(R.id.zone_setting);
		this.adapter = new MyinfoSet.SettingsAdapter(this);
		this.inflater = LayoutInflater.from(this);

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (position == 0) {
					PhotoPicker.PhotoPickerBuilder pickerBuilder = PhotoPicker.builder();
					// Only one photo can be chosen, which is why onActivityResult takes just the
					// first path.
					pickerBuilder.setPhotoCount(1);
					pickerBuilder.start(MyinfoSet.this);
				} else if (position == 1) {
					// The mobile number row has no click action
				} else if (position == 2) {
					Intent intent2 = new Intent();
					intent2.setClass(MyinfoSet.this, MyinfoSetVar.class);
					// title is the editor's prompt. var names the userInfo key it edits and sends
					// as f_name, so "realname" prefills userInfo.get("realname").
					userInfo.put("title", "姓名");
					userInfo.put("var", "realname");
					Bundle bundle2 = new Bundle();
					bundle2.putSerializable("info", userInfo);
					intent2.putExtras(bundle2);
					MyinfoSet.this.startActivity(intent2);
				} else if (position == 3) {
					Intent intent3 = new Intent();
					intent3.setClass(MyinfoSet.this, MyinfoSetVar.class);
					userInfo.put("title", "昵称");
					userInfo.put("var", "nickname");
					Bundle bundle3 = new Bundle();
					bundle3.putSerializable("info", userInfo);
					intent3.putExtras(bundle3);
					MyinfoSet.this.startActivity(intent3);
				} else if (position == 4) {
					// Snapshot taken before either dialog button changes userInfo or UserBean.
					sexBeforePick = userInfo.get("sex_id");
					sexIdBeforePick = UserBean.instance.sexId;
					// Each tap builds a new dialog and new button listeners; the dialog field
					// points at the latest one.
					dialogView = inflater.inflate(R.layout.dialog_sex_select, (ViewGroup) null);
					dialog = new android.app.Dialog(MyinfoSet.this, R.style.MyDialog);
					dialog.getWindow().setContentView(dialogView);
					dialog.show();
					sexMaleButton = (Button) dialogView.findViewById(R.id.sex_select_male);
					sexMaleButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
							// Stored as an int here, while server values are strings; the adapter
							// compares by toString, so 1 and "1" both match.
							userInfo.put("sex_id", 1);
							UserBean.instance.setSexId(1);
							MyinfoSet.this.updateField("sex_id", "1");
						}
					});
					sexFemaleButton = (Button) dialogView.findViewById(R.id.sex_select_female);
					sexFemaleButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
							userInfo.put("sex_id", 2);
							UserBean.instance.setSexId(2);
							MyinfoSet.this.updateField("sex_id", "2");
						}
					});
				}

			}
		});
		this.listView.setAdapter(this.adapter);
	}

	public void handleUpdate(Message msg) {
		// Also dismisses the loading dialog that updateField shows; a message with any other what
		// does nothing.
		if (msg.what == 1) {
			this.adapter.notifyDataSetChanged();
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}

	}

	public void updateField(String fName, String fValue) {
		// Stays up until the reply handler sends message 1.
		loadingDialog = LoadingDialog.show(this, "正在提交，请稍后", true, true, null);

		try {
			JSONStringer e = new JSONStringer();
			e.object();
			// For a sex pick the body is {"f_name":"sex_id","f_value":"2"}.
			e.key("f_name").value(fName);
			e.key("f_value").value(fValue);
			e.endObject();
			Log.i("mmm", "mmm:" + e.toString());
			this.post(e.toString(), "member/updateData", new JsonCallback() {
				@Override
				public void onResponse(JsonMap data, Exception e) {
					// A save the server did not confirm shows why and puts the sex shown before back.
					if (!data.getString("success").equals("yes")) {
						// A null snapshot means the key was absent, so it is removed and
						// containsKey stays false, as before the pick.
						if (sexBeforePick == null) userInfo.remove("sex_id"); else userInfo.put("sex_id", sexBeforePick);
						UserBean.instance.setSexId(sexIdBeforePick);
						// An empty reply gets a fixed message; otherwise the server's "str" text
						// is shown.
						ToastUtil.show(MyinfoSet.this, data.isEmpty() ? "提交失败，请稍后再试" : data.getString("str"));
						// Both outcomes send 1, so the row redraws with the current value and the
						// loading dialog closes.
						MyinfoSet.getHandler(MyinfoSet.this).sendEmptyMessage(1);
						return;
					}
					ToastUtil.show(MyinfoSet.this, "信息已更新");
					MyinfoSet.getHandler(MyinfoSet.this).sendEmptyMessage(1);
				}
			});
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception ignored) {
		}

	}

	public static InfoHandler getHandler(MyinfoSet activity) {
		return activity.handler;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Either PhotoPicker.REQUEST_CODE or 666 is accepted as the picker result.
		if (resultCode == Activity.RESULT_OK && (requestCode == PhotoPicker.REQUEST_CODE || requestCode == 666)) {
			List<String> list = null;
			if (data != null) {
				// The picker returns its selections under "SELECTED_PHOTOS"; without data the list
				// stays null and nothing changes.
				list = data.getStringArrayListExtra("SELECTED_PHOTOS");
			}
			if (list != null) {
				avatarPath = list.get(0);
				Log.i("image_logo", avatarPath);
				// Redraw so the avatar row loads the new local path.
				adapter.notifyDataSetChanged();
			}

		}
	}

	public void logout(){

		try {
			JSONStringer e = new JSONStringer();
			e.object();
			// Body is {"type":"logout"}.
			e.key("type").value("logout");
			e.endObject();
			Log.i("mmm", "mmm:" + e.toString());
			this.post(e.toString(), "member/logout", new ResponseCallback() {
				@Override
				public void onResponse(String response) {

					Log.i("article_getlist", response);
					// The superclass handles the logout reply before the local session is reset.
					MyinfoSet.this.handleResponse(response,"member_logout");
					if(!AppState.isEnabled()){
						try {
							if(!AppState.getUserId().equals(null)){
								// Clears the session id and sets a placeholder nickname; the three
								// prefs accessors return one sessionHelper, so all three flags go
								// to the same store.
								UserBean.instance.setSsoId("");
								UserBean.instance.setNickName("游客");
								MyinfoSet.getAuthPrefs(MyinfoSet.this).putString("authLoginType", "no");
								MyinfoSet.getLogoutPrefs(MyinfoSet.this).putString("logout", "yes");
								MyinfoSet.getLoginPrefs(MyinfoSet.this).putString("need_login", "yes");
								// Tells EventBus subscribers, by a StringHolder of "logout", that
								// the user has logged out.
								org.greenrobot.eventbus.EventBus.getDefault().post(StringHolder.of("logout"));
								MyinfoSet.this.finish();
							}
						} catch (Exception e) {
							Log.e("getAll", e.toString());
						}

					}

				}
			});
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception ignored) {
		}

	}
	public static UserSessionHelper getAuthPrefs(MyinfoSet activity) {
		return activity.sessionHelper;
	}
	public static UserSessionHelper getLogoutPrefs(MyinfoSet activity) {
		return activity.sessionHelper;
	}
	public static UserSessionHelper getLoginPrefs(MyinfoSet activity) {
		return activity.sessionHelper;
	}
	public class SettingsAdapter extends BaseAdapter {
		public LayoutInflater inflater;
		public Context context;

		public SettingsAdapter(Context context) {
			this.context = context;
			// "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
			this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
		}

		public int getCount() {
			// Fixed to the five positions 0 to 4 that onItemClick and getView handle.
			return 5;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return (long) position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			MyinfoSet.SettingsAdapter.SettingsViewHolder viewHolder;
			if (convertView == null) {
				// Views are looked up once per inflated row and reused through the holder tag.
				viewHolder = new MyinfoSet.SettingsAdapter.SettingsViewHolder();
				convertView = this.inflater.inflate(R.layout.my_info_item, null);
				viewHolder.avatarView = (ImageView) convertView.findViewById(R.id.item_useravatar);
				ImageView avatarEditBtn = (ImageView) convertView.findViewById(R.id.item_useravatar_edit_btn);
				viewHolder.labelView = (TextView) convertView.findViewById(R.id.item_label);
				viewHolder.valueView = (TextView) convertView.findViewById(R.id.item_value);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (MyinfoSet.SettingsAdapter.SettingsViewHolder) convertView.getTag();
			}
			if (position == 0) {
				viewHolder.labelView.setText("头像");
				viewHolder.avatarView.setVisibility(View.VISIBLE);
				if (MyinfoSet.this.avatarPath != null) {
					Glide.with(this.context).load(MyinfoSet.this.avatarPath).into(viewHolder.avatarView);
				} else {
					Glide.with(this.context).load(UserBean.instance.getAvator()).into(viewHolder.avatarView);
				}
			} else if (position == 1) {
				viewHolder.labelView.setText("手机号");
				if (MyinfoSet.this.userInfo.containsKey("mobile")) {
					viewHolder.valueView.setText(MyinfoSet.this.userInfo.get("mobile").toString());
				}
			} else if (position == 2) {
				viewHolder.labelView.setText("姓名");
				if (MyinfoSet.this.userInfo.containsKey("realname")) {
					viewHolder.valueView.setText(MyinfoSet.this.userInfo.get("realname").toString());
				}
			} else if (position == 3) {
				viewHolder.labelView.setText("昵称");
				if (MyinfoSet.this.userInfo.containsKey("nickname")) {
					viewHolder.valueView.setText(MyinfoSet.this.userInfo.get("nickname").toString());
				}
			} else if (position == 4) {
				viewHolder.labelView.setText("性别");
				if (MyinfoSet.this.userInfo.containsKey("sex_id")) {
					// toString makes the int written by the dialog and the string from the server
					// compare alike.
					if (MyinfoSet.this.userInfo.get("sex_id").toString().equals("1")) {
						viewHolder.valueView.setText("男");
					} else if (MyinfoSet.this.userInfo.get("sex_id").toString().equals("2")) {
						viewHolder.valueView.setText("女");
					}
				}
			}

			return convertView;
		}

		public final class SettingsViewHolder {
			public ImageView avatarView;
			public TextView labelView;
			public TextView valueView;

			public SettingsViewHolder() {
			}
		}
	}
}
