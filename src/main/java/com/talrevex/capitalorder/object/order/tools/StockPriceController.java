/*
 * Shows a four-column grid of order-type buttons and keeps three selections behind it: a price
 * type (現 or 市), an optional invest type (融資, 融券 or 現先賣, or empty for none) and an option type
 * chosen in a dialog. Taps on grid cells set the price or invest type. The first cell opens a
 * single-choice dialog that sets the option type and then forces the other two selections to fit
 * it. After each change the listener is told and the adapter is redrawn, and onBindViewHolder
 * derives every cell's look from the three selections plus the enabled state.
 */
package com.talrevex.capitalorder.object.order.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.object.tabbar.TabBar;
import com.talrevex.capitalorder.utils.base.BaseGridLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;

public class StockPriceController extends TabBar {
    /**
     * Index 0 is a marker cell that opens the option dialog and shows the current option type
     * instead of this text; the span lookup, click handler and binding all match on these exact
     * strings.
     */
    private String[] tabLabels = {"option-array", "現", "市", "融資", "融券", "現先賣"};
    /**
     * optionIndex indexes this array, so it must stay in 0..4; the dialog lists the items in this
     * order.
     */
    private String[] optionTypes = {"整股ROD", "整股IOC", "整股FOK", "盤後", "零股"};
    private String priceType = "現";
    private String investType = "";
    private int optionIndex = 0;
    private OnTypeChangeListener typeListener;

    public StockPriceController(Context context) {
        super(context, false);
        autoFocus = false;
        GridLayoutManager gridLayoutManager = new BaseGridLayoutManager(mContext, 4);
        setLayoutManager(gridLayoutManager);
        // With four columns the spans fill two rows exactly: the option cell (2) plus 現 plus 市
        // make 4, then 融資 plus 融券 plus 現先賣 (2) make 4.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int index) {
                if (("option-array").equals(tabLabels[index])) {
                    return 2;
                } else if(("現先賣").equals(tabLabels[index])) {
                    return 2;
                } else {
                    return 1;
                }
            }
        });
        setDataSource(new ArrayList<>(Arrays.asList(tabLabels)), new OnItemClickListener() {
            @Override
            public void onNTouch(@Nullable TextView currentItem, int position, @Nullable MotionEvent event, int touchType) {
                // 現 and 市 act as a radio pair, while the invest cells toggle: tapping the selected
                // one clears investType and tapping another replaces it, e.g. 融資 selected then 融券
                // tapped gives 融券.
                switch (tabLabels[position]) {
                    case "現":
                    case "市":
                        priceType = tabLabels[position];
                        break;
                    case "融資":
                    case "融券":
                    case "現先賣":
                        if (tabLabels[position].equals(investType)) {
                            investType = "";
                        } else {
                            investType = tabLabels[position];
                        }
                        break;
                    // The dialog's own click handler notifies the listener and redraws after a
                    // choice, so nothing changes yet.
                    case "option-array":
                        showOptionDialog();
                        // Very special case, return now.
                        return;
                }
                if (typeListener != null) {
                    typeListener.onTypeChanged();
                }
                // re-draw self
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }, 0);
    }

    public String getInvestType() {
        return investType;
    }

    public String getOptionType() {
        return optionTypes[optionIndex];
    }

    public String getPriceType() {
        return priceType;
    }

    /**
     * Every property is reset on each bind because cells are recycled. Later steps override
     * earlier ones: base style, then ON or OFF from the selections, then CLOSE from the
     * option-type rules, then CLOSE for the whole grid when disabled.
     */
    @Override
    public void onBindViewHolder(AdapterTab.ViewHolder holder, int position, Object data) {
        // The cast requires each label's layout params to be RecyclerView.LayoutParams; margins
        // and width are changed on that same object.
        ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) holder.label.getLayoutParams();
        layoutParams.setMargins(resizeUtil.scale(5), resizeUtil.scale(5), resizeUtil.scale(5), resizeUtil.scale(5));
        holder.label.setPadding(resizeUtil.scale(3), resizeUtil.scale(5), resizeUtil.scale(3), resizeUtil.scale(5));
        holder.label.setBackgroundResource(R.drawable.controller_btn_off_style);
        holder.label.setTypeface(null, Typeface.BOLD);
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        // The marker cell is always drawn OFF with white text and shows the chosen option type,
        // e.g. 盤後 after that dialog choice.
        if ("option-array".equals(tabLabels[position])) {
            // Option item
            applyStatus(holder.label, OptionStatus.OFF);
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            holder.label.setTextColor(Color.WHITE);
            holder.label.setPadding(resizeUtil.scale(5), resizeUtil.scale(5), resizeUtil.scale(5), resizeUtil.scale(5));
            holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            holder.label.setText(getOptionType());
        } else {
            // A cell is ON when it equals either selection, so at most two cells show ON: one
            // price cell and one invest cell.
            if (tabLabels[position].equals(priceType) || tabLabels[position].equals(investType)) {
                applyStatus(holder.label, OptionStatus.ON);
            } else {
                applyStatus(holder.label, OptionStatus.OFF);
            }
            switch (getOptionType()) {
                // Under 零股 only 市 and 現先賣 stay usable, which matches the dialog moving priceType
                // to 市 and clearing 融資 or 融券 when 零股 is chosen.
                case "零股":
                    switch (tabLabels[position]) {
                        case "融券":
                        case "融資":
                        case "現":
                            applyStatus(holder.label, OptionStatus.CLOSE);
                            break;
                    }
                    break;
                // 盤後 closes 現, 融資 and 融券 (規則一); 現先賣 keeps its ON or OFF.
                case "盤後":
                    switch (tabLabels[position]) {
                        case "融券":
                        case "融資":
                            applyStatus(holder.label, OptionStatus.CLOSE);
                            break;
                        case "現先賣":
                            break;
                        case "現":
                            applyStatus(holder.label, OptionStatus.CLOSE);
                            break;
                    }
                    break;
            }
        }
        if (!isEnabled()) {
            applyStatus(holder.label, OptionStatus.CLOSE);
        }
    }

    /**
     * Redraws so that the enabled check at the end of onBindViewHolder reaches every cell.
     */
    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * No focus styling is applied; a cell's look comes only from applyStatus in onBindViewHolder.
     */
    @Override
    public void takeFocusStyle(TextView currentItem) {

    }

    @Override
    public void nonFocusStyle(TextView currentItem) {

    }

    public void setOnTypeChangeListener(OnTypeChangeListener listener) {
        this.typeListener = listener;
    }

    /**
     * The list opens with optionIndex checked. Choosing an item closes the dialog, stores the
     * index, then adjusts the other selections before notifying.
     */
    public void showOptionDialog() {
        Dialog dialog = new AlertDialog.Builder(mContext)
                .setSingleChoiceItems(optionTypes, optionIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {
                        dialogInterface.cancel();
                        optionIndex = index;
                        // 規則一，選了盤後就不能選融資券
                        if ("盤後".equals(getOptionType())) {
                            investType = "";
                        }
                        // 零股 clears only 融資 or 融券, so a selected 現先賣 survives it, whereas 盤後
                        // empties investType entirely.
                        if ("零股".equals(getOptionType()) && ("融資".equals(investType) || "融券".equals(investType))) {
                            investType = "";
                        }
                        // 規則二 選了零股跟盤後的話價格型態不能選 限價
                        if ("零股".equals(getOptionType()) || "盤後".equals(getOptionType())) {
                            // Both option types close the 現 cell in onBindViewHolder, so priceType
                            // moves to 市 to keep a usable price cell selected.
                            priceType = "市";
                        }
                        // 告訴監聽者價格型態有更動
                        if (typeListener != null) {
                            typeListener.onTypeChanged();
                            // Receives the chosen label (e.g. index 4 gives 零股) after
                            // onTypeChanged; it fires only from this dialog.
                            typeListener.onOptionChosen(optionTypes[index]);
                        }
                        // re-draw self
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }).create();
        dialog.show();
    }

    public boolean isMarketPriceType() {
        return "市".equals(priceType);
    }

    public boolean isCurrentPriceType() {
        return "現".equals(priceType);
    }

    public String getOptionTypeAt(int idx) {
        return optionTypes[idx];
    }

    /**
     * CLOSE disables the view and dims it to half alpha. ON and OFF both re-enable it, so a cell
     * closed on one bind becomes usable again on the next once no rule closes it.
     */
    private void applyStatus(TextView textView, OptionStatus status) {
        switch (status) {
            case ON:
                textView.setEnabled(true);
                textView.setAlpha(1f);
                textView.setTextColor(Color.WHITE);
                textView.setBackgroundResource(R.drawable.controller_btn_on_style);
                break;
            case CLOSE:
                textView.setEnabled(false);
                textView.setAlpha(0.5f);
                textView.setTextColor(ContextCompat.getColor(mContext, R.color.controller_btn_color));
                textView.setBackgroundResource(R.drawable.controller_btn_off_style);
                break;
            case OFF:
                textView.setEnabled(true);
                textView.setAlpha(1f);
                textView.setTextColor(ContextCompat.getColor(mContext, R.color.controller_btn_color));
                textView.setBackgroundResource(R.drawable.controller_btn_off_style);
                break;
        }
    }

    /**
     * onTypeChanged fires after any cell tap other than the option cell and after each dialog
     * choice; the getters already return the new values by then.
     */
    public interface OnTypeChangeListener {
        void onTypeChanged();

        void onOptionChosen(String optionType);
    }

    private enum OptionStatus {
        CLOSE, OFF, ON,
    }

}
