/*
 * Shows a stock's detail pages (K-line chart, tables and label/value lists) as a horizontally
 * paged RecyclerView, and loads each page's data only when its tab is selected. setStockAndTab
 * must run first. It resets the shared lists, creates the request helpers, and, once authorization
 * returns, builds the adapters that wrap those lists. Selecting a page calls selectTab, which
 * sends requests only for lists that are still empty. Each response listener first asks
 * ActivityStockInfo.isDifferentStock whether the response belongs to another stock and drops it if
 * so; otherwise it fills the shared list and notifies that list's adapter. Page views are built
 * once per position and cached by AdapterPageCtrl.
 */
package com.talrevex.chipquarterback.object.stock.tag;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.activity.ActivityStockInfo;
import com.talrevex.chipquarterback.domain.ItemPriceContent;
import com.talrevex.chipquarterback.object.Socket.TextLiveView;
import com.talrevex.chipquarterback.utils.base.BaseViewHolder;
import com.talrevex.chipquarterback.utils.base.PageRecyclerView;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;
import com.talrevex.chipquarterback.utils.http.OwlDataUtil;
import com.talrevex.chipquarterback.utils.http.SmallOwlManager;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.OnTouchEventListener;
import com.project.util.AlertDialog;
import com.project.util.Utils;
import com.talrevex.capitalorder.utils.JsonUtil;
import com.project.util.resolution.SetResolution;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagView extends LayoutTagView {

    /**
     * initView is called after super so that pageRecycler, which LayoutTagView sets up, exists
     * when the page listener is attached.
     */
    public TagView(Context context) {
        super(context);
        initView();
    }

    /**
     * These adapters are created inside the authorization callback of setStockAndTab, so they stay
     * null until that callback has run.
     */
    AdapterPageCtrl ctrlAdapter;
    /**
     * Each AdapterPageA wraps one of the row lists and is matched to it by reference, so these
     * adapters must be rebuilt whenever resetData replaces the lists.
     */
    AdapterPageA legalPersonAdapter, mainForceAdapter, securitiesAdapter;
    AdapterPageB performanceAdapter, indexAdapter;
    /**
     * Both request helpers are recreated on every setStockAndTab call.
     */
    private OwlDataUtil owlDataUtil;
    private SmallOwlManager smallOwlManager;
    /**
     * Current symbol: it is put into every request and is the fallback value when the stock
     * segment cannot be read back from a response's tag.
     */
    private String stockCode = "";
    /**
     * Handles the legal-person table. The rows are kept, and for each of five columns (JSON
     * columns 2 to 6) it counts how many leading rows share the same buy/sell label as row 0.
     * Example: values 5, 3, -1, 4 give the label "買超" a count of 2. The -1 appends the "GameOver"
     * marker, and no later row can equal a marked label, so the count stays frozen at 2.
     */
    private HttpApiUtil.OnHttpApiFinishListener legalPersonListener = (s, httpApiUtil) -> {
        // A response for a stock other than the one now shown is dropped before it can touch the
        // lists.
        if (((ActivityStockInfo) context).isDifferentStock(extractApiSegment(httpApiUtil.getActiveTag()), httpApiUtil.getActiveTag())) {
            return;
        }
        try {
            JSONArray array = new JsonUtil().optJsonArray(new JSONObject(s), "Data");
            if (array != null && array.length() != 0) {
                // The list is cleared rather than replaced, because legalPersonAdapter holds this
                // exact list instance.
                institutionRows.clear();
                int[] sameCount = new int[5];
                String[] names = new String[5];
                for (int row = 0; row < array.length(); row++) {
                    JSONArray tempArray = array.getJSONArray(row);
                    for (int column = 0; column < names.length; column++) {
                        // Row 0 seeds each column's label and starts its run at 1.
                        if (row == 0) {
                            names[column] = netBuySellLabel(tempArray.optString(column + 2));
                            sameCount[column] = 1;
                        } else {
                            if (names[column].equals(netBuySellLabel(tempArray.optString(column + 2)))) {
                                sameCount[column]++;
                            } else {
                                //標記此欄連續已中斷
                                if (!names[column].contains("GameOver")) {
                                    // The marker is appended only once. From then on the label
                                    // differs from every real label, so sameCount stops growing.
                                    names[column] += "GameOver";
                                }
                            }

                        }
                    }
                    institutionRows.add(tempArray);
                }
                ((Activity) context).runOnUiThread(() -> {
                    tabItems = new ArrayList<>();
                    for (int i = 0; i < names.length; i++) {
                        // Column 0 is always blank. A column whose row-0 value was zero or not a
                        // number also ends blank: its label is "" and becomes exactly "GameOver"
                        // once a later row differs.
                        if (i == 0 || "GameOver".equals(names[i]) || "".equals(names[i])) {
                            tabItems.add("");
                        } else {
                            // The marker is stripped for display. Example: a count of 3 with "買超"
                            // gives "連3買超".
                            tabItems.add("連" + sameCount[i] + names[i].replace("GameOver", ""));
                        }
                    }
                    if (chipTabBar != null)
                        chipTabBar.setItemsWithListener(tabItems, null, 0);
                    // The chip tab bar appears only when the 籌碼 tab is the current one; the 法人 tab
                    // hides it in selectTab.
                    if ("籌碼".equals(selectedTab)) {
                        chipTabBar.setVisibility(View.VISIBLE);
                    }
                    legalPersonAdapter.notifyDataSetChanged();
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    };
    /**
     * Appends every row of the main-force response to marginRows. It never clears the list,
     * because selectTab only requests this data while the list is empty.
     */
    private HttpApiUtil.OnHttpApiFinishListener mainForceListener = (s, httpApiUtil) -> {
        if (((ActivityStockInfo) context).isDifferentStock(extractApiSegment(httpApiUtil.getActiveTag()), httpApiUtil.getActiveTag())) {
            return;
        }
        try {
            JSONArray array = new JsonUtil().optJsonArray(new JSONObject(s), "Data");
            if (array != null && array.length() != 0) {
                for (int row = 0; row < array.length(); row++) {
                    marginRows.add(array.getJSONArray(row));
                }
                mainForceAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    };
    /**
     * Same handling as the main-force listener, but fills financingRows for the 資券 table.
     */
    private HttpApiUtil.OnHttpApiFinishListener securitiesListener = (s, httpApiUtil) -> {
        if (((ActivityStockInfo) context).isDifferentStock(extractApiSegment(httpApiUtil.getActiveTag()), httpApiUtil.getActiveTag())) {
            return;
        }
        try {
            JSONArray array = new JsonUtil().optJsonArray(new JSONObject(s), "Data");
            if (array != null && array.length() != 0) {
                for (int row = 0; row < array.length(); row++) {
                    financingRows.add(array.getJSONArray(row));
                }
                securitiesAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    };
    /**
     * Last step of the index chain (stage three, then two, then one). Columns 1 and 2 of the first
     * row are added unless they are blank or already present. Every column from 3 onward is added
     * as "title , value%"; for example, title "X" and value "12.5" give "X , 12.5%", which
     * AdapterPageB later splits on " , ".
     */
    private HttpApiUtil.OnHttpApiFinishListener indexStageOneListener = (s, httpApiUtil) -> {
        if (((ActivityStockInfo) context).isDifferentStock(extractApiSegmentSafe(httpApiUtil.getActiveTag()), httpApiUtil.getActiveTag())) {
            return;
        }
        try {
            JsonUtil jsonUtil = new JsonUtil();
            JSONObject jsonObject = new JSONObject(s);
            JSONArray title = jsonUtil.optJsonArray(jsonObject, "Title");
            JSONArray data = jsonUtil.optJsonArray(jsonObject, "Data");
            if (data != null && data.length() != 0) {

                for (int i = 1; i < 3; i++) {
                    String temp = data.getJSONArray(0).optString(i);
                    if (!"".equals(temp) && !marginNames.contains(temp)) {
                        marginNames.add(temp);
                    }
                }
                // Unlike columns 1 and 2, these entries are added without checking for duplicates.
                for (int h = 3; h < data.getJSONArray(0).length(); h++) {
                    String s1 = title.optString(h);
                    String s2 = data.getJSONArray(0).optString(h);
                    marginNames.add(s1 + " , " + s2 + "%");
                }
                indexAdapter.notifyDataSetChanged();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // refreshIndexView runs even when the data was empty or failed to parse, so the
        // placeholder state is still updated.
        refreshIndexView();
    };
    /**
     * Middle step of the index chain. It adds columns 1 and 2 of the first row, skipping blanks
     * and duplicates, then requests stage one.
     */
    private HttpApiUtil.OnHttpApiFinishListener indexStageTwoListener = (s, httpApiUtil) -> {
        if (((ActivityStockInfo) context).isDifferentStock(extractApiSegmentSafe(httpApiUtil.getActiveTag()), httpApiUtil.getActiveTag())) {
            return;
        }
        try {
            JsonUtil jsonUtil = new JsonUtil();
            JSONObject jsonObject = new JSONObject(s);
            JSONArray data = jsonUtil.optJsonArray(jsonObject, "Data");
            if (data != null && data.length() != 0) {

                for (int i = 1; i < 3; i++) {
                    String temp = data.getJSONArray(0).optString(i);
                    if (!"".equals(temp) && !marginNames.contains(temp)) {
                        marginNames.add(temp);
                    }
                }

                indexAdapter.notifyDataSetChanged();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The chain goes on whatever this response held, so stage one is still requested after an
        // empty or unparseable stage-two reply.
        AppApplication.owlAuthLoader.authorize(context, s1 -> owlDataUtil.requestData(s1, context.getString(R.string.owl_app_index1_code),
                stockCode, "1", indexStageOneListener));
    };
    /**
     * First step of the index chain, started from selectTab. Besides columns 1 and 2, it reads
     * column 3 as a number and adds a fixed highlight line when that number is positive.
     */
    private HttpApiUtil.OnHttpApiFinishListener indexStageThreeListener = (s, httpApiUtil) -> {
        if (((ActivityStockInfo) context).isDifferentStock(extractApiSegmentSafe(httpApiUtil.getActiveTag()), httpApiUtil.getActiveTag())) {
            return;
        }
        try {
            JsonUtil jsonUtil = new JsonUtil();
            JSONObject jsonObject = new JSONObject(s);
            JSONArray data = jsonUtil.optJsonArray(jsonObject, "Data");
            if (data != null && data.length() != 0) {

                for (int i = 1; i < 3; i++) {
                    String temp = data.getJSONArray(0).optString(i);
                    if (!"".equals(temp) && !marginNames.contains(temp)) {
                        marginNames.add(temp);
                    }
                }
                // "0.5" adds the highlight line; "0" or "-2" does not. A non-numeric value throws
                // NumberFormatException, which is caught, so the adapter notification in this
                // block is skipped.
                final float last = Float.valueOf(data.getJSONArray(0).optString(3));
                if (last > 0)
                    marginNames.add("單月合併營收創歷史新高");

                indexAdapter.notifyDataSetChanged();
            }

        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }

        // The next stage is requested whether or not this stage succeeded.
        AppApplication.owlAuthLoader.authorize(context, s1 -> owlDataUtil.requestData(s1, context.getString(R.string.owl_app_index2_code),
                stockCode, "1", indexStageTwoListener));
    };
    /**
     * Passes the first data row of the basic-info response to fillCompanyInfo. A JSON error
     * instead adds a null view to page6Container. That makes the container non-empty, so selectTab
     * will not request the page again; an empty response adds nothing and leaves the page
     * requestable.
     */
    private HttpApiUtil.OnHttpApiFinishListener basicInfoListener = (s, httpApiUtil) -> {
        if (((ActivityStockInfo) context).isDifferentStock(extractApiSegmentSafe(httpApiUtil.getActiveTag()), httpApiUtil.getActiveTag())) {
            return;
        }
        try {
            JSONArray array = new JsonUtil().optJsonArray(new JSONObject(s), "Data");
            if (array != null && array.length() != 0) {
                fillCompanyInfo(array.getJSONArray(0));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            page6Container.addView(createNullView());
        }

    };

    /**
     * Each of the two authorization callbacks sets selectedTab and maps the tab name to a case. A
     * name that matches neither switch leaves check at -1 and does nothing, so each tab is handled
     * by exactly one of the two blocks.
     */
    private void selectTab(int position) {
        tabBar.setFocusIndex(position);
        tabBar.smoothScrollToPosition(position);
        // Tabs served by smallOwlManager: 法人, 主力, 資券 and 籌碼.
        AppApplication.smallOwlAuthLoader.authorize(context, token -> {
            selectedTab = stockItems[position];
            String tabText = stockItems[position];
            int check = -1;
            switch (tabText) {
                case "法人":
                    check = 0;
                    break;
                case "主力":
                    check = 1;
                    break;
                case "資券":
                    check = 2;
                    break;
                case "籌碼":
                    check = 3;
                    break;
            }
            switch (check) {
                case 0:
                    if (null != legalPersonTextView) legalPersonTextView.setText("三大法人");
                    if (null != chipTabBar) chipTabBar.setVisibility(View.GONE);
                    if (AppUtil.isEmpty(institutionRows)) {
                        // Integer.MAX_VALUE is sent as the count text "2147483647".
                        smallOwlManager.requestData(token, context.getString(R.string.owl_app_legalperson_code),
                                stockCode, String.valueOf(Integer.MAX_VALUE), legalPersonListener);
                    }
                    break;
                case 1:
                    if (AppUtil.isEmpty(marginRows))
                        smallOwlManager.requestData(token, context.getString(R.string.owl_app_themain_code),
                                stockCode, String.valueOf(Integer.MAX_VALUE), mainForceListener);
                    break;
                case 2:
                    if (AppUtil.isEmpty(financingRows))
                        smallOwlManager.requestData(token, context.getString(R.string.owl_app_vouchers_code),
                                stockCode, String.valueOf(Integer.MAX_VALUE), securitiesListener);
                    break;
                case 3:
                    // 籌碼 shares institutionRows with 法人. If the rows are already loaded, the chip
                    // bar is shown at once; otherwise legalPersonListener shows it after loading,
                    // provided 籌碼 is still the selected tab.
                    if (null != legalPersonTextView) legalPersonTextView.setText("加總");
                    if (AppUtil.isEmpty(institutionRows)) {
                        smallOwlManager.requestData(token,
                                context.getString(R.string.owl_app_legalperson_code), stockCode,
                                String.valueOf(Integer.MAX_VALUE), legalPersonListener);
                    } else {
                        if (chipTabBar != null) chipTabBar.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        });

        // Tabs served by owlDataUtil or by direct requests: K線, 績效, 指標 and 基本.
        AppApplication.owlAuthLoader.authorize(context, token -> {
            selectedTab = stockItems[position];
            String tabText = stockItems[position];
            int check = -1;
            switch (tabText) {
                case "K線":
                    check = 0;
                    break;
                case "績效":
                    check = 1;
                    break;
                case "指標":
                    check = 2;
                    break;
                case "基本":
                    check = 3;
                    break;
            }
            switch (check) {
                case 0:
                    // The K-line page only redraws data already handed over by updateKLine; it
                    // sends no request here.
                    if (owlData != null && owlData.getCount() > 0) {
                        if (null != klineView) {
                            klineView.setItemOwlData(owlData);
                        }
                    }
                    break;
                case 1:
                    // The performance chain always adds entries, blank or not, so after one full
                    // run this list is no longer empty and the chain is not started again for this
                    // stock.
                    if (AppUtil.isEmpty(institutionNames))
                        loadThirdPerformance(context.getString(R.string.owl_app_performance1));
                    break;
                case 2:
                    // The index chain starts at stage three and walks back to stage one.
                    if (AppUtil.isEmpty(marginNames))
                        owlDataUtil.requestData(token, context.getString(R.string.owl_app_index3_code),
                                stockCode, "1", indexStageThreeListener);
                    break;
                case 3:
                    if (null != page6Container && page6Container.getChildCount() == 0) {
                        owlDataUtil.requestData(token, context.getString(R.string.owl_app_basic_code),
                                stockCode, String.valueOf(Integer.MAX_VALUE), basicInfoListener);
                    }
                    break;
            }
        });
    }

    /**
     * Only attaches the page listener; all data loading waits for setStockAndTab and for tab
     * selection.
     */
    public void initView() {
        registerPageListener();
    }

    /**
     * Mode 0 makes the chart scrollable with double-click handling. Mode 1 shows the power view,
     * jumps to the K線 page and turns off scrolling and double-click. Any other value only resets
     * touchX.
     */
    public void setKLineMode(int position) {
        if (klineView != null) {
            klineView.setTouchX(0);
            switch (position) {
                case 0:
                    klineView.setShowPower(false);
                    klineView.showCross = false;
                    klineView.setOnDoubleClickListener(doubleClickListener);
                    klineView.setHaveScroll(true);
                    klineView.setStateType(0);
                    klineView.setPriceMode(1);
                    break;
                case 1:
                    pageRecycler.scrollToPosition(indexOfTab("K線"));
                    klineView.setShowPower(true);
                    klineView.showCross = false;
                    klineView.setOnDoubleClickListener(null);
                    klineView.setHaveScroll(false);
                    klineView.setStateType(1);
                    klineView.setPriceMode(1);
                    break;
            }
        }
    }

    /**
     * Stores the chart data, and draws it only when there is data and K線 is the selected tab;
     * otherwise the chart is cleared. The bar count is capped: 65 when the first date text is
     * longer than 4 characters, 270 otherwise. Example: 300 entries with 8-character dates give
     * 65, and 100 entries with 4-character dates give 100.
     */
    public void updateKLine(ItemPriceContent priceContent, ItemOwlData itemOwlData) {
        owlData = itemOwlData;
        if (owlData != null && owlData.getCount() > 0 && selectedTab.equals("K線")) {
            if (null != klineView) {
                if (owlData.getDate(0).length() > 4) {
                    if (owlData.getCount() < 65)
                        klineView.setKCount(owlData.getCount());
                    else
                        klineView.setKCount(65);
                } else {
                    if (owlData.getCount() < 270)
                        klineView.setKCount(owlData.getCount());
                    else
                        klineView.setKCount(270);
                }
                klineView.setItemOwlData(owlData);
                if (priceContent != null) {
                    try {
                        // If the reference price does not parse as a float, the exception is
                        // swallowed and the chart stays without an open price.
                        klineView.setOpenPrice(Float.valueOf(priceContent.reference), priceContent.bullBearSell, priceContent.bullBearBuy, false);
                    } catch (Exception ignored) {

                    }
                }
            }
        } else {
            if (null != klineView) {
                klineView.clearDraw();
            }
        }
    }

    public void setKLineTouchX(float touchX) {
        if (klineView != null) {
            klineView.setTouchX(touchX);
        }
    }

    /**
     * The listener is stored in touchListener even when klineView does not exist yet; it is
     * applied directly only when the view is already there.
     */
    public void setKLineOnTouchListener(OnTouchEventListener pOnTouchEventListener) {
        touchListener = pOnTouchEventListener;
        Log.d("KF", "setKLineOnTouchListener: ");
        if (klineView != null) {
            Log.d("KF", "setKLineOnTouchListener: ok..");
            klineView.setOnTouchEventListener(touchListener);
        }
    }

    /**
     * Switches the view to another stock. resetData runs first so that the adapters built below
     * wrap the new, empty lists. Nothing is shown until authorization returns, because the
     * adapters and the page adapter are created inside that callback. The same callback then
     * checks the stored suspension list and may show an alert for this symbol.
     */
    public void setStockAndTab(String code, String tab) {
        resetData();
        stockCode = code;
        selectedTab = tab;
        owlDataUtil = new OwlDataUtil(context);
        smallOwlManager = new SmallOwlManager(context);
        AppApplication.owlAuthLoader.authorize(context, s -> {
            legalPersonAdapter = new AdapterPageA(institutionRows, institutionTitles.length);
            // The main-force table gets one more cell than it has titles.
            mainForceAdapter = new AdapterPageA(marginRows, marginTitles.length + 1);
            securitiesAdapter = new AdapterPageA(financingRows, financingTitles.length);
            performanceAdapter = new AdapterPageB(institutionNames);
            indexAdapter = new AdapterPageB(marginNames);
            ctrlAdapter = new AdapterPageCtrl();
            // A new AdapterPageCtrl brings an empty view cache, so every page is rebuilt against
            // the new adapters.
            pageRecycler.swapAdapter(ctrlAdapter, false, false);

            if (null != pageRecycler) {
                // indexOfTab falls back to page 0 when the tab name is unknown.
                pageRecycler.scrollToPosition(indexOfTab(selectedTab));
            }
            // The suspended-stock list is read from preferences. Only the first entry whose symbol
            // matches the current code is handled, and the loop then returns.
            ItemOwlData data = new Gson().fromJson(preferences.getString("stopStockList", ""), ItemOwlData.class);
            String startDate = "";
            String endDate = "";

            // HH is the 0-23 hour field. Date and time are joined with ":00" and reformatted from
            // yyyyMMdd to yyyy-MM-dd. If parsing fails, the joined text is shown as it is.
            SimpleDateFormat simpleNeedDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (!AppUtil.isEmpty(data)) {
                for (int i = 0; i < data.getCount(); i++) {
                    if (stockCode.equals(data.getSymbol(i))) {
                        try {
                            // The stored date and time are joined with ":00" appended before
                            // parsing; a time of "09:30" becomes "09:30:00".
                            Date startDateTime = new SimpleDateFormat("yyyyMMdd kk:mm:ss").parse(data.getDataValue(i, "暫停交易日期") + " " + data.getDataValue(i, "暫停交易時間") + ":00");
                            startDate = simpleNeedDateFormat.format(startDateTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                            startDate = data.getDataValue(i, "暫停交易日期") + " " + data.getDataValue(i, "暫停交易時間") + ":00";
                        }
                        try {
                            endDate = data.getDataValue(i, "恢復交易日期") + " " + data.getDataValue(i, "恢復交易時間") + ":00";
                            // This fixed end date stands for an open-ended suspension and is shown
                            // as "未定".
                            if ("99991231 00:00:00".equals(endDate)) {
                                endDate = "未定";
                            } else {
                                Calendar cal = Calendar.getInstance();
                                Date endDateTime = new SimpleDateFormat("yyyyMMdd kk:mm:ss").parse(endDate);
                                // When the resume time has already passed, the callback returns
                                // without an alert; this also ends the search of the list.
                                if (cal.getTimeInMillis() < endDateTime.getTime()) {
                                    endDate = simpleNeedDateFormat.format(endDateTime);
                                } else {
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            // If the end date cannot be parsed, endDate keeps the joined raw text
                            // and the alert is still shown.
                            e.printStackTrace();
                        }
                        String key = "此商品暫停交易\n暫停時間：" + startDate + "\n恢復時間：" + endDate;
                        AlertDialog alertDialog = new AlertDialog();
                        alertDialog.showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), null, null, null, key);
                        return;
                    }
                }
            }
        });
    }

    /**
     * Linear search of stockItems; a name that is not found maps to 0, the first page.
     */
    private int indexOfTab(String tabName) {
        for (int i = 0; i < stockItems.length; i++) {
            if (stockItems[i].equals(tabName)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * A positive number gives "買超" and a negative one "賣超". Zero, NaN and text that is not a
     * number give "". Example: "-12" gives "賣超" and "0" gives "".
     */
    private String netBuySellLabel(String value) {
        try {
            Float number = Float.valueOf(value);
            if (number > 0) {
                return "買超";
            }
            if (number < 0) {
                return "賣超";
            }
        } catch (Exception e) {

        }
        return "";
    }

    /**
     * New list instances are created rather than clearing the old ones. Adapters built earlier
     * keep the old lists, so setStockAndTab has to build new adapters afterwards.
     */
    private void resetData() {
        owlData = null;
        institutionRows = new ArrayList<>();
        marginRows = new ArrayList<>();
        financingRows = new ArrayList<>();
        institutionNames = new ArrayList<>();
        marginNames = new ArrayList<>();
        tabItems = new ArrayList<>();
    }

    /**
     * Removes the small-owl domain from the tag, splits the rest on "/" and returns segment 1.
     * replaceAll treats the domain as a regex. Example: a remainder of "name/1234/120" gives
     * "1234". A null tag or a tag with too few segments falls back to stockCode.
     */
    private String extractApiSegment(String url) {
        try {
            String apiDomain = context.getString(R.string.small_owl_api_server_domain);
            String stripped = url.replaceAll(apiDomain, "");
            String[] segments = stripped.split("/");
            return segments[1];
        } catch (Exception e) {
            return stockCode;
        }
    }

    /**
     * Same extraction, but for tags on the owl domain. A tag of the form domain + name + "/" +
     * code + "/120", as the performance requests build, yields the code.
     */
    private String extractApiSegmentSafe(String url) {
        try {
            String apiDomain = context.getString(R.string.owl_api_server_domain);
            String stripped = url.replaceAll(apiDomain, "");
            String[] segments = stripped.split("/");
            return segments[1];
        } catch (Exception e) {
            return stockCode;
        }
    }

    /**
     * First of three chained performance requests: performance1, then performance2, then
     * performance3. The first two each add columns 4 to 6 of their first row and the last adds
     * columns 4 and 5, so institutionNames ends with eight entries whose positions match
     * financialTitles. On a JSON error or empty data, blanks are added instead so later entries keep their
     * positions.
     */
    private void loadThirdPerformance(String apiName) {
        // A new HttpApiUtil is made for each request, and its finish listener is set before the
        // request is sent.
        AppApplication.owlAuthLoader.authorize(context, s -> {
            HttpApiUtil httpApiUtil = new HttpApiUtil(context);
            httpApiUtil.setHeader("Authorization", "Bearer " + s);
            httpApiUtil.setFinishListener((s1, httpApiUtil1) -> {
                // A stale response returns without adding entries or starting the next request, so
                // the performance chain stops there.
                if (((ActivityStockInfo) context).isDifferentStock(extractApiSegmentSafe(httpApiUtil1.getActiveTag()), httpApiUtil1.getActiveTag())) {
                    return;
                }
                try {
                    JSONArray array = new JsonUtil().optJsonArray(new JSONObject(s1), "Data");
                    if (array != null && array.length() != 0) {
                        institutionNames.add(array.getJSONArray(0).getString(4));
                        institutionNames.add(array.getJSONArray(0).getString(5));
                        institutionNames.add(array.getJSONArray(0).getString(6));
                    } else {
                        institutionNames.add("");
                        institutionNames.add("");
                        institutionNames.add("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    institutionNames.add("");
                    institutionNames.add("");
                    institutionNames.add("");
                }
                // The next request runs whatever this one returned, so each step adds its share of
                // entries.
                loadFirstPerformance(context.getString(R.string.owl_app_performance2));
            });
            // The request path is domain + apiName + "/" + stockCode + "/120".
            httpApiUtil.sendSimpleRequest(context.getString(R.string.owl_api_server_domain) + apiName + "/" + stockCode + "/120", true, false);
        });
    }

    /**
     * Second link of the performance chain: adds columns 4 to 6 of the first row, or three blanks,
     * then starts the last link.
     */
    private void loadFirstPerformance(String apiName) {
        AppApplication.owlAuthLoader.authorize(context, s -> {
            HttpApiUtil httpApiUtil = new HttpApiUtil(context);
            httpApiUtil.setHeader("Authorization", "Bearer " + s);
            httpApiUtil.setFinishListener((s1, httpApiUtil1) -> {
                if (((ActivityStockInfo) context).isDifferentStock(extractApiSegmentSafe(httpApiUtil1.getActiveTag()), httpApiUtil1.getActiveTag())) {
                    return;
                }
                try {
                    JSONArray array = new JsonUtil().optJsonArray(new JSONObject(s1), "Data");
                    if (array != null && array.length() != 0) {
                        institutionNames.add(array.getJSONArray(0).getString(4));
                        institutionNames.add(array.getJSONArray(0).getString(5));
                        institutionNames.add(array.getJSONArray(0).getString(6));
                    } else {
                        institutionNames.add("");
                        institutionNames.add("");
                        institutionNames.add("");
                    }
                } catch (JSONException e) {
                    institutionNames.add("");
                    institutionNames.add("");
                    institutionNames.add("");
                    e.printStackTrace();
                }
                loadSecondPerformance(context.getString(R.string.owl_app_performance3));
            });
            httpApiUtil.sendSimpleRequest(context.getString(R.string.owl_api_server_domain) + apiName + "/" + stockCode + "/120", true, false);
        });
    }

    /**
     * Last link of the performance chain: adds only columns 4 and 5, or two blanks, then refreshes
     * the performance page.
     */
    private void loadSecondPerformance(String apiName) {

        AppApplication.owlAuthLoader.authorize(context, s -> {
            HttpApiUtil httpApiUtil = new HttpApiUtil(context);
            httpApiUtil.setHeader("Authorization", "Bearer " + s);
            httpApiUtil.setFinishListener((s1, httpApiUtil1) -> {
                if (((ActivityStockInfo) context).isDifferentStock(extractApiSegmentSafe(httpApiUtil1.getActiveTag()), httpApiUtil1.getActiveTag())) {
                    return;
                }
                try {
                    JSONArray array = new JsonUtil().optJsonArray(new JSONObject(s1), "Data");
                    if (array != null && array.length() != 0) {
                        institutionNames.add(array.getJSONArray(0).getString(4));
                        institutionNames.add(array.getJSONArray(0).getString(5));
                    } else {
                        institutionNames.add("");
                        institutionNames.add("");
                    }
                } catch (JSONException e) {
                    institutionNames.add("");
                    institutionNames.add("");
                    e.printStackTrace();
                }
                // The refresh runs only after all three responses have been appended.
                refreshPerformanceView();
            });
            httpApiUtil.sendSimpleRequest(context.getString(R.string.owl_api_server_domain) + apiName + "/" + stockCode + "/120", true, false);
        });
    }

    /**
     * Page selection is the only event that drives loading; scroll events are ignored.
     */
    void registerPageListener() {
        pageRecycler.setPageChangeListener(new PageRecyclerView.OnPageChangeListener() {
            @Override
            public void onPageSelected(RecyclerView recyclerView, int position) {
                selectTab(position);
            }

            @Override
            public void onPageScrolled(RecyclerView recyclerView, int dx, int dy) { }

            @Override
            public void onPageScrollStateChanged(RecyclerView recyclerView, int newState) { }
        });
    }

    /**
     * Notifies the index adapter and hides the placeholder (child 0 of recyclerContainerB) once
     * marginNames has entries. With an empty list, a placeholder that is INVISIBLE is made
     * VISIBLE; one that is already GONE stays GONE.
     */
    private void refreshIndexView() {
        if (null == marginNames) {
            return;
        }
        if (null != recyclerContainerB) {
            indexAdapter.notifyDataSetChanged();
            if (!marginNames.isEmpty()) recyclerContainerB.getChildAt(0).setVisibility(View.GONE);
        }
        if (recyclerContainerB.getChildAt(0).getVisibility() == View.INVISIBLE) {
            recyclerContainerB.getChildAt(0).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks for the first non-blank performance value. When one is found, it notifies the adapter,
     * hides the placeholder and stops. Each blank entry before it makes an INVISIBLE placeholder
     * visible. Example: eight blanks show the placeholder and never notify the adapter.
     */
    private void refreshPerformanceView() {
        if (null == institutionNames) {
            return;
        }

        for (String name : institutionNames) {
            if (null != name && !"".equals(name.trim()) && null != recyclerContainerA) {
                performanceAdapter.notifyDataSetChanged();
                recyclerContainerA.getChildAt(0).setVisibility(View.GONE);
                break;
            }
            if (recyclerContainerA.getChildAt(0).getVisibility() == View.INVISIBLE) {
                recyclerContainerA.getChildAt(0).setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * List adapter used for two lists, which it tells apart by reference. The index list holds
     * "title , value" text. The performance list holds bare values whose titles come from
     * financialTitles at the same position.
     */
    private class AdapterPageB extends RecyclerView.Adapter {

        List<String> items;

        public AdapterPageB(List<String> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // Null or blank entries are not bound.
            if (items.get(position) != null && !"".equals(items.get(position))) {
                ViewHolder myHolder = (ViewHolder) holder;
                // This is a reference comparison, so the branch is taken only for the exact list
                // instance that marginNames holds now.
                if (marginNames == items) {
                    final String key = marginNames.get(position);
                    myHolder.titleView.setText(key);
                    myHolder.valueView.setText("");
                    // "X , 12.5%" shows "X" as the title and "12.5%" as the value; text without
                    // the separator stays as the title with an empty value.
                    if (key.contains(" , ")) {
                        String[] keyValue = key.split(" , ");
                        if (keyValue.length > 0) myHolder.titleView.setText(keyValue[0]);
                        if (keyValue.length > 1) myHolder.valueView.setText(keyValue[1]);
                    }
                } else {
                    // Titles are looked up by position, which relies on the performance chain
                    // keeping a fixed number of entries per step.
                    myHolder.titleView.setText(financialTitles[position]);
                    myHolder.valueView.setText(items.get(position));
                    // A value with a decimal point after its first character is shown with two
                    // decimals: "3.14159" becomes "3.14". A value that starts with "." is left as
                    // it is.
                    if (items.get(position).indexOf(".") > 0) {
                        try {
                            myHolder.valueView.setText(String.format("%.2f", Float.valueOf(items.get(position))));
                        } catch (Exception e) {

                        }
                    }

                    // For titles containing "千" after their first character, integer values get
                    // thousands grouping: "1234567" becomes "1,234,567". A value such as "12.5"
                    // fails Integer.valueOf and keeps its earlier text.
                    if (financialTitles[position].indexOf("千") > 0) {
                        try {
                            DecimalFormat df = new DecimalFormat("###,###,###");
                            myHolder.valueView.setText(df.format(Integer.valueOf(items.get(position))));
                        } catch (Exception e) {

                        }
                    }
                    // The "%" suffix is added after any reformatting, so "12.345" under a "%"
                    // title becomes "12.35%".
                    if (myHolder.titleView.getText().toString().contains("%")) {
                        myHolder.valueView.setText(myHolder.valueView.getText().toString() + "%");
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(new LinearLayout(context));
        }

        private class ViewHolder extends BaseViewHolder {

            LinearLayout rowLayout;
            TextView titleView, valueView;

            /**
             * Builds a row of a hidden dot, a title and a value, with a divider below. Padding and
             * margins are ten times the stored resolution scale, or 0 when no scale is stored.
             */
            public ViewHolder(View itemView) {
                super(itemView);
                rowLayout = (LinearLayout) itemView;
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                rowLayout.setOrientation(LinearLayout.VERTICAL);//V直排。H橫排
                rowLayout.setLayoutParams(layoutParams);

                final LinearLayout newLayout = new LinearLayout(context);
                LinearLayout.LayoutParams newLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                newLayout.setPadding((int) (preferences.getFloat(SetResolution.SCALE_KEY, 0) * 10), (int) (preferences.getFloat(SetResolution.SCALE_KEY, 0) * 10), (int) (preferences.getFloat(SetResolution.SCALE_KEY, 0) * 10), (int) (preferences.getFloat(SetResolution.SCALE_KEY, 0) * 10));
                newLayout.setOrientation(LinearLayout.HORIZONTAL);//V直排。H橫排
                newLayout.setGravity(Gravity.CENTER_VERTICAL);
                rowLayout.addView(newLayout, newLayoutParams);

                View dotView = new View(context);
                LinearLayout.LayoutParams viewlLayoutParams = new LinearLayout.LayoutParams(Utils.dpToPx(5, context), Utils.dpToPx(5, context));
                dotView.setBackgroundResource(R.drawable.bg_point_circle_bluegreen);
                viewlLayoutParams.setMargins(0, (int) (preferences.getFloat(SetResolution.SCALE_KEY, 0) * 10), (int) (preferences.getFloat(SetResolution.SCALE_KEY, 0) * 10), (int) (preferences.getFloat(SetResolution.SCALE_KEY, 0) * 10));
                dotView.setVisibility(View.GONE);

                titleView = new TextView(context);
                LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Weight 1 lets the title take the free width, pushing the value to the right
                // edge.
                rowLayoutParams.weight = 1;
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                titleView.setTextColor(ContextCompat.getColor(context, R.color.orange));

                valueView = new TextView(context);
                LinearLayout.LayoutParams rowLayoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                valueView.setTextColor(Color.WHITE);

                View view = new View(context);
                LinearLayout.LayoutParams viewlLayoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(1, context));
                view.setBackgroundResource(R.color.gray3);


                newLayout.addView(dotView, viewlLayoutParams);
                newLayout.addView(titleView, rowLayoutParams);
                newLayout.addView(valueView, rowLayoutParams1);
                rowLayout.addView(view, viewlLayoutParams1);
            }
        }
    }

    /**
     * Table adapter. Each row is one JSONArray, shown in columnCount equal-width cells. Binding
     * always fills cells 0 to 4, so each table needs at least five cells.
     */
    public class AdapterPageA extends RecyclerView.Adapter {

        private List<JSONArray> rows;
        private int columnCount;

        public AdapterPageA(List<JSONArray> rows, int columnCount) {
            this.rows = rows;
            this.columnCount = columnCount;
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder thisHolder = (ViewHolder) holder;
            // The date cell takes characters 4 to 7 of column 0 as an integer, formats it with
            // numberFormat and turns any comma into "/".
            String date = numberFormat.format(Integer.valueOf(rows.get(position).optString(0).substring(4, 8))).replaceAll(",", "/");
            String buyCount = rows.get(position).optString(3);
            String beforeBuyCount = rows.get(position).optString(4);
            String saleCount = rows.get(position).optString(5);
            String beforeSaleCount = rows.get(position).optString(6);
            ((TextLiveView) thisHolder.rowContainer.getChildAt(0)).setText(date);
            ((TextLiveView) thisHolder.rowContainer.getChildAt(1)).setNumText(buyCount);
            ((TextLiveView) thisHolder.rowContainer.getChildAt(2)).setNumText(beforeBuyCount);
            ((TextLiveView) thisHolder.rowContainer.getChildAt(3)).setNumText(saleCount);
            ((TextLiveView) thisHolder.rowContainer.getChildAt(4)).setNumText(beforeSaleCount);

            // Reference check: only the main-force table shows cells 3 and 4 as percentages.
            if (marginRows == rows) {
                ((TextLiveView) thisHolder.rowContainer.getChildAt(3)).setText(saleCount + "%");
                ((TextLiveView) thisHolder.rowContainer.getChildAt(4)).setText(beforeSaleCount + "%");
            }

            // The financing table puts column 7 in cell 2 as plain white text, and shows cell 4 as
            // plain text.
            if (financingRows == rows) {
                String same = rows.get(position).optString(7);
                ((TextLiveView) thisHolder.rowContainer.getChildAt(2)).setTextColor(Color.WHITE);
                ((TextLiveView) thisHolder.rowContainer.getChildAt(2)).setText(same);
                ((TextLiveView) thisHolder.rowContainer.getChildAt(4)).setText(beforeSaleCount);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(new LinearLayout(context));
        }

        private class ViewHolder extends BaseViewHolder {

            LinearLayout rowContainer;

            public ViewHolder(View itemView) {
                super(itemView);
                rowContainer = (LinearLayout) itemView;
                RecyclerView.LayoutParams containerLayoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                rowContainer.setOrientation(LinearLayout.HORIZONTAL);
                rowContainer.setLayoutParams(containerLayoutParams);
                // One equal-weight, centered cell is created per column, with 10dp of padding
                // above and below.
                for (int i = 0; i < columnCount; i++) {
                    TextLiveView textView = new TextLiveView(context);
                    LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    viewLayoutParams.weight = 1;
                    textView.setPadding(0, Utils.dpToPx(10, context), 0, Utils.dpToPx(10, context));
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextColor(Color.WHITE);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    rowContainer.addView(textView, viewLayoutParams);
                }
            }
        }

    }

    /**
     * Page adapter with one page per stockItems entry. Returning the position as the view type
     * keeps holders for different pages in separate pools, so a holder is only ever bound to its
     * own page.
     */
    public class AdapterPageCtrl extends RecyclerView.Adapter {

        SparseArray<View> viewCache = new SparseArray<>();

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return stockItems.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            Log.d("KF", "onBindViewHolder: 測試 " + position);
            // Each page view is built on its first bind and cached under its position; later binds
            // reuse the same view instance.
            if (viewCache.get(position) == null) {
                switch (stockItems[position]) {
                    case "K線":
                        initKLineView();
                        viewCache.put(position, klineView);
                        break;
                    case "法人":
                        viewCache.put(position, buildTableView("法人", institutionTitles, legalPersonAdapter));
                        break;
                    case "主力":
                        viewCache.put(position, buildTableView("主力", marginTitles, mainForceAdapter));
                        break;
                    case "資券":
                        viewCache.put(position, buildTableView("資券", financingTitles, securitiesAdapter));
                        break;
                    case "績效":
                        viewCache.put(position, createNullPage(performanceAdapter));
                        break;
                    case "指標":
                        viewCache.put(position, createEmptyPage(indexAdapter));
                        break;
                    case "基本":
                        // The basic page reuses pageScrollView when one exists and builds it
                        // through getPage6 otherwise.
                        if (pageScrollView == null) {
                            viewCache.put(position, getPage6());
                        } else {
                            viewCache.put(position, pageScrollView);
                        }
                        break;
                    case "籌碼":
                        // 籌碼 uses the same titles and the same legalPersonAdapter as 法人, so both
                        // tables show the same rows.
                        viewCache.put(position, buildTableView("籌碼", institutionTitles, legalPersonAdapter));
                        break;
                }
            }
            // The cached view is added only while the container is empty, so rebinding does not
            // add it a second time.
            if (viewHolder.container.getChildCount() == 0) {
                viewHolder.container.addView(viewCache.get(position));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(new RelativeLayout(context));
        }

        public class ViewHolder extends BaseViewHolder {
            RelativeLayout container;

            public ViewHolder(View itemView) {
                super(itemView);
                // Each page container fills the whole page in both directions.
                container = (RelativeLayout) itemView;
                RecyclerView.LayoutParams containerLayoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT);
                container.setLayoutParams(containerLayoutParams);
            }
        }
    }
}
