package com.talrevex.capitalorder.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talrevex.capitalorder.object.order.OrderPage;
import com.talrevex.capitalorder.object.order.tools.VariableEditText;
import com.talrevex.capitalorder.object.tabbar.TabBar;
import com.talrevex.graphview.fifth.FifthOderView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * The order screen shows the live quote of its stock from the quote server (STOMP); the recent trades that come
 * with it take only the room left, so price, quantity, 買進/賣出, the five-level book and the position strip stay on screen;
 * the stock's name fits the header; the book follows the depth messages while the quotes come.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as the host draws it
public class ActivityOrderTest extends OrderScreens {

    @Test
    public void orderScreenShowsTheLiveQuoteAndKeepsItsControlsOnScreen() throws Exception {
        View orderView = open();
        waitFor(() -> findText(orderView, text -> text.matches("\\d+\\.\\d\\d( .*)?")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the next frame lays the rows out
        OrderPage page = find(orderView, OrderPage.class, 0);
        TabBar positionValues = find(page, TabBar.class, 2); // after the price type bar and the strip's titles
        View[] controls = {find(page, VariableEditText.class, 0), find(page, VariableEditText.class, 1), findText(page, "買進"),
                findText(page, "賣出"), find(page, FifthOderView.class, 0), positionValues.getChildAt(0)};
        for (View v : controls) {
            Rect r = new Rect();
            assertTrue(v + " on screen", v.isShown() && v.getGlobalVisibleRect(r) && r.height() == v.getHeight());
        }
        assertEquals(1, findText(page, "台積晶圓").getLineCount()); // the header's name shrinks to fit its one line

        // the book follows the depth messages after the quotes come: the user clears the price, and a tap on the book
        // fills it (the middle row's ask) once the book shows; once the trade moves, a tap gives another price
        closeLoginPrompt();
        TextView quote = findText(page, text -> text.matches("\\d+\\.\\d\\d( .*)?")), price = find(page, VariableEditText.class, 0).priceInput;
        String firstTrade = quote.getText().toString().split(" ")[0], firstBook = "";
        com.talrevex.chipquarterback.Screens.type(price, "");
        for (long end = System.currentTimeMillis() + 60000; firstBook.isEmpty() || firstBook.equals(price.getText().toString())
                || quote.getText().toString().split(" ")[0].equals(firstTrade); Thread.sleep(500)) {
            assertTrue("the book still shows " + firstBook + " at " + quote.getText(), System.currentTimeMillis() < end);
            tap(find(page, FifthOderView.class, 0));
            if (firstBook.isEmpty()) firstBook = price.getText().toString();
        }
    }
}
