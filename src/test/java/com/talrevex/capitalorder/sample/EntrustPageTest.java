package com.talrevex.capitalorder.sample;

import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.talrevex.capitalorder.object.order.EntrustPage;
import com.talrevex.capitalorder.object.order.OrderView;
import com.talrevex.capitalorder.object.order.tools.VariableEditText;
import com.talrevex.chipquarterback.Screens;

import org.junit.Test;

/**
 * The 委託 page lists today's order; reducing and deleting it through OrderDialog are confirmed, the list reloads,
 * and 刪單 names what it cancelled.
 */
public class EntrustPageTest extends OrderScreens {

    @Test
    public void reducingAndDeletingAnOrderAreConfirmedAndTheListReloads() throws Exception {
        OrderView orderView = login("A123456789", "a1234567");
        buy(orderView, "935", "2"); // below the day's lowest trade: the order rests
        click(dialogText("確定"));
        waitFor(() -> toasts().contains("委託成功") ? "" : null);
        tap(findText(orderView, "委託"));
        EntrustPage page = waitFor(() -> find(orderView, EntrustPage.class, 0));
        waitFor(() -> dump(page).contains("餘2,000") ? "" : null);
        tap(action(page)); // the action column opens OrderDialog
        tap(dialogText("減量"));
        click(dialogText("確認")); // the field offers one lot
        waitFor(() -> toasts().contains("減量成功 台積晶圓 935.00 1000 股") ? "" : null);
        waitFor(() -> dump(page).contains("餘1,000") ? "" : null);
        tap(action(page)); // OrderDialog opens on the tab used last
        tap(dialogText("刪單"));
        click(dialogText("取消委託"));
        waitFor(() -> toasts().contains("刪單成功 台積晶圓 935.00 1000 股") ? "" : null);
        waitFor(() -> dump(page).contains("餘0") ? "" : null);
    }

    /** 改價 takes an ordinary price such as 65.20, whose float times 100 falls just short of 6520. */
    @Test
    public void repricingToAnOrdinaryPriceIsConfirmed() throws Exception {
        OrderView orderView = login("A123456789", "a1234567");
        Screens.type(find(orderView, AutoCompleteTextView.class, 1), "1216");
        waitFor(() -> findText(orderView, "統禾食品"));
        buy(orderView, "65"); // below the day's trades and above the down limit (64.10)
        click(dialogText("確定"));
        waitFor(() -> toasts().contains("委託成功") ? "" : null);
        tap(findText(orderView, "委託"));
        EntrustPage page = waitFor(() -> find(orderView, EntrustPage.class, 0));
        TextView stock = waitFor(() -> findText(page, text -> text.startsWith("1216")));
        tap(((ViewGroup) stock.getParent()).getChildAt(0));
        tap(dialogText("改價"));
        waitFor(() -> dump(top()).matches(".*\\[目前價格\\]\\[\\d.*") ? "" : null); // the quote has come
        Screens.type(find(top().getWindow().getDecorView(), VariableEditText.class, 0).priceInput, "65.20");
        click(dialogText("確認"));
        waitFor(() -> toasts().contains("改價成功 統禾食品 65.20 1000 股") ? "" : null);
    }

    /** The action cell of the order's row. */
    private static TextView action(EntrustPage page) {
        TextView stock = findText(page, text -> text.startsWith("2330"));
        return (TextView) ((ViewGroup) stock.getParent()).getChildAt(0);
    }
}
