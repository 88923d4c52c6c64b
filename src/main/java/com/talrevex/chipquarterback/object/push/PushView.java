/*
 * Fills the list screen with pushes fetched page by page from the server, lets an admin edit or
 * delete them, and lets a user buy one with points. loadList is the hub: it builds a fresh
 * LiveData of paged lists whose data source requests numbered pages, parses them with the shared
 * jsonAnalyzer and toggles the empty view. The fragment's lifecycle drives the observer that hands
 * each list to the adapter. Tab clicks, pull-to-refresh, a successful delete or purchase, and
 * refreshIfNeeded all end in loadList. The adapter calls back into onEdit, onDelete and onUnlock,
 * and the admin actions depend on the admin key for userAccount matching the literal "_KeKeKe".
 */
package com.talrevex.chipquarterback.object.push;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PageKeyedDataSource;
import androidx.paging.PagedList;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.activity.ActivityPushEdit;
import com.talrevex.chipquarterback.domain.ItemPush;
import com.talrevex.chipquarterback.domain.result.ItemResultResearch;
import com.talrevex.chipquarterback.domain.result.ItemResultType;
import com.talrevex.chipquarterback.fragment.FragmentPush;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.object.delayListener.DelayRefreshListener;
import com.talrevex.chipquarterback.utils.http.AnalyzeJson;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;
import com.talrevex.chipquarterback.utils.kf.ApiUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.chipquarterback.utils.kf.SecurityUtil;
import com.project.util.AlertDialog;
import com.project.util.Utils;
import com.project.util.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PushView extends LayoutPushView implements AdapterPush.PushListener {

    protected AdapterPush adapter;
    private FragmentPush fragment;
    private LiveData<PagedList<ItemPush>> pushList;

    public PushView(Context context, FragmentPush fragment, int types) {
        super(context);

        this.fragment = fragment;

        initialize(types);
    }

    public void setAdmin(String account) {
        userAccount = account;

        // Redraws the existing rows for the new account, then shows or hides the edit tab using
        // the same admin check that buildTabs uses.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if ("_KeKeKe".equals(jsonAnalyzer.getAdminKey(userAccount, context.getString(R.string.api_query_admin)))) {
            editTab.setVisibility(VISIBLE);
        } else {
            editTab.setVisibility(GONE);
        }
    }

    public void setMustRefresh(Boolean mustRefresh) {
        this.mustRefresh = mustRefresh;
    }

    private void initListeners() {
        // A single DelayClickListener, built with 200, serves every tab; each click finds the
        // tab's index from its place in the parent row.
        clickListener = new DelayClickListener(200) {
            @Override
            public void onDelayedClick(View v) {
                LinearLayout parent = (LinearLayout) v.getParent();
                // A click on the tab that is already selected returns early, so it does not
                // reload.
                if (selectedIndex == parent.indexOfChild(v)) {
                    return;
                }

                // Every child of the row is a TextView added by buildTabs, so the cast holds. All
                // tabs are reset before the clicked one is highlighted.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    TextView tab = (TextView) parent.getChildAt(i);
                    tab.setTextColor(ContextCompat.getColor(context, R.color.text_hint));
                    tab.setTypeface(Typeface.DEFAULT);
                }
                ((TextView) v).setTextColor(ContextCompat.getColor(context, R.color.text_tag));
                ((TextView) v).setTypeface(Typeface.DEFAULT_BOLD);

                selectedIndex = parent.indexOfChild(v);
                loadList();
            }
        };

        refreshLayout.setOnRefreshListener(new DelayRefreshListener(refreshLayout) {
            @Override
            public void onDelayedRefresh() {
                // The spinner is stopped right away rather than when the reload finishes.
                refreshLayout.setRefreshing(false);

                loadList();
            }
        });
    }

    private void loadList() {
        // Detaching the old LiveData first stops a previous list from still reaching the adapter
        // after a new one is built.
        if (pushList != null) {
            pushList.removeObservers(fragment);
        }
        // A new factory per call means each reload starts again from page 1 with a fresh data
        // source; 20 is the page size given to the paging library.
        pushList = new LivePagedListBuilder<>(new PushDataSourceFactory(), 20)
                .build();
        // The fragment is the lifecycle owner, so updates reach the adapter only while the
        // fragment is active.
        pushList.observe(fragment, itemPushes -> {
                    adapter.submitList(itemPushes);
                });
    }

    public void scrollToTop() {
        try {
            recyclerView.scrollToPosition(0);
        } catch (Exception e) {

        }
    }

    public void runGc() {
        System.gc();
    }

    public void refreshIfNeeded() {
        // mustRefresh starts true and onEdit sets it true again. Only setMustRefresh can clear it,
        // so each call reloads unless setMustRefresh(false) was called.
        if (mustRefresh) {
            loadList();
        }
    }



    private class PushDataSourceFactory extends DataSource.Factory<Integer, ItemPush> {
        @NonNull
        @Override
        public DataSource<Integer, ItemPush> create() {
            // Returns a new data source on each request from the paging library, which asks again
            // after a source is invalidated.
            return new PuahDataSource();
        }
    }

    private class PuahDataSource extends PageKeyedDataSource<Integer, ItemPush> {

        @Override
        public void loadInitial(@NonNull LoadInitialParams<Integer> params, @NonNull LoadInitialCallback<Integer, ItemPush> callback) {
            // The request starts on the UI thread of the fragment's activity; requireNonNull
            // throws if the fragment has no activity.
            Objects.requireNonNull(fragment.getActivity()).runOnUiThread(() -> {
                // Pages are numbered from 1. The first load asks for page 1 and hands back 0 as
                // the previous key and 2 as the next key.
                final int pageIndex = 1;
                requestPage(pageIndex, (data, client) -> {
                    List<ItemPush> list = new ArrayList<>(jsonAnalyzer.parseDailyPushes(data, context.getString(R.string.api_push_list)));
                    // An empty first page shows the empty view; otherwise the list is shown.
                    updateEmptyState(list);

                    callback.onResult(list, 0, pageIndex + 1);
                });
            });
        }

        /**
         * Left empty, so paging only moves forward.
         */
        @Override
        public void loadBefore(@NonNull LoadParams<Integer> params, @NonNull LoadCallback<Integer, ItemPush> callback) {
        }

        @Override
        public void loadAfter(@NonNull LoadParams<Integer> params, @NonNull LoadCallback<Integer, ItemPush> callback) {
            Objects.requireNonNull(fragment.getActivity()).runOnUiThread(() -> requestPage(params.key, (data, client) -> {
                List<ItemPush> list = new ArrayList<>(jsonAnalyzer.parseDailyPushes(data, context.getString(R.string.api_push_list)));
                // an empty later page must not hide the items already shown
                if (!list.isEmpty()) {
                    updateEmptyState(list);
                }

                // Page key n yields next key n+1, so after page 1 the later loads ask for pages 2,
                // 3 and so on.
                callback.onResult(list, params.key + 1);
            }));
        }

        private HttpApiUtil requestPage(int position, HttpApiUtil.OnHttpApiFinishListener listener) {
            // With an empty member token nothing is sent, so neither the listener nor the paging
            // callback waiting on it is called.
            String memberToken = AppUtil.getMemberToken(context);

            HttpApiUtil httpApi = new HttpApiUtil(context);
            if (!"".equals(memberToken)) {
                String txid = context.getString(R.string.api_push_list);

                // The SecurityUtil receives the device token, the device UUID, the literal "A" and
                // the member token in this order. appendAndHash with the txid then gives the
                // checksum. The page number is set directly and not passed in.
                SecurityUtil keKe = new SecurityUtil();
                ItemResultType item = new ItemResultType();
                item.deviceToken = keKe.append(AppUtil.getFcmToken());
                item.deviceUUID = keKe.append(Utils.getDeviceUuid(context));
                keKe.append("A");
                item.memberToken = keKe.append(memberToken);
                item.page = String.valueOf(position);
                item.checksum = keKe.appendAndHash(txid);

                RequestParams params = new RequestParams();
                // The item is serialised to JSON and encrypted with txid before being sent as
                // data; txid is also sent in plain form.
                params.add("data", SecurityUtil.encrypt(JSON.toJSONString(item), txid));
                params.add("txid", txid);

                httpApi.setFinishListener(listener);
                httpApi.sendRequest(context.getString(R.string.server_domain), params, true, false);
            }
            return httpApi;
        }
    }

    /**
     * Reloads from page 1 only when the delete response passes parseCheckMember.
     */
    private HttpApiUtil.OnHttpApiFinishListener deleteListener = (response, client) -> {
        AnalyzeJson json = new AnalyzeJson(context, client);
        if (json.parseCheckMember(response, context.getString(R.string.api_push_delete))) {
            loadList();
        }
    };

    private void deletePush(String token, String pushId) {
        HttpApiUtil httpApi = new HttpApiUtil(context);

        String txid = context.getString(R.string.api_push_delete);

        // Follows the same order of values as requestPage, with the push id passed after the
        // member token and before the checksum. This payload is serialised with Gson rather than
        // fastjson.
        SecurityUtil keKe = new SecurityUtil();
        ItemResultResearch item = new ItemResultResearch();
        item.deviceToken = keKe.append(AppUtil.getFcmToken());
        item.deviceUUID = keKe.append(Utils.getDeviceUuid(context));
        keKe.append("A");
        item.memberToken = keKe.append(token);
        item.id = keKe.append(pushId);
        item.checksum = keKe.appendAndHash(txid);

        RequestParams params = new RequestParams();

        params.add("data", SecurityUtil.encrypt(new Gson().toJson(item), txid));
        params.add("txid", txid);

        httpApi.setFinishListener(deleteListener);
        httpApi.sendRequest(context.getString(R.string.server_domain), params, true, false);
    }

    private void updateEmptyState(List<ItemPush> list) {
        if (AppUtil.isEmpty(list)) {
            emptyView.setVisibility(VISIBLE);
            recyclerView.setVisibility(GONE);
        } else {
            // Non-empty results also pass userAccount to the adapter through setQuery before the
            // list is shown.
            adapter.setQuery(userAccount);
            emptyView.setVisibility(GONE);
            recyclerView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onEdit(View v) {
        if ("_KeKeKe".equals(jsonAnalyzer.getAdminKey(userAccount, context.getString(R.string.api_query_admin)))) {
            // The tag must be an integer string; it is then used as the position in the adapter's
            // current list.
            if (!AppUtil.isInteger(v.getTag().toString())) {
                return;
            }

            ItemPush item = Objects.requireNonNull(adapter.getCurrentList()).get((int) v.getTag());
            Intent intent = new Intent(context, ActivityPushEdit.class);
            intent.putExtra("PUSH_INFO", new Gson().toJson(item));
            context.startActivity(intent);
            // Marks the list stale so that the next refreshIfNeeded call reloads it.
            mustRefresh = true;
        } else {
            // Users who are not admins get only an error dialog.
            new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), null, null, null, "您無權使用該功能！");
        }
    }

    @Override
    public void onDelete(View v) {
        if ("_KeKeKe".equals(jsonAnalyzer.getAdminKey(userAccount, context.getString(R.string.api_query_admin)))) {
            if (!AppUtil.isInteger(v.getTag().toString())) {
                return;
            }

            // The item is looked up before the dialog opens. The member token is read again when
            // the user confirms, and an empty token sends nothing.
            ItemPush item = Objects.requireNonNull(adapter.getCurrentList()).get((int) v.getTag());
            new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), dialog -> {
                dialog.cancel();

                String memberToken = AppUtil.getMemberToken(context);
                if (!"".equals(memberToken)) {
                    deletePush(memberToken, item.id);
                }
            }, context.getString(R.string.alert_button_cancel), null, "是否刪除該則貼文？");
        } else {
            new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), null, null, null, "您無權使用該功能！");
        }
    }

    public void initialize(int types) {
        this.selectedIndex = types - 1;
        jsonAnalyzer = new AnalyzeJson(context, null);

        initViews();
        initListeners();

        adapter = new AdapterPush(context, jsonAnalyzer, this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onUnlock(View v) {
        // Unlike onEdit and onDelete, this callback expects the tag to hold the ItemPush itself,
        // and it makes no admin check.
        ItemPush item = (ItemPush) v.getTag();
        if (item == null) {
            return;
        }

        String token = AppUtil.getMemberToken(context);

        if (!"".equals(token)) {
            ApiUtil.getPoint(context, token, String.class, (data, client) -> {
                AnalyzeJson json = new AnalyzeJson(context, client);
                String point = json.parsePoint(data, context.getString(R.string.api_get_point));

                try {
                    // The balance and the price are both parsed as integers. A balance of 30
                    // against a price of 20 asks for confirmation, 10 against 20 shows an error
                    // dialog, and a value that is not a number throws and is only logged by the
                    // catch.
                    if (Integer.valueOf(point) >= Integer.valueOf(item.point)) {
                        new AlertDialog()
                                .showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), dialog -> {
                                    dialog.cancel();

                                    // On confirmation the purchase is sent with "0" and the item
                                    // id; a successful result shows a toast and then reloads the
                                    // list.
                                    ApiUtil.buy(context, token, "0", item.id, (buyResult, buyClient) -> {
                                        AnalyzeJson buyJson = new AnalyzeJson(context, buyClient);
                                        if (buyJson.parseCheckMember(buyResult, context.getString(R.string.api_buy))) {
                                            Toast.makeText(context, "您已完成購買", Toast.LENGTH_LONG).show();

                                            loadList();
                                        }
                                    });
                                }, context.getString(R.string.alert_button_cancel), null, "您有" + point + "枚金幣，\n" +
                                        "是否要購買此項目並扣" + item.point + "枚？");
                    } else {
                        new AlertDialog()
                                .showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), null, null, null, "金幣不足");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }
}
