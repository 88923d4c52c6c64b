/*
 * Helpers for three device actions: checking whether a package resolves to any activity, opening a
 * mail app with a prefilled support message, and vibrating. sendEmail reads the stored member
 * account from the SetResolution preferences file and adds device, install and token details to
 * the caller's text. It then hands the message to whatever app handles mailto:.
 */
package com.talrevex.chipquarterback.utils.kf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import com.talrevex.chipquarterback.R;
import com.project.util.AlertDialog;
import com.project.util.Utils;
import com.project.util.resolution.SetResolution;

import java.util.List;

public class NativeUtil {

    /**
     * Returns the package name unchanged when at least one activity resolves for an intent limited
     * to that package, and an empty string otherwise; for example, a name with no resolvable
     * activity yields "".
     */
    public static String resolvePackage(Context context, String name) {
        String result = "";
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(new Intent().setPackage(name), PackageManager.GET_META_DATA);

        if(list != null && list.size() > 0) {
            result = name;
        }

        return result;
    }

    public static void sendEmail(final Context context, String subject, String content) {
        String version = "";
        String deviceTitle = "";
        SharedPreferences preferences = context.getSharedPreferences(SetResolution.PREFS_NAME, Context.MODE_PRIVATE);

        try {
            // Builds the release-plus-API form, such as "13 (33)"; if building it throws, it falls
            // back to the API level alone.
            deviceTitle = android.os.Build.VERSION.RELEASE + " (" + android.os.Build.VERSION.SDK_INT + ")";
        } catch (Exception e) {
            deviceTitle = String.valueOf(android.os.Build.VERSION.SDK_INT);
        }

        // If formatting the info block fails, version stays empty and the mail is still sent with
        // only the caller's content.
        try {
            // Info
            version = String.format(context.getString(R.string.mail_info),
                    android.os.Build.MODEL + " (Android)",
                    "1.17.1.1",
                    String.valueOf(57),
                    deviceTitle,
                    preferences.getString("member_account", ""),
                    Utils.getDeviceUuid(context),
                    AppUtil.getFcmToken()
            );
        } catch (Exception ignored) {}

        // ACTION_SENDTO with a bare mailto: URI limits the handlers to mail apps.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"service@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, content + version);

        // When no app can take the intent, startActivity throws and an alert is shown instead.
        try {
            context.startActivity(emailIntent);
        } catch (Exception e) {
            new AlertDialog().showErrorAlertWithIcon(
                    context,
                    context.getString(R.string.alert_button_ok),
                    null,
                    null,
                    null,
                    "\u6b64\u88dd\u7f6e\u672a\u5b89\u88dd\u96fb\u5b50\u90f5\u4ef6(Email)\uff0c\u8acb\u65bc\u5b89\u88dd\u5f8c\u4f7f\u7528\u6b64\u529f\u80fd"
            );
        }
    }

    public static void vibrate2(Activity mActivity, long time) {
        Vibrator mVibrator = (Vibrator) (mActivity.getSystemService(Context.VIBRATOR_SERVICE));

        // Vibrates for time milliseconds.
        mVibrator.vibrate(time);
    }
}
