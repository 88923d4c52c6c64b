/*
 * Holds one average-price subscription at a time on its own STOMP client. The constructor builds
 * that client only when given a listener; subscribeAverage then replaces any current subscription
 * and forwards each message to the caller's SocketListener, while unsubscribe ends the stream and
 * disconnect stops the client.
 */
package com.talrevex.chipquarterback.object.Socket;

import android.content.Context;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.utils.MonitorUtil;
import com.talrevex.chipquarterback.utils.base.BaseStompClient;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompMessage;

public class StockInfoSQL {
    private Context context;
    private BaseStompClient baseClient;
    private Disposable subscription;

    public StockInfoSQL(Context context, BaseStompClient.ConnectStatusListener connectStatusListener) {
        this.context = context;
        if (connectStatusListener != null) {
            connectBaseClient(connectStatusListener);
        }
    }

    public void disconnect() {
        if (baseClient != null) {
            baseClient.stop();
        }
    }

    /**
     * 檢查是否已訂閱，是：先退訂再訂閱
     */
    public void subscribeAverage(String symbol, SocketListener socketListener) {
        String sendPathSponsor = String.format(context.getString(R.string.ws_api_get_avg), symbol);
        // Without a base client the first call throws, the exception is ignored, and nothing is
        // subscribed.
        try {
            if (baseClient.getClient().isSubscribed(sendPathSponsor)) {
                MonitorUtil.unsubscribe(context, MonitorUtil.SocketType.AppWave, "均價" + "-" + symbol);
                baseClient.getClient().unsubscribe(sendPathSponsor);
            }
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "均價" + "-" + symbol);
            // Also disposes this instance's previous stream, which may be for another symbol, so
            // each instance follows one symbol.
            unsubscribe();
            subscription = baseClient.getClient().topic(sendPathSponsor)
                    .subscribeOn(Schedulers.io())
                    .subscribe(message -> {
                        MonitorUtil.showReceive(context, "均價" + "-" + symbol);
                        socketListener.onMessage(message);
                    }, throwable -> {
                        //ignore
                    });
        } catch (Exception ex) {
            //ignore
        }
    }

    /**
     * Disposes without clearing the field, so the next subscribeAverage or unsubscribe disposes
     * the same stream again.
     */
    public void unsubscribe() {
        if(subscription != null) {
            subscription.dispose();
        }
    }

    private void connectBaseClient(BaseStompClient.ConnectStatusListener connectStatusListener) {
        baseClient = new BaseStompClient(context, context.getString(R.string.web_claud_domain), null,
                connectStatusListener);
    }

    public interface SocketListener {
        void onMessage(StompMessage msg);
    }
}
