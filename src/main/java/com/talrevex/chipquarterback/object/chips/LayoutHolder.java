/*
 * Builds a screen of two stacked parts: a horizontally scrolling row of five round page buttons,
 * one per label in PAGE_LABELS, and a list that fills the space below it. initViews reads
 * pageClickListener once, while it creates the buttons, so the listener has to be set before that
 * call. It also points currentPage at the first button. The static helpers build bold single-line
 * number badges for other screens, and every number setter ends in setScore.
 */
package com.talrevex.chipquarterback.object.chips;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemStockChip;
import com.talrevex.chipquarterback.object.Socket.ChipSocketSQL;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.utils.base.BaseLinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Views of the chip-score screen: a row of five score-band page buttons above the chip list. The
 * subclass sets pageClickListener before initViews, which hands it to the page buttons. Also
 * holds the score ball helpers that the favourite, filter and stock screens share.
 */
public class LayoutHolder extends BaseLinearLayout {
    /**
     * One button is made per label, in this order, so pageViews index i shows PAGE_LABELS[i];
     * index 0 is the 0-4分 band.
     */
    protected static final String[] PAGE_LABELS = {"0-4分", "5-8分", "9-12分", "13-16分", "17-20分"};

    /**
     * Passed to each button when it is created; giving this field a new value afterwards does not
     * reach buttons already built.
     */
    protected DelayClickListener pageClickListener;
    protected TextView currentPage;
    /**
     * initViews appends to this list in label order and never clears it.
     */
    protected List<TextView> pageViews = new ArrayList<>();
    /** Chips of each page, keyed by page number (1-5). */
    protected Map<Integer, List<ItemStockChip>> pageChips = new HashMap<>();
    protected HorizontalScrollView pageScroll;
    protected RecyclerView chipsRecyclerView;
    protected ChipSocketSQL chipSocket;

    public LayoutHolder(Context context) {
        super(context);
    }

    public LayoutHolder(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    protected void initViews() {
        pageScroll = new HorizontalScrollView(context);
        LinearLayout pageRow = new LinearLayout(context);
        pageRow.setGravity(Gravity.CENTER);
        pageScroll.addView(pageRow);
        for (String label : PAGE_LABELS) {
            TextView page = new TextView(context);
            page.setText(label);
            page.setGravity(Gravity.CENTER);
            page.setTextColor(Color.WHITE);
            page.setBackgroundResource(R.mipmap.ico_page_oval_off);
            page.setOnClickListener(pageClickListener);
            // Width and height both come from scaleWidth(70), so each button stays square whatever
            // the screen's aspect ratio; the 5-unit margins are scaled the same way.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(resizer.scaleWidth(70), resizer.scaleWidth(70));
            params.setMargins(resizer.scaleWidth(5), resizer.scaleWidth(5), resizer.scaleWidth(5), resizer.scaleWidth(5));
            pageRow.addView(page, params);
            pageViews.add(page);
        }
        // The first button, the 0-4分 band, is the starting page; get(0) needs PAGE_LABELS to be
        // non-empty.
        currentPage = pageViews.get(0);
        addView(pageScroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        chipsRecyclerView = new RecyclerView(context);
        chipsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Height 0 with weight 1 gives the list whatever space the page row leaves, and adding it
        // second places it after that row.
        addView(chipsRecyclerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /** A round badge centred in a RelativeLayout, for a chip score. */
    public static TextView createScoreView(Context context, int width, int height) {
        return createTagIcon(context, width, height);
    }

    public static TextView createTagIcon(Context context, int width, int height) {
        TextView icon = new TextView(context);
        // These RelativeLayout params and the CENTER_IN_PARENT rule take effect only when the
        // badge is added to a RelativeLayout parent.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        icon.setLayoutParams(params);
        icon.setBackgroundResource(R.mipmap.ico_page_oval_off);
        icon.setGravity(Gravity.CENTER);
        icon.setLines(1);
        icon.setTypeface(Typeface.DEFAULT_BOLD);
        icon.setTextColor(Color.WHITE);
        // Text size is a fixed 18sp and does not follow the width and height passed in.
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        return icon;
    }

    public static void setScore(TextView view, int score) {
        // Shows the number as plain decimal text, so 17 becomes "17".
        view.setText(String.valueOf(score));
    }

    public static void setTagIconNumber(TextView view, Integer number) {
        // number is unboxed to int on its way to setScore, so a null number throws
        // NullPointerException; showNumber behaves the same.
        setScore(view, number);
    }

    public static void showNumber(TextView view, Integer number) {
        setScore(view, number);
    }
}
