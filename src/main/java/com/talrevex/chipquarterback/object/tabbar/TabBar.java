/*
 * Horizontal tab strip on a RecyclerView: strings are wrapped into ItemGroupPool entries, each
 * shown as one TextView tab, with one tab drawn focused and all tabs styled by showType.
 * setGroupPools (directly or through setItemsWithListener or setRepeatedItems) must run first. It
 * stores the list and listener, builds a DelayTouchListener and installs a fresh AdapterTab. A
 * delayed touch reads the position from the view's tag, moves focus when autoFocus is on, then
 * calls the OnItemClickListener. Subclasses adjust each tab through onBindItem and the two style
 * hooks, which run after the built-in styling.
 */
package com.talrevex.chipquarterback.object.tabbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemGroupPool;
import com.talrevex.chipquarterback.object.delayListener.DelayTouchListener;
import com.talrevex.chipquarterback.utils.base.BaseLinearLayoutManager;
import com.talrevex.chipquarterback.utils.base.BaseRecyclerView;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.capitalorder.utils.H5;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply onBindItem, takeFocusStyle and nonFocusStyle; init fixes full-width,
 * wrap-content layout and a horizontal layout manager.
 */
public abstract class TabBar extends BaseRecyclerView {

    /**
     * Starts at 0, so the first tab is drawn focused until changed; it is not checked against the
     * list size, so an index past the end leaves every tab unfocused.
     */
    protected int focusIndex = 0;
    /**
     * Read by AdapterTab on every bind and count; replaced as a whole, never edited in place here.
     */
    protected List<ItemGroupPool> groupPools;
    protected Adapter adapter;
    private OnItemClickListener itemClickListener;

    /**
     * Rebuilt by each setGroupPools call and attached when a ViewHolder is constructed, so a
     * holder keeps the listener that existed at its creation.
     */
    private DelayTouchListener touchListener;

    private int fontColor;
    /**
     * Selects a branch in both style methods; a value outside Type matches no case, leaving only
     * the subclass hooks to style the tab.
     */
    private int showType = Type.BOTTOM_BORDER;
    /**
     * Text size in sp, applied by every style branch; setFontSize, like setFontColor, does not
     * redraw, so a new value shows on the next bind.
     */
    private int fontSize = 16;
    public boolean autoFocus = true;

    /**
     * Values for showType; each has a matching case in both style methods.
     */
    public class Type {
        public static final int BOTTOM_BORDER = 0;
        public static final int SOLID_BACKGROUND = 1;
        public static final int SOLID_BACKGROUND_EQUAL_WIDTH = 2;
        public static final int NON_STYLE = 3;
        public static final int BOTTOM_BORDER_NOT_LINE = 4;
    }

    public TabBar(Context context) {
        super(context);
        init();
    }

    private void init() {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setLayoutManager(new BaseLinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        fontColor = ContextCompat.getColor(context, R.color.white);
    }

    public int getFocusIndex() {
        return focusIndex;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    /**
     * focusIndex changes at once, but the redraw is posted to the view's message queue, so it runs
     * after the current call returns, such as the touch dispatch that led to handleItemTouch.
     */
    public void setFocusIndex(int focusIndex) {
        this.focusIndex = focusIndex;
        post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        });
    }

    public void setFontColor(int color) {
        this.fontColor = color;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Redraws at once when an adapter exists; otherwise the value is read when the first adapter
     * binds.
     */
    public void setShowType(int showType) {
        this.showType = showType;
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Focus moves before the listener runs, so with autoFocus on, getFocusIndex inside onNTouch
     * already returns index. The cast to TextView holds for holders created by AdapterTab.
     */
    public void handleItemTouch(View view, int index, MotionEvent event, int duration) {
        if (autoFocus) setFocusIndex(index);
        if (itemClickListener != null) itemClickListener.onNTouch((TextView) view, index, event, duration);
    }

    /**
     * Notifies the current adapter without creating one, so setGroupPools or setItemsWithListener
     * must have installed an adapter first; the touch listener is kept.
     */
    public void setItems(ArrayList<String> items) {
        groupPools = toGroupPools(items);
        adapter.notifyDataSetChanged();
    }

    public void setItemsWithListener(ArrayList<String> items, OnItemClickListener itemClickListener, int tolerance) {
        setGroupPools(toGroupPools(items), itemClickListener, tolerance);
    }

    /**
     * Each call builds a new DelayTouchListener with the given tolerance and a new AdapterTab;
     * swapAdapter with true removes and recycles the views already shown.
     */
    public void setGroupPools(List<ItemGroupPool> groupPools, OnItemClickListener itemClickListener, int tolerance) {
        this.groupPools = groupPools;
        this.itemClickListener = itemClickListener;
        this.touchListener = new DelayTouchListener(context, tolerance) {
            @Override
            public void onDelayedTouch(View v, MotionEvent event, int duration) {
                try {
                    // The view's tag holds its item position
                    int index = Integer.valueOf(v.getTag().toString());
                    handleItemTouch(v, index, event, duration);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        };

        // With a null list, the new listener is stored, but the previous adapter, and the previous
        // listener on its views, stay in place; the adapter then shows no tabs.
        if (this.groupPools == null) return;

        adapter = null;
        adapter = new AdapterTab();
        swapAdapter(adapter, true);
    }

    /**
     * Fills the bar with num copies of text, no click listener and tolerance 0. For example, num 3
     * and text "A" give three "A" tabs; num of 0 or less gives an adapter with no tabs.
     */
    public void setRepeatedItems(int num, String text) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < num; i++) items.add(text);
        setGroupPools(toGroupPools(items), null, 0);
    }

    /**
     * Returns a new list with one ItemGroupPool per string, in order, with only groupName set;
     * when AppUtil.isEmpty reports the input empty, the result is an empty list, never null.
     */
    public List<ItemGroupPool> toGroupPools(List<String> items) {
        List<ItemGroupPool> groupPools = new ArrayList<>();
        if (!AppUtil.isEmpty(items)) {
            for (int i = 0; i < items.size(); i++) {
                ItemGroupPool itemGroupPool = new ItemGroupPool();
                itemGroupPool.groupName = items.get(i);
                groupPools.add(itemGroupPool);
            }
        }
        return groupPools;
    }


    /**
     * Called last in each bind, after tag, text and style, so a subclass can override any of them;
     * obj is the ItemGroupPool at position.
     */
    public abstract void onBindItem(AdapterTab.ViewHolder viewHolder, int position, Object obj);

    /**
     * Runs after the built-in focus style for the current showType, so settings made here take
     * precedence.
     */
    public abstract boolean takeFocusStyle(TextView textView);

    public abstract boolean nonFocusStyle(TextView textView);

    public class AdapterTab extends Adapter {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            TextView textView = new TextView(context);
            return new ViewHolder(textView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            ItemGroupPool groupPool = groupPools.get(position);

            // The touch listener parses this tag back into the position; holders are reused, so
            // the tag is rewritten on every bind.
            viewHolder.textView.setTag(position);
            viewHolder.textView.setText(groupPool.groupName);

            // Each branch fully restyles the view, since a recycled holder may still carry the
            // other state's style.
            if (focusIndex == position) {
                applyFocusStyle(viewHolder.textView);
            } else {
                applyNonFocusStyle(viewHolder.textView);
            }

            // When the item text is exactly this one character, the plain text just set is
            // replaced with HTML built from the H5 calls and parsed by Html.fromHtml; the style
            // already applied stays.
            if ("\u3002".equals(groupPool.groupName)) {
                String value = H5.wrapBig(H5.getBullet(), 1);
                viewHolder.textView.setText(Html.fromHtml(value));
            }

            onBindItem(viewHolder, position, groupPool);
        }

        @Override
        public int getItemCount() {
            // Zero while no list is set, so the strip shows no tabs.
            int size = groupPools == null ? 0 : groupPools.size();
            return size;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView textView;

            public ViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView;
                textView.setGravity(Gravity.CENTER);
                // New holders start in the non-focus style; onBindViewHolder then applies the
                // right one.
                applyNonFocusStyle(textView);

                textView.setOnTouchListener(touchListener);
            }
        }

        private void applyFocusStyle(TextView textView) {
            switch (showType) {
                case Type.BOTTOM_BORDER:
                    // Only the focused tab gets the underline drawable; the non-focus branch
                    // clears it with resource 0 and uses the same padding, so the text does not
                    // shift when focus moves.
                    textView.setBackgroundResource(R.drawable.bg_tag_under_line);
                    textView.setPadding(resizer.scale(20), resizer.scale(10), resizer.scale(20), resizer.scale(10));

                    RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);

                    textView.setTextColor(ContextCompat.getColor(context, R.color.white));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                    textView.setTypeface(Typeface.DEFAULT);
                    textView.setLayoutParams(params);
                    break;
                case Type.SOLID_BACKGROUND:
                    textView.setPadding(resizer.scale(7), resizer.scale(3), resizer.scale(7), resizer.scale(3));
                    ViewGroup.MarginLayoutParams marginLayoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                    marginLayoutParams.setMargins(resizer.scale(3), 0, resizer.scale(3), 0);

                    textView.setTextColor(Color.parseColor("#FF515151"));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                    textView.setTypeface(Typeface.DEFAULT);
                    textView.setLayoutParams(marginLayoutParams);
                    break;
                case Type.SOLID_BACKGROUND_EQUAL_WIDTH:
                    // Tab width is the bar's current width divided by the tab count, rounded down
                    // here and up in applyNonFocusStyle. For example, width 1000 and 3 tabs give
                    // 333.33, so 333 here and 334 for the other tabs. Before layout, getWidth is 0
                    // and the width is 0.
                    int width = (int) Math.floor(getWidth() / (float) groupPools.size());
                    RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(width, RecyclerView.LayoutParams.MATCH_PARENT);

                    textView.setTextColor(ContextCompat.getColor(context, R.color.white));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                    textView.setTypeface(Typeface.DEFAULT);
                    textView.setLayoutParams(layoutParams);
                    break;
                case Type.NON_STYLE:
                    textView.setBackgroundResource(0);
                    textView.setPadding(resizer.scale(3), resizer.scale(0), resizer.scale(3), resizer.scale(0));
                    RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);

                    // Only this branch uses fontColor; the other focus branches use fixed colors.
                    textView.setTextColor(fontColor);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                    textView.setTypeface(Typeface.DEFAULT_BOLD);
                    textView.setLayoutParams(lp);
                    break;
                case Type.BOTTOM_BORDER_NOT_LINE:
                    textView.setPadding(resizer.scale(10), resizer.scale(3), resizer.scale(7), resizer.scale(3));
                    ViewGroup.MarginLayoutParams mg = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                    mg.setMargins(resizer.scale(10), 0, resizer.scale(3), 0);

                    textView.setTextColor(ContextCompat.getColor(context, R.color.white));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                    textView.setTypeface(Typeface.DEFAULT);
                    textView.setLayoutParams(mg);
                    break;
            }
            // The subclass hook runs after the switch, so its settings override the built-in ones;
            // it also runs when showType matches no case.
            takeFocusStyle(textView);
        }

        private void applyNonFocusStyle(TextView textView) {
            switch (showType) {
                case Type.BOTTOM_BORDER:
                    textView.setBackgroundResource(0);
                    textView.setPadding(resizer.scale(20), resizer.scale(10), resizer.scale(20), resizer.scale(10));
                    RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);

                    textView.setTextColor(Color.parseColor("#FF6A6A6A"));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                    textView.setTypeface(Typeface.DEFAULT);
                    textView.setLayoutParams(params);
                    break;
                case Type.SOLID_BACKGROUND:
                    textView.setPadding(resizer.scale(7), resizer.scale(3), resizer.scale(7), resizer.scale(3));
                    ViewGroup.MarginLayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(resizer.scale(3), 0, resizer.scale(3), 0);

                    textView.setTextColor(ContextCompat.getColor(context, R.color.white));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                    textView.setTypeface(Typeface.DEFAULT);
                    textView.setLayoutParams(lp);
                    break;
                case Type.SOLID_BACKGROUND_EQUAL_WIDTH:
                    textView.setBackgroundResource(0);
                    // Rounded up, unlike the floor in applyFocusStyle.
                    int width = (int) Math.ceil(getWidth() / (float) groupPools.size());
                    RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(width, RecyclerView.LayoutParams.MATCH_PARENT);

                    textView.setTextColor(ContextCompat.getColor(context, R.color.white));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                    textView.setTypeface(Typeface.DEFAULT);
                    textView.setLayoutParams(layoutParams);
                    break;
                case Type.NON_STYLE:
                    textView.setBackgroundResource(0);
                    textView.setPadding(resizer.scale(3), resizer.scale(0), resizer.scale(3), resizer.scale(0));
                    RecyclerView.LayoutParams lq = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);

                    textView.setTextColor(Color.parseColor("#FF69696A"));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                    textView.setTypeface(Typeface.DEFAULT_BOLD);
                    textView.setLayoutParams(lq);
                    break;
                case Type.BOTTOM_BORDER_NOT_LINE:
                    textView.setPadding(resizer.scale(10), resizer.scale(3), resizer.scale(7), resizer.scale(3));
                    ViewGroup.MarginLayoutParams mg = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                    mg.setMargins(resizer.scale(10), 0, resizer.scale(3), 0);

                    textView.setTextColor(ContextCompat.getColor(context, R.color.white));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                    textView.setTypeface(Typeface.DEFAULT);
                    textView.setLayoutParams(mg);
                    break;
            }
            // Same order as in applyFocusStyle: built-in style first, then the subclass hook.
            nonFocusStyle(textView);
        }
    }

    /**
     * Receives the tab view, its position, the MotionEvent and the duration passed on by
     * DelayTouchListener.
     */
    public interface OnItemClickListener {
        void onNTouch(TextView view, int index, MotionEvent event, int duration);
    }
}
