/*
 * Drives the favourites screen: a tab bar of stock groups above a multi-mode stock list, a filter
 * view, and two live index labels fed over STOMP. Group tabs come from the shared
 * AppApplication.itemGroupPools in modes 1 and 3, and from this view's own perspective list
 * (groupPools) in grid mode 2. Server fetches, dialog callbacks and tab touches all end in
 * refreshTabBar or selectGroup, which push the chosen group into multiRecyclerView. onResume
 * reloads groups, refetches the perspective list and reconnects the socket. releaseResources
 * disposes the index subscriptions and disconnects both sockets.
 */
package com.talrevex.chipquarterback.object.Favourite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.activity.ActivityFavoriteEdit;
import com.talrevex.chipquarterback.activity.ActivityStockAdd;
import com.talrevex.chipquarterback.domain.ItemExchange;
import com.talrevex.chipquarterback.domain.ItemGroupPool;
import com.talrevex.chipquarterback.domain.result.ItemResultSandPool;
import com.talrevex.chipquarterback.object.Socket.FavoriteSocketSQL;
import com.talrevex.chipquarterback.object.title.TitleView;
import com.talrevex.chipquarterback.utils.FavoriteUtil;
import com.talrevex.chipquarterback.utils.FridgeUtil;
import com.talrevex.chipquarterback.utils.GZipUtil;
import com.talrevex.chipquarterback.utils.MonitorUtil;
import com.talrevex.chipquarterback.utils.base.BaseStompClient;
import com.talrevex.chipquarterback.utils.http.AnalyzeJson;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;
import com.talrevex.chipquarterback.utils.kf.ApiUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.capitalorder.utils.H5;
import com.talrevex.chipquarterback.utils.kf.NativeUtil;
import com.project.util.AlertDialog;
import com.project.util.resolution.SetResolution;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompClient;

public class FavouriteView extends LayoutFavouriteView {

    /**
     * Perspective groups used only by grid mode 2. The field stays null until initToolbar gets a
     * non-empty pool list back.
     */
    private List<ItemGroupPool> groupPools;

    /**
     * groupId of the tab focused in grid mode. An empty or unknown id makes indexOfPoolGroupId
     * fall back to index 0.
     */
    private String focusedGroupId = "";

    /**
     * groupId picked from the shared group list. commitNewGroup may set it to the marker "新增",
     * which indexOfGroupId maps to the last tab.
     */
    private String selectedGroupId = "";

    /**
     * Outer connection, rebuilt by each initRecyclerView call. Its onOpened callback creates
     * socketSql and subscribes the index topics.
     */
    private BaseStompClient stompClient;

    /**
     * Running sum and count of the second field of each TWSE detail row. updateTaiexView turns
     * their mean into a traffic-light colour. The pair is written and read only under this
     * object's monitor.
     */
    private float twseDiffSum;
    private int twseDiffCount;

    /**
     * Same as the TWSE pair, filled by messages tagged 321.
     */
    private float otcDiffSum;
    private int otcDiffCount;

    /**
     * Progress dialog from loadFavourites. refreshListener dismisses it and clears the field.
     */
    private Dialog progressDialog;

    /**
     * Built with the looper of the thread that constructs the view, so updateIndexRunnable runs
     * there rather than on the io thread that delivers socket messages.
     */
    private Handler mainHandler = new Handler();

    /**
     * Subscriptions kept so releaseResources can dispose them.
     */
    private Disposable twseSubscription;
    private Disposable otcSubscription;

    /**
     * Redraws both index values from exchangeA and exchangeB. It is posted after each socket
     * update and returns quietly until both label views exist.
     */
    private Runnable updateIndexRunnable = () -> {
        if (taiexValue == null) return;
        if (otcValue == null) return;
        // Line one is the index value, line two the change and percent in small text. Example: num
        // 17100, diffPrice "+100.00", diffPrice100 " (0.59%)▲".
        if (exchangeA.diffPrice != null) {
            taiexValue.setText(Html.fromHtml(String.format("%s<br><small><small>%s%s</small></small>", exchangeA.num, exchangeA.diffPrice, exchangeA.diffPrice100)));
        }
        if (exchangeB.diffPrice != null) {
            otcValue.setText(Html.fromHtml(String.format("%s<br><small><small>%s%s</small></small>", exchangeB.num, exchangeB.diffPrice, exchangeB.diffPrice100)));
        }
        // Between 08:30 and 08:59 (GMT+8) this overwrites the text just set with the previous
        // close and "--" in white.
        int nowTime = getNowTime();
        if (nowTime >= 830 && nowTime < 900) {
            taiexValue.setText(Html.fromHtml(String.format("%s<br><small><small>--</small></small>", exchangeA.previousClose)));
            taiexValue.setTextColor(Color.WHITE);
            otcValue.setText(Html.fromHtml(String.format("%s<br><small><small>--</small></small>", exchangeB.previousClose)));
            otcValue.setTextColor(Color.WHITE);
        } else {
            // A missing or empty change, or one with a minus sign, is drawn green; anything else
            // is red. For example "+12.34" is red and "-5.00" is green.
            if (!"".equals(exchangeA.diffPrice) && exchangeA.diffPrice != null && !exchangeA.diffPrice.contains("-")) {
                taiexValue.setTextColor(ContextCompat.getColor(context, R.color.red));
            } else {
                taiexValue.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
            }
            if (!"".equals(exchangeB.diffPrice) && exchangeB.diffPrice != null && !exchangeB.diffPrice.contains("-")) {
                otcValue.setTextColor(ContextCompat.getColor(context, R.color.red));
            } else {
                otcValue.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
            }
            // A change of exactly zero, formatted as "0.00", is first coloured red by the check
            // above and then reset to white here.
            if (!"".equals(exchangeA.diffPrice) && exchangeA.diffPrice != null && Float.valueOf(exchangeA.diffPrice) == 0) {
                taiexValue.setTextColor(Color.WHITE);
            }
            if (!"".equals(exchangeB.diffPrice) && exchangeB.diffPrice != null && Float.valueOf(exchangeB.diffPrice) == 0) {
                otcValue.setTextColor(Color.WHITE);
            }
        }

    };

    /**
     * Index 321 feeds the OTC pair; every other index, including the 123 used for TWSE, feeds the
     * TWSE pair.
     */
    private synchronized void addTaiexValue(int index, float value) {
        if (index == 321) {
            otcDiffSum += value;
            otcDiffCount++;
        } else {
            twseDiffSum += value;
            twseDiffCount++;
        }
    }

    /**
     * Redraws one label's traffic light on the UI thread, so it is safe to call from the socket's
     * io thread.
     */
    private synchronized void updateTaiexView(int index) {
        ((Activity) context).runOnUiThread(() -> {
            try {
                // Before 09:00 both labels show the plain light, whatever index was passed.
                int nowTime = getNowTime();
                if (nowTime >= 830 && nowTime < 900) {
                    otcLabel.setText(Html.fromHtml("櫃買<BR>" + H5.imageTag(R.mipmap.ico_page_trafficlight),
                            H5.createImageGetter(context, 0, resizer.scaleWidth(4), resizer.scaleWidth(32), resizer.scaleWidth(14)), null));
                    taiexLabel.setText(Html.fromHtml("加權<BR>" + H5.imageTag(R.mipmap.ico_page_trafficlight),
                            H5.createImageGetter(context, 0, resizer.scaleWidth(4), resizer.scaleWidth(32), resizer.scaleWidth(14)), null));
                } else {
                    // avg is the current index minus the mean of the accumulated detail values.
                    // Example: num "17050" with sum 51000 over 3 rows gives 17050 - 17000 = 50, a
                    // red light.
                    if (index == 321) {
                        float avg;
                        synchronized (FavouriteView.this) {
                            // The lock matches addTaiexValue, so the sum and count are read as a
                            // consistent pair. With a count of zero, float 0/0 gives NaN, which
                            // fails both thresholds and shows yellow.
                            avg = Float.valueOf(exchangeB.num) - (otcDiffSum / otcDiffCount);
                        }
                        otcLabel.setText(Html.fromHtml("櫃買<BR>" + H5.imageTag(getTrafficLightIcon(avg)),
                                H5.createImageGetter(context, 0, resizer.scaleWidth(4), resizer.scaleWidth(32), resizer.scaleWidth(14)), null));
                    } else {
                        float avg;
                        synchronized (FavouriteView.this) {
                            avg = Float.valueOf(exchangeA.num) - (twseDiffSum / twseDiffCount);
                        }
                        taiexLabel.setText(Html.fromHtml("加權<BR>" + H5.imageTag(getTrafficLightIcon(avg)),
                                H5.createImageGetter(context, 0, resizer.scaleWidth(4), resizer.scaleWidth(32), resizer.scaleWidth(14)), null));
                    }
                }
            } catch (Exception ex){
            }
        });
    }

    /**
     * Maps the gap to an icon: 20 or more is red, -20 or less is green, and anything between,
     * including NaN, is yellow.
     */
    private int getTrafficLightIcon(float x) {
        if (x >= 20) {
            return R.mipmap.ico_page_trafficlight_r;
        } else if (x <= -20) {
            return R.mipmap.ico_page_trafficlight_g;
        }
        return R.mipmap.ico_page_trafficlight_y;
    }

    /**
     * Chooses where setGroupType gets its tabs: FAVORIGHT uses the shared group list, PERSPECTIVE
     * uses groupPools.
     */
    enum GROUPTYPE {
        FAVORIGHT,
        PERSPECTIVE
    }

    /**
     * Menu dialog with add-stock, add-group and edit actions. It is built once in initTabBar and
     * rebuilt on demand by setAddGroupDialogVisible.
     */
    private Dialog addGroupDialog;

    /**
     * Runs when fetchFavoriteGroups finishes, and again from setListData. It reads the groups from
     * AppApplication.itemGroupPools, not from the response.
     */
    private HttpApiUtil.OnHttpApiFinishListener refreshListener = (response, client) -> {
        List<ItemGroupPool> groupPoolList = AppApplication.itemGroupPools;
        // Saves the group list as JSON in groupName. The add button compares this snapshot with
        // the current list to decide whether to commit first.
        if (!AppUtil.isEmpty(groupPoolList)) {
            groupName = new Gson().toJson(groupPoolList);
        } else {
            AlertDialog alertDialog = new AlertDialog();
            alertDialog.showErrorAlertWithIcon(
                    context,
                    context.getString(R.string.alert_button_ok),
                    (data) -> {
                        data.cancel();
                        setAddGroupDialogVisible(true);
                    },
                    context.getString(R.string.alert_button_cancel),
                    null,
                    "您尚無任何自選股，請先新增個股和群組");
        }
        // Rebuilds the tabs, then replays a touch with null tab and event on the selected group,
        // which the listener treats as a plain selection.
        refreshTabBar();
        tabBar.handleItemTouch(null, indexOfGroupId(selectedGroupId), null, -1);
        // From setListData there is no progress dialog and the client is null. The
        // NullPointerException lands in this catch after the tabs are already redrawn.
        try {
            progressDialog.dismiss();
            progressDialog = null;
            client.dismissProgress();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    };

    /**
     * Switches the tab source. PERSPECTIVE draws the cached pools at once and then calls
     * initToolbar to fetch a fresh list.
     */
    private void setGroupType(GROUPTYPE type) {
        ItemGroupPool _groupPool = null;
        switch (type) {
            case FAVORIGHT:
                refreshTabBar();
                tabBar.handleItemTouch(null, indexOfGroupId(selectedGroupId), null, -1);
                break;
            case PERSPECTIVE:
                if (groupPools != null) {
                    tabBar.setGroupPools(groupPools, null, 0);
                } else {
                    // With no perspective list yet, the tabs are drawn from a new
                    // ItemResultSandPool's pool.
                    tabBar.setGroupPools((new ItemResultSandPool()).pool, null, 0);
                }
                // Restores the previous grid focus. Without it, every mode switch would land on
                // the first tab.
                int index = indexOfPoolGroupId(focusedGroupId);
                if (!AppUtil.isEmpty(groupPools) && (groupPools.size() > 0)) {
                    _groupPool = groupPools.get(index);
                }
                tabBar.setFocusIndex(index);
                multiRecyclerView.setGroupItem(_groupPool);
                // Refetches the perspective list. Its callback re-focuses focusedGroupId once the
                // new pools arrive.
                initToolbar();
                break;
            default:
                break;
        }
    }

    /**
     * Index of groupId in groupPools. It returns 0 for a null list, an empty id, null entries or
     * no match, so callers always get a usable index when the list is non-empty.
     */
    private int indexOfPoolGroupId(String groupId) {
        if (groupPools == null) return 0;
        if (AppUtil.isEmpty(groupId)) return 0;
        for (int idx = 0; idx < groupPools.size(); idx++) {
            ItemGroupPool groupItem = groupPools.get(idx);
            if (groupItem == null) continue;
            if (groupId.equals(groupItem.groupId))
                return idx;
        }
        return 0;
    }

    /**
     * Index of groupId in the shared list, with the same fallbacks to 0. The "新增" check reads the
     * field selectedGroupId, not the argument.
     */
    private int indexOfGroupId(String groupId) {
        if (AppApplication.itemGroupPools == null) return 0;
        if (AppUtil.isEmpty(groupId)) return 0;
        // After commitNewGroup sets the marker, this returns size - 1, so the last tab gets focus.
        if ("新增".equals(selectedGroupId)) {
            return AppApplication.itemGroupPools.size() - 1;
        }
        for (int idx = 0; idx < AppApplication.itemGroupPools.size(); idx++) {
            ItemGroupPool groupItem = AppApplication.itemGroupPools.get(idx);
            if (groupItem == null) continue;
            if (groupId.equals(groupItem.groupId))
                return idx;
        }
        return 0;
    }

    /**
     * Both constructors call initTabBar, so the dialog and listeners exist whichever one the
     * inflater uses.
     */
    public FavouriteView(Context context) {
        super(context);
        initTabBar();
    }

    public FavouriteView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initTabBar();
    }

    /**
     * Fetches the perspective list. The first argument tells FavoriteUtil whether groupPools was
     * already loaded. The result only touches the tabs while the list is in grid mode 2.
     */
    public void initToolbar() {
        FavoriteUtil favoriteUtil = new FavoriteUtil(context);
        HttpApiUtil.OnHttpApiFinishListener listener = (response, client) -> {
            AnalyzeJson analyzeJson = new AnalyzeJson(context, client);
            ItemResultSandPool item = analyzeJson.parseJson(response, ItemResultSandPool.class);
            // An empty reply in grid mode clears the list and focuses tab 0. Outside grid mode the
            // shared-group tabs are left alone.
            if (AppUtil.isEmpty(item) || AppUtil.isEmpty(item.pool)) {
                if (multiRecyclerView != null && multiRecyclerView.getMode() == 2) {
                    tabBar.setFocusIndex(0);
                    multiRecyclerView.setGroupItem(null);
                }
            } else {
                // The new list is stored whatever the mode, so a later switch to grid mode can
                // draw it at once.
                groupPools = item.pool;
                if (multiRecyclerView != null && multiRecyclerView.getMode() == 2) {
                    // A tap on a tab focuses it, shows its stocks and remembers its id for the
                    // next refresh.
                    tabBar.setGroupPools(groupPools, (tab, pos, event, tag) -> {
                        ItemGroupPool group = groupPools.get(pos);
                        tabBar.setFocusIndex(pos);
                        multiRecyclerView.setGroupItem(group);
                        focusedGroupId = group.groupId;
                    }, 0);
                    // Replays a touch on the remembered group so the list shows it right after a
                    // refetch.
                    tabBar.handleItemTouch(null, indexOfPoolGroupId(focusedGroupId), null, -1);
                }
            }
        };
        favoriteUtil.fetchPerspectiveList(groupPools != null, listener);
    }

    /**
     * Leaves edit mode, hides the add button and rebuilds the tabs with the plain selection
     * listener.
     */
    public void initAddButton() {
        multiRecyclerView.setEditMode(false);
        addButton.setVisibility(View.GONE);
        refreshTabBar();
    }

    /**
     * toggleEditMode returns whether edit mode is now on; only then is the add button shown.
     */
    public void initFilterView() {
        if (!multiRecyclerView.toggleEditMode()) {
            addButton.setVisibility(GONE);
        } else {
            if (!AppUtil.isEmpty(AppApplication.itemGroupPools)) {
                showEditDemo();
            }
            addButton.setVisibility(VISIBLE);
            // Snapshot taken on entering edit mode. The add button later compares against it to
            // spot edits not yet committed.
            groupName = new Gson().toJson(AppApplication.itemGroupPools);
            // Makes the next loadFavourites fetch groups from the server instead of reusing the
            // cached list.
            FavoriteUtil.enabled = true;
        }
        refreshTabBar();
    }

    // Shows the edit guide image once; the flag is kept in preferences
    private void showEditDemo() {
        if (preferences.getBoolean("stock_edit_demo", true)) {
            preferences.edit().putBoolean("stock_edit_demo", false).apply();
            Dialog dialog = new Dialog(context, R.style.dialogStyle);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            ImageView imageView = new ImageView(context);
            ViewGroup.LayoutParams viewGroup = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            imageView.setBackgroundColor(Color.BLACK);
            imageView.setImageResource(R.mipmap.edit_demo);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setLayoutParams(viewGroup);
            imageView.setOnClickListener(v -> {
                dialog.cancel();
            });
            dialog.setContentView(imageView);
            dialog.show();
        }
    }

    /**
     * Replays refreshListener, which redraws the tabs from AppApplication.itemGroupPools. Nothing
     * happens before multiRecyclerView exists.
     */
    public void setListData(List<ItemGroupPool> dataList) {
        if (multiRecyclerView != null) {
            refreshListener.onResponse("", null);
        }
    }

    /**
     * Both index holders start with num "", so updateTaiexView's Float.valueOf throws and is
     * caught until a socket message arrives. initLayout runs first because createAddGroupDialog
     * and bindListeners use the views and sizes it sets up.
     */
    public void initTabBar() {
        exchangeA = new ItemExchange();
        exchangeB = new ItemExchange();
        exchangeA.num = "";
        exchangeB.num = "";
        initLayout();
        createAddGroupDialog();
        bindListeners();
    }

    /**
     * The dialog has add-stock, add-group and edit-stock actions, plus a close button sized from
     * the stored screen scale.
     */
    private void createAddGroupDialog() {
        addGroupDialog = new Dialog(context, R.style.dialogBgStyle);
        addGroupDialog.setCancelable(true);
        addGroupDialog.setContentView(R.layout.favourite_add);
        // Adding a stock needs at least one group. With none, the alert's OK creates a group
        // instead of opening the stock screen.
        addGroupDialog.findViewById(R.id.favourite_add_stock).setOnClickListener(v -> {
            if (AppUtil.isEmpty(AppApplication.itemGroupPools)) {
                AlertDialog alertDialog = new AlertDialog();
                alertDialog.showErrorAlertWithIcon(
                        context,
                        context.getString(R.string.alert_button_ok),
                        data -> {
                            data.cancel();
                            commitNewGroup();
                        },
                        context.getString(R.string.alert_button_close),
                        null,
                        "請先新增群組");
            } else {
                Intent intent = new Intent(context, ActivityStockAdd.class);
                context.startActivity(intent);
                if (addGroupDialog != null) addGroupDialog.cancel();
                try {
                    ((TitleView) (((Activity) context).findViewById(R.id.favourite_title_view))).setFavouriteDefault(FavouriteView.this);
                } catch (Exception ex) {

                }
            }

        });

        // Creates a group directly, then resets the title bar to its default favourites state.
        addGroupDialog.findViewById(R.id.favourite_add_group).setOnClickListener(v -> {
            commitNewGroup();
            try {
                ((TitleView) (((Activity) context).findViewById(R.id.favourite_title_view))).setFavouriteDefault(FavouriteView.this);
            } catch (Exception ex) {

            }
        });

        // Opens the edit screen. Unlike the add actions, it leaves the dialog open.
        addGroupDialog.findViewById(R.id.favourite_edit_stock).setOnClickListener(v -> {
            Intent intent = new Intent(context, ActivityFavoriteEdit.class);
            context.startActivity(intent);
        });


        // Side is 50 times the stored scale, e.g. 50 * 2.0 = 100 px. If no scale is stored, the 0f
        // default gives a zero-sized button.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (50 * preferences.getFloat(SetResolution.SCALE_KEY, 0f)), (int) (50 * preferences.getFloat(SetResolution.SCALE_KEY, 0f)));
        // Bottom margin is the sum of two scaled heights (13 and 40) and one scaled width (10).
        lp.setMargins(0, 0, 0, resizer.scaleHeight(13) + resizer.scaleHeight(40) + resizer.scaleWidth(10));
        addGroupDialog.findViewById(R.id.favourite_add_btndelete).setLayoutParams(lp);

        addGroupDialog.findViewById(R.id.favourite_add_btndelete).setOnClickListener(v -> {
            if (addGroupDialog.isShowing()) {
                addGroupDialog.cancel();
            }
        });
    }

    /**
     * Asks the server to add a group. The reply is checked by parseCheckMember, and only a passing
     * reply marks the new group and reloads.
     */
    private void commitNewGroup() {
        AppUtil.addGroup(context, (resp, cli) -> {
            AnalyzeJson analyzeJson = new AnalyzeJson(context, cli);
            if (analyzeJson.parseCheckMember(resp, context.getString(R.string.api_favourite_commit))) {
                // Marker that makes indexOfGroupId focus the last tab after the reload below.
                selectedGroupId = "新增";
                AlertDialog alertDialog = new AlertDialog();
                alertDialog.showErrorAlertWithIcon(
                        context,
                        context.getString(R.string.alert_button_ok),
                        (data) -> {
                            data.dismiss();
                            context.startActivity(new Intent(context, ActivityStockAdd.class));
                            setAddGroupDialogVisible(false);
                        },
                        context.getString(R.string.alert_button_cancel),
                        null,
                        "新增群組完成，是否前往新增個股？");
                // Runs as soon as the alert is shown, without waiting for the user's answer.
                reloadGroupsIfAny();
            }
        });
    }

    /**
     * Shows or hides the menu dialog, rebuilding it first if the field is null.
     */
    private void setAddGroupDialogVisible(boolean z) {
        if (null == addGroupDialog) {
            createAddGroupDialog();
        }
        if (z) {
            addGroupDialog.show();
        } else {
            addGroupDialog.dismiss();
        }
    }

    /**
     * All five menu icons share tabClickListener. The add button may commit pending group edits
     * before opening the menu.
     */
    private void bindListeners() {
        eyeIcon.setOnClickListener(tabClickListener);
        gridIcon.setOnClickListener(tabClickListener);
        listIcon.setOnClickListener(tabClickListener);
        extraIcon.setOnClickListener(tabClickListener);
        filterIcon.setOnClickListener(tabClickListener);
        // groupName must hold a JSON snapshot before this is clicked; initFilterView and the group
        // load paths set it.
        addButton.setOnClickListener(view -> {
            if (!groupName.equals(new Gson().toJson(AppApplication.itemGroupPools))) {
                // groups changed since the last snapshot: commit them first
                String token = AppUtil.getMemberToken(context);
                ApiUtil.commitFavourite(context, token, (resp, cli) -> {
                    setAddGroupDialogVisible(true);
                    groupName = new Gson().toJson(AppApplication.itemGroupPools);
                });
            } else {
                setAddGroupDialogVisible(true);
            }
        });
    }

    /**
     * Resets all five icons to their off images and shows the tab bar, then turns on the tapped
     * one. Eye gives mode 1, grid mode 2, list mode 3 and the extra icon mode 4. The eye and list
     * icons use shared groups, grid uses perspective groups, and the extra icon keeps the current
     * tabs.
     */
    View.OnClickListener tabClickListener = v -> {
        eyeIcon.setBackgroundResource(R.mipmap.ico_menu_eye);
        gridIcon.setBackgroundResource(R.mipmap.ico_menu_stockgrid);
        listIcon.setBackgroundResource(R.mipmap.ico_menu_stocklist);
        extraIcon.setBackgroundResource(R.mipmap.ico_trend_list1);
        filterIcon.setBackgroundResource(R.mipmap.icon_filter_off);
        tabBar.setVisibility(VISIBLE);
        filterView.setVisibility(GONE);
        filterView.clearHistoryView();

        // Filter mode hides both the list and the tab bar, and returns before any list mode is
        // set.
        if (filterIcon == v) {
            FridgeUtil fridgeUtil = new FridgeUtil(context);
            fridgeUtil.sendEvent("page", "optionalFunnel", "自選漏斗", "");
            ((TitleView) (((Activity) context).findViewById(R.id.favourite_title_view))).updateFavouriteState(FavouriteView.this, false);
            filterIcon.setBackgroundResource(R.mipmap.icon_filter_on);
            multiRecyclerView.setVisibility(GONE);
            tabBar.setVisibility(GONE);
            filterView.setVisibility(VISIBLE);
            resetFilterAndSocket();
            return;
        } else {
            // Every non-filter icon shows the list again and hands it the current socketSql, which
            // may still be null before the socket opens.
            multiRecyclerView.setVisibility(VISIBLE);
            multiRecyclerView.setSocket(socketSql);
        }

        // The eye and list icons pass true to the title bar; the grid and filter icons pass false.
        if (eyeIcon == v) {
            FridgeUtil fridgeUtil = new FridgeUtil(context);
            fridgeUtil.sendEvent("page", "optionalFootball", "橄欖球自選頁", "");
            ((TitleView) (((Activity) context).findViewById(R.id.favourite_title_view))).updateFavouriteState(FavouriteView.this, true);
            eyeIcon.setBackgroundResource(R.mipmap.ico_menu_eye_b);
            multiRecyclerView.setMode(1);
            setGroupType(GROUPTYPE.FAVORIGHT);
            resetFilterAndSocket();
        } else if (gridIcon == v) {
            FridgeUtil fridgeUtil = new FridgeUtil(context);
            fridgeUtil.sendEvent("page", "optionalBlock", "方塊自選頁(2*N)", "");
            ((TitleView) (((Activity) context).findViewById(R.id.favourite_title_view))).updateFavouriteState(FavouriteView.this, false);
            gridIcon.setBackgroundResource(R.mipmap.ico_menu_stockgrid_b);
            multiRecyclerView.setMode(2);
            setGroupType(GROUPTYPE.PERSPECTIVE);
            resetFilterAndSocket();
        } else if (listIcon == v) {
            FridgeUtil fridgeUtil = new FridgeUtil(context);
            fridgeUtil.sendEvent("page", "optionalExtent", "列表自選頁(漲跌幅)", "");
            ((TitleView) (((Activity) context).findViewById(R.id.favourite_title_view))).updateFavouriteState(FavouriteView.this, true);
            listIcon.setBackgroundResource(R.mipmap.ico_menu_stocklist_b);
            multiRecyclerView.setMode(3);
            setGroupType(GROUPTYPE.FAVORIGHT);
            resetFilterAndSocket();
        } else if (extraIcon == v) {
            // The extra icon sends no analytics event, does not touch the title bar, and keeps
            // whichever tab source was last used.
            extraIcon.setBackgroundResource(R.mipmap.ico_trend_list1_on);
            multiRecyclerView.setMode(4);
            resetFilterAndSocket();
        }
    };

    /**
     * Shows the shared group at index. The socket and filter are reset only after a group has been
     * picked once, so the first selection skips the reset.
     */
    private void selectGroup(int index) {
        if (!"".equals(selectedGroupId)) {
            resetFilterAndSocket();
        }
        ItemGroupPool group;
        // With no shared groups, the list is cleared and tab 0 focused, and selectedGroupId keeps
        // its old value.
        if (AppUtil.isEmpty(AppApplication.itemGroupPools)) {
            tabBar.setFocusIndex(0);
            multiRecyclerView.setGroupItem(null);
            return;
        } else {
            group = AppApplication.itemGroupPools.get(index);
        }
        if (!AppUtil.isEmpty(group))
            selectedGroupId = group.groupId;
        tabBar.setFocusIndex(index);
        multiRecyclerView.setGroupItem(group);
    }

    /**
     * Edit-mode tab listener. A touch without a tab or event is a plain select. Tag 987 opens a
     * rename dialog, and any other real touch either asks to delete the group or selects it.
     */
    private void setEditModeTabBar(ArrayList<String> groupNames) {
        tabBar.setItemsWithListener(groupNames, (tab, pos, event, tag) -> {
            if (tab == null || event == null) {
                selectGroup(pos);
                return;
            }
            // tag 987: rename the group
            if (tag == 987) {
                ((Activity) context).runOnUiThread(() -> {
                    NativeUtil.vibrate2((Activity) context, 300);
                    ItemGroupPool itemGroup = AppApplication.itemGroupPools.get(pos);
                    AlertDialog alertDialog = new AlertDialog();
                    alertDialog.showEditAlertWithText(
                            context,
                            context.getString(R.string.alert_button_ok),
                            (data, text) -> {
                                // Rename rules: the new name must differ from the current one,
                                // must not be blank once trimmed, and, trimmed, must not equal any
                                // group's name. Example: "A " for group "B" is rejected when a
                                // group named "A" exists.
                                if (text.equals(itemGroup.groupName)) {
                                    AlertDialog alert = new AlertDialog();
                                    alert.showErrorAlertWithIcon(
                                            context,
                                            context.getString(R.string.alert_button_ok),
                                            null,
                                            null,
                                            null,
                                            "群組名稱相同");
                                    return;
                                } else if ("".equals(text.trim())) {
                                    AlertDialog alert = new AlertDialog();
                                    alert.showErrorAlertWithIcon(
                                            context,
                                            context.getString(R.string.alert_button_ok),
                                            null,
                                            null,
                                            null,
                                            "群組名稱不得為空 !");
                                    return;
                                }
                                boolean same = false;
                                if (AppApplication.itemGroupPools != null) {
                                    for (int index = 0; index < AppApplication.itemGroupPools.size(); index++) {
                                        if (AppApplication.itemGroupPools.get(index).groupName.equals(text.trim())) {
                                            same = true;
                                        }
                                    }
                                }
                                if (same == true) {
                                    AlertDialog alert = new AlertDialog();
                                    alert.showErrorAlertWithIcon(
                                            context,
                                            context.getString(R.string.alert_button_ok),
                                            null,
                                            null,
                                            null,
                                            "已經有相同群組名稱 !");
                                    return;
                                }

                                data.cancel();
                                // The name is stored untrimmed and only changed locally. addButton
                                // notices the difference from groupName and commits it before
                                // opening the menu.
                                itemGroup.groupName = text;
                                tabBar.updateGroupName(pos, text);
                            },
                            context.getString(R.string.alert_button_cancel),
                            null,
                            "請修改群組名稱",
                            "",
                            itemGroup.groupName);
                });
            } else {
                // a touch on the delete icon at the right end of the tab asks to delete the group
                float hitLeft = tab.getWidth() - (resizer.scaleWidth(20) + tabBar.getImageSize());
                float hitRight = event.getX();
                // Comes down to hitLeft <= event.getX(): a touch from hitLeft to the tab's right
                // edge asks to delete. Example: tab width 300, scaled 20 = 40, image size 50 gives
                // hitLeft 210, so x 250 deletes and x 100 selects.
                boolean shouldDelete = hitLeft <= hitRight && hitRight <= event.getX();
                if (shouldDelete) {
                    AlertDialog alertDialog = new AlertDialog();
                    alertDialog.showErrorAlertWithIcon(
                            context,
                            context.getString(R.string.alert_button_ok),
                            (data) -> {
                                data.cancel();
                                AppUtil.getMemberToken(context);
                                // Deletion only goes ahead while the list is in edit mode;
                                // otherwise OK just closes the alert.
                                if (multiRecyclerView.getEditMode()) {
                                    try {
                                        ItemGroupPool itemGroup = AppApplication.itemGroupPools.get(pos);
                                        FavoriteUtil favoriteUtil = new FavoriteUtil(context);
                                        favoriteUtil.deleteFavoriteGroup(itemGroup.groupId, (resp, cli) -> {
                                            try {
                                                AnalyzeJson analyzeJson = new AnalyzeJson(context, cli);
                                                if (analyzeJson.parseCheckMember(resp, context.getString(R.string.api_favourite_group_del))) {
                                                    // If the deleted group was selected, selection moves
                                                    // to the group before it in the cached list: pos 3
                                                    // picks index 2, and pos 0 picks index 0.
                                                    if (selectedGroupId.equals(itemGroup.groupId)) {
                                                        selectedGroupId = AppApplication.itemGroupPools.get(pos > 0 ? pos - 1 : 0).groupId;
                                                    }
                                                    // Forces loadFavourites to refetch, so the tabs lose
                                                    // the deleted group.
                                                    FavoriteUtil.enabled = true;
                                                    reloadGroupsIfAny();
                                                }
                                            } catch (Exception ex) {
                                            }
                                        });
                                    } catch (Exception ex) {
                                    }
                                }
                            },
                            context.getString(R.string.alert_button_close),
                            null,
                            "確定刪除？");
                } else {
                    // Touches left of the delete area behave as a normal tab tap.
                    selectGroup(pos);
                }
            }
        }, 0);
    }

    /**
     * Makes socketSql re-subscribe for the current list mode, then resumes and pauses the filter's
     * history in that order, so pauseHistory is the last call made.
     */
    private void resetFilterAndSocket() {
        if (socketSql != null) {
            socketSql.refreshByMode();
        }
        if (this.filterView != null) {
            this.filterView.resumeHistory();
        }
        if (this.filterView != null) {
            this.filterView.pauseHistory();
        }
    }

    /**
     * Current wall-clock time in GMT+8 as an HHmm integer, used for the 08:30–09:00 pre-open
     * window.
     */
    private int getNowTime() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());


        // Fixing the zone keeps the window tied to GMT+8 whatever zone the device uses.
        df.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        String formattedDate = df.format(c.getTime());
        CharSequence hour = formattedDate.split(":")[0];
        CharSequence minute = formattedDate.split(":")[1];

        // 08:45 GMT+8 yields "0845" and returns 845, and 00:15 returns 15. Callers compare the
        // result with 830 and 900 as HHmm numbers.
        int nowTime = Integer.valueOf(hour.toString() + minute.toString());
        return nowTime;
    }

    /**
     * Subscribes the TWSE (".001") and OTC (".101") index topics on the io scheduler. Each message
     * updates one holder, posts updateIndexRunnable, adds any detail rows and redraws that traffic
     * light.
     */
    @SuppressLint("CheckResult")
    private void setTaiex(StompClient stompClient) {
        try {
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.StarWave, "TWSE");
            // The Disposable is kept so releaseResources can end the subscription.
            twseSubscription = stompClient.topic(
                    "/topic/securitiesIndex.001").subscribeOn(Schedulers.io()).subscribe(topicMessage -> {
                MonitorUtil.showReceive(context, "TWSE");
                try {
                    String text = topicMessage.getPayload();
                    text.replaceAll("\\\"", "\"");
                    // A single object is wrapped in brackets so one JSONArray parse handles both
                    // single and batched payloads. Only the last element's content is used.
                    if (!text.contains("[")) {
                        text = "[" + text + "]";
                    }
                    JSONArray array = new JSONArray(text);
                    String content = array.getJSONObject(array.length() - 1).getString("content");
                    JSONObject json = new JSONObject(content);
                    String dataSrt = json.getString("data");
                    String[] data = dataSrt.split(",");
                    // data is comma separated: index value, three more fields, a date, and at
                    // position 5 the value the change is measured from.
                    exchangeA.previousClose = json.getString("previousClose");
                    if (data.length > 0) {
                        // Example: data "17100,...,17000" gives diff 100, diffPrice "+100.00" and
                        // diffPrice100 " (0.59%)▲". For diff -50 the sign comes from %.2f itself
                        // ("-50.00") and the arrow is ▼.
                        float outNum = Float.parseFloat(data[0]);
                        float prvNum = Float.parseFloat(data[5]);
                        float diff = outNum - prvNum;
                        exchangeA.num = data[0];
                        exchangeA.sum = data[1];
                        exchangeA.count = data[2];
                        exchangeA.priceSum = data[3];
                        exchangeA.date = data[4];
                        // Locale.US keeps a dot decimal, because updateIndexRunnable later parses
                        // this string with Float.valueOf.
                        exchangeA.diffPrice = String.format(Locale.US, "%s%.2f", diff > 0 ? "+" : "", diff);
                        exchangeA.diffPrice100 = String.format(Locale.getDefault(), " (%.2f%%)%s", 100 * diff / prvNum, diff > 0 ? "▲" : "▼");
                        // A zero change gets a dash instead of the ▼ that the ternary above would
                        // pick.
                        if (diff == 0) {
                            exchangeA.diffPrice100 = String.format(Locale.getDefault(), " (%.2f%%)%s", 0f, "－");
                        }
                        // Label views must be touched on the handler's thread, not on this io
                        // thread.
                        mainHandler.post(updateIndexRunnable);
                    }
                    // details is Base64 gzip text holding a JSON array of strings. Each string is
                    // itself a JSON array, and its element 1 is added to the TWSE accumulator.
                    if (json.has("details")) {
                        List<String> details = JSON.parseArray(
                                GZipUtil.decompressBase64(json.getString("details")),
                                String.class);
                        if (details != null)
                            for (String str : details) {
                                addTaiexValue(123, Float.parseFloat(new JSONArray(str).getString(1)));
                            }
                    }

                    // Runs for every message, even one without details, so the light follows the
                    // latest index value.
                    updateTaiexView(123);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.StarWave, "OTC");
            // OTC twin of the TWSE subscription, writing exchangeB and tagging details with 321.
            this.otcSubscription = stompClient.topic(
                    "/topic/securitiesIndex.101").subscribeOn(Schedulers.io()).subscribe(topicMessage -> {
                MonitorUtil.showReceive(context, "OTC");
                try {
                    String text = topicMessage.getPayload();
                    text.replaceAll("\\\"", "\"");
                    if (!text.contains("[")) {
                        text = "[" + text + "]";
                    }
                    JSONArray array = new JSONArray(text);
                    String content = array.getJSONObject(array.length() - 1).getString("content");
                    JSONObject json = new JSONObject(content);
                    String dataSrt = json.getString("data");
                    String[] data = dataSrt.split(",");
                    exchangeB.previousClose = json.getString("previousClose");
                    if (data.length > 0) {
                        float outNum = Float.parseFloat(data[0]);
                        float prvNum = Float.parseFloat(data[5]);
                        float diff = outNum - prvNum;
                        exchangeB.num = data[0];
                        exchangeB.sum = data[1];
                        exchangeB.count = data[2];
                        exchangeB.priceSum = data[3];
                        exchangeB.date = data[4];
                        exchangeB.diffPrice = String.format(Locale.US, "%s%.2f", diff > 0 ? "+" : "", diff);
                        exchangeB.diffPrice100 = String.format(Locale.getDefault(), " (%.2f%%)%s", 100 * diff / prvNum, diff > 0 ? "▲" : "▼");
                        if (diff == 0) {
                            exchangeB.diffPrice100 = String.format(Locale.getDefault(), " (%.2f%%)%s", 0f, "－");
                        }
                        mainHandler.post(updateIndexRunnable);
                    }
                    if (json.has("details")) {
                        List<String> details = JSON.parseArray(
                                GZipUtil.decompressBase64(json.getString("details")),
                                String.class);
                        if (details != null)
                            for (String str : details) {
                                // Tag 321 routes the values to the OTC sum and count.
                                addTaiexValue(321, Float.parseFloat(new JSONArray(str).getString(1)));
                            }
                    }
                    updateTaiexView(321);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * Disposes the index subscriptions before closing the sockets they run on, then pauses the
     * filter and stops the outer client.
     */
    public void releaseResources() {
        if (twseSubscription != null) twseSubscription.dispose();
        if (otcSubscription != null) otcSubscription.dispose();
        if (filterView != null) {
            filterView.pauseHistory();
        }
        if (socketSql != null) {
            socketSql.disconnect();
        }
        if (stompClient != null) {
            stompClient.stop();
        }
    }

    /**
     * Connects the outer STOMP client. Once it opens, a FavoriteSocketSQL is built on the same
     * underlying client and the index topics are subscribed.
     */
    public void initRecyclerView() {
        MonitorUtil.showConnecting(context, MonitorUtil.SocketType.StarWave);
        stompClient = new BaseStompClient(context, context.getString(R.string.web_socket_domain), null, new BaseStompClient.ConnectStatusListener() {
            @Override
            public void onOpened(StompClient client) {
                MonitorUtil.showConnected(context, MonitorUtil.SocketType.StarWave);
                // Any earlier socketSql is disconnected first, so one reconnect never leaves two
                // of them subscribed.
                if (socketSql != null) {
                    socketSql.disconnect();
                    socketSql = null;
                }
                // The inner socket reports its own open state, and the list and filter are only
                // handed the socket after that.
                socketSql = new FavoriteSocketSQL(context, stompClient.getClient(), new BaseStompClient.ConnectStatusListener() {
                    @Override
                    public void onOpened(StompClient appClient) {
                        MonitorUtil.showConnected(context, MonitorUtil.SocketType.AppWave);
                        ((Activity) context).runOnUiThread(() -> {
                            // Checks the field again on the UI thread, because an outer onClosed
                            // may have cleared it meanwhile.
                            if (FavouriteView.this.socketSql != null) {
                                if (multiRecyclerView != null) {
                                    multiRecyclerView.setSocket(socketSql);
                                }
                                if (filterView != null) filterView.setSocketSQL(socketSql);
                            }
                        });
                    }

                    @Override
                    public void onClosed() {
                        MonitorUtil.showClosed(context, MonitorUtil.SocketType.AppWave);
                        // When the inner socket closes, the outer client is disconnected as well.
                        if (stompClient != null) stompClient.disconnect();
                    }
                });
                // Uses the client passed to onOpened, so the index topics ride on the connection
                // that just opened.
                setTaiex(client);
            }

            @Override
            public void onClosed() {
                MonitorUtil.showClosed(context, MonitorUtil.SocketType.StarWave);
                // On outer close, socketSql is dropped so the next onOpened builds a fresh one.
                if (socketSql != null) {
                    socketSql.disconnect();
                    socketSql = null;
                }
            }
        });

    }

    /**
     * Grid mode 2 skips the shared-group reload because initToolbar refreshes its tabs. After
     * that, the filter's history resumes and the socket reconnects.
     */
    public void onResume() {
        if (multiRecyclerView != null) {
            if (multiRecyclerView.getMode() != 2) {
                reloadGroupsIfAny();
            }
        }
        initToolbar();
        if (filterView != null) filterView.resumeHistory();
        initRecyclerView();
    }

    /**
     * Without a member token (empty string), groups are not loaded and the tabs stay as they were.
     */
    public void reloadGroupsIfAny() {
        String token = AppUtil.getMemberToken(context);
        if (!"".equals(token)) {
            loadFavourites();
        }
    }

    public void refreshFilter() {
        if (filterView != null) filterView.reset();
    }

    /**
     * Either fetches groups from the server or redraws from the cached shared list.
     */
    private void loadFavourites() {
        boolean skipLoading = AppApplication.itemGroupPools == null
                || AppApplication.itemGroupPools.size() == 0
                || FavoriteUtil.enabled;

        // When skipLoading is true, which means the cached list is null or empty or
        // FavoriteUtil.enabled is set, the groups are fetched and refreshListener finishes the
        // job.
        if (skipLoading) {
            progressDialog = AppUtil.showProgressDialog(context);
            FavoriteUtil favoriteUtil = new FavoriteUtil(context);
            favoriteUtil.fetchFavoriteGroups(refreshListener);
            // Cleared right after the request is sent, so the next call reuses the cache unless
            // another edit sets the flag again.
            FavoriteUtil.enabled = false;
        } else {
            // Cache path: the same snapshot, empty-list prompt and tab refresh as refreshListener,
            // but with no progress dialog.
            List<ItemGroupPool> groupPoolList = AppApplication.itemGroupPools;
            if (!AppUtil.isEmpty(groupPoolList)) {
                groupName = new Gson().toJson(groupPoolList);
            } else {
                AlertDialog alertDialog = new AlertDialog();
                alertDialog.showErrorAlertWithIcon(
                        context,
                        context.getString(R.string.alert_button_ok),
                        (data) -> {
                            data.cancel();
                            setAddGroupDialogVisible(true);
                        },
                        context.getString(R.string.alert_button_cancel),
                        null,
                        "您尚無任何自選股，請先新增個股和群組");
            }
            refreshTabBar();
            tabBar.handleItemTouch(null, indexOfGroupId(selectedGroupId), null, -1);
        }
    }

    /**
     * Rebuilds the tab bar from the shared group list. Failures such as a null list are swallowed
     * and leave the old tabs in place.
     */
    private void refreshTabBar() {
        try {
            // Edit mode uses plain name tabs with the rename/delete listener; normal mode passes
            // the group objects with a select-only listener.
            if (multiRecyclerView.getEditMode()) {
                ArrayList<String> tabList = new ArrayList<>();
                for (ItemGroupPool itemGroupPool : AppApplication.itemGroupPools) {
                    tabList.add(itemGroupPool.groupName);
                }
                setEditModeTabBar(tabList);
            } else {
                tabBar.setGroupPools(AppApplication.itemGroupPools,
                        (tab, pos, event, tag) -> selectGroup(pos),
                        0);
            }
            // Scrolls so the focused tab stays visible after the tabs are rebuilt.
            tabBar.smoothScrollToPosition(tabBar.getFocusIndex());
        } catch (Exception ex) {

        }
    }
}
