/*
 * Builds a stock detail screen: a horizontal tab strip above a horizontally paging recycler, plus
 * factories for the pages that pager can show. Tapping a tab stores its label in selectedTab and
 * scrolls the pager to the same index, so tab order and page order must match. buildTableView
 * makes table pages (colored header row, optional chip tab bar, caller-supplied adapter);
 * createEmptyPage and createNullPage put an adapter's list behind an invisible placeholder;
 * getPage6 builds the scroll page that fillCompanyInfo then fills from a JSONArray. The views rely
 * on context, resizer, preferences and layout inherited from BaseLinearLayout.
 */
package com.talrevex.chipquarterback.object.stock.tag;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.object.nullview.LayoutNullView;
import com.talrevex.chipquarterback.object.tabbar.TabBar;
import com.talrevex.chipquarterback.utils.base.BaseLinearLayout;
import com.talrevex.chipquarterback.utils.base.BaseLinearLayoutManager;
import com.talrevex.chipquarterback.utils.base.BaseRecyclerView;
import com.talrevex.chipquarterback.utils.base.PageRecyclerView;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.capitalorder.object.fifth.tools.OnDoubleClickListener;
import com.talrevex.graphview.OnTouchEventListener;
import com.talrevex.graphview.k_line.KLineView;
import com.project.util.Utils;
import com.project.util.resolution.SetResolution;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class LayoutTagView extends BaseLinearLayout {

    TabBar tabBar;
    /**
     * Loaded from R.array.stock_item in initViews; its order sets the top tab order and so the
     * page index each tab scrolls to.
     */
    String[] stockItems;
    KLineView klineView;
    ItemOwlData owlData;
    TextView legalPersonTextView;
    LinearLayout recyclerContainerA;
    LinearLayout recyclerContainerB;
    PageRecyclerView pageRecycler;
    OnTouchEventListener touchListener;
    /**
     * The "三大法人" entry is the header cell buildTableView keeps in legalPersonTextView.
     */
    String[] institutionTitles = {"日期", "外資", "投信", "自營商", "三大法人"};
    /**
     * buildTableView tests this array by reference (==), so only this exact instance gets the 14sp
     * headers and narrower last column; an equal copy gets the default layout.
     */
    String[] marginTitles = {"日期", "主力買賣超", "家數差", "5 / 20日籌碼集中(%)"};
    String[] financingTitles = {"日期", "融資", "當沖(張)", "融券", "借券賣"};
    String[] financialTitles = {
            "單月合併營收(千)", "單月合併營收月變動(%)", "單月合併營收年成長(%)",
            "毛利率(%)", "營業利益率(%)", "ROE–稅後權益報酬率(%)",
            "稅後純益(千)", "每股稅後盈餘(元)"
    };

    final int grayColor = Color.parseColor("#FF6A6A6A");
    final int whiteColor = Color.parseColor("#FFFFFFFF");
    /**
     * Groups digits in pairs with no fraction digits, e.g. 20210315 formats as "20,21,03,15";
     * fillCompanyInfo uses it only to turn yyyyMMdd integers into dates.
     */
    DecimalFormat numberFormat = new DecimalFormat(",##");
    List<JSONArray> institutionRows = new ArrayList<>();
    List<JSONArray> marginRows = new ArrayList<>();
    List<JSONArray> financingRows = new ArrayList<>();
    List<String> institutionNames = new ArrayList<>();
    List<String> marginNames = new ArrayList<>();
    /**
     * Labels for chipTabBar; its size divides the screen width into equal tab widths.
     */
    ArrayList<String> tabItems = new ArrayList<>();
    TabBar chipTabBar;
    /**
     * Label of the last tapped top tab; stays "法人" until the first tap.
     */
    public String selectedTab = "法人";
    /**
     * Reads pageRecycler only when a tab is tapped, so the pager only has to exist by then;
     * initViews builds it right after the tab bar.
     */
    TabBar.OnItemClickListener tabClickListener = new TabBar.OnItemClickListener() {
        @Override
        public void onNTouch(TextView textView, int index, MotionEvent event, int defIndex) {
            selectedTab = textView.getText().toString();
            pageRecycler.scrollToPosition(index);
        }
    };
    LinearLayout page6Container;
    ScrollView pageScrollView;
    /**
     * Each double tap flips the chart's showCross flag, so a second double tap restores the
     * previous state.
     */
    OnDoubleClickListener doubleClickListener = new OnDoubleClickListener() {
        @Override
        public void onDouble() {
            klineView.showCross = !klineView.showCross;
        }
    };

    public LayoutTagView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Returns a vertical block: header row of equally weighted titles, then (for "籌碼" only) a
     * hidden chip tab bar, then a RecyclerView using the given adapter. With five titles at weight
     * 4 each, every column takes a fifth of the width.
     */
    public View buildTableView(String tableName, String[] titles, RecyclerView.Adapter adapter) {
        LinearLayout tableLayout = new LinearLayout(this.context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tableLayout.setOrientation(LinearLayout.VERTICAL);
        tableLayout.setLayoutParams(layoutParams);
        LinearLayout headerRow = new LinearLayout(this.context);
        headerRow.setPadding(0, this.resizer.scaleHeight(3), 0, this.resizer.scaleHeight(3));
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setBackgroundColor(Color.parseColor("#FF1C3C70"));
        tableLayout.addView(headerRow, layoutParams);
        TextView textView;
        for (int i = 0; i < titles.length; i++) {
            textView = new TextView(this.context);
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2.weight = 4.0f;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
            // For marginTitles the weights are 4+4+4+3 = 15, so the long last title gets 3/15 =
            // 20% and each other column 4/15.
            if (this.marginTitles == titles && i == titles.length - 1) {
                layoutParams2.weight = 3.0f;
            }
            if (this.marginTitles == titles) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
            }
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.WHITE);
            textView.setText(titles[i]);
            headerRow.addView(textView, layoutParams2);
            // Overwritten on every call whose titles contain "三大法人", so only the most recently
            // built such header is kept.
            if ("三大法人".equals(titles[i])) {
                this.legalPersonTextView = textView;
            }
        }
        // Only the "籌碼" table gets this tab bar. It starts GONE, and its clicks are not wired
        // (null listener).
        if ("籌碼".equals(tableName)) {
            this.chipTabBar = new TabBar(this.context) {

                @Override
                public boolean takeFocusStyle(TextView textView) {
                    return false;
                }

                @Override
                public void onBindItem(AdapterTab.ViewHolder viewHolder, int i, Object obj) {
                    // Tabs share the screen width evenly, e.g. a width of 1080 with 3 items gives
                    // 360 per tab.
                    viewHolder.textView.getLayoutParams().width = (int) (resizer.getScreenWidth() / LayoutTagView.this.tabItems.size());
                }

                @Override
                public boolean nonFocusStyle(TextView textView) {
                    textView.setPadding(0, Utils.dpToPx(5.0f, context), 0, Utils.dpToPx(5.0f, context));
                    try {
                        String charSequence = textView.getText().toString();
                        // Background follows the label text; "買超" is tested first, so a label
                        // containing both words turns red.
                        if (charSequence.contains("買超")) {
                            textView.setBackgroundColor(Color.RED);
                        } else if (charSequence.contains("賣超")) {
                            textView.setBackgroundColor(ContextCompat.getColor(context, R.color.line_green));
                        } else {
                            textView.setBackgroundColor(Color.TRANSPARENT);
                        }
                        return false;
                    } catch (Exception e) {
                        return false;
                    }
                }
            };
            // Fixed 25dp height, not scaled by resizer like the header padding.
            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(25.0f, this.context));
            this.chipTabBar.setFontSize(12);
            this.chipTabBar.setFontColor(this.whiteColor);
            this.chipTabBar.setAutoFocus(false);
            this.chipTabBar.setShowType(2);
            tableLayout.addView(this.chipTabBar, layoutParams3);
            this.chipTabBar.setItemsWithListener(this.tabItems, null, 0);
            this.chipTabBar.setVisibility(View.GONE);
        }
        // MATCH_PARENT height lets the list take the space left under the header and tab bar.
        RecyclerView baseRecyclerView = new BaseRecyclerView(this.context);
        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        baseRecyclerView.setLayoutManager(new BaseLinearLayoutManager(this.context));
        baseRecyclerView.setAdapter(adapter);
        tableLayout.addView(baseRecyclerView, layoutParams4);
        return tableLayout;
    }

    /**
     * Sets up the chart view with scrolling, moving-average lines, volume and indicator panes;
     * touchListener is attached only if it was assigned before this runs.
     */
    void initKLineView() {
        this.klineView = new KLineView(this.context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.klineView.setLayoutParams(layoutParams);
        this.klineView.setHaveScroll(true);
        this.klineView.setShowMaLine(true);
        this.klineView.setClickClose(true);
        this.klineView.setHightLowOffset(true);
        this.klineView.setShowVolume(true);
        this.klineView.setShowIndicator(true);
        this.klineView.setTextSize(10);
        this.klineView.setStateType(0);
        this.klineView.setPriceMode(1);
        this.klineView.setOnDoubleClickListener(this.doubleClickListener);
        if (this.touchListener != null) {
            this.klineView.setOnTouchEventListener(this.touchListener);
        }
    }

    /**
     * Orientation 0 with reverse false lays pages side by side left to right, so adapter position
     * N matches top tab N.
     */
    void initPager() {
        this.pageRecycler = new PageRecyclerView(this.context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        this.pageRecycler.setLayoutManager(new BaseLinearLayoutManager(this.context, 0, false));
        this.pageRecycler.setPagerHelper(true);
        // Added after the tab bar, so the pager sits below it in the inherited layout.
        this.layout.addView(this.pageRecycler, layoutParams);
    }

    void initTabBar() {
        this.tabBar = new TabBar(this.context) {

            @Override
            public void onBindItem(AdapterTab.ViewHolder viewHolder, int i, Object obj) {
                // -1 is MATCH_PARENT, so each tab fills the bar's scaled 30-unit height.
                viewHolder.textView.getLayoutParams().height = -1;
                viewHolder.textView.setPadding(resizer.scaleWidth(20), 0, resizer.scaleWidth(20), 0);
            }

            @Override
            public boolean nonFocusStyle(TextView textView) {
                // Unfocused tabs are gray and focused ones white, both at 16sp, so only color
                // marks the selection.
                textView.setTextColor(LayoutTagView.this.grayColor);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                return false;
            }

            @Override
            public boolean takeFocusStyle(TextView textView) {
                textView.setTextColor(LayoutTagView.this.whiteColor);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                return false;
            }
        };
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.resizer.scaleHeight(30));
        layoutParams.setMargins(0, this.resizer.scaleHeight(5), 0, this.resizer.scaleHeight(2));
        this.tabBar.setBackgroundColor(Color.parseColor("#FF272727"));
        this.tabBar.setLayoutParams(layoutParams);
        this.tabBar.setShowType(0);
        this.tabBar.setFocusIndex(-1);
        // The string array is copied into a new ArrayList before being handed to the tab bar.
        this.tabBar.setItemsWithListener(new ArrayList<String>(Arrays.asList(this.stockItems)), this.tabClickListener, 0);
        this.layout.addView(this.tabBar, layoutParams);
    }

    /**
     * Order matters: stockItems must be loaded before initTabBar reads it, and the tab bar is
     * added before the pager so it appears above it.
     */
    public void initViews() {
        this.stockItems = this.context.getResources().getStringArray(R.array.stock_item);
        initTabBar();
        initPager();
    }

    /**
     * Must be called before fillCompanyInfo, which adds rows to page6Container; each call replaces
     * both page6Container and pageScrollView.
     */
    public View getPage6() {
        this.pageScrollView = new ScrollView(this.context);
        // fillViewport stretches the inner layout to the viewport, so CENTER gravity can center
        // short content vertically.
        this.pageScrollView.setFillViewport(true);
        this.pageScrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.page6Container = new LinearLayout(this.context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.page6Container.setOrientation(LinearLayout.VERTICAL);
        this.page6Container.setGravity(Gravity.CENTER);
        this.pageScrollView.addView(this.page6Container, layoutParams);
        return this.pageScrollView;
    }

    /**
     * Returns a container holding an invisible placeholder followed by a RecyclerView on the given
     * adapter; each call replaces recyclerContainerB.
     */
    public View createEmptyPage(RecyclerView.Adapter adapter) {
        this.recyclerContainerB = new LinearLayout(this.context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        this.recyclerContainerB.setLayoutParams(layoutParams);
        View createNullView = createNullView();
        // INVISIBLE still takes layout space, unlike GONE. Each call replaces
        // recyclerContainerB, so only the latest page is kept.
        createNullView.setVisibility(View.INVISIBLE);
        this.recyclerContainerB.addView(createNullView);
        RecyclerView recyclerView = new RecyclerView(this.context);
        ViewGroup.LayoutParams layoutParams2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutManager(new BaseLinearLayoutManager(this.context));
        recyclerView.setAdapter(adapter);
        this.recyclerContainerB.addView(recyclerView, layoutParams2);
        return this.recyclerContainerB;
    }

    /**
     * Same structure as createEmptyPage, but the container is kept in recyclerContainerA, replaced
     * on each call.
     */
    public View createNullPage(RecyclerView.Adapter adapter) {
        this.recyclerContainerA = new LinearLayout(this.context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        this.recyclerContainerA.setLayoutParams(layoutParams);
        View createNullView = createNullView();
        createNullView.setVisibility(View.INVISIBLE);
        this.recyclerContainerA.addView(createNullView);
        RecyclerView recyclerView = new RecyclerView(this.context);
        ViewGroup.LayoutParams layoutParams2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutManager(new BaseLinearLayoutManager(this.context));
        recyclerView.setAdapter(adapter);
        this.recyclerContainerA.addView(recyclerView, layoutParams2);
        return this.recyclerContainerA;
    }

    /**
     * Appends company rows to page6Container from fixed array slots: 4 name, 5 industry, 6
     * capital, 7 founding date, 8 and 9 listing date, 10 business text; optString yields "" for a
     * missing slot, so each parse below falls into its catch.
     */
    public void fillCompanyInfo(JSONArray jSONArray) {
        LinearLayout nameRow = new LinearLayout(this.context);
        nameRow.addView(createInfoRow("公司名稱", jSONArray.optString(4)));
        // Side padding is the stored scale times 15; if the preference is missing the scale
        // defaults to 0 and the row gets no padding.
        nameRow.setPadding((int) (this.preferences.getFloat(SetResolution.SCALE_KEY, 0.0f) * 15.0f), 0, (int) (this.preferences.getFloat(SetResolution.SCALE_KEY, 0.0f) * 15.0f), 0);
        this.page6Container.addView(nameRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addDivider(this.page6Container);
        LinearLayout industryCapitalRow = new LinearLayout(this.context);
        industryCapitalRow.setPadding((int) (this.preferences.getFloat(SetResolution.SCALE_KEY, 0.0f) * 15.0f), 0, (int) (this.preferences.getFloat(SetResolution.SCALE_KEY, 0.0f) * 15.0f), 0);
        industryCapitalRow.setOrientation(LinearLayout.HORIZONTAL);
        this.page6Container.addView(industryCapitalRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Splits on an en dash: "X–Y" shows "Y", a value with no dash shows whole, and with more
        // dashes only the second segment shows.
        String[] split = jSONArray.optString(5).split("–");
        if (split.length == 1) {
            industryCapitalRow.addView(createInfoRow("產業名稱", jSONArray.optString(5)));
        } else {
            industryCapitalRow.addView(createInfoRow("產業名稱", jSONArray.optString(5).split("–")[1]));
        }
        try {
            // Capital is divided by 1000 before the 百萬 suffix: "2500000" gives 2500 → "2,500百萬",
            // while "500" gives 0.5, below 1, so it shows "0.50百萬". Empty or non-numeric text
            // throws and shows "N/A".
            if (Float.valueOf(jSONArray.optString(6)).floatValue() / 1000.0f >= 1.0f) {
                industryCapitalRow.addView(createInfoRow("資本額", new DecimalFormat("###,###,###").format(Math.round(Float.valueOf(jSONArray.optString(6)).floatValue() / 1000.0f)) + "百萬"));
            } else {
                industryCapitalRow.addView(createInfoRow("資本額", String.format("%.2f", Float.valueOf(Float.valueOf(jSONArray.optString(6)).floatValue() / 1000.0f)) + "百萬"));
            }
        } catch (Exception e) {
            industryCapitalRow.addView(createInfoRow("資本額", "N/A"));
        }
        addDivider(this.page6Container);
        LinearLayout datesRow = new LinearLayout(this.context);
        datesRow.setPadding((int) (this.preferences.getFloat(SetResolution.SCALE_KEY, 0.0f) * 15.0f), 0, (int) (this.preferences.getFloat(SetResolution.SCALE_KEY, 0.0f) * 15.0f), 0);
        datesRow.setOrientation(LinearLayout.HORIZONTAL);
        this.page6Container.addView(datesRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // yyyyMMdd is grouped in pairs, then the first separator is dropped to get yyyy/MM/dd
        try {
            // For 20210315 the steps give "20,21,03,15", then "20/21/03/15", then "2021/03/15";
            // empty or non-numeric input throws and leaves the value blank.
            datesRow.addView(createInfoRow("成立日期", this.numberFormat.format(Integer.valueOf(jSONArray.optString(7))).replaceAll(",", "/").replaceFirst("/", "")));
        } catch (Exception e) {
            datesRow.addView(createInfoRow("成立日期", ""));
        }
        try {
            // Slot 8 wins when non-empty, else slot 9; if both are empty "N/A" reaches
            // Integer.valueOf, throws, and the catch still shows "N/A".
            String fallbackDate = "N/A";
            if (!"".equals(jSONArray.optString(9))) {
                fallbackDate = jSONArray.optString(9);
            }
            String listingDate = fallbackDate;
            if (!"".equals(jSONArray.optString(8))) {
                listingDate = jSONArray.optString(8);
            }
            datesRow.addView(createInfoRow("上市上櫃", this.numberFormat.format(Integer.valueOf(listingDate)).replaceAll(",", "/").replaceFirst("/", "")));
        } catch (Exception e) {
            datesRow.addView(createInfoRow("上市上櫃", "N/A"));
        }
        addDivider(this.page6Container);
        LinearLayout businessLayout = new LinearLayout(this.context);
        businessLayout.setPadding((int) (this.preferences.getFloat(SetResolution.SCALE_KEY, 0.0f) * 15.0f), 0, (int) (this.preferences.getFloat(SetResolution.SCALE_KEY, 0.0f) * 15.0f), 0);
        businessLayout.setOrientation(LinearLayout.VERTICAL);
        this.page6Container.addView(businessLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Header with an empty value; createInfoRow gives this key no weight, so it keeps its
        // wrapped height above the long text.
        businessLayout.addView(createInfoRow("經營業務", ""));
        TextView textView = new TextView(this.context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setPadding(Utils.dpToPx(5.0f, this.context), 0, Utils.dpToPx(5.0f, this.context), Utils.dpToPx(10.0f, this.context));
        // Adds 1.5px and multiplies line height by 1.5 to space out the long business description.
        textView.setLineSpacing(1.5f, 1.5f);
        textView.setTextColor(this.whiteColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        textView.setText(jSONArray.optString(10));
        businessLayout.addView(textView, layoutParams);
    }

    /**
     * Builds one horizontal label row: orange bar, orange key text, then the white value
     * right-aligned in the remaining width. Weight 1 lets two rows placed side by side in a
     * horizontal parent split it evenly.
     */
    private LinearLayout createInfoRow(String key, String value) {
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (!"經營業務".equals(key)) {
            layoutParams.weight = 1.0f;
        }
        layout.setPadding(Utils.dpToPx(5.0f, context), Utils.dpToPx(10.0f, context), Utils.dpToPx(5.0f, context), Utils.dpToPx(10.0f, context));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setLayoutParams(layoutParams);

        ImageView imageView = new ImageView(context);
        // Bar width is the stored scale times 6, so it is zero when the scale preference is
        // absent.
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams((int) (preferences.getFloat(SetResolution.SCALE_KEY, 0) * 6f), LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams2.setMargins(0, 0, Utils.dpToPx(10.0f, context), 0);
        imageView.setBackgroundColor(ContextCompat.getColor(context, R.color.orange));
        layout.addView(imageView, layoutParams2);

        TextView keyText = new TextView(context);
        keyText.setTextColor(ContextCompat.getColor(context, R.color.orange));
        keyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        keyText.setText(key);
        layout.addView(keyText);

        TextView valueText = new TextView(context);
        valueText.setTextColor(whiteColor);
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        valueText.setGravity(Gravity.RIGHT);
        valueText.setText(value);
        // MATCH_PARENT width makes the value take all space after the key, so RIGHT gravity pushes
        // the text to the row's end.
        layout.addView(valueText, layoutParams1);

        return layout;
    }

    /**
     * Adds a 1dp full-width line in gray3 between sections of page6Container.
     */
    private void addDivider(LinearLayout parent) {
        View divider = new View(context);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(1.0f, context));
        divider.setBackgroundResource(R.color.gray3);
        parent.addView(divider, layoutParams3);
    }

    /**
     * Each call creates a new LayoutNullView, so every page gets its own placeholder instance.
     */
    public View createNullView() {
        return new LayoutNullView().createNullView(context, preferences);
    }
}
