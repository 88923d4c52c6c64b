/*
 * Fetches and caches a Small Owl API token with the same flow as the Owl loader: authorize serves
 * a cached token or queues the listener and posts one fetch, and a good response goes to
 * refreshAuthToken, which stores the token and notifies the queue. Its preference keys carry a
 * small_owl_ prefix, so both tokens are cached independently in the same preferences file. Its
 * edits are written with commit.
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
 * Small Owl API 驗證用類別<br>
 */
public class SmallOwlAuthLoader {
   private List<OnAuthListener> authListeners = new CopyOnWriteArrayList<OnAuthListener>();
   /**
    * Guarded by authLock. It stays true through a failed response and its retry dialog, and it is
    * cleared only in refreshAuthToken or when no activity can run the fetch.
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

   public SmallOwlAuthLoader() {
      super();

      // {1,0,0,0} gives 86,400,000 ms, the furthest ahead a stored expiry may be and still count
      // as valid.
      expiryMillis = (((expiryOffset[0] * 24 + expiryOffset[1]) * 60 + expiryOffset[2]) * 60 + expiryOffset[3]) * 1000;
   }

   private boolean needsAuth(Context context) {
      SharedPreferences spf = context.getSharedPreferences(SetResolution.prefsName, Context.MODE_PRIVATE);
      Calendar currC = Calendar.getInstance();
      long time = currC.getTimeInMillis();
      long oTime = spf.getLong("small_owl_auth_time", 0);
      if (oTime != 0) {
         long otherT = (time - oTime);
         // Example: at 08:00 a stored expiry of the next midnight is 16 h ahead, so otherT =
         // -57,600,000, whose absolute value is under 86,400,001, and the cached token is reused.
         // Once midnight passes, otherT turns positive and a fetch is needed.
         if (otherT < 0 && Math.abs(otherT) < expiryMillis + 1)
            return false;
      }

      return true;
   }

   private void saveAuthTime(Context context) {
      // Only writes while the old expiry has lapsed. The new value is the next 00:00:00, because
      // hour, minute and second are set after adding one day.
      if (needsAuth(context)) {
         SharedPreferences spf = context.getSharedPreferences(SetResolution.prefsName, Context.MODE_PRIVATE);
         Calendar expiryC = Calendar.getInstance();
         expiryC.add(Calendar.DATE, expiryOffset[0]);
         expiryC.set(Calendar.HOUR_OF_DAY, expiryOffset[1]);
         expiryC.set(Calendar.MINUTE, expiryOffset[2]);
         expiryC.set(Calendar.SECOND, expiryOffset[3]);
         SharedPreferences.Editor speEditor = spf.edit();
         speEditor.putLong("small_owl_auth_time", expiryC.getTimeInMillis());
         // commit writes synchronously and returns only once the write is done, unlike apply.
         speEditor.commit();
      }
   }

   public void authorize(final Context context, OnAuthListener authListener) {
      synchronized (authLock) {
         if (!needsAuth(context)) {
            // Returns the stored token straight to the caller without queuing it, or an empty
            // string if no token has ever been stored.
            authListener.onAuthResult(context.getSharedPreferences(SetResolution.prefsName, Context.MODE_PRIVATE).getString("small_owl_auth_data", ""));
            return;
         }

         if (!authListeners.contains(authListener))
            authListeners.add(authListener);

         // Only the first caller since the last refresh posts fetchAuthToken, to the current
         // activity or to the given context when it is an Activity.
         if (!authLoading) {
            authLoading = true;

            try {
               if (AppApplication.getCurrentActivity() != null) {
                  AppApplication.getCurrentActivity().runOnUiThread(() ->
                     fetchAuthToken(context, null));
               } else if (context != null && context instanceof Activity) {
                  ((Activity) context).runOnUiThread(() ->
                     fetchAuthToken(context, null));
               } else {
                  // The listener stays queued and the flag is cleared, so the next authorize that
                  // finds an activity starts the fetch.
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
         // A null context falls back to the current activity. If that is null too, nothing is
         // stored and queued listeners wait for a later refresh.
         if (context == null)
            context = AppApplication.getCurrentActivity();
         if (context == null)
            return;

         SharedPreferences.Editor editor = context.getSharedPreferences(SetResolution.prefsName, Context.MODE_PRIVATE).edit();
         editor.putString("small_owl_auth_data", token);
         // The token is committed before saveAuthTime, so by the time the expiry marks it valid, a
         // cached read returns this token.
         editor.commit();
         saveAuthTime(context);

         for (OnAuthListener listener : authListeners)
            if(listener != null)
               listener.onAuthResult(token);

         // Clearing after notification means a listener that calls authorize again is served from
         // the cache instead of being queued.
         authListeners.clear();
      }
   }

   private void fetchAuthToken(final Context context, String url) {
      if(AppUtil.isEmpty(url))
         url = context.getString(R.string.small_owl_api_auth);

      HttpApiUtil httpApiUtil = new HttpApiUtil(context);
      RequestParams requestParams = new RequestParams();
      requestParams.add("appId", context.getString(R.string.small_owl_app_id));
      requestParams.add("appSecret", context.getString(R.string.small_owl_app_secret));
      httpApiUtil.setFinishListener(new HttpApiUtil.OnHttpApiFinishListener() {
         @Override
         public void onResponse(String content, ApiHttpClient task) {
            ItemOwlAuth data = null;
            try {
               data = new Gson().fromJson(content, ItemOwlAuth.class);
            } catch (Exception ex) {
               ex.printStackTrace();
            }

            // A body that does not parse, or has no token, shows a retry dialog; retrying repeats
            // the request with the default small_owl_api_auth URL.
            if (data == null || AppUtil.isEmpty(data.token)) {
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
