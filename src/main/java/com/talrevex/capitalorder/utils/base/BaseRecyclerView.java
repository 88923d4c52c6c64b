/*
 * Extends RecyclerView with helpers to save and restore the scroll position, swap adapters while
 * keeping it, snap like a pager, add dividers and draw an empty-state picture with a message.
 * getOffsetPosition captures the first visible item and its top offset, and keepOffsetPosition
 * stores that pair. swapAdapter restores the stored or current position after the swap unless
 * asked to go to the top. When marked as nested in another RecyclerView, the view claims drag
 * gestures from its parent and adds a scroll listener that switches nested scrolling at the ends
 * of the list.
 */
package com.talrevex.capitalorder.utils.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.utils.AppUtil;
import com.talrevex.capitalorder.utils.DrawUtil;
import com.talrevex.capitalorder.utils.ResizeUtil;

public class BaseRecyclerView extends RecyclerView {

    protected RecyclerView mRecyclerView;
    protected SharedPreferences mPrefs;
    protected Context mContext;
    protected Boolean parentIsRecyclerView = false;

    public float viewX, viewY;
    protected ResizeUtil resizeUtil;
    protected PagerSnapHelper mPagerHelper;
    public Paint mPaint;
    public boolean drawEnable = false;

    /**
     * Fraction of the shorter measured side used as the width of the empty-state picture.
     */
    private float partSize = 4f / 10f;
    /**
     * Divisor that turns the empty-state picture width into its height.
     */
    private float imageSizeRatio = 1.1494253F;

    private OnDrawEmptyListener drawListener;
    public String emptyMsg = "查無相關資料";
    /**
     * Snapshot set by keepOffsetPosition; the next swapAdapter that keeps position uses it and
     * then clears it.
     */
    protected int[] keepOffsetPosition;

    /**
     * Added only while parentIsRecyclerView is true. Each scroll state change turns nested
     * scrolling back on. onScrolled turns it off when the first visible item is position 0 and the
     * scroll goes up, or when the list cannot scroll further down and the scroll goes down.
     */
    RecyclerView.OnScrollListener fuckParentListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            recyclerView.setNestedScrollingEnabled(true);
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            try {
                int offsets[] = getOffsetPosition();
                if (AppUtil.isEmpty(offsets)) return;

                if (offsets[0] == 0 && dy < 0) recyclerView.setNestedScrollingEnabled(false);
                if (!recyclerView.canScrollVertically(1) && dy > 0)
                    recyclerView.setNestedScrollingEnabled(false);
            } catch (Exception e) {

            }
        }
    };

    private void init(Context context) {

        this.mContext = context;
        resizeUtil = new ResizeUtil(mContext);
        mPrefs = resizeUtil.getPrefs();
        mRecyclerView = this;
        initEmptyView();
    }

    private void initEmptyView() {

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xffffffff);
        mPaint.setTextSize(resizeUtil.resize(24));
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public BaseRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public BaseRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // While nested, asks the parent not to intercept from down through move, and lifts that on
        // up or cancel, so this list receives the drags.
        if (parentIsRecyclerView) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_MOVE:

                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_UP:

                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;

                case MotionEvent.ACTION_CANCEL:

                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void parentIsRecyclerView(boolean parentIsRecyclerView) {
        this.parentIsRecyclerView = parentIsRecyclerView;

        if (this.parentIsRecyclerView) addOnScrollListener(fuckParentListener);
        else removeOnScrollListener(fuckParentListener);
    }

    /**
     * Takes effect on the next empty-state draw, e.g. 0.5 makes the picture half as wide as the
     * shorter side.
     */
    public void setEmptyPartSize(float parts) {
        this.partSize = parts;
        this.postInvalidate();
    }

    public void setEmptyMessage(String msg) {
        this.emptyMsg = msg;
        this.postInvalidate();
    }

    /**
     * true reuses one PagerSnapHelper and attaches it; false detaches it and drops the reference,
     * so the next true creates a new one.
     */
    public void setPagerHelper(Boolean isPager) {

        if (isPager) {
            if (mPagerHelper == null) mPagerHelper = new PagerSnapHelper();
            mPagerHelper.attachToRecyclerView(this);
        } else {
            if (mPagerHelper != null) mPagerHelper.attachToRecyclerView(null);
            mPagerHelper = null;
        }
    }

    /**
     * Each call adds another decoration, so calling twice draws two dividers in every gap.
     */
    public void setDivider(int drawable, int orientation) {

        DividerItemDecoration decoration = new DividerItemDecoration(mContext,
                orientation);
        decoration.setDrawable(ContextCompat.getDrawable(mContext, drawable));
        addItemDecoration(decoration);
    }

    /**
     * Returns {first visible adapter position, top pixel of that item's view}. If no layout
     * manager matches or no view is found, the exception is caught and the result stays {0, 0} or
     * {position, 0}.
     */
    public int[] getOffsetPosition() {

        int[] offsetPosition = new int[]{0, 0};
        View v = null;
        try {
            int position = 0;

            if (mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {

                LinearLayoutManager layoutManager = ((LinearLayoutManager) mRecyclerView
                        .getLayoutManager());
                position = layoutManager.findFirstVisibleItemPosition();
                v = layoutManager.findViewByPosition(position);
            } else if (mRecyclerView.getLayoutManager() instanceof GridLayoutManager) {

                GridLayoutManager layoutManager = ((GridLayoutManager) mRecyclerView
                        .getLayoutManager());
                position = layoutManager.findFirstVisibleItemPosition();
                v = layoutManager.findViewByPosition(position);
            }
            offsetPosition[0] = position;
            offsetPosition[1] = v.getTop();
        } catch (Exception e) {

        }
        return offsetPosition;
    }

    public void keepOffsetPosition() {
        this.keepOffsetPosition = getOffsetPosition();
    }

    /**
     * Places the item at offsetPosition[0] so its top sits offsetPosition[1] pixels from the top;
     * exceptions such as a missing layout manager or a short array are caught and leave the list
     * unscrolled.
     */
    public void scrollToOffsetPosition(int[] offsetPosition) {
        try {
            if (mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {

                LinearLayoutManager layoutManager = ((LinearLayoutManager) mRecyclerView
                        .getLayoutManager());
                layoutManager.scrollToPositionWithOffset(offsetPosition[0],
                        offsetPosition[1]);
            } else {

                GridLayoutManager layoutManager = ((GridLayoutManager) mRecyclerView
                        .getLayoutManager());
                layoutManager.scrollToPositionWithOffset(offsetPosition[0],
                        offsetPosition[1]);
            }
        } catch (Exception e) {

        }
    }

    /**
     * The position is read before the adapter is cleared, because clearing removes the views that
     * getOffsetPosition reads. With auto2top false, a stored snapshot wins over the live one; e.g.
     * {12, -40} returns to item 12 shifted 40 px up. The snapshot is cleared in every case.
     */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews, boolean auto2top) {

        int[] keepPosition = null;
        if (!auto2top) {

            keepPosition = (keepOffsetPosition != null) ? keepOffsetPosition : getOffsetPosition();
        }
        getAdapter();
        setAdapter(null);
        swapAdapter(adapter, removeAndRecycleExistingViews);

        if (!auto2top && !AppUtil.isEmpty(keepPosition)) {

            scrollToOffsetPosition(keepPosition);
        }
        keepOffsetPosition = null;
    }

    public void topToPosition(int position) {

        // Offset 0 puts the item flush with the top.
        scrollToOffsetPosition(new int[]{position, 0});
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // viewX and viewY are the width and height that the empty-state drawing centers on.
        viewX = DrawUtil.measureWidth(widthSpec);
        viewY = DrawUtil.measureHeight(heightSpec);
    }

    public interface OnDrawEmptyListener {
        void onDrawEmpty(Canvas canvas, BaseRecyclerView view);
    }

    public void setOnDrawEmptyListener(OnDrawEmptyListener listener) {
        this.drawListener = listener;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Needs an adapter with zero items; a listener, when set, replaces the default picture and
        // text.
        if (drawEnable && getAdapter() != null  && getAdapter().getItemCount() == 0) {

            if (drawListener != null) {

                drawListener.onDrawEmpty(canvas, this);
            } else {

                // 圖片邊長取畫面短邊的 partSize 比例，文字大小依訊息長度縮放
                float imageSize = (viewX > viewY ? viewY : viewX) * partSize,
                        imageHeight = imageSize / imageSizeRatio,
                        textSize = imageSize / (emptyMsg.length() + 2),
                        imageX = (viewX - imageSize) / 2,
                        imageY = (viewY - imageHeight) / 2;

                // E.g. 1080 by 1920 with partSize 0.4 gives a picture 432 wide and about 375.8
                // high at (324, about 772.1), and text size 432 / (6 + 2) = 54 for the
                // six-character default message.
                mPaint.setTextSize(textSize);
                // The text baseline sits resize(5) above the top edge of the picture, centered by
                // the paint's CENTER alignment.
                canvas.drawText(emptyMsg, viewX / 2, imageY - resizeUtil.resize(5), mPaint);
                canvas.drawBitmap(DrawUtil.getScaledBitmap(mContext, R.mipmap.ico_nodate, imageSize), imageX, imageY, mPaint);
            }
        }
    }
}
