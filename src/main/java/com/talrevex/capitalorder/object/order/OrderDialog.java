/*
 * Shows a popup for an existing order where the user can delete it, reduce its quantity or change
 * its price, then signs and sends the change. showOrder stores the order's ReplyData, rebuilds the
 * three detail lists, binds the action tabs and opens a STOMP price stream for the product.
 * onMessage stores each matching price update in priceContent, which the price check in the
 * confirm handler needs. On confirm, the chosen tab decides the mode code and quantity; the plugin
 * builds the data to sign, signs it with the certificate, then sends modifyOrder. The listener is
 * told of the change only when the reply's result is "0".
 */
package com.talrevex.capitalorder.object.order;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.annotation.NonNull;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.domain.ItemCapitalData;
import com.talrevex.chipquarterback.domain.ItemPriceContent;
import com.talrevex.capitalorder.object.order.plugin.CapitalOrderPlugin;
import com.talrevex.capitalorder.object.order.tools.OrderTagPlugin;
import com.talrevex.capitalorder.object.order.tools.SignDataCallback;
import com.talrevex.capitalorder.sample.model.CertModel;
import com.talrevex.capitalorder.utils.AlertDialog;
import com.talrevex.capitalorder.utils.AppUtil;
import com.talrevex.capitalorder.utils.base.BaseStompClient;
import com.talrevex.capitalorder.utils.base.BaseSubscribeHelper;
import com.talrevex.capitalorder.utils.base.SubscribeSupport;
import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrderDialog extends OrderDialogLayout implements OrderTagPlugin, BaseSubscribeHelper {
    /**
     * The order being edited; it is null until showOrder gets a non-null order, and the confirm
     * click does nothing while it is null.
     */
    ItemCapitalData.ReplyData replyData;
    /**
     * Latest price snapshot from the stream; showOrder resets it to null, and the price check
     * reads its bullBearBuy and bullBearSell bounds.
     */
    ItemPriceContent priceContent;
    CapitalOrderPlugin plugin;
    private OrderChangeListener changeListener;
    /**
     * The connection opened by showOrder; on cancel it is disconnected and set back to null.
     */
    BaseStompClient stompClient;


    /**
     * Order matters: ActionTabItemClickListener and the confirm handler both look labels up by the
     * action tab bar's focus index.
     */
    List<String> actionTabs = new ArrayList<>(Arrays.asList("刪單", "減量", "改價"));
    /**
     * Placeholder rows shown before any order is loaded; showOrder replaces all three lists, which
     * are laid out as label, value pairs.
     */
    List<String> fullDetailItems = new ArrayList<>(Arrays.asList("現買", "2330台積電", "委託價格", "300.00", "委託股數", "10 股",
            "成交股數", "3 股", "剩餘股數", "7 股"));
    List<String> quantityItems = new ArrayList<>(Arrays.asList("現買", "2330台積電", "委託數量", "10 單位", "成交數量", "3 單位",
            "剩餘數量", "7 單位"));
    /**
     * Index 3 is the current-price value cell, which onMessage overwrites with each stream update.
     */
    List<String> priceItems = new ArrayList<>(Arrays.asList("現買", "2330台積電", "目前價格", "300.00", "委託價格", "300.00", "成交均價", "300.00"));

    public OrderDialog(@NonNull Context context, CapitalOrderPlugin plugin, CertModel demo) {
        super(context);
        setupListeners(plugin, demo);
    }

    /**
     * True only when the plugin maps the order's orderCate to "零股". This decides whether showOrder
     * shows the quantities formatted or as raw strings.
     */
    boolean buildLayout() {
        return "零股".equals(plugin.getShareType(replyData.orderCate));
    }

    /**
     * Each call creates a new client, and the product's topic is subscribed only after the
     * connection reports it is up.
     */
    private void connectPriceStream(final String productCode) {
        stompClient = new BaseStompClient(
                context,
                context.getString(R.string.web_socket_domain),
                null,
                new BaseStompClient.ConnectStatusListener() {
                    @Override
                    public void onConnected(StompClient client, String status) {
                        subscribe(client, "/topic/stock0." + productCode);
                    }

                    @Override
                    public void onDisconnected(BaseStompClient client, String status) {

                    }
                });
    }

    protected void setupListeners(CapitalOrderPlugin plugin, CertModel demo) {
        this.plugin = plugin;

        // Dropping the stream on cancel stops price updates for an order that is no longer shown.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (null != stompClient) {
                    stompClient.disconnect();
                    stompClient = null;
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (replyData == null) return;
                // Maps the plugin's share type to the category code that is sent: "零股" to "2",
                // "盤後" to "3", anything else to "0".
                String ordercate = "零股".equals(plugin.getShareType(replyData.orderCate)) ? "2" : "盤後".equals(plugin.getShareType(replyData.orderCate)) ? "3" : "0";
                String type = actionTabs.get(actionTabBar.getFocusIndex());
                String orderMode = "";  //委託方式
                // Delete and price change send the order's original quantity; only the reduce
                // branch replaces it.
                String sendQty = replyData.originalQty;
                switch (type) {
                    case "刪單":
                        orderMode = "D";
                        break;
                    case "減量":
                        orderMode = "C";
                        // showAlert always returns true, so each failed check below shows an alert
                        // and ends the click.
                        String originQty = quantityEditText.priceInput.getText().toString().trim();
                        //是否為整數
                        if (!AppUtil.isInteger(originQty)) {
                            if (showAlert("請輸入有效的減少股數")) return;
                        }
                        //大於0
                        try {
                            if (Integer.valueOf(originQty) <= 0) {
                                if (showAlert("「欲減少股數」必須大於 0")) return;
                            }
                            if (Integer.valueOf(originQty) > Integer.valueOf((buildLayout() ? OrderDialog.this : OrderDialog.this).replyData.remainingQty)) {
                                if (showAlert("「欲減少股數」不可大於「剩餘股數」")) return;
                            }
                            // The checked count is kept in sendQty, and that value is what gets
                            // signed and sent as the quantity.
                            sendQty = String.valueOf(Integer.valueOf(originQty) / (buildLayout() ? 1 : 1));
                        } catch (Exception e) {
                            // Reached when a quantity string cannot be parsed, for example an
                            // empty remainingQty, so the user is asked to refresh.
                            AlertDialog dialog = new AlertDialog();
                            dialog.showAlert(context, context.getString(R.string.alert_button_ok), null, null, null, "請重新整理後，再次操作。");
                            return;
                        }
                        break;
                    case "改價":
                        orderMode = "P";
                        float price = 0;
                        String priceString = "";
                        int index = -1;
                        //是否為有效數字
                        try {
                            priceString = quantityEditText.priceInput.getText().toString().trim();
                            index = priceString.indexOf(".");
                            // Input that is not a number leaves price at 0, which the check
                            // further down rejects.
                            price = Float.valueOf(priceString);
                        } catch (Exception e) {
                            price = 0;
                        }
                        //百分位以下數字不為0
                        try {
                            // Digits after the hundredths place must all be zero. For "300.505",
                            // index 3 and length 7 give a tail of "5", which is non-zero, so price
                            // becomes 0; "300.500" gives "0" and keeps the price.
                            if (index != -1 && priceString.length() - index > 3) {
                                if (Integer.valueOf(priceString.substring(3 + index, priceString.length())) != 0)
                                    price = 0;
                            }
                        } catch (Exception e) {
                            // an unparsable tail keeps the parsed price
                        }

                        boolean isValid = false;
                        try {
                            // The price in hundredths must be a whole multiple of
                            // AppUtil.getTickSize(price), and the price must lie within
                            // priceContent's bullBearBuy to bullBearSell range. If no stream
                            // update has arrived yet, priceContent is null, the exception is
                            // caught, and the price is rejected.
                            isValid = Math.round(price * 100) % AppUtil.getTickSize(price) == 0 && priceContent.bullBearBuy <= price && priceContent.bullBearSell >= price;
                        } catch (Exception e) {
                            isValid = false;
                        }

                        if (price == 0 || !isValid) {
                            showAlert("請輸入有效的委託價格");
                            return;
                        } else {
                            // The new price is written into replyData, so modifyOrder and the
                            // success toast both use it.
                            replyData.price = quantityEditText.priceInput.getText().toString().trim();
                        }
                        break;
                }
                // reqData[1] is the text that gets signed, and reqData[0] is passed on to
                // modifyOrder next to the signature fields.
                String[] reqData = plugin.buildSignData(replyData.productCode,
                        sendQty);

                // The click's locals are copied into finals so the async sign and send callbacks
                // can capture them.
                final String finalOrderType = orderMode;
                final String finalQty = sendQty;
                final String finalOrdercate = ordercate;
                plugin.signWithCert((Activity) context, reqData[1], new SignDataCallback() {
                    @Override
                    public void onSignData(SignDataCallback.CapitalSignData data) {
                        ((Activity) context).runOnUiThread(() -> plugin.modifyOrder((Activity) context,
                                        replyData.productCode,
                                        finalOrderType,
                                        replyData.price,
                                        finalQty,
                                        finalOrdercate,
                                        reqData[0],
                                        replyData.orderMode,
                                        "".equals(replyData.priceMark) ? "''" : replyData.priceMark,
                                        replyData.originalKeyNo,
                                        replyData.orderNo,
                                        replyData.condition,
                                        data.signerId,
                                        data.signedText,
                                        data.timestamp,
                                        data.signatureValue,
                                        (result, error) -> ((Activity) context).runOnUiThread(() -> {
                                            // Only a result of "0" closes the dialog and notifies
                                            // the listener; any other result leaves the dialog
                                            // open and shows nothing.
                                            if ("0".equals(result.result)) {
                                                cancel();
                                                // The toast is built from the tab that is focused
                                                // when the reply arrives, together with the order's
                                                // name, price and the quantity that was sent.
                                                String message = actionTabs.get(actionTabBar.getFocusIndex())
                                                        + "成功 " + replyData.productName + " "
                                                        + plugin.formatPrice(replyData.price) + " "
                                                        + finalQty + " 股";
                                                plugin.showToast(-1, message);
                                                if (changeListener != null)
                                                    changeListener.onOrderChanged(result);
                                            }
                                        })

                                )

                        );
                    }
                });
            }
        });
    }

    public void setOrderChangeListener(OrderChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Always returns true so that callers can write "if (showAlert(...)) return;".
     */
    public boolean showAlert(String message) {
        AlertDialog dialog = new AlertDialog();
        dialog.showAlert(context, context.getString(R.string.alert_button_ok), null, null, null, message);
        return true;
    }

    /**
     * A null order only clears priceContent and sets replyData to null; the dialog is not shown.
     */
    public void showOrder(ItemCapitalData.ReplyData replyData) {
        priceContent = null;
        this.replyData = replyData;
        if (this.replyData != null) {
            connectPriceStream(this.replyData.productCode);
            String orderDetail;
            boolean isLong;

            // True only for the "零股" share type. That selects the plugin-formatted amounts, and it
            // is passed to the tab listener as its oddLot flag.
            isLong = buildLayout();

            orderDetail = plugin.describeReplyOrder(replyData);
            String tradePrice = plugin.formatPrice(this.replyData.price);
            String qty = plugin.formatAmount(this.replyData.qty);
            String txQty = plugin.formatAmount(this.replyData.txQty);
            String remainingQty = plugin.formatAmount(this.replyData.remainingQty);

            if (!isLong) {
                qty = this.replyData.qty;
                txQty = this.replyData.txQty;
                remainingQty = this.replyData.remainingQty;
            }

            // Each list alternates label and value, because detailTabBar lays them out two to a
            // row with labels on the left.
            fullDetailItems = new ArrayList<>(Arrays.asList(orderDetail, this.replyData.productCode + this.replyData.productName, "委託價格", tradePrice,
                    "委託股數", qty + " 股", "成交股數", txQty + " 股", "剩餘股數", remainingQty + " 股"));

            quantityItems = new ArrayList<>(Arrays.asList(orderDetail, this.replyData.productCode + this.replyData.productName, "委託股數", qty + " 股", "成交股數", txQty + " 股",
                    "剩餘股數", remainingQty + " 股"));

            // The current price is left empty until the first stream message fills index 3.
            priceItems = new ArrayList<>(Arrays.asList(orderDetail, this.replyData.productCode + this.replyData.productName, "目前價格", "",
                    "委託價格", tradePrice, "成交均價", plugin.formatPrice(this.replyData.averagePrice)));

            // A new listener is bound on each show, so its oddLot flag matches the order being
            // shown.
            actionTabBar.setDataSource(actionTabs, new ActionTabItemClickListener(this, isLong), 0);
            actionTabBar.refreshFocusIndex();
            super.show();
        }
    }

    @Override
    public void onMessage(StompClient client, String url, Object message) {

        // Only ItemPriceContent messages on the product's topic whose symbol matches the shown
        // order are used; anything else is ignored.
        if (AppUtil.isEmpty((Object) url) || AppUtil.isEmpty(message)) return;

        if (url.contains("/topic/stock0.")) {

            ItemPriceContent data = null;

            if (message instanceof ItemPriceContent) data = (ItemPriceContent) message;

            ItemPriceContent finalData = data;
            if (finalData != null) {
                if (replyData != null && replyData.productCode.equals(finalData.symbol)) {
                    priceContent = finalData;
                    quantityEditText.setItemPriceContent(finalData);
                    // The detail list is redrawn only while the price tab is focused; on other
                    // tabs the new price shows up the next time that tab is chosen.
                    if (!AppUtil.isEmpty(priceItems))
                        priceItems.set(3, plugin.formatPrice(finalData.price));
                    String type = actionTabs.get(actionTabBar.getFocusIndex());
                    if ("改價".equals(type))
                        detailTabBar.setDataSource(priceItems, null, 0);
                }
            }

        }

    }

    @Override
    public BaseSubscribeHelper subscribe(StompClient mConnectSocket, String... params) {
        return SubscribeSupport.subscribe(this, mConnectSocket, params);
    }

    @Override
    public void attach(Context context, String url, StompClient stompClient) {
        SubscribeSupport.attach(this, context, url, stompClient);
    }

    @Override
    public boolean unsubscribe(StompClient client, String url) {
        return SubscribeSupport.unsubscribe(this, client, url);
    }

    /**
     * Called with the modifyOrder reply only after a successful change.
     */
    public interface OrderChangeListener {
        void onOrderChanged(ItemCapitalData rspData);
    }
}
