/*
 * Fetches and caches an app-level auth token in shared preferences together with an expiry time,
 * and hands it to callers through OnAuthListener. loadAuth answers at once from the stored token
 * while it is valid. Otherwise it queues the listener and starts at most one token request on the
 * UI thread. When the response carries a token, saveAuthToken stores it, sets a new expiry, and
 * then notifies and clears every queued listener. Both steps run under authLock, so queueing and
 * delivery do not interleave.
 */
package com.talrevex.chipquarterback.utils.http;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemOwlAuth;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.project.util.AlertDialog;
import com.project.util.http.RequestParams;
import com.project.util.resolution.SetResolution;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Owl2AuthLoader {

    /**
     * True while a token request is out. It is reset when a token is saved or when the request
     * could not be dispatched.
     */
    private Boolean authInProgress = false;
    private final Object authLock = new Object();
    /**
     * Listeners waiting for the token; copy-on-write, so iteration sees a snapshot even if the
     * list changes.
     */
    private List<OnAuthListener> authListeners = new CopyOnWriteArrayList<>();
    private final int[] intervalParts = new int[]{ 1, 0, 0, 0 };
    // DDHHMMSS
    // [1,0,0,0] = AP認證效期一天

    private final long intervalMillis = (((intervalParts[0] * 24 + intervalParts[1]) * 60 + intervalParts[2]) * 60 + intervalParts[3]) * 1000;
    // 效期毫秒數

    private boolean isAuthExpired(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(SetResolution.PREFS_NAME, Activity.MODE_PRIVATE);
        long cu = Calendar.getInstance().getTimeInMillis();
        long ot = prefs.getLong("owl2_auth_time", 0);
        // No stored time means no token has been saved yet.
        if (ot == 0)
            return true;

        // The stored value is an expiry moment, so the token counts as valid only while that
        // moment lies ahead of now by at most intervalMillis. Example: with expiry at the next
        // midnight, 15:00 gives pt = -9 h, which is valid; at 00:05, pt is +5 min, which is
        // expired.
        long pt = cu - ot;
        if (pt < 0 && Math.abs(pt) < (intervalMillis + 1))
            return false;
        return true;
    }

    private void saveAuthTime(Context context) {
        // Leaves a still-valid expiry untouched, so repeated saves within the period do not push
        // it later.
        if (!isAuthExpired(context))
            return;
        SharedPreferences prefs = context.getSharedPreferences(SetResolution.PREFS_NAME, Activity.MODE_PRIVATE);
        Calendar calendar = Calendar.getInstance();
        // One day ahead, then the clock is set to 00:00:00: the start of the following day. The
        // token therefore lasts until the next midnight, which is under 24 hours.
        calendar.add(Calendar.DATE, intervalParts[0]);
        calendar.set(Calendar.HOUR_OF_DAY, intervalParts[1]);
        calendar.set(Calendar.MINUTE, intervalParts[2]);
        calendar.set(Calendar.SECOND, intervalParts[3]);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("owl2_auth_time", calendar.getTimeInMillis());
        editor.apply();
    }

    private void saveAuthToken(Context context, String token) {
        synchronized (authLock) {
            Log.d("KF", "refreshAuthToken");
            // Cleared first, so a loadAuth after this save can start a new request.
            authInProgress = false;
            // Falls back to the current activity when no context is given; with neither, the token
            // is dropped and the listeners stay queued.
            if (context == null) context = AppApplication.getCurrentActivity();
            if (context == null) return;
            SharedPreferences prefs = context.getSharedPreferences(SetResolution.PREFS_NAME, Activity.MODE_PRIVATE);
            prefs.edit().putString("owl2_auth_data", token).apply();
            saveAuthTime(context);

            // Listeners are called while authLock is held and are then all removed, so each queued
            // listener gets this token once.
            for (OnAuthListener authListener : authListeners)
                if (authListener != null)
                    authListener.onAuth(token);
            authListeners.clear();
        }
    }

    private void requestAuthToken(Context context) {
        // POSTs the configured app id and secret to the auth path of the configured domain, with a
        // progress dialog and the default retry dialogs on network errors.
        String url = String.format("%s/auth", context.getString(R.string.owl2_api_domain));
        HttpApiUtil httpUtils = new HttpApiUtil(context);
        RequestParams params = new RequestParams();
        params.add("appId", context.getString(R.string.owl2_app_id));
        params.add("appSecret", context.getString(R.string.owl2_app_secret));
        httpUtils.setFinishListener((response, apiClient) -> {
            ItemOwlAuth auth = null;
            try {
                Gson gson = new Gson();
                auth = gson.fromJson(response, ItemOwlAuth.class);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // An unparsable body or an empty token leaves authInProgress set and offers a
            // reconnect button that requests again, so queued listeners keep waiting instead of
            // getting an empty token.
            if (auth == null || AppUtil.isEmpty(auth.token)) {
                new AlertDialog().showErrorAlertWithIcon(context, "重新連線", dialog -> {
                    requestAuthToken(context);
                    dialog.cancel();
                } , null, null, "驗證資訊有誤，請稍後再試");
                return;
            }

            saveAuthToken(context, auth.token);
        });
        httpUtils.sendRequest(url, params, true, false);
    }

    public void loadAuth(Context context, OnAuthListener authListener) {
        synchronized (authLock) {
            // A valid token is returned right away without queueing; if none is stored, the
            // default is an empty string.
            if (!isAuthExpired(context)) {
                SharedPreferences prefs = context.getSharedPreferences(SetResolution.PREFS_NAME, Activity.MODE_PRIVATE);
                authListener.onAuth(prefs.getString("owl2_auth_data", ""));
                return;
            }

            // The same listener object is queued at most once.
            if (!authListeners.contains(authListener))
                authListeners.add(authListener);

            // A request is already out, and this listener will be served by its result.
            if (authInProgress) return;
            authInProgress = true;
            try {
                // The request is started on a UI thread, preferring the current activity and using
                // the given context only when it is an Activity; with neither, the flag is reset
                // and the listener stays queued.
                if (AppApplication.getCurrentActivity() != null)
                    AppApplication.getCurrentActivity().runOnUiThread(() -> {
                        requestAuthToken(context);
                    });
                else if (context != null && context instanceof Activity)
                    ( (Activity)context ).runOnUiThread(() -> {
                        requestAuthToken(context);
                    });
                else
                    authInProgress = false;
            } catch (Exception ex) {
                ex.printStackTrace();
                authInProgress = false;
            }
        }
    }

    /**
     * Called with the token string.
     */
    public interface OnAuthListener {
        void onAuth(String auth);
    }
}
