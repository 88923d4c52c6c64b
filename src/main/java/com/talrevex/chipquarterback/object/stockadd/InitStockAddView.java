/*
 * Drives a stock-picker screen: the user types a stock code or name, picks a match, ticks tracking
 * groups, then adds the stock to those groups. init fills the shared ClassVariable through
 * LayoutStockAddView, attaches listeners to the views it built, then loads groups from
 * AppApplication.itemGroupPools or through FavoriteUtil. Typing runs searchStocks against
 * AppApplication.stockDataList, and each text change redraws the group list so rows that already
 * hold the typed stock show as joined. confirmAdd checks the stock with stocksLoader, then
 * addStockToGroups changes the shared pools in place and commits them, with addResultListener
 * handling the reply.
 */
package com.talrevex.chipquarterback.object.stockadd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemGroupPool;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.chipquarterback.utils.FavoriteUtil;
import com.talrevex.chipquarterback.utils.http.AnalyzeJson;
import com.talrevex.chipquarterback.utils.http.ApiHttpClient;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;
import com.talrevex.chipquarterback.utils.http.StocksLoader;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.project.util.AlertDialog;
import com.project.util.Utils;
import com.project.util.resolution.SetResolution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InitStockAddView {
    /**
     * State shared between this class and LayoutStockAddView: the layout builder creates the views
     * and stores them here, and the listeners and adapters below read and write them.
     */
    class ClassVariable {
        Context context;
        SharedPreferences preferences;
        //---UI---
        StockAddView stockAddView;
        EditText searchInput;
        ListView stockListView, groupListView;
        LinearLayout groupContainer;
        //---data---
        List<ItemGroupPool> groupPools;
        AdapterStockList stockAdapter;  //交易所股票清單
        AdapterGroupList groupAdapter;  //追蹤股票組合清單
        /**
         * Current search results; AdapterStockList reads it by position, and searchStocks replaces
         * the whole list rather than changing it.
         */
        List<ItemStockData> matchedStocks = new ArrayList<>();
        /**
         * Each entry is "T" (ticked) or "F" and is indexed in step with
         * AppApplication.itemGroupPools, so its length must match the pool count whenever
         * AdapterGroupList draws.
         */
        String[] checkStates;   //紀錄追蹤股票組合的選取狀態
        String stockInfo;   //外部傳入的股票資訊
        //---ui value---
        int textColor = Color.parseColor("#FF6A6A6A");
    }
    //---listener---
    private HttpApiUtil.OnHttpApiFinishListener groupPoolListener = new HttpApiUtil.OnHttpApiFinishListener() {
        @Override
        public void onResponse(String action, ApiHttpClient result) {
            // Runs after FavoriteUtil fetches the groups: it rebuilds checkStates with all groups
            // unticked and creates the group adapter once, showing the container; later calls only
            // refresh it. With an empty pool list it shows an alert whose OK button closes the
            // Activity.
            vars.groupPools = AppApplication.itemGroupPools;//取得追蹤股票組合
            if (vars.groupPools != null && vars.groupPools.size() != 0) {
                vars.checkStates = new String[AppApplication.itemGroupPools.size()];
                for (int i = 0; i < AppApplication.itemGroupPools.size(); i++) {
                    vars.checkStates[i] = "F";//初始化群組選取狀態=全部未選
                }
                if (vars.groupAdapter == null) {
                    vars.groupAdapter = new AdapterGroupList();
                    vars.groupListView.setAdapter(vars.groupAdapter);
                    vars.groupContainer.setVisibility(View.VISIBLE);
                } else {
                    vars.groupAdapter.notifyDataSetChanged();
                }
            }
            if (AppApplication.itemGroupPools != null && AppApplication.itemGroupPools.size() == 0) {
                if (!((Activity) vars.context).isFinishing()) {
                    new AlertDialog().showErrorAlertWithIcon(vars.context, vars.context.getString(R.string.alert_button_ok), new AlertDialog.OnAlertClickListener() {
                        @Override
                        public void onAlertClick(Dialog dialog) {
                            dialog.dismiss();
                            ((Activity) vars.context).finish();//關閉目前頁面
                        }
                    }, null, null, "請先新增群組");
                }
            }
        }
    };
    /**
     * Reply to commitGroupPools from addStockToGroups: the "finish" action means the commit
     * succeeded, so a toast is shown and the group rows are redrawn; any other action assigns
     * vars.groupPools back to AppApplication.itemGroupPools.
     */
    private HttpApiUtil.OnHttpApiFinishListener addResultListener = new HttpApiUtil.OnHttpApiFinishListener() {
        @Override
        public void onResponse(String action, ApiHttpClient result) {
            // AnalyzeJson is built only for what its constructor does with the reply; the object
            // is not kept.
            new AnalyzeJson(vars.context, result);
            if ("finish".equals(action)) {
                Toast.makeText(vars.context, vars.context.getString(R.string.alert_pool_add_ok), Toast.LENGTH_LONG).show();
                vars.groupPools = AppApplication.itemGroupPools;
                if (vars.groupAdapter != null) {
                    vars.groupAdapter.notifyDataSetChanged();
                }
            } else {//還原群組資料
                AppApplication.itemGroupPools = vars.groupPools;
            }
        }
    };
    /**
     * Created anew in init; every listener and adapter reads it, so no other method may run before
     * init.
     */
    ClassVariable vars;
    //---modules---
    private LayoutStockAddView layout;
    private FavoriteUtil favoriteUtil;

    /**
     * The order matters: buildLayout must create searchInput, the list views and groupContainer
     * before bindListeners attaches to them and loadGroups sets the group adapter.
     */
    public void init(Context context, StockAddView stockAddView) {
        vars = new ClassVariable();
        vars.context = context;
        vars.preferences = vars.context.getSharedPreferences(SetResolution.prefsName, Context.MODE_PRIVATE);
        vars.stockAddView = stockAddView;
        layout = new LayoutStockAddView();
        layout.buildLayout(vars);
        favoriteUtil = new FavoriteUtil(context);
        bindListeners();
        loadGroups();
    }

    /**
     * Uses the groups already held in AppApplication when there are any, setting every checkState
     * to "F"; otherwise it fetches them and lets groupPoolListener do the same setup when the
     * reply arrives.
     */
    private void loadGroups() {
        if (AppApplication.itemGroupPools != null && AppApplication.itemGroupPools.size() != 0) {
            vars.groupPools = AppApplication.itemGroupPools;
            if (vars.groupPools != null && vars.groupPools.size() != 0) {
                vars.checkStates = new String[AppApplication.itemGroupPools.size()];
                for (int i = 0; i < AppApplication.itemGroupPools.size(); i++) {
                    vars.checkStates[i] = "F";//初始化群組選取狀態=全部未選
                }
                if (vars.groupAdapter == null) {
                    vars.groupAdapter = new AdapterGroupList();
                    vars.groupListView.setAdapter(vars.groupAdapter);
                    vars.groupContainer.setVisibility(View.VISIBLE);
                } else {
                    vars.groupAdapter.notifyDataSetChanged();
                }
            }
            if (AppApplication.itemGroupPools != null && AppApplication.itemGroupPools.size() == 0) {
                if (!((Activity) vars.context).isFinishing()) {
                    new AlertDialog().showErrorAlertWithIcon(vars.context, vars.context.getString(R.string.alert_button_ok), new AlertDialog.OnAlertClickListener() {
                        @Override
                        public void onAlertClick(Dialog dialog) {
                            dialog.dismiss();
                            ((Activity) vars.context).finish();//關閉目前頁面
                        }
                    }, null, null, "請先新增群組");
                }
            }
        } else {
            new FavoriteUtil(vars.context).fetchFavoriteGroups(groupPoolListener);
        }
    }

    /**
     * Wires the search flow: text changes start searches, a tapped result fills the input as "code
     * name", and taps on group rows toggle their checkState.
     */
    private void bindListeners() {
        vars.stockListView.setOnItemClickListener((parent, view, position, id) -> {
            // The filled text holds a space, so the TextWatcher sees it and hides the list instead
            // of searching again.
            vars.searchInput.setText(vars.matchedStocks.get(position).stockNo + " " +vars.matchedStocks.get(position).stockName);
            vars.stockListView.setVisibility(View.GONE);
            // 點選清單項目後隱藏鍵盤
            vars.searchInput.setFocusable(false); //使EditText触发一次失去焦点事件
            vars.searchInput.setFocusableInTouchMode(true); //使EditText触发一次获得焦点事件
            InputMethodManager imm = (InputMethodManager) vars.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(((Activity) vars.context).getWindow().getDecorView().getWindowToken(), 0);//强制隐藏键盘
            }
            if (vars.groupAdapter != null) {
                vars.groupAdapter.notifyDataSetChanged();
            }
        });
        // Clearing on focus means any chosen "code name" text is wiped when the user returns to
        // the field.
        vars.searchInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                vars.searchInput.setText("");
            }
        });
        vars.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text hides the results. Text that still has a space after trimming is a
                // chosen "code name" entry, so it hides the list rather than searching; for
                // example "2330" searches while "2330 X" does not. Searches use the upper-cased
                // text.
                if ("".equals(s.toString())) {
                    vars.stockListView.setVisibility(View.GONE);
                } else {
                    if (s.toString().trim().contains(" ")) {
                        vars.stockListView.setVisibility(View.GONE);
                    } else {
                        vars.stockListView.setVisibility(View.VISIBLE);
                        searchStocks(s.toString().toUpperCase());
                    }
                }
                // Redrawn on every change so each group row's "已加入" label follows the stock now in
                // the input.
                if (vars.groupAdapter != null) {
                    vars.groupAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Rows with no ViewHolder tag, or whose joined label shows (full or already holding the
        // stock), ignore taps. The position indexes checkStates and itemGroupPools together.
        vars.groupListView.setOnItemClickListener((parent, view, position, id) -> {
            if (view.getTag() == null) return;
            if (((AdapterGroupList.ViewHolder) view.getTag()).joinedLabel.getVisibility() == View.VISIBLE) return;
            if ("T".equals(vars.checkStates[position])) {
                vars.checkStates[position] = "F";
                ((AdapterGroupList.ViewHolder) view.getTag()).checkIcon.setImageResource(0);
            } else {
                vars.checkStates[position] = "T";
                ((AdapterGroupList.ViewHolder) view.getTag()).checkIcon.setImageResource(R.mipmap.btn_check_on);
            }
            // A full pool is unticked again right after the toggle, so it can never stay selected.
            if (AppUtil.isPoolFull( vars.context, AppApplication.itemGroupPools.get(position))) {
                vars.checkStates[position] = "F";
                ((AdapterGroupList.ViewHolder) view.getTag()).checkIcon.setImageResource(0);
            }
        });
    }

    /**
     * 確認新增
     */
    public void confirmAdd(boolean showAlert) {
        // The stock code is the text before the first space, e.g. "2330" from "2330 X". With
        // showAlert false, every failure returns without a message.
        String stockNo = null;
        String[] stockInfo = vars.searchInput.getText().toString().split(" ");
        if (stockInfo.length > 0) {
            stockNo = stockInfo[0];
        }
        if (stockNo == null || stockNo.length() == 0) {
            if(showAlert) {
                new AlertDialog().showErrorAlertWithIcon(vars.context, vars.context.getString(R.string.alert_button_ok), null, null, null,
                        vars.context.getString(R.string.alert_add_stock_name_empty));
            }
            return;
        }
        String finalStockNo1 = stockNo;
        // queryStock answers asynchronously, so the result is handled on the UI thread;
        // finalStockNo1 exists because the lambda needs an effectively final copy.
        AppApplication.stocksLoader.queryStock(vars.context, stockNo, (loader, success) -> ((Activity) vars.context).runOnUiThread(() -> {
            if (!success) {
                if(showAlert) {
                    new AlertDialog().showErrorAlertWithIcon(vars.context, vars.context.getString(R.string.alert_button_ok), null, null, null,
                            "查無此股");
                }
                return;
            }
            // isAdd becomes true if at least one group lacks the stock; when every group already
            // holds it, the screen closes with nothing to add.
            Boolean isAdd = false;
            for (ItemGroupPool pool : AppApplication.itemGroupPools) {
                if (!containsStock(finalStockNo1, pool.stocks)) {
                    isAdd = true;
                }
            }
            if (!isAdd) {
                ((Activity) vars.context).finish();//關閉目前頁面
                return;
            }
            // Arrays.asList gives a view over checkStates so contains("T") can check whether any
            // group is ticked; with no groups loaded the list stays empty.
            List<String> checkStatesList;
            if (vars.checkStates == null) {
                checkStatesList = new ArrayList<>();
            } else {
                checkStatesList = Arrays.asList(vars.checkStates);
            }
            if (vars.checkStates != null && checkStatesList.contains("T")) {
                addStockToGroups();
            } else {
                if(showAlert) {
                    new AlertDialog().showErrorAlertWithIcon(vars.context,
                            vars.context.getString(R.string.alert_button_ok), null, null, null, vars.context.getString(R.string.alert_add_stock_group_empty));
                }
            }
        }));
    }

    /**
     * Builds an ItemStockData holding only the code from the input text and appends it to each
     * ticked group that lacks it, changing AppApplication.itemGroupPools in place before
     * committing the whole list.
     */
    private void addStockToGroups() {
        ItemStockData stock = new ItemStockData();
        stock.stockNo = vars.searchInput.getText().toString().split(" ")[0];
        if (vars.checkStates != null && vars.checkStates.length != 0) {
            for (int i = 0; i < vars.checkStates.length; i++) {
                if ("T".equals(vars.checkStates[i])) {
                    if (!containsStock(stock.stockNo, AppApplication.itemGroupPools.get(i).stocks)) {
                        // Every pool with the same groupId as the ticked one receives the stock,
                        // not just the ticked index.
                        for (int ii = 0; ii < AppApplication.itemGroupPools.size(); ii++) {
                            if (AppApplication.itemGroupPools.get(ii).groupId == AppApplication.itemGroupPools.get(i).groupId) {
                                AppApplication.itemGroupPools.get(ii).stocks.add(stock);
                                // Once a group reaches 35 stocks its tick is cleared and the list
                                // redrawn; e.g. a group at 34 that receives the stock reaches 35
                                // and is unticked.
                                if (AppApplication.itemGroupPools.get(ii).stocks.size() >= 35) {
                                    vars.checkStates[ii] = "F";
                                    ((AdapterGroupList) vars.groupListView.getAdapter()).notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
            }
        }
        // Always commits, even when nothing was added; addResultListener handles the reply.
        favoriteUtil.commitGroupPools(AppApplication.itemGroupPools, addResultListener);
    }

    /**
     * Setting the text fires the TextWatcher, so the given value is searched or, if it has a
     * space, taken as an already chosen entry.
     */
    public void setStockText(String stockInfo) {
        vars.stockInfo = stockInfo;
        vars.searchInput.setText(stockInfo);
    }

    /**
     * Results are filled in only after loadStocks calls back; matchedStocks is replaced then, and
     * only if the key still matches the input text.
     */
    private void searchStocks(String key) {
        // Built before loadStocks is called so the filtering runs only once the stock list is
        // ready, and always on the UI thread.
        StocksLoader.Callbacker callback = () -> ((Activity) vars.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Drops the result if the input changed while loading, e.g. key "23" when the
                // field now reads "233".
                if (!key.equals(vars.searchInput.getText().toString().toUpperCase())) return;
                List<ItemStockData> results = new ArrayList<>();
                if (AppApplication.stockDataList != null) {
                    if (!"".equals(key)) {
                        // A leading digit means a code search by prefix ("23" matches "2330");
                        // otherwise the key must appear in the upper-cased stock name.
                        boolean b = AppUtil.isInteger(key.substring(0, 1));
                        for (int i = 0; i < AppApplication.stockDataList.size(); i++) {
                            if (b) {
                                if (AppApplication.stockDataList.get(i).stockNo.startsWith(key)) {
                                    results.add(AppApplication.stockDataList.get(i));
                                }
                            } else {
                                if (AppApplication.stockDataList.get(i).stockName.toUpperCase().contains(key)) {
                                    results.add(AppApplication.stockDataList.get(i));
                                }
                            }
                        }
                    }
                    // Reassigned before the adapter is notified so getCount and getView read the
                    // new results.
                    vars.matchedStocks = results;
                    if (vars.stockAdapter != null) {
                        vars.stockAdapter.notifyDataSetChanged();
                    }
                    // A single match is taken at once: the input gets "code name", which hides the
                    // list, the input loses focus and the keyboard closes. No match hides the
                    // list; several show it, creating the adapter on first use.
                    if (vars.matchedStocks.size() == 1) {
                        vars.searchInput.setText(vars.matchedStocks.get(0).stockNo + " " + vars.matchedStocks.get(0).stockName);
                        vars.searchInput.setFocusable(false); //使EditText触发一次失去焦点事件
                        vars.searchInput.setFocusableInTouchMode(true); //使EditText触发一次获得焦点事件
                        InputMethodManager imm = (InputMethodManager) vars.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(((Activity) vars.context).getWindow().getDecorView().getWindowToken(), 0);//强制隐藏键盘
                        }
                        vars.stockListView.setVisibility(View.GONE);
                    } else if (vars.matchedStocks.size() == 0) {
                        vars.stockListView.setVisibility(View.GONE);
                    } else {
                        if (vars.stockAdapter == null) {
                            vars.stockAdapter = new AdapterStockList();
                            vars.stockListView.setAdapter(vars.stockAdapter);
                        } else {
                            vars.stockAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
        // The search runs in the callback, so each keystroke queues one filter pass over the
        // loaded stock list.
        AppApplication.stocksLoader.loadStocks(vars.context, callback);
    }

    /**
     * Compares codes with equals, so a null code or list gives false and a match needs exact text.
     */
    public boolean containsStock(String stockNo, List<ItemStockData> poolStocks) {
        if (stockNo == null || poolStocks == null) return false;
        for (int i = 0; i < poolStocks.size(); i++) {
            if (stockNo.equals(poolStocks.get(i).stockNo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows matchedStocks as rows of code and name, built in code rather than inflated.
     */
    class AdapterStockList extends BaseAdapter {
        @Override
        public int getCount() {
            return vars.matchedStocks.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return placeholders; row clicks read matchedStocks by position
            // instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = new RelativeLayout(vars.context);
                AbsListView.LayoutParams item = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                convertView.setPadding(0, Utils.dpToPx(5, vars.context), 0, Utils.dpToPx(5, vars.context));
                convertView.setLayoutParams(item);
                TextView stockNo = new TextView(vars.context);
                stockNo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                stockNo.setTextColor(vars.textColor);
                // The code column is half the stored screen width minus 40dp and right-aligned,
                // e.g. a stored width of 1080 gives 540 px minus 40dp.
                RelativeLayout.LayoutParams stockNoParam = new RelativeLayout.LayoutParams(
                        (int) (vars.preferences.getFloat(SetResolution.screenWidth, 0) / 2f) - Utils.dpToPx(40, vars.context),
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                stockNo.setGravity(Gravity.RIGHT);
                ((RelativeLayout) convertView).addView(stockNo, stockNoParam);
                TextView stockName = new TextView(vars.context);
                stockName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                stockName.setTextColor(vars.textColor);
                RelativeLayout.LayoutParams stockNameParam = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The name spans the row but is padded left by half the width minus 10dp, so it
                // starts just right of the code column.
                stockName.setPadding((int) (vars.preferences.getFloat(SetResolution.screenWidth, 0) / 2f) - Utils.dpToPx(10, vars.context), 0, 0, 0);
                ((RelativeLayout) convertView).addView(stockName, stockNameParam);
            }
            ((TextView) ((RelativeLayout) convertView).getChildAt(0)).setText(vars.matchedStocks.get(position).stockNo);
            ((TextView) ((RelativeLayout) convertView).getChildAt(1)).setText(vars.matchedStocks.get(position).stockName);
            // The text is set by child index, so the code view must be added first and the name
            // view second.
            return convertView;
        }
    }

    /**
     * Shows each group in AppApplication.itemGroupPools with a tick icon or a label; drawing a row
     * can also force its checkState to "F".
     */
    private class AdapterGroupList extends BaseAdapter {
        /**
         * Shared across rows and reassigned on every getView call, so it is valid only within that
         * call.
         */
        private ViewHolder holder;

        class ViewHolder {
            TextView groupName;
            ImageView checkIcon;
            TextView joinedLabel;
        }

        @Override
        public int getCount() {
            return AppApplication.itemGroupPools.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * 追蹤股票組合清單項目
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // New rows are inflated once and keep their ViewHolder as a tag; the group row click
            // listener reads that tag too.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(vars.context, R.layout.adapter_stock_group_add_item, null);
                holder.groupName = convertView.findViewById(R.id.adapter_stock_group_add_txt_groupname);
                holder.checkIcon = convertView.findViewById(R.id.adapter_stock_group_add_img_check);
                holder.joinedLabel= convertView.findViewById(R.id.adapter_stock_group_add_txt_joined);
                holder.groupName.setTextColor(Color.WHITE);
                holder.groupName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                holder.checkIcon.setBackgroundResource(R.mipmap.icon_check_off);
                // The tick shown comes from checkStates below, not from this tag.
                holder.checkIcon.setTag(false);  //先設定全部未點選改由checkStates設定

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Reset on every bind because recycled rows may carry a label from another group.
            holder.joinedLabel.setVisibility(View.GONE);
            holder.checkIcon.setVisibility(View.VISIBLE);
            ItemGroupPool pool = AppApplication.itemGroupPools.get(position);
            holder.groupName.setText(pool.groupName);
            // Reads checkStates by position, so it must be at least as long as itemGroupPools.
            if ("T".equals(vars.checkStates[position])) {
                holder.checkIcon.setImageResource(R.mipmap.btn_check_on);
            } else {
                holder.checkIcon.setImageResource(0);
            }

            // A full group shows "滿載", hides its tick and is forced to "F", so a stale tick cannot
            // reach addStockToGroups.
            if (AppUtil.isPoolFull(vars.context, pool)) {    //檢查是否是已滿的群組
                holder.joinedLabel.setText("滿載");
                holder.joinedLabel.setVisibility(View.VISIBLE);
                holder.checkIcon.setVisibility(View.GONE);
                vars.checkStates[position] = "F";
            }
            String stockNo = null;
            String[] stockInfo = vars.searchInput.getText().toString().split(" ");
            if (stockInfo.length > 0) {
                stockNo = stockInfo[0];
            }
            // Only a chosen "code name" entry (text with a space) marks groups holding that code
            // as "已加入" and unticks them; a partly typed code never does.
            if (vars.searchInput.getText().toString().contains(" ") && containsStock(stockNo, AppApplication.itemGroupPools.get(position).stocks)) {
                holder.joinedLabel.setText("已加入");
                holder.joinedLabel.setVisibility(View.VISIBLE);
                holder.checkIcon.setVisibility(View.GONE);
                vars.checkStates[position] = "F";
            }

            return convertView;
        }
    }
}
