/*
 * Hosts the home screen, whose pages are switched through a TagView, and routes each launch or new
 * intent by its "push_type" extra. Types 1 to 3 open the "廣播" page with that type, type 4 opens
 * the video screen on top of "自選", and any other value shows "自選". On creation it also refreshes
 * the stored stop-stock lists at most once per calendar day, writing both replies into shared
 * preferences under a common time key. The static order plugin held by OrderSample is dropped when
 * the activity is destroyed or when the user confirms leaving with the back key.
 */
package com.talrevex.chipquarterback.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talrevex.capitalorder.sample.OrderSample;
import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.object.tag.TagView;
import com.talrevex.chipquarterback.utils.base.BaseFragmentActivity;
import com.talrevex.chipquarterback.utils.http.ApiHttpClient;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;
import com.talrevex.chipquarterback.utils.http.OwlDataUtil;
import com.talrevex.chipquarterback.utils.http.SmallOwlManager;
import com.project.util.AlertDialog;

import java.util.Calendar;

public class ActivityHomePage extends BaseFragmentActivity {
    private TextView aiButton, researchButton;
    private TagView tagView;
    private RelativeLayout fragmentLayout;
    private OwlDataUtil owlDataUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);

        // The two buttons are looked up through context cast to FragmentActivity, so context must
        // be a FragmentActivity whose layout holds these ids or the cast throws; fragmentLayout
        // and tagView come from this activity directly.
        aiButton = (TextView) ((FragmentActivity) context).findViewById(R.id.home_page_btn_ai);
        researchButton = (TextView) ((FragmentActivity) context).findViewById(R.id.home_page_btn_research);
        fragmentLayout = (RelativeLayout) findViewById(R.id.home_page_fragment_layout);
        tagView = (TagView) findViewById(R.id.home_page_tag_view);

        int pushType = 0;
        if (getIntent() != null) pushType = getIntent().getIntExtra("push_type", 0);
        // Example: push_type 2 sets type 2 on the tag view and shows "廣播"; push_type 4 fails the
        // range test, so it shows "自選" unless finishing and then also starts ActivityVideo below.
        if (pushType > 0 && pushType < 4) openPushPage(pushType);
        else if (!((Activity) context).isFinishing()) showPage("自選");

        if (pushType == 4) {
            Intent intent = new Intent(context, ActivityVideo.class);
            context.startActivity(intent);
        }

        bindTouchListener();
        refreshStopStockList();
    }

    @Override
    protected void onDestroy() {
        releaseCapitalPlugin();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only the back key is handled here: it opens a confirm dialog, and the activity releases
        // the plugin and finishes only from the OK button, while cancel passes no listener and
        // just closes the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog alertDialog = new AlertDialog();
            alertDialog.showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), new AlertDialog.OnAlertClickListener() {
                @Override
                public void onAlertClick(Dialog dialog) {
                    releaseCapitalPlugin();
                    finish();
                }
            }, context.getString(R.string.alert_button_cancel), null, "確定要離開 ?");
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // This is the same routing as onCreate, for an intent delivered to the running instance.
        // The fallback page here is also "自選".
        int pushType = 0;
        if (intent != null) pushType = intent.getIntExtra("push_type", 0);
        if (pushType > 0 && pushType < 4) openPushPage(pushType);
        else if (!((Activity) context).isFinishing()) showPage("自選");

        if (pushType == 4) {
            Intent videoIntent = new Intent(context, ActivityVideo.class);
            context.startActivity(videoIntent);
        }
    }

    // Reloads the stop lists only when the last stored update was on another day
    private void refreshStopStockList() {
        Calendar calendarNow = Calendar.getInstance();
        int nYear = calendarNow.get(Calendar.YEAR);
        int nDayOfYear = calendarNow.get(Calendar.DAY_OF_YEAR);
        int nHour = calendarNow.get(Calendar.HOUR_OF_DAY);
        // Setting day -1 rolls the calendar back to the second-to-last day of the previous month,
        // which is never today, so with nothing stored the check below always triggers a load.
        calendarNow.set(Calendar.DAY_OF_MONTH, -1);
        long nCompareTime = calendarNow.getTimeInMillis();
        calendarNow.setTimeInMillis(preferences.getLong("stopStockList_time", nCompareTime));
        // The year and day of year are compared, so only a stored time from today counts as
        // current.
        if (nYear != calendarNow.get(Calendar.YEAR) || nDayOfYear != calendarNow.get(Calendar.DAY_OF_YEAR)) {
            owlDataUtil = new OwlDataUtil(context);

            // The two requests run independently through different authorizers, and each reply
            // stamps the same time key, so either reply alone marks today as loaded for the next
            // check.
            AppApplication.smallOwlAuthLoader.authorize(context, token -> {
                SmallOwlManager smallOwlManager = new SmallOwlManager(context);
                smallOwlManager.requestPath(token, context.getString(R.string.owl_app_stop_buy), new HttpApiUtil.OnHttpApiFinishListener() {
                    @Override
                    public void onResponse(String jsonString, ApiHttpClient client) {
                        Calendar calendar = Calendar.getInstance();
                        preferences.edit().putLong("stopStockList_time", calendar.getTimeInMillis()).apply();
                        preferences.edit().putString("stopStockList", jsonString).apply();
                    }
                });
            });

            AppApplication.owlAuthLoader.authorize(context, token -> {
                owlDataUtil.requestPath(token, context.getString(R.string.owl_app_stop_shore), new HttpApiUtil.OnHttpApiFinishListener() {
                    @Override
                    public void onResponse(String jsonString, ApiHttpClient client) {
                        Calendar calendar = Calendar.getInstance();
                        preferences.edit().putLong("stopStockList_time", calendar.getTimeInMillis()).apply();
                        preferences.edit().putString("stopStoreStockList", jsonString).apply();
                    }
                });
            });
        }
    }

    private void releaseCapitalPlugin() {
        // The null check makes a repeat call a no-op, as when onDestroy follows a confirmed exit
        // that already cleared the plugin.
        if (OrderSample.capitalPlugin != null) {
            OrderSample.initialized = false;
            OrderSample.capitalPlugin = null;
        }
    }

    public void openPushPage(int pushType) {
        // The push type is handed to the tag view before switching to "廣播"; when tagView is null
        // neither step does anything.
        if (tagView != null) tagView.setPushType(pushType);
        showPage("廣播");
    }

    void bindTouchListener() {
        // Any touch on the fragment area hides both buttons, and returning true consumes the event
        // so the layout gets no further handling of it.
        fragmentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                aiButton.setVisibility(View.GONE);
                researchButton.setVisibility(View.GONE);
                return true;
            }
        });
    }

    public void showPage(String pageStr) {
        if (tagView != null) tagView.setCurrentPage(pageStr);
    }
}
