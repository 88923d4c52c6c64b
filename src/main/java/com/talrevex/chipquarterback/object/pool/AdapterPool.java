/*
 * Binds a list of stock-pool entries to a RecyclerView in one of two row styles, chosen once at
 * construction: a compact grid cell or a richer list row. Live quote data comes from a
 * PoolSocketSQL. Each bind passes the row's stock number and position to addCall, then reads an
 * ItemSocket with getSocket to fill price, trend colors, indicator bars and a buy/sell ratio bar.
 * Click listeners supplied by the caller are attached when holders are created. Row views are
 * tagged with the name and number, or with the entry itself, so those listeners can tell which
 * stock was tapped. setPools also pushes the stock numbers to the application-wide sellBuyTask.
 */
package com.talrevex.chipquarterback.object.pool;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemSocket;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.chipquarterback.domain.ItemStockPool;
import com.talrevex.chipquarterback.object.Socket.PoolSocketSQL;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.capitalorder.utils.H5;
import com.talrevex.chipquarterback.utils.kf.ResizeUtil;
import com.talrevex.graphview.percent.PercentView;
import com.project.object.textview.AutoResizeTextView;
import com.project.util.resolution.SetResolution;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AdapterPool extends RecyclerView.Adapter
{
    private List<ItemStockPool> pools;
    private PoolSocketSQL       socketSql;
    private View.OnClickListener addClickListener;
    private View.OnClickListener rowClickListener;
    private View.OnClickListener warnClickListener;
    private Context             context;
    private int                upColor;
    private int                downColor;
    private int                flatColor;
    /**
     * Chosen row style: 1 gives the list layout and any other value the grid cell. It is read in
     * onCreateViewHolder in place of the per-item view type.
     */
    private int                viewType;
    private ResizeUtil         resizer;
    private SharedPreferences prefs;
    private IndustryListener industryListener;
    /**
     * Passed together with sectorMapAlt to AppUtil.getTrendIcon to pick the grid warning icon;
     * both stay null until their setters run.
     */
    private Map<String, List<String>> sectorMap;
    private Map<String, List<String>> sectorMapAlt;

    @Override
    public int getItemCount() {
        return pools == null ? 0 : pools.size();
    }

    @Override public void onBindViewHolder( @NonNull RecyclerView.ViewHolder holder, int position) {
        // Returns without binding when the list is null, empty or not longer than position, which
        // can happen after setPools swaps the list without notifying.
        if (pools == null || pools.size() == 0 || pools.size() <= position){ return ; }

        ItemStockPool pool = pools.get(position);

        if(holder instanceof ViewHolderGrid)  {
            // Grid rows call addCall with false and list rows with true, each passing this adapter
            // and the position being bound.
            socketSql.addCall(pool.stockNo, false, this, position);

            ViewHolderGrid holderGrid = (ViewHolderGrid) holder;
            holderGrid.stockIdView.setText(Html.fromHtml(pool.stockName + H5.wrapSmall(pool.stockNo, 1)));
            holderGrid.stockNameView.setText("");
            // The tags carry what the click listeners read: the row gets the name and number
            // separated by a space, and the warning icon gets just the number.
            holderGrid.itemView.setTag(pool.stockName + " " + pool.stockNo);
            holderGrid.warnIcon.setTag(pool.stockNo);

            holderGrid.warnIcon.setImageResource(AppUtil.getTrendIcon(sectorMap, sectorMapAlt, pool.stockNo));

            // Any failure while reading the socket or filling the bar is ignored, which leaves the
            // bar as it was.
            try {
                ItemSocket socket = socketSql.getSocket(pool.stockNo);
                holderGrid.kBar.setItemStockData(socket);
            }catch (Exception ignored){}

            // Shows only the part after the first space, so a value like X 09:15:00 shows
            // 09:15:00. A value without a space throws on index 1, and the whole text is shown
            // instead.
            try {
                holderGrid.timeView.setText(String.format("觸及:%s", pool.time.split(" ")[1]));
            } catch (Exception e) {
                holderGrid.timeView.setText(String.format("觸及:%s", pool.time));
            }

            if(holderGrid.priceView != null) {
                // Formats with two decimals in the device's default locale, so 12.3 becomes 12.30.
                holderGrid.priceView.setText(String.format(Locale.getDefault(), "%.2f", Float.valueOf(pool.price)));
            }

            String diffPrice;
            // An empty or null spread type clears both the price and change texts, overwriting the
            // formatted price above. Type 1 appends an up arrow and uses upColor, type 0 a down
            // arrow with downColor, and any other value shows a fixed zero change in flatColor.
            if(pool.spreadType == null || "".equals(pool.spreadType)){
                if(holderGrid.priceView != null)
                holderGrid.priceView.setText("");
                holderGrid.diffPriceView.setText("");
            }else{
                if("1".equals(pool.spreadType)){
                    diffPrice = pool.pxSpreadRate + "▲";
                    if(holderGrid.priceView != null)
                    holderGrid.priceView.setTextColor(upColor);
                    holderGrid.diffPriceView.setTextColor(upColor);
                }else if("0".equals(pool.spreadType)){
                    diffPrice = pool.pxSpreadRate + "▼";
                    if(holderGrid.priceView != null)
                    holderGrid.priceView.setTextColor(downColor);
                    holderGrid.diffPriceView.setTextColor(downColor);
                }else{
                    if(holderGrid.priceView != null)
                    holderGrid.priceView.setTextColor(flatColor);
                    holderGrid.diffPriceView.setTextColor(flatColor);
                    diffPrice = " 0.00 % - ";
                }
                if(holderGrid.diffPriceView != null)
                holderGrid.diffPriceView.setText(diffPrice);
            }
            holderGrid.layout.setBackgroundResource(R.drawable.bg_round_cell_black);
        } else if(holder instanceof ViewHolderList) {

            socketSql.addCall(pool.stockNo, true, this, position);
            ViewHolderList holderList = (ViewHolderList) holder;

            holderList.rootLayout.setTag(pool.stockName + " " + pool.stockNo);
            if(!AppUtil.isEmpty(pool)){
                // Stores the whole entry on the add button so the add listener can read it back.
                holderList.addButton.setTag(pool);
                if (socketSql != null) {

                    ItemSocket socket = socketSql.getSocket(pool.stockNo);

                    if (socket != null) {
                        // The price followed by the change wrapped through H5.wrapSmall; the same
                        // string is colored by applyTrendColor and then rendered as HTML below.
                        String sjt = socket.stockPrice + " " + H5.wrapSmall(socket.diffPrice, 2);

                        AppUtil.applyTrendColor(context, sjt, new TextView[]{holderList.priceView});
                        holderList.nameView.setText(Html.fromHtml(pool.stockName + H5.wrapSmall(pool.stockNo, 1)));

                        // 取得類股
                        if (AppApplication.itemStockDataMap != null) {
                            ItemStockData data = AppApplication.itemStockDataMap.get(pool.stockNo);
                            if (data != null) {
                                holderList.industryView.setText(data.secondTitle);
                                // The click looks the stock up again at click time. It reports the
                                // position captured at bind, and only when a category other than
                                // the no-category text is found.
                                holderList.industryView.setOnClickListener((view) -> {
                                    // 有找到並且分類不為查無分類才通知監聽器
                                    ItemStockData stockData = AppApplication.itemStockDataMap.get(pool.stockNo);
                                    if (stockData != null && !stockData.secondTitle.equals("查無分類")){
                                        industryListener.onIndustrySelected(position);
                                    }
                                });
                            } else {
                                holderList.industryView.setText("");
                                holderList.industryView.setOnClickListener(null);
                            }
                        }


                        holderList.priceView.setText(Html.fromHtml(sjt));
                        // AtkView lights bars by distance from 20, so RSI and KD are divided by
                        // 2.5 and trend is shifted by 20. An RSI of 75 gives 30, lighting 10 red
                        // bars, and a trend of 0 gives 20, lighting none.
                        holderList.atkView1.setValue(socket.stockRSI / 2.5f);
                        holderList.atkView2.setValue(socket.stockKD / 2.5f);
                        holderList.atkView3.setValue(socket.stockTrend + 20f);
                        holderList.percentView.setRatios(socket.buy, socket.sell, (int)(socket.total));

                        try {
                            // The background is reset first so a recycled row does not keep an
                            // earlier highlight. It turns red when the price exactly equals
                            // bullBearSell and green when it equals bullBearBuy, only if both are
                            // nonzero. A price that fails to parse leaves the reset background.
                            holderList.priceView.setBackgroundResource(R.color.transparent);

                            if(socket.bullBearBuy != 0f && socket.bullBearSell != 0f) {
                                // 紅
                                if(Float.valueOf(socket.price) == socket.bullBearSell){
                                    holderList.priceView.setBackgroundResource(R.drawable.bg_round_cell_red2);
                                    holderList.priceView.setTextColor(Color.WHITE);
                                } else if (Float.valueOf(socket.price) == socket.bullBearBuy) {
                                    // 綠
                                    holderList.priceView.setBackgroundResource(R.drawable.bg_round_cell_green2);
                                    holderList.priceView.setTextColor(Color.WHITE);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    @NonNull @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {//動態產生

        // Uses the viewType field fixed at construction, not the parameter, so every holder from
        // this adapter has the same style.
        if(1 == this.viewType) {
            return new ViewHolderList(View.inflate(context, R.layout.adapter_pool_ball_view, null));
        }

        return new ViewHolderGrid(View.inflate(context, R.layout.adapter_pool_ghost_item, null));
    }

    /**
     * Replaces the list without notifying the RecyclerView. A null list empties the adapter and
     * leaves the symbols untouched. A non-null list sends its stock numbers to sellBuyTask, in
     * order and with duplicates kept.
     */
    public void setPools(List<ItemStockPool> list){

        pools = list;

        if(list != null){

            List<String> s = new ArrayList<>();

            for (ItemStockPool itemStockPool : list) {
                s.add(itemStockPool.stockNo);
            }

            AppApplication.sellBuyTask.setSymbols(s);
        }
    }

    public void setRowClickListener(View.OnClickListener rowClickListener) {
        this.rowClickListener = rowClickListener;
    }

    /**
     * Colors for up, down and flat are resolved once here, and prefs from the ResizeUtil supplies
     * the scale factor used for the grid row height.
     */
    AdapterPool(Context context, List<ItemStockPool> pools, PoolSocketSQL socketSql, int viewType){

        this.pools = pools;
        this.socketSql = socketSql;
        this.viewType = viewType;
        this.context = context;
        resizer = new ResizeUtil(context);
        prefs = resizer.getPreferences();
        upColor = ContextCompat.getColor(context, R.color.red);
        downColor = ContextCompat.getColor(context, R.color.nagetive_green);
        flatColor = ContextCompat.getColor(context, R.color.white);
    }

    public void noop(int pos) {//不處理
    }

    void setWarnClickListener(View.OnClickListener warnClickListener) {
        this.warnClickListener = warnClickListener;
    }

    private class ViewHolderGrid extends RecyclerView.ViewHolder {

        TextView    stockNameView;
        AutoResizeTextView   stockIdView;
        AutoResizeTextView   priceView;
        TextView diffPriceView;
        TextView    timeView;
        KBarView  kBar;
        ImageView warnIcon;
        RelativeLayout      layout;
        View itemView;
        private ViewHolderGrid(View view)
        {
            super(view);

            stockIdView   = (AutoResizeTextView) view.findViewById(R.id.adapter_pool_item_stockid);
            stockNameView = (TextView) view.findViewById(R.id.adapter_pool_item_stockname);
            priceView     = (AutoResizeTextView) view.findViewById(R.id.adapter_pool_item_price);
            diffPriceView = (TextView) view.findViewById(R.id.adapter_pool_item_diffprice);
            timeView      = (TextView) view.findViewById(R.id.adapter_pool_item_time);
            warnIcon      = (ImageView) view.findViewById(R.id.adapter_pool_item_warn);
            layout        = (RelativeLayout) view.findViewById(R.id.adapter_pool_item_layout);
            kBar          = (KBarView) view.findViewById(R.id.adapter_pool_k_bar);

            // The row height is 90 times the stored scale factor, so a missing key gives a height
            // of 0.
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(90 * (prefs.getFloat(SetResolution.SCALE_KEY, 0)))));
            itemView = view;
            // The listeners are read when the holder is constructed, so setRowClickListener and
            // setWarnClickListener only affect holders created after they are called.
            itemView.setOnClickListener(rowClickListener);
            warnIcon.setOnClickListener(warnClickListener);
        }
    }

    private class ViewHolderList extends RecyclerView.ViewHolder {

        RelativeLayout rootLayout;
        TextView nameView;
        TextView industryView; // 產業類別

        TextView priceView;
        ImageView addButton;
        AtkView atkView1;
        AtkView atkView2;
        AtkView atkView3;
        PercentView percentView;

        ViewHolderList(View view)
        {
            super(view);
            rootLayout = (RelativeLayout)view;
            nameView = (TextView)rootLayout.findViewById(R.id.txt_stock_name);
            industryView = (TextView)rootLayout.findViewById(R.id.txt_stock_industry);
            priceView = (TextView)rootLayout.findViewById(R.id.txt_stock_price);
            TextView diffView = (TextView)rootLayout.findViewById(R.id.txt_stock_num);
            addButton = (ImageView)rootLayout.findViewById(R.id.btn_add);
            TextView txt_stock_info1 = (TextView)rootLayout.findViewById(R.id.txt_stock_info1);
            TextView txt_stock_info2 = (TextView)rootLayout.findViewById(R.id.txt_stock_info2);
            TextView txt_stock_info3 = (TextView)rootLayout.findViewById(R.id.txt_stock_info3);
            atkView1 = (AtkView)rootLayout.findViewById(R.id.atk_view1);
            atkView2 = (AtkView)rootLayout.findViewById(R.id.atk_view2);
            atkView3 = (AtkView)rootLayout.findViewById(R.id.atk_view3);
            percentView = (PercentView)rootLayout.findViewById(R.id.percent_view);
            percentView.setOpenPrice(10, 10, 10, false);
            // As in the grid holder, the row and add listeners are captured here, so later setter
            // calls do not reach existing rows.
            rootLayout.setOnClickListener(rowClickListener);
            addButton.setOnClickListener(addClickListener);
            // The add button is made square, with both sides set to 20 scaled by width.
            addButton.getLayoutParams().width = resizer.scaleWidth(20);
            addButton.getLayoutParams().height = resizer.scaleWidth(20);
        }
    }

    void setAddClickListener(View.OnClickListener addClickListener) {
        this.addClickListener = addClickListener;
    }

    // 產業類別
    public interface IndustryListener {
        /**
         * Receives the adapter position of a list row whose category text was tapped.
         */
        void onIndustrySelected(int position);
    }

    // 產業類別
    void setIndustryListener(IndustryListener listener) {
        this.industryListener = listener;
    }

    void setSectorMap(Map<String, List<String>> sectorMap) {
        this.sectorMap = sectorMap;
    }

    public void setSocketSql(PoolSocketSQL val){
        socketSql = val;
    }

    void setSectorMapAlt(Map<String, List<String>> sectorMapAlt) {
        this.sectorMapAlt = sectorMapAlt;
    }
}
