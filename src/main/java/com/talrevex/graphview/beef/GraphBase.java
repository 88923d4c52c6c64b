/*
 * Abstract chart view that keeps the shared state a price graph needs: paints, a per-item pixel
 * scale, a horizontal pan offset and the visible index window. Touch input flows through
 * onTouchEvent, which first offers two-finger events to handlePinch for zoom, then handles
 * one-finger drag panning, double taps and the cross cursor. Subclasses draw through trendDraw,
 * which onDraw calls, and recompute their data in updateDate, which runs after each zoom step. A
 * handler task invalidates the view every 500 ms while cycleRun is true and the view is attached.
 */
package com.talrevex.graphview.beef;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.talrevex.graphview.ItemOwlData;
import com.talrevex.capitalorder.object.fifth.tools.OnDoubleClickListener;
import com.talrevex.graphview.OnTouchEventListener;
import com.talrevex.graphview.R;
import com.talrevex.graphview.utils.DrawUtil;

public abstract class GraphBase extends RelativeLayout {
    private OnTouchEventListener touchEventListener;
    private OnDoubleClickListener doubleClickListener;
    public Paint focusPaint;
    public Paint labelPaint;
    public Paint dotPaint;
    public Paint tipBorderPaint;
    public Paint tipBgPaint;
    public Paint tipTextPaint;
    public Paint emptyBgPaint;
    public Paint emptyTextPaint;
    public Paint focusLinePaint;
    /**
     * endIndex and startIndex are derived from offsetX by setVisibilityRange; endIndex is not
     * bounded by the data size here.
     */
    protected int endIndex;
    protected int startIndex;
    public Context context;
    /**
     * Pixels per item, starting at baseSize dp converted to pixels; pinch zoom multiplies or
     * divides it by 1.05 until it passes maxZoom or minZoom.
     */
    public float scale;
    public ItemOwlData itemOwlData;
    public ItemOwlData macdData;
    public boolean cycleRun = false;
    public boolean haveScroll = false;
    public boolean showPower = false;
    public boolean cursorMode = false;
    /** Whether the last touch found the cross cursor on. */
    public boolean touched = false;
    public boolean drawEnabled = false;
    public Float noValue = Float.NaN;
    /**
     * Set during drag: 1 for a rightward move, 0 for a leftward move, -1 when no drag is in
     * progress.
     */
    public int scrollDirection = -1;
    public int visibleCount = 30;
    public float priceMin;
    public float priceMax;
    public int baseSize = 15;
    public float maxZoom = 100;
    public float minZoom = 7;
    public float priceStep = Float.MIN_VALUE;
    public float peakValue = Float.MIN_VALUE;
    public float minPriceLimit = Float.MAX_VALUE;
    public boolean fixedRange = false;
    public int lineCount = 5;
    protected int textSize = 10;
    public float marginX;
    public float marginY;
    public float contentHeight;
    public float tickWidth;
    /**
     * Horizontal pan in pixels; a drag clamps it to at most 0 when moving right and to at least
     * minOffset when moving left.
     */
    public float offsetX;
    public int viewWidth;
    public int viewHeight;
    public float pinchDistance;
    public float touchStartX;
    public float minOffset;
    public int priceMode = 0;
    private ScrollView scrollView;
    private int tapCount;
    /**
     * Starts at a negative x, left of the view, so no cursor position lies inside the view before
     * the first touch.
     */
    public float touchX = -5;
    public float contentWidth;

    /**
     * Both handlers are created with the no-argument constructor, so they post to the looper of
     * the thread that builds the view.
     */
    private Handler tapHandler = new Handler();
    private Handler cycleHandler = new Handler();

    public GraphBase(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Rebuilt by setTextSize, so the tip text is always textSize + 2 dp; with the default 10 that
     * is 12 dp.
     */
    private void initTipPaints() {
        tipBgPaint = new Paint();
        tipBgPaint.setAntiAlias(true);
        tipBgPaint.setColor(Color.parseColor("#DD202020"));  // 半透明深色背景

        tipBorderPaint = new Paint();
        tipBorderPaint.setAntiAlias(true);
        tipBorderPaint.setStrokeWidth(DrawUtil.dpToPx(context, 1));
        tipBorderPaint.setColor(Color.WHITE);
        tipBorderPaint.setStyle(Paint.Style.STROKE);

        tipTextPaint = new Paint();
        tipTextPaint.setAntiAlias(true);
        tipTextPaint.setStrokeWidth(DrawUtil.dpToPx(context, 2));
        tipTextPaint.setTextSize(DrawUtil.dpToPx(context, textSize + 2)); // 字體稍大
        tipTextPaint.setColor(Color.WHITE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // In cursor mode the parent is told not to intercept from down through move, so a
        // scrolling parent cannot take over a cursor drag; up or cancel hands control back.
        if (cursorMode) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        trendDraw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps attach and detach cycles from stacking several copies of the
        // repeating task.
        cycleHandler.removeCallbacks(redrawTask);
        cycleHandler.postDelayed(redrawTask, 500);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the task so it no longer invalidates a view that has left the window.
        cycleHandler.removeCallbacks(redrawTask);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = DrawUtil.measureWidth(widthMeasureSpec);
        viewHeight = DrawUtil.measureHeight(heightMeasureSpec);
        // The margins are almost zero, so the content area is effectively the whole measured view.
        marginY = 0.001f;
        marginX = 0.001f;
        contentWidth = viewWidth - marginX;
        contentHeight = viewHeight - marginY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The cursor x is recorded before anything else, but setTouchX ignores it unless showPower
        // or cursorMode is on.
        setTouchX(event.getX());
        touched = cursorMode;
        // A consumed event ends here, so pinch gestures and every touch while itemOwlData is null
        // never reach the listener, scrolling or tap counting.
        if (handlePinch(event))
            return true;
        if (touchEventListener != null)
            touchEventListener.onEvent(true, -1, event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN://按下
                // Down events are ignored while a pinch baseline is still held.
                if (pinchDistance == 0) {
                    if (haveScroll) {
                        touchStartX = event.getX();
                        if (null != scrollView)
                            scrollView.requestDisallowInterceptTouchEvent(true);
                    }
                    // Tap counting runs only when a double-click listener is set: the first down
                    // schedules resetTapTask in 250 ms, and a second down before it fires cancels
                    // the reset and calls onDouble.
                    if (doubleClickListener != null) {
                        tapCount++;
                        if (tapCount >= 2) {
                            tapHandler.removeCallbacks(resetTapTask);
                            tapCount = 0;
                            doubleClickListener.onDouble();//双击处理程序
                        } else
                            tapHandler.postDelayed(resetTapTask, 250);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE://移动事件
                if (haveScroll && pinchDistance == 0 && !cursorMode) {
                    // Moves of 10 px or less from touchStartX change nothing. Example: touchStartX
                    // 100 and x 115 give direction 1, offsetX grows by 15, and touchStartX becomes
                    // 115.
                    if (Math.abs(event.getX() - touchStartX) > 10) {
                        if (event.getX() - touchStartX > 10)
                            scrollDirection = 1;
                        else if (event.getX() - touchStartX < -10)
                            scrollDirection = 0;
                        else
                            scrollDirection = -1;
                        if (scrollDirection != -1) {
                            offsetX += event.getX() - touchStartX;
                            touchStartX = event.getX();
                            // Each clamp applies only in the current direction, keeping the pan
                            // between minOffset and 0.
                            if (scrollDirection == 0 && offsetX < minOffset)
                                offsetX = minOffset;
                            if (scrollDirection == 1 && offsetX > 0)
                                offsetX = 0;
                        }
                    }
                    postInvalidate();
                }
                break;
            case MotionEvent.ACTION_UP://释放事件
                // Releasing a drag clears the direction and lets the scroll view intercept again;
                // releasing after a pinch only clears the baseline, so the next pinch starts
                // fresh.
                if (pinchDistance == 0) {
                    if (haveScroll) {
                        scrollDirection = -1;
                        if (null != scrollView)
                            scrollView.requestDisallowInterceptTouchEvent(false);
                    }
                } else pinchDistance = 0;
                break;
        }
        // The event is consumed whenever scrolling, power display or cursor mode is active, so
        // later moves and ups keep arriving here.
        if (haveScroll || showPower || cursorMode) return true;
        return super.onTouchEvent(event);
    }

    /**
     * The first two-finger event stores the baseline distance. Later events step the zoom by 1.05
     * whenever the gap is more than 10 px from the baseline, which then moves to the current gap.
     * showPower turns zoom off.
     */
    private boolean handlePinch(MotionEvent event) {
        // Returning true with no data makes onTouchEvent swallow every touch.
        if (itemOwlData == null) return true;
        if (showPower) return false;
        if (event.getPointerCount() < 2) return false;
        float moveX = event.getX(0) - event.getX(1);
        float moveY = event.getY(0) - event.getY(1);
        float moveD = (float) Math.sqrt((moveX * moveX) + (moveY * moveY));
        if (pinchDistance == 0) pinchDistance = moveD;
        else {
            // A positive gap change means the fingers moved closer. Example: baseline 200 and gap
            // 185 give 15, so the view zooms out by one 1.05 step.
            float moveR = pinchDistance - moveD;
            if (moveR > 10) {
                if (scale > minZoom) {
                    scale /= 1.05f;
                    // offsetX is scaled by the same factor as scale, so offsetX / scale, and with
                    // it startIndex from setVisibilityRange, stays the same across a zoom step.
                    offsetX /= 1.05f;
                    updateDate();
                }
                pinchDistance = moveD;
            }
            if (moveR < -10) {
                if (scale < maxZoom) {
                    scale *= 1.05f;
                    offsetX *= 1.05f;
                    updateDate();
                }
                pinchDistance = moveD;
            }
        }
        return true;
    }

    /**
     * Draws a vertical line at x = tick, in focusPaint for power display and dotPaint for the
     * cursor; both are drawn if both modes are on.
     */
    public void drawCrossLine(Canvas canvas, float tick, float top, float bottom) {
        if (showPower) canvas.drawLine(tick, top, tick, bottom, focusPaint);
        if (cursorMode) canvas.drawLine(tick, top, tick, bottom, dotPaint);
    }

    /**
     * Passing false removes the listener, which also turns off tap counting in onTouchEvent.
     */
    public void setCrossDoubleClickListener(boolean cross) {
        if (cross) setOnDoubleClickListener(new OnDoubleClickListener() {
            @Override
            public void onDouble() {
                cursorMode = !cursorMode;
            }
        });
        else setOnDoubleClickListener(null);
    }

    /**
     * This is read when redrawTask runs. Once the task sees false it stops; setting true restarts
     * it while the view is attached.
     */
    public void setCycleRun(boolean cycleRun) {
        this.cycleRun = cycleRun;
        // A null window token means the view is not attached; onAttachedToWindow starts the task
        // on attach.
        if (cycleRun && getWindowToken() != null) {
            cycleHandler.removeCallbacks(redrawTask);
            cycleHandler.postDelayed(redrawTask, 500);
        }
    }

    /**
     * emptyTextPaint is centre-aligned, so the text is centred horizontally at half the width,
     * with its baseline at half the height.
     */
    public void setDrawEmpty(Canvas canvas) {
        canvas.drawRect(new Rect(0, 0, viewWidth, viewHeight), emptyBgPaint);
        canvas.drawText("無資料", viewWidth / 2, viewHeight / 2, emptyTextPaint);
    }

    public void setHaveScroll(boolean haveScroll) {
        this.haveScroll = haveScroll;
    }

    public void setItemOwlData(ItemOwlData itemOwlData) {
        this.itemOwlData = itemOwlData;
    }

    public void setMACDData(ItemOwlData macdData) {
        this.macdData = macdData;
    }

    public void setOnDoubleClickListener(OnDoubleClickListener doubleClickListener) {
        this.doubleClickListener = doubleClickListener;
    }

    public void setOnFocusDataListener(OnFocusDataListener onFocusDataListener) {
    }

    public void setOnTouchEventListener(OnTouchEventListener onTouchEventListener) {
        touchEventListener = onTouchEventListener;
    }

    public void setPriceMode(int priceMode) {
        this.priceMode = priceMode;
    }

    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void setShowPower(boolean showPower) {
        this.showPower = showPower;
    }

    /**
     * Only the tip paints pick up the new size; labelPaint and emptyTextPaint keep the size they
     * got in initView.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        initTipPaints(); // 由於 textSize 變了，重新設定 tipTextPaint
    }

    public void setTouchX(float x) {
        if (showPower || cursorMode) {
            touchX = x;
            postInvalidate();
        }
    }

    /**
     * Example with scale 30 and visibleCount 30: offset -1500 gives (-1500 + 900) / 30 + 0.1 =
     * 20.1, cast to 20, minus 1 gives 19, so endIndex is 49. Offset 0 gives -29.9, which clamps to
     * 0, so endIndex is 30.
     */
    public void setVisibilityRange(float offset) {
        offsetX = offset;
        startIndex = (int) ((offsetX + (visibleCount * scale)) * -1f / scale + 0.1) - 1;
        if (startIndex < 0) startIndex = 0;
        endIndex = startIndex + visibleCount;
    }

    public abstract void trendDraw(Canvas canvas);

    public abstract void updateDate();

    private void initView(Context context) {
        // Must run before any dpToPx call and before initTipPaints, which read the context field.
        this.context = context;
        setFocusable(true);
        setKeepScreenOn(true);
        scale = DrawUtil.dpToPx(this.context, baseSize);
        // cycleRun is still false here, so this first run invalidates once and does not repost.
        cycleHandler.postDelayed(this.redrawTask, 500);
        focusPaint = new Paint();
        focusPaint.setAntiAlias(true);
        focusPaint.setStrokeWidth(DrawUtil.dpToPx(this.context, 2));
        focusPaint.setTextSize(DrawUtil.dpToPx(this.context, 10));
        focusPaint.setColor(ContextCompat.getColor(this.context, R.color.focus_line));
        focusLinePaint = new Paint();
        focusLinePaint.setAntiAlias(true);
        focusLinePaint.setColor(ContextCompat.getColor(this.context, R.color.focus_line));
        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setStrokeWidth(DrawUtil.dpToPx(this.context, 2));
        labelPaint.setTextSize(DrawUtil.dpToPx(this.context, textSize));
        labelPaint.setColor(Color.WHITE);
        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        dotPaint.setDither(true);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(Color.WHITE);
        dotPaint.setStrokeWidth(3);
        emptyBgPaint = new Paint();
        emptyBgPaint.setAntiAlias(true);
        emptyBgPaint.setDither(true);
        emptyBgPaint.setStyle(Paint.Style.FILL);
        emptyBgPaint.setColor(Color.BLACK);
        emptyBgPaint.setStrokeWidth(3);
        emptyTextPaint = new Paint();
        emptyTextPaint.setAntiAlias(true);
        emptyTextPaint.setStrokeWidth(DrawUtil.dpToPx(this.context, 1));
        emptyTextPaint.setTextSize(DrawUtil.dpToPx(this.context, textSize));
        emptyTextPaint.setTextAlign(Paint.Align.CENTER);
        emptyTextPaint.setColor(Color.WHITE);
        // 初始化提示框的畫筆
        initTipPaints();
    }

    /**
     * With the data cleared, handlePinch swallows every touch until new data is set.
     */
    public void clearItemData() {
        this.itemOwlData = null;
        postInvalidate();
    }

    public interface OnFocusDataListener {
    }

    /**
     * Stores the step, bounds and fixed flag for subclasses to read while drawing, then requests a
     * redraw.
     */
    public void setPriceRange(float minStep, float minPrice, float maxPrice, boolean fix) {
        this.priceStep = minStep;
        this.fixedRange = fix;
        this.priceMin = minPrice;
        this.priceMax = maxPrice;
        postInvalidate();
    }

    //绘制频率
    private Runnable redrawTask = new Runnable() {
        @Override
        public void run() {
            // The task reposts itself every 500 ms while the view is attached and cycleRun stays true.
            postInvalidate();
            // cycleRun is read on each run, so setting it false stops the loop after the next
            // tick.
            if (cycleRun)
                cycleHandler.postDelayed(redrawTask, 500);
        }
    };

    //重置点击计数
    private Runnable resetTapTask = new Runnable() {
        @Override
        public void run() {
            tapCount = 0;
        }
    };
}
