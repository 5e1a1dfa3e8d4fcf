/*
 * Binds order maps to list rows. Each row shows the reason with a status suffix, the creation
 * time, and the amount between currency marks. Data arrives through setOrders and is read fresh on
 * each bind.
 */
package app.lib.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.ralvalin.xdy.R;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderAdapter extends BaseAdapter {
	
	public LayoutInflater inflater;
	public Context context;
	public ArrayList<HashMap<String, Object>> orders;
	
	public void setOrders(ArrayList<HashMap<String, Object>> ordersIn){
		orders = ordersIn;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are shown.
		return orders != null ? orders.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		HashMap<String, Object> item = orders.get(position);
		
		if(v == null) {
			v = inflater.inflate(R.layout.orderlist_item, null);
		}
		
		TextView reason = (TextView)v.findViewById(R.id.reason);
		TextView tdate = (TextView)v.findViewById(R.id.tdate);
		TextView type = (TextView)v.findViewById(R.id.type);

		// A missing status key throws NullPointerException, and non-numeric text throws
		// NumberFormatException, while this row is being bound.
		int status = Integer.valueOf(item.get("status").toString());
		
		String status_str = "";
		// Only codes 0, 1 and 9 get a suffix, and any other code leaves it empty; for example,
		// reason "late" with status 9 shows as "late - 通过".
		switch(status) {
			case 0:
				status_str = " - 拒绝";
				break;
			case 1:
				status_str = " - 待审";
				break;
			case 9:
				status_str = " - 通过";
				break;
		}
		
		reason.setText(item.get("reason")+status_str);
		tdate.setText(""+item.get("create_time"));
		// money must be present because toString is called on it; a value of "12.5" shows as
		// ￥12.5元.
		type.setText("￥"+item.get("money").toString()+"元");
		
		v.setTag(position);
		
		return v;
	}
	
	public OrderAdapter(Context c){
		super();
		context = c;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
}
