package com.talrevex.capitalorder.utils.http;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.domain.ItemOwlAuth;

/**
 * Gets the quote server's token: POST owl_api_auth with appId/appSecret, reply {token}.
 */
public class OwlAuthLoader {

    public interface OnTokenListener {
        void onToken(String token);
    }

    public void authorize(Context context, OnTokenListener listener) {
        if (!(context instanceof Activity)) return;
        HttpApiUtil httpApiUtil = new HttpApiUtil((Activity) context);
        RequestParams params = new RequestParams();
        params.add("appId", context.getString(R.string.owl_app_id));
        params.add("appSecret", context.getString(R.string.owl_app_secret));
        httpApiUtil.setOnResponseListener((response, client) -> {
            ItemOwlAuth auth = null;
            try {
                auth = new Gson().fromJson(response, ItemOwlAuth.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (auth != null && auth.token != null && !auth.token.isEmpty()) listener.onToken(auth.token);
        });
        httpApiUtil.post(context.getString(R.string.owl_api_auth), params, false, false);
    }
}
