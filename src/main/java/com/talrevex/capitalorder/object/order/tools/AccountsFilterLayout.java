/*
 * Builds the filter dialog's view from a layout resource and exposes its widgets as package fields
 * for AccountsFilterDialog, which adds the search behavior. Two radio buttons switch periodMode
 * between a preset period and an explicit date range. updateDateFieldState then enables and fades
 * the matching controls, so only one input group is usable at a time. Taps outside the inner panel
 * cancel the dialog.
 */
package com.talrevex.capitalorder.object.order.tools;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.utils.base.BaseDialog;

class AccountsFilterLayout extends BaseDialog {

    RadioButton radioPeriod;
    RadioButton radioRange;
    AutoCompleteTextView stockInput;
    TextView periodText;
    TextView startDateText;
    TextView endDateText;
    TextView searchButton;
    /**
     * True selects the preset period, false the start and end dates; it starts true to match
     * radioPeriod being checked at creation.
     */
    boolean periodMode = true;

    public AccountsFilterLayout(@NonNull Context context, int styleId) {
        super(context, styleId);
        initViews();
    }

    private void initViews(){

        RelativeLayout view = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.alert_accounts_filter_view, null);

        stockInput = view.findViewById(R.id.account_filter_layout_txt_stock_no);
        radioPeriod = view.findViewById(R.id.account_filter_layout_btn_radio1);
        radioRange = view.findViewById(R.id.account_filter_layout_btn_radio2);
        periodText = view.findViewById(R.id.account_filter_layout_txt_radio1);
        startDateText = view.findViewById(R.id.account_filter_layout_txt_start);
        endDateText = view.findViewById(R.id.account_filter_layout_txt_end);
        searchButton = view.findViewById(R.id.account_filter_layout_btn_search);
        LinearLayout searchLayout = view.findViewById(R.id.account_search_ll);
        LinearLayout filterLayout = view.findViewById(R.id.account_filter_layout_main_layout);

        // The empty listener consumes taps on the inner panel so they do not reach the root, whose
        // listener cancels the dialog.
        filterLayout.setOnClickListener(view1 -> { });
        view.setOnClickListener(view1 -> cancel());

        // Checked before the listeners are attached, so no callback fires and the field state is
        // applied directly below.
        radioPeriod.toggle();
        updateDateFieldState();

        stockInput.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        // Suggestions appear after a single typed character.
        stockInput.setThreshold(1);
        // The dropdown spans the screen width reported by resizeUtil.
        stockInput.setDropDownWidth((int) this.resizeUtil.getScreenWidth());
        stockInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        stockInput.setTextColor(ContextCompat.getColor(context,R.color.dropdown_text_color));
        stockInput.setDropDownBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.dropdown_bg_color)));
        stockInput.setMaxLines(1);

        searchButton.setBackgroundColor(ContextCompat.getColor(context, R.color.alert_confirm_bg));

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchLayout.getLayoutParams();
        params.setMargins(
                resizeUtil.resize(10),
                resizeUtil.resize(10),
                resizeUtil.resize(10),
                resizeUtil.resize(10)
        );
        searchLayout.setLayoutParams(params);

        radioPeriod.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // A listener changes periodMode only when its button becomes checked; an unchecking
            // callback just refreshes the fields with the current mode.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    periodMode = true;
                updateDateFieldState();
            }
        });
        radioRange.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    periodMode = false;
                updateDateFieldState();
            }
        });


        dialog.setContentView(view);
    }

    /**
     * Period mode leaves the period row enabled at full opacity and the date fields disabled at
     * 0.15 alpha; range mode reverses both.
     */
    private void updateDateFieldState() {
        ((View) periodText.getParent()).setEnabled(periodMode);
        startDateText.setEnabled(!periodMode);
        endDateText.setEnabled(!periodMode);
        ((View) periodText.getParent()).setAlpha(periodMode ? 1 : 0.15f);
        startDateText.setAlpha(periodMode ? 0.15f : 1);
        endDateText.setAlpha(periodMode ? 0.15f : 1);
    }
}
