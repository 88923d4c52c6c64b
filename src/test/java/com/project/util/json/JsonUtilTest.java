package com.project.util.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talrevex.capitalorder.utils.JsonUtil;
import org.json.JSONObject;
import org.junit.Test;

/** Replies are read through JsonUtil: a key the server left out reads as "" or as no array. */
public class JsonUtilTest {

    @Test
    public void missingKeysReadAsEmpty() throws Exception {
        JSONObject reply = new JSONObject("{\"result\":\"0\",\"stocks\":[{\"stockNo\":\"2330\"}]}");
        JsonUtil util = new JsonUtil();

        assertEquals("0", util.getString(reply, "result"));
        assertEquals("", util.getString(reply, "message"));
        assertEquals("2330", util.getString(util.getJSONArray(reply, "stocks").getJSONObject(0), "stockNo"));
        assertNull(util.optJsonArray(reply, "Data"));
    }
}
