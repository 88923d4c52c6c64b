package com.talrevex.chipquarterback.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.Screens;
import com.talrevex.chipquarterback.domain.ItemGroupPool;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.chipquarterback.utils.kf.ApiUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * The add page puts a stock into the ticked group; the one-tap dialog of the industry
 * list adds its stock to a new group, lists that group when reopened and adds the next stock to it, and refuses a
 * full group once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
public class FavouriteGroupsTest extends Screens {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signInWithNoGroup() throws Exception {
        signIn();
        AppApplication.itemGroupPools.clear();
    }

    /** The stock numbers of the named group. */
    private static List<String> stocksOf(String name) {
        ItemGroupPool pool = AppApplication.itemGroupPools.stream().filter(p -> name.equals(p.groupName)).findFirst().get();
        return pool.stocks.stream().map(s -> s.stockNo).collect(Collectors.toList());
    }

    @Test
    public void addPagePutsTheStockIntoTheTickedGroup() throws Exception {
        addGroup();
        Intent intent = new Intent(app, ActivityStockAdd.class).putExtra("page_data", "2330 台積晶圓");
        ActivityStockAdd activity = Robolectric.buildActivity(ActivityStockAdd.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        waitUntil(() -> find(root, ListView.class, l -> l.getAdapter() != null && l.getCount() == 1
                && l.getAdapter().getClass().getSimpleName().equals("AdapterGroupList")) != null);
        ListView groups = find(root, ListView.class, l -> l.getAdapter() != null && l.getAdapter().getClass().getSimpleName().equals("AdapterGroupList"));
        tick(waitFor(() -> groups.getChildAt(0)));
        tap(activity.findViewById(R.id.stock_add_btnfinal));

        waitUntil(() -> "新增完成 !".equals(ShadowToast.getTextOfLatestToast()));
        reloadGroups();
        assertEquals(Collections.singletonList("2330"), stocksOf("群組1"));
    }

    /** Taps a group row and waits for its tick, which the list shows a moment after the finger lifts. */
    private static void tick(View row) throws InterruptedException {
        tap(row);
        waitFor(() -> ((ImageView) row.findViewById(R.id.adapter_stock_group_add_img_check)).getDrawable());
    }

    private RecyclerView list;

    /** Taps the add icon of the first stock of the industry list; returns that stock's number. */
    private String openOneKeyFromIndustryList() throws Exception {
        Intent intent = new Intent(app, ActivityIndustryList.class)
                .putExtra("industryStr", "塑膠").putExtra("industryId", "03");
        ActivityIndustryList activity = Robolectric.buildActivity(ActivityIndustryList.class, intent).setup().get();
        list = activity.findViewById(R.id.industry_list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        View add = waitFor(() -> find(list, View.class, v -> v.getTag() instanceof ItemStockData));
        tap(add);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ((ItemStockData) add.getTag()).stockNo;
    }

    /** The dialog's row of the first group, once it shows. */
    private static View firstGroupRow(Dialog dialog) throws InterruptedException {
        return waitFor(() -> ((ListView) dialog.findViewById(R.id.stock_tag_alart_list_view)).getChildAt(0));
    }

    @Test
    public void oneTapAddPutsTheStockIntoANewGroupListedWhenReopened() throws Exception {
        String stockNo = openOneKeyFromIndustryList();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog.findViewById(R.id.stock_tag_alart_msg), "塑膠股");
        tap(dialog.findViewById(R.id.stock_tag_alart_button1));
        waitUntil(() -> alertTexts().contains("新增完成 !"));
        confirm();

        // Reopened on the same screen for the other stock, the dialog lists the group just made.
        Thread.sleep(1600); // one tap per 1.5 s
        View other = find(list, View.class, v -> v.getTag() instanceof ItemStockData && !stockNo.equals(((ItemStockData) v.getTag()).stockNo));
        tap(other);
        View row = firstGroupRow(dialog);
        assertEquals("塑膠股", ((TextView) row.findViewById(R.id.adapter_stock_group_add_txt_groupname)).getText().toString());
        // Added to it too, the other stock joins the same group: the server holds one 塑膠股 with both.
        tick(row);
        tap(dialog.findViewById(R.id.stock_tag_alart_button1));
        waitUntil(() -> alertTexts().contains("新增完成 !"));
        reloadGroups();
        assertEquals(1, AppApplication.itemGroupPools.size());
        assertEquals(Arrays.asList(stockNo, ((ItemStockData) other.getTag()).stockNo), stocksOf("塑膠股"));
    }

    @Test
    public void oneTapAddShowsAFullGroupOnceAndLeavesItUnticked() throws Exception {
        addGroup();
        AtomicBoolean loaded = new AtomicBoolean();
        AppApplication.stocksLoader.loadStocks(app, () -> loaded.set(true));
        waitUntil(loaded::get);
        for (ItemStockData stock : AppApplication.stockDataList.subList(0, AppUtil.MAX_GROUP_STOCKS))
            AppApplication.itemGroupPools.get(0).stocks.add(stock);
        AtomicBoolean committed = new AtomicBoolean();
        ApiUtil.commitFavourite(app, AppUtil.getMemberToken(app), (r, c) -> committed.set(true));
        waitUntil(committed::get);
        reloadGroups();
        assertEquals(AppUtil.MAX_GROUP_STOCKS, stocksOf("群組1").size());

        openOneKeyFromIndustryList();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View row = firstGroupRow(dialog);
        assertEquals("滿載", ((TextView) row.findViewById(R.id.adapter_stock_group_add_txt_joined)).getText().toString());
        tap(row);
        waitFor(() -> alertTexts().isEmpty() ? null : alertTexts());
        assertEquals(Collections.singletonList("每個群組最多 35 檔股票"), alertTexts());

        confirm();
        tap(dialog.findViewById(R.id.stock_tag_alart_button1));
        assertEquals(Collections.singletonList("群組和股票標籤不得為空 !"), alertTexts());
    }
}
