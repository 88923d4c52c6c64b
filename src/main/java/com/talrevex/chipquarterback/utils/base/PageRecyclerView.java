/*
 * Extends a base recycler view so that one listener hears about scroll-state changes, each scroll
 * step, and a selected position worked out from the visible items. A scroll listener registered at
 * construction forwards the raw events. After every scroll step it then reads the first completely
 * visible item and the last visible item from a linear layout manager. focusPagePosition holds the
 * last reported selection, so onPageSelected fires only when that position changes. The offset
 * field adds a rule that selects the last item once it rises far enough into view, and nothing is
 * reported until setPageChangeListener has been called.
 */
package com.talrevex.chipquarterback.utils.base;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 实现RecyclerView分页效果的类
 */
public class PageRecyclerView extends BaseRecyclerView {

    /**
     * -1 means no page has been reported yet, so the first completely visible item found while
     * scrolling counts as a change.
     */
    private int focusPagePosition = -1; // 焦点位置item
    private OnPageChangeListener pageChangeListener;
    private int offset = 0; // 为0时不按末项判断选中；大于0时，末项顶部距控件底部不小于该值即选中末项

    public PageRecyclerView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // The listener is added once per instance and reads pageChangeListener on each event, so a
        // listener set or replaced later takes effect at once.
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrollStateChanged(recyclerView, newState);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrolled(recyclerView, dx, dy);
                    // Any exception thrown while querying the layout manager is printed and
                    // swallowed, so a failed lookup skips selection for that scroll step without
                    // stopping the scroll.
                    try {
                        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                        // Positions start at -1 and views at null, so a layout manager of another
                        // type, or none, leaves both views null and no selection is reported.
                        int firstItemPosition = -1;
                        int lastItemPosition = -1;
                        View firstView = null;
                        View lastView = null;
                        if (layoutManager instanceof LinearLayoutManager) {
                            // The first item must be fully visible to count, while the last item
                            // only needs to be partly visible; the offset check below decides how
                            // far in it must be.
                            firstItemPosition = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
                            lastItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                            firstView = ((LinearLayoutManager) layoutManager).findViewByPosition(firstItemPosition);
                            lastView = ((LinearLayoutManager) layoutManager).findViewByPosition(lastItemPosition);
                        } else if (layoutManager instanceof GridLayoutManager) {
                            firstItemPosition = ((GridLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
                            lastItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
                            firstView = ((GridLayoutManager) layoutManager).findViewByPosition(firstItemPosition);
                            lastView = ((GridLayoutManager) layoutManager).findViewByPosition(lastItemPosition);
                        }
                        // Reports the first fully visible item when it differs from the stored
                        // focus: scrolling until item 4 is the first fully visible one sets the
                        // focus to 4 and calls onPageSelected once.
                        if (firstView != null && focusPagePosition != firstItemPosition) {
                            focusPagePosition = firstItemPosition;
                            pageChangeListener.onPageSelected(recyclerView, focusPagePosition);
                        }
                        // Runs after the first-item check, so when both checks match in one step
                        // the last item wins and the listener hears two selections. With offset
                        // 100 on a view 1000 pixels high, the last visible item is selected once
                        // its top is at y 900 or less; offset 0 turns this off.
                        if (lastView != null && offset != 0 && focusPagePosition != lastItemPosition && lastView.getTop() <= recyclerView.getHeight() - offset) {
                            focusPagePosition = lastItemPosition;
                            pageChangeListener.onPageSelected(recyclerView, focusPagePosition);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Returns the last position passed to onPageSelected, or -1 if none has been reported.
     */
    public int getFocusPagePosition() {
        return focusPagePosition;
    }

    /**
     * 末项顶部进入距控件底部offset像素以内时认为选中最后一个item
     *
     * @param offset 距控件底部的像素值，为0时不启用
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public void setPagerHelper(Boolean isPager) {
        super.setPagerHelper(isPager);
    }

    /**
     * Passing null stops all callbacks, selection tracking included, while focusPagePosition keeps
     * its value.
     */
    public void setPageChangeListener(OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    /**
     * On each scroll step onPageScrolled is called before any onPageSelected for that step.
     */
    public interface OnPageChangeListener {
        /**
         * This method will be invoked when the current page is scrolled, either as part
         * of a programmatically initiated smooth scroll or a user initiated touch scroll.
         *
         * @param dx           Pixels scrolled horizontally
         * @param dy           Pixels scrolled vertically
         */
        void onPageScrolled(RecyclerView recyclerView, int dx, int dy);

        /**
         * Triggered while the scroll state changes.
         * Should be one of {@link RecyclerView#SCROLL_STATE_IDLE},
         * {@link RecyclerView#SCROLL_STATE_DRAGGING} or {@link RecyclerView#SCROLL_STATE_SETTLING}.
         */
        void onPageScrollStateChanged(RecyclerView recyclerView, int newState);

        /**
         * This method will be invoked when a new page becomes selected. Animation is not
         * necessarily complete.
         *
         * @param position     Position index of the new selected page.
         */
        void onPageSelected(RecyclerView recyclerView, int position);
    }

}
