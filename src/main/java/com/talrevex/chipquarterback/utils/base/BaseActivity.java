/*
 * Base activity for the app's screens. It keeps text at a fixed font scale, rescales density on
 * large screens and locks portrait. It also carries four page strings across launches and
 * recreation. onCreate reads those strings and onSaveInstanceState writes them back under the same
 * keys. Permission request code 2000 gets a dialog that lists any denied permissions.
 */
package com.talrevex.chipquarterback.utils.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.chipquarterback.utils.kf.ResizeUtil;
import com.project.util.AlertDialog;

public class BaseActivity extends Activity {
    protected Context context;
    protected ResizeUtil resizer;
    protected SharedPreferences preferences;
    protected String pageId, pageName, pageData, pageCategory;
    protected String PAGE_ID, PAGE_NAME;

    /**
     * The launching intent is read whenever an intent is passed, and the saved bundle only when it
     * is null. An empty key gives the empty string, and a missing extra gives null.
     */
    private String getExtra(String key, Intent intent, Bundle savedInstanceState) {
        String mKey = "";
        if (!AppUtil.isEmpty(key)) {
            if (intent != null) {
                mKey = getIntent().getStringExtra(key);
            } else if (savedInstanceState != null) {
                mKey = savedInstanceState.getString(key);
            }
        }
        return mKey;
    }

    /**
     * Every resource lookup passes through here, so text ignores the user's font scale. On large
     * or bigger screens, densityDpi = widthPixels / 320 * 100, truncated, which keeps the width
     * near 512 dp. For 1280 px that is 400 dpi, and 1280 / (400 / 160) = 512.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        config.fontScale = (float) 1;

        int sizeScreen = res.getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        if (sizeScreen >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            config.densityDpi = (int) (res.getDisplayMetrics().widthPixels / 320.0f * 100.0f);
        }
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    /**
     * Subclasses that call super.onCreate first find context, resizer, preferences and the four
     * page strings ready. PAGE_ID and PAGE_NAME are copies taken at this point.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;
        resizer = new ResizeUtil(context);
        preferences = resizer.getPreferences();

        pageId = getExtra("page_id", getIntent(), savedInstanceState);
        pageName = getExtra("page_name", getIntent(), savedInstanceState);
        pageData = getExtra("page_data", getIntent(), savedInstanceState);
        pageCategory = getExtra("page_category", getIntent(), savedInstanceState);
        PAGE_ID = pageId;
        PAGE_NAME = pageName;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //判斷 請求權限
        if (requestCode == 2000) {
            String perName = "";
            // permissions and grantResults are parallel arrays. Each denied entry adds its name
            // and a newline, so the dialog shows one per line, such as CAMERA once the prefix is
            // stripped.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    perName += permissions[i] + "\n";
                }
            }
            if (!"".equals(perName)) {
                perName = perName.replaceAll("android.permission.", "");
                new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), new AlertDialog.OnAlertClickListener() {
                    @Override
                    public void onAlertClick(Dialog dialog) {
                        dialog.dismiss();

                        // The OK button opens this app's system details page so the user can grant
                        // the permissions there. Cancel has no listener.
                        Intent localIntent = new Intent();
                        localIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        localIntent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(localIntent);
                    }
                }, context.getString(R.string.alert_button_cancel), null,
                        "是否前往開啟權限？\n\n" +
                                "未開啟以下權限： \n" + perName);
            }
        }
    }

    /**
     * Writes the keys that getExtra reads back when no intent is available.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("page_id", pageId);
        outState.putString("page_name", pageName);
        outState.putString("page_data", pageData);
        outState.putString("page_category", pageCategory);
    }
}
