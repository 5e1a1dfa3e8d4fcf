/*
 * Binds record maps to list rows showing reason, date, and type joined to a count. Records are
 * supplied through setRecords and read fresh on each bind.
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

public class RecordAdapter extends BaseAdapter {
	
	public LayoutInflater inflater;
	public Context context;
	public ArrayList<HashMap<String, Object>> records;
	
	public void setRecords(ArrayList<HashMap<String, Object>> recordsIn){
		records = recordsIn;
	}
	
	public void setFilter(String filter){
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are shown.
		return records != null ? records.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		HashMap<String, Object> item = records.get(position);
		
		if(v == null) {
			v = inflater.inflate(R.layout.recordlist_item, null);
		}
		
		TextView reason = (TextView)v.findViewById(R.id.reason);
		TextView tdate = (TextView)v.findViewById(R.id.tdate);
		TextView type = (TextView)v.findViewById(R.id.type);
		
		// The status value must be present and numeric, or binding this row throws.
		int status = Integer.valueOf(item.get("status").toString());
		
		// Concatenating with "" turns a missing reason or date into the text null instead of
		// failing.
		reason.setText(""+item.get("reason"));
		tdate.setText(""+item.get("tdate"));
		// type and num are joined with no separator, so type "in" and num "30" display as "in30";
		// num must be present because toString is called on it.
		type.setText(item.get("type")+item.get("num").toString());
		
		v.setTag(position);
		
		return v;
	}
	
	public RecordAdapter(Context c){
		super();
		context = c;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
}
