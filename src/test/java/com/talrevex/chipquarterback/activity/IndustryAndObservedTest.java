package com.talrevex.chipquarterback.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Layout;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The industry list shows the stocks of its industry; the chips observation list shows
 * the stocks of the pool filter topic with their live quotes, 空樓篩選's rows follow the trades, and
 * a row's 觸及紀錄 (its label readable in its button) the touches of its stock, each on one line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
public class IndustryAndObservedTest extends Screens {

    @Test
    public void industryListShowsTheStocksOfItsIndustry() throws Exception {
        signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityIndustryList.class)
                .putExtra("industryStr", "塑膠").putExtra("industryId", "03");
        ActivityIndustryList activity = Robolectric.buildActivity(ActivityIndustryList.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.industry_list);

        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // A row takes its name from its quote, so both names show once both quotes have come.
        waitUntil(() -> {
            layout(list);
            return findText(list, "台峰塑膠") != null && findText(list, "南岳化纖") != null;
        });
    }

    @Test
    public void chipsObservedListShowsThePoolFilterStocksWithTheirQuotes() throws Exception {
        // The stand-in's pool filter: chip score 15 or more, or 11 to 14 with the main force buying.
        Map<String, Double> references = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get("stubs/standin/server/market.tsv"))) {
            String[] f = line.split("\t");
            if (f[0].equals("stock") && (Integer.parseInt(f[6]) >= 15 || Integer.parseInt(f[6]) >= 11 && !f[7].equals("0")))
                references.put(f[1], Double.parseDouble(f[10]));
        }
        // The stock list loads once a screen shows, as at the app's start.
        AtomicBoolean loaded = new AtomicBoolean();
        AppApplication.stocksLoader.loadStocks(Robolectric.buildActivity(Activity.class).setup().get(), () -> loaded.set(true));
        waitUntil(loaded::get);
        ActivityChipsObserved activity = Robolectric.buildActivity(ActivityChipsObserved.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.observed_list);

        // Each row: name and number, then the quoted price and its change from the reference price.
        // Quotes tick while the rows are read, and a row bound while its quote is being updated may
        // tear (price before change), so a row counts once it has shown a price and change that agree.
        Pattern price = Pattern.compile("([\\d.]+)\\s+([+-]?[\\d.]+) \\(");
        Set<String> rows = new HashSet<>(), agreed = new HashSet<>();
        waitUntil(() -> {
            layout(list);
            rows.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                String no = ((TextView) list.getChildAt(i).findViewById(R.id.txt_stock_name)).getText().toString().replaceAll("\\D", "");
                Matcher m = price.matcher(((TextView) list.getChildAt(i).findViewById(R.id.txt_stock_price)).getText());
                rows.add(no);
                if (m.find() && references.containsKey(no)
                        && Math.abs(references.get(no) - (Double.parseDouble(m.group(1)) - Double.parseDouble(m.group(2)))) < 0.005) agreed.add(no);
            }
            return rows.equals(references.keySet()) && agreed.equals(references.keySet());
        });

        // 空樓篩選: each row on screen (the window lays the list out again) follows the stand-in's trades to a new price.
        list.requestLayout();
        tap(activity.findViewById(R.id.observed_btn_short));
        Map<String, String> first = new HashMap<>();
        Set<String> moved = new HashSet<>();
        for (long end = System.currentTimeMillis() + 60000; first.isEmpty() || !moved.equals(first.keySet()); Thread.sleep(100)) {
            assertTrue("first prices " + first + ", moved " + moved, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < list.getChildCount(); i++) {
                String no = ((TextView) list.getChildAt(i).findViewById(R.id.txt_stock_name)).getText().toString().replaceAll("\\D", "");
                Matcher m = price.matcher(((TextView) list.getChildAt(i).findViewById(R.id.txt_stock_price)).getText());
                if (references.containsKey(no) || !m.find()) continue;
                String was = first.putIfAbsent(no, m.group(1));
                if (was != null && !was.equals(m.group(1))) moved.add(no);
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as the host draws it
    public void touchHistoryListsTheTouchesOfTheTappedStock() throws Exception {
        // From the home page's 籌碼 tab, its title's 觀察 opens the list.
        ActivityHomePage home = Robolectric.buildActivity(ActivityHomePage.class).setup().get();
        tap(findText(home.getWindow().getDecorView(), "籌碼"));
        tap(waitFor(() -> find(home.getWindow().getDecorView(), TextView.class, t -> t.isShown() && "觀察".contentEquals(t.getText()))));
        Intent observed = waitFor(() -> shadowOf(home).getNextStartedActivity());
        ActivityChipsObserved activity = Robolectric.buildActivity(ActivityChipsObserved.class, observed).setup().get();
        RecyclerView list = activity.findViewById(R.id.observed_list);
        View history = waitFor(() -> list.getChildCount() > 0 ? list.getChildAt(0).findViewById(R.id.btn_stock_history) : null);
        String stockNo = history.getTag().toString();
        Layout label = ((TextView) history).getLayout(); // its label reads on one line inside the button
        assertTrue(label.getLineCount() == 1 && label.getHeight() <= history.getHeight() - history.getPaddingTop() - history.getPaddingBottom());

        tap(history);
        View dialog = waitFor(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && findText(d.getWindow().getDecorView(), "觸及紀錄") != null)
                .map(d -> d.getWindow().getDecorView()).findFirst().orElse(null));
        assertTouchesOf(stockNo, dialog);

        // 空樓篩選's rows open the short-pool touches of their own stock.
        ShadowDialog.getLatestDialog().onBackPressed();
        tap(activity.findViewById(R.id.observed_btn_short));
        View shortHistory = waitFor(() -> list.getChildCount() > 0 && !stockNo.equals(list.getChildAt(0).findViewById(R.id.btn_stock_history).getTag())
                ? list.getChildAt(0).findViewById(R.id.btn_stock_history) : null);
        tap(shortHistory);
        waitUntil(() -> ShadowDialog.getLatestDialog().isShowing());
        assertTouchesOf(shortHistory.getTag().toString(), dialog);
    }

    /** Waits for the dialog's rows and checks that each is a touch of the stock, with its price. */
    private static void assertTouchesOf(String stockNo, View dialog) throws InterruptedException {
        List<TextView> prices = new ArrayList<>();
        waitUntil(() -> {
            layout(dialog);
            prices.clear();
            for (TextView t : all(dialog, TextView.class)) if (t.getId() == R.id.adapter_history_view_item_price) prices.add(t);
            return !prices.isEmpty() && ((View) prices.get(0).getParent().getParent()).getTag().toString().endsWith(" " + stockNo);
        });
        dialog.requestLayout(); // as its window lays it out, each field of a row reads on one line
        ShadowLooper.idleMainLooper();
        for (TextView price : prices) {
            assertTrue(((View) price.getParent().getParent()).getTag().toString().endsWith(" " + stockNo));
            assertTrue(price.getText().toString(), price.getText().toString().matches("\\d+\\.\\d\\d\\D.*"));
            for (TextView field : all((View) price.getParent(), TextView.class)) assertTrue(field.getText().toString(), !field.isShown() || field.getLineCount() == 1);
        }
    }
}
