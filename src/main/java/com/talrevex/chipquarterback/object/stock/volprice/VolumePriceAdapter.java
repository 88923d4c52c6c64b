/*
 * Shows a price-volume table with one row per traded price, giving its volume, its share of the
 * total volume and a bar scaled against the largest share. Callers work in order: loadVolumes
 * builds the rows, sorts them and sums totalVolume; setOpenPrice and setReferencePrice store the
 * prices as strings; then markCurrentPrice sets labels, price colours and percentages and records
 * maxPercent, which onBindViewHolder reads. The adapter sends no change notifications itself, so
 * the caller refreshes the list after these calls.
 */
package com.talrevex.chipquarterback.object.stock.volprice;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.common.internal.ImmutableMap;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.utils.base.BaseViewHolder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 價量表 Adapter
 */
public class VolumePriceAdapter extends RecyclerView.Adapter<VolumePriceAdapter.ViewHolder> {

    private Context context;

    private List<VolumePriceItem> items;
    private String openPrice = "";
    private String referencePrice = "";
    /**
     * Sum of every volume from the last loadVolumes, and the divisor for each row's percent.
     */
    private int totalVolume;
    /**
     * Largest row percent found by markCurrentPrice, so the busiest price gets the full bar.
     */
    private float maxPercent;
    private int redColor;
    private int yellowColor;
    /**
     * Groups thousands with the locale's grouping separator, e.g. 1234567 shows as 1,234,567.
     */
    private DecimalFormat volumeFormat = new DecimalFormat(",###");


    public VolumePriceAdapter(Context context) {
        this.items = new ArrayList<>();
        this.context = context;
        this.redColor = this.context.getResources().getColor(R.color.red7);
        this.yellowColor = this.context.getResources().getColor(R.color.yellow6);
    }


    /***
     * 載入 map : key 成交價ex:5.00, value 成交量
     */
    public void loadVolumes(Map<Float, Integer> map) {
        // A null map only empties the table; otherwise the old rows and total are dropped before
        // the rebuild.
        if (map != null) {
            this.items.clear();
            totalVolume = 0;
            try {
                Map<Float, Integer> buildMap = ImmutableMap.copyOf(map);
                // Each key becomes one row, and the price text comes from String.valueOf on the
                // float, so a key of 5.0f shows as "5.0", not "5.00".
                for (Float key : buildMap.keySet()) {
                    int value = buildMap.get(key);
                    VolumePriceItem volumePriceItem = new VolumePriceItem();
                    volumePriceItem.setPrice(String.valueOf(key));
                    volumePriceItem.setVolume(String.valueOf(value));
                    this.items.add(volumePriceItem);
                    // 累計成交量
                    this.totalVolume += value;
                }

                // Sorts by price from high to low by parsing the strings back to Float, so prices
                // 5.1, 4.9, 5.0 end up as 5.1, 5.0, 4.9, with the highest in row 0 and the lowest
                // last.
                Collections.sort(items, (v1, v2) -> Float.valueOf(v2.getPrice()).compareTo(Float.valueOf(v1.getPrice())));

                // When there is a single price, the same row gets both labels and the later 低
                // wins.
                if (!this.items.isEmpty()) {
                    this.items.get(0).setLabel("高");
                    this.items.get(0).setLabelColor(redColor);
                    this.items.get(items.size() - 1).setLabel("低");
                    this.items.get(items.size() - 1).setLabelColor(Color.GREEN);
                }

            } catch (ConcurrentModificationException e) {

            }
        } else {
            this.items.clear();
            this.totalVolume = 0;

        }
    }

    public void setOpenPrice(String openPrice) {
        this.openPrice = openPrice;
    }

    public void setReferencePrice(String referencePrice) {
        this.referencePrice = referencePrice;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_price_content, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Run after loadVolumes and both setters, because every row is compared with openPrice,
     * referencePrice and pricingDate. A price string that does not parse stops the loop; rows
     * already done keep their marks.
     */
    public void markCurrentPrice(String pricingDate) {

        // Reset so the maximum is found again over the current rows only.
        maxPercent = 0;

        try {
            for (VolumePriceItem item : this.items) {

                // 是否為開盤價
                if (Float.parseFloat(item.getPrice()) == Float.parseFloat(this.openPrice)
                        && !"高".equals(item.getLabel())
                        && !"低".equals(item.getLabel())) {
                    // The open label never replaces the 高 or 低 set in loadVolumes.
                    item.setLabel("開");
                    item.setLabelColor(Color.WHITE);
                }

                // 依參考價決定價格顏色
                if (Float.valueOf(item.getPrice()) < Float.valueOf(this.referencePrice)) {
                    item.setPriceColor(Color.GREEN);
                } else if (Float.valueOf(item.getPrice()) > Float.valueOf(this.referencePrice)) {
                    item.setPriceColor(this.redColor);
                } else {
                    item.setPriceColor(Color.WHITE);
                }

                // 是否為現價
                if (Float.parseFloat(item.getPrice()) == Float.parseFloat(pricingDate)) {
                    // This check has no label guard and comes after the open check, so 現 replaces
                    // 開, 高 or 低 on that row.
                    item.setLabel("現");
                    item.setLabelColor(this.yellowColor);
                }

                // Share of the total in percent: 250 out of a total of 1000 gives 25.0.
                float percent = (Integer.parseInt(item.getVolume()) * 100f) / this.totalVolume;
                item.setPercent(percent);

                if (maxPercent < percent) {
                    maxPercent = percent;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        VolumePriceItem volumePriceItem = this.items.get(position);

        holder.labelView.setText(volumePriceItem.getLabel());
        holder.priceView.setText(volumePriceItem.getPrice());
        // The volume is kept as a string and is parsed back here only so it can be formatted.
        int volume = Integer.parseInt(volumePriceItem.getVolume());
        holder.volumeView.setText(this.volumeFormat.format(volume));
        // Shows two decimals, so 25.0 is shown as 25.00%.
        holder.percentView.setText(String.format(Locale.getDefault(), "%.2f%%", volumePriceItem.getPercent()));

        holder.labelView.setTextColor(volumePriceItem.getLabelColor());
        holder.priceView.setTextColor(volumePriceItem.getPriceColor());
        // Progress is the row's percent relative to maxPercent, times 100 and truncated, and a 0
        // is raised to 1. For example, 12.5 against a max of 25 gives 50, while 0.1 against 25
        // gives 0.4, which truncates to 0 and is shown as 1.
        int percent = (int) ((volumePriceItem.getPercent() * 100) / this.maxPercent) == 0 ? 1 : (int) ((volumePriceItem.getPercent()*100) / this.maxPercent);
        holder.progressBar.setProgress(percent);
    }

    /**
     * Holds the five views of one view_price_content row: left_txt shows the label and perView
     * shows the bar.
     */
    class ViewHolder extends BaseViewHolder {

        TextView priceView;
        TextView volumeView;
        TextView percentView;
        TextView labelView;
        ProgressBar progressBar;

        ViewHolder(View itemView) {
            super(itemView);
            priceView = (TextView) itemView.findViewById(R.id.price);
            volumeView = (TextView) itemView.findViewById(R.id.volume);
            percentView = (TextView) itemView.findViewById(R.id.per);
            labelView = (TextView) itemView.findViewById(R.id.left_txt);
            progressBar = (ProgressBar) itemView.findViewById(R.id.perView);
        }
    }
}
