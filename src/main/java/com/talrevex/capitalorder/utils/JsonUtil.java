/*
 * Wraps org.json lookups so that a missing key gives null for arrays or an empty string for
 * strings instead of an exception; the remaining methods are aliases for these two.
 */
package com.talrevex.capitalorder.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	public JsonUtil() {
	}

	public JSONArray getJsonArray(JSONObject jsonObj, String arrName) throws JSONException {
		if (!jsonObj.has(arrName))
			return null;
		// A present key whose value is not an array still throws JSONException.
		return jsonObj.getJSONArray(arrName);
	}
	
	public String optStringValue(JSONObject jsonObj, String arrName) throws JSONException{
		if(!jsonObj.has(arrName)){
			return "";
		}
		return jsonObj.getString(arrName);
	}

	public String getString(JSONObject jsonObj, String name) throws JSONException {
		return optStringValue(jsonObj, name);
	}

	public JSONArray getJSONArray(JSONObject jsonObj, String name) throws JSONException {
		return getJsonArray(jsonObj, name);
	}

	public JSONArray getArray(JSONObject jsonObj, String name) throws JSONException {
		return getJsonArray(jsonObj, name);
	}

	public JSONArray optJsonArray(JSONObject jsonObj, String name) throws JSONException {
		return getJsonArray(jsonObj, name);
	}

}
