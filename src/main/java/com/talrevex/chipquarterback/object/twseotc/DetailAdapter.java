/*
 * Shows intraday trade ticks as rows in a fast-scroll list, one horizontal row of equal-width text
 * cells per DetailItem. The constructor stores the caller's list by reference, so the owner
 * changes that list and then notifies the adapter. Each ViewHolder builds columnCount white,
 * centred cells. onBindViewHolder formats time, price, total amount and trade value into cells 0
 * to 3, so columnCount must be at least four. getSectionName supplies the fast-scroll bubble text
 * from the raw time string.
 */
package com.talrevex.chipquarterback.object.twseotc;

import static android.util.TypedValue.COMPLEX_UNIT_SP;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.object.Socket.TextLiveView;
import com.talrevex.chipquarterback.utils.base.BaseViewHolder;
import com.project.util.Utils;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

public class DetailAdapter extends RecyclerView.Adapter<DetailAdapter.ViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * Inner class, so it reads the adapter's columnCount and context while building its cells.
     */
    class ViewHolder extends BaseViewHolder {

        LinearLayout itemLayout;

        ViewHolder(View itemView) {
            super(itemView);
            itemLayout = (LinearLayout) itemView;

            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            itemLayout.setOrientation(LinearLayout.HORIZONTAL);
            itemLayout.setLayoutParams(layoutParams);

            // Every cell gets weight 1 and MATCH_PARENT width, so the row's width is split evenly
            // across columnCount cells.
            for (int i = 0; i < columnCount; i++) {
                TextLiveView textView = new TextLiveView(context);
                LinearLayout.LayoutParams llpText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llpText.weight = 1;

                textView.setPadding(0
                        , Utils.dpToPx(5, context)
                        , 0
                        , Utils.dpToPx(5, context)
                );
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(COMPLEX_UNIT_SP,15);

                itemLayout.addView(textView, llpText);
            }
        }
    }

    private Context context;

    private int columnCount;

    private List<DetailItem> items;

    public DetailAdapter(Context context, int columnCount, List<DetailItem> items) {
        this.context = context;
        this.columnCount = columnCount;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        // Shows the unformatted time field, not the HH:MM:SS text that the row displays.
        return String.format("%s", items.get(position).time);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(new LinearLayout(context));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DetailItem item = this.items.get(position);

        // Characters 8 to 13 of time are read as hour, minute and second, so time needs at least
        // 14 characters; a time whose characters 8 to 13 are "093015" shows "09:30:15".
        String time = String.format("%s:%s:%s"
                , item.time.substring(8, 10)
                , item.time.substring(10, 12)
                , item.time.substring(12, 14)
        ); // 交易時間

        // Any tick later than 13:30 shows as the close, e.g. characters 8 to 11 "1335" give 1335 >
        // 1330, so the cell reads "13:30:00".
        if (Integer.parseInt(item.time.substring(8, 12)) > 1330) {
            time = "13:30:00";
        }

        // Grouped thousands and at most two decimals, rounded half up, e.g. 1234.567 becomes
        // "1,234.57".
        DecimalFormat df = new DecimalFormat(",##0.##");
        df.setRoundingMode(RoundingMode.HALF_UP);
        String amount;
        // Amounts above 10000 are shown in units of 100,000,000 with 億 appended, e.g. 250000000
        // becomes "2.5億"; a zero amount shows "-", and anything else is shown unscaled.
        if (item.totalAmount.compareTo(BigDecimal.valueOf(10000)) > 0) {
            amount = df.format(item.totalAmount.divide(BigDecimal.valueOf(100000000))) + "億"; // 總用量
        } else {
            amount = item.totalAmount.compareTo(BigDecimal.ZERO) != 0 ? df.format(item.totalAmount) : "-";
        }
        // tradeValue is parsed as a float and scaled by 100,000,000; the 億 suffix is added when
        // the cell is set.
        String tradeVal = df.format(Float.parseFloat(item.tradeValue) / 100000000); // 成交值

        int priceColor;
        if (Float.parseFloat(item.closePrice) < Float.parseFloat(item.referencePrice)) {
            priceColor = context.getResources().getColor(R.color.green3);
        } else {
            priceColor = context.getResources().getColor(R.color.red7);
        }
        // The equality check runs after the numeric comparison, so an unchanged price overrides
        // the red or green choice with white; it compares the text, not the parsed values.
        if (item.closePrice.equals(item.referencePrice)) {
            priceColor = context.getResources().getColor(R.color.white);
        }

        ((TextLiveView) holder.itemLayout.getChildAt(0)).setText(time);
        ((TextLiveView) holder.itemLayout.getChildAt(1)).setText(item.closePrice);
        ((TextLiveView) holder.itemLayout.getChildAt(1)).setTextColor(priceColor);
        ((TextLiveView) holder.itemLayout.getChildAt(2)).setText(amount);
        ((TextLiveView) holder.itemLayout.getChildAt(3)).setText(String.format("%s億", tradeVal));
    }
}
