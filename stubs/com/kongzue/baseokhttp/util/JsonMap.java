// Stand-in for BaseOkHttp's JsonMap (com.kongzue:baseokhttp, not served by Maven Central): an
// ordered map over a JSON object, parsed with org.json. Nested objects become JsonMaps, arrays
// stay JSONArrays. Getters never throw: absent keys give "", 0, an empty map or an empty array.
// Written from this app's callers only.
package com.kongzue.baseokhttp.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonMap extends LinkedHashMap<String, Object> {

    public JsonMap() {
    }

    /** Parses a JSON object; null, empty, invalid or non-object text gives an empty map. */
    public JsonMap(String json) {
        if (json == null) return;
        try {
            fill(new JSONObject(json));
        } catch (JSONException e) {
            clear();
        }
    }

    private JsonMap(JSONObject obj) {
        fill(obj);
    }

    private void fill(JSONObject obj) {
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object v = obj.opt(key);
            if (v instanceof JSONObject) v = new JsonMap((JSONObject) v);
            put(key, v == JSONObject.NULL ? null : v);
        }
    }

    /** The value as text; "" when absent or null. */
    public String getString(String key) {
        Object v = get(key);
        return v == null ? "" : v.toString();
    }

    /** The value as a whole number; 0 when absent or not a number. */
    public int getInt(String key) {
        Object v = get(key);
        if (v instanceof Number) return ((Number) v).intValue();
        try {
            return (int) Double.parseDouble(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The nested object; an empty map when absent or not an object. */
    public JsonMap getJsonMap(String key) {
        Object v = get(key);
        return v instanceof JsonMap ? (JsonMap) v : new JsonMap(v == null ? null : v.toString());
    }

    /** The nested array (for JsonUtils.toMapList); an empty array when absent or not an array. */
    public JSONArray getList(String key) {
        Object v = get(key);
        if (v instanceof JSONArray) return (JSONArray) v;
        try {
            return new JSONArray(String.valueOf(v));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** This map as an org.json object. */
    public JSONObject getJsonObj() {
        return new JSONObject(this);
    }

    /** The JSON text of this map. */
    @Override
    public String toString() {
        return getJsonObj().toString();
    }
}
