/*
 * Builds one vertical page in a Robolectric activity, with a grey label above each library view,
 * and lays it out. It then swipes one SlideCutListView row away, taps another row, and prints the
 * rows that are left. Finally it draws the whole window into a PNG. The helpers do the plumbing:
 * add labels and sizes each view, rows makes a list adapter whose items can be removed, find looks
 * up a visible row by its text, and touch sends a synthetic gesture through the window's root
 * view.
 */
package com.project.object;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.project.object.PopListView.SpinnerListView.SpinnerListView;
import com.project.object.displayingbitmaps.RecyclingImageView;
import com.project.object.expandablelistview.ScrollExListView;
import com.project.object.gridview.ScrollGridView;
import com.project.object.listview.ScrollListView;
import com.project.object.listview.UiListView;
import com.project.object.listview.slidecut.SlideCutListAdapter;
import com.project.object.listview.slidecut.SlideCutListView;
import com.project.object.marquee.MarqueeTextView;
import com.project.object.tag.AnimView;
import com.project.util.resolution.SetResolution;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Example of the com.project.object views as a library, on one screen of a plain Activity (run on demand:
 * {@code mvn test -Dtest=ViewsExample}); leaves target/screens/views.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class, qualifiers = "w375dp-h1200dp")
public class ViewsExample {

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it has a window whose
        // decor view can later be measured, touched and drawn.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new SetResolution().calculate(activity, false); // the scale that SpinnerListView sizes its list by
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);

        MarqueeTextView marquee = new MarqueeTextView(activity);
        marquee.setText("MarqueeTextView: one line that scrolls on and on, 跑馬燈文字不停捲動 ……");
        add(page, "marquee", marquee);

        AnimView tags = new AnimView(activity);
        tags.setTagItems(new String[]{"全部", "上市", "上櫃"});
        tags.setOnItemSelectListener(index -> true);
        add(page, "tag", tags);

        RecyclingImageView image = new RecyclingImageView(activity);
        // A 96x48 bitmap filled with one colour gives the image view something visible to draw
        // without loading a resource.
        Bitmap bitmap = Bitmap.createBitmap(96, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0x3f, 0x51, 0xb5));
        image.setImageBitmap(bitmap);
        add(page, "displayingbitmaps", image);

        ScrollListView list = new ScrollListView(activity, null, 0);
        list.setAdapter(rows(activity, "ScrollListView 1", "ScrollListView 2"));
        add(page, "listview", list);

        UiListView uiList = new UiListView(activity, null, 0);
        uiList.setAdapter(rows(activity, "UiListView 1", "UiListView 2"));
        add(page, "listview", uiList);

        ArrayAdapter<String> cut = rows(activity, "2330 台積電", "2317 鴻海", "2454 聯發科");
        // A one-element array lets the anonymous adapter and the lambdas below change the slid-out
        // position; -1 means no row is hidden.
        int[] slid = {-1};
        SlideCutListView slideCut = new SlideCutListView(activity, null, 0);
        TextView header = new TextView(activity);
        header.setText("SlideCutListView: swipe a row away");
        slideCut.addHeaderView(header, null, false); // the list counts its rows after one header
        SlideCutListAdapter slideAdapter = new SlideCutListAdapter() {
            public int getCount() { return cut.getCount(); }
            public Object getItem(int position) { return cut.getItem(position); }
            public long getItemId(int position) { return position; }
            public View getView(int position, View view, ViewGroup parent) {
                View row = cut.getView(position, view, parent);
                row.setVisibility(position == slid[0] ? View.GONE : View.VISIBLE); // slid out, waiting for removal
                return row;
            }
            // Resetting to -1 makes every row visible again on the next getView, and
            // notifyDataSetChanged asks the list for those views.
            public void restoreItem(int position) { slid[0] = -1; notifyDataSetChanged(); }
            public void setSlideItemPosition(int position) { slid[0] = position; }
        };
        slideCut.setSlideCutAdapter(slideAdapter);
        // android.R.id.text1 is the TextView that simple_list_item_1 inflates, so here it is the
        // whole row.
        slideCut.setRemoveId(android.R.id.text1);
        // The position is used as an index into cut, which holds only the data rows and not the
        // header. notifyDataSetChanged on slideAdapter is needed because the list observes
        // slideAdapter, not cut.
        slideCut.setRemoveListener((direction, position) -> {
            cut.remove(cut.getItem(position));
            slideAdapter.notifyDataSetChanged();
        });
        slideCut.setOnItemClickListener((parent, view, position, id) -> System.out.println("tapped " + cut.getItem(position)));
        add(page, "listview.slidecut", slideCut);

        ScrollGridView grid = new ScrollGridView(activity, null, 0);
        grid.setNumColumns(3);
        grid.setAdapter(rows(activity, "Grid 1", "Grid 2", "Grid 3", "Grid 4", "Grid 5"));
        add(page, "gridview", grid);

        // The key "t" maps to text1 in both the group and child layouts, giving one group with two
        // children.
        List<Map<String, String>> groups = Collections.singletonList(Collections.singletonMap("t", "ScrollExListView group"));
        List<List<Map<String, String>>> children = Collections.singletonList(
                Arrays.asList(Collections.singletonMap("t", "child 1"), Collections.singletonMap("t", "child 2")));
        ScrollExListView exList = new ScrollExListView(activity, null, 0);
        exList.setAdapter(new SimpleExpandableListAdapter(activity, groups, android.R.layout.simple_expandable_list_item_1,
                new String[]{"t"}, new int[]{android.R.id.text1}, children, android.R.layout.simple_list_item_1,
                new String[]{"t"}, new int[]{android.R.id.text1}));
        // Expanding the group makes its children part of the layout, so they show in the
        // screenshot.
        exList.expandGroup(0);
        add(page, "expandablelistview", exList);

        SpinnerListView spinner = new SpinnerListView(activity);
        spinner.setSpinnerItem("SpinnerListView,台積電,鴻海");
        spinner.setBackgroundColor(Color.DKGRAY);
        spinner.setVisibility(View.VISIBLE); // it starts hidden, as a pop-up list
        spinner.setOnItemClickListener((parent, view, position, id) -> spinner.setVisibility(View.GONE));
        add(page, "PopListView", spinner);

        activity.setContentView(page);
        // Running the queued messages lets measure and layout finish, so the rows have sizes and
        // window positions before find and touch read them.
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        // a user swipes 2330 away, then taps 2317, which removes the row swiped out
        View row = find(slideCut, "2330 台積電");
        // dx is minus half the row's width, so a 750 px row is dragged 375 px to the left.
        touch(decor, row, -row.getWidth() / 2);
        for (int frame = 0; frame < 40; frame++) { // the list slides the row out over a few hundred ms, frame by frame
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            // Each step moves the clock on by one 16 ms frame and draws the window into a
            // throwaway bitmap, much as a screen refresh would.
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        touch(decor, find(slideCut, "2317 鴻海"), 0);
        // If every row has been removed, only the count of 0 is printed.
        System.out.println("SlideCutListView rows: " + cut.getCount() + " " + (cut.getCount() > 0 ? cut.getItem(0) : ""));
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // The output folder comes from the system property host.out and defaults to
        // target/screens; mkdirs creates it if it is missing.
        File file = new File(System.getProperty("host.out", "target/screens"), "views.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream png = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("== " + file);
    }

    /** A finger on the view's centre, moved by dx over 60 ms, then lifted (dx 0: a tap). */
    private static void touch(View root, View v, int dx) {
        int[] at = new int[2];
        // Window coordinates match the coordinates of root, the decor view that receives the
        // events, so the centre computed from them lands on v.
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // There are three moves, 20 ms apart, each adding a third of dx: for dx -300 the finger
        // goes to x-100, x-200 and x-300. No moves are sent for a tap.
        for (int i = 1; i <= 3 && dx != 0; i++) root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 3f, y, 0));
        // The finger lifts at the final x, 70 ms after it went down for a swipe or 50 ms for a
        // tap.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + (dx != 0 ? 70 : 50), MotionEvent.ACTION_UP, x + dx, y, 0));
        // Running the looper lets any work posted in response to the gesture happen before the
        // caller goes on.
        ShadowLooper.idleMainLooper();
    }

    private static View find(ViewGroup list, String text) {
        // Only the list's direct children are searched, and those are only the rows laid out on
        // screen. The text is compared as a CharSequence, so styled text also matches.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof TextView && text.contentEquals(((TextView) list.getChildAt(i)).getText())) return list.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    private static ArrayAdapter<String> rows(Activity activity, String... items) {
        // The items are copied into an ArrayList because a bare Arrays.asList list is fixed-size,
        // and ArrayAdapter.remove in the remove listener would throw
        // UnsupportedOperationException.
        return new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList(items)));
    }

    private static void add(LinearLayout page, String name, View view) {
        TextView label = new TextView(page.getContext());
        label.setText("com.project.object." + name);
        label.setTextColor(Color.GRAY);
        label.setTextSize(11);
        page.addView(label);
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT: full page width and natural height. Views
        // that already have layout params keep them.
        if (view.getLayoutParams() == null) view.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        page.addView(view);
    }
}
