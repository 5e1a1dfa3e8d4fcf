/*
 * Shows a list of named times and lets the user change each one. Every row is a map holding a
 * "name" and a "time" in hour:minute form, and the activity and TimeSetAdapter share the same list
 * object. Tapping a row opens a 24-hour TimePickerDialog set to that row's current time. The
 * chosen time is zero-padded, written back into the same map, passed to saveTime, and the adapter
 * is told to redraw.
 */
package cn.ralvalin.xdy.my;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.ralvalin.xdy.R;
import cn.ralvalin.xdy.tools.ConnectionManager;
import cn.ralvalin.xdy.widget.MyListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class TimeSetActivity extends ConnectionManager{
	
	public Context context;
	
	public MyListView listView;
	public TimeSetAdapter adapter;
	
	/**
	 * Each map must hold both "name" and "time", because the click handler and getView call
	 * toString() on both; "time" must be two integers joined by a colon.
	 */
	public ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_set_activity);

		context = this;
		
		this.initViews();
	}
	
	@Override
	public void onResume()	{
		super.onResume();
		
	}
	
	public final void initViews()	{
		TextView title = (TextView) findViewById(R.id.mytitle_title);
		title.setText("时间起始设置");
		
		Button backBtn = (Button) findViewById(R.id.mytitle_back_button);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		listView = (MyListView)findViewById(R.id.list_view);
		
		adapter = new TimeSetAdapter(context);
		
		listView.setDivider(null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()	{
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, final int position,
					long id) {
				
				// The map is fetched by list position, which matches the adapter row only because
				// the adapter is bound to this same list object.
				final HashMap<String, Object> item = items.get(position);
				
				String time = "" + item.get("time").toString();
				// For "07:30", the split gives ["07", "30"], so the dialog opens at hour 7, minute
				// 30; a value without a colon or with non-digits throws here before any dialog is
				// shown.
				String[] all=time.split(":");
				int hourOfDay = Integer.valueOf(all[0]);
				int minute = Integer.valueOf(all[1]);
		        Log.i("----", time + "____"+hourOfDay+"..."+minute );

				Calendar mCalendar = Calendar.getInstance();
				TimePickerDialog mTimePicker;
				mTimePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
							    public void onTimeSet(TimePicker timePicker, final int selectedHour, final int selectedMinute)	{
							    		
										// Values below 10 get a leading zero: hour 7 and minute 5
										// become "07" and "05", so the stored time is always
										// "HH:mm", e.g. "07:05".
										String hourString =  "" + ((selectedHour < 10) ? ("0" + selectedHour) : selectedHour) + "";
										
										String minutesString =  ""+((selectedMinute < 10) ? ("0" + selectedMinute) : selectedMinute)+"";
								
										item.put("time", hourString + ":" + minutesString);
										// The map was already changed in place, so this set stores
										// the same reference again and changes no other row.
										items.set(position, item);
										saveTime(item.get("name").toString(), item.get("time").toString());
										// The redraw is posted to the main thread; when the
										// listener already runs there, runOnUiThread executes it
										// at once.
										runOnUiThread(new Runnable()	{
											public void run()
											{
												adapter.setData(items);
												adapter.notifyDataSetChanged();
											}
										});
				
							    }
							}, hourOfDay, minute, true);
				mTimePicker.show();
				
			}
			
		});
		
		// Binds the adapter to the activity's own list, so later changes to items need only
		// notifyDataSetChanged to show.
		adapter.setData(items);
		adapter.notifyDataSetChanged();
		
	}
	
	public final void saveTime(String key_name, String time)	{
        
	}
	
	public class TimeSetAdapter extends BaseAdapter
	{
		public ArrayList<HashMap<String, Object>> data;
		public Context context;
		public LayoutInflater inflater;
		
		public TimeSetAdapter(Context context)
		{
			this.context = context;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Keeps the given list by reference, so it is not copied and the caller's later edits are
		 * visible to getView.
		 */
		public void setData(ArrayList<HashMap<String, Object>> addData)	{
			this.data = addData;
		}
		
		/**
		 * With no list set yet, the adapter reports zero rows, so getView is never asked for a
		 * position.
		 */
		public int getCount() {
			if(this.data != null)
				return this.data.size();
			else
				return 0;
		}
		public Object getItem(int position) {
			return this.data.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(final int position, View convertView, ViewGroup parent) {
			final HashMap<String, Object> info = data.get(position);
			
			// Reuses a recycled row when the list offers one and inflates a new row only when it
			// does not.
			if(convertView == null)	{
				convertView = this.inflater.inflate(R.layout.time_setting_item, null);
			}
			ImageView logo = (ImageView) convertView.findViewById(R.id.time_item_logo);
			TextView name = (TextView) convertView.findViewById(R.id.time_item_name);
			TextView time = (TextView) convertView.findViewById(R.id.time_item_time);

			
			String receiveName = "" + (String) info.get("name").toString();

			name.setText("" + (String) info.get("name").toString());
			time.setText("" + (String) info.get("time").toString());
			
			// Stores the row's position on the view as an Integer.
			convertView.setTag(Integer.valueOf(position));
			
			return convertView;
		}
	
	}
	
}
