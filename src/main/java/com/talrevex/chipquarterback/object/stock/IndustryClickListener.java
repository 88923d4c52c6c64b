/*
 * Opens the industry list of one stock when clicked, taking the context from the StockInfoView it
 * was built with.
 */
package com.talrevex.chipquarterback.object.stock;

import android.content.Intent;
import android.view.View;

import com.talrevex.chipquarterback.activity.ActivityIndustryList;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;

class IndustryClickListener extends DelayClickListener {
        final StockInfoView stockInfoView;
        final ItemStockData stockData;

        IndustryClickListener(StockInfoView stockInfoView, int delay, ItemStockData itemStockData) {
            super(delay);
            this.stockInfoView = stockInfoView;
            this.stockData = itemStockData;
        }

        /**
         * Opens the industry list for this stock, passing secondTitle as "industryStr" and
         * secondId as "industryId".
         */
        @Override
        public void onDelayedClick(View view) {
            // The stockData fields are read at click time, so any change made to that object after
            // construction is what gets sent.
            Intent intent;
            intent = new Intent(this.stockInfoView.context, ActivityIndustryList.class);
            intent.putExtra("industryStr", this.stockData.secondTitle);
            intent.putExtra("industryId", this.stockData.secondId);
            this.stockInfoView.context.startActivity(intent);
        }
    }
