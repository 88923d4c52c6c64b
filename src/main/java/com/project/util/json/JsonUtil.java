package com.project.util.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON reading helpers: a missing key gives "" for a string and null for an array. The order
 * module's JsonUtil holds the rules; these are the names the app calls them by.
 */
public class JsonUtil extends com.talrevex.capitalorder.utils.JsonUtil {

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
