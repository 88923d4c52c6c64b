/*
 * Shows the stocks of one industry, named and identified by intent extras, in a recycler list fed
 * by an encrypted HTTP request. Loading waits on two socket layers: onResume opens a STOMP client,
 * its open callback builds a SocketSQL on it, and that one's open callback creates the adapter,
 * requests the stocks and enables matching; onPause stops the client. After each successful reply
 * a Handler redraws the list on a growing delay. Tapping a row opens ActivityStockInfo with the
 * whole list attached, and the add action shows a one-key dialog for that stock.
 */
package com.talrevex.chipquarterback.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemChips;
import com.talrevex.chipquarterback.domain.ItemGroupPool;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.chipquarterback.domain.result.ItemResultIndustry;
import com.talrevex.chipquarterback.object.OneKeyDialog;
import com.talrevex.chipquarterback.object.Socket.SocketSQL;
import com.talrevex.chipquarterback.object.chips.AdapterIndustry;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.object.title.TitleView;
import com.talrevex.chipquarterback.utils.base.BaseLinearLayoutManager;
import com.talrevex.chipquarterback.utils.base.BaseRecyclerView;
import com.talrevex.chipquarterback.utils.base.BaseStompClient;
import com.talrevex.chipquarterback.utils.http.ApiHttpClient;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.chipquarterback.utils.kf.SecurityUtil;
import com.project.util.AlertDialog;
import com.project.util.Utils;
import com.project.util.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompClient;

public class ActivityIndustryList extends AppCompatActivity {

    private TitleView titleView;
    private BaseRecyclerView recyclerView;
    private AdapterIndustry adapter;
    private BaseStompClient stompClient;
    private SocketSQL socketSql;
    private Context context;
    private OneKeyDialog oneKeyDialog;
    /**
     * The extras replace these defaults in onCreate, and getStringExtra returns null for a missing
     * key, so both can end up null.
     */
    private String industryName = "";
    private String industryId = "";
    private List<ItemStockData> stockList = new ArrayList<>();
    /**
     * Shared by every redraw chain and never lowered, so after a reconnect the first redraw of a
     * new load already waits 5000 ms.
     */
    private int delayTime = 1000;

    /**
     * Each message redraws the list and reschedules itself with a doubled delay capped at 5000 ms:
     * 1000, 2000, 4000, then 5000 from there on. It stops when adapter is null or on destroy, and delayTime
     * is never reset.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                delayTime += delayTime;
                if (delayTime > 5000) delayTime = 5000;
                handler.sendEmptyMessageDelayed(0, delayTime);
            }
        }
    };

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    /**
     * The clicked view's tag must hold an ItemStockData; a missing or wrong tag throws inside the
     * try and the click does nothing.
     */
    DelayClickListener itemClickListener = new DelayClickListener(1500) {
        @Override
        public void onDelayedClick(View v) {
            try {
                List<ItemStockData> currentStockList = new ArrayList<>();
                currentStockList.add((ItemStockData) v.getTag());
                showStockOptions(currentStockList);
            } catch (Exception ignored) {
            }
        }
    };

    BaseRecyclerView.OnDrawEmptyListener onDrawEmptyListener = new BaseRecyclerView.OnDrawEmptyListener() {
        @Override
        public void onDrawEmpty(Canvas canvas, BaseRecyclerView recyclerView) {
            // Draws the recycler view's own empty message with its own paint at the view's centre
            // point.
            canvas.drawText(recyclerView.emptyMessage, recyclerView.viewWidth / 2f, recyclerView.viewHeight / 2f, recyclerView.emptyPaint);
        }
    };

    private void initView() {
        titleView = (TitleView) findViewById(R.id.industry_title);
        recyclerView = (BaseRecyclerView) findViewById(R.id.industry_list);

        titleView.setTitle(industryName);
        // The dialog is built once here and reused by every showStockOptions call, which only
        // rebinds its tags.
        oneKeyDialog = new OneKeyDialog(context, R.style.dialogStyle);
        oneKeyDialog.initViews();

        recyclerView.setLayoutManager(new BaseLinearLayoutManager(context));
        recyclerView.setOnDrawEmptyListener(onDrawEmptyListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_industry_list);

        if (getIntent() != null) {
            industryName = getIntent().getStringExtra("industryStr");
            industryId = getIntent().getStringExtra("industryId");
        }

        initView();
        bindBackListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping on pause and connecting again in onResume means each return to the screen
        // builds a new client, a new SocketSQL and, once that opens, a new adapter and a new
        // request.
        if (stompClient != null) stompClient.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        connectSocket();
    }

    @Override
    protected void onDestroy() {
        // Removing all pending messages ends the redraw chain so the handler no longer touches the
        // adapter after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void loadIndustryStocks() {
        // A new adapter is made on each call, bound to the socketSql current at that moment; it
        // shares the stockList instance, so later clear and addAll calls show through it.
        adapter = new AdapterIndustry(context, stockList, socketSql, 1);
        adapter.setAddListener(itemClickListener);
        adapter.setIndustryListener(new AdapterIndustry.IndustryListener() {
            @Override
            public void onItemClick(int position) {
                ItemGroupPool category = new ItemGroupPool();
                category.stocks.addAll(stockList);
                Intent intent = new Intent(context, ActivityStockInfo.class);
                // The extras carry the tapped row as "name number" and the full list, wrapped in
                // an ItemGroupPool, as JSON.
                intent.putExtra("page_data", stockList.get(position).stockName + " " + stockList.get(position).stockNo);
                intent.putExtra("page_category", new Gson().toJson(category));
                context.startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);

        requestIndustryList(this, AppUtil.getMemberToken(context), industryId, new HttpApiUtil.OnHttpApiFinishListener() {
            @Override
            public void onResponse(String jsonString, ApiHttpClient client) {
                try {
                    // The list is cleared before parsing, so a reply without response_data or with
                    // unparsable JSON leaves it empty with no immediate redraw; only a reply with
                    // response_data redraws at once and posts a message that may run beside a
                    // chain left from an earlier load.
                    stockList.clear();
                    JSONObject jsonObject = new JSONObject(jsonString);
                    if (jsonObject.has("response_data")) {
                        ItemChips datas = new Gson().fromJson(jsonObject.getString("response_data"), ItemChips.class);
                        stockList.addAll(datas.stocks);
                        adapter.notifyDataSetChanged();
                        handler.sendEmptyMessageDelayed(0, delayTime);
                    }
                } catch (JSONException err) {
                    err.printStackTrace();
                }
            }
        });
    }

    private void bindBackListener() {
        titleView.setbackListener(backListener);
    }

    public void requestIndustryList(Context context, String memberToken, String stockNo, final HttpApiUtil.OnHttpApiFinishListener listener) {
        // The append calls feed one SecurityUtil instance in a fixed order, including an extra "A"
        // that is not stored in the payload, and the checksum comes from appendAndHash(txid) on
        // that same instance after them.
        String txid = context.getString(R.string.api_industry_list);
        SecurityUtil S = new SecurityUtil();
        ItemResultIndustry data = new ItemResultIndustry();
        data.deviceToken = S.append(AppUtil.getFcmToken());
        data.deviceUUID = S.append(Utils.getDeviceUuid(context));
        S.append("A");
        data.memberToken = S.append(memberToken);
        // secondId carries the stockNo argument, which loadIndustryStocks fills with the industry
        // id.
        data.secondId = S.append(stockNo);
        data.checksum = S.appendAndHash(txid);
        sendRequest(context, txid, new Gson().toJson(data), listener, false);
    }

    public void showStockOptions(List<ItemStockData> stocks) {
        // buildStockLabels never returns null and gives at least one label for a non-empty list,
        // so only a null or empty input reaches the alert below.
        List<String> stockStrings = null;
        if (stocks != null) {
            stockStrings = buildStockLabels(stocks);
            if (stockStrings != null && stockStrings.size() > 0) {
                oneKeyDialog.bindStockTags(stockStrings);
                oneKeyDialog.show();
                return;
            }
        }
        AlertDialog alertDialog = new AlertDialog();
        alertDialog.showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), null, null, null, "沒有符合的標的");
    }

    private static void sendRequest(Context context, String txid, String vData, final HttpApiUtil.OnHttpApiFinishListener onHttpApiFinishListener, boolean isShowProgress) {
        // The JSON payload is encrypted with the txid and sent as the fields "data" and "txid" to
        // the server_domain address; the listener set before sending receives the reply text.
        String serverEncryptedData = SecurityUtil.encrypt(vData, txid);
        HttpApiUtil httpApiUtil = new HttpApiUtil(context);
        RequestParams params = new RequestParams();
        params.add("data", serverEncryptedData);
        params.add("txid", txid);
        httpApiUtil.setFinishListener(onHttpApiFinishListener);
        httpApiUtil.sendRequestWithCallbacks(context.getString(R.string.server_domain), params, isShowProgress, false, true);
    }

    public void connectSocket() {
        try {
            stompClient = new BaseStompClient(context, context.getString(R.string.web_socket_domain), null,
                    new BaseStompClient.ConnectStatusListener() {
                        @Override
                        public void onOpened(final StompClient openedClient) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Any earlier SocketSQL is cleared and disconnected before the
                                    // new one replaces it, so only the newest stays referenced.
                                    if (socketSql != null) {
                                        socketSql.clearCalls();
                                        socketSql.disconnect();
                                        socketSql = null;
                                    }
                                    socketSql = new SocketSQL(context, openedClient, new BaseStompClient.ConnectStatusListener() {
                                        @Override
                                        public void onOpened(StompClient openedClient) {
                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // This check covers the outer onClosed having
                                                    // dropped socketSql before the runnable reaches the
                                                    // UI thread.
                                                    if (socketSql != null) {
                                                        synchronized (socketSql) {
                                                            loadIndustryStocks();
                                                            socketSql.setMatchEnabled(true);
                                                            if (recyclerView != null) recyclerView.showEmpty = true;
                                                        }
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onClosed() {
                                            // When the SocketSQL layer closes, the whole STOMP
                                            // client is disconnected.
                                            if (stompClient != null) stompClient.disconnect();
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onClosed() {
                            // Closing the STOMP client drops the SocketSQL and hides the empty
                            // message, so an empty list shows no text while disconnected.
                            if (socketSql != null) {
                                socketSql.disconnect();
                                socketSql = null;
                                if (recyclerView != null) recyclerView.showEmpty = false;
                            }
                        }
                    });
        } catch (Exception err) {
            // A failure while creating the client is only logged; stompClient keeps its earlier
            // value and nothing loads until the next onResume.
            err.printStackTrace();
        }
    }

    public List<String> buildStockLabels(List<ItemStockData> stocks) {
        List<String> stockStrings = new ArrayList<>();
        // Labels read "number name" and keep first-seen order without duplicates, so two entries
        // for the same stock under the same name give one label; contains makes this quadratic in
        // list size.
        for (ItemStockData item : stocks) {
            String stockString = item.stockNo + " " + item.stockName;
            if (!stockStrings.contains(stockString)) stockStrings.add(stockString);
        }
        return stockStrings;
    }
}
