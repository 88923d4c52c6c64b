/*
 * Fragment-activity counterpart of BaseActivity, without the page strings or the portrait lock. It
 * keeps text at a fixed font scale and rescales density on large screens. Permission request code
 * 2000 gets a dialog that lists denied permissions and links to the app's settings.
 */
package com.talrevex.chipquarterback.utils.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.utils.kf.ResizeUtil;
import com.project.util.AlertDialog;

public class BaseFragmentActivity extends FragmentActivity {
    protected Context context;
    /**
     * Set when the object is constructed; context itself is only filled in onCreate.
     */
    protected Context mContext = this;
    protected ResizeUtil resizer;
    public SharedPreferences preferences;

    /**
     * Font scale is forced to 1. Large or extra-large screens get densityDpi = widthPixels / 320 *
     * 100, truncated, which keeps the width near 512 dp. For 800 px that is 250 dpi, and 800 /
     * (250 / 160) = 512.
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
     * preferences comes from the ResizeUtil built here, so it is null until onCreate has run.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        resizer = new ResizeUtil(context);
        preferences = resizer.getPreferences();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //判斷 請求權限
        if (requestCode == 2000) {
            String perName = "";
            // Each denied permission name is added, ending in a newline. An empty result means all
            // were granted, and no dialog appears.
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

                        // Opens the system details page for this package so the user can grant the
                        // missing permissions.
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
}
