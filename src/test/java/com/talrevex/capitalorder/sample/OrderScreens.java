package com.talrevex.capitalorder.sample;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.object.order.OrderPage;
import com.talrevex.capitalorder.object.order.OrderView;
import com.talrevex.capitalorder.object.order.tools.VariableEditText;
import com.talrevex.chipquarterback.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Predicate;
import java.util.function.Supplier;

import standin.server.StandInServer;

/**
 * What the order module's tests share: the stand-in server and fresh statics for each test, the order screen
 * opened and logged in, and finding, tapping and waiting for what the user sees.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class OrderScreens {
    protected StandInServer server;
    private static ActivityController<ActivityOrder> screen;

    @Before
    public void startServer() throws Exception {
        // statics outlive the test's Application: start afresh, as ActivityHomePage.releaseCapitalPlugin leaves them
        OrderSample.capitalPlugin = null;
        OrderSample.initialized = false;
        server = new StandInServer(18080).start();
    }

    @After
    public void stopServer() {
        // the user leaves the order screen first, which closes its sockets; one left open would raise its
        // connection error when the server goes, possibly while a later test runs
        if (screen != null) screen.pause();
        screen = null;
        server.stop();
    }

    /** The module's start as the program joins it: initialize, then ActivityOrder for 2330. */
    static OrderView open() {
        Application app = RuntimeEnvironment.getApplication();
        OrderSample.initialize(app, false);
        Intent intent = new Intent(app, ActivityOrder.class).putExtra("page_id", "2330").putExtra("page_name", "台積晶圓");
        screen = Robolectric.buildActivity(ActivityOrder.class, intent).setup();
        return screen.get().findViewById(R.id.order_view_test);
    }

    /** Logs in through the prompt the screen opens with and the login dialog (and the certificate's activation). */
    static OrderView login(String id, String pw) throws Exception {
        OrderView orderView = open();
        click(waitFor(() -> dialogText("是")));
        signIn(id, pw);
        waitFor(() -> activateIfAsked() || orderView.accountDropdown.getText().length() == 0 ? null : "");
        return orderView;
    }

    /** Fills in the login dialog on top and taps 登入. */
    static void signIn(String id, String pw) throws InterruptedException {
        View login = top().getWindow().getDecorView();
        Screens.type(find(login, EditText.class, 0), id);
        Screens.type(find(login, EditText.class, 1), pw);
        click(findText(login, "登入"));
    }

    /** Types price and one lot into the 下單 page once its first quote is in, and taps 買進. */
    static void buy(OrderView orderView, String price) throws Exception {
        buy(orderView, price, "1");
    }

    /** The same with this many lots. */
    static void buy(OrderView orderView, String price, String lots) throws Exception {
        OrderPage page = find(orderView, OrderPage.class, 0);
        TextView buy = findText(page, "買進");
        waitFor(() -> buy.isEnabled() ? buy : null);
        Screens.type(find(page, VariableEditText.class, 0).priceInput, price);
        Screens.type(find(page, VariableEditText.class, 1).priceInput, lots);
        click(buy);
    }

    /** A finger's tap at the view's centre on screen, once no dialog covers it (Screens.tap). */
    static void tap(View v) throws InterruptedException {
        Screens.tap(v);
    }

    /** The texts of every toast shown so far (the module's toasts carry their own view). */
    static String toasts() {
        StringBuilder sb = new StringBuilder();
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) sb.append(dump(t.getView()));
        return sb.toString();
    }

    /** The certificate's activation dialog asks for the birth date in ROC years (A123456789's: 74/3/12). */
    static boolean activateIfAsked() {
        return activateIfAsked("74", "3", "12");
    }

    static boolean activateIfAsked(String year, String month, String day) {
        Dialog d = top();
        if (d == null || d.findViewById(com.velrilio.capitalcertlib.R.id.certstartup_edit_Year) == null) return false;
        try {
            Screens.type(d.findViewById(com.velrilio.capitalcertlib.R.id.certstartup_edit_Year), year);
            Screens.type(d.findViewById(com.velrilio.capitalcertlib.R.id.certstartup_edit_Month), month);
            Screens.type(d.findViewById(com.velrilio.capitalcertlib.R.id.certstartup_edit_day), day);
            click(findText(d.getWindow().getDecorView(), "確認"));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return true;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T> T waitFor(Supplier<T> what) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            idle();
            T t = what.get();
            if (t != null) return t;
        }
        throw new AssertionError("timed out; dialog on top: " + dump(top()));
    }

    static String dump(Dialog d) {
        return d == null ? "" : dump(d.getWindow().getDecorView());
    }

    static String dump(View v) {
        StringBuilder sb = new StringBuilder();
        texts(v, sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Closes the prompt to log in that the order screen shows at once (its grey round button). */
    static void closeLoginPrompt() throws InterruptedException {
        click(waitFor(() -> dialogText("是") == null ? null : top().findViewById(R.id.error_alart_button2)));
    }

    /** The newest dialog that shows (spinners made later may not), or null. */
    static Dialog top() {
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) top = d;
        return top;
    }

    static TextView dialogText(String text) {
        Dialog d = top();
        return d == null ? null : findText(d.getWindow().getDecorView(), text);
    }

    static void click(View v) throws InterruptedException {
        assertNotNull(dump(top()), v);
        Screens.tap(v);
    }

    static <T extends View> T find(View v, Class<T> type, int index) {
        java.util.List<T> all = new java.util.ArrayList<>();
        collect(v, type, all);
        return all.size() > index ? all.get(index) : null;
    }

    private static <T extends View> void collect(View v, Class<T> type, java.util.List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    static TextView findText(View v, String text) {
        return findText(v, text::equals);
    }

    /** The first text view (depth first) whose text passes. */
    static TextView findText(View v, Predicate<String> ok) {
        java.util.List<TextView> all = new java.util.ArrayList<>();
        collect(v, TextView.class, all);
        for (TextView t : all) if (ok.test(t.getText().toString())) return t;
        return null;
    }
}
