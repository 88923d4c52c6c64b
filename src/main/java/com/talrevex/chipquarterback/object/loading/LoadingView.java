/*
 * Runs the startup sequence behind the splash layout: a version check, then a member check, then a
 * delayed move to login or logout. start stores the login type and sends the version request. Its
 * listener either forces an update through the store or records the service value and calls
 * checkMember. The member listener sets memberLoggedIn and posts navigateNext after one second,
 * which cancelPending can remove. The forced-update path casts context to Activity.
 */
package com.talrevex.chipquarterback.object.loading;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;

import com.google.gson.Gson;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.result.ItemResultMember;
import com.talrevex.chipquarterback.object.login.LoginView;
import com.talrevex.chipquarterback.utils.http.AnalyzeJson;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;
import com.talrevex.chipquarterback.utils.kf.ApiUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.chipquarterback.utils.kf.SecurityUtil;
import com.project.util.AlertDialog;
import com.project.util.Utils;
import com.project.util.http.RequestParams;
import com.project.util.resolution.SetResolution;

public class LoadingView extends LayoutHolder {
    // 跳转下個页面
    private Runnable navigateNext = () -> {
        // memberLoggedIn is only ever set to true, by memberCheckListener, and here it picks
        // between opening login with the stored loginType and logging out.
        if (memberLoggedIn) {
            LoginView.open(context, loginType);
        } else {
            AppUtil.logout(context);
        }
    }; // Runnable end

    // 检查有无新版本监听
    private HttpApiUtil.OnHttpApiFinishListener versionCheckListener = (s, c) -> {
        AnalyzeJson json = new AnalyzeJson(context, c);
        // The update flag comes from parsing the response against the forced-update API id.
        boolean isForceUpdate = json.parseVerifyVersion(s, context.getString(R.string.api_forcibly_update_app));

        if (isForceUpdate) {
            new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), alertDialog -> {
                // Tries the Play Store app first. If that throws, it retries with no package set
                // so any handler of the address can open it; either way the Activity is finished.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.talrevex.chipquarterback"));
                    intent.setPackage("com.android.vending");
                    context.startActivity(intent);
                    ((Activity) context).finish();
                } catch (Exception e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.talrevex.chipquarterback"));
                    context.startActivity(intent);
                    ((Activity) context).finish();
                }
            }, null, null, context.getString(R.string.alert_button_update));
        } else {
            // Only on the non-forced path is the verifyVersion value stored as use_service and the
            // member check started.
            preferences.edit().putString("use_service", json.getResponseValue("verifyVersion")).apply();
            checkMember();
        }
    }; // HttpApiUtil.OnHttpApiFinishListener end

    // 检查是否已登录监听
    private HttpApiUtil.OnHttpApiFinishListener memberCheckListener = (s, c) -> {
        // Counting as logged in needs a successful parse, a stored status of "1" and at least one
        // of the two login flags. For example, status "1" with only is_dplayer_login true counts.
        if (new AnalyzeJson(context, c).parseCheckMember(s, context.getString(R.string.api_check_member))) {
            String status = preferences.getString("member_status", "");
            boolean isMemberLogin = preferences.getBoolean("is_member_login", false);
            boolean isDplayerLogin = preferences.getBoolean("is_dplayer_login", false);

            if ("1".equals(status) && (isMemberLogin || isDplayerLogin)) {
                memberLoggedIn = true;
            }
        }

        // Navigation is posted even when the check fails, so the splash moves on after one second
        // unless cancelPending runs first.
        handler.postDelayed(navigateNext, 1000);
    }; // HttpApiUtil.OnHttpApiFinishListener end

    // 检查是否已登录
    private void checkMember() {
        HttpApiUtil httpApiUtil = new HttpApiUtil(context);
        String txId = context.getString(R.string.api_check_member);
        SecurityUtil util = new SecurityUtil();
        ItemResultMember param = new ItemResultMember();

        // The appends run on one SecurityUtil in a fixed order ending with appendAndHash(txId).
        // Reordering them or dropping the bare "A" changes the sequence that call completes.
        param.deviceToken = util.append(AppUtil.getFcmToken());
        param.deviceUUID = util.append(Utils.getDeviceUuid(context));
        util.append("A");
        param.memberToken = util.append(preferences.getString("member_token", ""));
        param.checksum = util.appendAndHash(txId);

        RequestParams requestParams = new RequestParams();
        // The whole JSON of param is encrypted with the transaction id, and the id is also sent in
        // plain form as txid.
        requestParams.add("data", SecurityUtil.encrypt(new Gson().toJson(param), txId));
        requestParams.add("txid", txId);

        httpApiUtil.setFinishListener(memberCheckListener);
        httpApiUtil.sendRequest(context.getString(R.string.server_domain), requestParams, true, false);
    } // method checkMember end

    private void initResolution() {
        SetResolution resolution = new SetResolution();
        // Base design size 375 by 667 is set before calculate. This runs in both constructors
        // after LayoutHolder has already built its views.
        resolution.setBaseSize(375, 667);
        resolution.calculate(context, false);
    }

    public LoadingView(Context context) {
        super(context);

        initResolution();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initResolution();
    }

    public void start(final int loginType) {
        this.loginType = loginType;
        ApiUtil.forceUpdateApp(context, versionCheckListener);
    }

    /**
     * Removes a pending navigateNext, so navigation does not fire if this is called within the
     * one-second delay.
     */
    public void cancelPending() {
        handler.removeCallbacks(navigateNext);
    }

    public void release() {

    }
} // class LoadingView end
