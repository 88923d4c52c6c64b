/*
 * Gets an Owl API token by posting the app id and secret, caches it in shared preferences together
 * with an expiry time, and hands it to callers through OnAuthListener. authorize answers at once
 * from the cache while the stored expiry is still ahead. Otherwise it queues the listener and, if
 * no fetch is running, posts fetchAuthToken to a UI thread. A good response goes to
 * refreshAuthToken, which stores the token and expiry and then notifies and clears the queue.
 * authLoading and authListeners are shared state guarded by authLock.
 */
package com.talrevex.chipquarterback.utils.http;

import android.app.Activity;
import android.app.Dialog;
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

/**
 * Owl API 驗證用類別<br>
 *
 */
public class OwlAuthLoader {
    /**
     * Callers waiting for the current fetch. Each listener is added at most once, and the list is
     * emptied after every successful refresh.
     */
    private List<OnAuthListener> authListeners = new CopyOnWriteArrayList<OnAuthListener>();
    /**
     * Set from the moment a fetch is posted until refreshAuthToken runs, so other authorize calls
     * only queue their listener instead of sending a second request.
     */
    private Boolean authLoading = false;
    private final Object authLock = new Object();

    public interface OnAuthListener {
        void onAuthResult(String authData);
    }

    /**
     * APP驗證的有效時間。<br>
     * 格式：{天，時，分，秒}。<br>
     * 到期時間會存進 SharedPreferences，可藉此辨識有效期限。
     */
    private final int[] expiryOffset = {1, 0, 0, 0};
    /**
     * APP驗證之等待時間。
     */
    private final long expiryMillis;

    public OwlAuthLoader() {
        super();

        // Converts the {day, hour, minute, second} offset to milliseconds. {1,0,0,0} gives
        // 24*60*60*1000 = 86,400,000, the furthest ahead of now that a stored expiry may be and
        // still count as valid.
        expiryMillis = (((expiryOffset[0] * 24 + expiryOffset[1]) * 60 + expiryOffset[2]) * 60 + expiryOffset[3]) * 1000;
    }

    private boolean needsAuth(Context context) {
        SharedPreferences spf = context.getSharedPreferences(SetResolution.prefsName, Context.MODE_PRIVATE);
        Calendar currC = Calendar.getInstance();
        long time = currC.getTimeInMillis();
        long oTime = spf.getLong("owl_auth_time", 0);
        if (oTime != 0) {
            long otherT = (time - oTime);
            // otherT is negative only while the expiry is in the future. Example: at 15:30 with a
            // stored expiry of the next midnight, otherT is about -8.5 h, which is under 24 h, so
            // the cached token is used. A missing value (0), a past expiry, or one more than a day
            // ahead all force a new fetch.
            if (otherT < 0 && Math.abs(otherT) < expiryMillis + 1)
                return false;
        }

        return true;
    }

    /**
     * Writes tomorrow at 00:00:00 (the milliseconds keep their current value), so a token fetched
     * at any time of day expires at the next midnight. The write happens only while the old expiry
     * has lapsed, so a valid expiry is never pushed later.
     */
    private void saveAuthTime(Context context) {
        if (needsAuth(context)) {
            SharedPreferences spf = context.getSharedPreferences(SetResolution.prefsName, Context.MODE_PRIVATE);
            Calendar expiryC = Calendar.getInstance();
            expiryC.add(Calendar.DATE, expiryOffset[0]);
            expiryC.set(Calendar.HOUR_OF_DAY, expiryOffset[1]);
            expiryC.set(Calendar.MINUTE, expiryOffset[2]);
            expiryC.set(Calendar.SECOND, expiryOffset[3]);
            SharedPreferences.Editor speEditor = spf.edit();
            speEditor.putLong("owl_auth_time", expiryC.getTimeInMillis());
            speEditor.apply();
        }
    }

    public void authorize(final Context context, OnAuthListener authListener) {
        synchronized (authLock) {
            if (!needsAuth(context)) {
                // On the cache path the listener runs synchronously on the caller's thread with
                // the lock held, and it is never queued.
                authListener.onAuthResult(context.getSharedPreferences(SetResolution.prefsName, Context.MODE_PRIVATE).getString("owl_auth_data", ""));
                return;
            }

            if (!authListeners.contains(authListener))
                authListeners.add(authListener);

            if (!authLoading) {
                authLoading = true;

                try {
                    if (AppApplication.getCurrentActivity() != null) {
                        AppApplication.getCurrentActivity().runOnUiThread(() ->
                                fetchAuthToken(context, null));
                    } else if(context != null && context instanceof Activity) {
                        ((Activity)context).runOnUiThread(() ->
                                fetchAuthToken(context, null));
                    } else {
                        // With no activity to post to, the flag is cleared so a later authorize
                        // can start the fetch; this listener stays queued until then.
                        authLoading = false;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    authLoading = false;
                }
            }
        }
    }

    final void refreshAuthToken(Context context, String token) {
        synchronized (authLock) {
            Log.d("KF", "refreshAuthToken");

            authLoading = false;
            if (context == null)
                context = AppApplication.getCurrentActivity();
            if (context == null)
                return;

            SharedPreferences.Editor editor = context.getSharedPreferences(SetResolution.prefsName, Context.MODE_PRIVATE).edit();
            editor.putString("owl_auth_data", token);
            editor.apply();
            // Runs after the token write. Because the old expiry has lapsed, needsAuth is true
            // here and the new midnight expiry is saved.
            saveAuthTime(context);

            // Each non-null queued listener gets the new token, then the queue is cleared so each
            // one is notified once.
            for (OnAuthListener listener : authListeners)
                if(listener != null)
                    listener.onAuthResult(token);

            authListeners.clear();
        }
    }

    private void fetchAuthToken(final Context context, String url) {
        if(AppUtil.isEmpty(url))
            url = context.getString(R.string.owl_api_auth);

        HttpApiUtil httpApiUtil = new HttpApiUtil(context);
        RequestParams requestParams = new RequestParams();
        requestParams.add("appId", context.getString(R.string.owl_app_id));
        requestParams.add("appSecret", context.getString(R.string.owl_app_secret));
        httpApiUtil.setFinishListener(new HttpApiUtil.OnHttpApiFinishListener() {
            @Override
            public void onResponse(String content, ApiHttpClient task) {
                ItemOwlAuth data = null;
                try {
                    data = new Gson().fromJson(content, ItemOwlAuth.class);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (data == null || AppUtil.isEmpty(data.token)) {
                    // A parse failure or an empty token shows an error dialog whose button repeats
                    // the request and closes the dialog. authLoading stays true meanwhile, so new
                    // callers keep queuing until a good token arrives.
                    new AlertDialog().showErrorAlertWithIcon(context, "重新連線", new AlertDialog.OnAlertClickListener() {
                        @Override
                        public void onAlertClick(Dialog sender) {
                            fetchAuthToken(context, null);
                            sender.cancel();
                        }
                    }, null, null, "驗證資訊有誤，請稍後再試");
                    return;
                }

                refreshAuthToken(context, data.token);
            }
        });

        httpApiUtil.sendRequest(url, requestParams,true, false);
    }
}
