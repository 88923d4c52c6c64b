/*
 * Hosts the watchlist view and a stock search dialog opened from the title bar's search button.
 * Typing in the dialog runs searchStock, which loads the stock list and filters it by number
 * prefix or name; matches go into the shared stockList that AdapterSpinner displays, and picking
 * one or getting a single match writes "number name" into the edit. Confirming text in that form
 * queries the number and, on success, opens ActivityStockInfo with "name number". The dialog and
 * its list are built on the first search click and reused afterwards; lifecycle hooks pass pause,
 * resume and destroy on to FavouriteView and MonitorUtil.
 */
package com.talrevex.chipquarterback.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.activity.ActivityStockInfo;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.chipquarterback.object.Favourite.FavouriteView;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.object.title.TitleView;
import com.talrevex.chipquarterback.utils.FridgeUtil;
import com.talrevex.chipquarterback.utils.MonitorUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.project.util.AlertDialog;
import com.project.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class FragmentFavourite extends Fragment {

    private Context context;
    private EditText searchEdit;
    private AlertDialog alertDialog;
    private AdapterSpinner adapter;
    private ListView resultList;
    private FavouriteView favouriteView;
    private List<ItemStockData> stockList = new ArrayList<>();

    /**
     * Runs on every change, including setText calls made by this fragment, which is how a
     * filled-in "number name" hides the list again.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // s-輸入的文字
            if ("".equals(s.toString())) {
                // 輸入為空
                resultList.setVisibility(View.GONE);
            } else {
                // An inner space marks text already in "number name" form, so no new search runs;
                // leading and trailing spaces are ignored by trim.
                if (s.toString().trim().contains(" ")) {
                    resultList.setVisibility(View.GONE);
                } else {
                    resultList.setVisibility(View.VISIBLE);
                    // Uppercased so name matching ignores letter case; searchStock uppercases each
                    // stock name the same way.
                    searchStock(s.toString().toUpperCase());
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    public static Fragment newInstance() {
        return new FragmentFavourite();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_favourite, container, false);
        v.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TitleView titleView = (TitleView) v.findViewById(R.id.favourite_title_view);
        favouriteView = (FavouriteView) v.findViewById(R.id.favourite_favourite_view);
        alertDialog = new AlertDialog();

        titleView.setTitle("自選");
        titleView.setEdit(favouriteView);
        titleView.setBackBtnBackground(0);
        titleView.setbackListener(null);

        titleView.setSearchListener(new DelayClickListener(1500) {
            @Override
            public void onDelayedClick(View v) {

                // Clears the last search's suggestions before the dialog opens again.
                stockList.clear();

                // resultList stays null only until the first dialog is built; later clicks reopen
                // that same dialog.
                if (resultList == null) {

                    resultList = alertDialog.showEditListAlert(context, "查詢", (dialog, s) -> {


                        // Only text in "number name" form proceeds; otherwise the confirm does
                        // nothing here. Example: "1234 ABC" splits into "1234" and "ABC".
                        if (s.trim().contains(" ")) {
                            String[] textStr = s.split(" ");

                            // Queries by the number part alone; the result is handled on the UI
                            // thread because it starts an activity or shows a dialog.
                            AppApplication.stocksLoader.queryStock(context, textStr[0], (message, flag) -> {
                                // 成功table收到資料時要做的事
                                ((Activity) context).runOnUiThread(() -> {

                                    if (flag) {
                                        FridgeUtil fridgeUtil = new FridgeUtil(context);
                                        fridgeUtil.sendEvent("click", "optionalBatterySearch", "個股查詢", textStr[1] + " " + textStr[0]);

                                        Intent it = new Intent(context, ActivityStockInfo.class);
                                        // Order is reversed to "name number", e.g. "ABC 1234".
                                        it.putExtra("page_data", textStr[1] + " " + textStr[0]);    //帶入的資料
                                        context.startActivity(it);
                                    } else {
                                        AlertDialog alertDialog = new AlertDialog();
                                        alertDialog.showErrorAlertWithIcon(context,
                                                context.getString(R.string.alert_button_ok),
                                                null,
                                                null,
                                                null,
                                                "查無此股");
                                    }
                                });
                            });

                        }

                    }, context.getString(R.string.alert_button_cancel), null, textWatcher, "查詢個股", "請輸入股票名稱", "");
                } else {
                    // Clearing the text fires the watcher's empty branch, which hides the old
                    // suggestion list.
                    searchEdit.setText("");
                    alertDialog.getDialog().show();
                }

                if (alertDialog != null) {

                    // Looked up on every click so searchEdit and the item listener are bound even
                    // on the first, freshly built dialog.
                    searchEdit = (EditText) alertDialog.getDialog().findViewById(R.id.edit_alart_editview);

                    resultList.setOnItemClickListener((parent, view, position, id) -> {
                        // Reads stockList directly by position, since AdapterSpinner.getItem
                        // returns null; one space separates number and name so the confirm split
                        // works.
                        searchEdit.setText(stockList.get(position).stockNo + " " + stockList.get(position).stockName);
                        resultList.setVisibility(View.GONE);
                        // Turning focusable off drops focus from the edit, and setting focusable
                        // in touch mode lets a tap focus it again.
                        searchEdit.setFocusable(false);
                        searchEdit.setFocusableInTouchMode(true);

                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(alertDialog.getDialog().getWindow().getDecorView().getWindowToken(), 0);
                        }
                    });

                }
            }
        }, 9);

        // Logs a page event each time the view is created.
        FridgeUtil fridgeUtil = new FridgeUtil(context);
        fridgeUtil.sendEvent("page", "optionalFootball", "橄欖球自選頁", "");


        // The adapter holds the same stockList instance, so clear and addAll show up after
        // notifyDataSetChanged.
        adapter = new AdapterSpinner(stockList);


        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        favouriteView.refreshFilter();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume: resources and MonitorUtil are released here and restored there.
        favouriteView.releaseResources();
        MonitorUtil.reset(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        MonitorUtil.show(context);
        favouriteView.onResume();
    }

    /**
     * Clears stockList, then waits for loadStocks before filtering on the UI thread; context must
     * be an Activity for the cast.
     */
    private void searchStock(String text) {

        stockList.clear();
        AppApplication.stocksLoader.loadStocks(context, () ->  ((Activity) context).runOnUiThread(() -> {

            List<ItemStockData> searchList = new ArrayList<>();
            // With no stock data nothing below runs, so the list keeps the visibility the watcher
            // gave it.
            if (AppApplication.stockDataList != null) {

                if (!"".equals(text)) {
                    String needle = text;
                    String first = text.substring(0, 1);
                    // 開頭為數字時比對股號，否則比對股名
                    boolean isNumber = AppUtil.isInteger(first);
                    // When AppUtil.isInteger accepts the first character, stockNo must start with
                    // the text, otherwise the name must contain it; e.g. "23" matches "2301" but
                    // not "1234", and "AB" matches a name "xab".
                    for (int i = 0; i < AppApplication.stockDataList.size(); i++) {
                        if (isNumber) {
                            if (AppApplication.stockDataList.get(i).stockNo.startsWith(needle)) {
                                searchList.add(AppApplication.stockDataList.get(i));
                            }
                        } else {
                            if (AppApplication.stockDataList.get(i).stockName.toUpperCase().contains(needle)) {
                                searchList.add(AppApplication.stockDataList.get(i));
                            }
                        }
                    }
                }

                // A single match is written straight into the edit; that setText re-fires the
                // watcher, whose space check hides the list without searching again.
                if (searchList.size() == 1) {
                    try {
                        searchEdit.setText(searchList.get(0).stockNo + " " + searchList.get(0).stockName);
                    } catch (Exception e) {
                    }
                    searchEdit.setFocusable(false);
                    searchEdit.setFocusableInTouchMode(true);
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(alertDialog.getDialog().getWindow().getDecorView().getWindowToken(), 0);
                    }
                    resultList.setVisibility(View.GONE);
                } else if (searchList.size() == 0) {
                    resultList.setVisibility(View.GONE);
                } else {

                    // Two or more matches are shown as suggestions.
                    resultList.setVisibility(View.VISIBLE);

                    stockList.addAll(searchList);
                    resultList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }
        }));
    }

    /**
     * Suggestion rows built as plain TextViews over the shared stockList; the click handler reads
     * stockList itself rather than getItem.
     */
    private class AdapterSpinner extends BaseAdapter {

        private List<ItemStockData> items;

        public AdapterSpinner(List<ItemStockData> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new TextView is styled only when no recycled row is passed in; recycled rows keep
            // that styling.
            if (convertView == null) {
                TextView textView = new TextView(context);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                textView.setPadding(Utils.dpToPx(10, context), Utils.dpToPx(10, context), Utils.dpToPx(10, context), Utils.dpToPx(10, context));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                textView.setTextColor(Color.WHITE);
                textView.setGravity(Gravity.CENTER);
                convertView = textView;
                convertView.setLayoutParams(lp);
            }

            // Rows show four spaces between number and name, unlike the single space written into
            // the edit.
            try {
                ItemStockData model = items.get(position);
                ((TextView) convertView).setText(model.stockNo + "    " + model.stockName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }
}
