/*
 * Abstract chart view that handles the shared mechanics of a price chart, while subclasses supply
 * recalculate and drawContent. Touch input passes through dispatchTouchEvent, which in focus mode
 * keeps the direct parent from intercepting. It then reaches onTouchEvent, which first tries
 * two-finger pinch zoom (scaling zoomUnit and offsetX and calling recalculate), then horizontal
 * drag scrolling of offsetX, then double-tap counting. A 500 ms Handler loop repaints the view
 * while cycleRun is set and is cancelled on detach. In focus mode a wrapped OnFocusDataListener
 * draws a crosshair, price and date labels and an open/high/low/close/volume box from label
 * strings supplied by the caller.
 */
package com.talrevex.graphview.kf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.talrevex.graphview.ItemOwlData;
import com.talrevex.capitalorder.object.fifth.tools.OnDoubleClickListener;
import com.talrevex.graphview.OnTouchEventListener;
import com.talrevex.graphview.R;
import com.talrevex.graphview.utils.DrawUtil;

import java.util.ArrayList;
import java.util.Map;

public abstract class GraphBase extends View {

    /**
     * Callback for focus drawing: drawFocusInfo reads fold.get(0) as the focus x and fold.get(1)
     * as the focus y, and reads label as the per-item strings of the focused entry.
     */
    public interface OnFocusDataListener {
        void onFocusData(Canvas canvas, ArrayList<Float> fold, ArrayList<String> label, ItemOwlData item);
    }

    // ==================== 顯示數量 & 動畫 ====================
    public int visibleCount = 30;  // 一屏顯示幾個資料
    /**
     * Read by cycleRunnable after each tick, so setting it false directly ends the loop at the
     * next tick; setting it true directly does not start a stopped loop, only setCycleRun or a
     * reattach does.
     */
    public boolean cycleRun = false;    // 是否持續定時重繪
    public float drawHeight;
    /**
     * These are this class's own margins, not View padding; onMeasure subtracts them from the
     * measured size, so changes take effect at the next measure.
     */
    public float paddingBottom;
    public float paddingRight;

    /**
     * When false, drag scrolling is skipped and, unless showCircle or focusEnabled is set, touches
     * fall through to View's own onTouchEvent.
     */
    public boolean haveScroll = false;    // 是否可水平滾動
    public boolean showCircle = false; // 顯示單一點的圓圈
    public boolean focusEnabled = false; // 焦點提示開關
    public boolean visible = true;           // 是否可見狀態
    public boolean longPressed = false;
    public boolean dragging = false;          // 是否拖曳中
    public boolean zooming = false;           // 是否縮放中

    /* ========== 控制繪圖的開或關 ========== */
    public boolean drawInfoBox = true;        // 資訊提示框
    public boolean drawDateLabel = true;      // 時間標籤
    public boolean drawPriceLabel = true;     // 價錢標籤
    public boolean drawCrossLine = true;     // 十字線
    public boolean drawVolume = false;        // 量

    public int priceMode = 0;

    /* ========== 繪圖用 Paint 工具 ========== */
    public Paint textPaint;           // 繪製文字
    public Paint legendTextPaint;     // 圖例文字
    public Paint whiteFillPaint;      // 白色填充
    public Paint strokePaint;         // 邊框線
    public Paint orangePaint;         // 橙色
    public Paint purplePaint;         // 紫色
    public Paint pinkPaint;           // 粉紅
    public Paint bluePaint;           // 藍色
    public Paint focusLinePaint;      // 定值線
    public Paint focusFillPaint;      // 定值填色
    public Paint darkBoxPaint;        // 深色資訊框背景

    public ItemOwlData itemData;
    public ItemOwlData macdData;      // MACD 用資料

    /**
     * Both ends are set to the same close value by setPriceRange and zeroed by resetState.
     */
    public float rangeStart;
    public float rangeEnd;
    /**
     * Replaced only when setPriceRange receives both a non-zero high and a non-zero low.
     */
    public float highLimit;
    public float lowLimit;
    /**
     * resetState restores these same starting values.
     */
    public float maxPrice = Float.MIN_VALUE;
    public float minPrice = Float.MAX_VALUE;

    public boolean dataChanged = false;
    public Context context;
    public int viewHeight;
    public int viewWidth;
    /**
     * Horizontal scroll position in pixels; drag scrolling keeps it between minOffset and 0, and
     * each pinch step multiplies or divides it by 1.05 together with zoomUnit.
     */
    public float offsetX;
    public float lastTouchX;
    public float minOffset;           // 最小可滑到的 offset 位置

    /**
     * Filled by setVisibilityRange from offsetX, zoomUnit and visibleCount.
     */
    protected int startIndex;         // 顯示範圍的起始 index
    protected int endIndex;           // 顯示範圍的結束 index
    public float drawWidth;           // 實際繪圖區域寬度（扣除邊界）

    protected Map<Float, Integer> priceColorMap;
    protected Map<Float, Integer> volumeColorMap;
    protected Map<Float, Integer> timeColorMap;

    /**
     * Used as the text baseline of the focus date label, with its box drawn around it.
     */
    protected float dateLabelY;           // 時間標籤的 Y 座標
    protected float priceLabelTop;
    protected float priceLineRight;       // 價格標籤右端 X
    /**
     * Besides placing the price label, this value splits the chart in two when choosing the side
     * for the info box.
     */
    protected float priceLineLeft;        // 價格標籤左端 X
    protected float dateLabelLeft;
    /**
     * These bounds clamp the focus date label horizontally and are the two ends of the horizontal
     * crosshair.
     */
    protected float leftBound;            // 畫布內左側邊界
    protected float rightBound;           // 畫布內右側邊界
    protected float topBound;

    protected int textSizeDp = 10;        // 文字大小（dp）

    protected OnFocusDataListener focusDataListener;

    // 觸摸相關控制變數
    public int scrollDirection = -1;      // 0 = 左, 1 = 右, -1 = 無
    public float scaleFactorX;
    /**
     * Pixel width per data item, initialised from initialZoomDp in init and changed only by pinch
     * steps.
     */
    public float zoomUnit;                // 每根 K 線的顯示單位寬度
    public int initialZoomDp = 15;        // 初始縮放大小（dp）
    public float maxZoomUnit = 100f;      // 最大 zoom unit（最大縮放）
    public float minZoomUnit = 7f;        // 最小 zoom unit（避免縮太細）

    /**
     * Zero means no pinch is in progress; DOWN, MOVE and UP all check it, so a two-finger gesture
     * neither scrolls nor counts as a tap, and an UP clears it.
     */
    public float pinchStartDistance;      // 捏合開始距離
    public Float lastScale = Float.NaN;

    // 雙擊控制
    private Handler clickHandler = new Handler();
    /**
     * Number of ACTION_DOWN events seen within the current 250 ms window.
     */
    private int clickCount;
    private OnDoubleClickListener doubleClickListener;

    // 觸控事件監聽
    private OnTouchEventListener touchEventListener;

    /**
     * A Handler made without an explicit looper runs on the looper of the thread that constructs
     * the view.
     */
    private Handler cycleHandler = new Handler();
    /**
     * One tick of the repaint loop: it always requests a redraw, and it re-posts itself only while
     * cycleRun is true.
     */
    private Runnable cycleRunnable = new Runnable() {
        @Override
        public void run() {
            postInvalidate();
            if (cycleRun) {
                cycleHandler.postDelayed(cycleRunnable, 500); // 每500ms 重繪
            }
        }
    };

    /**
     * Used only when haveScroll is set: a DOWN stops it from intercepting and a normal UP lets it
     * intercept again.
     */
    private ScrollView scrollView;        // 嵌套捲動時使用的外層 ScrollView

    /**
     * Posted 250 ms after a first tap; once it runs, the next DOWN counts as a first tap again.
     */
    private Runnable resetClickRunnable = new Runnable() {
        @Override
        public void run() {
            clickCount = 0;
        }
    };

    /**
     * Negative starting values place the touch point outside the canvas until a touch is recorded.
     */
    public float touchX = -5.0F;
    public float touchY = -5.0F;

    private Paint blackPaint;

    private Paint centerTextPaint;
    /**
     * When true, onTouchEvent forwards every touch position even outside focus mode, though
     * setTouchX still ignores x unless showCircle or focusEnabled is set.
     */
    public boolean touchTracking = false;

    public GraphBase(Context context) {
        super(context);
        init(context);
    }

    /**
     * The first repaint tick is posted here whatever cycleRun is; whether the loop continues
     * depends on cycleRun when that tick runs. The two focus paints are built only here, so
     * setTextSize never resizes them.
     */
    private void init(Context context) {
        this.context = context;
        setFocusable(true);  // 設定為可接收焦點
        setKeepScreenOn(true); // 保持螢幕亮燈

        zoomUnit = DrawUtil.dpToPx(this.context, this.initialZoomDp);

        cycleHandler.postDelayed(cycleRunnable, 500);

        focusLinePaint = new Paint();
        focusLinePaint.setAntiAlias(true); // 抗鋸齒
        focusLinePaint.setStrokeWidth(DrawUtil.dpToPx(this.context, 2.0f)); // 線寬
        focusLinePaint.setTextSize(DrawUtil.dpToPx(this.context, 10f)); // 文字大小
        focusLinePaint.setColor(ContextCompat.getColor(this.context, R.color.focus_line));

        focusFillPaint = new Paint();
        focusFillPaint.setAntiAlias(true);
        focusFillPaint.setColor(ContextCompat.getColor(this.context, R.color.focus_line));

        initPaints();
    }

    /**
     * 設定字體大小
     *
     * @param textSizeDp 文字大小（dp）
     */
    public void setTextSize(int textSizeDp) {
        // initPaints replaces the paint objects, so the new size reaches textPaint,
        // centerTextPaint and legendTextPaint (which uses the size plus 2).
        this.textSizeDp = textSizeDp;

        initPaints();
    }

    /**
     * Rebuilds every paint except the two focus paints from scratch; it runs from init and again
     * from setTextSize, so any change made to these paint fields from outside is lost on those
     * calls.
     */
    private void initPaints() {

        textPaint = new Paint();

        // 抗鋸齒，繪製出的文字邊緣平滑，適合用於動態文字顯示
        textPaint.setAntiAlias(true);

        // 設定畫筆線條粗細
        textPaint.setStrokeWidth(DrawUtil.dpToPx(context, 2.0f));

        // 設定文字大小為 textSizeDp（單位會自動轉換為像素）
        textPaint.setTextSize(DrawUtil.dpToPx(context, textSizeDp));

        // 設定畫筆顏色為白色
        textPaint.setColor(Color.WHITE);

        // ================== 白色填充畫筆 ==================
        whiteFillPaint = new Paint();
        whiteFillPaint.setAntiAlias(true);        // 抗鋸齒
        whiteFillPaint.setDither(true);           // 提升色彩過渡平滑性
        whiteFillPaint.setStyle(Paint.Style.FILL); // 填充樣式（非描邊）
        whiteFillPaint.setColor(Color.WHITE);     // 顏色設定為白色
        whiteFillPaint.setStrokeWidth(3);         // 筆畫寬度設為 3 pixel

        // ================== 藍色畫筆 ==================
        bluePaint = new Paint();
        bluePaint.setAntiAlias(true);
        bluePaint.setDither(true);
        bluePaint.setStyle(Paint.Style.FILL);
        bluePaint.setColor(Color.parseColor("#FF0F9ABF")); // 藍色
        bluePaint.setStrokeWidth(3);

        // ================== 橘色畫筆 ==================
        orangePaint = new Paint();
        orangePaint.setAntiAlias(true);
        orangePaint.setDither(true);
        orangePaint.setStyle(Paint.Style.FILL);
        orangePaint.setColor(Color.parseColor("#FFDD9723")); // 橙色
        orangePaint.setStrokeWidth(3);

        // ================== 粉紅色畫筆 ==================
        pinkPaint = new Paint();
        pinkPaint.setAntiAlias(true);
        pinkPaint.setDither(true);
        pinkPaint.setStyle(Paint.Style.FILL);
        pinkPaint.setColor(Color.parseColor("#FFB8C0")); // 粉紅
        pinkPaint.setStrokeWidth(3);

        // ================== 紫色畫筆 ==================
        purplePaint = new Paint();
        purplePaint.setAntiAlias(true);
        purplePaint.setDither(true);
        purplePaint.setStyle(Paint.Style.FILL);
        purplePaint.setColor(Color.parseColor("#BF4CFF")); // 紫色
        purplePaint.setStrokeWidth(3);

        // ================== 黑色背景畫筆 ==================
        blackPaint = new Paint();
        blackPaint.setAntiAlias(true);
        blackPaint.setDither(true);
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setColor(Color.BLACK); // 黑色
        blackPaint.setStrokeWidth(3);

        // ================== 置中文字畫筆 ==================
        centerTextPaint = new Paint();
        centerTextPaint.setAntiAlias(true); // 開啟抗鋸齒
        centerTextPaint.setStrokeWidth(DrawUtil.dpToPx(context, 1.0f)); // 較細筆畫，適合細字
        centerTextPaint.setTextSize(DrawUtil.dpToPx(context, textSizeDp)); // 字體大小轉換為像素
        centerTextPaint.setTextAlign(Paint.Align.CENTER); // 文字置中對齊
        centerTextPaint.setColor(Color.WHITE); // 文字顏色為白色

        // ================= 資料顯示框背景 =================
        darkBoxPaint = new Paint();
        darkBoxPaint.setAntiAlias(true);
        darkBoxPaint.setColor(Color.parseColor("#DD202020")); // 深灰背景（帶透明）

        // ================= 白色線條畫筆 =================
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(DrawUtil.dpToPx(context, 1.0f)); // 較細白線
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE); // 僅描邊

        // ================= 圖例文字畫筆 =================
        legendTextPaint = new Paint();
        legendTextPaint.setAntiAlias(true); // 開啟抗鋸齒
        legendTextPaint.setStrokeWidth(DrawUtil.dpToPx(context, 2.0f)); // 筆畫寬度
        legendTextPaint.setTextSize(DrawUtil.dpToPx(context, textSizeDp + 2)); // 比主字體稍大
        legendTextPaint.setColor(Color.WHITE); // 預設白色文字
    }

    /**
     * Relies on onMeasure having set viewWidth and viewHeight. The centre uses integer division,
     * CENTER alignment centres the text horizontally, and the y value is the text baseline, so the
     * text sits just above the middle.
     */
    public void setDrawEmpty(Canvas canvas) {
        // 畫一個黑色填滿整個畫布的矩形
        canvas.drawRect(new Rect(0, 0, viewWidth, viewHeight), blackPaint);
        // 在畫布中央畫出 "無資料" 提示文字
        canvas.drawText("無資料", viewWidth / 2, viewHeight / 2, centerTextPaint);
    }

    /**
     * 焦點模式時禁止外層容器攔截觸摸事件
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {

        // Only in focus mode: DOWN and MOVE ask the direct parent not to intercept, and UP and
        // CANCEL release that request; other actions leave it unchanged. The event is then
        // dispatched as usual.
        if (this.focusEnabled) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_MOVE: //移動
                    //請求Don't intercept TouchEvent
                    this.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP: //離開
                    //允許 Intercept TouchEvent
                    this.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                case MotionEvent.ACTION_DOWN: //點擊
                    //請求Don't intercept TouchEvent
                    this.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_CANCEL: //取消觸摸動作的事件
                    //允許 Intercept TouchEvent
                    this.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }

        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // removeCallbacks before posting keeps exactly one pending tick, so a reattach cannot
        // start a second loop alongside a queued one.
        if (cycleRun) {
            cycleHandler.removeCallbacks(cycleRunnable);
            cycleHandler.postDelayed(cycleRunnable, 500);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling the pending tick stops the Handler from repainting a detached view.
        cycleHandler.removeCallbacks(cycleRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // All drawing is delegated to the subclass's drawContent.
        super.onDraw(canvas);

        // 畫圖
        drawContent(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size comes from DrawUtil's helpers rather than getMeasuredWidth and
        // getMeasuredHeight; the draw area is that size minus paddingRight and paddingBottom.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 寬度調整
        this.viewWidth = DrawUtil.measureWidth(widthMeasureSpec);

        // 高度調整
        this.viewHeight = DrawUtil.measureHeight(heightMeasureSpec);

        // K線圖占的範圍(寬度)
        this.drawWidth = this.viewWidth - this.paddingRight;

        // K線圖占的範圍(高度)
        this.drawHeight = this.viewHeight - this.paddingBottom;
    }

    /**
     * Called after each pinch step, with zoomUnit and offsetX already updated.
     */
    public abstract void recalculate();

    /**
     * 觸摸事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The position is recorded before the pinch check, so the focus point also follows the
        // first pointer during a pinch.
        if (this.touchTracking || this.focusEnabled) {
            setTouchX(motionEvent.getX());
            setTouchY(motionEvent.getY());
        }
        // A pinch step, or any event while itemData is null, ends handling here and is consumed:
        // no listener call, scrolling or tap counting happens.
        if (handlePinchZoom(motionEvent)) {
            return true;
        }

        // The listener receives every non-pinch event, with true and -1, before this view acts on
        // it.
        if (this.touchEventListener != null) {
            this.touchEventListener.onEvent(true, -1, motionEvent);
        }

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // A non-zero pinchStartDistance means a pinch has not yet seen its UP, so this
                // DOWN is treated neither as a drag start nor as a tap.
                if (this.pinchStartDistance == 0.0F) {

                    if (this.haveScroll) {
                        // 點按代表開始拖曳，紀錄當前手指x 座標
                        this.lastTouchX = motionEvent.getX();
                        // 要求父容器ScrollView不攔截觸摸事件，防止手勢衝突
                        if (this.scrollView != null) {
                            this.scrollView.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    // Example: a DOWN at 0 ms sets clickCount to 1 and schedules the reset for 250
                    // ms; a DOWN at 180 ms raises it to 2 and fires onDouble. A second DOWN at 300
                    // ms instead finds the count reset and starts over.
                    if ((this.doubleClickListener != null)) {
                        this.clickCount++;
                        // A double tap is two DOWNs within 250ms of the first. The reset runnable
                        // is cancelled after a double.
                        if (this.clickCount >= 2) {
                            this.clickHandler.removeCallbacks(resetClickRunnable);
                            this.clickCount = 0;
                            this.doubleClickListener.onDouble();
                        } else {
                            // 開始計時最多250毫秒
                            this.clickHandler.postDelayed(resetClickRunnable, 250L);
                        }
                    }
                }

                break;

            case MotionEvent.ACTION_MOVE:

                // Scrolling needs haveScroll, no pinch in progress and focus mode off.
                if (this.haveScroll && this.pinchStartDistance == 0.0F && !this.focusEnabled) {

                    // 手指滑動超過10px 才判斷是否左右移動
                    if (Math.abs(motionEvent.getX() - this.lastTouchX) > 10.0F) {
                        // 計算滑動距離
                        // 向右移動
                        if (motionEvent.getX() - this.lastTouchX > 10.0F) {
                            scrollDirection = 1;
                        }
                        // 向左移動
                        else if (motionEvent.getX() - this.lastTouchX < -10.0F) {
                            scrollDirection = 0;
                        } else {
                            scrollDirection = -1;
                        }

                        if (scrollDirection != -1) {
                            // 根據滑動方向更新 offsetX
                            this.offsetX += (motionEvent.getX() - this.lastTouchX);
                            // 更新 lastTouchX
                            this.lastTouchX = motionEvent.getX();

                            // ==== 限制滑動最小值：向左滑動時不能超出最小位置 ====
                            if ((this.scrollDirection == 0) && (this.offsetX < this.minOffset)) {
                                // 若向左滑超出最小可見範圍，保持最小滑動界線
                                this.offsetX = this.minOffset;
                            }

                            // ==== 限制滑動最大值：向右滑動時不能超過最左側 ====
                            if ((this.scrollDirection == 1) && (this.offsetX > 0.0F)) {
                                this.offsetX = 0.0F;
                            }
                        }
                    }
                    // 要求重新繪圖（觸發 onDraw）
                    postInvalidate();
                }

                break;

            case MotionEvent.ACTION_UP:

                // An UP that ends a pinch only clears pinchStartDistance, which makes the next
                // DOWN start a fresh gesture.
                if (this.pinchStartDistance == 0.0F) {
                    if (this.haveScroll) {
                        // 手指離開
                        scrollDirection = -1;

                        // 嵌套捲動時使用的外層 ScrollView
                        if (this.scrollView != null) {
                            // 允許外層容器如 ScrollView 攔截滑動事件
                            scrollView.requestDisallowInterceptTouchEvent(false);
                        }
                    }
                } else {
                    this.pinchStartDistance = 0.0F;
                }

                break;
        }

        // The event is consumed whenever the view scrolls, shows a circle or is in focus mode;
        // otherwise View's own touch and click handling decides.
        if (!this.haveScroll && !this.showCircle && !focusEnabled) {

            return super.onTouchEvent(motionEvent);
        }

        // 回傳ture表示事件有被處理，不繼續傳遞
        return true;
    }

    /**
     * 捏合觸摸
     *
     * @param motionEvent 觸摸事件
     * @return true=消化事件，false=不消化事件
     */
    private boolean handlePinchZoom(MotionEvent motionEvent) {

        // Without data every event counts as consumed, which stops all further handling in
        // onTouchEvent until itemData is set.
        if (this.itemData == null) {

            return true;
        }

        // 判斷是否有兩指（多點觸控）觸摸
        if (motionEvent.getPointerCount() >= 2) {

            // 取得兩指的 x、y 座標差
            float dx = motionEvent.getX(0) - motionEvent.getX(1);
            float dy = motionEvent.getY(0) - motionEvent.getY(1);
            // 計算兩指之間的距離（歐幾里得距離）
            float distance = (float) Math.sqrt(dx * dx + dy * dy);

            // 若是第一次捏合動作，記錄起始距離
            if (pinchStartDistance == 0F) {
                // The start distance is stored here and moves to the current distance after each
                // step, so every further 10px scales by one more step of 1.05. offsetX is
                // scaled by the same factor so the bar at the left edge stays put. Limits are
                // checked before the step, so zoomUnit can overshoot: 99 * 1.05 = 103.95 past the
                // 100 maximum.
                pinchStartDistance = distance;
            } else {

                // 計算兩次捏合手勢的距離變化
                float deltaDistance = pinchStartDistance - distance;

                // 向內捏合，距離變短，判斷是否需要縮小
                if (deltaDistance > 10F) {

                    // zoom 縮放比例
                    if (zoomUnit > minZoomUnit) {
                        // 調整縮放比例
                        zoomUnit = zoomUnit / 1.05f;
                        // 同步調整視圖位移，使縮放與內容同步
                        offsetX = offsetX / 1.05f;

                        // 縮放後重新計算圖表資料
                        this.recalculate();
                    }
                    // The start distance moves even when a zoom limit blocked the step, so holding
                    // past a limit does not build up a pending step.
                    pinchStartDistance = distance;
                }

                // 向外捏合，距離變長，判斷是否需要放大
                if (deltaDistance < -10F) {

                    // zoom 縮放比例
                    if (zoomUnit < maxZoomUnit) {
                        // 調整縮放比例
                        zoomUnit = zoomUnit * 1.05f;
                        // 同步調整視圖位移，使縮放與內容同步
                        offsetX = offsetX * 1.05f;

                        // 縮放後重新計算圖表資料
                        this.recalculate();
                    }
                    // Example: start distance 200 and fingers now 212 apart give a delta of -12,
                    // so zoomUnit 40 becomes 42, offsetX -300 becomes -315, and the start distance
                    // becomes 212.
                    pinchStartDistance = distance;
                }
            }
        } else {

            // 捏合事件不消耗，讓其他事件正常處理
            return false;
        }

        // 捏合事件有被消化到
        return true;
    }

    /**
     * K線圖
     *
     * @param canvas 畫布工具
     */
    public abstract void drawContent(Canvas canvas);

    /**
     * 焦點-數據內容
     */
    private void drawFocusInfo(Canvas canvas, final ArrayList<Float> fold, ArrayList<String> label, ItemOwlData item) {

        // fold needs at least x and y; label needs entries up to iTitleIndex + 4 for the five info
        // rows.
        if ((fold == null) || (fold.size() < 2)) {

            return;
        }

        // Reapplies the base text size to the shared textPaint before it is used for measuring and
        // drawing.
        textPaint.setTextSize(DrawUtil.dpToPx(context, textSizeDp));

        String value1 = String.valueOf(item.getClose(label));// 現價資料

        String value2 = item.getDate(label);  // hhmm

        // 分時
        try {

            // Short values are read as hhmm: "0930" becomes 930 and then 9點30分, and minutes are
            // not zero-padded, so "0905" gives 9點5分. Non-numeric text throws, is logged, and
            // value2 keeps the raw string.
            if (value2.length() <= 4) {

                int lt = Integer.valueOf(value2);
                int ltHour = lt / 100;
                int ltMinute = lt % 100;

                value2 = ltHour + "點" + ltMinute + "分";
            }
            // 日線
            else if (value2.length() == 8) {

                // An 8-character value is split 4/2/2 with 年, 月 and 日 inserted; other lengths are
                // left unchanged.
                value2 = value2.substring(0, 4) + "年" + value2.substring(4, 6) + "月" + value2.substring(6, 8) + "日";
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        // The raw date text is used here, unlike value2; only its height, sizes[1], is used, to
        // size the price label box.
        String value3 = String.valueOf(item.getDate(label));

        // 計算 時間標籤文字 寬高[0]=寬,[1]=高
        int[] sizes = DrawUtil.measureText(context, value3, textSizeDp);

        // 計算日期看板文字寬高，前後各加一字元作為留白
        int[] sizes2 = DrawUtil.measureText(context, ("0" + value2 + "0"), textSizeDp);

        int lineWidth = DrawUtil.dpToPx(context, 1.0f); //畫線線寬

        // 日期看板x座標 = 焦點x - 看板寬度的一半 => 置中
        float zxco = fold.get(0) - (sizes2[0] / 2F);

        // 判斷若左邊不夠，就補到左邊界
        if (zxco < this.leftBound) {

            // Example: focus x 20, label width 80 and leftBound 10: 20 - 40 = -20 is below 10, so
            // the label starts at 10.
            zxco = this.leftBound;
            // 如果超出右邊界
        } else if ((zxco + sizes2[0]) > this.rightBound) {

            // 靠右邊界對齊
            zxco = this.rightBound - sizes2[0];
        }

        // This field flag is separate from the drawCrossLine method below, which is gated by
        // showCircle or focusEnabled instead.
        if (this.drawCrossLine) {

            // 畫橫向十字線
            canvas.drawLine(this.leftBound, fold.get(1), rightBound, fold.get(1), whiteFillPaint);
        }
        // The price box spans priceLineLeft to priceLineRight, with its bottom one line width
        // below the focus y, and the text baseline sits on the focus y.
        if (this.drawPriceLabel) {

            // 畫框
            canvas.drawRect(
                    this.priceLineLeft,
                    (fold.get(1) - sizes[1]) - lineWidth,
                    priceLineRight,
                    fold.get(1) + lineWidth,
                    focusFillPaint);

            // 畫出現價，y=對齊在線上
            canvas.drawText(
                    value1,
                    this.priceLineLeft,
                    fold.get(1),
                    textPaint);
        }
        // The date box uses the padded width measured from "0" + value2 + "0", and the text is
        // drawn from its left edge with two leading spaces.
        if (this.drawDateLabel) {

            // 畫日期看板
            canvas.drawRect(
                    zxco,
                    (this.dateLabelY - sizes2[1]) - lineWidth,
                    zxco + sizes2[0],
                    dateLabelY + lineWidth,
                    focusFillPaint);

            // 日期文字前留兩個空格
            canvas.drawText("  " + value2, zxco, this.dateLabelY, textPaint);
        }

        // 訊息框
        String[] infos = new String[]{
                "開：",
                "高：",
                "低：",
                "收：",
                "量：",};

        // 資訊框內距
        int insets = DrawUtil.dpToPx(context, 10.0f);

        // infoBox框架 起始點
        int iSrcLeft = 0;
        int iSrcTop;
        int iSrcRight = iSrcLeft;

        // 確認title的為第幾個
        int iTitleIndex;
        // The column of the first info value comes from getIndex and falls back to 3 if that
        // throws; it is then forced to 2 whenever value2 lacks 年, which also covers text left
        // unconverted.
        try {

            iTitleIndex = item.getIndex("開盤價");
        } catch (Exception e) {

            e.printStackTrace();
            iTitleIndex = 3;
        }
        // 若此文字中沒有年者（分時資料），將標頭移到 index=2
        if (!value2.contains("年")) {

            iTitleIndex = 2;
        }

        // 計算框文字的寬高[0]=寬,[1]=高
        int[] xy = DrawUtil.measureText(context, "問號問號問號", (textSizeDp + 2));

        // infoBox.width + 框框的內縮dp(左右加起來)
        xy[0] = xy[0] + 2 * insets;
        // 每行高度加上半個內距
        xy[1] = xy[1] + insets / 2;

        // Width is the width of the fixed sample text plus an inset on each side; height is five
        // rows, each one text height plus half an inset.
        int[] infoBoxSize = new int[]{xy[0], (xy[1] * infos.length)};

        // 焦點在右半部時，資訊框畫在左下角；否則畫在右下角
        float h = fold.get(0).floatValue();

        // Example: priceLineLeft 600 and focus x 400 > 300 place the box 5dp from the left edge;
        // focus x 200 puts its right edge 5dp left of priceLineLeft. In both cases its bottom ends
        // 5dp above drawHeight.
        if (h > this.priceLineLeft / 2) {

            // 距左邊5dp
            iSrcLeft = DrawUtil.dpToPx(context, 5.0f);
            // infoBox的框區域高度 - 5dp bottom
            iSrcTop = (int) (this.drawHeight - infoBoxSize[1]) - DrawUtil.dpToPx(context, 5.0f);
        } else {

            // x坐標 - 看板框.w - 5dp起點
            iSrcLeft = (int) this.priceLineLeft - xy[0] - DrawUtil.dpToPx(context, 5.0f);
            // 位置同上
            iSrcTop = (int) (this.drawHeight - infoBoxSize[1]) - DrawUtil.dpToPx(context, 5.0f);
        }

        // 資訊框右緣
        iSrcRight = iSrcLeft + xy[0];

        // 文字起始點 = 框開始 + 內距
        int[] txtPos = new int[]{iSrcLeft + insets, iSrcTop + insets};

        // Background and border share one rectangle, extending half an inset above iSrcTop; row
        // z's baseline is iSrcTop + insets + z times the row height.
        if (this.drawInfoBox) {

            // 畫出背景框
            canvas.drawRect(iSrcLeft, iSrcTop - (insets / 2), iSrcRight, iSrcTop + infoBoxSize[1], darkBoxPaint);
            // 畫出邊框
            canvas.drawRect(iSrcLeft, iSrcTop - (insets / 2), iSrcRight, iSrcTop + infoBoxSize[1], strokePaint);

            // 逐行繪製 開/高/低/收/量
            for (int z = 0; z < infos.length; z++) {

                // Row z shows label entry iTitleIndex + z, so the five rows read the label list in
                // the order open, high, low, close, volume from that index.
                canvas.drawText(infos[z] + label.get(z + iTitleIndex), txtPos[0], txtPos[1] + (xy[1] * z), legendTextPaint);
            }
        }
    }

    /**
     * 重繪
     */
    @Override
    public void postInvalidate() {

        // Forwards to View.postInvalidate, which may be called from any thread.
        super.postInvalidate();
    }

    /**
     * 重置狀態
     */
    public void resetState() {

        // Returns the range and price fields to their starting values and drops itemData; unlike
        // clearItemData, it requests no redraw.
        this.rangeStart = 0F;
        this.rangeEnd = 0F;
        this.maxPrice = Float.MIN_VALUE;
        this.minPrice = Float.MAX_VALUE;
        this.highLimit = 0F;
        this.lowLimit = 0F;
        this.itemData = null;
    }

    public void setItemOwlData(ItemOwlData item) {

        this.itemData = item;
    }

    public void setMACDData(ItemOwlData macdData) {

        this.macdData = macdData;
    }

    /**
     * 清除資料
     */
    public void clearItemData() {

        // With itemData null, handlePinchZoom consumes every touch until new data is set.
        this.itemData = null;
        postInvalidate();
    }

    public void setVisibilityRange(float offsetX) {

        this.offsetX = offsetX;

        // Example: visibleCount 30, zoomUnit 15 and offsetX -600 give -(-600 + 450) / 15 + 0.1 =
        // 10.1, which truncates to 10, minus 1 = 9, so the range is 9 to 39. With offsetX 0 the
        // result is -30, which is clamped to 0.
        this.startIndex = (int) (-(offsetX + (this.visibleCount * this.zoomUnit)) / zoomUnit + 0.1) - 1;

        if (this.startIndex < 0) {

            this.startIndex = 0;
        }

        // 起始+一個畫面長度
        this.endIndex = this.startIndex + this.visibleCount;
    }

    public void setPriceRange(float close, float high, float low, boolean dataChanged) {

        // highLimit and lowLimit change only when both high and low are non-zero, so passing 0 for
        // either keeps the previous limits.
        rangeStart = close;
        rangeEnd = close;
        this.dataChanged = dataChanged;
        if (high != 0.0F && low != 0.0F) {
            highLimit = high;
            lowLimit = low;
        }

        postInvalidate();
    }


    public void setCycleRun(boolean cycleRun) {

        // Setting this to true restarts the loop if it has stopped, while the view is attached.
        this.cycleRun = cycleRun;
        // With no window token the view is detached, and onAttachedToWindow starts the loop later
        // instead.
        if (cycleRun && getWindowToken() != null) {
            cycleHandler.removeCallbacks(cycleRunnable);
            cycleHandler.postDelayed(cycleRunnable, 500);
        }
    }

    public void setHaveScroll(boolean haveScroll) {

        this.haveScroll = haveScroll;
    }

    public void setOnDoubleClickListener(OnDoubleClickListener doubleClickListener) {

        this.doubleClickListener = doubleClickListener;
    }

    public void setOnFocusDataListener(OnFocusDataListener listener) {

        this.focusDataListener = listener;
    }

    public void setPriceMode(int priceMode) {
        this.priceMode = priceMode;
    }


    public void setScrollView(ScrollView scrollView) {

        this.scrollView = scrollView;
    }

    /**
     * 設定繪製一圓圈
     */
    public void setShowCircle(boolean showCircle) {

        this.showCircle = showCircle;
    }

    /**
     * 設定焦點啟用
     *
     * @param focusEnabled  焦點狀態
     * @param focusListener 焦點資料介面回功能
     */
    public void setFocusEnabled(boolean focusEnabled, OnFocusDataListener focusListener) {

        // 若啟用，不是FALSE
        if (focusEnabled) {

            // 綁定雙擊事件(若單點則不觸發)
            this.setOnDoubleClickListener(new OnDoubleClickListener() {

                // 執行雙擊後
                @Override
                public void onDouble() {

                    // 反轉焦點模式
                    GraphBase.this.focusEnabled = !GraphBase.this.focusEnabled;
                }
            });

            // 使用內部處理OnFocusDataListener
            this.focusDataListener = new OnFocusDataListener() {
                // The wrapper calls the caller's listener first and then drawFocusInfo, so this
                // view's crosshair labels and info box are painted over whatever the caller draws.
                @Override
                public void onFocusData(Canvas canvas, ArrayList<Float> fold, ArrayList<String> tline, ItemOwlData item) {

                    // 如果焦點回覆工具存在，使用他
                    if (focusListener != null) {

                        focusListener.onFocusData(canvas, fold, tline, item);
                    }
                    // 繪製焦點資訊
                    drawFocusInfo(canvas, fold, tline, item);
                }
            };
        } else {

            // Disabling removes both listeners but leaves focusEnabled as it is; enabling never
            // sets focusEnabled itself either, and only the installed double tap toggles it.
            setOnDoubleClickListener(null);
            this.focusDataListener = null;
        }
    }

    public void setOnTouchEventListener(OnTouchEventListener touchEventListener) {
        this.touchEventListener = touchEventListener;
    }


    public void setTouchX(float touchX) {

        // Each call logs under the tag KF; x is stored and a redraw requested only while
        // showCircle or focusEnabled is set.
        Log.d("KF", "setTouchX: " + touchX);
        if (this.showCircle || this.focusEnabled) {

            this.touchX = touchX;
            this.postInvalidate();
        }
    }

    public void setTouchY(float touchY) {

        // Unlike setTouchX, y is stored and a redraw requested on every call.
        Log.d("KF", "setTouchY: " + touchY);
        // 縱向座標
        this.touchY = touchY;
        this.postInvalidate();

    }

    /**
     * 繪製十字線
     *
     * @param canvas 畫布
     * @param x1     起點 x
     * @param x2     終點 x
     * @param y1     起點 y
     * @param y2     終點 y
     */
    public void drawCrossLine(Canvas canvas, float x1, float x2, float y1, float y2) {

        // 如果有觸控狀態、或已設為可觸控則畫線
        if (this.showCircle || this.focusEnabled) {

            // The parameters arrive in x1, x2, y1, y2 order and are reordered here into drawLine's
            // x1, y1, x2, y2.
            canvas.drawLine(x1, y1, x2, y2, whiteFillPaint);
        }
    }

}
