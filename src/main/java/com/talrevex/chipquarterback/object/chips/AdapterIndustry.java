/*
 * Shows a fixed list of stock records as RecyclerView rows, drawing price, gauges, buy/sell ratio
 * and industry title from the quote the SocketSQL object holds for each stock. The constructor
 * calls registerCall for every stock with no adapter and position 0. Each bind then calls it again
 * with this adapter and the row position. Row taps are reported by adapter position through
 * IndustryListener, which must be set before rows are created.
 */
package com.talrevex.chipquarterback.object.chips;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemSocket;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.chipquarterback.object.Socket.SocketSQL;
import com.talrevex.chipquarterback.object.pool.AtkView;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.capitalorder.utils.H5;
import com.talrevex.chipquarterback.utils.kf.ResizeUtil;
import com.talrevex.graphview.percent.PercentView;

import java.util.List;

public class AdapterIndustry extends RecyclerView.Adapter {
    private List<ItemStockData> stockList;
    private SocketSQL socketSql;
    private Context context;
    private View.OnClickListener addClickListener;
    private View.OnClickListener itemClickListener;
    private ResizeUtil resizeUtil;
    private IndustryListener industryListener;

    /**
     * stockList is iterated outside any try, so it must not be null. A null socketSql only makes
     * each registerCall throw, and the exception is printed.
     */
    public AdapterIndustry(Context context, List<ItemStockData> stockList, SocketSQL socketSql, int type) {
        this.stockList = stockList;
        this.socketSql = socketSql;
        this.context = context;
        this.resizeUtil = new ResizeUtil(context);

        //Register for socket update
        for(ItemStockData data : this.stockList){
            try{
                // Passes null and position 0 under each stock number before any row exists.
                socketSql.registerCall(data.stockNo, null, 0);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return stockList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // Guards against a null or empty list and against positions past the end.
        if (stockList == null || stockList.size() == 0 || stockList.size() <= position) return;

        ItemStockData bean = stockList.get(position);
        ViewHolderList h = (ViewHolderList) holder;
        // The tag is set before the empty check, so every bound row carries the "name number"
        // string.
        h.rootLayout.setTag(bean.stockName + " " + bean.stockNo);

        // Fallback name from the record, used while no quote is held for the stock.
        if(!AppUtil.isEmpty(bean.stockName) && !AppUtil.isEmpty(bean.stockNo)){
            h.stockNameView.setText(Html.fromHtml(bean.stockName + H5.wrapSmall(bean.stockNo, 1)));
        }

        if (!AppUtil.isEmpty(bean)) {
            h.addButton.setTag(bean);
            if(socketSql != null){
                try{
                    // Repeats the constructor's call, this time with this adapter and the row's
                    // current position. Exceptions are printed and binding goes on.
                    socketSql.registerCall(bean.stockNo, this, position);
                }catch (Exception e){
                    e.printStackTrace();
                }

                ItemSocket socket = socketSql.getSocket(bean.stockNo);

                if(socket != null){
                    String stockPriceWithDiff = socket.stockPrice + " " + H5.wrapSmall(socket.diffPrice, 2);
                    AppUtil.applyTrendColor(context, stockPriceWithDiff, new TextView[]{h.priceView});

                    // Unlike the fallback above, this overwrites the name without checking that
                    // the socket's name and number are non-empty.
                    h.stockNameView.setText(Html.fromHtml(socket.stockName + H5.wrapSmall(socket.stockNum, 1)));
                    // Only the industry text is set here, with no click handler. A null map leaves
                    // the previous text in place.
                    if(AppApplication.itemStockDataMap != null) {
                        ItemStockData data = AppApplication.itemStockDataMap.get(bean.stockNo);
                        if (data != null) {
                            h.industryView.setText(data.secondTitle);
                        } else {
                            h.industryView.setText("");
                        }
                    }
                    h.priceView.setText(Html.fromHtml(stockPriceWithDiff));
                    // Same scaling as the chips list: RSI and KD are divided by 2.5, and 20 is
                    // added to the trend.
                    h.rsiView.setValue(socket.stockRSI / 2.5f);
                    h.kdView.setValue(socket.stockKD / 2.5f);
                    h.trendView.setValue(socket.stockTrend + 20.0f);
                    h.percentView.setRatios(socket.buy, socket.sell, (int) socket.total);
                    try{
                        // Resets the recycled background before the exact-equality test against
                        // the two non-zero levels. A conversion exception is ignored.
                        h.priceView.setBackgroundResource(R.color.transparent);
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
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemLayoutView = View.inflate(context, R.layout.adapter_pool_ball_view, null);
        ViewHolderList h = new ViewHolderList(itemLayoutView);

        // The listener exists only if setIndustryListener ran before this holder was made.
        // getAdapterPosition is read at tap time, so it reflects the row's current position, or
        // NO_POSITION when it has none.
        if(industryListener != null){
            itemLayoutView.setOnClickListener(view -> {
                industryListener.onItemClick(h.getAdapterPosition());
            });
        }

        return h;
    }

    private class ViewHolderList extends RecyclerView.ViewHolder {
        public RelativeLayout rootLayout;
        public TextView stockNameView, priceView, industryView;
        public ImageView addButton;
        public AtkView rsiView, kdView, trendView;
        public PercentView percentView;

        public ViewHolderList(View itemView) {
            super(itemView);
            rootLayout = (RelativeLayout) itemView;
            stockNameView = rootLayout.findViewById(R.id.txt_stock_name);
            industryView = rootLayout.findViewById(R.id.txt_stock_industry);
            priceView = rootLayout.findViewById(R.id.txt_stock_price);
            TextView numberView = rootLayout.findViewById(R.id.txt_stock_num);
            addButton = rootLayout.findViewById(R.id.btn_add);
            TextView messageView1 = rootLayout.findViewById(R.id.txt_stock_info1);
            TextView messageView2 = rootLayout.findViewById(R.id.txt_stock_info2);
            TextView messageView3 = rootLayout.findViewById(R.id.txt_stock_info3);

            rsiView = rootLayout.findViewById(R.id.atk_view1);
            kdView = rootLayout.findViewById(R.id.atk_view2);
            trendView = rootLayout.findViewById(R.id.atk_view3);

            percentView = rootLayout.findViewById(R.id.percent_view);
            percentView.setOpenPrice(10.0f, 10.0f, 10.0f, false);

            // itemView is this same layout, so the listener set in onCreateViewHolder afterwards
            // replaces this one whenever an IndustryListener is set.
            rootLayout.setOnClickListener(itemClickListener);

            addButton.setOnClickListener(addClickListener);
            // The add button becomes a square 20 units wide after scaling.
            addButton.getLayoutParams().width = resizeUtil.scaleWidth(20);
            addButton.getLayoutParams().height = resizeUtil.scaleWidth(20);
        }
    }
    public void setAddListener(View.OnClickListener clickListener){
        this.addClickListener = clickListener;
    }
    /**
     * Must be called before rows are created, since onCreateViewHolder checks it only once per
     * holder.
     */
    public void setIndustryListener(IndustryListener industryListener) {
        this.industryListener = industryListener;
    }

    public interface IndustryListener{
        void onItemClick(int position);
    }
}
