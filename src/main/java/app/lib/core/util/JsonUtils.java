/*
 * Converts org.json arrays and objects into lists of HashMaps whose values are strings, except
 * that list-valued keys are converted into nested lists. It also reports whether the app was built
 * debuggable.
 */
package app.lib.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import cn.ralvalin.xdy.tools.ConnectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils
{

	// Created once when the class loads, for its side effects only
	static
	{
		new ConnectionManager();
	}
	
	public static boolean isDebuggable(Context ctx) 
	{
	    boolean debuggable = false;

	    try
	    {
	        // Tests the FLAG_DEBUGGABLE bit of the application flags; any exception, such as one
	        // from a null context, leaves the result false.
	        debuggable = (0 != (ctx.getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE));
	    }catch(Exception e)
	    {
	    }

	    return debuggable;
	}
	public static ArrayList<HashMap<String, Object>> toMapList(JSONArray jsonArray) {
		ArrayList<HashMap<String, Object>> retArray = new ArrayList<HashMap<String, Object>>();

		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				Iterator<String> keys = item.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					Object value = null;
					// Only the keys list and goods_list are converted further; for example
					// {"id":3,"list":[{"a":1}]} becomes id "3" plus a list holding one map with a
					// "1".
					if (key.equals("list") || key.equals("goods_list")) {
						JSONArray array = new JSONArray(item.getString(key));
						value = toMapList(array);
					} else
						value = item.getString(key);

					map.put(key, value);
				}
				retArray.add(map);
			}
		} catch (JSONException e) {
			// A JSONException, such as one from a non-object element, ends the loop, and the maps
			// finished so far are returned without the failing one.
			e.printStackTrace();
		}

		return retArray;
	}

	public static HashMap<String, Object> toMap(JSONObject item) {
		HashMap<String, Object> map = new HashMap<String, Object>();

		try {
			Iterator<String> keys = item.keys();

			while (keys.hasNext()) {
				String key = keys.next();
				// This is a flat copy: nested objects and arrays are stored as their JSON text.
				String value = item.getString(key);
				map.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return map;
	}
}
