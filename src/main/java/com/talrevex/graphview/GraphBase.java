/*
 * Abstract chart view that keeps shared drawing state and turns touches into zoom, pan, double-tap
 * and focus-line changes, while subclasses draw through trendDraw and re-layout through
 * updateDate. onTouchEvent first moves the focus line. It then lets getGestures treat two-finger
 * pinches as zoom, which scales minuteSpace and translateX together in 5% steps. One-finger drags
 * shift translateX between maxX and 0 when haveScroll is set. onDraw calls trendDraw once
 * startPrice is non-zero or scrolling is on. A handler loop posts a redraw every 500 ms while
 * mbloop is true, and setVisibilityRange turns translateX into the index window
 * rangeStart..rangeEnd.
 */
package com.talrevex.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.talrevex.capitalorder.object.fifth.tools.OnDoubleClickListener;
import com.talrevex.graphview.utils.DrawUtil;

import java.util.ArrayList;
import java.util.Map;

public abstract class GraphBase extends View {
    /**
     * Callback for the focused point's values; it is only stored here, in focusListener, for
     * subclasses to call.
     */
    public interface OnFocusDataListener {
        void onFocusData(ArrayList<String> array);
    }
    private OnTouchEventListener touchListener;
    private OnDoubleClickListener doubleListener;
    protected OnFocusDataListener focusListener;
    public Context mContext;
    public ItemOwlData fifthData;
    public ItemOwlData halfData;
    public ItemOwlData hourData;
    public ItemOwlData tenData;
    /**
     * Lower bound for translateX on left drags, while right drags stop at 0, so a pan keeps the
     * offset in maxX..0 when maxX is not positive.
     */
    public float maxX;

    public float leftRightMarge;
    public float topBottonMarge;
    /**
     * View size minus the 0.001 margins, recomputed in each onMeasure.
     */
    public float realViewX;
    public float realViewY;
    private ScrollView mScrollView;
    public int viewX, viewY;
    public int defaltMinuteSpace = 15;
    /**
     * Starts at defaltMinuteSpace dp converted to pixels. A pinch step runs only while the value
     * is still above minW or below maxW, so it can end up to 5% past either bound.
     */
    public float minuteSpace;//一根線占的空間/一分鐘
    public int showItemCount = 30; // 最少顯示幾個
    public float fifthMinute = 270.0f;

    public float kColumnW; // 每根線的寬度
    public boolean isClear = false;// 是否被消除了
    public boolean mbloop = false;
    public boolean haveScroll = false; // 是否滾動
    public boolean isInit = false;
    public boolean showPower = false; // 是否顯示即時電池
    public boolean showCross = false; // 是否顯示長按十字線
    public boolean zoomEnabled = true; // 是否可縮放
    public float regMoveX;
    /**
     * Zero means no pinch is in progress. While it is non-zero, ACTION_DOWN and ACTION_MOVE skip
     * panning, and ACTION_UP sets it back to zero.
     */
    public float valueReg; //縮放拖曳,記憶前次
    public boolean isSingleTickAmount = true; //即時成交量,是否每次單一
    public Float jumpVisibility = Float.NaN;
    public int isToRight = -1; // 1 向右, 0 向左, -1 未判定
    public ItemOwlData itemData;
    public ItemOwlData itemMACD;

    /**
     * Pixel bounds for minuteSpace during pinch zoom; setMaxMinW replaces them.
     */
    public float maxW = 100, minW = 7;// 最大線寬度,與最小設定 -- 先給定預設值
    public float startPrice; //開始的時候價
    public float hightPrice = Float.MIN_VALUE; //個股的最高價
    public float lowPrice = Float.MAX_VALUE; //個股的最低價
    public float maxPrice; // 最大
    public float minPrice; // 最小

    public Paint paintTablebg; // 背景
    public Paint paintTableText,paintTableFrame; // table 中間文字
    public Paint paintTextNil; // 無資料的標題
    public Paint paintBlack;
    public Paint paintFocusLine, paintFocusBg, paintFocusText,paintFocusLine2;// focus的線,文字,文字背景
    protected Map<Float, Integer> tickAmountData; // 以bc為代表的, 存放堆疊的成交量
    protected Map<Float, Integer> tickAmountData2; // 以bs為代表的, 存放堆疊的成交量
    protected Map<Float, Integer> tickAmountDataSum; // 存放堆疊的成交量總和

    public boolean isBullBearRefPx = false;
    public boolean isConnected = false;
    public int StateType = 5;
    /**
     * Values for priceMode; this class only stores the mode, and subclasses read it.
     */
    public static final int ByPriceForLevel5 = 0;
    public static final int ByMaxMinForLevel = 1;

    /**
     * Item index window written by setVisibilityRange; rangeEnd is always rangeStart +
     * showItemCount.
     */
    protected int rangeStart, rangeEnd;
    protected int textSize = 10;
    /**
     * Both handlers are bound to the Looper of the thread that builds the view: handler times the
     * double-tap window, cycleHandler drives the redraw loop.
     */
    private Handler handler= new Handler();
    private Handler cycleHandler= new Handler();
    public int priceMode = ByPriceForLevel5;


    /**
     * While the crosshair is shown, the parent is told not to intercept from DOWN through MOVE, so
     * a scrolling container cannot take the drag that moves the focus line. CANCEL and UP hand
     * interception back.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (showCross) {
            switch (ev.getAction()) {
            case android.view.MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case android.view.MotionEvent.ACTION_MOVE:
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case android.view.MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case android.view.MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
    /**
     * Returns true when the event is consumed as a pinch. With no itemData it also returns true,
     * which swallows every touch before the listener and pan code run. False lets onTouchEvent
     * continue.
     */
    private boolean getGestures(MotionEvent event) {
        if (itemData == null) {
            return true;
        }

        // Returns false so the event still reaches the single-touch handling when zoom is off.
        if(showPower || !zoomEnabled) {
            return false;
        }

        if (event.getPointerCount() >= 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            float value = (float) Math.sqrt(x * x + y * y);// 计算两点的距离
            // The first two-finger event only records the baseline distance. After each 5% step
            // the baseline moves to the current distance, so the next step needs another 10px.
            if(valueReg == 0){
                valueReg = value;
            }
            else {
                // Example: baseline 200px and fingers now 188px apart gives 12 > 10. minuteSpace
                // 30 becomes about 28.57 and translateX is divided by the same 1.05, so
                // translateX/minuteSpace, the scroll position counted in items, stays the same.
                if ((valueReg - value) > 10f) { // 縮放
                    if (minuteSpace > minW) {
                        minuteSpace = minuteSpace / 1.05f;
                        translateX = translateX / 1.05f;
                        updateDate();
                    }
                    // The baseline moves even when the minW check skipped the step, so fingers
                    // held still do not fire again.
                    valueReg = value;
                }
                if ((valueReg - value) < -10f) { // 放大
                    if (minuteSpace < maxW) {
                        minuteSpace = minuteSpace * 1.05f;
                        translateX = translateX * 1.05f;
                        updateDate();
                    }
                    valueReg = value;
                }
            }
            // Any event with two or more pointers is consumed here, even when the distance changed
            // by 10px or less.
            return true;
        }
        return false;
    }
    public GraphBase(Context context) {
        super(context);
        init(context);
    }

    public GraphBase(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    /**
     * Builds the focus and empty-state paints once, using the textSize in effect at construction,
     * so a later setTextSize rebuilds only the table paints.
     */
    private void init(Context context) {
        mContext = context;

        setFocusable(true);
        setKeepScreenOn(true);
        minuteSpace = DrawUtil.dpToPx(mContext,defaltMinuteSpace);

        // This posts one redraw after 500 ms. It repeats only if mbloop is true when it runs;
        // setCycleRun(true) restarts a stopped loop while the view is attached.
        cycleHandler.postDelayed(cycleRun, 500);
        paintFocusLine = new Paint();
        paintFocusLine.setAntiAlias(true);
        paintFocusLine.setStrokeWidth(DrawUtil.dpToPx(mContext,2));
        paintFocusLine.setTextSize(DrawUtil.dpToPx(mContext,10));
        paintFocusLine.setColor(ContextCompat.getColor(mContext, R.color.focus_line)); //灰色

        paintFocusBg = new Paint();
        paintFocusBg.setAntiAlias(true);
        paintFocusBg.setColor(ContextCompat.getColor(mContext, R.color.focus_line));//灰色

        paintFocusText = new Paint();
        paintFocusText.setAntiAlias(true);
        paintFocusText.setStrokeWidth(DrawUtil.dpToPx(mContext,2));
        paintFocusText.setTextSize(DrawUtil.dpToPx(mContext,textSize));
        paintFocusText.setColor(Color.WHITE);  //白色

        paintFocusLine2 = new Paint();
        paintFocusLine2.setAntiAlias(true);
        paintFocusLine2.setDither(true);
        paintFocusLine2.setStyle(Paint.Style.FILL);
        paintFocusLine2.setColor(Color.WHITE);
        paintFocusLine2.setStrokeWidth(3);

        paintBlack = new Paint();
        paintBlack.setAntiAlias(true);
        paintBlack.setDither(true);
        paintBlack.setStyle(Paint.Style.FILL);
        paintBlack.setColor(Color.BLACK);
        paintBlack.setStrokeWidth(3);

        paintTextNil = new Paint();
        paintTextNil.setAntiAlias(true);
        paintTextNil.setStrokeWidth(DrawUtil.dpToPx(mContext,1));
        paintTextNil.setTextSize(DrawUtil.dpToPx(mContext,textSize));
        paintTextNil.setTextAlign(Paint.Align.CENTER);
        paintTextNil.setColor(Color.WHITE);  //白色

        initTablePaint();
    }
    /**
     * Rebuilds the table paints from the current textSize; the table text is drawn two units
     * larger than textSize.
     */
    private void initTablePaint() {
        paintTablebg = new Paint();
        paintTablebg.setAntiAlias(true);
        paintTablebg.setColor(Color.parseColor("#DD202020")); //灰色

        paintTableFrame = new Paint();
        paintTableFrame.setAntiAlias(true);
        paintTableFrame.setStrokeWidth(DrawUtil.dpToPx(mContext,1));
        paintTableFrame.setColor(Color.WHITE); //白色
        paintTableFrame.setStyle(Paint.Style.STROKE); //-- 不填满

        paintTableText = new Paint();
        paintTableText.setAntiAlias(true);
        paintTableText.setStrokeWidth(DrawUtil.dpToPx(mContext,2));
        paintTableText.setTextSize(DrawUtil.dpToPx(mContext,textSize+2));
        paintTableText.setColor(Color.WHITE);  //白色
    }
    /**
     * Called from onDraw once a start price is set or scrolling is on; updateDate is called after
     * each pinch step so the subclass can re-layout from the new minuteSpace and translateX.
     */
    public abstract void trendDraw(Canvas canvas);
    public abstract void updateDate();

    private Runnable cycleRun = new Runnable() {

        @Override
        public void run() {
            postInvalidate();
            if (mbloop) {
                cycleHandler.postDelayed(cycleRun, 500);
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first leaves exactly one pending cycleRun, since init already posted one before
        // attachment.
        cycleHandler.removeCallbacks(cycleRun);
        cycleHandler.postDelayed(cycleRun, 500);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop so no redraw is posted for a detached view.
        cycleHandler.removeCallbacks(cycleRun);
        super.onDetachedFromWindow();
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Caches the measured size through DrawUtil; with 0.001 margins realViewX and realViewY
        // are almost the full view size.
        viewX = DrawUtil.measureWidth(widthMeasureSpec);
        viewY = DrawUtil.measureHeight(heightMeasureSpec);
        topBottonMarge = 0.001f;
        leftRightMarge = 0.001f;
        realViewX = viewX - leftRightMarge;
        realViewY = viewY - topBottonMarge;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until setOpenPrice supplies a non-zero start price, unless scrolling is
        // on; setReset puts the view back into this state.
        if ((startPrice == 0) && (!haveScroll)) {
            return;
        }
        trendDraw(canvas);
    }

    public float translateX;

    /**
     * Example with showItemCount 30 and minuteSpace 30: translateX -1800 gives (-1800+900)*-1/30 =
     * 30, +0.1 truncates to 30, and -1 gives rangeStart 29 and rangeEnd 59. With translateX -900
     * the result is -1, which is clamped to 0. The 0.1 keeps a quotient that float rounding leaves
     * just under a whole number from truncating one too low.
     */
    public void setVisibilityRange(float translateX) {
        this.translateX = translateX;
        rangeStart = (int) (((this.translateX + showItemCount * minuteSpace) * -1.0f / minuteSpace) + 0.1) - 1;
        if (rangeStart < 0) {
            rangeStart = 0;
        }
        rangeEnd = rangeStart + showItemCount;
    }

    /**
     * Counts ACTION_DOWNs within the 250 ms window; clickRunnable sets it back to 0 when no second
     * tap comes.
     */
    private int doubleClick = 0;
    private Runnable clickRunnable = new Runnable() {
        @Override
        public void run() {
            doubleClick = 0;
        }
    };

    public void setOnTouchEventListener(OnTouchEventListener listener){
        this.touchListener = listener;
    }

    public void setOnDoubleClickListener(OnDoubleClickListener listener){
        this.doubleListener = listener;
    }

    public void setOnFocusDataListener(OnFocusDataListener listener){
        this.focusListener = listener;
    }


    public void setMaxMinW(float _maxw, float _minw) {
        maxW = _maxw;
        minW = _minw;
    }
    public void setIsConnected(boolean connect){
        this.isConnected = connect;
    }

    public void setHaveScroll(boolean haveScroll) {
        this.haveScroll = haveScroll;
    }


    public void setShowPower(boolean showPower) {
        this.showPower = showPower;
    }

    /**
     * False lets the loop stop after its next run. True restarts it at once only while attached
     * (window token non-null); otherwise onAttachedToWindow starts it.
     */
    public void setCycleRun(boolean boo) {
        mbloop = boo;
        if (boo && getWindowToken() != null) {
            cycleHandler.removeCallbacks(cycleRun);
            cycleHandler.postDelayed(cycleRun, 500);
        }
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        initTablePaint();
    }
    /**
     * Clearing isClear undoes an earlier clearDraw, so the view shows the new data.
     */
    public void setItemOwlData(ItemOwlData data) {
        isClear = false;
        itemData = data;
    }
    public void setMACDData(ItemOwlData macd) {
        itemMACD = macd;
    }

    /**
     * With startPrice at 0, onDraw skips drawing unless haveScroll is set, and the next
     * setOpenPrice with any non-zero price is accepted.
     */
    public void setReset() {
        startPrice = 0;
        hightPrice = 0;
        lowPrice = 0;
        itemData = null;
    }
    public void setOpenPrice(float price, float maxP, float minP,boolean isBullBearRefPx) {
        // A repeated price is ignored entirely, so new maxP/minP values and the bull-bear flag are
        // dropped and no redraw is posted.
        if (startPrice == price) {
            return;
        }

        startPrice = price;
        this.isBullBearRefPx = isBullBearRefPx;

        maxPrice = maxP;
        minPrice = minP;
        postInvalidate();
    }

    public void clearDraw() {
        isClear = true;
        itemData = null;
        postInvalidate();
    }
    public void setPriceMode(int mode){
        this.priceMode = mode;
    }

    /**
     * Fills the whole view black and writes the placeholder text; paintTextNil is center-aligned,
     * so x is the text's midpoint and y is its baseline.
     */
    public void setDrawEmpty(Canvas canvas) {
        Rect rect = new Rect(0, 0, viewX, viewY);
        canvas.drawRect(rect, paintBlack);
        canvas.drawText("無資料", viewX / 2, viewY / 2, paintTextNil);
    }
    /**
     * With the battery overlay and crosshair both on, both lines are drawn at the same x and the
     * white one ends on top.
     */
    public void setDrawFocusLine(Canvas canvas, float x, float y1, float y2) {
        if (showPower)
            canvas.drawLine(x, y1, x, y2, paintFocusLine);

        if(showCross)
            canvas.drawLine(x, y1, x, y2, paintFocusLine2);
    }

    /**
     * The focus line moves before any other step, so it follows the finger even during a pinch. A
     * consumed pinch returns before the listener and the single-touch cases, and every other event
     * reaches touchListener with (true, -1).
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        setTouchX(event.getX());
        if (getGestures(event)) { //--縮放事件
            return true;
        }

        if (touchListener != null) {
            touchListener.onEvent(true,-1, event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL: {
                break;
            }
            case MotionEvent.ACTION_DOWN: { //--移動事件
                // A DOWN while a pinch baseline is still set is not taken as a pan start or a tap.
                if (valueReg != 0) break;
                if(haveScroll) {
                    regMoveX = event.getX();
                    if (mScrollView != null) {
                        mScrollView.requestDisallowInterceptTouchEvent(true);
                    }
                }
                // The first DOWN posts clickRunnable to reset the count after 250 ms; a second
                // DOWN before then cancels it and fires onDouble.
                if (doubleListener != null) {
                    doubleClick++;
                    if (doubleClick >= 2) {
                        handler.removeCallbacks(clickRunnable);
                        doubleClick = 0;
                        doubleListener.onDouble();
                    } else {
                        //超過250毫秒都沒有第二點,事件清空
                        handler.postDelayed(clickRunnable, 250);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!haveScroll) break;
                if (valueReg != 0) break;
                if (showCross) break;

                // Moves of 10px or less change nothing, and regMoveX stays put, so small moves add
                // up until they pass the threshold. Example: regMoveX 100 and x 85 give moveX -15
                // and isToRight 0, so translateX drops by 15 and is raised back to maxX if it went
                // below it.
                if (Math.abs(event.getX()-regMoveX) > 10.0f) {
                    float moveX = event.getX() - regMoveX;
                    if(moveX > 10.0f) {
                        isToRight = 1;
                    }
                    else if(moveX < -10.0f) {
                        isToRight = 0;
                    }
                    else {
                        isToRight = -1;
                    }

                    if (isToRight != -1) { //滑動大於10個像素才做
                        translateX += event.getX() - regMoveX;
                        regMoveX = event.getX();

                        if( isToRight  == 0) {
                            if(translateX < maxX) {
                                translateX = maxX;
                            }
                        }
                        if( isToRight  == 1) {
                            if(translateX > 0) {
                                translateX = 0;
                            }
                        }
                    }
                }
                // A redraw is posted on every MOVE that gets this far, including moves under the
                // threshold.
                postInvalidate();
                break;
            }
            case MotionEvent.ACTION_UP: { //--放開事件
                // UP after a pinch only clears the baseline; otherwise it ends the pan and gives
                // the ScrollView its interception back.
                if(valueReg != 0) {
                    valueReg = 0; //--兩指事件
                }
                else {
                    if (haveScroll) {
                        isToRight = -1;
                        if (mScrollView != null) {
                            mScrollView.requestDisallowInterceptTouchEvent(false);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }

        // Returning true keeps MOVE and UP events coming to this view while scrolling, the battery
        // overlay or the crosshair is active; otherwise View's default handling decides.
        if (haveScroll || showPower || showCross) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The focus line follows the finger only while the battery overlay or the crosshair is on.
     */
    public void setTouchX(float x) {
        if (showPower || showCross) {
            focusLineX = x;
            postInvalidate();
        }
    }
    /**
     * At -5 the focus line sits left of the view's edge; turning the crosshair off puts it back
     * here.
     */
    public float focusLineX = -5;

    /**
     * Given a ScrollView, a one-finger pan stops it from intercepting between DOWN and UP.
     */
    public void setScrollView(ScrollView mScrollView) {
        this.mScrollView = mScrollView;
    }

    /**
     * True installs a double-tap listener that toggles the crosshair; false removes any double-tap
     * listener.
     */
    public void setCrossDoubleClickListener(boolean show) {
        if (show) {
            setOnDoubleClickListener(new OnDoubleClickListener() {
                @Override
                public void onDouble() {
                    showCross = !showCross;

                    if (!showCross) {
                        focusLineX = -5;
                    }
                }
            });
        } else {
            setOnDoubleClickListener(null);
        }
    }
}
