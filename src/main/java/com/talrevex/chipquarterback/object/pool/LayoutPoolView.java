/*
 * Builds a stock-pool screen in code: a black scroll area holding one fixed-height section per
 * tradingHours entry, plus a hidden full-size list layered above it. Each section has a yellow
 * heading, a two-column grid list, and a footer with a title, five price-range buttons and an add
 * icon. createSection appends these views to shared lists in creation order, so index i in
 * recyclerViews, gridManagers, linearManagers, titleViews and addIcons belongs to section i. init
 * runs in each constructor after the field initialisers, so the label arrays and listeners already
 * exist when it runs. Two click listeners are kept as fields: one opens the stock detail screen,
 * and the other shows tag details in a dialog.
 */
package com.talrevex.chipquarterback.object.pool;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.activity.ActivityStockInfo;
import com.talrevex.chipquarterback.domain.ItemGroupPool;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.chipquarterback.domain.ItemStockPool;
import com.talrevex.chipquarterback.object.OneKeyDialog;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.utils.base.BaseGridLayoutManager;
import com.talrevex.chipquarterback.utils.base.BaseLinearLayoutManager;
import com.talrevex.chipquarterback.utils.base.BaseRecyclerView;
import com.talrevex.chipquarterback.utils.base.BaseRelativeLayout;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.project.util.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LayoutPoolView extends BaseRelativeLayout {

    List<ItemStockPool> allStockPools;
    Map<String, List<String>> tagDetailsBackup;
    Map<String, List<String>> tagDetailsExtra;
    List<ItemStockPool> groupStockPools;
    Map<String, List<String>> codeDetailsA;
    Map<String, List<String>> codeDetailsB;
    RelativeLayout contentLayout;

    /**
     * Per-section managers and recyclers, filled by createSection in section order. These lists
     * are copy-on-write, so any iteration sees a snapshot even if another thread adds to them.
     */
    List<BaseLinearLayoutManager> linearManagers = new CopyOnWriteArrayList<>();
    List<BaseGridLayoutManager> gridManagers = new CopyOnWriteArrayList<>();
    List<BaseRecyclerView> recyclerViews = new CopyOnWriteArrayList<>();
    List<TextView> titleViews = new ArrayList<>();
    /**
     * Five price buttons per section, appended in section order. Section i owns indices 5i to 5i +
     * 4, so two sections give ten buttons.
     */
    List<PriceView> priceButtons = new ArrayList<>();
    List<ImageView> addIcons = new ArrayList<>();

    /**
     * Stock lists. stockClickListener reads allStocks or selectedStocks, depending on pageMode and
     * allowAll.
     */
    List<ItemStockPool> pendingStocks = new CopyOnWriteArrayList<>();
    List<ItemStockPool> watchedStocks = new CopyOnWriteArrayList<>();
    List<ItemStockPool> favoriteStocks = new CopyOnWriteArrayList<>();
    List<ItemStockPool> sortedStocks = new CopyOnWriteArrayList<>();
    List<ItemStockPool> filteredStocks = new CopyOnWriteArrayList<>();
    List<ItemStockPool> groupedStocks = new CopyOnWriteArrayList<>();
    List<ItemStockPool> recentStocks = new CopyOnWriteArrayList<>();
    List<ItemStockPool> allStocks = new CopyOnWriteArrayList<>();
    List<ItemStockPool> selectedStocks = new CopyOnWriteArrayList<>();
    List<String> sectionTitles = new ArrayList<>();
    List<String> priceTitles = new ArrayList<>();
    List<String> rangeLabels = new ArrayList<>();
    List<String> tagNames = new ArrayList<>();
    List<String> codeLists = new ArrayList<>();
    List<String> labelNames = new ArrayList<>();
    boolean loaded = false;
    public int currentTab = 0;
    int gridSpan = 2;
    boolean showAll = true;
    boolean allowAll = true;
    int defaultMode = 1;
    /**
     * On a stock click, 0 sends allStocks, 1 sends selectedStocks, and 2 picks between them by
     * allowAll; any other value sends an empty group.
     */
    int pageMode = 0;

    LinearLayout sectionContainer;
    LinearLayout listContainer;
    BaseRecyclerView listView;
    OneKeyDialog oneKeyDialog;
    /**
     * Lookups for tagClickListener. tagDetails is checked first, and fallbackTagDetails only when
     * the key is absent from it.
     */
    Map<String, List<String>> tagDetails;
    Map<String, List<String>> fallbackTagDetails;
    public LayoutPoolView(Context context) {
        super(context);
        init();
    }

    public LayoutPoolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Opens ActivityStockInfo for the clicked stock. The view's tag goes in as a string under
     * page_data, and the current stock set is serialized with fastjson under page_category. Each
     * ItemStockPool becomes an ItemStockData whose name and stockName both take stockName. Any
     * exception is swallowed, so a failure leaves the click with no effect.
     */
    DelayClickListener stockClickListener = new DelayClickListener(1500) {
        @Override
        public void onDelayedClick(View view) {
            try{
                Intent intent = new Intent(LayoutPoolView.this.context, ActivityStockInfo.class);
                intent.putExtra("page_data", String.valueOf(view.getTag()));
                ItemGroupPool itemGroupPool = new ItemGroupPool ();
                if(pageMode == 0 || (pageMode == 2 && allowAll)){
                    for (ItemStockPool itemStockPoolItem :
                            allStocks) {
                        ItemStockData stockData = new ItemStockData();
                        stockData.name = itemStockPoolItem.stockName;
                        stockData.stockName = itemStockPoolItem.stockName;
                        stockData.stockNo = itemStockPoolItem.stockNo;
                        itemGroupPool.stocks.add(stockData);
                    }
                }else if(pageMode == 1 || (pageMode == 2 && !allowAll)){
                    for (ItemStockPool itemStockPoolItem :
                            selectedStocks) {
                        ItemStockData stockData = new ItemStockData();
                        stockData.name = itemStockPoolItem.stockName;
                        stockData.stockName = itemStockPoolItem.stockName;
                        stockData.stockNo = itemStockPoolItem.stockNo;
                        itemGroupPool.stocks.add(stockData);
                    }
                }
                intent.putExtra("page_category", JSON.toJSONString(itemGroupPool));
                context.startActivity(intent);
            }catch (Exception e){

            }
        }
    };

    /**
     * Shows the detail lines for a tag in an alert: a leading newline, then each entry followed by
     * a newline, so ["a", "b"] gives "\na\nb\n". A tag found in neither map, or one whose list
     * AppUtil.isEmpty reports as empty, shows nothing. Errors are printed and otherwise ignored.
     */
    DelayClickListener tagClickListener = new DelayClickListener(500){
        @Override
        public void onDelayedClick(View v) {
            try {
                String tag = String.valueOf(v.getTag());
                List<String> content = null;
                if(tagDetails.containsKey(tag)){
                    content = tagDetails.get(tag);
                }else if(fallbackTagDetails.containsKey(tag)){
                    content = fallbackTagDetails.get(tag);
                }
                if(!AppUtil.isEmpty(content)){
                    String _content = "\n";
                    for (String info:
                            content) {
                        _content += info + "\n";
                    }
                    new AlertDialog().showErrorAlertWithIcon(
                            context,
                            context.getString(R.string.alert_button_ok),
                            null,
                            null,
                            null,
                            _content
                    );
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Shared by every section list and by the list view: draws the view's empty message centred in
     * its area using its empty paint.
     */
    BaseRecyclerView.OnDrawEmptyListener emptyDrawListener = (canvas, v) -> canvas.drawText(v.emptyMessage, 1f * v.viewWidth / 2, 1f * v.viewHeight / 2, v.emptyPaint);

    /**
     * Adds the alternate list view: a vertical container filling contentLayout, starting GONE,
     * holding one linear-layout recycler. It is added after the scroll area, so when shown it sits
     * on top of the sections.
     */
    private void initListLayout(){
        listContainer = new LinearLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        listContainer.setOrientation(LinearLayout.VERTICAL);
        listContainer.setVisibility(View.GONE);
        contentLayout.addView(listContainer, layoutParams);
        listView = new BaseRecyclerView(context);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        listView.setLayoutManager(new BaseLinearLayoutManager(context));
        listView.setOnDrawEmptyListener(emptyDrawListener);
        listContainer.addView(listView, lParams);
    }



    /**
     * One section is created per entry, in this order, so the length of this array sets how many
     * sections there are and how long each per-section list becomes.
     */
    private final String[] tradingHours = new String[]{
            "09:00~11:30",
            "11:31-13:25",
    };
    /**
     * Labels for the price buttons; every section gets one PriceView per entry, in this order.
     */
    private final String[] priceRangeLabels = new String[]{
            "全部",
            "低價",
            "中價",
            "高價",
            "超高",
    };
    /**
     * fillViewport stretches the container to at least the viewport height. The container itself
     * wraps its content, so the sections stack and scroll.
     */
    private void initSections(){
        ScrollView sectionScroll = new ScrollView(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        sectionScroll.setFillViewport(true);
        contentLayout.addView(sectionScroll, layoutParams);
        sectionScroll.setBackgroundColor(0xff000000);
        sectionContainer = new LinearLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        sectionContainer.setOrientation(LinearLayout.VERTICAL);
        sectionScroll.addView(sectionContainer, params);
        for (String tradingHour : tradingHours) {
            sectionContainer.addView(createSection(tradingHour));
        }
    }

    /**
     * contentLayout must be added to the base layout before initSections and initListLayout run,
     * because both add their views to it. The list layout is added last so it draws above the
     * sections.
     */
    public void init(){
        contentLayout = new RelativeLayout(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(contentLayout, layoutParams);
        initSections();
        initListLayout();
    }


    /**
     * Builds one section and registers its recycler, both managers, its footer title, its price
     * buttons and its add icon in the shared lists. Only the section root is returned, so later
     * code reaches the inner views through those lists.
     */
    private View createSection(String label) {
        /***************************************head********************/
        RelativeLayout section = new RelativeLayout(context);
        // Fixed scaled height of 350 with a bottom margin of 9; header, list and footer must fit
        // inside this height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resizer.toScaledPx(350));
        layoutParams.setMargins(0 ,0, 0, resizer.toScaledPx(9));
        section.setBackgroundColor(Color.parseColor("#CC112550"));
        section.setLayoutParams(layoutParams);
        // This local shadows the sectionContainer field; the field still refers to the outer
        // column of sections.
        LinearLayout sectionContainer = new LinearLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        sectionContainer.setOrientation(LinearLayout.VERTICAL);
        section.addView(sectionContainer, params);
        LinearLayout sectionHead = new LinearLayout(context);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sectionHead.setOrientation(LinearLayout.HORIZONTAL);
        sectionHead.setBackgroundColor(Color.parseColor("#FF203561"));
        sectionHead.setPadding(resizer.toPx(5), resizer.toPx(5), resizer.toPx(5), resizer.toPx(5));
        sectionContainer.addView(sectionHead, params2);
        TextView labelTitle = new TextView(context);
        labelTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        labelTitle.setTextColor(Color.YELLOW);
        labelTitle.setText(label);
        sectionHead.addView(labelTitle);
        // Right-aligned header text, created empty and not stored in any list.
        TextView labelTitle2 = new TextView(context);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelTitle2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        labelTitle2.setTextColor(Color.parseColor("#FF9DC4F2"));
        labelTitle2.setGravity(Gravity.RIGHT);
        sectionHead.addView(labelTitle2, params3);
        /***************************************content********************/
        RelativeLayout sectionContent = new RelativeLayout(context);
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sectionContent.setPadding(resizer.toScaledPx(10), resizer.toScaledPx(10), resizer.toScaledPx(10), resizer.toScaledPx(10));
        // Weight 1 gives the list the height left between the header and the footer inside the
        // fixed-height section.
        params4.weight = 1f;
        sectionContainer.addView(sectionContent, params4);
        BaseRecyclerView recyclerView = new BaseRecyclerView(context);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Both managers are created, but only the two-column grid is attached; the linear one is
        // only stored in linearManagers.
        BaseLinearLayoutManager linearLayoutManager = new BaseLinearLayoutManager(context);
        BaseGridLayoutManager gridLayoutManager = new BaseGridLayoutManager(context, 2);
        recyclerView.parentIsRecyclerView(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setOnDrawEmptyListener(emptyDrawListener);
        sectionContent.addView(recyclerView, lParams);
        linearManagers.add(linearLayoutManager);
        gridManagers.add(gridLayoutManager);
        recyclerViews.add(recyclerView);
        /***************************************down********************/
        LinearLayout sectionDown = new LinearLayout(context);
        LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sectionDown.setPadding(resizer.toPx(10),0, resizer.toPx(10), resizer.toPx(5));
        sectionDown.setOrientation(LinearLayout.HORIZONTAL);
        sectionContainer.addView(sectionDown, params5);
        TextView labelView = new TextView(context);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER_VERTICAL;
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        labelView.setTextColor(Color.WHITE);
        // Footer title, created empty; titleViews holds it at this section's index.
        titleViews.add(labelView);
        sectionDown.addView(labelView, titleParams);
        LinearLayout priceContainer = new LinearLayout(context);
        LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the button row fill the footer between the title and the add icon, which
        // keeps the icon at the right end while the buttons align right within the row.
        params6.weight = 1f;
        priceContainer.setGravity(Gravity.RIGHT);
        priceContainer.setPadding(resizer.toPx(10), 0, resizer.toPx(10), 0);
        priceContainer.setOrientation(LinearLayout.HORIZONTAL);
        sectionDown.addView(priceContainer, params6);
        //---------------------------------------------------------------------------------------生成价格区间按钮
        for (String priceLabel :
                priceRangeLabels) {
            PriceView priceItemView = new PriceView(context);
            LinearLayout.LayoutParams priceItemParams = new LinearLayout.LayoutParams(resizer.toPx(42), resizer.toPx(32));
            priceItemParams.setMargins(resizer.toPx(8), 0, 0, 0);
            priceItemView.setPadding(0, 0, 0, resizer.toPx(1));
            priceItemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // Every price button starts unselected, which applies PriceView's default style.
            priceItemView.setSelected(false);
            priceItemView.setText(priceLabel);
            priceButtons.add(priceItemView);
            priceContainer.addView(priceItemView, priceItemParams);
        }
        /*****************************************add**********/
        ImageView addBtn = new ImageView(context);
        LinearLayout.LayoutParams params7 = new LinearLayout.LayoutParams(resizer.toScaledPx(24), resizer.toScaledPx(24));
        addBtn.setImageResource(R.mipmap.icon_add);
        params7.gravity = Gravity.CENTER_VERTICAL;
        sectionDown.addView(addBtn, params7);
        // Stored in addIcons at this section's index.
        addIcons.add(addBtn);
        return section;
    }
}
