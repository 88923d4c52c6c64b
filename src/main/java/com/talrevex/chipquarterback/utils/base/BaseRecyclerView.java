/*
 * RecyclerView base that adds an icon and message drawn over an empty adapter, optional pager
 * snapping, and cooperation with an enclosing scrolling parent. onMeasure records the size that
 * onDraw uses to place the empty view. getOffsetPosition and scrollToOffsetPosition save and
 * restore the first visible item and its top edge. The three-argument swapAdapter and the nested
 * scroll listener both use them.
 */
package com.talrevex.chipquarterback.utils.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.chipquarterback.utils.kf.DrawUtil;
import com.talrevex.chipquarterback.utils.kf.ResizeUtil;

public class BaseRecyclerView extends RecyclerView {
    protected Context context;
    protected ResizeUtil resizer;
    protected SharedPreferences preferences;
    protected RecyclerView recyclerView;
    protected PagerSnapHelper pagerHelper;
    /**
     * Updated on every onMeasure pass and read by the default empty drawing.
     */
    public float viewWidth, viewHeight;
    public Paint emptyPaint;
    /**
     * Changed only through parentIsRecyclerView, which also adds or removes scrollListener.
     */
    protected Boolean nestedInRecycler = false;
    /**
     * The caller must set this to true before any empty view is drawn.
     */
    public boolean showEmpty = false;
    private OnDrawEmptyListener emptyListener;
    /**
     * emptyPartSize is the share of the shorter side given to the icon. The icon size is then
     * divided by emptyScale to get suitSize, which sets the vertical placement and the text size.
     */
    private float emptyPartSize = 0.6f, emptyScale = (float) 50 / 51;
    public String emptyMessage = "查無相關資料";

    public BaseRecyclerView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        resizer = new ResizeUtil(this.context);
        preferences = resizer.getPreferences();
        recyclerView = this;

        initEmptyView();
    }

    private void initEmptyView() {
        emptyPaint = new Paint();
        emptyPaint.setAntiAlias(true);
        emptyPaint.setDither(true);
        emptyPaint.setStyle(Paint.Style.FILL);
        emptyPaint.setColor(Color.WHITE);
        emptyPaint.setTextSize(resizer.toPixels(24));
        emptyPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When nested, the parent may not intercept while a finger is down or moving, and may
        // again on release or cancel.
        if (nestedInRecycler) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Disallow ScrollView to intercept touch events.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_UP:
                    // Allow ScrollView to intercept touch events.
                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;

                case MotionEvent.ACTION_MOVE:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // Allow ScrollView to intercept touch events.
                    getParent().requestDisallowInterceptTouchEvent(false);
                default:
                    break;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns {adapter position of the first visible item, top of its view in px}. With no layout
     * manager, or one that is not a LinearLayoutManager, it returns {0, 0}. If the view is not
     * found, the exception is swallowed and only the position is set, for example {-1, 0} for an
     * empty list.
     */
    public int[] getOffsetPosition() {
        int[] index = {0, 0};
        View v = null;
        try {
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager mLayoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
                index[0] = mLayoutManager.findFirstVisibleItemPosition();
                v = mLayoutManager.findViewByPosition(index[0]);
                index[1] = v.getTop();
            } else if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                GridLayoutManager mLayoutManager = ((GridLayoutManager) recyclerView.getLayoutManager());
                index[0] = mLayoutManager.findFirstVisibleItemPosition();
                v = mLayoutManager.findViewByPosition(index[0]);
                index[1] = v.getTop();
            }
        } catch (Exception e) {
        }
        return index;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawn only when showEmpty is on and an attached adapter reports zero items; with no
        // adapter nothing is drawn.
        if (showEmpty) {
            boolean isEmpty = false;
            if (getAdapter() != null) {
                int count = getAdapter().getItemCount();
                if (count == 0)
                    isEmpty = true;
            }

            if (isEmpty) {
                // A registered listener takes over all empty drawing, and the default icon and
                // message are skipped.
                if (null != emptyListener) {
                    emptyListener.onDrawEmpty(canvas, this);
                } else {
                    // Example for a 1000 x 800 view: size = 800, adSize = 480, suitSize = 480 /
                    // (50 / 51) = 489.6 and drawHeight = 155.2. The text is then 48.96 px, centred
                    // at x = 500, with its baseline at y = 155.2. The icon's top is also at 155.2,
                    // and its left edge is at (1000 - 480) / 2 = 260.
                    float size = (viewWidth > viewHeight ? viewHeight : viewWidth);
                    float adSize = size * emptyPartSize;
                    float suitSize = adSize / emptyScale;

                    float drawWidth = viewWidth - adSize;
                    float drawHeight = (viewHeight - suitSize) / 2;

                    emptyPaint.setTextSize(suitSize / 10);
                    canvas.drawText(emptyMessage, viewWidth / 2, drawHeight, emptyPaint);
                    canvas.drawBitmap(DrawUtil.getScaledBitmap(context, R.mipmap.ico_nodate, adSize), drawWidth / 2, drawHeight, emptyPaint);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // super.onMeasure runs first so the view's own measurement is set. The recorded size then
        // comes from the two specs via DrawUtil.
        super.onMeasure(widthSpec, heightSpec);
        viewWidth = DrawUtil.measureWidth(widthSpec);
        viewHeight = DrawUtil.measureHeight(heightSpec);
    }

    /**
     * true turns on the touch handling in dispatchTouchEvent and attaches scrollListener; false
     * detaches it.
     */
    public void parentIsRecyclerView(boolean isRecycler) {
        nestedInRecycler = isRecycler;
        if (nestedInRecycler) {
            addOnScrollListener(scrollListener);
        } else {
            removeOnScrollListener(scrollListener);
        }
    }

    /**
     * Expects the pair from getOffsetPosition. With no layout manager, or a null or short array,
     * the exception is swallowed and nothing scrolls.
     */
    public void scrollToOffsetPosition(int[] offsetPosition) {
        try {
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(offsetPosition[0], offsetPosition[1]);
            } else {
                ((GridLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(offsetPosition[0], offsetPosition[1]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * postInvalidate lets these setters be called from any thread; the change shows on the next
     * draw.
     */
    public void setEmptyMessage(String message) {
        emptyMessage = message;
        postInvalidate();
    }

    public void setEmptyPartSize(float multiple) {
        emptyPartSize = multiple;
        postInvalidate();
    }

    public void setOnDrawEmptyListener(OnDrawEmptyListener listener) {
        emptyListener = listener;
    }

    /**
     * One helper is reused across true calls. false detaches and drops it, so a later true creates
     * a new one.
     */
    public void setPagerHelper(Boolean isPager) {
        if (isPager) {
            if (null == pagerHelper) {
                pagerHelper = new PagerSnapHelper();
            }
            pagerHelper.attachToRecyclerView(this);
        } else {
            if (null != pagerHelper) {
                pagerHelper.attachToRecyclerView(null);
            }
            pagerHelper = null;
        }
    }

    /**
     * Unless isSkipRestore is set, the first visible position and offset are read before the
     * adapter is cleared and applied again after the swap, so the list keeps its place.
     */
    public void swapAdapter(RecyclerView.Adapter adapter, boolean removeAndRecycleExistingViews, boolean isSkipRestore) {
        int[] offsetPosition = null;
        if (!isSkipRestore) {
            offsetPosition = getOffsetPosition();
        }
        setAdapter(null);
        swapAdapter(adapter, removeAndRecycleExistingViews);
        if (!isSkipRestore) {
            if (!AppUtil.isEmpty(offsetPosition)) {
                scrollToOffsetPosition(offsetPosition);
            }
        }
    }

    RecyclerView.OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            try {
                int[] offsetPosition = getOffsetPosition();
                if (!AppUtil.isEmpty(offsetPosition)) {
                    // Nested scrolling is turned off at the top while scrolling up, or at the
                    // bottom while scrolling down. This keeps the parent from
                    // moving.
                    if (offsetPosition[0] == 0 && dy < 0) {
                        recyclerView.setNestedScrollingEnabled(false);
                    }
                    if (!recyclerView.canScrollVertically(1) && dy > 0) {
                        recyclerView.setNestedScrollingEnabled(false);
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Nested scrolling is switched back on at every scroll state change, undoing the edge
            // lock from onScrolled for the next gesture.
            recyclerView.setNestedScrollingEnabled(true);
            super.onScrollStateChanged(recyclerView, newState);
        }
    };

    public BaseRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Replaces the default empty drawing. It is called with the canvas and this view on each draw
     * while the list is empty.
     */
    public interface OnDrawEmptyListener {
        void onDrawEmpty(Canvas canvas, BaseRecyclerView mBaseRecyclerView);
    }
}
