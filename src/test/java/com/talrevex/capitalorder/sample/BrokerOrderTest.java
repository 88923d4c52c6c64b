package com.talrevex.capitalorder.sample;

import static org.junit.Assert.assertEquals;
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

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.object.order.OrderView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Supplier;

import standin.server.StandInServer;

/** O2, O3, O14: broker login from the order screen (with the certificate activation) and choosing the account. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BrokerOrderTest {
    private StandInServer server;
    private ActivityOrder activity;
    private OrderView orderView;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(18080).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void loginFillsTheAccountsAndPickingOneIsSaved() throws Exception {
        login("A123456789", "a1234567");
        assertEquals("證9A95-0123456 王大明", orderView.accountDropdown.getText().toString());
        orderView.accountDropdown.getOnItemClickListener().onItemClick(null, null, 1, 1);
        idle();
        assertEquals("0654321", orderView.plugin.getSavedAccount().acno);
    }

    private void login(String id, String pw) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OrderSample.initialize(app, false);
        Intent intent = new Intent(app, ActivityOrder.class).putExtra("page_id", "2330").putExtra("page_name", "台積晶圓");
        activity = Robolectric.buildActivity(ActivityOrder.class, intent).setup().get();
        orderView = activity.findViewById(R.id.order_view_test);
        orderView.accountDropdown.performClick();
        idle();
        click(dialogText("是"));
        View login = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(login, EditText.class, 0).setText(id);
        find(login, EditText.class, 1).setText(pw);
        click(findText(login, "登入"));
        waitFor(() -> activateIfAsked() || orderView.accountDropdown.getText().length() == 0 ? null : "");
    }

    /** O14: the certificate's activation dialog asks for the birth date in ROC years. */
    static boolean activateIfAsked() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing() || d.findViewById(com.velrilio.capitalcertlib.R.id.certstartup_edit_Year) == null) return false;
        ((EditText) d.findViewById(com.velrilio.capitalcertlib.R.id.certstartup_edit_Year)).setText("74");
        ((EditText) d.findViewById(com.velrilio.capitalcertlib.R.id.certstartup_edit_Month)).setText("3");
        ((EditText) d.findViewById(com.velrilio.capitalcertlib.R.id.certstartup_edit_day)).setText("12");
        click(findText(d.getWindow().getDecorView(), "確認"));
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
        throw new AssertionError("timed out; latest dialog: " + dump(ShadowDialog.getLatestDialog()));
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

    static TextView dialogText(String text) {
        return findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    static void click(View v) {
        assertNotNull(dump(ShadowDialog.getLatestDialog()), v);
        v.performClick();
        idle();
    }

    static <T extends View> T find(View v, Class<T> type, int index) {
        java.util.List<T> all = new java.util.ArrayList<>();
        collect(v, type, all);
        return all.get(index);
    }

    private static <T extends View> void collect(View v, Class<T> type, java.util.List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    static TextView findText(View v, String text) {
        java.util.List<TextView> all = new java.util.ArrayList<>();
        collect(v, TextView.class, all);
        for (TextView t : all) if (text.equals(t.getText().toString())) return t;
        return null;
    }
}
