/*
 * Hosts FragmentFavourite in a bare FragmentActivity and drives the favourites tab against the
 * test server. Several tests first store a group holding 2330 on the server, then empty the local
 * group list. The fragment then has to fetch the groups itself. Private views such as the mode
 * toggle, funnel and search button are reached by reflection on their field names, so renaming
 * those fields breaks these tests. The search tests share one helper that opens the title dialog
 * and types into it. The results are read from the started intent or from the alert texts.
 */
package com.talrevex.chipquarterback.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.Screens;
import com.talrevex.chipquarterback.activity.ActivityFavoriteEdit;
import com.talrevex.chipquarterback.activity.ActivityStockInfo;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.chipquarterback.object.Favourite.FavouriteView;
import com.talrevex.chipquarterback.object.Favourite.LayoutFavouriteView;
import com.talrevex.chipquarterback.object.filter.FilterView;
import com.talrevex.chipquarterback.object.title.LayoutTitleView;
import com.talrevex.chipquarterback.utils.kf.ApiUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The 自選 tab lists the member's stocks with live quotes; the edit screen deletes a
 * group on the server; the title search opens the stock page of the matched stock, and
 * reports a stock that does not exist once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
public class FavouritesTest extends Screens {
    /**
     * Application context used for the favourites commit and the member token.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * commitNow adds the fragment synchronously, so its views can be found as soon as this
     * returns.
     */
    private static FragmentActivity openFavourites() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, FragmentFavourite.newInstance()).commitNow();
        return activity;
    }

    /**
     * Creates a group on the server holding only 2330 and waits for the commit callback. It then
     * clears the local groups so the screen under test must load them from the server.
     */
    private void signInWithAGroupHolding2330() throws Exception {
        signIn();
        AppApplication.itemGroupPools.clear();
        addGroup();
        // The stock carries only its number; the screen fills in the name and quote itself.
        ItemStockData stock = new ItemStockData();
        stock.stockNo = "2330";
        AppApplication.itemGroupPools.get(0).stocks.add(stock);
        AtomicBoolean committed = new AtomicBoolean();
        ApiUtil.commitFavourite(app, AppUtil.getMemberToken(app), (r, c) -> committed.set(true));
        waitUntil(committed::get);
        AppApplication.itemGroupPools.clear();
    }

    /**
     * Matches visible TextViews by substring, so a row showing name and number together still
     * counts.
     */
    private static boolean shows(View root, String text) {
        return find(root, TextView.class, t -> t.isShown() && t.getText().toString().contains(text)) != null;
    }

    @Test
    public void favouritesListTheGroupStocksWithLiveQuotes() throws Exception {
        signInWithAGroupHolding2330();
        View list = openFavourites().findViewById(R.id.favourite_favourite_view);
        // The focused group's stocks show with no tap on its tab.
        waitUntil(() -> {
            // Only a shown RecyclerView counts, because hidden pages of other groups may hold the
            // same rows.
            RecyclerView rows = find(list, RecyclerView.class, r -> r.isShown() && shows(r, "台積晶圓"));
            // A text starting with a decimal number is taken as a live price, which the quote feed
            // supplies after the name.
            return rows != null && find(rows, TextView.class, t -> t.getText().toString().matches("\\d+\\.\\d+.*")) != null;
        });
        // The list mode shows each row's change under its price.
        Field mode = LayoutFavouriteView.class.getDeclaredField("listIcon");
        mode.setAccessible(true);
        // Toggling listIcon switches the rows to the list mode.
        tap((View) mode.get(list));
        // A non-zero height with a % in the text shows the change is laid out and visible, not
        // just bound.
        waitUntil(() -> find(list, TextView.class, t -> t.getId() == R.id.adapter_like_img_view_diffprice && t.isShown()
                && t.getHeight() > 0 && t.getText().toString().contains("%")) != null);
    }

    @Test
    public void indexesShowOnADeviceThatWritesDecimalCommas() throws Exception {
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so it is set for this test only and restored in finally,
        // even on failure.
        Locale.setDefault(Locale.GERMANY);
        try {
            View page = openFavourites().findViewById(R.id.favourite_favourite_view);
            // The pattern wants dot decimals and a signed change with two decimals, so a
            // comma-formatted index never matches. (?s) lets the tail span line breaks.
            waitUntil(() -> find(page, TextView.class, t -> t.getText().toString().matches("(?s)\\d+\\.\\d+\\s+[+-]?\\d+\\.\\d\\d .*")) != null);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void funnelListsTheFavouritesOfTheChosenScreen() throws Exception {
        signInWithAGroupHolding2330();
        FragmentActivity activity = openFavourites();
        FavouriteView favourites = activity.findViewById(R.id.favourite_favourite_view);
        Field funnel = LayoutFavouriteView.class.getDeclaredField("filterIcon");
        funnel.setAccessible(true);
        tap((View) funnel.get(favourites));
        Field filter = LayoutFavouriteView.class.getDeclaredField("filterView");
        filter.setAccessible(true);
        // filterView is the funnel's panel of screens, read after the funnel tap has shown it.
        View screens = (View) filter.get(favourites);
        // A screen listens on the quote server's second connection, which the page hands the funnel once it opens.
        Field socket = FilterView.class.getDeclaredField("socketSQL");
        socket.setAccessible(true);
        // Waits until the page has handed the funnel its socketSQL connection. The catch turns the
        // checked reflection exception into a test failure.
        waitFor(() -> {
            try {
                return socket.get(screens);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // Picks the 大戶棄踢 screen, and the favourite 2330 must then show inside the funnel's own
        // panel.
        tap(find(screens, TextView.class, t -> "大戶棄踢".contentEquals(t.getText())));

        waitUntil(() -> shows(screens, "台積晶圓"));
    }

    @Test
    public void editScreenDeletesAGroupOnTheServer() throws Exception {
        signIn();
        AppApplication.itemGroupPools.clear();
        // Two groups let the test delete one and check which one is left.
        addGroup();
        addGroup();
        assertEquals(2, AppApplication.itemGroupPools.size());
        String kept = AppApplication.itemGroupPools.get(1).groupName;

        ActivityFavoriteEdit edit = Robolectric.buildActivity(ActivityFavoriteEdit.class).setup().get();
        View root = edit.getWindow().getDecorView();
        RecyclerView groups = find(root, RecyclerView.class, r -> r.getAdapter() != null && r.getAdapter().getItemCount() == 2);
        // The only clickable ImageView in the first row is taken as its delete button.
        tap(find(waitFor(() -> groups.getChildAt(0)), ImageView.class, View::hasOnClickListeners));
        tap(find(root, TextView.class, t -> "完成".contentEquals(t.getText())));

        // Finishing only starts the save, so the server is polled until one group remains.
        waitUntil(edit::isFinishing);
        waitUntil(() -> {
            try {
                reloadGroups();
            } catch (Exception e) {
                // reloadGroups throws a checked exception, so it is rethrown unchecked inside the
                // polling lambda.
                throw new RuntimeException(e);
            }
            return AppApplication.itemGroupPools.size() == 1;
        });
        // The survivor must be the second group, proving the tapped first row was the one deleted.
        assertEquals(kept, AppApplication.itemGroupPools.get(0).groupName);
    }

    @Test
    public void editScreenRenamesAGroupOnTheServer() throws Exception {
        signIn();
        AppApplication.itemGroupPools.clear();
        addGroup();
        ActivityFavoriteEdit edit = Robolectric.buildActivity(ActivityFavoriteEdit.class).setup().get();
        View root = edit.getWindow().getDecorView();
        RecyclerView groups = find(root, RecyclerView.class, r -> r.getAdapter() != null && r.getAdapter().getItemCount() == 1);
        // The group name is edited in the first EditText of the row.
        type(find(waitFor(() -> groups.getChildAt(0)), EditText.class, 0), "存股");
        tap(find(root, TextView.class, t -> "完成".contentEquals(t.getText())));
        waitUntil(edit::isFinishing);
        // Reloading from the server checks that the new name was stored there, not just on screen.
        reloadGroups();
        assertEquals("存股", AppApplication.itemGroupPools.get(0).groupName);
    }

    /** Opens the title search dialog and types text into it. */
    private static Dialog search(FragmentActivity activity, String text) throws Exception {
        // The search button has no reachable id here, so it is taken from LayoutTitleView's
        // private searchButton field.
        Field search = LayoutTitleView.class.getDeclaredField("searchButton");
        search.setAccessible(true);
        tap((View) search.get(activity.findViewById(R.id.favourite_title_view)));
        // Several dialogs may have been shown; the showing one with the edit field is the search
        // dialog.
        Dialog dialog = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(R.id.edit_alart_editview) != null).findFirst().get();
        type(dialog.findViewById(R.id.edit_alart_editview), text);
        return dialog;
    }

    @Test
    public void searchOpensTheStockPageOfTheMatch() throws Exception {
        FragmentActivity activity = openFavourites();
        Dialog dialog = search(activity, "233");
        EditText edit = dialog.findViewById(R.id.edit_alart_editview);
        // The typed "233" has no space, so waiting for one waits for the dialog to rewrite the
        // entry before it is confirmed.
        waitUntil(() -> edit.getText().toString().contains(" "));
        tap(dialog.findViewById(R.id.edit_alart_button1));

        Intent[] next = new Intent[1];
        // getNextStartedActivity hands each intent out once, so the first non-null one is kept in
        // the array for the asserts.
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ActivityStockInfo.class.getName(), next[0].getComponent().getClassName());
        // The stock page receives page_data as the name, a space, then the number.
        assertEquals("台積晶圓 2330", next[0].getStringExtra("page_data"));
    }

    @Test
    public void searchOfANumberWithATrailingSpaceStaysOnThePage() throws Exception {
        FragmentActivity activity = openFavourites();
        Dialog dialog = search(activity, "2330 ");
        // Waits for the stock map to hold 2330, so staying on the page cannot be blamed on
        // unloaded data.
        waitUntil(() -> AppApplication.itemStockDataMap != null && AppApplication.itemStockDataMap.containsKey("2330"));
        tap(dialog.findViewById(R.id.edit_alart_button1));
        // Runs pending main-thread work so that any activity start the tap queued would be
        // recorded before the null check.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void searchReportsAStockThatDoesNotExistOnce() throws Exception {
        FragmentActivity activity = openFavourites();
        tap(search(activity, "9999 不存在").findViewById(R.id.edit_alart_button1));

        waitUntil(() -> !alertTexts().isEmpty());
        // Waits and drains the main looper so that a second alert, if one were raised, would show
        // up. The single-item list then proves the error appears once.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("查無此股"), alertTexts());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
