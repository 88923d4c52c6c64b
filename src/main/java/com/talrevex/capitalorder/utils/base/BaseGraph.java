/*
 * Provides the base for a custom chart view that redraws on a 500 ms timer and turns touches into
 * pinch zoom, horizontal drag scrolling and double taps. Subclasses implement drawGraph and
 * updateZoom. onDraw calls drawGraph once drawValue is nonzero or the view is scrollable, and
 * handlePinch calls updateZoom after each zoom step. onMeasure sets the width, height, margin and
 * usableHeight that drawing relies on. Touch handling keeps zoom, scrollX, lastTouchX and
 * pinchDistance across events, and a nonzero pinchDistance marks a pinch in progress, which stops
 * tap and drag handling until the next ACTION_UP clears it.
 */
package com.talrevex.capitalorder.utils.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.talrevex.graphview.ItemOwlData;
import com.talrevex.capitalorder.object.fifth.tools.OnDoubleClickListener;
import com.talrevex.capitalorder.object.fifth.tools.OnTouchEventListener;
import com.talrevex.capitalorder.utils.DrawUtil;

public abstract class BaseGraph extends View {

    /**
     * Text size in dp; initPaints converts it to pixels for the text and empty-message paints, and
     * gives the title paint two dp more.
     */
    protected int textSize = 10;
    /**
     * drawWidth and drawHeight hold the measured size in pixels; baseSize is the starting zoom in
     * dp, converted to pixels in init.
     */
    public int drawWidth, drawHeight, baseSize = 15;
    public Context context;
    /**
     * zoom is held between minZoom and maxZoom only by handlePinch; drag handling keeps scrollX
     * between minScrollX and 0, with 0 as the unscrolled position; pinchDistance is 0 whenever no
     * pinch is active.
     */
    public float epsilon, minScrollX, pinchDistance, usableHeight, margin, zoom, lastTouchX, scrollX, rangeMax, rangeMin, maxZoom = 100, minZoom = 7, drawValue;
    /**
     * frozen blocks drag scrolling and zoomLocked blocks pinch zoom; either one makes setTouchX
     * redraw and onTouchEvent consume the event. scrollable enables drag handling and lets onDraw
     * draw even while drawValue is 0.
     */
    public boolean showGrid = false, frozen = false, cycleRunning = false, scrollable = false, zoomLocked = false;
    public ItemOwlData itemData;
    private Paint backgroundPaint, emptyTextPaint;
    public Paint textPaint, accentPaint, borderPaint, tooltipPaint, titlePaint;
    /**
     * Separate handlers let the click reset and the redraw loop each be cancelled with
     * removeCallbacks without touching the other.
     */
    private Handler clickHandler = new Handler(), drawHandler = new Handler();
    /**
     * init, setCycleRun(true) and attaching to a window start this loop. A tick that finds
     * cycleRunning false does not reschedule, and detaching from the window stops it.
     */
    private Runnable invalidateTask = new Runnable() {
        @Override
        public void run() {
            postInvalidate();
            if (cycleRunning) drawHandler.postDelayed(invalidateTask, 500);
        }
    };
    /**
     * Posted 250 ms after a first tap; if no second tap comes before it runs, the count returns to
     * 0 so a later tap starts a new pair.
     */
    private Runnable resetClickTask = new Runnable() {

        @Override
        public void run() {
            clickCount = 0;
        }
    };
    /**
     * -1 means no drag direction, 1 a drag toward larger x, 0 a drag toward smaller x; set in
     * ACTION_MOVE and cleared on ACTION_UP.
     */
    public int scrollDirection = -1;
    private int clickCount;
    private ScrollView parentScrollView;
    private OnDoubleClickListener doubleClickListener;
    private OnTouchEventListener touchListener;
    /*
     設置是否持續每500毫秒重繪
     */
    public void setCycleRun(boolean cycleRun) {
        cycleRunning = cycleRun;
        // Posts only while attached, since onAttachedToWindow starts the loop otherwise; removing
        // pending callbacks first keeps two copies of the loop from running at once.
        if (cycleRun && getWindowToken() != null) {
            drawHandler.removeCallbacks(invalidateTask);
            drawHandler.postDelayed(invalidateTask, 500);
        }
    }

    /*
     沒有資料時繪製黑色底色及置中的提示文字
     */
    public void setDrawEmpty(Canvas canvas) {
        // Fills the whole measured area, so it depends on onMeasure having set drawWidth and
        // drawHeight.
        canvas.drawRect(new Rect(0, 0, drawWidth, drawHeight), backgroundPaint);
        canvas.drawText("無資料", drawWidth / 2, drawHeight / 2, emptyTextPaint);
    }
    public void setOnDoubleClickListener(OnDoubleClickListener onDoubleClickListener) {
        doubleClickListener = onDoubleClickListener;
    }
    public void setOnTouchEventListener(OnTouchEventListener onTouchEventListener) {
        touchListener = onTouchEventListener;
    }
    public void setTextSize(int size) {
        this.textSize = size;
        initPaints();
    }
    /**
     * Only schedules a redraw, and only when zoomLocked or frozen is set; onTouchEvent calls it
     * for each incoming event.
     */
    public void setTouchX(float touchX) {
        if (zoomLocked || frozen) {
            postInvalidate();
        }
    }
    /**
     * Builds new Paint objects on each call, so setTextSize takes effect on the next draw;
     * accentPaint is created only in init and keeps its settings.
     */
    private void initPaints() {
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(DrawUtil.dip2px(context, 2.0F));
        textPaint.setTextSize(DrawUtil.dip2px(context, textSize));
        textPaint.setColor(0xffffffff);
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setDither(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(0xFF000000);
        backgroundPaint.setStrokeWidth(3);
        emptyTextPaint = new Paint();
        emptyTextPaint.setAntiAlias(true);
        emptyTextPaint.setStrokeWidth(DrawUtil.dip2px(context, 1.0F));
        emptyTextPaint.setTextSize(DrawUtil.dip2px(context, textSize));
        emptyTextPaint.setTextAlign(Paint.Align.CENTER);
        emptyTextPaint.setColor(0xffffffff);
        tooltipPaint = new Paint();
        tooltipPaint.setAntiAlias(true);
        tooltipPaint.setColor(Color.parseColor("#DD202020"));
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(DrawUtil.dip2px(context, 1.0F));
        borderPaint.setColor(0xffffffff);
        borderPaint.setStyle(Paint.Style.STROKE);
        titlePaint = new Paint();
        titlePaint.setAntiAlias(true);
        titlePaint.setStrokeWidth(DrawUtil.dip2px(context, 2.0F));
        titlePaint.setTextSize(DrawUtil.dip2px(context, textSize + 2));
        titlePaint.setColor(0xffffffff);
    }
    private void init(Context context) {
        this.context = context;
        setFocusable(true);
        setKeepScreenOn(true);
        // zoom starts from baseSize converted to pixels, before any pinch changes it.
        this.zoom = DrawUtil.dip2px(this.context, baseSize);
        drawHandler.postDelayed(invalidateTask, 500);
        accentPaint = new Paint();
        accentPaint.setAntiAlias(true);
        accentPaint.setColor(Color.parseColor("#FF4971B8"));
        initPaints();
    }
    /*
     縮放比例改變後呼叫
     */
    public abstract void updateZoom();
    /*
     抽象级联到需要实现的绘图分派函数
     */
    public abstract void drawGraph(Canvas canvas);
    /**
     * The range is replaced only when both min and max are nonzero, so setData(5, 0, 10, false)
     * keeps the previous rangeMin and rangeMax.
     */
    public void setData(float value, float min, float max, boolean step) {
        drawValue = value;
        if (min != 0 && max != 0) {
            rangeMin = min;
            rangeMax = max;
        }
        postInvalidate();
    }
    public BaseGraph(Context context) {
        super(context);
        init(context);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        /*
         如果沒有資料就不用點繪了
         */
        if (drawValue == 0 && !this.scrollable) return;
        this.drawGraph(canvas);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        drawWidth = DrawUtil.measureWidth(widthMeasureSpec);
        drawHeight = DrawUtil.measureHeight(heightMeasureSpec);
        // usableHeight is the measured height less epsilon, e.g. 400 px gives 399.999; margin is
        // 10 dp in pixels.
        epsilon = 0.001f;
        margin = DrawUtil.dip2px(context, 10.0F);
        usableHeight = drawHeight - epsilon;
    }
    /**
     * Returns true when the event is consumed. With no itemData, every touch is swallowed. The
     * first two-finger event records the baseline distance. After that, each event more than 10 px
     * away from the baseline steps zoom by 1.05 and moves the baseline to it, and scrollX scales with
     * it to keep the relative position. Bounds are checked before the step, e.g. zoom 7.2 becomes about 6.86.
     */
    private boolean handlePinch(MotionEvent e) {

        if (itemData == null) return true;
        if (zoomLocked) return false;
        if (e.getPointerCount() >= 2) {
            float xd = e.getX(0) - e.getX(1);
            float yd = e.getY(0) - e.getY(1);
            float pinch = (float) Math.sqrt(xd * xd + yd * yd);
            // The first two-finger event only sets the baseline, so nothing zooms until the
            // fingers move more than 10 px away from it.
            if (pinchDistance == 0) {
                pinchDistance = pinch;
            } else {
                // Fingers moving together shrink zoom and scrollX by the same factor, e.g. zoom 20
                // and scrollX -100 become about 19.05 and -95.24.
                if ((pinchDistance - pinch) > 10 && zoom > minZoom) {
                    zoom /= 1.05f;
                    scrollX /= 1.05f;
                    updateZoom();
                    pinchDistance = pinch;
                }
                if ((pinchDistance - pinch) < -10 && zoom < maxZoom) {
                    zoom *= 1.05f;
                    scrollX *= 1.05f;
                    updateZoom();
                    pinchDistance = pinch;
                }
            }
            // Returning true for every two-finger event keeps it away from the listener and from
            // the tap and drag cases below.
            return true;
        }
        return false;
    }
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Runs before the pinch check so that every event, pinches included, can trigger the
        // redraw for the frozen or locked state.
        this.setTouchX(e.getX());

        if (handlePinch(e)) return true;
        // The listener receives each event that handlePinch did not consume, before the action
        // switch runs.
        if (touchListener != null) touchListener.onEvent(true, -1, e);
        /*
         分派事件
         */
        switch (e.getAction()) {
/*
         按下
         */
            case MotionEvent.ACTION_DOWN:
                // Taps and drag starts are ignored while a pinch baseline is set.
                if (pinchDistance == 0) {
                    if (scrollable){

                        // Records the drag start and asks the parent ScrollView, when one is set,
                        // not to intercept, so horizontal drags stay with this view.
                        lastTouchX = e.getX();
                        if (parentScrollView != null)
                            parentScrollView.requestDisallowInterceptTouchEvent(true);
                    }
                    if (doubleClickListener != null) {
                        clickCount++;
                        // A second ACTION_DOWN within 250 ms fires onDouble and cancels the
                        // pending reset; a first tap schedules the reset instead.
                        if (clickCount >= 2) {
                            clickHandler.removeCallbacks(resetClickTask);
                            clickCount = 0;
                            doubleClickListener.onDouble();
                        } else {
                            clickHandler.postDelayed(resetClickTask, 250L);
                        }
                    }
                }
                break;
/*
 放開
 */
            case MotionEvent.ACTION_UP:
                // Ending a pinch only clears pinchDistance, so the next pinch records a new
                // baseline; ending a drag clears the direction and lets the parent ScrollView
                // intercept again.
                if (pinchDistance == 0) {
                    if (this.scrollable){
                        scrollDirection = -1;
                        if (parentScrollView != null)
                            parentScrollView.requestDisallowInterceptTouchEvent(false);
                    }
                } else pinchDistance = 0;
                break;
/*
 移動
 */
            case MotionEvent.ACTION_MOVE:
                if (this.scrollable && pinchDistance == 0 && !frozen) {
                    // Moves of 10 px or less leave lastTouchX unchanged, so small movements add up
                    // until they pass the threshold.
                    if (Math.abs(e.getX() - lastTouchX) > 10){
                        float getX = e.getX() - lastTouchX;
                        if (getX > 10)
                            scrollDirection = 1;
                        else if (getX < -10)
                            scrollDirection = 0;
                        else
                            scrollDirection = -1;

                        if (scrollDirection != -1){
                            // E.g. with lastTouchX 100 and x 85, the direction is 0 and scrollX
                            // drops by 15, clamped to minScrollX if it passes it; dragging right
                            // clamps at 0.
                            scrollX += e.getX() - lastTouchX;
                            lastTouchX = e.getX();

                            if (scrollDirection == 0 && scrollX < minScrollX)
                                scrollX = minScrollX;
                            if (scrollDirection == 1 && scrollX > 0)
                                scrollX = 0;

                        }
                    }
                    postInvalidate();
                }
                break;
        }
        // Consumes the event whenever scrollable, zoomLocked or frozen is set, and otherwise
        // defers to View.
        return this.scrollable || this.zoomLocked || frozen || super.onTouchEvent(e);

    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the redraw loop that onDetachedFromWindow cancelled, if cycling is still on.
        if (cycleRunning) {
            drawHandler.removeCallbacks(invalidateTask);
            drawHandler.postDelayed(invalidateTask, 500);
        }
    }
    @Override
    protected void onDetachedFromWindow() {
        drawHandler.removeCallbacks(invalidateTask);
        super.onDetachedFromWindow();
    }
    @Override
    public void postInvalidate() {
        super.postInvalidate();
    }
}
