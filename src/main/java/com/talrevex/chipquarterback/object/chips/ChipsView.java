/*
 * Shows stocks grouped by chip score over five pages (scores 0-4, 5-8, 9-12, 13-16 and 17-20) in a
 * RecyclerView fed from AppApplication.itemStockDataMap. A page click either reshows the chips
 * cached in pageChips or builds them with loadPage, and showCurrentPage then passes that page's
 * stock numbers to sellBuyTask and refreshes the adapter. connect opens a ChipSocketSQL; when it
 * opens, the current page is clicked again and four pool topics are subscribed. Each topic message
 * replaces one pool list, and the lists are merged into highlightedStockNos, which decides the
 * marker dot on each row. Binding takes live price, volume and bar data from the socket, so rows
 * stay blank until connect has produced a socket with data.
 */
package com.talrevex.chipquarterback.object.chips;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.activity.ActivityIndustryList;
import com.talrevex.chipquarterback.activity.ActivityStockInfo;
import com.talrevex.chipquarterback.domain.ItemGroupPool;
import com.talrevex.chipquarterback.domain.ItemSocket;
import com.talrevex.chipquarterback.domain.ItemStockChip;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.chipquarterback.domain.ItemStockPool;
import com.talrevex.chipquarterback.object.Socket.ChipSocketSQL;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.object.pool.KBarView;
import com.talrevex.chipquarterback.utils.FridgeUtil;
import com.talrevex.chipquarterback.utils.FutureUtil;
import com.talrevex.chipquarterback.utils.MonitorUtil;
import com.talrevex.chipquarterback.utils.base.BaseStompClient;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.capitalorder.utils.H5;
import com.talrevex.chipquarterback.utils.kf.ResizeUtil;
import com.talrevex.graphview.percent.PercentView;
import com.talrevex.capitalorder.utils.JsonUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompClient;

public class ChipsView extends LayoutHolder {

    /**
     * Built with no looper argument, so it posts to the thread that constructs this view; connect
     * uses it to rerun the page click from the socket callback.
     */
    Handler handler = new Handler();

    private AdapterChip chipAdapter;

    /**
     * Scratch sets that loadPage clears and refills for each score, so their contents only mean
     * something inside one loadPage run.
     */
    private Set<ItemStockData> sameNumberStocks = new HashSet<>();
    private Set<ItemStockData> randomStocks = new HashSet<>();

    // Socket 觀察名單
    private CopyOnWriteArrayList<String> highlightedStockNos = new CopyOnWriteArrayList<>();
    /**
     * Each pool list holds the stock numbers of the latest message on its topic. onTopicMessage
     * replaces the list as a whole, so readers always see one complete message.
     */
    private CopyOnWriteArrayList<String> pool1StockNos = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<String> pool2StockNos = new CopyOnWriteArrayList<>();

    /**
     * Besides feeding the merged list, the short pools decide in updateFavoriteMark whether the
     * dot is tinted green.
     */
    private CopyOnWriteArrayList<String> shortPool1StockNos = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<String> shortPool2StockNos = new CopyOnWriteArrayList<>();

    public ChipsView(Context context) {
        super(context);
        init();
    }

    public ChipsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Draws an index in [0, size) and walks the iterator to it; for a set of 3 with index 2 the
     * third element is returned. An empty set makes nextInt throw, and loadPage only calls this
     * with more than 10 elements.
     */
    private static <E> E pickRandomStocks(Set<? extends E> set) {
        Random random = new Random();
        int randomIndex = random.nextInt(set.size());
        Iterator<? extends E> it = set.iterator();
        int i = 0;
        E obj = null;
        while (it.hasNext()) {
            obj = it.next();
            if (i == randomIndex) {
                return obj;
            }
            i++;
        }
        return obj;
    }

    /**
     * The adapter must exist before the first onClick, because that click can reach
     * showCurrentPage, which calls chipAdapter.setChips.
     */
    private void init() {
        initPageClickListener();
        initViews();

        chipAdapter = new AdapterChip();
        pageClickListener.onClick(currentPage);
        pageScroll.requestChildFocus(pageScroll.getChildAt(0), currentPage); // 讓畫面固定在0第一頁
        chipsRecyclerView.setAdapter(chipAdapter);
    }

    private void initPageClickListener() {
        pageClickListener = new DelayClickListener(0) {
            @Override
            public void onDelayedClick(View pageView) {
                // With no stock data yet, a progress dialog is shown while the stocks load. The
                // click is then replayed on the UI thread for currentPage (not for the clicked
                // view), so a page tapped during loading is not opened.
                if (AppApplication.itemStockDataMap == null || AppApplication.itemStockDataMap.size() == 0) {
                    final Dialog dialog = AppUtil.showProgressDialog(context);
                    AppApplication.stocksLoader.loadStocks(context, () -> {
                        ((Activity) context).runOnUiThread(() -> {
                            pageClickListener.onClick(currentPage);
                            dialog.dismiss();
                        });
                    });
                    return;
                }

                // Every page click drops all socket subscriptions before the page is shown.
                if (chipSocket != null) {
                    chipSocket.unsubscribeAll();
                }

                // Pages are 1-based keys into pageChips: the first page view (index 0) is page 1.
                int page = pageViews.indexOf(pageView) + 1;
                // Tapping the page already selected reshows any cached list, even an empty one. A
                // switch from another page (below) rebuilds a page whose cached list is empty.
                if (currentPage == pageView && pageChips.get(page) != null) {
                    showCurrentPage();
                    currentPage.setBackgroundResource(R.mipmap.ico_page_oval_off);
                    currentPage = (TextView) pageView;
                    currentPage.setBackgroundResource(R.mipmap.ico_page_oval_on);
                    return;
                }

                currentPage.setBackgroundResource(R.mipmap.ico_page_oval_off);
                currentPage = (TextView) pageView;
                currentPage.setBackgroundResource(R.mipmap.ico_page_oval_on);

                if (pageChips.get(page) != null && pageChips.get(page).size() != 0) {
                    showCurrentPage();
                } else {
                    loadPage(page);
                }
                // Sends one analytics page event per page index 0-4, matching the score ranges of
                // loadPage.
                int index = pageViews.indexOf(pageView);
                switch (index) {
                    case 0:
                        new FridgeUtil(context).sendEvent("page", "bargainingchipZerotoFour", "籌碼-0-4分", "");
                        break;
                    case 1:
                        new FridgeUtil(context).sendEvent("page", "bargainingchipFivetoEight", "籌碼-5-8分", "");
                        break;
                    case 2:
                        new FridgeUtil(context).sendEvent("page", "bargainingchipNinetoTwelve", "籌碼-9-12分", "");
                        break;
                    case 3:
                        new FridgeUtil(context).sendEvent("page", "bargainingchipThirteentoSixteen", "籌碼-13-16分", "");
                        break;
                    case 4:
                        new FridgeUtil(context).sendEvent("page", "bargainingchipSeventeentoTwenty", "籌碼-17-20分", "");
                        break;
                }
            }
        };
    }


    private void showCurrentPage() {
        // The page key is derived from currentPage's position, so currentPage must be set before
        // this is called.
        List<ItemStockChip> list = pageChips.get(pageViews.indexOf(currentPage) + 1);
        if (list != null) {
            List<String> stockNos = new ArrayList<>();
            for (ItemStockChip pool : list) {
                stockNos.add(pool.stockNo);
            }
            AppApplication.sellBuyTask.setSymbols(stockNos);
        }
        // Hands the cached list to the adapter and redraws every row.
        chipAdapter.setChips(pageChips.get(pageViews.indexOf(currentPage) + 1));
        chipAdapter.notifyDataSetChanged();
    }

    /**
     * Unites the four pool lists in the order pool1, pool2, shortPool1, shortPool2 and drops
     * duplicates. For example, pool1 [A, B] with shortPool1 [B, C] gives [A, B, C]. The result is
     * built in a new list and swapped in afterwards, so onBindViewHolder never reads a half-built
     * list.
     */
    private void mergeHighlightedStockNos() {
        CopyOnWriteArrayList<String> stockNos = new CopyOnWriteArrayList<>();
        for (String stockNo : pool1StockNos) {
            if (!stockNos.contains(stockNo)) {
                stockNos.add(stockNo);
            }
        }
        for (String stockNo : pool2StockNos) {
            if (!stockNos.contains(stockNo)) {
                stockNos.add(stockNo);
            }
        }
        for (String stockNo : shortPool1StockNos) {
            if (!stockNos.contains(stockNo)) {
                stockNos.add(stockNo);
            }
        }
        for (String stockNo : shortPool2StockNos) {
            if (!stockNos.contains(stockNo)) {
                stockNos.add(stockNo);
            }
        }
        highlightedStockNos = stockNos;
    }


    /**
     * Each call creates a new ChipSocketSQL and replaces the field. It does not disconnect the
     * previous socket, so callers that already hold one should call disconnect first.
     */
    public void connect() {

        chipSocket = new ChipSocketSQL(context);
        chipSocket.setListener(new BaseStompClient.ConnectStatusListener() {
            @Override
            public void onOpened(StompClient client) {
                MonitorUtil.showConnected(context, MonitorUtil.SocketType.AppWave);
                // The page click is posted through handler instead of running on the socket
                // callback thread, because it touches views. subscribeAllTopics below runs
                // directly in the callback.
                handler.post(() -> {
                    pageClickListener.onClick(currentPage);
                });
                subscribeAllTopics();
            }

            @Override
            public void onClosed() {
                MonitorUtil.showClosed(context, MonitorUtil.SocketType.AppWave);
            }
        });
    }

    /**
     * Nulling chipSocket makes subscribeTopic a no-op and makes rows bind without live data until
     * connect runs again.
     */
    public void disconnect() {
        if (chipSocket != null) {
            chipSocket.disconnect();
            chipSocket = null;
        }
        MonitorUtil.reset(context);
    }

    public void reconnect() {
        // Only shows the monitor and opens a new socket; an existing socket is left as it is.
        MonitorUtil.show(context);
        connect();
    }

    public void subscribeAllTopics() {
        // These topic strings must match the cases in onTopicMessage. A topic not listed there
        // only triggers a re-merge.
        subscribeTopic("/topic/pool.1");
        subscribeTopic("/topic/pool.2");
        subscribeTopic("/topic/shortPool.1");
        subscribeTopic("/topic/shortPool.2");
    }

    // Collects the stocks of each chip score in the page's range, at most 10 random ones per score
    public void loadPage(int page) {
        int from = 0;
        int to = 4;
        // A page number outside 1-5 keeps the default range 0-4.
        switch (page) {
            case 1:
                from = 0;
                to = 4;
                break;
            case 2:
                from = 5;
                to = 8;
                break;
            case 3:
                from = 9;
                to = 12;
                break;
            case 4:
                from = 13;
                to = 16;
                break;
            case 5:
                from = 17;
                to = 20;
                break;
        }
        List<ItemStockChip> chips = new ArrayList<>();
        for (int number = from; number <= to; number++) {
            // Each score gets a fresh candidate set. Integer.valueOf below throws on a number
            // string that is not an integer, which would abort the whole page.
            sameNumberStocks.clear();

            for (String stockNo : AppApplication.itemStockDataMap.keySet()) {
                ItemStockData itemStockData = AppApplication.itemStockDataMap.get(stockNo);
                if (Integer.valueOf(itemStockData.number) == number)
                    sameNumberStocks.add(itemStockData);
            }
            // Scores with more than 10 stocks show 10 distinct ones picked at random; the set
            // drops repeated picks, so the loop draws until 10 differ. Fewer stocks are all shown.
            if (sameNumberStocks.size() > 10) {
                randomStocks.clear();
                while (randomStocks.size() < 10) {
                    ItemStockData randomData = pickRandomStocks(sameNumberStocks);
                    randomStocks.add(randomData);
                }
                for (ItemStockData itemStockData : randomStocks) {
                    // Inserting at the front puts later (higher) scores first. On page 2, for
                    // example, score-8 stocks are listed above score-5 ones.
                    chips.add(0, toChip(itemStockData));
                }
            } else {
                for (ItemStockData itemStockData : sameNumberStocks) {
                    chips.add(0, toChip(itemStockData));
                }
            }
        }
        // The built list is cached even when empty; it is only shown if this page is still
        // selected.
        pageChips.put(page, chips);
        if (pageViews.indexOf(currentPage) == page - 1) showCurrentPage();
    }

    /**
     * Copies only the fields the rows and click handlers read into a new ItemStockChip.
     */
    private ItemStockChip toChip(ItemStockData data) {
        ItemStockChip chip = new ItemStockChip();
        chip.stockNo = data.stockNo;
        chip.number = data.number;
        chip.name = data.stockName;
        chip.industryStr = data.secondTitle;
        chip.industryId = data.secondId;
        chip.foreign_investor = data.foreign_investor;
        chip.investment_trust = data.investment_trust;
        chip.major = data.major;
        return chip;
    }


    private void subscribeTopic(String categoryId) {

        // Without a socket (before connect or after disconnect) nothing is subscribed.
        if (chipSocket == null) {
            return;
        }
        try {
            final String topic = categoryId;
            // The monitor gets the name without the "/topic/" prefix, for example "pool.1". Any
            // failure while subscribing is ignored, so that topic simply stays unsubscribed.
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, categoryId.replace("/topic/", ""));
            chipSocket.getStompClient().getClient()
                    .topic(topic)
                    .subscribe(topicMessage -> {
                        onTopicMessage(topic, topicMessage.getPayload());
                    });
        } catch (Exception e) {
        }
    }

    private void onTopicMessage(String topic, String jsonBody) {
        CopyOnWriteArrayList<String> codes = new CopyOnWriteArrayList<>();
        // Reads the "stocks" array and keeps only each entry's stockNo. If parsing fails part way,
        // the numbers gathered so far still replace the pool list below, so a bad message can
        // shrink or empty a pool.
        try {
            JsonUtil jsonUtil = new JsonUtil();
            JSONObject objJSON = new JSONObject(jsonBody);
            JSONArray arrJSON = jsonUtil.getJSONArray(objJSON, "stocks");
            if (arrJSON != null) {
                for (int i = 0; i < arrJSON.length(); i++) {
                    ItemStockPool poolStock = JSON.parseObject(arrJSON.getJSONObject(i).toString(), ItemStockPool.class);
                    codes.add(poolStock.stockNo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        switch (topic) {
            case "/topic/pool.1":
                pool1StockNos = codes;
                break;
            case "/topic/pool.2":
                pool2StockNos = codes;
                break;
            case "/topic/shortPool.1":
                shortPool1StockNos = codes;
                break;
            case "/topic/shortPool.2":
                shortPool2StockNos = codes;
                break;
        }
        mergeHighlightedStockNos();
    }

    /**
     * Holds the row's views. The tag icon is created in code as a square scaled from 60 units and
     * stays invisible until onBindViewHolder gives it a number.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tagIcon;
        public ChipTagView chipTagView;

        public RelativeLayout itemLayout;
        public TextView stockNameText;
        public TextView stockPriceText;
        public TextView amountText;
        public KBarView kBarView;
        public TextView industryText;
        public TextView futureTagText;
        public ImageView pointImage;
        public PercentView percentView;

        public ViewHolder(Context context, ResizeUtil resizer, View chipViewLayout) {
            super(chipViewLayout);

            this.itemLayout = (RelativeLayout) chipViewLayout;
            this.chipTagView = (ChipTagView) itemLayout.findViewById(R.id.chip_tag_view);
            this.stockNameText = (TextView) itemLayout.findViewById(R.id.txt_stock_name);
            this.stockPriceText = (TextView) itemLayout.findViewById(R.id.txt_stock_price);
            this.amountText = (TextView) itemLayout.findViewById(R.id.chips_txt_amount);
            this.kBarView = (KBarView) itemLayout.findViewById(R.id.adapter_like_grid_view_k_bar);
            this.industryText = (TextView) itemLayout.findViewById(R.id.txt_stock_industry);
            this.futureTagText = (TextView) itemLayout.findViewById(R.id.future_tag);
            this.pointImage = (ImageView) itemLayout.findViewById(R.id.chips_view_point);

            this.percentView = (PercentView) itemLayout.findViewById(R.id.chip_percent_view);

            RelativeLayout tagLayout = (RelativeLayout) itemLayout.findViewById(R.id.chip_tag_layout);

            this.tagIcon = LayoutHolder.createTagIcon(context, resizer.scaleWidth(60), resizer.scaleWidth(60));
            this.tagIcon.setVisibility(View.INVISIBLE);

            tagLayout.addView(this.tagIcon);
        }
    }

    /**
     * Rows read their list from chips, whose contents come from setChips, and their live values
     * from chipSocket.
     */
    protected class AdapterChip extends RecyclerView.Adapter {

        private List<ItemStockChip> chips = new ArrayList<>();

        /**
         * The row tag is "name stockNo", set in onBindViewHolder. The detail screen also receives
         * the page's stocks, limited to those with socket data and a name, with number and name
         * taken from the socket. Any exception drops the click silently.
         */
        private DelayClickListener stockClickListener = new DelayClickListener(0) {
            @Override
            public void onDelayedClick(View View) {
                try {
                    Intent next = new Intent(context, ActivityStockInfo.class);
                    next.putExtra("page_data", View.getTag().toString());
                    ItemGroupPool mItemCategory = new ItemGroupPool();
                    for (ItemStockChip chip : chips) {
                        ItemStockData itemStockData = new ItemStockData();
                        itemStockData.stockNo = chip.stockNo;
                        ItemSocket target = chipSocket != null ? chipSocket.getSocket(chip.stockNo) : null;
                        if (target == null || AppUtil.isEmpty(target.stockName)) continue;
                        itemStockData.stockNo = target.stockNum;
                        itemStockData.stockName = target.stockName;

                        mItemCategory.stocks.add(itemStockData);
                    }
                    next.putExtra("page_category", new Gson().toJson(mItemCategory));
                    context.startActivity(next);

                    // Analytics uses the current page index, matching the page events in the page
                    // click listener.
                    int index = pageViews.indexOf(currentPage);
                    switch (index) {
                        case 0:
                            new FridgeUtil(context).sendEvent("click", "bargainingchipZerotoFourStock", "籌碼-0-4分點選個股", View.getTag().toString());
                            break;
                        case 1:
                            new FridgeUtil(context).sendEvent("click", "bargainingchipFivetoEightStock", "籌碼-5-8分點選個股", View.getTag().toString());
                            break;
                        case 2:
                            new FridgeUtil(context).sendEvent("click", "bargainingchipNinetoTwelveStock", "籌碼-9-12分點選個股", View.getTag().toString());
                            break;
                        case 3:
                            new FridgeUtil(context).sendEvent("click", "bargainingchipThirteentoSixteenStock", "籌碼-13-16分點選個股", View.getTag().toString());
                            break;
                        case 4:
                            new FridgeUtil(context).sendEvent("click", "bargainingchipSeventeentoTwentyStock", "籌碼-17-20分點選個股", View.getTag().toString());
                            break;
                    }
                } catch (Exception e) {
                }
            }
        };

        /**
         * The industry text tag is the row position. The list screen opens only when both
         * industryStr and industryId are non-empty.
         */
        private DelayClickListener industryClickListener = new DelayClickListener(0) {
            @Override
            public void onDelayedClick(View v) {
                try {
                    if (!"".equals(chips.get((int) v.getTag()).industryStr) && !"".equals(chips.get((int) v.getTag()).industryId)) {
                        Intent next = new Intent(context, ActivityIndustryList.class);
                        next.putExtra("industryStr", chips.get((int) v.getTag()).industryStr);
                        next.putExtra("industryId", chips.get((int) v.getTag()).industryId);
                        context.startActivity(next);
                    }
                } catch (Exception e) {
                }

            }
        };

        public AdapterChip() {
        }

        @Override
        public int getItemCount() {
            return chips.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so root layout params from the XML are not applied.
            View layout = LayoutInflater.from(context).inflate(R.layout.adapter_chips_view, null);
            return new ViewHolder(context, resizer, layout);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            ItemStockChip chip = chips.get(position);
            boolean hasHighLighted = highlightedStockNos.contains(chip.stockNo);
            // The dot is hidden first because recycled views keep the state of a previous row;
            // only highlighted stocks turn it back on.
            if (viewHolder.pointImage != null) {
                viewHolder.pointImage.setVisibility(View.GONE);
            }
            if (hasHighLighted) {
                updateFavoriteMark(viewHolder.pointImage, chip.stockNo);
            }

            try {
                // Tells the socket which adapter position shows this stock. With no socket the
                // call fails and the exception is only printed.
                chipSocket.registerAdapter(chip.stockNo, this, position);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!AppUtil.isEmpty(chip.name) && !AppUtil.isEmpty(chip.stockNo)) {
                viewHolder.stockNameText.setText(Html.fromHtml(H5.colorText("#FFFFFF", chip.name + H5.wrapSmall(chip.stockNo, 2))));
            }

            // The three flags are parsed as integers for the tag view; a non-numeric string throws
            // here and aborts the bind.
            viewHolder.chipTagView.setTagVisibility(Integer.valueOf(chip.foreign_investor), Integer.valueOf(chip.investment_trust), Integer.valueOf(chip.major));

            viewHolder.industryText.setOnClickListener(industryClickListener);
            viewHolder.industryText.setText(chip.industryStr);
            // The item tag feeds stockClickListener, and the industry tag below feeds
            // industryClickListener.
            viewHolder.itemLayout.setTag(chip.name + " " + chip.stockNo);

            viewHolder.stockNameText.setVisibility(View.VISIBLE);
            viewHolder.industryText.setTag(position);
            // A number of -999 hides the score icon; any other value is shown as an integer.
            if (Float.valueOf(chip.number) == -999) {
                viewHolder.tagIcon.setVisibility(View.INVISIBLE);
            } else {
                LayoutHolder.setTagIconNumber(viewHolder.tagIcon, Integer.valueOf(chip.number));
                viewHolder.tagIcon.setVisibility(View.VISIBLE);
            }

            ChipSocketSQL socketClient = chipSocket;
            ItemSocket socket = socketClient != null ? socketClient.getSocket(chip.stockNo) : null;
            // Without socket data for this stock, price, amount and bars are cleared and the item
            // click is not set in this bind.
            if (socket == null) {
                viewHolder.stockPriceText.setText("");
                viewHolder.stockPriceText.setBackgroundResource(R.drawable.bg_round_cell_black);
                viewHolder.amountText.setText("");
                viewHolder.percentView.setVisibility(View.INVISIBLE);
                viewHolder.kBarView.setVisibility(View.INVISIBLE);
                return;
            }
            viewHolder.percentView.setVisibility(View.VISIBLE);
            viewHolder.kBarView.setVisibility(View.VISIBLE);
            // Price and difference are combined into one HTML string, and applyTrendColor colors
            // the text from that string before it is set.
            String stockPriceText = socket.stockPrice + H5.wrapSmall(socket.diffPrice, 2);
            AppUtil.applyTrendColor(context, stockPriceText, viewHolder.stockPriceText);
            viewHolder.stockPriceText.setText(Html.fromHtml(stockPriceText));

            viewHolder.amountText.setText(AppUtil.isEmpty(socket.totalAmount) ? "" : socket.totalAmount + "張");
            viewHolder.percentView.setOpenPrice(10, 10, 10, false);
            // The socket total is cast to int, so any fractional part is dropped before it reaches
            // the percent bar.
            viewHolder.percentView.setRatios(socket.buy, socket.sell, (int) socket.total);

            // The item click is only attached here, after socket data is confirmed, so rows
            // without data cannot be opened in this bind.
            viewHolder.itemLayout.setOnClickListener(stockClickListener);

            viewHolder.kBarView.setItemStockData(socket);

            try {
                // The background is reset to black first. Red is shown when the price equals
                // bullBearSell, green when it equals bullBearBuy, and only when both levels are
                // non-zero.
                viewHolder.stockPriceText.setBackgroundResource(R.drawable.bg_round_cell_black);
                if (socket.bullBearBuy != 0 && socket.bullBearSell != 0) {
                    if (Float.valueOf(socket.price) == socket.bullBearSell) {
                        viewHolder.stockPriceText.setBackgroundResource(R.drawable.bg_round_cell_red2);
                        viewHolder.stockPriceText.setTextColor(Color.WHITE);
                    } else if (Float.valueOf(socket.price) == socket.bullBearBuy) {
                        viewHolder.stockPriceText.setBackgroundResource(R.drawable.bg_round_cell_green2);
                        viewHolder.stockPriceText.setTextColor(Color.WHITE);
                    }
                }

                // The future tag is set from the socket's stock number, both shown and hidden, so
                // recycled rows don't keep the previous state.
                if (FutureUtil.containsStock(socket.stockNum)) {
                    viewHolder.futureTagText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.futureTagText.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Only stores the reference. The caller must notify the adapter, as showCurrentPage does.
         */
        public void setChips(List<ItemStockChip> chips) {
            this.chips = chips;
        }

        /**
         * A stock in either short pool gets a green dot; stocks only in the long pools get the
         * dot's own colors with any earlier filter cleared.
         */
        private void updateFavoriteMark(ImageView pointImageView, String stockNo) {
            if (pointImageView != null) {
                pointImageView.setVisibility(View.VISIBLE);
                if (shortPool1StockNos.contains(stockNo) || shortPool2StockNos.contains(stockNo)) {
                    pointImageView.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
                } else {
                    pointImageView.clearColorFilter();
                }
            }
        }
    }
}
