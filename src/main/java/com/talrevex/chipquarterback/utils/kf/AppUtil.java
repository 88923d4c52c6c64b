package com.talrevex.chipquarterback.utils.kf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.project.util.AlertDialog;
import com.project.util.resolution.SetResolution;
import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.activity.ActivityMain;
import com.talrevex.chipquarterback.activity.ActivityPortalXFlash;
import com.talrevex.chipquarterback.activity.ActivityPurchasing;
import com.talrevex.chipquarterback.domain.ItemGroupPool;
import com.talrevex.chipquarterback.domain.ItemPriceContent;
import com.talrevex.chipquarterback.domain.ItemSocket;
import com.talrevex.chipquarterback.utils.FavoriteUtil;
import com.talrevex.chipquarterback.utils.http.AnalyzeJson;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The app's helpers: member and device tokens, logout, progress dialogs, quote parsing and colours,
 * favourite-group limits and the purchase route. The order module's AppUtil carries the shared
 * checks (isEmpty, isInteger, isFloat).
 */
public class AppUtil extends com.talrevex.capitalorder.utils.AppUtil {

    public static final String APP_VERSION = "1.17.1.1";
    /** Stocks one favourite group holds. */
    public static final int MAX_GROUP_STOCKS = 35;
    /** Favourite groups one member fills. */
    public static final int MAX_GROUPS = 10;

    private static final int COLOR_RISE = Color.parseColor("#FF3B30");
    private static final int COLOR_FALL = Color.parseColor("#34C759");
    private static final int COLOR_FLAT = Color.WHITE;

    private static String fcmToken = "";
    private static int totalStocks = 0;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SetResolution.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getMemberToken(Context context) {
        return prefs(context).getString("member_token", "");
    }

    /**
     * The push token that every request carries as deviceToken, asked of Firebase until it has
     * answered; empty until then, and where Firebase does not run.
     */
    public static String getFcmToken() {
        if ("".equals(fcmToken)) {
            try {
                FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                    if (token != null) fcmToken = token;
                });
            } catch (Exception e) {
                // Firebase is not set up in this process
            }
        }
        return fcmToken;
    }

    public static void logout(Context context) {
        prefs(context).edit().remove("member_token").remove("member_id").putString("member_status", "0")
                .putBoolean("is_member_login", false).putBoolean("is_dplayer_login", false).commit();
        Intent intent = new Intent(context, ActivityMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Asks the server which purchase route this version uses: an update first, then in-app
     * purchase for the current version, else the web purchase page.
     */
    public static void checkAppVersion(Context context) {
        ApiUtil.forceUpdateApp(context, (data, client) -> {
            AnalyzeJson json = new AnalyzeJson(context, client);
            if (json.parseVerifyVersion(data, context.getString(R.string.api_forcibly_update_app))) {
                new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), dialog -> {
                    dialog.dismiss();
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.talrevex.chipquarterback")));
                }, null, null, context.getString(R.string.alert_button_update));
                return;
            }
            String verifyVersion = json.getResponseValue("verifyVersion");
            if (isEmpty(verifyVersion)) return;
            prefs(context).edit().putString("use_service", verifyVersion).commit();
            context.startActivity(new Intent(context, APP_VERSION.equals(verifyVersion) ? ActivityPurchasing.class : ActivityPortalXFlash.class));
        });
    }

    public static boolean isContextInvalid(Context context) {
        return context == null || (context instanceof Activity && ((Activity) context).isFinishing());
    }

    public static Dialog showProgressDialog(Context context) {
        Dialog dialog = progressDialog(context);
        showDialogIfActive(context, dialog);
        return dialog;
    }

    private static Dialog progressDialog(Context context) {
        Dialog dialog = new Dialog(context, R.style.progressDStyle);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * A progress dialog shown for the given milliseconds; with 0 it is only made, for the caller to show and close.
     */
    public static Dialog showTimedProgressDialog(Context context, int millis) {
        if (millis <= 0) return progressDialog(context);
        final Dialog dialog = showProgressDialog(context);
        new Handler(Looper.getMainLooper()).postDelayed(() -> dismissDialog(context, dialog, true), millis);
        return dialog;
    }

    public static void showDialogIfActive(Context context, Dialog dialog) {
        if (dialog == null || isContextInvalid(context) || dialog.isShowing()) return;
        dialog.show();
        // set after show(), which builds the default layout that this replaces
        dialog.setContentView(R.layout.view_progress);
    }

    /**
     * Closes a dialog; a finishing activity's dialog is only closed when force is set.
     */
    public static void dismissDialog(Context context, Dialog dialog, boolean force) {
        try {
            if (dialog != null && dialog.isShowing() && (force || !isContextInvalid(context)))
                dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static Boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static Boolean isEmpty(int[] array) {
        return array == null || array.length == 0;
    }

    public static View createVersionLabel(Context context) {
        TextView label = new TextView(context);
        label.setText("版本編號:" + APP_VERSION);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, 0, 0, 30);
        return label;
    }

    public static void loadImage(Context context, Uri uri, SimpleDraweeView view) {
        if (view == null || uri == null || isContextInvalid(context)) return;
        view.setImageURI(uri);
    }

    // ---- quotes ----

    // parsePriceContent and parseDepth come from the order module's AppUtil.

    /**
     * Copies a parsed quote onto the row state of its stock; a null socket is left alone.
     */
    public static void copyPriceToSocket(ItemPriceContent content, ItemSocket socket) {
        if (content == null || socket == null) return;
        socket.price = content.price;
        socket.reference = content.reference;
        socket.maxPrice = content.maxPrice;
        socket.minPrice = content.minPrice;
        socket.openingPrice = content.openingPrice;
        socket.spread = content.spread;
        socket.rate = content.rate;
        socket.singleVolume = content.singleVolume;
        socket.totalAmount = content.totalAmount;
        socket.updateTime = content.updateTime;
        socket.bullBearBuy = content.bullBearBuy;
        socket.bullBearSell = content.bullBearSell;
    }

    public static int getPriceColor(Context context, float diff) {
        return diff > 0 ? COLOR_RISE : diff < 0 ? COLOR_FALL : COLOR_FLAT;
    }

    /**
     * Colours price views by the arrow in the change text: ▲ rise, ▼ fall, else flat.
     */
    public static void applyTrendColor(Context context, String text, TextView... views) {
        float trend = text == null ? 0 : text.contains("\u25B2") ? 1 : text.contains("\u25BC") ? -1 : 0;
        for (TextView view : views)
            if (view != null) view.setTextColor(getPriceColor(context, trend));
    }

    public static void applyArrowColor(Context context, String arrow, TextView[] views) {
        applyTrendColor(context, arrow, views);
    }

    /**
     * The trend light of a stock in the warning maps: red on the long side, green on the short
     * side, none (0) otherwise.
     */
    public static int getTrendIcon(Map<String, List<String>> shortSide, Map<String, List<String>> longSide, String stockNo) {
        if (longSide != null && longSide.containsKey(stockNo)) return R.mipmap.ico_page_trafficlight_r;
        if (shortSide != null && shortSide.containsKey(stockNo)) return R.mipmap.ico_page_trafficlight_g;
        return 0;
    }

    // ---- dates of K bars (yyyyMMdd) ----

    private static Calendar toCalendar(String date) throws Exception {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN).parse(date.substring(0, 8)));
        return calendar;
    }

    /**
     * Days from the first date to the second, as the first element; null when a date is unreadable.
     */
    public static long[] dateDiff(String from, String to) {
        try {
            long millis = toCalendar(to).getTimeInMillis() - toCalendar(from).getTimeInMillis();
            return new long[]{TimeUnit.MILLISECONDS.toDays(millis)};
        } catch (Exception e) {
            return null;
        }
    }

    public static long toDateNumber(String date) {
        return Long.parseLong(date.substring(0, 8));
    }

    /**
     * Number of the week (Monday to Sunday) that holds the date, counted from 1970.
     */
    public static long weekOf(String date) {
        try {
            Calendar calendar = toCalendar(date);
            long days = TimeUnit.MILLISECONDS.toDays(calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET));
            // 1970-01-01 was a Thursday: shift so weeks start on Monday
            return (days + 3) / 7;
        } catch (Exception e) {
            return 0;
        }
    }

    // ---- favourite-group limits ----

    /**
     * True, with the group-full alert, when a group would hold more than MAX_GROUP_STOCKS stocks.
     */
    public static boolean checkStockLimit(Context context, int stockCount) {
        if (!isOverStockLimit(context, stockCount)) return false;
        new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), null, null, null,
                context.getString(R.string.alert_stock_full, MAX_GROUP_STOCKS));
        return true;
    }

    /**
     * Creates a favourite group named after its place in the list ("群組3" as the third).
     */
    public static void addGroup(Context context, HttpApiUtil.OnHttpApiFinishListener listener) {
        new FavoriteUtil(context).addFavoriteGroup("群組" + (AppApplication.itemGroupPools.size() + 1), listener);
    }

    public static boolean isOverStockLimit(Context context, int stockCount) {
        return stockCount > MAX_GROUP_STOCKS;
    }

    /**
     * Counts the groups' stocks again before the favourites are committed.
     */
    public static void prepare() {
        countTotalStocks();
    }

    public static boolean isPoolFull(Context context, ItemGroupPool pool) {
        return pool != null && pool.stocks != null && pool.stocks.size() >= MAX_GROUP_STOCKS;
    }

    public static void countTotalStocks() {
        int count = 0;
        for (ItemGroupPool pool : AppApplication.itemGroupPools)
            if (pool.stocks != null) count += pool.stocks.size();
        totalStocks = count;
    }

    /**
     * True when the stocks last counted by countTotalStocks fill every group a member may have.
     */
    public static boolean isPoolListFull() {
        return totalStocks >= MAX_GROUPS * MAX_GROUP_STOCKS;
    }
}
