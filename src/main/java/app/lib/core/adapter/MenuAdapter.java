/*
 * Feeds menu rows to a list view from string-keyed maps. Each row shows the map's name value as
 * text and an icon found by looking up the map's icon value as a drawable name. The caller assigns
 * items directly, and the list is read again on every bind.
 */
package app.lib.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvalin.xdy.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuAdapter extends BaseAdapter {
	
	public LayoutInflater inflater;
	public Context context;
	public ArrayList<HashMap<String, Object>> items;
	
	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows instead of failing.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		HashMap<String, Object> item = items.get(position);
		
		// A recycled row is reused as it is, and every field is rebound below.
		if(v == null) {
			v = inflater.inflate(R.layout.menu_item, null);
		}
		
		TextView tv = (TextView)v.findViewById(R.id.menu_title);
		ImageView iv = (ImageView)v.findViewById(R.id.menu_icon);
		tv.setText(""+item.get("name").toString());
		
		// getIdentifier returns 0 when no drawable has that name; for example, icon "menu_home"
		// resolves to the id of a drawable named menu_home.
		int icon_id = context.getResources().getIdentifier(item.get("icon").toString(), "drawable", context.getPackageName()); 
		
		iv.setImageResource(icon_id);
		
		v.setTag(position);
		
		return v;
	}
	
	public MenuAdapter(Context c){
		super();
		context = c;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
}
