/*
 * Abstract search-filter dialog that lets the user pick a stock and either a preset period (today,
 * this week, this month) or an explicit start and end date, then hands the stock text and two
 * yyyyMMdd dates to onSearch. All wiring happens in updateDateFieldState, called from the
 * constructor. It fills both date fields with today, makes the period row open a single-choice
 * list, and gives both date fields one shared date picker. It also attaches stock suggestions once
 * the shared StocksLoader reports the stock list loaded. The views and periodMode come from
 * AccountsFilterLayout; the search button reads them, puts the two dates in order, closes the
 * dialog and calls onSearch.
 */
package com.talrevex.capitalorder.object.order.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.talrevex.capitalorder.R;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.capitalorder.object.delayListener.DelayClickListener;
import com.talrevex.capitalorder.sample.OrderSample;
import com.talrevex.capitalorder.utils.http.StocksLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public abstract class AccountsFilterDialog extends AccountsFilterLayout {

    Activity activity;
    String[] periodOptions = {"當天", "當週", "當月"};
    /**
     * Index into periodOptions; it survives reopening the list so the current choice is shown
     * checked, and it starts at the first option.
     */
    int selectedPeriod = 0;
    /**
     * Set once the field text equals a known stock number so the text watcher rewrites the text
     * only once; cleared when the field is tapped.
     */
    boolean stockMatched = false;

    /**
     * Dates are shown as yyyy-MM-dd in the fields and converted to yyyyMMdd before they reach
     * onSearch.
     */
    SimpleDateFormat displayDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");

    public AccountsFilterDialog(@NonNull Context context) {
        super(context, R.style.dialogBgStyle);
        // The context must be an Activity; it is later used to reach the input method service.
        this.activity = (Activity) context;
        // Runs after the superclass constructor has inflated the layout, so all view fields are
        // already assigned.
        updateDateFieldState();
    }

    /**
     * Hides the soft keyboard of the focused view with HIDE_NOT_ALWAYS; called after a stock has
     * been chosen.
     */
    private void initViews(){
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(activity).getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    abstract public void onSearch(String stockNo,String startDate,String endDate);

    /**
     * HIDE_IMPLICIT_ONLY hides the keyboard only if the user did not open it explicitly.
     */
    private void hideKeyboardImplicitly() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(activity).getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Private, so it does not replace the layout's method of the same name; the radio listeners
     * there still call the layout's version.
     */
    private void updateDateFieldState() {

        this.startDateText.setText(displayDateFormat.format(new Date()));
        endDateText.setText(displayDateFormat.format(new Date()));

        // A placeholder label; until the user picks, searches still use selectedPeriod's first
        // option.
        periodText.setText("選擇區間");

        ((View) periodText.getParent()).setOnClickListener(new DelayClickListener(1500) {
            @Override
            public void onDelayClick(View v) {
                new AlertDialog.Builder(context)
                        .setSingleChoiceItems(periodOptions, selectedPeriod, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The list closes on the first tap, then the choice is stored and
                                // its label shown.
                                dialog.cancel();
                                selectedPeriod = which;
                                periodText.setText(periodOptions[selectedPeriod]);
                            }
                        }).show();
            }
        });

        // One listener serves both date fields; the clicked view is captured so the picked date
        // goes back into whichever field opened the picker.
        DelayClickListener calendarListener = new DelayClickListener(1500) {
            @Override
            public void onDelayClick(View view) {
                final Calendar c = Calendar.getInstance();
                // The picker opens on today rather than on the date already in the field.
                DatePickerDialog dialog = new DatePickerDialog(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
                                if( view instanceof TextView){
                                    // DatePicker months are zero-based, so 1 is added, and month
                                    // and day are zero-padded so the text parses as yyyy-MM-dd,
                                    // e.g. month index 2, day 7 gives "-03-07".
                                    String sMonth = String.valueOf(monthOfYear + 1);
                                    String sDay = String.valueOf(dayOfMonth);
                                    if (monthOfYear + 1 < 10) sMonth = "0" + sMonth;
                                    if (dayOfMonth < 10) sDay = "0" + sDay;
                                    ((TextView) view) .setText(year + "-" + sMonth + "-" + sDay);
                                }
                            }
                        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        };

        // Suggestions are built from OrderSample.stockList once the shared loader reports it
        // loaded; each entry reads "stockNo stockName".
        StocksLoader stocksLoader = OrderSample.stocksLoader;
        stocksLoader.loadStocks(context, stocksLoader.new StocksCallbacker() {
            @Override
            public void onStocksLoaded() {
                String[] suggestions = new String[OrderSample.stockList.size()];
                for (int i = 0; i < OrderSample.stockList.size(); i++) {
                    ItemStockData tmp = OrderSample.stockList.get(i);
                    suggestions[i] = tmp.stockNo + " " + tmp.stockName;
                }

                // Posted through stockInput so the adapter and listeners are attached on the UI
                // thread.
                stockInput.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, suggestions) {
                            @NonNull
                            @Override
                            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                ((TextView) view.findViewById(android.R.id.text1)).setTextColor(ContextCompat.getColor(context, R.color.dropdown_texts_color));
                                return view;
                            }
                        };
                        stockInput.setAdapter(adapter);
                        stockInput.setFocusable(false);
                        stockInput.setFocusableInTouchMode(true);
                        // Tapping the field clears the text and the matched flag so a new stock
                        // can be entered.
                        stockInput.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stockMatched = false;
                                stockInput.setText("");
                                hideKeyboardImplicitly();
                            }
                        });
                        stockInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            String actualItem = (String) adapterView.getItemAtPosition(i);

                            // Keeps the stock number before the first space of the chosen "stockNo
                            // stockName" entry.
                            String stockNo = actualItem.split(" ")[0];
                            // This setText re-enters the text watcher below with an exact stock
                            // number.
                            stockInput.setText(stockNo);
                            stockInput.setFocusable(false);
                            stockInput.setFocusableInTouchMode(true);

                                initViews();
                            }
                        });
                        stockInput.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                // Nothing
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Looks for a stock whose number equals the text exactly.
                                // stockMatched guards the rewrite because setText re-enters this
                                // watcher; without it the rewrite would repeat on itself.
                                for (ItemStockData tmp : OrderSample.stockList) {
                                    if (tmp.stockNo.equals(s.toString())) {
                                        if (!stockMatched) {
                                            stockMatched = true;
                                            stockInput.setText(tmp.stockNo);
                                            stockInput.setFocusable(false);
                                            stockInput.setFocusableInTouchMode(true);

                                            initViews();
                                        }
                                        break;
                                    }
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Nothing
                            }
                        });
                    }
                });
            }
        });
        startDateText.setOnClickListener(calendarListener);
        endDateText.setOnClickListener(calendarListener);

        searchButton.setOnClickListener(new DelayClickListener(1500) {
            @Override
            public void onDelayClick(View view) {
                // Both dates default to today, so an unknown period label or a failed parse below
                // searches only today.
                String sDate = compactDateFormat.format(new Date());
                String eDate = compactDateFormat.format(new Date());

                try {
                    Calendar c = Calendar.getInstance();
                    if (periodMode)
                    {
                        // Period mode only moves the start date; the end stays today.
                        switch (periodOptions[selectedPeriod]) {
                            case "當天":
                                sDate =  compactDateFormat.format(c.getTime());
                                break;
                            case "當週":
                                // Moves within the current Calendar week. The week is taken to
                                // start on Monday.
                                c.setFirstDayOfWeek(Calendar.MONDAY);
                                // With Monday as the first day, this moves to the current week's
                                // Monday, e.g. on a Sunday it goes back six days rather than
                                // forward one.
                                c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                                sDate = compactDateFormat.format(c.getTime());
                                break;
                            case "當月":
                                // Day 1 of the current month.
                                c.set(Calendar.DATE, 1);
                                sDate =  compactDateFormat.format(c.getTime());
                                break;
                        }
                    }
                    else {
                        // A parse failure jumps to the empty catch; if the start fails both dates
                        // stay today, and if only the end fails the start is kept.
                        sDate = compactDateFormat.format(displayDateFormat.parse(startDateText.getText().toString()));
                        eDate = compactDateFormat.format(displayDateFormat.parse(endDateText.getText().toString()));
                    }

                } catch (Exception e) { }

                try {
                    // Swaps the dates when the start is later, so onSearch receives a start no
                    // later than the end.
                    if (compactDateFormat.parse(sDate).compareTo(compactDateFormat.parse(eDate)) == 1) {
                        String temp = sDate;
                        sDate = eDate;
                        eDate = temp;
                    }
                } catch (Exception e) { }

                // The dialog is closed before onSearch runs, and the trimmed stock text is passed
                // as typed or as picked.
                cancel();
                onSearch(stockInput.getText().toString().trim(), sDate, eDate);
            }
        });
    }
}
