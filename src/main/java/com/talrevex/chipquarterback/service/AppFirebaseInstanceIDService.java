/*
 * Logs each new registration token that Firebase issues under the "KF" tag. On creation, it keeps
 * itself as its context and opens the shared preferences file named by SetResolution.PREF_NAME.
 */
package com.talrevex.chipquarterback.service;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.project.util.resolution.SetResolution;

public class AppFirebaseInstanceIDService extends FirebaseMessagingService {

    private Context context;

    /**
     * 收到新的 Token 時記錄到 log
     */
    @Override
    public void onNewToken(String token) {
        String refreshedToken = token;
        Log.d("KF", "refreshedToken = " + refreshedToken);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        context.getSharedPreferences(SetResolution.PREF_NAME, MODE_PRIVATE);
    }
}
