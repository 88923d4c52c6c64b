package com.talrevex.chipquarterback;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.StandInServer;

/**
 * The program's start in its host, Robolectric (run on demand; surefire's default includes don't match the name):
 * <pre>
 * mvn test -Dtest=AppHost [-Dhost.activity=CLASS] [-Dhost.tap=TEXT,HINT=TEXT,...] [-Dhost.seconds=5] [-Dhost.server=false]
 * </pre>
 * Starts the stand-in server (stubs/standin/server), then the activity (default ActivityLoading) from a launcher's
 * intent; runs the main looper, starts each activity that the app starts, and leaves target/screens/NN-Name.png of
 * each screen reached with its visible texts on stdout. host.tap then acts as a user would, in turn: TEXT taps the view
 * that shows it (the newest shown dialog, which takes every touch, else the newest screen first), HINT=TEXT types into the empty field showing that hint. Stops the server.
 * The broker's https hosts (CapitalCert) reach the server through -Djdk.net.hosts.file (surefire's argLine).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication", qualifiers = "w375dp-h667dp")
public class AppHost {
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final File out = new File(System.getProperty("host.out", "target/screens"));
    private final long seconds = Long.getLong("host.seconds", 5);
    private int shots;
    private Activity shot;

    @Test
    public void run() throws Exception {
        StandInServer server = Boolean.parseBoolean(System.getProperty("host.server", "true")) ? new StandInServer(18080).start() : null;
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setClassName(app, System.getProperty("host.activity", "com.talrevex.chipquarterback.activity.ActivityLoading"));
            List<String> taps = new ArrayList<>(Arrays.asList(System.getProperty("host.tap", "").split(",")));
            taps.removeIf(String::isEmpty);
            out.mkdirs();
            while (true) {
                if (next != null) start(next);
                next = settle(app);
                Activity top = screens.get(screens.size() - 1).get();
                if (next == null || top != shot) shoot(shot = top);
                if (next != null) continue;
                boolean tapped = false;
                while (!tapped && !taps.isEmpty()) tapped = act(taps.remove(0));
                if (!tapped) break;
            }
        } finally {
            if (server != null) server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        System.out.println("start " + intent);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // as Android orders it: the old screen pauses, the new one is created, started and resumed, then the old one stops
        ActivityController<? extends Activity> top = screens.isEmpty() ? null : screens.get(screens.size() - 1).pause();
        screens.add(Robolectric.buildActivity(type, intent).setup());
        if (top != null && top.stop().get().isFinishing()) screens.remove(top.destroy());
        int clear = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK; // a new task in place of the old: the older screens end
        if ((intent.getFlags() & clear) == clear) while (screens.size() > 1) screens.remove(0).destroy();
    }

    /**
     * Runs the main looper, its clock 100 ms a step, for host.seconds of real time or until the app starts an activity;
     * a top screen that finishes gives way at once to the screen below.
     */
    private Intent settle(Application app) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) return next;
            if (next != null) System.out.println("not followed (no activity here): " + next);
            if (screens.size() > 1 && screens.get(screens.size() - 1).get().isFinishing()) back(screens.size() - 2);
        }
        return null;
    }

    private void shoot(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        File file = new File(out, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        System.out.println("== " + file + (activity.isFinishing() ? " (finishing)" : ""));
        texts(decor);
        for (Dialog dialog : dialogs(activity)) {
            View d = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
            System.out.println("  -- dialog");
            texts(d);
        }
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    /** The dialogs shown over this activity, oldest first. */
    private static List<Dialog> dialogs(Activity activity) {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context c = dialog.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (dialog.isShowing() && c == activity) shown.add(dialog);
        }
        return shown;
    }

    private static void texts(View v) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            CharSequence t = tv.length() == 0 ? tv.getHint() : tv.getTransformationMethod() == null ? tv.getText()
                    : tv.getTransformationMethod().getTransformation(tv.getText(), tv);
            if (t != null && t.length() > 0) System.out.println("  " + new StringBuilder(t).toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i));
        }
    }

    /** "TEXT" taps the middle of the newest shown view with this text; "HINT=TEXT" types into the empty field showing HINT. */
    private boolean act(String action) {
        String[] typed = action.split("=", 2);
        List<View> roots = new ArrayList<>();
        List<Dialog> shown = dialogs(screens.get(screens.size() - 1).get());
        if (!shown.isEmpty()) roots.add(shown.get(shown.size() - 1).getWindow().getDecorView()); // a shown dialog takes every touch
        else for (int i = screens.size() - 1; i >= 0; i--) roots.add(screens.get(i).get().getWindow().getDecorView());
        for (View root : roots) {
            View v = find(root, typed[0]);
            if (v == null) continue;
            System.out.println((typed.length > 1 ? "type " : "tap ") + action);
            if (typed.length > 1) {
                ((TextView) v).setText(typed[1]);
                return false;
            }
            for (int i = 0; i < screens.size() - 1; i++) if (screens.get(i).get().getWindow().getDecorView() == root) back(i);
            v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
            shadowOf(Looper.getMainLooper()).idle();
            int[] at = new int[2];
            v.getLocationInWindow(at);
            float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            return true;
        }
        System.out.println("no view shows " + typed[0]);
        return typed.length == 1;
    }

    /** Goes back to screen i, as Back would: the screens above it finish. */
    private void back(int i) {
        ActivityController<? extends Activity> top = screens.remove(screens.size() - 1).pause();
        while (screens.size() > i + 1) screens.remove(screens.size() - 1).destroy();
        screens.get(i).restart().resume();
        top.stop().destroy();
    }

    private static View find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && (text.equals(((TextView) v).getText().toString())
                || ((TextView) v).length() == 0 && text.equals(String.valueOf(((TextView) v).getHint())))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
