package com.talrevex.capitalorder.sample;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.object.order.AccountsPage;
import com.talrevex.capitalorder.object.order.OrderView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.time.LocalDate;

/**
 * The 成交, 庫存 and 帳務 tabs of the order screen for account 0123456, whose deals
 * (broker.json) are 2330, 2317, 2603, 2303 bought weeks ago, 2000 of the 2317 sold 9 days ago and
 * a 2882 day trade today (B 1000 at 63.80, S 1000 at 64.50).
 */
public class AccountsPagesTest extends OrderScreens {
    private OrderView orderView;

    @Before
    public void logIn() throws Exception {
        orderView = login("A123456789", "a1234567");
    }

    /** Today's deals (ICTG_O_04 D) as rows; a row's arrow opens its date, session, fee and tax. */
    @Test
    public void matchDoneTabListsTodaysDeals() throws Exception {
        tapText("成交");
        String rows = shows("2882\n國祥金控");
        assertTrue(rows, rows.contains("[63.80][1,000]"));
        assertTrue(rows, rows.contains("[64.50][1,000]"));
        tap(arrow(1));
        String detail = shows("整股");
        assertTrue(detail, detail.contains("[盤別][手續費][交易稅][整股][91][96]"));
    }

    /** The held stocks with kind, shares/available and P&L; the 臺幣 total row gives market value and cost. */
    @Test
    @Config(qualifiers = "h1000dp") // room for all four rows below the pie
    public void inventoryTabListsPositionsAndTotals() throws Exception {
        tapText("庫存");
        String page = shows("2330台積晶圓\n現股");
        for (String row : new String[]{"2317鴻科精密\n現股", "2603長昇海運\n融資", "2303聯晶電子\n現股", "[350\n350]", "[3,000\n3,000]"})
            assertTrue(row + " in " + page, page.contains(row));
        // cost = the open lots' amounts and buy fees: 1,972,807 + 530,254 + 573,816 + 16,052
        assertTrue(page, page.contains("[　總成本 :][3,092,929]"));
        assertTrue(page, page.matches("(?s).*\\[股票市值 :\\]\\[[1-9][\\d,]+\\].*\\[損益額\\s+-?[\\d,]+\\].*"));
    }

    /**
     * 已實現損益 shows today's realized sale by default, the filter dialog's date range brings
     * the 2317 sale of 9 days ago with its closed lot (ICTG_O_08); 現股當沖 shows today's day trade
     * (ICTG_O_11) with its deals (ICTG_O_12).
     */
    @Test
    public void accountsTabShowsRealizedAndDayTrades() throws Exception {
        tapText("帳務");
        String page = shows("2882\n國祥金控");
        assertTrue(page, page.contains("[現股賣出][64.50][1,000][423][0.66%]"));
        assertTrue(page, !page.contains("鴻科精密"));

        click(find(find(orderView, AccountsPage.class, 0), android.widget.ImageView.class, 0));
        View filter = top().getWindow().getDecorView();
        click(filter.findViewById(R.id.account_filter_layout_btn_radio2));
        click(filter.findViewById(R.id.account_filter_layout_txt_start));
        LocalDate from = LocalDate.now().minusDays(10);
        DatePickerDialog picker = (DatePickerDialog) top();
        picker.updateDate(from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        click(filter.findViewById(R.id.account_filter_layout_btn_search));
        page = shows("2317\n鴻科精密");
        // 2000 sold at 188.00 (fee 535, tax 1,128) against 2000 of the lot bought at 176.50 (fee 503)
        assertTrue(page, page.contains("[現股賣出][188.00][2,000][20,834][5.89%]"));
        tap(arrow(0));
        String detail = shows("176.50");
        assertTrue(detail, detail.contains("[手續費][503]"));

        Thread.sleep(1600); // the search buttons take one click per 1.5 s
        click(find(find(orderView, AccountsPage.class, 0), android.widget.ImageView.class, 0));
        click(filter.findViewById(R.id.account_filter_layout_btn_radio1)); // back to a period: 當天
        click((View) filter.findViewById(R.id.account_filter_layout_txt_radio1).getParent());
        tap(((android.app.AlertDialog) top()).getListView().getChildAt(0));
        click(filter.findViewById(R.id.account_filter_layout_btn_search));
        page = until(all -> !all.contains("鴻科精密"));
        assertTrue(page, page.contains("[現股賣出][64.50][1,000][423][0.66%]"));

        tapText("現股當沖");
        page = shows("現沖");
        assertTrue(page, page.contains("[2882\n國祥金控][現沖][64.50][1,000][423][0.66%]"));
        tap(arrow(0));
        detail = shows("已沖股數");
        assertTrue(detail, detail.contains("[買賣股數][1000][已沖股數][1000][單價][63.80]"));
    }

    /**
     * A search for a stock that sold nothing today leaves 已實現損益 without the 2882 sale; 現股當沖
     * has no search, so the 2882 day trade keeps its deals.
     */
    @Test
    public void realizedSearchEmptiesItsTabAndLeavesTheDayTradeItsDeals() throws Exception {
        tapText("帳務");
        shows("2882\n國祥金控");
        click(find(find(orderView, AccountsPage.class, 0), android.widget.ImageView.class, 0));
        View filter = top().getWindow().getDecorView();
        com.talrevex.chipquarterback.Screens.type(filter.findViewById(R.id.account_filter_layout_txt_stock_no), "2330");
        click(filter.findViewById(R.id.account_filter_layout_btn_search));
        until(all -> !all.contains("國祥金控"));
        tapText("現股當沖");
        shows("現沖");
        tap(arrow(0));
        shows("已沖股數");
    }

    /** Waits until the order view shows the text; returns all its texts. */
    private String shows(String text) throws InterruptedException {
        return until(all -> all.contains(text));
    }

    private String until(java.util.function.Predicate<String> ok) throws InterruptedException {
        return waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String all = dump(orderView);
            return ok.test(all) ? all : null;
        });
    }

    /** The arrow cell (an image span) of a row of the current tab's list. */
    private View arrow(int row) {
        java.util.List<android.widget.TextView> arrows = new java.util.ArrayList<>();
        for (int i = 0; ; i++) {
            android.widget.TextView t = find(orderView, android.widget.TextView.class, i);
            if (t == null) throw new AssertionError("no arrow " + row + " in " + dump(orderView));
            if ("\uFFFC".equals(t.getText().toString()) && arrows.add(t) && arrows.size() > row) return t;
        }
    }

    private void tapText(String text) throws InterruptedException {
        tap(waitFor(() -> findText(orderView, text)));
    }
}
