package com.talrevex.chipquarterback;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.project.util.resolution.SetResolution;
import com.talrevex.chipquarterback.activity.ActivityHomePage;
import com.talrevex.chipquarterback.activity.ActivityRegister;
import com.talrevex.chipquarterback.utils.FavoriteUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import standin.server.StandInServer;

/**
 * What the screen tests share: waiting for the server, finding what the user sees, a new member.
 * A test class that extends it runs against the stand-in server, started once for the class.
 */
public class Screens {
    protected static StandInServer server;

    protected Screens() {
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(18080).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Each test's screens are sized as the loading screen sizes them at the start (base 375 x 667), as for a user who has been through it. */
    @Before
    public void sizeScreens() {
        SetResolution resolution = new SetResolution();
        resolution.setBaseSize(375, 667);
        resolution.calculate(RuntimeEnvironment.getApplication(), false);
    }

    /** Registers a member through the register screen; the app then holds the member's token. */
    public static void register(String account) throws InterruptedException {
        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        fillRegister(register, account, "0912345678");
        waitFor(() -> shadowOf(register).getNextStartedActivity());
    }

    /** Fills the register form (the password abcd1234 twice) and taps 下一步. */
    public static void fillRegister(ActivityRegister register, String account, String phone) throws InterruptedException {
        ViewGroup form = register.findViewById(R.id.account_register_layout);
        String[] values = {account, "abcd1234", "abcd1234", phone};
        for (int i = 0; i < values.length; i++) type(find(form, EditText.class, i), values[i]);
        tap(findText(register.getWindow().getDecorView(), "下一步"));
    }

    /** On the phone verification screen: has the server send the SMS code, types it in and submits it. */
    public static void enterSmsCode(View cert, String account) throws InterruptedException {
        String sent = server.otp(account);
        tap(findText(cert, "發送驗證碼"));
        type(find(cert, EditText.class, 1), waitFor(() -> sent == server.otp(account) ? null : server.otp(account)));
        Thread.sleep(1600); // one tap per 1.5 s
        tap(findText(cert, "提交驗證碼"));
        waitFor(() -> dialogText("簡訊驗證成功！"));
    }

    /** A new member, signed in through the register screen. */
    public static void signIn() throws InterruptedException {
        register("m" + System.nanoTime() + "@mail.example");
    }

    /** Adds a favourite group as the app does and reloads the groups. */
    public static void addGroup() throws InterruptedException {
        AtomicBoolean made = new AtomicBoolean();
        AppUtil.addGroup(RuntimeEnvironment.getApplication(), (r, c) -> made.set(true));
        waitUntil(made::get);
        reloadGroups();
    }

    /** The groups as the server holds them, fetched as the app does. */
    public static void reloadGroups() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        AppApplication.itemGroupPools.clear();
        new FavoriteUtil(RuntimeEnvironment.getApplication()).fetchFavoriteGroups((r, c) -> done.set(true));
        waitUntil(done::get);
    }

    /** Lays a list out as a tall screen would, so that its rows exist. */
    public static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, 4000);
    }

    /** Taps the home page's settings tab; a member with no favourites first closes the favourites page's offer to add a group. */
    public static View openSettings(ActivityHomePage home) throws InterruptedException {
        View screen = home.getWindow().getDecorView(), tab = screen.findViewWithTag("設定");
        Supplier<Dialog> offer = () -> ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && findText(d.getWindow().getDecorView(), "您尚無任何自選股") != null).findFirst().orElse(null);
        waitUntil(() -> cover(tab) == null || offer.get() != null);
        if (offer.get() != null) tap(offer.get().findViewById(R.id.error_alart_button2));
        tap(tab);
        return screen;
    }

    /** The screen's first list once it holds rows. */
    public static RecyclerView loadedList(View screen) throws InterruptedException {
        return waitFor(() -> find(screen, RecyclerView.class, r -> r.getAdapter() != null && r.getAdapter().getItemCount() > 0));
    }

    /** Swipes the list, as a user would, until the row that shows this text is in sight, laid out as its window lays it. */
    public static View scrollTo(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (findText(row, text) != null) return row;
        }
        fail("no row shows " + text);
        return null;
    }

    /**
     * Once no dialog covers the screen's list (a request's spinner: its answer may rebind the rows to other
     * labels), swipes the list to the row that shows this label and taps it.
     */
    public static void tapRow(View screen, String label) throws InterruptedException {
        RecyclerView list = all(screen, RecyclerView.class).get(0);
        waitUntil(() -> cover(list) == null);
        tap(scrollTo(list, label));
    }

    public static <T> T waitFor(Supplier<T> found) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            T t = found.get();
            if (t != null) return t;
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        fail("timed out");
        return null;
    }

    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            if (done.getAsBoolean()) return;
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The messages of the alerts that show now. */
    public static List<String> alertTexts() {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(R.id.error_alart_msg) != null)
                .map(d -> ((TextView) d.findViewById(R.id.error_alart_msg)).getText().toString())
                .collect(Collectors.toList());
    }

    /** The text view of the showing dialog whose text contains text, or null. */
    public static TextView dialogText(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : findText(dialog.getWindow().getDecorView(), text);
    }

    /** Taps the first button of the showing dialog. */
    public static void confirm() throws InterruptedException {
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.error_alart_button1));
    }

    /**
     * Taps the view as a finger does: a touch at its centre on screen, handed to its window, once no dialog of its
     * screen covers it (a spinner goes when its request ends; the wait is bounded) and it is scrolled into sight.
     * Fails when the view does not show there or a dialog still covers it.
     */
    public static void tap(View v) throws InterruptedException {
        assertNotNull("no such view", v);
        View root = v.getRootView();
        Dialog top = null;
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && (top = cover(v)) != null; ) {
            Thread.sleep(10);
        }
        if (top != null) fail("a dialog covers " + v + ": " + all(top.getWindow().getDecorView(), TextView.class).stream().map(t -> t.getText().toString()).collect(Collectors.joining(" | ")));
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true); // scrolls it into sight, as a user does
        ShadowLooper.idleMainLooper();
        Rect r = new Rect();
        if (!v.isShown() || !v.getGlobalVisibleRect(r)) fail("not on screen: " + v);
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
        ShadowLooper.idleMainLooper();
    }

    /** After a tenth of a second (a user's glance): the newest showing dialog of the view's screen, unless it holds the view. */
    private static Dialog cover(View v) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && activity(d.getContext()) == activity(v.getContext())) top = d;
        return top == null || top.getWindow().getDecorView() == v.getRootView() ? null : top;
    }

    /** The activity a context (a dialog's, a view's) belongs to. */
    public static Context activity(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c;
    }

    /** Taps the field, as a user does to type into it, and types the text. */
    public static void type(TextView field, String text) throws InterruptedException {
        tap(field);
        field.setText(text);
    }

    public static TextView findText(View v, String text) {
        for (TextView t : all(v, TextView.class)) if (t.getText().toString().contains(text)) return t;
        return null;
    }

    public static <T extends View> T find(View v, Class<T> type, int index) {
        return all(v, type).get(index);
    }

    /** The first view of the type that passes the test, or null. */
    public static <T extends View> T find(View v, Class<T> type, Predicate<T> test) {
        for (T t : all(v, type)) if (test.test(t)) return t;
        return null;
    }

    public static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(v, type, found);
        return found;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, found);
    }
}
