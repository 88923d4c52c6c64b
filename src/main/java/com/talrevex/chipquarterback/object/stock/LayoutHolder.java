/*
 * Builds the stock detail screen as a vertical stack: a price panel, a row of type tabs, and three
 * overlapping full-size containers, of which setView shows one according to the selected period.
 * Most builders take the shared StockInfoView.ClassVariable and store the views they create on it,
 * so later steps such as adjustPanelHeights, onChartTabSelected and updateVisibility reach those
 * views through that object rather than searching the view tree. Chart options live in
 * SharedPreferences. The tab bars read the same keys to draw their checked state, and
 * applyChartPrefs folds the keys into bit flags for the app-wide AppApplication.kChartView. The
 * stockVariable field must be set before setView runs, because the type tab bar takes its click
 * listener from it.
 */
package com.talrevex.chipquarterback.object.stock;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemGroupPool;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.object.pool.AtkView;
import com.talrevex.chipquarterback.object.stock.tag.TagView;
import com.talrevex.chipquarterback.object.stock.volprice.SpeedyLinearLayoutManager;
import com.talrevex.chipquarterback.object.tabbar.TabBar;
import com.talrevex.chipquarterback.utils.base.BaseLinearLayout;
import com.talrevex.chipquarterback.utils.base.BaseLinearLayoutManager;
import com.talrevex.chipquarterback.utils.base.BaseRecyclerView;
import com.talrevex.chipquarterback.utils.base.BaseSimpleDivider;
import com.talrevex.capitalorder.utils.H5;
import com.talrevex.graphview.beef.BeefView;
import com.talrevex.graphview.fifth.FifthOderView;
import com.talrevex.graphview.k_line.KLineView;
import com.talrevex.graphview.kf.trend.TrendView;
import com.talrevex.graphview.percent.PercentView;
import com.talrevex.graphview.utils.DrawUtil;
import com.talrevex.marbo.MarboView;
import com.project.object.textview.AutoResizeTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class LayoutHolder extends BaseLinearLayout {
    protected TabBar typeTabBar;
    protected TabBar tickKbar;
    protected TabBar lineBar;
    protected TabBar chartBar;
    /**
     * Read by getTypeTabBar for the tab click listener and by updateVisibility for tagView and
     * kLineView; nothing in this class assigns it, so it must be set before setView or the search
     * button is used.
     */
    protected StockInfoView.ClassVariable stockVariable;
    /**
     * Groups whole numbers in threes with commas, for example 1234567 formats as "1,234,567".
     */
    protected DecimalFormat volumeFormat = new DecimalFormat("###,###,###");
    /**
     * Labels for the minute tab bar, shown with a "分" suffix by position; index i lines up with
     * topicPrefixes[i], so "15" pairs with "/topic/mk15.".
     */
    protected String[] tickMinutes = new String[] {"1","5","15","30","60"};
    /**
     * Items of the top type tab bar; the "橄欖球" entry is drawn as an icon, and setView compares
     * selectedPeriod against "橄欖球" and "價量" to choose which container to show.
     */
    protected String[] typeTabNames = new String[] {"橄欖球", "即時", "價量", "分", "日", "週", "月"};
    /**
     * Index-aligned with chartTypeValues; both arrays hold nine entries, so tapping tab i in the
     * chart bar stores chartTypeValues[i].
     */
    private String[] indicatorNames = new String[] {"量", "KD", "MACD", "RSI", "DMI", "外資", "投信", "主力", "自營"};
    /**
     * Entries 0 to 3 are empty, so getLineBar's onBindItem returns early for them and only
     * positions 4 to 6 receive label styling.
     */
    protected String[] bollMaLabels = new String[] {"", "", "", "", "布林", "短均", "長均"};
    /**
     * Position i matches case i in getLineBar's onBindItem; for example, "融資" at position 3 is
     * checked against marboview_cost_other because it does not equal bubbleTabName.
     */
    protected String[] institutionLabels = new String[] {"外資", "投信", "主力", "融資", "布林", "短均", "長均"};
    protected String[] detailTabNames = new String[] {"分時明細", "分價明細"};
    protected String[] tableHeaders = new String[] {"時間", "買價", "賣價", "成交", "量"};
    protected String[] topicPrefixes = new String[] {"/topic/mk1.", "/topic/mk5.", "/topic/mk15.", "/topic/mk30.", "/topic/mk60."};
    /**
     * Each value is stored unchanged under "marboview_chart_type" and later compared by equality
     * to highlight a tab; the first entry equals the default used when the key is missing, so tab
     * 0 appears selected on a fresh install.
     */
    private int[] chartTypeValues = new int[] { 0x1010, 0x0040, 0x0020, 0x0080, 0x8000, 0x0100, 0x0200, 0x0300, 0x2400 };
    /**
     * At position 3 of the line bar, a label equal to this string switches the check from
     * marboview_cost_other to marboview_bubble.
     */
    protected String bubbleTabName = "籌碼泡泡";

    /**
     * Holds the inflated ball-view row shown at the bottom of the scroll page; the constructor
     * casts itemView to RelativeLayout, so the layout's root must be one.
     */
    public class ViewHolderList extends RecyclerView.ViewHolder {
        public TextView nameView,priceView,volumeView;
        public PercentView percentView;
        public RelativeLayout rootLayout;
        public ImageView addButton;
        public AtkView atkView1,atkView2,atkView3;
        public ViewHolderList(View itemView) {
            super(itemView);
            rootLayout = (RelativeLayout)itemView;
            nameView = (TextView)rootLayout.findViewById(R.id.txt_stock_name);
            priceView = (TextView)rootLayout.findViewById(R.id.txt_stock_price);
            volumeView = (TextView)rootLayout.findViewById(R.id.txt_stock_num);
            addButton = (ImageView)rootLayout.findViewById(R.id.btn_add);
            TextView p1 = (TextView)rootLayout.findViewById(R.id.txt_stock_info1);
            TextView p2 = (TextView)rootLayout.findViewById(R.id.txt_stock_info2);
            TextView p3 = (TextView)rootLayout.findViewById(R.id.txt_stock_info3);
            atkView1 = (AtkView)rootLayout.findViewById(R.id.atk_view1);
            atkView2 = (AtkView)rootLayout.findViewById(R.id.atk_view2);
            atkView3 = (AtkView)rootLayout.findViewById(R.id.atk_view3);
            percentView = (PercentView)rootLayout.findViewById(R.id.percent_view);
            // Seeds the percent view with equal values and then hides it, along with the name,
            // price, volume and add views, so only the row root and its three AtkViews stay
            // visible.
            percentView.setOpenPrice(10,10,10,false);
            percentView.setVisibility(View.GONE);
            nameView.setVisibility(View.GONE);
            priceView.setVisibility(View.GONE);
            volumeView.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            // Both sides use scaleHeight so the add button stays square whatever the screen's
            // aspect ratio.
            addButton.getLayoutParams().width = resizer.scaleHeight(20);
            addButton.getLayoutParams().height = resizer.scaleHeight(20);
        }

    }
    /**
     * Builds the indicator bar. Each tab is highlighted only when its chartTypeValues entry equals
     * the stored chart type, and a tap stores that value and pushes it to the shared chart view
     * through applyChartPrefs. It also assigns the chartBar field, which updateVisibility later
     * toggles.
     */
    private TabBar getChartBar() {
        chartBar = new TabBar(context) {

            @Override
            public void onBindItem(AdapterTab.ViewHolder vh, int position, Object item) {
                vh.textView.setPadding(0,0,0,0);
                vh.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                // Uses the same key and default as applyChartPrefs, so the highlighted tab always
                // reflects the type the chart is drawing.
                int t = preferences.getInt("marboview_chart_type",0x1010);
                if(t == chartTypeValues[position]) {
                    int tag = -1;
                    // A missing or non-numeric tag leaves tag at -1, which falls through to the
                    // plain white middle background.
                    try {
                        tag =  Integer.valueOf(vh.textView.getTag().toString());
                    } catch (Exception e) {}
                    // Only the first and last tabs get the rounded end drawables, so the highlight
                    // follows the bar's rounded outline; the last index is taken from
                    // indicatorNames, which has nine entries.
                    if(tag == 0)
                        vh.textView.setBackgroundResource(R.drawable.bg_tag_bar_white_l);
                    else if(tag == indicatorNames.length -1)
                        vh.textView.setBackgroundResource(R.drawable.bg_tag_bar_white_r);
                    else
                        vh.textView.setBackgroundColor(Color.WHITE);
                    vh.textView.setTextColor(Color.BLACK);
                } else {
                    // Unselected tabs are reset explicitly because bound views can carry a
                    // previous highlight.
                    vh.textView.setBackgroundColor(Color.TRANSPARENT);
                    vh.textView.setTextColor(Color.WHITE);
                }
            }

            @Override
            public boolean nonFocusStyle(TextView tv) {
                return false;
            }

            @Override
            public boolean takeFocusStyle(TextView tv) {
                return false;
            }
        };
        // The width is the screen width minus two 10-unit side margins; for example, 1080 px with
        // an identity scale gives 1060 px, which fits between the margins set next.
        LinearLayout.LayoutParams tabParam = new LinearLayout.LayoutParams((int)resizer.getScreenWidth() - resizer.scaleWidth(20), resizer.scaleHeight(25));
        tabParam.setMargins(resizer.scaleWidth(10),0,resizer.scaleWidth(10),resizer.scaleWidth(5));
        chartBar.setBackgroundResource(R.drawable.bg_tag_bar_white);
        chartBar.setLayoutParams(tabParam);
        chartBar.setShowType(2);
        chartBar.setItemsWithListener(new ArrayList<String>(Arrays.asList(indicatorNames)), new TabBar.OnItemClickListener() {
            @Override
            public void onNTouch(TextView tv, int position, MotionEvent event,int ev) {
                // Only the base type is stored; the bubble, Bollinger and MA bits are added fresh
                // in applyChartPrefs, so the equality check in onBindItem still matches after a
                // reload.
                preferences.edit().putInt("marboview_chart_type",chartTypeValues[position]).apply();
                applyChartPrefs();
            }
        },0);
        return chartBar;
    }

    /**
     * Rebuilds both flag words from preferences and pushes them to the shared
     * AppApplication.kChartView. For example, the defaults give showChart = 0x1010 | 0x0001 =
     * 0x1011 (only marboview_ma_short defaults to true) and showCost = 0. Turning on bubble and
     * boll gives 0x1011 | 0x4000 | 0x0004 = 0x5015.
     */
    protected void applyChartPrefs() {
        //////////設定籌碼線
        int showCost = 0x0;
        // Starts from the stored base type and ORs in one bit per enabled overlay, so overlays
        // combine with any base type.
        int showChart = preferences.getInt("marboview_chart_type",0x1010);
        if(preferences.getBoolean("marboview_bubble",false))
            showChart = showChart | 0x4000;
        if(preferences.getBoolean("marboview_boll",false))
            showChart = showChart | 0x0004;
        if(preferences.getBoolean("marboview_ma_short",true))
            showChart = showChart | 0x0001;
        if(preferences.getBoolean("marboview_ma_long",false))
            showChart = showChart | 0x0002;
        // Cost flags form a separate word: foreign is 0x1, domestic 0x2, the major key 0x4 and
        // other 0x8, so foreign plus major gives 0x5.
        if(preferences.getBoolean("marboview_cost_foreign",false))
            showCost = showCost | 0x0001;
        if(preferences.getBoolean("marboview_cost_domestic",false))
            showCost = showCost | 0x0002;
        // This key is upper-case and differs from the others; getLineBar reads the identical
        // string, so a change here must be made there too.
        if(preferences.getBoolean("MARBOVIEW_COST_MAJOR",false))
            showCost = showCost | 0x0004;
        if(preferences.getBoolean("marboview_cost_other",false))
            showCost = showCost | 0x0008;
        // onResume is called after both setters, so it runs with both new flag words in place.
        AppApplication.kChartView.SetCostTypes(showCost);
        AppApplication.kChartView.SetChartTypes(showChart);
        AppApplication.kChartView.onResume();
    }

    /**
     * Builds the checkbox-style line bar. Each label shows an unchecked icon in white unless its
     * preference is on, in which case it is redrawn with the checked icon in blue. Items are not
     * set here, and setView stores the bar as param.chartTypeTabBar.
     */
    private TabBar getLineBar() {
        lineBar = new TabBar(context) {
            @Override
            public boolean nonFocusStyle(TextView tv) {
                return false;
            }

            @Override
            public boolean takeFocusStyle(TextView tv) {
                return false;
            }
            @Override
            public void onBindItem(AdapterTab.ViewHolder vh, int position, Object item) {
                // The bound items are ItemGroupPool objects, so whatever list is given to this bar
                // must hold that type or the cast fails.
                ItemGroupPool itemGroupPool =(ItemGroupPool) item;
                String txt = itemGroupPool.groupName;
                // Blank labels, such as bollMaLabels entries 0 to 3, return before any styling.
                if("".equals(txt)) return;
                vh.textView.setPadding(0,0,0,0);
                vh.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                vh.textView.setGravity(Gravity.RIGHT);
                vh.textView.setTextColor(Color.WHITE);
                // Every label first gets the unchecked icon and white text, and the switch below
                // overwrites only those whose preference is on.
                vh.textView.setText(Html.fromHtml(H5.imageTag(R.mipmap.btn_line_check_off) + H5.getNbsp() + txt.toString(),H5.createImageGetter(context,0,0,resizer.scaleWidth(15),resizer.scaleWidth(15)),null));
                // Position selects the preference: 0 foreign cost, 1 domestic cost, 2 the
                // upper-case major key, 3 bubble or other cost, 4 boll, 5 short MA (default on), 6
                // long MA. These are the same keys applyChartPrefs turns into flags. Positions
                // above 6 stay unchecked.
                switch (position) {
                    case 6:
                        if(preferences.getBoolean("marboview_ma_long",false)) {
                            vh.textView.setTextColor(Color.parseColor("#00B7EE"));
                            vh.textView.setText(Html.fromHtml(H5.imageTag(R.mipmap.btn_line_check_on) + H5.getNbsp() + txt.toString(),H5.createImageGetter(context,0,0,resizer.scaleWidth(15),resizer.scaleWidth(15)),null));
                        }
                        break;
                    case 5:
                        if(preferences.getBoolean("marboview_ma_short",true)) {
                            vh.textView.setTextColor(Color.parseColor("#00B7EE"));
                            vh.textView.setText(Html.fromHtml(H5.imageTag(R.mipmap.btn_line_check_on) + H5.getNbsp() + txt.toString(),H5.createImageGetter(context,0,0,resizer.scaleWidth(15),resizer.scaleWidth(15)),null));
                        }
                        break;
                    case 4:
                        if(preferences.getBoolean("marboview_boll",false)) {
                            vh.textView.setTextColor(Color.parseColor("#00B7EE"));
                            vh.textView.setText(Html.fromHtml(H5.imageTag(R.mipmap.btn_line_check_on) + H5.getNbsp() + txt.toString(),H5.createImageGetter(context,0,0,resizer.scaleWidth(15),resizer.scaleWidth(15)),null));
                        }
                        break;
                    case 3:
                        // Position 3 does double duty: a label equal to bubbleTabName reflects
                        // marboview_bubble and breaks out early; any other label reflects
                        // marboview_cost_other.
                        if(bubbleTabName.equals(txt)) {
                            if(preferences.getBoolean("marboview_bubble",false)) {
                                vh.textView.setTextColor(Color.parseColor("#00B7EE"));
                                vh.textView.setText(Html.fromHtml(H5.imageTag(R.mipmap.btn_line_check_on) + H5.getNbsp() + txt.toString(),H5.createImageGetter(context,0,0,resizer.scaleWidth(15),resizer.scaleWidth(15)),null));
                            }
                            break;
                        }
                        if(preferences.getBoolean("marboview_cost_other",false)) {
                            vh.textView.setTextColor(Color.parseColor("#00B7EE"));
                            vh.textView.setText(Html.fromHtml(H5.imageTag(R.mipmap.btn_line_check_on) + H5.getNbsp() + txt.toString(),H5.createImageGetter(context,0,0,resizer.scaleWidth(15),resizer.scaleWidth(15)),null));
                        }
                        break;
                    case 2:
                        if(preferences.getBoolean("MARBOVIEW_COST_MAJOR",false)) {
                            vh.textView.setTextColor(Color.parseColor("#00B7EE"));
                            vh.textView.setText(Html.fromHtml(H5.imageTag(R.mipmap.btn_line_check_on) + H5.getNbsp() + txt.toString(),H5.createImageGetter(context,0,0,resizer.scaleWidth(15),resizer.scaleWidth(15)),null));
                        }
                        break;
                    case 1:
                        if(preferences.getBoolean("marboview_cost_domestic",false)) {
                            vh.textView.setTextColor(Color.parseColor("#00B7EE"));
                            vh.textView.setText(Html.fromHtml(H5.imageTag(R.mipmap.btn_line_check_on) + H5.getNbsp() + txt.toString(),H5.createImageGetter(context,0,0,resizer.scaleWidth(15),resizer.scaleWidth(15)),null));
                        }
                        break;
                    case 0:
                        if(preferences.getBoolean("marboview_cost_foreign",false)) {
                            vh.textView.setTextColor(Color.parseColor("#00B7EE"));
                            vh.textView.setText(Html.fromHtml(H5.imageTag(R.mipmap.btn_line_check_on) + H5.getNbsp() + txt.toString(),H5.createImageGetter(context,0,0,resizer.scaleWidth(15),resizer.scaleWidth(15)),null));
                        }
                        break;
                }


            }
        };

        return lineBar;
    }

    /**
     * Builds the minute-interval bar shown above the K-line area. Focus styling only recolours
     * text, and widths split a fixed total evenly among the items.
     */
    private TabBar getTickKbar()
    {
        tickKbar = new TabBar(context) {
            @Override
            public boolean nonFocusStyle(TextView tv) {
                tv.setTextColor(Color.WHITE);
                return false;
            }

            @Override
            public boolean takeFocusStyle(TextView tv) {
                tv.setTextColor(Color.parseColor("#75CAFD"));
                return false;
            }

            @Override
            public void onBindItem(AdapterTab.ViewHolder vh, int position, Object item) {
                // The fixed total of scaleHeight(305) is divided by the item count using integer
                // division; for example, five items with an identity scale are 61 px each, and any
                // remainder is dropped.
                vh.textView.getLayoutParams().width = (resizer.scaleHeight(305) / tickKbar.getAdapter().getItemCount());
                vh.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
                // The label comes from tickMinutes by position, so the bar must not hold more
                // items than that array's five entries.
                vh.textView.setText(tickMinutes[position] + "分");
            }
        };
        // The bar is the same fixed width that onBindItem divides, so the tabs exactly fill it
        // apart from the rounding remainder.
        LinearLayout.LayoutParams tabParam = new LinearLayout.LayoutParams(resizer.scaleHeight(305), ViewGroup.LayoutParams.WRAP_CONTENT);
        tickKbar.setLayoutParams(tabParam);
        tickKbar.setAutoFocus(true);
        tickKbar.setShowType(2);
        tickKbar.setPadding(0,resizer.scaleWidth(5),0,0);
        return tickKbar;
    }
    /**
     * Builds the top type tab bar from typeTabNames. Focused tabs get a blue fill, with rounded
     * drawables on the first and last tabs, and the "橄欖球" tab is drawn as an icon whose colour
     * follows focus. Clicks go to stockVariable.tabClickListener.
     */
    private View getTypeTabBar() {
        ArrayList<String> chartTabItems = new ArrayList<String>(Arrays.asList(typeTabNames));
        typeTabBar = new TabBar(context) {
            @Override
            public boolean nonFocusStyle(TextView tv) {
                tv.setBackgroundColor(Color.TRANSPARENT);
                tv.setTextColor(Color.WHITE);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                return false;
            }


            @Override
            public boolean takeFocusStyle(TextView tv) {
                // An unreadable tag leaves -1, giving the plain middle fill rather than a rounded
                // end.
                int tag  = -1;
                try{
                    tag =  Integer.valueOf(tv.getTag().toString());
                }catch (Exception e){}
                if (tag == 0) {
                    tv.setBackgroundResource(R.drawable.bg_tag_bar_blue_l);
                } else if (tag == groupPools.size() - 1) {
                    tv.setBackgroundResource(R.drawable.bg_tag_bar_blue_r);
                } else {
                    tv.setBackgroundResource(R.color.blue2);
                }
                tv.setTextColor(ContextCompat.getColor(context,R.color.blue4));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                return false;
            }

            @Override
            public void onBindItem(AdapterTab.ViewHolder vh, int position, Object item) {
                ItemGroupPool itemGroupPool =(ItemGroupPool) item;
                String txt = itemGroupPool.groupName;
                // This tab has no text; the icon variant is chosen by comparing the bound position
                // with the current focus index, so the bar must be re-bound after focus moves for
                // the icon to change.
                if("橄欖球".equals(txt)) {
                    if(position == typeTabBar.getFocusIndex()) {
                        vh.textView.setText(Html.fromHtml(H5.imageTag(R.mipmap.ico_page_footm_b), H5.createImageGetter(context, 0, 0, resizer.scaleWidth(18), resizer.scaleWidth(18)),null));
                    } else {
                        vh.textView.setText(Html.fromHtml(H5.imageTag(R.mipmap.ico_page_footm_w), H5.createImageGetter(context, 0, 0, resizer.scaleWidth(18), resizer.scaleWidth(18)),null));
                    }

                }

            }
        };
        LinearLayout.LayoutParams tabParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resizer.scaleWidth(30));
        tabParam.setMargins(resizer.scaleWidth(9),resizer.scaleWidth(0),resizer.scaleWidth(9),resizer.scaleWidth(0));
        typeTabBar.setLayoutParams(tabParam);
        typeTabBar.setBackgroundResource(R.drawable.bg_tag_bar_blue);
        typeTabBar.addItemDecoration(new BaseSimpleDivider(context, 0, R.drawable.line_divider));
        typeTabBar.setFontSize(18);
        typeTabBar.setShowType(2);
        typeTabBar.setItemsWithListener(chartTabItems, stockVariable.tabClickListener, 0);
        return typeTabBar;
    }

    /**
     * Creates the order view, stores it on param and lets it fill the 150-unit column that
     * createScrollView gives it below the percent view.
     */
    FifthOderView createFifthOrderView(StockInfoView.ClassVariable param){
        param.orderView = new FifthOderView(context);
        LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        param.orderView.setTextSize(14);
        param.orderView.setSpacePx(resizer.scaleWidth(4));
        param.orderView.setShowFlags(true, false);
        param.orderView.setLayoutParams(newParams);
        return param.orderView;
    }

    /**
     * Builds the scrollable "橄欖球" page: date tabs, a hint row with the page icon, the trend chart,
     * a divider, two beef charts each wrapped with a divider, a fixed-height column with the
     * percent and order views, and the ball-view row. The views are stored on param for
     * onChartTabSelected and adjustPanelHeights.
     */
    ViewGroup createScrollView(final StockInfoView.ClassVariable param)
    {
        ScrollView scrollView1 = new ScrollView(context);
        // param.scrollView must be assigned before setTouchEnabled, which reads it from param.
        param.scrollView = scrollView1;
        setTouchEnabled(param,true);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        scrollView1.setFillViewport(true);
        scrollView1.setLayoutParams(layoutParams);

        LinearLayout linearLayout = new LinearLayout(context);
        ViewGroup.LayoutParams  layoutParams2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView1.addView(linearLayout, layoutParams2);
        linearLayout.setPadding(resizer.scaleWidth(10),0,resizer.scaleWidth(10),0);

        // The two beef charts share one builder and differ only in mode name, the switch listener
        // on the top chart and the money tag on the bottom chart.
        param.beefChartTop = createBeefView(param);
        param.beefChartTop.modeName = "大戶";
        param.beefChartTop.setSwitchTypeListener(param.toggleClickListener);
        param.beefChartBottom = createBeefView(param);
        param.beefChartBottom.modeName = "散戶";
        param.beefChartBottom.moneyTagEnabled = true;

        // Adding the date tabs here also sets param.mainTabBar, which getChartHeight later reads
        // through its RelativeLayout parent.
        linearLayout.addView(createDateTabLayout(param));
        LinearLayout.LayoutParams linearLayoutParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayoutParams3.setMargins(0,resizer.scaleWidth(10),0,resizer.scaleWidth(0));
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setPadding(0,resizer.scaleWidth(2),0,resizer.scaleWidth(2));
        relativeLayout.setLayoutParams(layoutParams2);
        relativeLayout.addView(createHintView(param));
        relativeLayout.addView(createSeeIcon(param));
        linearLayout.addView(relativeLayout);
        linearLayout.addView(createTrendView(param));
        linearLayout.addView(createDividerView(param));
        // Each chart goes inside its own vertical LinearLayout; adjustPanelHeights casts the
        // charts' parents to LinearLayout and sizes those wrappers.
        linearLayout.addView(wrapWithDivider(param,param.beefChartTop));
        linearLayout.addView(wrapWithDivider(param, param.beefChartBottom));

        LinearLayout linearLayout2 = new LinearLayout(context);
        // This 150-unit column holds the percent view, whose height is this same 150 divided by 9,
        // plus the order view filling the rest.
        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,resizer.scaleHeight(150));
        linearLayout2.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(linearLayout2,layoutParams5);
        linearLayout2.addView(createPercentView(param));
        linearLayout2.addView(createFifthOrderView(param));

        // The row is inflated without a parent and added directly; onChartTabSelected shows it
        // only on the first date tab.
        param.viewHolderList = new ViewHolderList(View.inflate(context,R.layout.adapter_pool_ball_view,null));
        linearLayout.addView(param.viewHolderList.rootLayout);

        return scrollView1;
    }

    /**
     * Returns the height left below the type tab bar after subtracting the date tab row, a margin
     * and fixed allowances. With an identity scale, a 2000 px screen, a tab bar at y=300 and 90 px
     * tall, and a 100 px tab row, this gives 2000 − 390 − 120 − 45 − 25 = 1420. getY and getHeight
     * are 0 until layout has run, so the result is only meaningful afterwards.
     */
    protected int getChartHeight(StockInfoView.ClassVariable param) {
        int h = (int) (getResources().getDisplayMetrics().heightPixels - typeTabBar.getY() - typeTabBar.getHeight()
                - (((RelativeLayout)param.mainTabBar.getParent()).getHeight() + resizer.scaleWidth(20)) - resizer.scaleHeight(45)) - resizer.scaleWidth(25);//剩下可用高度
        return h;
    }
    /**
     * Creates and configures the K-line view and stores it on param; the view ends hidden because
     * setVisibility(GONE) runs after the earlier VISIBLE.
     */
    KLineView createKLineView(final StockInfoView.ClassVariable param)
    {
        param.kLineView = new KLineView(context);
        LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,resizer.scaleHeight(205));
        newParams.weight = 1.5f;
        param.kLineView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        param.kLineView.setHaveScroll(true);
        param.kLineView.setZoomEnabled(true);
        param.kLineView.setClickClose(true);
        param.kLineView.setHightLowOffset(true);
        param.kLineView.setShowMaxMin(true);
        param.kLineView.setShowLegend(true);
        param.kLineView.setTextSize(10);
        param.kLineView.setStateType(0);
        param.kLineView.setPriceMode(1);
        param.kLineView.setVisibility(View.VISIBLE);
        // The tag holds the selected period string, which updateVisibility compares with "分" to
        // decide whether the minute bar is shown.
        param.kLineView.setTag(param.selectedPeriod);
        param.kLineView.setLayoutParams(newParams);
        param.kLineView.setCrossDoubleClickListener(true);
        param.kLineView.setVisibility(View.GONE);

        return param.kLineView;
    }

    /**
     * Reuses the single app-wide chart view instead of creating one. It detaches the view from any
     * earlier parent, sets new layout params and reapplies preferences before returning it.
     */
    MarboView createMarboView(final StockInfoView.ClassVariable param)
    {
        // A View can have only one parent, so it is removed from the old one first. When it has no
        // parent, getParent is null and the resulting exception is swallowed. Note that
        // removeAllViews also clears any siblings in that old parent.
        try {
            ((ViewGroup) AppApplication.kChartView.getParent()).removeAllViews();
        } catch(Exception e){}

        LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        newParams.setMargins(resizer.scaleWidth(5),0,resizer.scaleWidth(0),0);
        newParams.weight = 1.0f;
        AppApplication.kChartView.setLayoutParams(newParams);
        // Preferences are pushed every time the view is reattached, so it reflects changes made
        // while it was detached.
        applyChartPrefs();
        return AppApplication.kChartView;
    }
    /**
     * Sizes the percent view to a ninth of the 150-unit column and derives its text from that
     * height; with an identity scale, h = 150 / 9 = 16 px, and text is 80% of that (12.8 px)
     * converted to sp.
     */
    PercentView createPercentView(final StockInfoView.ClassVariable param)
    {
        int h = resizer.scaleHeight(150) / 9;
        param.percentView = new PercentView(context);
        LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,h);
        newParams.setMargins(0,0,0,resizer.scaleHeight(6));
        param.percentView.setTextSize(DrawUtil.pxToSp(context, h * 0.8f));
        param.percentView.setOpenPrice(123f,123f,123f,false);
        param.percentView.setShowText(true);

        param.percentView.setLayoutParams(newParams);
        return param.percentView;
    }
    /**
     * Inflates the price header, stores its child views on param and adds a 60-by-60 chip ball
     * that starts invisible, so it keeps its space in the tag layout until shown.
     */
    LinearLayout createPriceLayout(StockInfoView.ClassVariable param)
    {
        param.chipContainer = (LinearLayout) View.inflate(context, R.layout.view_stock_info_price, null);
        param.chipTagView = param.chipContainer.findViewById(R.id.chip_tag_view);
        param.priceTextView = param.chipContainer.findViewById(R.id.txt_stock_price);
        param.secondTitleView = param.chipContainer.findViewById(R.id.txt_stock_industry);
        param.futureBadge = param.chipContainer.findViewById(R.id.future_tag);

        RelativeLayout chipTagLayout = param.chipContainer.findViewById(R.id.chip_tag_layout);

        // The ball is placed in chip_tag_layout rather than in the returned container, so the
        // inflated layout must contain that RelativeLayout.
        param.numberTextView = createChipBall(context,resizer.scaleHeight(60),resizer.scaleHeight(60));
        param.numberTextView.setVisibility(View.INVISIBLE);
        chipTagLayout.addView(param.numberTextView);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.priceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,32);
        param.priceTextView.setPadding(resizer.scaleWidth(5),0,resizer.scaleWidth(5),0);
        LinearLayout.LayoutParams priceParams = (LinearLayout.LayoutParams)param.priceTextView.getLayoutParams();
        priceParams.setMargins(resizer.scaleWidth(5),0,0,0);
        // All tag badges start at 0 until data arrives.
        param.chipTagView.setTagVisibility(0,0,0);
        param.chipContainer.setVisibility(View.VISIBLE);
        param.chipContainer.setLayoutParams(layoutParams);
        View paddingLayout = param.chipContainer.findViewById(R.id.chip_padding_layout);
        paddingLayout.setPadding(resizer.scaleWidth(10),resizer.scaleWidth(5),resizer.scaleWidth(10),resizer.scaleWidth(0));
        return param.chipContainer;
    }
    /**
     * Builds the date tab row used on the "橄欖球" page and stores the bar as param.mainTabBar. A tap
     * passes the tab's text to onChartTabSelected, so each label here must match a case in that
     * method's switch.
     */
    RelativeLayout createDateTabLayout(final StockInfoView.ClassVariable stockVar){
        //set chart tab
        ArrayList<String> chartTabItems = new ArrayList<String>(Arrays.asList(new String[] {"今日", "累三日", "累五日", "累十日","球線","籌碼泡泡"}));
        TabBar chartTabBar = new TabBar(context) {
            @Override
            public boolean nonFocusStyle(TextView tv) {
                tv.setTextColor(Color.parseColor("#FF2F4A83"));
                tv.setTypeface(Typeface.DEFAULT);
                return false;
            }

            @Override
            public boolean takeFocusStyle(TextView tv) {
                tv.setTextColor(Color.parseColor("#FF75CAFD"));
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                return false;
            }

            @Override
            public void onBindItem(AdapterTab.ViewHolder vh, int position, Object item) {
                // Each tab takes an equal share of the width minus 20 units; for example, 1060 px
                // divided by six tabs is 176.67, cut to 176 by the int cast.
                RecyclerView.LayoutParams tabParam = new RecyclerView.LayoutParams((int)((resizer.getScreenWidth() - resizer.scaleWidth(20)) / groupPools.size()), ViewGroup.LayoutParams.WRAP_CONTENT);
                vh.textView.setLayoutParams(tabParam);
            }
        };
        // Assigned before the bar is placed in a RelativeLayout; getChartHeight casts this bar's
        // parent to RelativeLayout.
        stockVar.mainTabBar = chartTabBar;
        RelativeLayout chartTabLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0,resizer.scaleWidth(10),0,resizer.scaleWidth(0));
        chartTabLayout.setPadding(0,resizer.scaleWidth(2),0,resizer.scaleWidth(2));
        chartTabLayout.setLayoutParams(layoutParams);
        chartTabLayout.setBackgroundColor(Color.parseColor("#FF112550"));
        chartTabLayout.addView(chartTabBar);
        //chart tab divider
        chartTabBar.addItemDecoration(new BaseSimpleDivider(context, 0, R.drawable.line_divider2));
        chartTabBar.setFontSize(14);
        chartTabBar.setShowType(2);



        chartTabBar.setItemsWithListener(chartTabItems, new TabBar.OnItemClickListener() {
            @Override
            public void onNTouch(TextView tv, int position, MotionEvent event,int extra) {
                // Taps are ignored until createTrendView has filled param.trendView, because every
                // case in onChartTabSelected touches it.
                if (stockVar.trendView != null) {
                    onChartTabSelected(stockVar, tv.getText().toString());
                }
            }
        }, 0);
        return chartTabLayout;
    }
    /**
     * Creates the tag view that the search button shows and hides; its height is scaleHeight(10) +
     * scaleWidth(40), and it is stored on param for updateVisibility.
     */
    TagView createTagView(final StockInfoView.ClassVariable param)
    {
        param.tagView = new TagView(context);
        LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,resizer.scaleHeight(10) + resizer.scaleWidth(40));
        newParams.weight = 1.0f;
        param.tagView.setLayoutParams(newParams);
        return param.tagView;
    }
    /**
     * Creates the trend chart for the "橄欖球" page and wires it to param's touch and focus-data
     * listeners. Its tag is the selected period, like the K-line view.
     */
    TrendView createTrendView(final StockInfoView.ClassVariable param)
    {
        param.trendView = new TrendView(context);

        LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        newParams.weight = 1.0f;
        param.trendView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        param.trendView.setRiseLineColor(Color.RED);
        param.trendView.setFallenLineColor(Color.GREEN);
        param.trendView.setRiseGradientColors(0, 0);
        param.trendView.setFallGradientColors(0, 0);
        // These later colour calls replace the plain red and green set just above; the lines
        // become partly transparent, and the gradients are fully transparent because their alpha
        // byte is 00.
        param.trendView.setRiseLineColor(Color.parseColor("#B0FF0000"));
        param.trendView.setFallenLineColor(Color.parseColor("#B000FF00"));
        param.trendView.setRiseGradientColors(Color.parseColor("#00FF0000"),Color.parseColor("#00FF0000"));
        param.trendView.setFallGradientColors(Color.parseColor("#0000FF00"),Color.parseColor("#0000FF00"));
        param.trendView.showBounds = true;
        param.trendView.showHighlight = true;
        param.trendView.showStepLines = true;
        param.trendView.drawInfoBox = true;
        param.trendView.drawDateLabel = true;
        param.trendView.drawPriceLabel = true;
        param.trendView.setShowGrid(true);
        param.trendView.setTrendMode(0);
        param.trendView.setDrawType(1);
        param.trendView.setCycleEnabled(false);
        param.trendView.setTrendBGLine(0);
        param.trendView.setHaveScroll(false);
        param.trendView.setTextSize(12);
        param.trendView.setMaxMinEnabled(false);
        param.trendView.setHightLowOffset(false);
        param.trendView.setPriceMode(0);
        param.trendView.setAutoLoad(true,null);

        param.trendView.setLayoutParams(newParams);
        param.trendView.setTag(param.selectedPeriod);
        param.trendView.setVisibility(View.VISIBLE);
        // The same touchListener is shared with both beef charts, so touch handling for all three
        // charts is defined in one place on param.
        param.trendView.setOnTouchListener(param.touchListener);
        param.trendView.setOnFocusDataListener(param.focusDataListener);
        return param.trendView;
    }
    /**
     * Builds the detail tab row for the list container and stores the bar as param.subTabBar.
     * Items and click handling are not set here.
     */
    RelativeLayout createPeriodTabLayout(final StockInfoView.ClassVariable param)
    {
        //set chart tab
        TabBar periodTabBar = new TabBar(context) {
            @Override
            public boolean nonFocusStyle(TextView tv) {
                tv.setTextColor(Color.parseColor("#FF2F4A83"));
                tv.setTypeface(Typeface.DEFAULT);
                return false;
            }

            @Override
            public boolean takeFocusStyle(TextView tv) {
                tv.setTextColor(Color.parseColor("#FF75CAFD"));
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                return false;
            }

            @Override
            public void onBindItem(AdapterTab.ViewHolder vh, int position, Object item) {
                // Each tab is half the usable width, for example 1060 / 2 = 530 px, which matches
                // the two entries in detailTabNames.
                RecyclerView.LayoutParams tabParam = new RecyclerView.LayoutParams((int)((resizer.getScreenWidth() - resizer.scaleWidth(20)) / (float)2), ViewGroup.LayoutParams.WRAP_CONTENT);
                vh.textView.setLayoutParams(tabParam);
            }
        };
        param.subTabBar = periodTabBar;
        RelativeLayout chartTabLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0,resizer.scaleWidth(10),0,resizer.scaleWidth(0));
        chartTabLayout.setPadding(resizer.scaleWidth(10),resizer.scaleWidth(2),resizer.scaleWidth(10),resizer.scaleWidth(2));
        chartTabLayout.setLayoutParams(layoutParams);
        chartTabLayout.setBackgroundColor(Color.parseColor("#FF112550"));
        chartTabLayout.addView(periodTabBar);
        //chart tab divider
        periodTabBar.addItemDecoration(new BaseSimpleDivider(context, 0, R.drawable.line_divider2));
        periodTabBar.setFontSize(16);
        periodTabBar.setShowType(2);
        return chartTabLayout;
    }

    /**
     * Splits the available height between the trend chart and the two beef chart wrappers. With h
     * = 1420 and an identity scale, the trend view gets 1420 / 2 − 20 − 2 = 688; h then becomes
     * 1440, and each wrapper gets 360.
     */
    protected void adjustPanelHeights(StockInfoView.ClassVariable param) {
        int h = getChartHeight(param);
        // Only the trend view's params are re-set to trigger a layout; the two wrapper heights are
        // written into their existing params objects.
        param.trendView.getLayoutParams().height = h / 2 - resizer.scaleHeight(20) - resizer.scaleWidth(2);
        param.trendView.setLayoutParams(param.trendView.getLayoutParams());
        h = h + resizer.scaleHeight(20);
        ((LinearLayout)param.beefChartTop.getParent()).getLayoutParams().height = h / 4;
        ((LinearLayout)param.beefChartBottom.getParent()).getLayoutParams().height = h / 4;
    }
    /**
     * Adds the top price panel: the price header, then a fixed 60-unit row of high, low, open,
     * volume, sum and time views placed below it. The two marker labels start invisible.
     */
    void setStockInfo(StockInfoView.ClassVariable param) {
        RelativeLayout panelLayout = new RelativeLayout(context);
        addView(panelLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout priceLayout = createPriceLayout(param);
        // The header needs an id so the row below can anchor to it with RelativeLayout.BELOW;
        // without one the row would overlap the header.
        priceLayout.setId(R.id.stock_info_score_layout);
        panelLayout.addView(priceLayout);

        View stockLayout = View.inflate(context, R.layout.view_stock_info_power, null);

        RelativeLayout.LayoutParams stockLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resizer.scaleHeight(60));
        stockLayoutParam.addRule(RelativeLayout.BELOW,priceLayout.getId());
        stockLayout.setPadding(resizer.scaleWidth(10),resizer.scaleWidth(5),resizer.scaleWidth(10),resizer.scaleWidth(5));
        panelLayout.addView(stockLayout, stockLayoutParam);

        param.highPriceView = stockLayout.findViewById(R.id.view_stock_info_high);
        param.lowPriceView = stockLayout.findViewById(R.id.view_stock_info_low);
        param.openPriceView = stockLayout.findViewById(R.id.view_stock_info_open);
        param.volumeView = stockLayout.findViewById(R.id.view_stock_info_single);
        param.totalAmountView = stockLayout.findViewById(R.id.view_stock_info_sum);
        param.updateTimeView = stockLayout.findViewById(R.id.view_stock_info_time);
        param.upArrowView = stockLayout.findViewById(R.id.view_stock_info_trymark);
        param.downArrowView = stockLayout.findViewById(R.id.view_stock_info_slowupdownmark);
        param.downArrowView.setTextColor(Color.YELLOW);
        param.downArrowView.setText("集合競價");
        // INVISIBLE rather than GONE keeps the markers' space reserved, so showing them later does
        // not shift the row.
        param.downArrowView.setVisibility(View.INVISIBLE);
        param.upArrowView.setTextColor(Color.YELLOW);
        param.upArrowView.setText("試搓");
        param.upArrowView.setVisibility(View.INVISIBLE);
        param.updateTimeView.setTextColor(Color.YELLOW);
    }

    /**
     * Assembles the whole screen in order: price panel, K-line setup, type tabs, then a
     * RelativeLayout holding three full-size containers (the scroll page, the chart area and the
     * detail lists). The final block hides all but the one matching param.selectedPeriod.
     */
    public void setView(StockInfoView.ClassVariable param)
    {
        setStockInfo(param);
        // The K-line view is built here only so param.kLineView exists; it is not placed in this
        // hierarchy.
        createKLineView(param);
        setGravity(Gravity.CENTER_VERTICAL);
        // The type tab bar must be added before any call to getChartHeight, which reads this bar's
        // position and height.
        addView(getTypeTabBar());
        RelativeLayout gRelativeLayout = new RelativeLayout(context);
        addView(gRelativeLayout,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));

        param.trendContainer = new RelativeLayout(context);
        RelativeLayout.LayoutParams trendParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        // The scroll page is built here, which also fills param.trendView, mainTabBar, both beef
        // charts and the list row.
        param.trendContainer.addView(createScrollView(param));
        gRelativeLayout.addView(param.trendContainer,trendParam);



        RelativeLayout kLineLayout = new RelativeLayout(context);
        // The chart area starts from a small fixed height and grows through weight 1.5 to take the
        // space left after the bars around it.
        LinearLayout.LayoutParams klineParam = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,resizer.scaleHeight(10));
        klineParam.weight = 1.5f;
        // Attaching the shared chart view here detaches it from wherever it was before, so only
        // the latest LayoutHolder shows it.
        kLineLayout.addView(createMarboView(param));
        kLineLayout.addView(createSearchBar(param));

        param.tagContainer = new LinearLayout(context);
        RelativeLayout.LayoutParams tabParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        param.tagContainer.setOrientation(LinearLayout.VERTICAL);
        param.tagContainer.addView(getTickKbar());
        param.tagContainer.addView(kLineLayout,klineParam);
        // The line bar is both kept in the lineBar field and stored as param.chartTypeTabBar.
        param.tagContainer.addView(param.chartTypeTabBar = getLineBar());
        param.tagContainer.addView(getChartBar());
        gRelativeLayout.addView(param.tagContainer,tabParam);

        param.listContainer = new LinearLayout(context);
        RelativeLayout.LayoutParams tableParam  = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        param.listContainer.setOrientation(LinearLayout.VERTICAL);
        param.listContainer.setPadding(resizer.scaleWidth(10),0,resizer.scaleWidth(10),0);
        param.listContainer.addView(createPeriodTabLayout(param));
        // The adapters come from param, so timeAdapter and priceAdapter must already be set before
        // setView.
        param.listContainer.addView(param.minuteDetailView = createVolumeTimeList(param,param.timeAdapter));
        param.listContainer.addView(param.priceDetailView = createPriceList(param,param.priceAdapter));
        gRelativeLayout.addView(param.listContainer,tableParam);


        // "橄欖球" shows only the scroll page and "價量" shows only the detail lists. Any other period
        // shows the chart area, because that container is never hidden in the else branch.
        if("橄欖球".equals(param.selectedPeriod)){
            param.tagContainer.setVisibility(View.GONE);
            param.listContainer.setVisibility(View.GONE);
        }else if("價量".equals(param.selectedPeriod)) {
            param.tagContainer.setVisibility(View.GONE);
            param.trendContainer.setVisibility(View.GONE);
            param.listContainer.setVisibility(View.VISIBLE);
        }else{
            param.trendContainer.setVisibility(View.GONE);
            param.listContainer.setVisibility(View.GONE);
        }

    }
    /**
     * Creates one beef chart, 120 units tall with weight 1, using transparent lines and
     * resource-defined gradient colours. It shares param's touch listener and is returned without
     * being stored; createScrollView assigns the result.
     */
    BeefView createBeefView(final StockInfoView.ClassVariable param)
    {
        BeefView beefView = new BeefView(context);

        LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,resizer.scaleHeight(120));
        newParams.weight = 1.0f;
        beefView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        beefView.setRiseLineColor(ContextCompat.getColor(context, R.color.transparent));
        beefView.setFallenLineColor(ContextCompat.getColor(context, R.color.transparent));
        beefView.setRiseGradientColors(ContextCompat.getColor(context, R.color.rise_null),ContextCompat.getColor(context, R.color.rise_null));
        beefView.setFallGradientColors(ContextCompat.getColor(context, R.color.fallen_null),ContextCompat.getColor(context, R.color.fallen_null));
        beefView.setCrossDoubleClickListener(true);
        beefView.showAllLabels = true;
        beefView.useDiffScale = false;
        beefView.drawEnabled = true;
        beefView.setShowGrid(false);
        beefView.setThreeLine(true);
        beefView.setTrendMode(0);
        beefView.setDrawType(1);
        beefView.setCycleEnabled(false);
        beefView.setTrendBGLine(0);
        beefView.setHaveScroll(false);
        beefView.setTextSize(12);
        beefView.setShowMaxMin(false);
        beefView.setHightLowOffset(false);
        beefView.setPriceMode(0);
        beefView.setOnTouchListener(param.touchListener);
        beefView.setLayoutParams(newParams);
        beefView.setVisibility(VISIBLE);
        return beefView;
    }
    /**
     * Builds the overlay row on the chart area: a hidden 5MA/20MA/60MA legend and a search button
     * at the right. Tapping the button flips tagView between shown and hidden and then updates the
     * bars.
     */
    RelativeLayout createSearchBar(final StockInfoView.ClassVariable param) {
        RelativeLayout searchBar = new RelativeLayout(context);
        LinearLayout.LayoutParams searchBarParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        searchBar.setLayoutParams(searchBarParam);
        TextView txt = new TextView(context);
        RelativeLayout.LayoutParams txtParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,resizer.scaleHeight(35));
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        txt.setTextColor(Color.WHITE);
        txt.setGravity(Gravity.CENTER_VERTICAL);
        // Each legend entry is a spaced dash plus its label, bold and coloured, all joined into
        // one HTML string; the legend stays hidden once built.
        String divider = H5.wrapBig(H5.getNbsp() + "—" + H5.getNbsp(),1);
        txt.setText(Html.fromHtml(H5.wrapBold(H5.colorText("#FFFF00",divider + "5MA")) + H5.wrapBold(H5.colorText("#00FF00",divider + "20MA")) + H5.wrapBold(H5.colorText("#FF00FF",divider + "60MA"))));
        searchBar.addView(txt,txtParam);
        txt.setVisibility(View.GONE);

        ImageView btn = new ImageView(context);
        RelativeLayout.LayoutParams btnParam = new RelativeLayout.LayoutParams(resizer.scaleHeight(30),resizer.scaleHeight(30));
        btnParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnParam.setMargins(0,0,resizer.scaleHeight(30),0);
        btn.setPadding(resizer.scaleHeight(5),resizer.scaleHeight(10),resizer.scaleHeight(5),resizer.scaleHeight(0));
        btn.setImageResource(R.mipmap.ico_btn_search);
        searchBar.addView(btn,btnParam);
        btn.setOnClickListener(new DelayClickListener(0) {
            @Override
            public void onDelayedClick(View v) {
                // Requires param.tagView, which only createTagView assigns; the toggle flips
                // between VISIBLE and GONE, so any other state is treated as hidden and becomes
                // VISIBLE.
                if(param.tagView.getVisibility() == View.VISIBLE)
                    param.tagView.setVisibility(View.GONE);
                else
                    param.tagView.setVisibility(View.VISIBLE);
                // Called after the toggle so the bars reflect the new tagView state.
                updateVisibility();
            }
        });
        return searchBar;
    }
    /**
     * Creates the hint text line on the scroll page, stored on param and hidden until other code
     * fills and shows it.
     */
    TextView createHintView(final StockInfoView.ClassVariable param)
    {
        LinearLayout.LayoutParams newParams;

        param.infoTextView = new TextView(context);
        newParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.infoTextView.setPadding(resizer.scaleWidth(2),resizer.scaleWidth(5),0,resizer.scaleWidth(5));
        param.infoTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        param.infoTextView.setTextColor(Color.WHITE);
        param.infoTextView.setLayoutParams(newParams);
        param.infoTextView.setVisibility(View.GONE);
        return param.infoTextView;
    }
    /**
     * Returns a fresh 2-unit dark strip each call, so it can be added in several places without
     * sharing a parent.
     */
    View createDividerView(final StockInfoView.ClassVariable param)
    {
        LinearLayout.LayoutParams newParams;
        View divider = new View(context);
        newParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resizer.scaleWidth(2));
        newParams.setMargins(0,0,0,0);
        divider.setBackgroundColor(Color.parseColor("#FF272727"));
        divider.setLayoutParams(newParams);
        return divider;
    }
    /**
     * Creates the right-aligned page icon that shares the hint row and stores it on param.
     */
    ImageView createSeeIcon(final StockInfoView.ClassVariable param)
    {
        param.pageSwitchIcon = new ImageView(context);
        RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(resizer.scaleHeight(30),resizer.scaleHeight(30));
        newParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        newParams.setMargins(0,0,0,0);
        param.pageSwitchIcon.setPadding(resizer.scaleWidth(5),resizer.scaleWidth(0),resizer.scaleWidth(5),resizer.scaleWidth(0));
        param.pageSwitchIcon.setImageResource(R.mipmap.ico_page_see);
        param.pageSwitchIcon.setLayoutParams(newParams);
        return param.pageSwitchIcon;
    }

    public LayoutHolder(Context context) {
        super(context);
    }

    public LayoutHolder(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * Builds a header from view_price_title above a divided vertical list using the given adapter,
     * stores the list as param.priceList and returns the pair in one LinearLayout.
     */
    public View createPriceList(final StockInfoView.ClassVariable param, RecyclerView.Adapter adapter) {
        View headerView= LayoutInflater.from(context).inflate(R.layout.view_price_title,null);
        LinearLayout LL = new LinearLayout(context);
        ViewGroup.LayoutParams newParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        LL.setOrientation(LinearLayout.VERTICAL);
        LL.setLayoutParams(newParams);
        LL.addView(headerView,newParams);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        param.priceList = new BaseRecyclerView(context);
        param.priceList.setLayoutManager(new BaseLinearLayoutManager(context));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(context,DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getContext().getResources().getDrawable(R.drawable.line_divider3));
        param.priceList.addItemDecoration(itemDecoration);
        param.priceList.setAdapter(adapter);
        LL.addView(param.priceList,listParams);
        return  LL;
    }

    /**
     * Puts the view and a divider in a vertical LinearLayout; adjustPanelHeights depends on that
     * wrapper type when it resizes the beef charts.
     */
    LinearLayout wrapWithDivider(final StockInfoView.ClassVariable param, View view) {
        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(view);
        linearLayout.addView(createDividerView(param));
        linearLayout.setLayoutParams(linearLayoutParams);
        return linearLayout;
    }
    /**
     * Maps a date tab label to its index and sets the trend view's mode flags for that tab. Tab 0
     * turns visible on; tab 2 sets only dragging, tab 3 only zooming, tab 4 only longPressed and
     * tab 5 only bubblesEnabled, while tab 1 clears them all. Tabs 1 to 5 hide the beef charts and
     * ball row, and every path ends with refreshTrend.
     */
    public void onChartTabSelected(final StockInfoView.ClassVariable param, String tabName) {
        int position = -1;
        // An unmatched label leaves position at -1, so no case runs and only refreshTrend is
        // called.
        switch (tabName) {
            case "今日":
                position = 0;
                break;
            case "累三日":
                position = 1;
                break;
            case "累五日":
                position = 2;
                break;
            case "累十日":
                position = 3;
                break;
            case "球線":
                position = 4;
                break;
            case "籌碼泡泡":
                position = 5;
                break;
        }
        switch (position) {
            case 0:
                param.mainTabBar.setFocusIndex(0);
                param.trendView.initPaints3();
                param.trendView.visible = true;
                param.trendView.longPressed = false;
                param.trendView.dragging = false;
                param.trendView.zooming = false;
                param.trendView.bubblesEnabled = false;
                // Heights are recomputed only for tab 0, which is the only tab that can show the
                // beef charts again.
                adjustPanelHeights(param); //調整trendview 長度
                // The beef charts and ball row come back only when showBounds is set and
                // calculateMacdRange returns false; otherwise they keep their previous visibility.
                if(param.trendView.showBounds) {
                    if(!param.trendView.calculateMacdRange()) {
                        param.setParentVisibility(param.beefChartTop,View.VISIBLE);
                        param.setParentVisibility(param.beefChartBottom,View.VISIBLE);
                        param.viewHolderList.rootLayout.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 1:
                param.mainTabBar.setFocusIndex(1);
                param.trendView.initPaints3();
                param.trendView.visible = false;
                param.trendView.longPressed = false;
                param.trendView.dragging = false;
                param.trendView.zooming = false;
                param.trendView.bubblesEnabled = false;
                param.setParentVisibility(param.beefChartTop,View.GONE);
                param.setParentVisibility(param.beefChartBottom,View.GONE);
                param.viewHolderList.rootLayout.setVisibility(View.GONE);
                break;
            case 2:
                param.mainTabBar.setFocusIndex(2);
                param.trendView.initPaints3();
                param.trendView.visible = false;
                param.trendView.longPressed = false;
                param.trendView.dragging = true;
                param.trendView.zooming = false;
                param.trendView.bubblesEnabled = false;
                param.setParentVisibility(param.beefChartTop,View.GONE);
                param.setParentVisibility(param.beefChartBottom,View.GONE);
                param.viewHolderList.rootLayout.setVisibility(View.GONE);
                break;
            case 3:
                param.mainTabBar.setFocusIndex(3);
                param.trendView.initPaints3();
                param.trendView.visible = false;
                param.trendView.longPressed = false;
                param.trendView.dragging = false;
                param.trendView.zooming = true;
                param.trendView.bubblesEnabled = false;
                param.setParentVisibility(param.beefChartTop,View.GONE);
                param.setParentVisibility(param.beefChartBottom,View.GONE);
                param.viewHolderList.rootLayout.setVisibility(View.GONE);
                break;
            case 4:
                param.mainTabBar.setFocusIndex(4);
                param.trendView.initPaints3();
                param.trendView.visible = false;
                param.trendView.longPressed = true;
                param.trendView.dragging = false;
                param.trendView.zooming = false;
                param.trendView.bubblesEnabled = false;
                param.setParentVisibility(param.beefChartTop,View.GONE);
                param.setParentVisibility(param.beefChartBottom,View.GONE);
                param.viewHolderList.rootLayout.setVisibility(View.GONE);
                break;
            case 5:
                param.mainTabBar.setFocusIndex(5);
                param.trendView.initPaints3();
                param.trendView.visible = false;
                param.trendView.longPressed = false;
                param.trendView.dragging = false;
                param.trendView.zooming = false;
                param.trendView.bubblesEnabled = true;
                param.setParentVisibility(param.beefChartTop,View.GONE);
                param.setParentVisibility(param.beefChartBottom,View.GONE);
                param.viewHolderList.rootLayout.setVisibility(View.GONE);
                break;
        }
        param.refreshTrend();
    }

    /**
     * Hides all three bars and then re-shows the line and chart bars only while tagView is GONE;
     * the minute bar also needs the K-line view's tag to equal "分". It uses the lineBar, chartBar
     * and tickKbar fields, so setView must have built them first.
     */
    protected void updateVisibility() {
        tickKbar.setVisibility(View.GONE);
        lineBar.setVisibility(View.GONE);
        chartBar.setVisibility(View.GONE);
        if(stockVariable.tagView.getVisibility() == View.GONE) {
            lineBar.setVisibility(View.VISIBLE);
            chartBar.setVisibility(View.VISIBLE);
            if("分".equals(stockVariable.kLineView.getTag()))
                tickKbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the time list layout, attaches a SpeedyLinearLayoutManager and the given adapter,
     * and keeps both the list and its manager on param.
     */
    public View createVolumeTimeList(final StockInfoView.ClassVariable param, RecyclerView.Adapter timeAdapter) {
        View v = LayoutInflater.from(context).inflate(R.layout.view_voltime,null);
        param.volumeTimeList = v.findViewById(R.id.timeList);
        param.layoutManager =  new SpeedyLinearLayoutManager(context);
        param.volumeTimeList.setLayoutManager(param.layoutManager);
        param.volumeTimeList.setAdapter(timeAdapter);
        return v;
    }

    /**
     * Makes the round chip ball: a fixed w by h single-line bold text view centred in its
     * RelativeLayout parent over an oval background.
     */
    private AutoResizeTextView createChipBall(Context context, int w, int h){
        AutoResizeTextView aRL = new AutoResizeTextView(context);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(w,h);
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        param.addRule(RelativeLayout.START_OF);
        aRL.setBackgroundResource(R.mipmap.ico_page_oval_off);
        aRL.setLines(1);
        aRL.setTextSize(TypedValue.COMPLEX_UNIT_SP,26);
        aRL.setTypeface(Typeface.DEFAULT_BOLD);
        aRL.setGravity(Gravity.CENTER);
        aRL.setLayoutParams(param);
        return aRL;
    }

    /**
     * Passing true removes any listener so the scroll view handles touches normally again; passing
     * false installs one that consumes every event.
     */
    protected void setTouchEnabled(StockInfoView.ClassVariable param,boolean enable){
        if(enable)
            param.scrollView.setOnTouchListener(null);
        else
            // consume all touches so the scroll view cannot scroll
            param.scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) { return true; }
            });
    }
}
