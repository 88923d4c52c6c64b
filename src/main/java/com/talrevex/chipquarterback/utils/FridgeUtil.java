/*
 * Sends one event per sendEvent call to the fridge_url string resource through HttpApiUtil, and
 * returns nothing to the caller. Each call builds a flat set of parameters: the member account,
 * device id, brand and model, OS version, the screen size stored in preferences, the four event
 * fields, and the device class.
 */
package com.talrevex.chipquarterback.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;
import com.project.util.Utils;
import com.project.util.http.RequestParams;
import com.project.util.resolution.SetResolution;

/**
 * 傳送事件統計資料（含裝置資訊）到 fridge_url
 */
public class FridgeUtil {
    private Context context;

    public FridgeUtil(Context context) {
        this.context = context;
    }

    public void sendEvent(String hitType, String category, String label, String value) {
        HttpApiUtil httpApiUtil = new HttpApiUtil(context);
        SharedPreferences preferences = context.getSharedPreferences(
                SetResolution.PREF_NAME, Context.MODE_PRIVATE);
        RequestParams requestParams = new RequestParams();
        // When no member account is stored, an empty uid is sent.
        requestParams.add("uid", preferences.getString("member_account", ""));
        requestParams.add("did", Utils.getDeviceUuid(context));
        requestParams.add("dm", android.os.Build.BRAND);
        requestParams.add("dn", android.os.Build.MODEL);
        requestParams.add("ul", "zh-TW");
        requestParams.add("up", "Android");
        requestParams.add("uv", android.os.Build.VERSION.RELEASE);
        // SetResolution stores the screen size as floats, and the cast truncates them, so 1080.0
        // by 1920.0 becomes "1080X1920" and an unset size becomes "0X0".
        int w = (int) preferences.getFloat(SetResolution.SCREEN_WIDTH, 0);
        int h = (int) preferences.getFloat(SetResolution.SCREEN_HEIGHT, 0);
        requestParams.add("sr", w + "X" + h);
        // The device UUID is sent twice, as both did and cid.
        requestParams.add("cid", Utils.getDeviceUuid(context));
        requestParams.add("ea", hitType);
        requestParams.add("ec", category);
        requestParams.add("el", label);
        requestParams.add("ev", value);
        requestParams.add("ip", new Utils().getLocalIpAddress());
        requestParams.add("gender", "");
        // The device class comes from SetResolution.isTablet, and every device that is not a
        // tablet is reported as a smartphone.
        if (SetResolution.isTablet(context)) {
            requestParams.add("dc", "Tablet");
        } else {
            requestParams.add("dc", "Smartphone");
        }
        requestParams.add("dl", context.getString(R.string.fridge_dl));
        requestParams.add("dfcode", context.getString(R.string.dfcode));
        httpApiUtil.sendRequest(context.getString(R.string.fridge_url), requestParams, false, true);
    }
}
