/*
 * Hosts the order screen: bind stores the plugin and cert, then wires an account dropdown, a
 * five-tab bar, a stock-number autocomplete and a ViewPager2 whose pages are built lazily by the
 * inner adapter. Stock entry resolves typed or picked numbers against OrderSample.stockList and
 * pushes the match into the order page. Tab taps, pull-to-refresh, account changes and successful
 * logins all end in refreshCurrentPage, which reloads whichever page the pager shows. bind must
 * run before startLogin or setStock, since they rely on plugin and the listeners it installs.
 */
package com.talrevex.capitalorder.object.order;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.domain.ItemCapitalData;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.capitalorder.object.delayListener.DelayClickListener;
import com.talrevex.capitalorder.object.delayListener.DelayRefreshListener;
import com.talrevex.capitalorder.object.order.plugin.CapitalOrderPlugin;
import com.talrevex.capitalorder.object.order.plugin.PollingOrder;
import com.talrevex.capitalorder.object.tabbar.TabBar;
import com.talrevex.capitalorder.sample.OrderSample;
import com.talrevex.capitalorder.sample.model.CertModel;
import com.talrevex.capitalorder.utils.AppUtil;
import com.talrevex.chipquarterback.utils.base.BaseViewHolder;
import com.talrevex.capitalorder.utils.http.StocksLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * 下單root view
 */
public class OrderView extends LayoutTree {

    /**
     * Set by bind; supplies login state, account saving, product type names and the login listener
     * type.
     */
    public CapitalOrderPlugin plugin;
    public CertModel cert;
    private AdapterOrderCtrl adapter;
    /**
     * Cached so repeated startLogin calls register the same listener instance instead of building
     * a new one each time.
     */
    private CapitalOrderPlugin.LoginListener loginListener;
    /**
     * Null until the adapter binds the first tab, so every use is null-checked; the other page
     * fields follow the same rule.
     */
    OrderPage          orderPage;
    private MatchDonePage  matchDonePage;
    private InventoryPage  inventoryPage;
    private AccountsPage   accountsPage;
    private EntrustPage    entrustPage;
    public  AutoCompleteTextView accountDropdown;
    /**
     * Guards the text watcher so one matching entry triggers only one lookup; reset to false
     * whenever the stock input gains focus.
     */
    boolean stockSelected = false;
    /**
     * Order defines pager positions, and refreshCurrentPage and onBindViewHolder switch on these
     * exact strings, so a renamed title needs matching case labels; position 0 is the order page,
     * the only tab that shows the stock input row.
     */
    private List<String> tabTitles = new ArrayList<>(Arrays.asList("下單", "委託", "成交", "庫存", "帳務"));
    // 第一次進入下單頁時不重新載入
    private boolean firstVisit = true;

    public OrderView(Context context) {
        super(context);
    }

    /**
     * Enabling makes the back button finish the hosting Activity, so context must be an Activity;
     * disabling clears the icon with resource 0 and removes the listener.
     */
    public void setBackButtonEnable(boolean enable) {
        if ( enable ) {
            tabSection.headerBar.setBackBtnBackground(R.mipmap.ico_head_back);
            tabSection.headerBar.setbackListener(view -> ((Activity) context).finish());
        } else {
            tabSection.headerBar.setBackBtnBackground(0);
            tabSection.headerBar.setbackListener(null);
        }
    }

    /**
     * Does nothing for empty input or a number absent from the list; otherwise it loads the first
     * exact match and, once the loader calls back, sets that entry's number and name on the order
     * page.
     */
    private void searchStock() {
        String stockNo = functionSection.stockInput.getText().toString();
        if(!AppUtil.isEmpty(stockNo)){
            Log.d("DEBUG","isEmpty!!!"+stockNo);
            for(ItemStockData data : OrderSample.stockList){
                if(data.stockNo.equals(stockNo)) {
                    OrderSample.stocksLoader.loadStock(context,
                        stockNo, (result, success) ->
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (orderPage != null) {
                                            orderPage.setStock(data.stockNo, data.stockName);
                                        }
                                    }
                                }));
                    // Stops at the first matching entry, so duplicates in the list never cause a
                    // second load.
                    return;
                }
            }
        }
    }

    private void hideKeyboard() {
        InputMethodManager m = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token so the keyboard hides whichever field currently holds
        // focus.
        if (m != null) m.hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Maps the current pager index to its title and reloads that page. On the order tab the very
     * first call only clears firstVisit: first call skips loadCreditRule, second call runs it.
     * firstVisit is cleared even when orderPage is still null.
     */
    final void refreshCurrentPage() {
        String title = tabTitles.get(viewPager.getCurrentItem());
        switch (title) {
            case "下單":
                if ( !firstVisit && orderPage != null ) orderPage.loadCreditRule();
                firstVisit = false;
                break;
            case "委託":
                if ( entrustPage != null ) entrustPage.loadOrders();
                break;
            case "成交":
                if ( matchDonePage != null ) matchDonePage.loadData();
                break;
            case "庫存":
                // The inventory page is refreshed by rebuilding its views rather than by a data
                // load.
                if ( inventoryPage != null ) inventoryPage.initViews();
                break;
            case "帳務":
                if ( accountsPage != null ) accountsPage.loadData();
                break;
        }
    }

    private void showKeyboard() {
        InputMethodManager m = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Targets the stock input directly, which is the field that just gained focus when this is
        // called.
        if (m != null) m.showSoftInput(functionSection.stockInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * requireNonNull throws if bind has not set plugin yet. The listener is an inner class of the
     * plugin; a failed login leaves the screen untouched.
     */
    public void startLogin() {
        if ( loginListener == null ) loginListener = Objects.requireNonNull(plugin).new LoginListener() {
            @Override
            public void onLoginData(boolean success, ItemCapitalData data, ItemCapitalData.LoginData loginData) {
                if (success) {
                    // Polling starts only after a successful login; refreshOrders stops it through
                    // the same factory.
                    PollingOrder.create(plugin, context).scheduleNext();
                    // 設置帳戶
                    setupAccounts(loginData);
                    // 刷新頁面
                    refreshCurrentPage();
                    // Loads the credit rule even when refreshCurrentPage skipped it on the first
                    // visit or when another tab is showing.
                    if ( orderPage != null ) orderPage.loadCreditRule();
                }
            }
        };
        plugin.setLoginListener(loginListener);

        // Runs right after registering the listener, without waiting for the login result.
        if ( orderPage != null ) orderPage.reloadStock();
    }

    /**
     * Tears down the order page's socket connections and stops order polling; nothing here reloads
     * data.
     */
    public void refreshOrders() {
        if ( orderPage != null ) orderPage.disconnectSockets();
        PollingOrder.create(plugin, context).stop();
    }

    public OrderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The text set here may fire the stock input's watcher once bind has installed it. With an
     * empty stock list the number is loaded directly and the caller's name is applied; with a
     * populated list searchStock resolves it, and a number missing from the list is then ignored.
     */
    public void setStock(String stockNo, String stockName) {
        functionSection.stockInput.setText(stockNo);
        // 初始化主檔資料
        if ( OrderSample.stockList.size() == 0 ) 
            OrderSample.stocksLoader.loadStock(context, stockNo, (result, success) ->
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (orderPage != null) {
                                    orderPage.setStock(stockNo, stockName);
                                }
                            }
                        }));

        searchStock();
    }

    public void bind(@NonNull CapitalOrderPlugin plugin, CertModel cert) {
        this.plugin = plugin;
        this.cert = cert;

        // Login prepared data
        accountDropdown = functionSection.pageSelector;
        // Without login data, tapping the dropdown triggers a login check, debounced to 1500 ms;
        // with login data the accounts are listed at once.
        if ( this.plugin == null || this.plugin.getLoginData() == null ) accountDropdown.setOnClickListener(
                // 防抖動
                        new DelayClickListener(1500) {
                            @Override
                            public void onDelayClick(View v) {
                                initLayout();
                            }
                        }
                );
        else setupAccounts(this.plugin.getLoginData());

        // 頁籤 Tab bar
        tabSection.tabBar.setDataSource(
            tabTitles, 
            new TabBar.OnItemClickListener() {
                @Override
                public void onNTouch(@Nullable TextView nTv, int position, @Nullable MotionEvent event, int action) {
                    hideKeyboard();
                    // The stock input's parent is the row shown only on the order tab.
                    View parent = (View) functionSection.stockInput.getParent();
                    // 向下滑動重新整理 
                    refreshLayout.setEnabled(true);
                    if (position == 0) {
                        parent.setVisibility(View.VISIBLE);
                        // 下單頁停用下滑重新整理
                        refreshLayout.setEnabled(false);
                    } 
                    else parent.setVisibility(View.GONE);
                    // The pager ignores swipes, so this call is the user's way to change pages.
                    viewPager.setCurrentItem(position, true);
                    // 刷新頁面 
                    refreshCurrentPage();    
                }
            }, 
            0
        );

        // 搜尋股票主檔
        StocksLoader stocksLoader = OrderSample.stocksLoader;
        // The autocomplete is installed only after the stock list loads, since its entries come
        // from that list.
        stocksLoader.loadStocks(
            context,
            stocksLoader.new StocksCallbacker() {
                @Override
                public void onStocksLoaded() { 
                    String[] dropdownTexts = new String[OrderSample.stockList.size()];
                    for (int i = 0; i < OrderSample.stockList.size(); i++) {
                        ItemStockData item = OrderSample.stockList.get(i);
                        // Each entry is "number name"; the item click listener splits on the first
                        // space to recover the number, which assumes numbers contain no spaces.
                        dropdownTexts[i] = item.stockNo + " " + item.stockName;
                    }

                    // Posting onto the input view runs the adapter and listener setup on the UI
                    // thread.
                    functionSection.stockInput.post(new Runnable() {
                        @Override
                        public void run() {
                            
                            // Adapter
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                context,
                                android.R.layout.simple_dropdown_item_1line,
                                dropdownTexts
                            ) {
                                @Override
                                public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                                    View view = super.getView(position, convertView, parent);
                                    TextView textView = view.findViewById(android.R.id.text1);
                                    textView.setTextColor(ContextCompat.getColor(context, R.color.dropdown_texts_color));
                                    return view;
                                }
                            };
                            functionSection.stockInput.setAdapter(adapter);
                            // Turning focusable off drops any current focus, and re-enabling touch
                            // focus lets the next tap fire the focus listener, which clears the
                            // field.
                            functionSection.stockInput.setFocusable(false);
                            functionSection.stockInput.setFocusableInTouchMode(true);
                            
                            // 監聽股號輸入欄是否聚焦
                            functionSection.stockInput.setOnFocusChangeListener(
                                new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) { 
                                        // Gaining focus wipes the text and clears stockSelected so
                                        // a fresh entry can trigger a lookup.
                                        if (hasFocus) {
                                            stockSelected = false;
                                            functionSection.stockInput.setText("");
                                            // 顯示鍵盤
                                            showKeyboard();
                                        }
                                    }
                                }
                            );

                            // 點擊下拉選單觸發 函數
                            functionSection.stockInput.setOnItemClickListener(
                                new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
                                        String selectedItem = (String) parent.getItemAtPosition(position);
                                        // Takes the number part of "number name" so the input
                                        // holds only the number.
                                        String stNoResult = selectedItem.split(" ")[0];
                                        functionSection.stockInput.setText(stNoResult);
                                        functionSection.stockInput.setFocusable(false);
                                        functionSection.stockInput.setFocusableInTouchMode(true);
                                        // 隱藏鍵盤
                                        hideKeyboard();
                                        // 查詢股票主檔 資訊
                                        searchStock();
                                    }
                                }
                            );

                            // 監聽股號輸入欄文字變換 
                            functionSection.stockInput.addTextChangedListener(
                                new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                                
                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) { 
                                        // Scans for an exact number match on every keystroke. On a
                                        // first match the flag is set before setText, so the
                                        // nested onTextChanged caused by setText finds the flag
                                        // true and only breaks; focus is dropped, the keyboard
                                        // hidden, and searchStock runs once.
                                        for (ItemStockData data : OrderSample.stockList) {
                                            if (data.stockNo.equals(s.toString())) {
                                                if (!stockSelected) {
                                                    stockSelected = true;
                                                    functionSection.stockInput.setText(data.stockNo);
                                                    functionSection.stockInput.setFocusable(false);
                                                    functionSection.stockInput.setFocusableInTouchMode(true);
                                                    // 隱藏鍵盤
                                                    hideKeyboard();
                                                    // 查詢股票主檔 資訊
                                                    searchStock();
                                                }
                                                // Breaks after the first match whether or not a
                                                // lookup ran.
                                                break;
                                            }
                                        }
                                    }
                                    
                                    @Override
                                    public void afterTextChanged(Editable s) { }
                                }
                            );
                        }
                    });
                }
            }
        );

        // Content Viewpager
        adapter = new AdapterOrderCtrl();
        viewPager.setAdapter(adapter);
        // Swiping is disabled so pages change only through the tab bar and code.
        viewPager.setUserInputEnabled(false);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                // An offset of 0 pixels means the page has settled; only then are the stock row
                // visibility and the tab highlight synced to it.
                if ( positionOffsetPixels == 0 ) {
                    View parent = (View) functionSection.stockInput.getParent();
                    if ( position    == 0 ) parent.setVisibility(View.VISIBLE);
                    else                    parent.setVisibility(View.GONE);
                    tabSection.tabBar.setFocusIndex(position);
                }
            }
        });

        // Refresh Layout
        refreshLayout.setOnRefreshListener(
                new DelayRefreshListener(refreshLayout) {
                    @Override
                    public void onDelayRefresh() {
                        // 刷新頁面
                        refreshCurrentPage();
                    }
                }
        );
    }

    /**
     * Builds one label per account as product type name, brokerId-acno and customer name, and
     * writes it both into the dropdown and into item.text, which is later shown for the default
     * account. Null loginData yields an empty dropdown.
     */
    private void setupAccounts(ItemCapitalData.LoginData loginData) {
        // 帳戶下拉選單 adapter
        String[] dropdownTexts = new String[]{};

        // 帳戶資料
        if ( loginData != null ) {
            dropdownTexts = new String[loginData.accounts.size()];
            for (int i = 0; i < loginData.accounts.size(); i++) {
                ItemCapitalData.AccountData item = loginData.accounts.get(i);
                // A non-numeric market falls back to 0: "1" gives 1, "A" gives 0.
                int market = AppUtil.isInteger(item.market) ? Integer.valueOf(item.market): 0;
                item.text =
                        dropdownTexts[i] =
                        ( plugin.getProductTypeName(market)
                                + item.brokerId + "-" + item.acno + " " + item.custName );
            }
        }

        // Adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                context,
                android.R.layout.simple_dropdown_item_1line,
                dropdownTexts
        ) {
            @Override
            public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                textView.setTextColor(ContextCompat.getColor(context, R.color.dropdown_texts_color));
                return view;
            }
        };
        accountDropdown.setAdapter(adapter);

        // 選擇預設帳號
        ItemCapitalData.AccountData defaultAccount = plugin.findMatchingAccount(loginData);
        plugin.saveAccount(defaultAccount);

        // 設置帳號選單
        accountDropdown.setText(defaultAccount.text, false);
        accountDropdown.setOnClickListener(v -> accountDropdown.showDropDown());
        accountDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes loginData.accounts directly, which holds because
                // labels were built in that same order.
                plugin.saveAccount(loginData.accounts.get(position));
                refreshCurrentPage();
            }
        });
    }

    /**
     * Returns the plugin's login check for this Activity with an empty string argument.
     */
    public boolean initLayout() {
        return plugin.checkLogin((Activity) context, "");
    }

    /**
     * Supplies one page per tab title. Giving each position its own view type keeps RecyclerView
     * from reusing one tab's holder for another, and a holder is filled only when empty, so a
     * rebind keeps its existing page.
     */
    private class AdapterOrderCtrl extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return tabTitles.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position; // each position gets its own view type
        }

        /**
         * 建立ViewHolder
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Holders start as empty containers; the page view is added later in onBindViewHolder.
            return new ViewHolder(new RelativeLayout(context));
        }
        
        /**
         * 把頁面放到ViewHolder中
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder genericHolder, int position) {
            ViewHolder holder = (ViewHolder) genericHolder;
            if (holder.container.getChildCount() == 0) {
                switch (tabTitles.get(position)) {
                    case "下單":
                        orderPage = new OrderPage(context);
                        holder.container.addView(orderPage, new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
                        // Applies any stock already in the input, for example one set before this
                        // page existed.
                        searchStock();
                        break;
                    case "委託":
                        entrustPage = new EntrustPage(context);
                        holder.container.addView(entrustPage, new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
                        break;
                    case "成交":
                        matchDonePage = new MatchDonePage(context);
                        holder.container.addView(matchDonePage, new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
                        break;
                    case "庫存":
                        inventoryPage = new InventoryPage(context);
                        holder.container.addView(inventoryPage, new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
                        break;
                    case "帳務":
                        accountsPage = new AccountsPage(context);
                        holder.container.addView(accountsPage, new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
                        break;
                }
            }
        }
        
        /**
         * 定義viewHolder的類別
         */
        private class ViewHolder extends BaseViewHolder {
            RelativeLayout container;

            public ViewHolder(View itemView) {
                super(itemView);
                container = (RelativeLayout) itemView;
                // ViewPager2 requires every page to fill the pager, hence MATCH_PARENT on both
                // axes.
                container.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
                );
            }
        }
    }

}
