/*
 * Shows a time-and-sales list in which each row is a horizontal LinearLayout of equal-weight text
 * cells built in code and filled from a VolumeTimeItem. Cells 0 to 4 hold time, bid, ask, latest
 * price and volume, so columnCount must be at least 5 for binding to find every child. Bid, ask
 * and latest are coloured against the item's reference price, and the volume cell by comparing the
 * latest price with the bid. The list passed in is kept by reference, so changes to it, including
 * clearItems, are shared with the caller.
 */
package com.talrevex.chipquarterback.object.stock.volprice;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.object.Socket.TextLiveView;
import com.talrevex.chipquarterback.utils.base.BaseViewHolder;
import com.project.util.Utils;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class VolumeTimeAdapter extends RecyclerView.Adapter<VolumeTimeAdapter.ViewHolder> implements FastScrollRecyclerView.SectionedAdapter {
    private Context context;
    private int columnCount;
    private List<VolumeTimeItem> items = new ArrayList<>();

    public VolumeTimeAdapter(Context context, int columnCount, List<VolumeTimeItem> items) {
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
        // The fast-scroll bar shows this text, the row's time, while it is being dragged.
        return String.format("%s", items.get(position).getTime());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each holder gets a new LinearLayout, and the ViewHolder constructor adds its cells.
        return new ViewHolder(new LinearLayout(context));
    }

    /**
     * Empties the list given to the constructor; the adapter sends no notification, so the caller
     * refreshes the view.
     */
    public void clearItems() {
        this.items.clear();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        VolumeTimeItem volumeTimeItem = items.get(position);

        ((TextLiveView) holder.row.getChildAt(0)).setText(volumeTimeItem.getTime());
        // Both zero spellings show 市價 in place of the number; the ask cell follows the same rule
        // below.
        if ("0.00".equals(volumeTimeItem.getBidPrice()) || "0.0".equals(volumeTimeItem.getBidPrice())) {
            ((TextLiveView) holder.row.getChildAt(1)).setText("市價");
        } else {
            ((TextLiveView) holder.row.getChildAt(1)).setText(volumeTimeItem.getBidPrice());
        }

        if ("0.00".equals(volumeTimeItem.getAskPrice()) || "0.0".equals(volumeTimeItem.getAskPrice())) {
            ((TextLiveView) holder.row.getChildAt(2)).setText("市價");
        } else {
            ((TextLiveView) holder.row.getChildAt(2)).setText(volumeTimeItem.getAskPrice());
        }
        ((TextLiveView) holder.row.getChildAt(3)).setText(volumeTimeItem.getLatestPrice());
        ((TextLiveView) holder.row.getChildAt(4)).setText(String.valueOf(volumeTimeItem.getVolume()));

        // bp and ap stay 0 when their text is "--", and "0.00" also parses to 0, so a missing side
        // and a zero price are handled the same way in the colour rules below.
        float bp = 0;
        float ap = 0;
        float refPrice;
        float latestPrice = Float.valueOf(volumeTimeItem.getLatestPrice());

        if ("--".equals(volumeTimeItem.getBidPrice())) {
            if (!"--".equals(volumeTimeItem.getAskPrice())) {
                ap = Float.valueOf(volumeTimeItem.getAskPrice());
            }
        } else {
            if (!"--".equals(volumeTimeItem.getAskPrice())) {
                bp = Float.valueOf(volumeTimeItem.getBidPrice());
                ap = Float.valueOf(volumeTimeItem.getAskPrice());
            } else {
                bp = Float.valueOf(volumeTimeItem.getBidPrice());
            }
        }
        // A reference that does not parse falls back to 0; with a reference of 0, any positive
        // bid, ask or latest price is coloured red.
        try {
            refPrice = Float.valueOf(volumeTimeItem.getReferencePrice());
        } catch (Exception e) {
            e.printStackTrace();
            refPrice = 0; // "--"
        }


        // 委買
        if (bp == refPrice) {
            ((TextLiveView) holder.row.getChildAt(1)).setTextColor(ContextCompat.getColor(context, R.color.white));
        } else if (bp < refPrice) {
            // A bid below the reference stays white instead of green only when it is exactly 0,
            // that is missing or shown as 市價.
            if (bp == 0) {
                ((TextLiveView) holder.row.getChildAt(1)).setTextColor(ContextCompat.getColor(context, R.color.white));
            } else {
                ((TextLiveView) holder.row.getChildAt(1)).setTextColor(ContextCompat.getColor(context, R.color.line_green));
            }
        } else {
            ((TextLiveView) holder.row.getChildAt(1)).setTextColor(ContextCompat.getColor(context, R.color.red));
        }

        // 委賣
        if (ap == refPrice) {
            ((TextLiveView) holder.row.getChildAt(2)).setTextColor(ContextCompat.getColor(context, R.color.white));
        } else if (ap < refPrice) {
            // The ask follows the same rule, so an ask of 0 stays white.
            if (ap == 0) {
                ((TextLiveView) holder.row.getChildAt(2)).setTextColor(ContextCompat.getColor(context, R.color.white));
            } else {
                ((TextLiveView) holder.row.getChildAt(2)).setTextColor(ContextCompat.getColor(context, R.color.line_green));
            }
        } else {
            ((TextLiveView) holder.row.getChildAt(2)).setTextColor(ContextCompat.getColor(context, R.color.red));
        }

        // 成交
        if (latestPrice == refPrice) {
            ((TextLiveView) holder.row.getChildAt(3)).setTextColor(ContextCompat.getColor(context, R.color.white));
        } else if (latestPrice < refPrice) {
            ((TextLiveView) holder.row.getChildAt(3)).setTextColor(ContextCompat.getColor(context, R.color.line_green));
        } else {
            ((TextLiveView) holder.row.getChildAt(3)).setTextColor(ContextCompat.getColor(context, R.color.red));
        }

        // 內外盤
        if (latestPrice <= bp) {
            // A trade at or below the bid colours the volume green, or red when the ask is 0; a
            // trade above the bid is red. With bid 10.0 and ask 10.5, a latest price of 10.0 gives
            // green and 10.5 gives red.
            if (ap == 0) {
                ((TextLiveView) holder.row.getChildAt(4)).setTextColor(ContextCompat.getColor(context, R.color.red));
            } else {
                ((TextLiveView) holder.row.getChildAt(4)).setTextColor(ContextCompat.getColor(context, R.color.line_green));
            }
        } else {
            ((TextLiveView) holder.row.getChildAt(4)).setTextColor(ContextCompat.getColor(context, R.color.red));
        }
    }

    /**
     * Builds the row's cells once per holder; onBindViewHolder only changes their text and
     * colours.
     */
    class ViewHolder extends BaseViewHolder {

        LinearLayout row;

        ViewHolder(View itemView) {
            super(itemView);

            row = (LinearLayout) itemView;
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(params);
            // Adds columnCount cells with weight 1 each, so the row is split evenly. Each cell has
            // 10dp of padding above and below, centred 15sp text, and white as the colour until
            // binding sets its own.
            for (int i = 0; i < columnCount; i++) {
                TextLiveView textView = new TextLiveView(context);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textParams.weight = 1;
                textView.setPadding(0, Utils.dpToPx(10f, context), 0, Utils.dpToPx(10f, context));
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                row.addView(textView, textParams);

            }
        }
    }
}
