/*
 * Shows a list of observed stocks as RecyclerView rows, filling each row from the live quote that
 * the observed-socket object holds for that row's stock number. setData supplies both the list and
 * the socket object. Until it is called, the list is empty and binding returns early. The add and
 * item click listeners are read when each holder is built, so they must be set before rows are
 * created. The history button calls back through ChipsListener, and a row tap opens the stock-info
 * screen with the whole list attached as JSON.
 */
package com.talrevex.chipquarterback.object.chips;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.activity.ActivityIndustryList;
import com.talrevex.chipquarterback.activity.ActivityStockInfo;
import com.talrevex.chipquarterback.domain.ItemGroupPool;
import com.talrevex.chipquarterback.domain.ItemSocket;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.chipquarterback.object.Socket.ChipObservedSocketSQL;
import com.talrevex.chipquarterback.object.pool.AtkView;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.capitalorder.utils.H5;
import com.talrevex.chipquarterback.utils.kf.ResizeUtil;
import com.talrevex.graphview.percent.PercentView;

import java.util.ArrayList;
import java.util.List;

public class AdapterChips extends RecyclerView.Adapter {
    private Context context;
    /**
     * Starts empty, so getItemCount returns 0 until setData replaces it.
     */
    private List<ItemObserved> observedList = new ArrayList<>();
    /**
     * Stays null until setData, and onBindViewHolder returns early while it is null.
     */
    private ChipObservedSocketSQL observedSocket;
    private View.OnClickListener addClickListener;
    private View.OnClickListener itemClickListener;
    private ResizeUtil resizeUtil;
    private ChipsListener chipsListener;

    public AdapterChips(Context context) {
        this.context = context;
        resizeUtil = new ResizeUtil(context);
    }

    @Override
    public int getItemCount() {
        return observedList.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ItemObserved item = observedList.get(position);
        // Both early returns leave the holder untouched, so a recycled row keeps whatever it
        // showed before.
        if(AppUtil.isEmpty(item)) return;
        else if(observedSocket == null) return;

        ViewHolderList h = (ViewHolderList) holder;
        // A null result leaves only the name taken from the pool item on the row.
        ItemSocket socket = observedSocket.getSocket(item.pool.stockNo);

        // Fallback name from the pool item. It is replaced below when the socket carries its own
        // name and number.
        if(!AppUtil.isEmpty(item.pool.stockName) && !AppUtil.isEmpty(item.pool.stockNo)){
            h.stockNameView.setText(Html.fromHtml(item.pool.stockName + H5.wrapSmall(item.pool.stockNo, 1)));
        }
        if(socket != null){
            try{
                // Passes this adapter and the row position to the socket object under the socket's
                // stock number. Any exception is printed and binding goes on.
                observedSocket.registerAdapter(socket.stockNum, this, position);
            }catch (Exception e){
                e.printStackTrace();
            }
            h.addButton.setTag(item);
            // itemClickListener sends this tag as page_data. For a socket name A and stock number
            // 1234 it reads "A 1234".
            h.rootLayout.setTag(socket.stockName + " " + item.pool.stockNo);
            String stockPriceWithDiff = socket.stockPrice + " " + H5.wrapSmall(socket.diffPrice, 2);

            // The trend colour is worked out from the combined price-and-difference string before
            // that string is set as the text.
            AppUtil.applyTrendColor(context, stockPriceWithDiff, new TextView[]{h.priceView});

            if(!AppUtil.isEmpty(socket.stockName) && !AppUtil.isEmpty(socket.stockNum)){
                h.stockNameView.setText(Html.fromHtml(socket.stockName + H5.wrapSmall(socket.stockNum, 1)));
            }
            h.priceView.setText(Html.fromHtml(stockPriceWithDiff));
            // The gauges take scaled values: an RSI of 50 becomes 20, a KD of 100 becomes 40, and
            // a trend of -20 becomes 0.
            h.rsiView.setValue(socket.stockRSI / 2.5f);
            h.kdView.setValue(socket.stockKD / 2.5f);
            h.trendView.setValue(socket.stockTrend + 20.0f);
            // The total is cut to an int before it reaches the ratio view.
            h.percentView.setRatios(socket.buy, socket.sell, (int) socket.total);
            if(socket.totalAmount != null) h.amountView.setText(socket.totalAmount + "張");
            // When the map is null, the industry text and its click handler are left as they were
            // on a recycled holder.
            if(AppApplication.itemStockDataMap != null) {
                ItemStockData data = AppApplication.itemStockDataMap.get(item.pool.stockNo);
                if (data != null) {
                    h.industryView.setText(data.secondTitle);
                    // The map is read again at click time, so the click uses the current entry.
                    // The placeholder title compared below opens nothing, and any exception is
                    // swallowed.
                    h.industryView.setOnClickListener(view -> {
                        try {
                            ItemStockData data1 = AppApplication.itemStockDataMap.get(item.pool.stockNo);
                            if(data1 != null && !data1.secondTitle.equals("查無分類")) {
                                Intent intent = new Intent(context, ActivityIndustryList.class);
                                intent.putExtra("industryStr", data1.secondTitle);
                                intent.putExtra("industryId", data1.secondId);
                                context.startActivity(intent);
                            }
                        }catch (Exception e){}
                    });
                } else {
                    // Both text and listener are cleared so that a reused holder does not keep
                    // another stock's industry link.
                    h.industryView.setText("");
                    h.industryView.setOnClickListener(null);
                }
            }

            h.historyButton.setTag(item.pool.stockNo);
            // Passes the stock number to whatever ChipsListener was set through setChipsListener.
            h.historyButton.setOnClickListener(view -> {
                chipsListener.onStockClick(item.pool.stockNo);
            });
            try{
                // The background is reset first because holders are reused. The highlight below
                // applies only to the current quote.
                h.priceView.setBackgroundResource(R.color.transparent);
                // The highlight applies only when both levels are non-zero and the price,
                // converted with Float.valueOf, equals one of them exactly. A conversion exception
                // leaves the transparent background.
                if(socket.bullBearBuy != 0 && socket.bullBearSell != 0){
                    if(Float.valueOf(socket.price) == socket.bullBearSell) {
                        h.priceView.setBackgroundResource(R.drawable.bg_round_cell_red2);
                        h.priceView.setTextColor(Color.WHITE);
                    }
                    else if(Float.valueOf(socket.price) == socket.bullBearBuy) {
                        h.priceView.setBackgroundResource(R.drawable.bg_round_cell_green2);
                        h.priceView.setTextColor(Color.WHITE);
                    }
                }
            } catch (Exception e){
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the root's layout attributes are not resolved against the
        // RecyclerView.
        View itemLayoutView = View.inflate(context, R.layout.adapter_chips_ball_view, null);
        ViewHolderList vh = new ViewHolderList(itemLayoutView);
        return vh;
    }

    /**
     * Only swaps the references. The caller has to notify the adapter for the rows to redraw.
     */
    public void setData(List<ItemObserved> observedList, ChipObservedSocketSQL observedSocket){
        this.observedList = observedList;
        this.observedSocket = observedSocket;
    }

    private class ViewHolderList extends RecyclerView.ViewHolder {
        public RelativeLayout rootLayout;
        public TextView stockNameView, priceView, industryView, amountView;
        public ImageView addButton;
        public Button historyButton;
        public AtkView rsiView, kdView, trendView;
        public PercentView percentView;

        public ViewHolderList(View itemView) {
            super(itemView);
            // The row layout's root must be a RelativeLayout, or this cast throws.
            rootLayout = (RelativeLayout) itemView;
            stockNameView = rootLayout.findViewById(R.id.txt_stock_name);
            priceView = rootLayout.findViewById(R.id.txt_stock_price);
            TextView numberView = rootLayout.findViewById(R.id.txt_stock_num);
            addButton = rootLayout.findViewById(R.id.btn_add);
            TextView messageView1 = rootLayout.findViewById(R.id.txt_stock_info1);
            TextView messageView2 = rootLayout.findViewById(R.id.txt_stock_info2);
            TextView messageView3 = rootLayout.findViewById(R.id.txt_stock_info3);

            rsiView = rootLayout.findViewById(R.id.atk_view1);
            kdView = rootLayout.findViewById(R.id.atk_view2);
            trendView = rootLayout.findViewById(R.id.atk_view3);
            amountView = rootLayout.findViewById(R.id.txt_stock_amount);
            industryView = rootLayout.findViewById(R.id.txt_stock_produce);
            historyButton = rootLayout.findViewById(R.id.btn_stock_history);
            percentView = rootLayout.findViewById(R.id.percent_view);
            // Every row's ratio view gets the same fixed opening values of 10.
            percentView.setOpenPrice(10.0f, 10.0f, 10.0f, false);

            // The listener is captured now, so setting a new item listener later does not reach
            // holders that already exist.
            rootLayout.setOnClickListener(itemClickListener);

            historyButton.setLayoutParams(new LinearLayout.LayoutParams(
                    resizeUtil.scaleWidth(54), resizeUtil.scaleWidth(27)));
            addButton.setOnClickListener(addClickListener);
            // The add button is forced to a square 20 units wide after scaling.
            addButton.getLayoutParams().width = resizeUtil.scaleWidth(20);
            addButton.getLayoutParams().height = resizeUtil.scaleWidth(20);
        }
    }
    public void setAddListener(View.OnClickListener clickListener){
        this.addClickListener = clickListener;
    }
    /**
     * Builds the row-tap handler around the list passed here, not the field. A tap on a view
     * without a tag does nothing. Otherwise it starts the stock-info screen with the tag string
     * and a JSON pool holding every listed stock's number and name.
     */
    public void setItemClickListener(List<ItemObserved> observedList){
        this.itemClickListener = view -> {
            if(view.getTag() == null) return;
            Intent intent = new Intent(context, ActivityStockInfo.class);
            intent.putExtra("page_data", view.getTag().toString());
            ItemGroupPool pool = new ItemGroupPool();
            for(ItemObserved item : observedList){
                ItemStockData data = new ItemStockData();
                data.stockNo = item.pool.stockNo;
                data.stockName = item.pool.stockName;
                pool.stocks.add(data);
            }
            intent.putExtra("page_category", new Gson().toJson(pool));
            context.startActivity(intent);
        };
    }

    public void setChipsListener(ChipsListener chipsListener) {
        this.chipsListener = chipsListener;
    }

    /**
     * Callback for the history button. It receives the row's stock number.
     */
    public interface ChipsListener{
        void onStockClick(String stockNum);
    }
}
