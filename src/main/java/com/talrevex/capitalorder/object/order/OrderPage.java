/*
 * Runs a stock order-entry page. setStock is the entry point: it locks the inputs, stores the
 * stock, loads its credit rule and reopens two STOMP sockets. The market socket carries trade
 * quotes and the match queue, and the depth socket is opened from an auth load. Every message goes
 * through onMessage on the UI thread to update the price header, the five-level view and the
 * recent-match rows. The first quote for the stock unlocks the inputs. Buy and sell clicks go to
 * placeOrder, which validates the entry and fills a confirmation dialog; its confirm button calls
 * submitOrder, which signs and sends the order using the shared priceContent, stockNo and lotSize.
 */
package com.talrevex.capitalorder.object.order;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.domain.ItemCapitalData;
import com.talrevex.chipquarterback.domain.ItemOwlAuth;
import com.talrevex.chipquarterback.domain.ItemPriceContent;
import com.talrevex.chipquarterback.domain.ItemPriceDepth;
import com.talrevex.capitalorder.domain.ItemPriceMatch;
import com.talrevex.capitalorder.object.delayListener.DelayClickListener;
import com.talrevex.graphview.fifth.FifthOderView;
import com.talrevex.capitalorder.object.order.plugin.CapitalOrderPlugin;
import com.talrevex.capitalorder.object.order.tools.SignDataCallback;
import com.talrevex.capitalorder.object.order.tools.StockPriceController;
import com.talrevex.capitalorder.sample.OrderSample;
import com.talrevex.capitalorder.utils.AlertDialog;
import com.talrevex.capitalorder.utils.AppUtil;
import com.talrevex.capitalorder.utils.DrawUtil;
import com.talrevex.capitalorder.utils.H5;
import com.talrevex.capitalorder.utils.base.BaseStompClient;
import com.talrevex.capitalorder.utils.base.BaseSubscribeHelper;
import com.talrevex.capitalorder.utils.base.SubscribeHelperUtil;
import com.talrevex.capitalorder.utils.http.StocksLoader;
import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.StompHeader;
import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompClient;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class OrderPage extends OrderPageLayout implements
        BaseSubscribeHelper ,
        TextWatcher{

    /**
     * Socket for the trade-quote topic and the match queue. connectMarketSocket replaces it on
     * each call and disconnectSockets nulls it, so error callbacks from an older client no longer
     * match this field.
     */
    BaseStompClient marketStompClient ;
    /**
     * Socket for the five-level depth topic. It is built only from an auth result in
     * connectOwlSocket and, unlike the market socket, does not reconnect by itself.
     */
    BaseStompClient ownStompClient ;
    /**
     * Last match-queue message; its entries fill the rows in dataViews.
     */
    ItemPriceMatch priceMatch;
    /**
     * Latest quote whose symbol equals stockNo, or null before the first one. It supplies the
     * market price, the tick and limit checks in placeOrder, the row colours and the market-mode
     * order price.
     */
    ItemPriceContent priceContent;
    String stockNo;
    String stockName;

    /**
     * Shares per entered volume unit. refreshOrderButtons sets it from the option type (1 for 零股,
     * 1000 for 盤後 and 整股), and it multiplies the volume in the total, in the dialog and in the
     * submitted order.
     */
    int lotSize = 1000;
    /**
     * Scratch index shared by row creation and match filling in onMessage; it holds no state
     * between messages.
     */
    int dataIndex = 0;

    /**
     * Groups digits with commas and drops decimals, e.g. 1234567 becomes "1,234,567".
     */
    DecimalFormat numberFormat = new DecimalFormat("###,###,###,###,###");
    /**
     * Retry alert for the market socket, built once in the constructor and re-shown by onError.
     */
    AlertDialog connectErrorDialog = new AlertDialog() ;
    AlertDialog ownConnectErrorDialog = new AlertDialog() ;
    OrderDialog orderDialog ;

    /**
     * Recent-match rows, created on the first quote that has a measured height. Element 0 ends up
     * at the bottom of the container and the last element at the top.
     */
    List<DataView> dataViews = new ArrayList<>();
    /**
     * The order condition that submitOrder sets for each order: "0" ROD, "1" IOC, "2" FOK.
     */
    String optionCode = "0" ;

    public OrderPage(Context context) {
        super(context);

        // The dialog gets the plugin and certModel from the base layout; the constructor then
        // wires its confirm button to submitOrder.
        orderDialog = new OrderDialog(this.context, plugin, certModel);
        orderDialog.confirmButton.setText("確定");
        // placeOrder stores the action text in the confirm button's tag, so the tag picks the side
        // here: "買入" sends "B" and any other value sends "S".
        orderDialog.confirmButton.setOnClickListener(new DelayClickListener(1500) {
            @Override
            public void onDelayClick(View v) {
                //開啟憑證
                orderDialog.cancel();
                if("買入".equals(v.getTag())){
                    submitOrder("B");
                }else {
                    submitOrder("S");
                }
            }
        });

        //下單-買入
        editPriceSection.buyButton.setOnClickListener(new DelayClickListener(1500) {
            @Override
            public void onDelayClick(View v) {
                placeOrder("買入");
            }
        });

        //下單-賣出
        editPriceSection.sellButton.setOnClickListener(new DelayClickListener(1500) {
            @Override
            public void onDelayClick(View v) {
                // The sell path passes the button's own text. placeOrder shows it in the dialog
                // and stores it as the confirm tag, where any value other than "買入" counts as a
                // sell.
                placeOrder(((TextView)v).getText().toString());
            }
        });


        // Builds the retry alert and hides it at once, so a dialog already exists when onError
        // later shows it through getDialog(). Retry disconnects the current client before
        // connectMarketSocket creates a new one.
        connectErrorDialog.showAlert(this.context, "重試", new AlertDialog.OnAlertClickListener() {
            @Override
            public void onClick2(Dialog dlg) {
                dlg.cancel();
                if(marketStompClient != null){
                    marketStompClient.disconnect();
                }
                connectMarketSocket();
            }
        },null,null,"與伺服器連線失敗，請稍後再試。");
        connectErrorDialog.dismiss();

        // Retry for the depth socket reloads auth for the current stock instead of reconnecting
        // directly, because the depth socket needs a fresh URL and token from that auth.
        ownConnectErrorDialog.showAlert(this.context, "重試", new AlertDialog.OnAlertClickListener() {
            @Override
            public void onClick2(Dialog dlg) {
                dlg.cancel();
                loadOwlAuth(stockNo);
            }
        },null,null,"與伺服器連線失敗，請稍後再試。");
        ownConnectErrorDialog.dismiss();

        /*
            五檔點進價格時也要變更輸入板上的價格
         */
        topFifthSection.fifthView.setOnClickFifthListener(new FifthOderView.OnClickFifthListener() {
            @Override
            public void onClickFifth(String oderPrice) {
                // Only in typed-price mode is the tapped depth price copied in; in market mode the
                // field holds "市價" and stays disabled.
                if(editPriceSection.priceController.isCurrentPriceType()){
                    editPriceSection.priceInput.setEditText(oderPrice);
                    editPriceSection.priceInput.moveCursorToEnd();
                }

            }
        });

        /*
         選擇委託類型後若為整股ROD , IOC , FOK 則數量自動為1
         選擇委託類型若為盤後則數量自動為1
         */
        editPriceSection.priceController.setOnTypeChangeListener(new StockPriceController.OnTypeChangeListener() {
            @Override
            public void onTypeChanged() {
                // A type change reapplies the button rules, the lot size and the price field
                // state.
                refreshOrderButtons();
            }

            @Override
            public void onOptionChosen(String option) {
                if(option.contains("整股") || option.contains("盤後")){
                    editPriceSection.volumeInput.setEditText("1");
                }
            }
        });


        // Both inputs report to this page, so every edit of price or volume re-runs
        // updateVolumeText through onTextChanged.
        editPriceSection.priceInput.editText.addTextChangedListener(this);
        editPriceSection.volumeInput.editText.addTextChangedListener(this);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateVolumeText();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Maps the controller's invest type to the label shown in the confirmation dialog. "借" becomes
     * "借券", and "沖" or any unlisted type falls back to "現股".
     */
    private String getInvestTypeName(){
        switch (editPriceSection.priceController.getInvestType()){
            case "現股":
                return "現股";
            case "融券":
                return "融券";
            case "融資":
                return "融資";
            case "借":
                return "借券";
            case "沖":
                return "現股";
        }
        return "現股";
    }

    /*
        取得五檔報價資訊，如果沒有回傳0
     */
    private String getMarketPrice(){
        // The quote's price is used only while its symbol matches stockNo, so a leftover quote
        // from the previous stock is never priced. The fallback "0" parses to 0, which placeOrder
        // treats as an invalid price.
        return priceContent != null &&
                !AppUtil.isEmpty(priceContent.symbol) &&
                priceContent.symbol.equals(stockNo) ? priceContent.price : "0" ;
    }
    private void connectMarketSocket(){
        // A new client is created on every call, using the socket domain from resources and no
        // extra headers. On connect it subscribes to "/topic/stock0.<stockNo>" for quotes and to
        // the match queue.
        marketStompClient = new BaseStompClient(
                context,
                context.getString(R.string.web_socket_domain),null,
                new BaseStompClient.ConnectStatusListener() {
                    @Override
                    public void onConnected(StompClient client, String connectId) {
                        subscribe(client,
                                "/topic/stock0." + stockNo ,
                                "/user/queue/match");
                    }

                    @Override
                    public void onError(BaseStompClient stompClient, String error) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The alert appears only for the current client while it is
                                // disconnected and the dialog is not already up. This drops errors
                                // from replaced or nulled clients and avoids stacking alerts.
                                if (stompClient == marketStompClient && marketStompClient != null&&
                                        !marketStompClient.isConnected() &&
                                        connectErrorDialog.getDialog() != null &&
                                        !connectErrorDialog.getDialog().isShowing()){
                                    connectErrorDialog.getDialog().show();
                                }
                            }
                        });
                    }
                });
        // The market socket retries by itself; the depth socket sets this to false and depends on
        // its retry dialog instead.
        marketStompClient.autoReconnect = true;
    }

    public void loadUnrealizedProfit(){
        // Each unrealized record for the current stock adds five values: trade kind, market value,
        // sign-coloured profit, available shares and average price. More than one matching record
        // makes the list longer than five, and no match gives five "-" placeholders.
        plugin.queryUnrealized((Activity) context, new CapitalOrderPlugin.UnRealizedListener() {
            @Override
            public void callback(ItemCapitalData itemCapitalData, List<ItemCapitalData.UnRealizedData> list) {
                List<String> configData = new ArrayList<>();
                if(!AppUtil.isEmpty(list)){
                    for (ItemCapitalData.UnRealizedData data: list) {

                        if(stockNo.equals(data.stockId)){
                            String availableNo = "-" ;
                            try {
                                // Available shares are stockNos minus unknowNos, e.g. "3000" and
                                // "1000" give "2000". Non-numeric values keep "-".
                                availableNo = String.valueOf(
                                        Integer.valueOf(data.stockNos) -
                                                Integer.valueOf(data.unknowNos));
                            }catch (Exception e){
                            }
                            configData.add(data.tradeKind);
                            configData.add(plugin.formatAmount(data.marketValue));
                            // The profit is truncated toward zero before formatting, e.g. "-123.7"
                            // becomes -123.
                            configData.add(plugin.colorBySign(plugin.formatAmount(String.valueOf(
                                    Float.valueOf(data.profit).intValue()))));
                            configData.add(plugin.formatAmount(availableNo));
                            configData.add(plugin.formatPrice(data.avgPrice));
                        }
                    }
                }

                if (AppUtil.isEmpty(configData)){
                    List<String> placeholder = new ArrayList<>(Arrays.asList("-","-","-","-","-"));
                    configData = placeholder;
                }

                inventorySection.valueTabBar.setDataSource(
                        configData,
                        null,
                        0
                );
            }
        });
    }

    public void loadCreditRule(){
        // Nothing is queried without a stock. The reply builds text only when its companyNo equals
        // stockNo, so a late reply for an earlier stock clears the label instead of showing the
        // wrong rule.
        if(!AppUtil.isEmpty(stockNo)){
            plugin.queryStockRule(
                    (Activity) context ,
                    stockNo ,
                    (error,data)-> {
                        String ruleText = "";
                        if(!AppUtil.isEmpty(data) &&
                                stockNo.equals(data.companyNo)){
                            String lendPlus ;
                            String contractPlus ;

                            // Both the margin and the short label follow creditStopFlag: "0" shows
                            // the percent truncated to an integer (e.g. creditPercent "60.0" gives
                            // "資60%"), "1" shows the stopped form, "9" the cancelled form, and any
                            // other flag an empty string.
                            if("0".equals(data.creditStopFlag)){
                                lendPlus = String.format("資%d%%",Float.valueOf(data.creditPercent).intValue());
                            }else if("1".equals(data.creditStopFlag)){
                                lendPlus = "停資";
                            }else if("9".equals(data.creditStopFlag)){
                                lendPlus = "資取消";
                            }else{
                                lendPlus = "";
                            }


                            if("0".equals(data.creditStopFlag)){
                                contractPlus = String.format("券%d%%",Float.valueOf(data.lendPercent).intValue());
                            }else if("1".equals(data.creditStopFlag)){
                                contractPlus = "停券";
                            }else if("9".equals(data.creditStopFlag)){
                                contractPlus = "券取消";
                            }else{
                                contractPlus = "";
                            }

                            String contra = "0".equals(data.contra)?"禁沖":"可沖";


                            // The margin quota "9999" is shown as 不限. The short quota is shown as
                            // received, and contra "0" means 禁沖 while anything else means 可沖.
                            ruleText = String.format(
                                    "%s %s 資餘%s 券餘%s %s" ,
                                    lendPlus,
                                    contractPlus,
                                    (data.creditQuota.equals("9999" )?"不限":data.creditQuota),
                                    (data.lendQuota),
                                    contra);

                        }

                        stockInfoSection.changeText.setText(ruleText);

                        // The unrealized profit is loaded only after a rule query whose result
                        // code is "0", so both panels refresh together.
                        if(error != null && "0".equals(error.result)){
                            loadUnrealizedProfit();
                        }
                    });
        }
    }

    /*
        下單時顯示數量與總花費的計算
     */
    public void updateVolumeText(){

        double orderPrice = 0 ;
        try{
            // In market-price mode the estimate uses the live quote through getMarketPrice;
            // otherwise it uses the typed text. Unparsable text leaves 0.
            orderPrice = Float.valueOf(editPriceSection.priceController.isMarketPriceType() ?
                    getMarketPrice() : editPriceSection.priceInput.editText.getText().toString());
        }catch (Exception exception){
            //空值
        }

        int volume = 0;
        try{
            volume = Integer.valueOf(editPriceSection.volumeInput.editText.getText().toString());
        }catch (Exception exception){
            //空值
        }

        double totalPrice = 0 ;
        // Example: price 25.5, volume 3 and lotSize 1000 give 76500, shown as "單位 1,000 股 , 約
        // 76,500 元". A zero total drops the estimate, and a field showing "市價" prints "--" in
        // place of the amount.
        totalPrice = orderPrice * volume * lotSize;

        boolean isOrderWithMarketPrice = "市價".equals(editPriceSection.priceInput.editText.getText().toString());
        editPriceSection.unitLabel.setText(
                ("單位 " + numberFormat.format(lotSize) + " 股" +
                        (totalPrice != 0 ?
                                (" , 約 " + (isOrderWithMarketPrice ?
                                        "--" : numberFormat.format(Math.ceil(totalPrice))) + " 元") :
                                ""))
        );
    }

    public void refreshOrderButtons(){
        // Both buttons are first reset to the enabled style, so a grey or dimmed style left by an
        // earlier type does not carry over. The cases below then override it.
        editPriceSection.buyButton.setEnabled(true);
        editPriceSection.buyButton.setAlpha(1.0f);
        editPriceSection.buyButton.setTextColor(Color.WHITE);
        editPriceSection.buyButton.setBackgroundRes(R.drawable.order_page_btn_buy);
        editPriceSection.sellButton.setEnabled(true);
        editPriceSection.sellButton.setAlpha(1.0f);



        int course =-1;
        switch(editPriceSection.priceController.getInvestType()){
            case "借":
                course = 0;
                break;
            case "融券":
                course = 1;
                break;
            case "沖":
                course = 2;
                break;
            case "融資":
                course = 3;
                break;
            case "現先賣":
                course = 4;
                break;
        }

        // Only 借 and 現先賣 turn off the buy button; 借 dims it and 現先賣 greys its text and background,
        // while 融券, 融資 and unlisted types keep both buttons as reset.
        switch (course){
            case 0:
                /*
                    借券只能賣出
                 */
                editPriceSection.buyButton.setEnabled(false);
                editPriceSection.buyButton.setAlpha(0.2f);
                editPriceSection.sellButton.setEnabled(true);
                editPriceSection.sellButton.setAlpha(1.0f);
                break;
            case 1:
                break;
            case 2:
                editPriceSection.buyButton.setEnabled(true);
                editPriceSection.buyButton.setAlpha(1.0f);
                editPriceSection.sellButton.setEnabled(true);
                editPriceSection.sellButton.setAlpha(1.0f);
                break;
            case 3:
                break;
            case 4:
                editPriceSection.buyButton.setEnabled(false);
                editPriceSection.buyButton.setTextColor(Color.DKGRAY);
                editPriceSection.buyButton.setBackgroundRes(R.drawable.order_page_btn_unbuy);
                break;
        }


        // An option type not listed here keeps the previous lotSize.
        switch (editPriceSection.priceController.getOptionType()){
            case "零股":
                /*
                    零股為1單位
                 */
                lotSize = 1 ;
                break;
            case "盤後":
                /*
                    盤後為1000單位
                 */
                lotSize = 1000 ;
                break;
            case "整股ROD":
            case "整股IOC":
            case "整股FOK":
                //整股為千單位
                lotSize = 1000 ;
                break;
        }

        // The total is recomputed after lotSize changes, so the estimate uses the new unit.
        updateVolumeText();

        // Typed-price mode refills and unlocks the price field; market mode writes "市價" and locks
        // it.
        if(editPriceSection.priceController.isCurrentPriceType()){
            editPriceSection.priceInput.fillPriceFromContent();
            editPriceSection.priceInput.setEnable(true);
        }else{
            editPriceSection.priceInput.setEditText("市價");
            editPriceSection.priceInput.setEnable(false);
        }

    }
    private void submitOrder(String actionType) {
        // The stock number is captured now so that the success toast looks up the stock that was
        // actually ordered.
        String tempStockNo = stockNo;

        boolean isMarketTradeType = editPriceSection.priceController.isCurrentPriceType();
        String investType = editPriceSection.priceController.getOptionType();

        // 盤後 and 零股 orders are ROD, as 整股ROD is.
        if(!investType.contains("整股") || "整股ROD".equals(investType)){
            optionCode = "0";
        }else if("整股IOC".equals(investType)){
            optionCode = "1";
        }else if("整股FOK".equals(investType)){
            optionCode = "2";
        }

        String type = editPriceSection.priceController.getInvestType();
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // Volume is sent in shares, e.g. 3 units with lotSize 1000 give 3000.
        int volume = Integer.valueOf(editPriceSection.volumeInput.editText.getText().toString()) * lotSize ;
        // The string to sign is the account number, stock number, share count and a yyyyMMddHHmmss
        // timestamp joined with no separator. The same timestamp is appended to the account number
        // in a later order field.
        String temp = plugin.getSavedAccount().acno + stockNo + volume + timestamp;


        plugin.signWithCert((Activity) context, temp, new SignDataCallback() {
            @Override
            public void onSignData(CapitalSignData capitalSignData) {
                ((Activity)context).runOnUiThread(()->{
                    // Placed on the UI thread because it reads the input views. Codes used: 借 "4",
                    // 融券 "3", 融資 "2", other types "1". The price-kind field is "1" only for a 整股
                    // option outside typed-price mode. The session field is "0" for 整股, "2" for 零股
                    // and "3" for other options such as 盤後.
                    plugin.placeOrder(
                            (Activity) context ,
                            stockNo,
                            "借".equals(type)?"4":"融券".equals(type)?"3":"融資".equals(type)?"2":"1",
                            actionType,
                            String.valueOf(volume),
                            isMarketTradeType ? editPriceSection.priceInput.editText.getText().toString() : priceContent.price,
                            investType.contains("整股") && !isMarketTradeType ? "1" : "2",
                            "''",
                            optionCode,
                            investType.contains("整股") ? "0" : "零股".equals(investType) ? "2" : "3",
                            plugin.getSavedAccount().acno + timestamp ,
                            capitalSignData.signerId ,
                            capitalSignData.signedText ,
                            capitalSignData.timestamp ,
                            capitalSignData.signatureValue ,
                            (orderResponseData,orderUserPriceData)->{
                                // Only a result of "0" shows the toast, red for a buy and green
                                // for a sell; other results produce no message here.
                                if("0".equals(orderResponseData.result)) {
                                    /*
                                        查詢股票，以便由OrderSample.stockMap取得股票名稱。
                                     */
                                    OrderSample.stocksLoader.queryStock(context, tempStockNo, new StocksLoader.OnReplyListener() {
                                        @Override
                                        public void onReply(String stockName, boolean isMarketOpen) {
                                            /*
                                                委託成功
                                             */
                                            String showText = ("委託成功 "+
                                                    (("B".equals(actionType))?"買入 ":"賣出 " )+
                                                    OrderSample.stockMap.get(stockName).stockName+
                                                    " "+(volume)+" 股");

                                            plugin.showToast(
                                                    "B".equals(actionType) ? Color.RED : Color.GREEN,
                                                    showText);
                                        }
                                    });
                                }
                            });
                });
            }
        });
    }

    private void loadOwlAuth(String checkStockNo){
        // The requested stock number travels with the listener, so a reply can be matched against
        // the stock shown when it arrives.
        OrderSample.owlWebSocketLoader.loadAuth(context, new PageAuthListener(OrderPage.this , checkStockNo));
    }
    public void placeOrder(String orderActionType){
        // Nothing is validated or shown when the order view reports that its layout is not ready.
        if(!orderView.initLayout())return;
        //驗證可否下單
        double orderPrice = 0;
        try{
            String temp = editPriceSection.priceInput.editText.getText().toString();
            int dif = temp.indexOf(".");
            // Text such as "市價" makes BigDecimal throw, which leaves orderPrice at 0. Market
            // orders are let through later by their text, not by this value.
            BigDecimal decimal = new BigDecimal(temp);

            if(editPriceSection.priceController.isCurrentPriceType()){
                orderPrice = decimal.doubleValue();
            }else {
                orderPrice = Float.valueOf(getMarketPrice());
            }

            try {
                // Digits after the second decimal must all be zero. "25.505" keeps "5" and zeroes
                // the price, "25.500" keeps "0" and passes, and "25.50" is not checked.
                if (dif != -1 && temp.length() - dif > 3 ){
                    //小數點第三位以後有非0數字時價格無效
                    int decimalValue = Integer.valueOf(temp.substring(dif + 3));
                    if(decimalValue != 0){
                        orderPrice = 0;
                    }
                }
            }catch (Exception ignored){
                //保留已取得的價格
            }

        }catch (Exception exception){
            //空值
        }

        float orderVolume = 0 ;
        try{
            orderVolume = Float.valueOf(editPriceSection.volumeInput.editText.getText().toString());
        }catch (Exception exception){
            //空值
        }


        boolean isPriceVaild = false ;
        try{
            // The price in hundredths must be a multiple of the tick size and lie between the
            // limits. If getTickSize returned 5, 25.55 would give 2555 % 5 = 0 and pass, while
            // 25.53 leaves 3 and fails. A missing quote throws and leaves the price invalid.
            isPriceVaild = new BigDecimal(String.valueOf(orderPrice))
                    .multiply(new BigDecimal(100)).intValue() % AppUtil.getTickSize(orderPrice) == 0 &&
                    priceContent.bullBearBuy <= orderPrice && priceContent.bullBearSell >= orderPrice;
        }catch (Exception ignored ){
            //空值
        }

        // Any price other than the exact text "市價" must be non-zero and valid, and a page without
        // a stock is always rejected.
        if((orderPrice == 0.0 && !"市價".equals(editPriceSection.priceInput.editText.getText().toString())) ||
                (!isPriceVaild && !"市價".equals(editPriceSection.priceInput.editText.getText().toString())) ||
                stockNo == null){
            //非法單價， 僅市價時可以有例外
            new AlertDialog().showAlert(
                    context,
                    context.getString(R.string.alert_button_ok),
                    null,null,null,
                    "請輸入有效的委託價格");
            return;
        }

        // An empty or unparsable volume parses to 0 and is rejected here.
        if(orderVolume == 0 ){
            //委託數量無效
            new AlertDialog().showAlert(
                    context,
                    context.getString(R.string.alert_button_ok),
                    null,null,null,
                    "請輸入有效的委託數量");
            return;
        }


        if(orderDialog != null){
            String colorE = "";
            if("買入".equals(orderActionType)){
                colorE = "#FF0000";
            }else{
                colorE = "#02b705";
            }

            int volume = Integer.valueOf(editPriceSection.volumeInput.editText.getText().toString()) * lotSize;
            // The tag carries the side to the confirm button's listener in the constructor.
            orderDialog.confirmButton.setTag(orderActionType);
            orderDialog.confirmButton.setBackgroundColor(
                    "買入".equals(orderActionType) ?
                    Color.RED :
                    Color.parseColor("#02b705"));

            orderDialog.actionTabBar.setBackgroundColor("買入".equals(orderActionType) ?
                    Color.RED :
                    Color.parseColor("#02b705"));

            orderDialog.actionTabBar.setDataSource(
                    new ArrayList<>(Arrays.asList("請確認"+orderActionType+"下單資料")),
                    null,
                    0
            );

            //title , value
            List<String> configData = new ArrayList<>(Arrays.asList(
                    "帳號", H5.fontColor(colorE,plugin.getSavedAccount().text),
                    "商品",H5.fontColor(colorE,stockNo+" "+stockName),
                    "委託",H5.fontColor(colorE,getInvestTypeName()+" - "+orderActionType),
                    "價格", H5.fontColor(colorE,"市價".equals(editPriceSection.priceInput.editText.getText().toString())?"市價":String.format("%.2f", orderPrice)),
                    "股數", H5.fontColor(colorE,numberFormat.format(volume) + " 股")
            ));
            orderDialog.detailTabBar.setDataSource(
                    configData,null,0
            );

            // The dialog is shown only if it is not already open, so repeated clicks refill the
            // open dialog.
            if(!orderDialog.isShowing())orderDialog.show();
        }
    }

    public void reloadStock(){
        // Market socket and depth auth are started only when a stock is set.
        if(!AppUtil.isEmpty(stockNo)){
            connectMarketSocket();
            loadOwlAuth(stockNo);
        }
    }

    public void setStock(@NonNull String stockNo,@NonNull String stockName){
        // Selecting the stock already shown does nothing, so its sockets stay connected.
        if(!AppUtil.isEmpty(this.stockNo) && this.stockNo.equals(stockNo))return;

        // Inputs and both buttons stay locked until the first quote for the new stock arrives;
        // onMessage re-enables them only while both buttons are disabled.
        stockInfoSection.changeText.setText("");
        editPriceSection.setEditEnabled(false);
        editPriceSection.buyButton.setEnabled(false);
        editPriceSection.buyButton.setAlpha(0.2f);
        editPriceSection.sellButton.setEnabled(false);
        editPriceSection.sellButton.setAlpha(0.2f);

        this.stockNo = stockNo;
        this.stockName = stockName;
        stockInfoSection.stockNameText.setText(this.stockName);

        // The click reads stockName and stockNo when it fires, so it always opens the current
        // stock. The activity is looked up by class name, and a missing class only logs a trace.
        stockInfoSection.stockNameText.setOnClickListener(v-> {
            try {
                Intent intent = new Intent(context , Class.forName("com.talrevex.chipquarterback.activity.ActivityStockInfo"));
                intent.putExtra("page_data",this.stockName + " " +  this.stockNo);
                context.startActivity(intent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        });

        // The credit rule, and the profit that follows it, load only when the plugin reports a
        // login.
        if(OrderSample.capitalPlugin.checkLogin((Activity) context, ""))loadCreditRule();

        // Old sockets are closed before new ones open, so the previous stock's subscriptions stop
        // delivering.
        disconnectSockets();
        reloadStock();

    }

    public void connectOwlSocket(String destStockNo ,  ItemOwlAuth orderOwlAuth){
        // A missing auth leaves any existing depth socket in place.
        if(orderOwlAuth == null)return ;
        if(ownStompClient !=null){
            ownStompClient.disconnect();
            ownStompClient = null ;
        }
        // Past this point the old depth client is already closed. The new one is built only when
        // destStockNo is empty or equals the current stock, so a stale reply for another stock
        // leaves no depth socket.
        if(!(destStockNo != null &&
            (AppUtil.isEmpty(destStockNo) || destStockNo.equals(stockNo))))
        {
            return ;
        }
        if(ownStompClient == null){
            // The auth supplies both the socket URL and a token sent in a Bearer header. On
            // connect the client subscribes to "/topic/stock1.<destStockNo>".
            ownStompClient = new BaseStompClient(
                    context ,
                    orderOwlAuth.websocketServiceUrl,
                    BaseStompClient.headersOf(new StompHeader("Bearer", orderOwlAuth.token)),
                    new BaseStompClient.ConnectStatusListener() {
                        @Override
                        public void onConnected(StompClient client, String connectId) {
                            subscribe(client ,
                                    "/topic/stock1." + destStockNo);
                        }

                        @Override
                        public void onError(BaseStompClient stompClient, String error) {
                            // The same guard as the market socket is applied before switching
                            // threads; only the show runs on the UI thread.
                            if(stompClient == ownStompClient && ownStompClient != null &&
                                    !ownStompClient.isConnected() &&
                                    ownConnectErrorDialog.getDialog() != null &&
                                    !ownConnectErrorDialog.getDialog().isShowing()){
                                ((Activity)context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ownConnectErrorDialog.getDialog().show();
                                    }
                                });
                            }
                        }
                    });
        }
        ownStompClient.autoReconnect = false;
    }

    public void disconnectSockets(){
        // Nulling both fields makes the error callbacks of the closed clients fail their identity
        // check, so they show no alert.
        if(marketStompClient !=null){
            marketStompClient.disconnect();
            marketStompClient = null ;
        }

        if(ownStompClient !=null){
            ownStompClient.disconnect();
            ownStompClient = null ;
        }
    }


    @Override
    public void onMessage(StompClient stompClient, String topicPath, Object data) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Everything here runs on the UI thread, and messages are ignored while the topic,
                // the data or the stock is empty.
                if(AppUtil.isEmpty(topicPath) || AppUtil.isEmpty(data) || AppUtil.isEmpty(stockNo))return ;
                if( topicPath.contains("/topic/stock0.")){
                    //市場成交報價

                    if(!AppUtil.isEmpty(stompClient)){
                        bindClient(context, stockNo , stompClient);
                    }

                    ItemPriceContent itemPrice = (data instanceof ItemPriceContent) ? (ItemPriceContent)data : null ;
                    // Quotes are kept only for the current stock, so a late quote from a previous
                    // subscription cannot update the page.
                    if(itemPrice !=null && stockNo.equals(itemPrice.symbol)) {
                        priceContent = itemPrice;
                        editPriceSection.priceInput.setItemPriceContent(itemPrice);
                        // The price field is disabled either right after setStock or in market
                        // mode. With any text other than "市價" it is unlocked and filled with the
                        // trade price; with "市價" it stays locked and only the estimate is
                        // refreshed.
                        if(!editPriceSection.priceInput.isEnabled()){
                            if(!"市價".equals(editPriceSection.priceInput.editText.getText().toString())){
                                //非市價時以成交價填入委託價格
                                editPriceSection.priceInput.setEnable(true);
                                editPriceSection.priceInput.editText.setText(itemPrice.price);
                            }else {
                                updateVolumeText();
                            }
                        }

                        if(!editPriceSection.volumeInput.isEnabled()){
                            editPriceSection.volumeInput.setEnable(true);
                        }

                        if(!editPriceSection.priceController.isEnabled()) {
                            editPriceSection.priceController.setEnabled(true);
                        }

                        // Buttons are refreshed only while both are disabled, which after setStock
                        // means the first quote. A type rule that disables only one button is
                        // therefore not undone by later quotes.
                        if(!editPriceSection.buyButton.isEnabled() && !editPriceSection.sellButton.isEnabled()){
                            refreshOrderButtons();
                        }

                        try{
                            // The reference price and limits go to the depth view; an unparsable
                            // reference skips that update.
                            topFifthSection.fifthView.setReferencePrice(
                                    Float.valueOf(itemPrice.reference),
                                    itemPrice.bullBearSell,
                                    itemPrice.bullBearBuy,
                                    true);
                        }catch (Exception exception){
                        }
                        float spreadControl = AppUtil.isFloat(itemPrice.spread) ? Float.valueOf(itemPrice.spread) : 0 ;
                        String spreadCalChar ;
                        String spreadColor ;
                        // Positive spread: "+" and ▲ with the rise colour. Negative: ▼ with the
                        // fallen colour. Zero or unparsable: white with no mark.
                        if(spreadControl == 0){
                            spreadCalChar = "";
                            spreadColor = "";
                            stockInfoSection.stockPriceText.setTextColor(Color.WHITE);
                        }else if(spreadControl > 0 ){
                            spreadCalChar = "+";
                            spreadColor = "▲";
                            stockInfoSection.stockPriceText.setTextColor(ContextCompat.getColor(context,R.color.rise));
                        }else if(spreadControl < 0) {
                            spreadCalChar = "";
                            spreadColor = "▼";
                            stockInfoSection.stockPriceText.setTextColor(ContextCompat.getColor(context,R.color.fallen));
                        }else{
                            spreadCalChar = "";
                            spreadColor = "";
                        }


                        AppCompatTextView _t = stockInfoSection.stockPriceText ;
                        try{
                            //漲跌停顯示
                            _t.setBackgroundResource(0);
                            if(itemPrice.bullBearBuy != 0 && itemPrice.bullBearSell != 0) {
                                if (Float.valueOf(itemPrice.price) == itemPrice.bullBearSell) {
                                    //當現價是漲停時
                                    _t.setBackgroundResource(R.drawable.limit_rise_style);
                                    stockInfoSection.stockPriceText.setTextColor(Color.WHITE);
                                } else if (Float.valueOf(itemPrice.price) == itemPrice.bullBearBuy) {
                                    //當現價是跌停時
                                    _t.setBackgroundResource(R.drawable.limit_fallen_style);
                                    stockInfoSection.stockPriceText.setTextColor(Color.WHITE);
                                }
                            }
                        }catch (Exception exception){
                            exception.printStackTrace();
                        }

                        try {
                            // Example: spread "0.5" and rate "2.04" give "+0.5 (+2.04%)▲". A rate
                            // of "--" shows no change text.
                            String spreadText = itemPrice.rate.equals("--") ? "" : String.format(spreadCalChar + "%s (" + spreadCalChar + "%s",itemPrice.spread,itemPrice.rate + "%)" + spreadColor);
                            stockInfoSection.stockPriceText.setText(
                                    Html.fromHtml(itemPrice.price + " " + H5.wrapSmall(spreadText,2))
                            );
                            // The row count is the height left under the inventory strip (the
                            // page's last section) divided by the scaled row height, plus one. For
                            // example, 130 / 20 + 1 gives 7 rows. The container height is fixed on
                            // the first quote only.
                            int restViewHeight = measuredHeight - inventorySection.container.getBottom();
                            mode = restViewHeight / resizeUtil.scale(20) + 1;
                            if(!isLoaded){
                                rootLayout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resizeUtil.scale(20) * mode));
                                isLoaded = true ;
                            }

                            // Rows are made only once, when the container is still empty. They are
                            // added from the last to the first, so the last element sits at the
                            // top.
                            if(mode != 0 && rootLayout2.getChildCount() == 0){
                                for (int i = 0 ; i < mode ; i++){
                                    dataViews.add(new DataView(context));
                                }
                                dataIndex = dataViews.size() - 1;
                                while (dataIndex >= 0){
                                    rootLayout2.addView(dataViews.get(dataIndex), new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, resizeUtil.scale(20)));
                                    dataIndex--;
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }

                }else if(topicPath.contains("/topic/stock1.")){
                    //五檔買賣資訊
                    ItemPriceDepth itemPriceDepth = (data instanceof ItemPriceDepth) ? (ItemPriceDepth)data : null ;
                    if(itemPriceDepth != null){
                        try {
                            topFifthSection.fifthView.setDepthData(
                                    itemPriceDepth.pricesBuy,
                                    itemPriceDepth.amountsBuy,
                                    itemPriceDepth.pricesSell,
                                    itemPriceDepth.amountsSell);
                        }catch (Exception exception){
                        }
                    }
                }else if(topicPath.contains("/user/queue/match")){
                    //最近成交
                    priceMatch = (ItemPriceMatch) data;
                    if(priceMatch == null || priceMatch.match == null || priceMatch.match.size() == 0)return ;
                    // The index runs down while the rows run up, so the top row (last element)
                    // gets match entry 0. A row whose entry is missing keeps its old data because
                    // the lookup error is swallowed.
                    dataIndex = dataViews.size() - 1;
                    for (DataView dataView : dataViews){
                        try{
                            dataView.setRowData(priceMatch.match.get(dataIndex));
                        }catch (Exception e){
                        }
                        dataIndex--;

                    }

                }
            }
        });
    }

    /**
     * One recent-match row drawn directly on the canvas from a comma-separated string. It holds a
     * time column followed by four right-aligned columns.
     */
    private class DataView extends RelativeLayout {
        public int textSize = 14 ;
        /**
         * Index 0 draws text and index 1 fills the cell backgrounds.
         */
        private Paint[] paints = new Paint[2];
        private DecimalFormat volumeFormat;
        private DecimalFormat priceFormat;
        private String rowData;
        public int rowHeight;

        public DataView(Context context) {
            super(context);
            priceFormat = new DecimalFormat("0.##");
            priceFormat = new DecimalFormat("0.00");
            volumeFormat = new DecimalFormat("###,###,###");

            setBackgroundColor(Color.BLACK);

            // Used for the text baseline in drawRow.
            rowHeight = resizeUtil.scale(22);
            for (int i = 0 ; i < paints.length ; i++){
                paints[i] = new Paint();
            }
            initPaints();
        }
        /**
         * Also called on every draw, because drawRow changes paint 0's alignment and colours;
         * without the reset the next row's time would be drawn right-aligned.
         */
        private void initPaints() {
            paints[0].setAntiAlias(true);
            paints[0].setStrokeWidth(DrawUtil.dpToPx(context, 1.0f));
            paints[0].setTextSize(DrawUtil.dpToPx(context, textSize));
            paints[0].setTextAlign(Paint.Align.CENTER);
            paints[0].setColor(Color.WHITE);

            paints[1].setAntiAlias(true);
            paints[1].setStrokeWidth(DrawUtil.dpToPx(context, 1.0f));
            paints[1].setTextSize(DrawUtil.dpToPx(context, textSize));
            paints[1].setTextAlign(Paint.Align.CENTER);
            paints[1].setColor(Color.parseColor("#1EA3CB"));
        }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawRow(canvas);
        }

        private void drawRow(Canvas canvas) {
            if(rowData == null)return;
            try {
                resizeUtil.scale(20);
                float _t = resizeUtil.scale(textSize);//內文大小

                // The time column is as wide as a sample time plus 10 scaled units, and the
                // remaining width splits into four equal columns. The time is centred in its
                // column, and every other column is right-aligned at its end.
                int[] size = DrawUtil.measureText(context, "kk:mm:ss", textSize);//時間欄文字寬高
                float _titleWidth = size[0] + resizeUtil.scale(10);
                float width = (measuredWidth - _titleWidth - resizeUtil.scale(10)) / 4 ;
                //文字基線：列高置中後上移
                float y = rowHeight - (rowHeight - _t) / 2 - resizeUtil.scale(2);
                float[] drawX = new float[] {
                        _titleWidth / 2,
                        (_titleWidth) + width,
                        (_titleWidth) + (width * 2),
                        (_titleWidth) + (width * 3),
                        (_titleWidth) + (width * 4)};



                String data[] = rowData.split(",");

                // A row needs at least seven fields, with indexes 0, 1 and 4 through 6 used below;
                // shorter rows draw nothing.
                if(data.length < 7)return;

                initPaints();


                float transactionAmount      = AppUtil.isFloat(data[0]) ? Float.valueOf(data[0]) :0;
                float transactionMarketPrice = AppUtil.isFloat(data[5]) ? Float.valueOf(data[5]) :0 ;
                float transactionLimitPrice  = AppUtil.isFloat(data[6]) ? Float.valueOf(data[6]) :0 ;
                int transitionTotalNo        = AppUtil.isInteger(data[1]) ? Integer.valueOf(data[1]) :0;
                /*
                    可能出現負數，將其歸零
                 */
                if(transactionAmount <= 0)transactionAmount = 0 ;
                if(transactionMarketPrice <= 0)transactionMarketPrice = 0 ;
                if(transactionLimitPrice <= 0)transactionLimitPrice = 0 ;

                colorsFor(transactionAmount);
                paints[0].setColor(Color.parseColor("#223A4D"));
                paints[0].setColor(Color.WHITE);

                SimpleDateFormat parser = new SimpleDateFormat("yyyyMMddkkmmss");
                // An unparsable time throws and the rest of the row is skipped.
                String tim = (new SimpleDateFormat("HH:mm:ss")).format(parser.parse(data[4]));
                canvas.drawText(tim, drawX[0], y, paints[0]);
                paints[0].setTextAlign(Paint.Align.RIGHT);
                drawCell(canvas,drawX[1],y,colorsFor(transactionMarketPrice),transactionMarketPrice);
                drawCell(canvas,drawX[2],y,colorsFor(transactionLimitPrice),transactionLimitPrice);
                drawCell(canvas,drawX[3],y,colorsFor(transactionAmount),transactionAmount);

                // The last column is red when field 0 is closer to field 6 than to field 5, white
                // when the two distances are equal, and green when it is closer to field 5.
                // Example: 25.5 against 25.45 and 25.5 gives distances 0 and 0.05, so red.
                switch (Float.valueOf(Math.abs(transactionAmount - transactionLimitPrice)).compareTo(Math.abs(transactionAmount - transactionMarketPrice))){
                    case -1:
                        paints[0].setColor(Color.RED);
                        break;
                    case 0:
                        paints[0].setColor(Color.WHITE);
                        break;
                    case 1:
                        paints[0].setColor(Color.GREEN);
                        break;
                }
                // A zero or unparsable count prints "-".
                canvas.drawText(transitionTotalNo == 0 ? "-" : volumeFormat.format(transitionTotalNo),width*4+_titleWidth,y,paints[0]);

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onMeasure(int w, int h) {
            super.onMeasure(w, h);
            // The measured width is what drawRow divides into columns.
            measuredWidth = DrawUtil.measureWidth(w);
            measuredHeight = DrawUtil.measureHeight(h);
        }
        /**
         * Returns {text colour, background colour}, where a background of 0 is transparent. At or
         * below 0, or at the reference: white text only. At the lower limit: white on green. At
         * the upper limit: white on red. Above the reference: red text; below it: green text.
         * Without a quote it returns white.
         */
        private int[] colorsFor(float amount) {
            try{
                if(amount <= 0)return new int[]{Color.WHITE,0};
                float k = Float.valueOf(priceContent.reference);
                return  k == amount ? new int[]{Color.WHITE,0} :
                        priceContent.bullBearBuy == amount ? new int[]{Color.WHITE,Color.GREEN}
                                : priceContent.bullBearSell == amount ? new int[]{Color.WHITE,Color.RED}
                                : amount > k ? new int[]{Color.RED,0}
                                : new int[]{Color.GREEN,0};
            }catch (Exception e){
                return new int[]{Color.WHITE,0};
            }
        }
        private void drawCell(
                Canvas canvas,
                float x ,
                float y ,
                @NonNull int[] rectColor,
                float amount){
            // The background rectangle ends at x, is as wide as the formatted text plus 5 scaled
            // units, and reaches from the baseline up by the text height. Text is drawn over it,
            // right-aligned at x, with two decimals (e.g. 25.5 as "25.50").
            int[] _size = DrawUtil.measureText(context, priceFormat.format(amount),
                    textSize);
            paints[0].setColor(rectColor[0]);
            paints[1].setColor(rectColor[1]);
            canvas.drawRect(x - (_size[0]+resizeUtil.scale(5)),
                    y - _size[1],
                    x,
                    y,
                    paints[1]
            );
            canvas.drawText(amount == 0 ? "--" : priceFormat.format(amount) , x ,y,paints[0]);
        }
        public void setRowData(String data){
            rowData = data;
            // postInvalidate queues a redraw, so rows can be updated from any thread.
            postInvalidate();
        }
    }
    @Override
    public BaseSubscribeHelper subscribe(StompClient client, String... topicPaths) {
        // Subscription bookkeeping is delegated to SubscribeHelperUtil, with this page passed as
        // the helper that receives messages in onMessage.
        return SubscribeHelperUtil.subscribe(this, client, topicPaths);
    }

    @Override
    public void bindClient(Context context, String stockNo, StompClient stompClient) {
        SubscribeHelperUtil.bindClient(this ,context, stockNo, stompClient);
    }

    @Override
    public boolean isSubscribed(StompClient client, String topicName) {
        return SubscribeHelperUtil.isSubscribed(this, client, topicName);
    }
}
