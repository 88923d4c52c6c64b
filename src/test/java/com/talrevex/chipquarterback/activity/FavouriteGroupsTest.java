package com.talrevex.chipquarterback.activity;

import static com.talrevex.chipquarterback.activity.IndustryAndObservedTest.signIn;
import static com.talrevex.chipquarterback.activity.IndustryAndObservedTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemGroupPool;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.chipquarterback.utils.FavoriteUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import standin.server.StandInServer;

/**
 * J21: the add page puts a stock into the ticked group; J22: the one-tap dialog of the industry
 * list adds its stock to a new group.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
public class FavouriteGroupsTest {
    private static StandInServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(18080).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void signInWithOneGroup() throws Exception {
        signIn();
        AppApplication.itemGroupPools.clear();
        AtomicBoolean made = new AtomicBoolean();
        AppUtil.addGroup(app, (r, c) -> made.set(true));
        waitUntil(made::get);
        reloadGroups();
    }

    /** The groups as the server holds them, fetched as the app does. */
    private void reloadGroups() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        new FavoriteUtil(app).fetchFavoriteGroups((r, c) -> done.set(true));
        waitUntil(done::get);
    }

    private static <T extends View> T find(View v, Class<T> type, java.util.function.Predicate<T> test) {
        if (type.isInstance(v) && test.test(type.cast(v))) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, test);
                if (t != null) return t;
            }
        return null;
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    private static List<String> alertTexts() {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(com.project.util.R.id.error_alart_msg) != null)
                .map(d -> ((TextView) d.findViewById(com.project.util.R.id.error_alart_msg)).getText().toString())
                .collect(Collectors.toList());
    }

    private static boolean holds(ItemGroupPool pool, String stockNo) {
        return pool.stocks.stream().anyMatch(s -> stockNo.equals(s.stockNo));
    }

    @Test
    public void addPagePutsTheStockIntoTheTickedGroup() throws Exception {
        Intent intent = new Intent(app, ActivityStockAdd.class).putExtra("page_data", "2330 台積晶圓");
        ActivityStockAdd activity = Robolectric.buildActivity(ActivityStockAdd.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        waitUntil(() -> find(root, ListView.class, l -> l.getAdapter() != null && l.getCount() == 1
                && l.getAdapter().getClass().getSimpleName().equals("AdapterGroupList")) != null);
        ListView groups = find(root, ListView.class, l -> l.getAdapter() != null && l.getAdapter().getClass().getSimpleName().equals("AdapterGroupList"));
        layout(root);
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        activity.findViewById(R.id.stock_add_btnfinal).performClick();

        waitUntil(() -> "新增完成 !".equals(ShadowToast.getTextOfLatestToast()));
        AppApplication.itemGroupPools.clear();
        reloadGroups();
        assertTrue(holds(AppApplication.itemGroupPools.get(0), "2330"));
    }

    private Dialog openOneKeyFromIndustryList() throws Exception {
        Intent intent = new Intent(app, ActivityIndustryList.class)
                .putExtra("industryStr", "塑膠").putExtra("industryId", "03");
        ActivityIndustryList activity = Robolectric.buildActivity(ActivityIndustryList.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.industry_list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        layout(list);
        find(list, View.class, v -> v.getTag() instanceof ItemStockData).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void oneTapAddPutsTheStockIntoANewGroup() throws Exception {
        Dialog dialog = openOneKeyFromIndustryList();
        ((EditText) dialog.findViewById(R.id.stock_tag_alart_msg)).setText("塑膠股");
        dialog.findViewById(R.id.stock_tag_alart_button1).performClick();

        waitUntil(() -> alertTexts().contains("新增完成 !"));
        AppApplication.itemGroupPools.clear();
        reloadGroups();
        ItemGroupPool added = AppApplication.itemGroupPools.stream().filter(p -> "塑膠股".equals(p.groupName)).findFirst().get();
        assertEquals(1, added.stocks.size());
    }
}
