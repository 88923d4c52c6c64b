/*
 * Draws a price trend chart on top of BgHandler, whose layout and touch fields (gridYs, leftBound,
 * rightBound, zoomUnit, itemData, touchX, longPressed and others) it reads and writes directly.
 * Each frame, drawContent picks the grid level count and calls updatePriceScale, and then
 * setDrawPrice layers the volume-at-price rows, the rise and fall fills, the coloured price line
 * with per-row volume bars, the blinking last point, the arrows, the info boxes and the
 * expected-value line. A price maps to y as gridYs.get(0) - (price - minPrice) * 100 * priceScale.
 * A time maps to x either by minutes, where a four-digit label "0930" gives 9*60+30-540 = 30
 * slots, or by row index when labels are longer or the chart scrolls. The setters store rows,
 * volume maps, ball lines, bubbles or expected values and request a redraw, while updateLayout
 * sizes zoomUnit and the scroll offsets from measure, global layout, recalculate and the data
 * setters.
 */
package com.talrevex.graphview.kf.trend;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.content.ContextCompat;

import com.talrevex.graphview.ItemBallData;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.MaxMinReg;
import com.talrevex.graphview.R;
import com.talrevex.graphview.utils.DrawUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chart keeps all drawing state in fields, so the draw helpers below share results through
 * them instead of through return values, and their call order in setDrawPrice matters.
 */
public class TrendView extends BgHandler {

    private Paint risePaint;
    private Paint riseLinePaint;
    private Paint fallenFillPaint;
    private Paint fallenLinePaint;
    private Paint referenceLinePaint;
    private Paint lightPaint;
    private Paint trendLinePaint;
    private Paint yellowPaint;
    private Paint fallenPaint;
    private Paint quotePaint = new Paint();//報價tag paint
    private Paint circlePaint2 = new Paint();
    private Paint circlePaint1 = new Paint();
    private Paint circlePaint3 = new Paint();
    private Paint textPaint5 = new Paint();//標籤文字 paint
    private Paint tickPaintBrown;
    private Paint dashedWhitePaint;
    private Paint goldPaint;
    private Paint redPaint;
    private Paint tickPaint;
    private Paint tickPaintGrey;
    private Paint tickPaintPurple;
    private Paint infoBoxPaint;
    private Paint maxMinPaint;//最大最小
    private Paint exceptionLinePaint;
    private Paint bubbleDarkRedPaint = new Paint();
    private Paint bubbleRedPaint = new Paint();
    private Paint bubblePinkPaint = new Paint();
    private Paint bubbleDarkGreenPaint = new Paint();
    private Paint bubbleGreenPaint = new Paint();
    private Paint bubbleLightGreenPaint = new Paint();
    private List<BubbleData> bubbleList;
    /**
     * setDrawLight flips this on every frame it runs, so the light point appears on alternate
     * frames.
     */
    private boolean lightBlinkOn = true;
    /**
     * Carries the current line colour from row to row and from frame to frame. It is true while
     * the line is at or above rangeEnd, and setDrawLine switches it when a segment crosses that
     * level.
     */
    private boolean risingSegment = true;
    /**
     * Set from the last visible row in setDrawLine and read by setDrawLight, which runs after it
     * in the same frame.
     */
    private float lightX;//光點X
    private float lightY;//光點Y

    /**
     * Rebuilt at the start of every setDrawLine call, then read by setDrawMaxMin, which also
     * shifts its label coordinates in place.
     */
    private MaxMinReg maxMinRecord;
    private ItemOwlData expectedValueData;

    /**
     * Decides the layer type in initPaints4 and setCycleEnabled, and setDrawLight draws the glow
     * only when it is true.
     */
    private boolean softwareLayer = false;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private boolean inOutArrowEnabled = false;
    private boolean maxMinEnabled = false;
    public boolean bubblesEnabled = false;
    public boolean emptyStateEnabled = false;
    /** The live view: the last point blinks. */
    public boolean instantMode = true;
    public boolean drawTrendLine = true;
    private boolean seeEnabled = false;
    /** Set by the multi-day views; their second volume rows are drawn grey. */
    public boolean rugbyMode = false;

    /**
     * Sum of the volumes in the map used by the bounds view, computed in setVolumeMaps. It is the
     * divisor for the percentage in drawTradeInfoBox.
     */
    private int totalVolume = 0;
    /**
     * Lowest price key in that same map. drawTickRows falls back to this row when see mode has no
     * touched row.
     */
    private float minVolumePrice = Float.MAX_VALUE;
    /**
     * The value -1 means no arrow. Otherwise setDrawInOutArraw reads these as row indexes into
     * itemData.
     */
    int buyArrowIndex = -1;//買賣方 index
    int sellArrowIndex = -1;//買賣方 index

    /**
     * updateLayout(true) restores zoomUnit from this value, so a scrollable chart keeps its bar
     * width across layout passes.
     */
    private float savedBarWidth;//儲存片刻span寬
    /**
     * Pixels per 0.01 of price. It is set each frame by updatePriceScale before any price is
     * mapped to y.
     */
    private float priceScale;//價格轉Y的比例
    /**
     * The volume row picked in the first area, in the {price, volume, bar width, y} layout that
     * drawTickRows returns. drawTradeInfoBox shows it, and the second-area call compares its
     * price.
     */
    float[] selectedTickRow;

    /**
     * These initializers run after the superclass constructor returns, so context is already the
     * one passed to super. The gradient setters replace the colours for later frames.
     */
    private int riseGradientColor1 = ContextCompat.getColor(context, R.color.price_rise);
    private int riseGradientColor2 = ContextCompat.getColor(context, R.color.price_shader_color2);
    private int fallGradientColor1 = ContextCompat.getColor(context, R.color.price_shader_color2);
    private int fallGradientColor2 = ContextCompat.getColor(context, R.color.price_fallen);

    private Paint dashedRisePaint,dashedFallPaint;
    private Paint goldShaderPaint;
    private Paint controlShaderPaint;

    private int trendMode = 0; // 1: 漲跌漸層

    /**
     * On a scrollable chart, zoomUnit is the usable width divided by this value, so about 65 rows
     * fill the width.
     */
    private float zoomDivisor = 65.0f;//可捲動時的span數

    /**
     * Same {price, volume, width, y} layout as selectedTickRow. Each is set by a touch hit or by
     * the see-mode fallback in drawTickRows, and resetSelection clears them.
     */
    float[] primaryMaxTick = null;
    float[] secondaryMaxTick = null;
    /**
     * Eight values from one ball-line entry: {data1, data2, data3, data4, gold x, gold y, blow x,
     * blow y}. drawYAxisLabels chooses them and drawGridAndLabels prints the first four.
     */
    float[] latestBallData = null;//最新點位數據
    /**
     * Label y values, adjusted in drawYAxisLabels to stay clear of the lines near the right end.
     * drawGoldLineLabel and drawBlowLineLabel read them when a label is pinned to rightBound.
     */
    float goldLineY = 0f;//黃金線標籤Y
    float blowLineY = 0f;//吹哨線標籤Y

    public TrendView(Context context) {
        super(context);
        // initPaints4 also registers the global layout listener, so every instance has one from
        // construction on.
        initPaints4();
    }

    /*繪製控球線*/
    private void drawXLabels(Canvas canvas) {
        // Draws a dashed line across the grid at the price that findVolumeSupportPrice picks from
        // timeColorMap. It adds a label box at rightBound, centred about 11dp below the line, and
        // a price tag to the left of leftBound.
        float su = findVolumeSupportPrice(timeColorMap);

        // Uses the same price-to-y mapping as the price line, so the dashed line lines up with the
        // volume row for that price.
        float sp = gridYs.get(0) - (su - minPrice) * 100f * priceScale;
        canvas.drawLine(leftBound, sp, rightBound, sp, dashedWhitePaint);

        Rect bounds = new Rect();
        // textPaint5 is shared by every label, so each label sets its own colour before measuring
        // and drawing.
        textPaint5.setColor(Color.parseColor("#FF4A4A4A"));
        textPaint5.getTextBounds("控球線", 0, 3, bounds);
        int textHeight = bounds.height();
        float textwidth = textPaint5.measureText("控球線");
        // The box is sized from the measured text with 3 to 5dp of padding and is right-aligned to
        // rightBound. The text baseline sits half the text height below the label centre.
        canvas.drawRect(rightBound - textwidth - DrawUtil.dpToPx(context, 5f), sp + DrawUtil.dpToPx(context, 11) - textHeight / 2f - DrawUtil.dpToPx(context, 3), rightBound,
                sp + DrawUtil.dpToPx(context, 11) + textHeight / 2f + DrawUtil.dpToPx(context, 5f), circlePaint1);
        canvas.drawText("控球線", rightBound - textwidth - DrawUtil.dpToPx(context, 3), sp + DrawUtil.dpToPx(context, 11) + textHeight / 2f, textPaint5);

        //draw 支撐
        drawPriceTagLow(canvas, su, sp);
    }


    private void initPaints4() {
        // softwareLayer is false at construction, so a new view starts on a hardware layer until
        // setCycleEnabled(true) is called.
        if (softwareLayer) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        maxMinPaint = new Paint();
        maxMinPaint.setAntiAlias(true);
        maxMinPaint.setDither(true);
        // Stroke style, so setDrawMaxMin draws the high and low boxes as outlines in this paint.
        maxMinPaint.setStyle(Paint.Style.STROKE);
        maxMinPaint.setStrokeWidth(DrawUtil.dpToPx(context, 1));
        maxMinPaint.setTextSize(DrawUtil.dpToPx(context, textSizeDp));

        risePaint = new Paint();
        risePaint.setAntiAlias(true);
        risePaint.setDither(true);
        risePaint.setStyle(Paint.Style.FILL);
        risePaint.setColor(ContextCompat.getColor(context, R.color.price_rise));


        riseLinePaint = new Paint();
        riseLinePaint.setAntiAlias(true);
        riseLinePaint.setDither(true);
        riseLinePaint.setStyle(Paint.Style.FILL);
        riseLinePaint.setStrokeWidth(3f);
        riseLinePaint.setColor(ContextCompat.getColor(context, R.color.price_rise));


        fallenFillPaint = new Paint();
        fallenFillPaint.setAntiAlias(true);
        fallenFillPaint.setDither(true);
        fallenFillPaint.setStyle(Paint.Style.FILL);
        fallenFillPaint.setColor(ContextCompat.getColor(context, R.color.price_fallen));


        fallenLinePaint = new Paint();
        fallenLinePaint.setAntiAlias(true);
        fallenLinePaint.setDither(true);
        fallenLinePaint.setStyle(Paint.Style.FILL);
        fallenLinePaint.setStrokeWidth(3f);
        fallenLinePaint.setColor(ContextCompat.getColor(context, R.color.price_fallen));


        referenceLinePaint = new Paint();
        referenceLinePaint.setAntiAlias(true);
        referenceLinePaint.setDither(true);
        referenceLinePaint.setStyle(Paint.Style.FILL);
        referenceLinePaint.setStrokeWidth(2f);
        referenceLinePaint.setColor(ContextCompat.getColor(context, R.color.price_reference));


        // A 20dp round cap with a blur mask turns the single point drawn by setDrawLight into a
        // soft dot.
        lightPaint = new Paint();
        lightPaint.setAntiAlias(true);
        lightPaint.setDither(true);
        lightPaint.setStyle(Paint.Style.FILL);
        lightPaint.setStrokeWidth(DrawUtil.dpToPx(context, 20f));
        lightPaint.setColor(Color.WHITE);
        lightPaint.setStrokeCap(Paint.Cap.ROUND);
        lightPaint.setMaskFilter(new BlurMaskFilter(25, BlurMaskFilter.Blur.NORMAL));

        trendLinePaint = new Paint();
        trendLinePaint.setAntiAlias(true);
        trendLinePaint.setDither(true);
        trendLinePaint.setStyle(Paint.Style.FILL);
        // Its colour is overwritten by drawVolumeBar for every bar, so whatever colour is set here
        // does not last.
        trendLinePaint.setStrokeWidth(3f);

        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setDither(true);

        yellowPaint = new Paint();
        yellowPaint.setAntiAlias(true);
        yellowPaint.setDither(true);
        yellowPaint.setStrokeWidth(DrawUtil.dpToPx(context, 1));
        yellowPaint.setColor(Color.YELLOW);

        fallenPaint = new Paint();
        fallenPaint.setAntiAlias(true);
        fallenPaint.setDither(true);
        fallenPaint.setStrokeWidth(DrawUtil.dpToPx(context, 1));
        fallenPaint.setColor(ContextCompat.getColor(context, R.color.price_fallen));

        tickPaintBrown = new Paint();
        tickPaintBrown.setAntiAlias(true);
        tickPaintBrown.setDither(true);
        tickPaintBrown.setStrokeWidth(DrawUtil.dpToPx(context, 1));
        tickPaintBrown.setColor(Color.parseColor("#FF735016"));

        tickPaintGrey = new Paint();
        tickPaintGrey.setAntiAlias(true);
        tickPaintGrey.setDither(true);
        tickPaintGrey.setStrokeWidth(DrawUtil.dpToPx(context, 1));
        tickPaintGrey.setColor(Color.parseColor("#7b5c60"));

        tickPaintPurple = new Paint();
        tickPaintPurple.setAntiAlias(true);
        tickPaintPurple.setDither(true);
        tickPaintPurple.setStrokeWidth(DrawUtil.dpToPx(context, 1));
        tickPaintPurple.setColor(Color.parseColor("#592d7b"));

        tickPaint = new Paint();
        tickPaint.setAntiAlias(true);
        tickPaint.setDither(true);
        tickPaint.setStrokeWidth(DrawUtil.dpToPx(context, 1));
        tickPaint.setColor(Color.parseColor("#FF255D68"));

        infoBoxPaint = new Paint();
        infoBoxPaint.setAntiAlias(true);
        infoBoxPaint.setDither(true);
        infoBoxPaint.setStyle(Paint.Style.FILL);
        infoBoxPaint.setStrokeWidth(DrawUtil.dpToPx(context, 1));
        infoBoxPaint.setColor(Color.parseColor("#99D8D8D8"));

        exceptionLinePaint = new Paint();
        exceptionLinePaint.setAntiAlias(true);
        exceptionLinePaint.setDither(true);
        exceptionLinePaint.setStyle(Paint.Style.FILL);
        exceptionLinePaint.setStrokeWidth(DrawUtil.dpToPx(context, 1));
        exceptionLinePaint.setColor(ContextCompat.getColor(context, R.color.white));

        dashedWhitePaint = new Paint();
        dashedWhitePaint.setAntiAlias(true);
        dashedWhitePaint.setDither(true);
        dashedWhitePaint.setStyle(Paint.Style.STROKE);
        dashedWhitePaint.setStrokeWidth(DrawUtil.dpToPx(context, 2));
        // Dash pattern of 25px on and 5px off, used for the support line that drawXLabels draws.
        dashedWhitePaint.setPathEffect(new DashPathEffect(new float[]{25, 5}, 0));
        dashedWhitePaint.setColor(ContextCompat.getColor(context, R.color.white));

        goldPaint = new Paint();
        goldPaint.setAntiAlias(true);
        goldPaint.setDither(true);
        goldPaint.setStrokeWidth(DrawUtil.dpToPx(context, 1));
        goldPaint.setColor(ContextCompat.getColor(context, R.color.goldcolor));

        dashedRisePaint = new Paint();
        dashedRisePaint.setAntiAlias(true);
        dashedRisePaint.setDither(true);
        dashedRisePaint.setStyle(Paint.Style.STROKE);
        // Short dashes, used for the two offset ball lines that setVolumeTickArea draws.
        dashedRisePaint.setPathEffect(new DashPathEffect(new float[]{3, 5}, 0));
        dashedRisePaint.setStrokeWidth(DrawUtil.dpToPx(context, 1));
        dashedRisePaint.setColor(ContextCompat.getColor(context, R.color.gold_up_color));

        dashedFallPaint = new Paint();
        dashedFallPaint.setAntiAlias(true);
        dashedFallPaint.setDither(true);
        dashedFallPaint.setStyle(Paint.Style.STROKE);
        dashedFallPaint.setPathEffect(new DashPathEffect(new float[]{3, 5}, 0));
        dashedFallPaint.setStrokeWidth(DrawUtil.dpToPx(context, 1));
        dashedFallPaint.setColor(ContextCompat.getColor(context, R.color.controll_down_color));

        // Fill for the band between the gold line and its upper dashed line in setVolumeTickArea.
        // controlShaderPaint fills the matching band below the other line.
        goldShaderPaint = new Paint();
        goldShaderPaint.setAntiAlias(true);
        goldShaderPaint.setDither(true);
        goldShaderPaint.setStrokeWidth(DrawUtil.dpToPx(context, 1));
        goldShaderPaint.setColor(ContextCompat.getColor(context, R.color.shader_gold));

        controlShaderPaint = new Paint();
        controlShaderPaint.setAntiAlias(true);
        controlShaderPaint.setDither(true);
        controlShaderPaint.setStrokeWidth(DrawUtil.dpToPx(context, 1));
        controlShaderPaint.setColor(ContextCompat.getColor(context, R.color.shader_controll));


        redPaint = new Paint();
        redPaint.setAntiAlias(true);
        redPaint.setDither(true);
        redPaint.setStrokeWidth(DrawUtil.dpToPx(context, 1));
        redPaint.setColor(ContextCompat.getColor(context, R.color.red3));

        // drawQuoteTag replaces this colour on each call according to the direction.
        quotePaint.setAntiAlias(true);
        quotePaint.setDither(true);
        quotePaint.setStyle(Paint.Style.FILL);
        quotePaint.setColor(ContextCompat.getColor(context, R.color.circletext2));

        // circlePaint2 and circlePaint3 are switched to a price colour inside the price tags and
        // then set back to these colours, which the line labels expect.
        circlePaint2.setAntiAlias(true);
        circlePaint2.setDither(true);
        circlePaint2.setStyle(Paint.Style.FILL);
        circlePaint2.setColor(ContextCompat.getColor(context, R.color.circletext2));

        circlePaint1.setAntiAlias(true);
        circlePaint1.setDither(true);
        circlePaint1.setStyle(Paint.Style.FILL);
        circlePaint1.setColor(ContextCompat.getColor(context, R.color.circletext1));

        circlePaint3.setAntiAlias(true);
        circlePaint3.setDither(true);
        circlePaint3.setStyle(Paint.Style.FILL);
        circlePaint3.setColor(ContextCompat.getColor(context, R.color.circletext3));

        textPaint5.setAntiAlias(true);
        textPaint5.setDither(true);
        textPaint5.setStyle(Paint.Style.FILL);
        textPaint5.setTextSize(DrawUtil.dpToPx(context, 12));
        textPaint5.setColor(ContextCompat.getColor(context, android.R.color.black));

        // Six bubble fills, chosen by drawBubble from the parsed bubble type.
        bubbleDarkRedPaint.setAntiAlias(true);
        bubbleDarkRedPaint.setDither(true);
        bubbleDarkRedPaint.setStyle(Paint.Style.FILL);
        bubbleDarkRedPaint.setColor(Color.parseColor("#B3990000"));

        bubbleRedPaint.setAntiAlias(true);
        bubbleRedPaint.setDither(true);
        bubbleRedPaint.setStyle(Paint.Style.FILL);
        bubbleRedPaint.setColor(Color.parseColor("#B3FF3030"));

        bubblePinkPaint.setAntiAlias(true);
        bubblePinkPaint.setDither(true);
        bubblePinkPaint.setStyle(Paint.Style.FILL);
        bubblePinkPaint.setColor(Color.parseColor("#B3FF9B9B"));

        bubbleDarkGreenPaint.setAntiAlias(true);
        bubbleDarkGreenPaint.setDither(true);
        bubbleDarkGreenPaint.setStyle(Paint.Style.FILL);
        bubbleDarkGreenPaint.setColor(Color.parseColor("#B3005800"));

        bubbleGreenPaint.setAntiAlias(true);
        bubbleGreenPaint.setDither(true);
        bubbleGreenPaint.setStyle(Paint.Style.FILL);
        bubbleGreenPaint.setColor(Color.parseColor("#B300D000"));

        bubbleLightGreenPaint.setAntiAlias(true);
        bubbleLightGreenPaint.setDither(true);
        bubbleLightGreenPaint.setStyle(Paint.Style.FILL);
        bubbleLightGreenPaint.setColor(Color.parseColor("#B391E580"));

        // The listener is kept in layoutListener so that the attach and detach callbacks can
        // remove this exact instance.
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Skipped until data exists, because updateLayout reads itemData.getCount().
                if (itemData != null) {
                    // 尚未縮放時才更新版面
                    if (lastScale.isNaN()) {
                        // Passing true keeps the saved bar width on scrollable charts instead of
                        // recomputing it from zoomDivisor. The update runs only while lastScale is
                        // NaN, that is, while no zoom scale is waiting for setDrawLine.
                        updateLayout(true);
                        if (!cycleRun) postInvalidate();
                    }
                }
            }
        });
    }

    //計算價格轉Y的比例
    private void updatePriceScale() {
        // gridYs.get(0) is the bottom grid line and gridYs.get(levelCount - 1) the top one.
        // Example: bottom 500, top 100, maxPrice 12 and minPrice 10 give 400 / 200 = 2 pixels per
        // 0.01, so price 11 sits at 500 - 100 * 2 = 300.
        priceScale = (gridYs.get(0) - gridYs.get(levelCount - 1)) / (maxPrice * 100 - minPrice * 100);
        float topPaddingPrice = gridYs.get(2);
    }

    //畫預期值線
    private void setDrawExceptionValue(Canvas canvas) {
        // Draws the expected-value series as joined white segments. It uses the same x rule and
        // price-to-y mapping as the price line, so the two series line up.
        Path pathReference = new Path();
        if (expectedValueData != null) {

            float pY = 0;
            float pX = 0;

            // The loop runs up to getCount() inclusive. Only rows whose getPosition is non-null
            // are joined.
            for (int i = 0; i <= expectedValueData.getCount(); i++) {
                ArrayList<String> position = expectedValueData.getPosition(i);
                if (position != null) {
                    String timeLabel = expectedValueData.getDate(position);

                    int xdata;
                    // Labels longer than four characters, and every row of a scrolling chart, are
                    // placed by index. Four-digit labels are placed by minutes, for example "1015"
                    // gives 10*60+15-540 = 75.
                    if (timeLabel.length() > 4 || haveScroll) {
                        xdata = i;
                    } else {
                        int intt = Integer.valueOf(timeLabel);
                        xdata = ((intt / 100) * 60) + (intt % 100) - 540;
                    }

                    // Rounds to two decimals before mapping, for example 12.347 becomes
                    // round(1234.7) = 1235, that is 12.35.
                    float value = (Math.round(expectedValueData.getClose(position) * 100) / 100f);
                    // A "1330" row would compute slot 270; it is placed at slot 269 instead.
                    if (timeLabel.equals("1330")) {
                        xdata = 269;
                    }

                    float pointX = leftBound + zoomUnit * xdata + (scaleFactorX / 2);
                    float pointY = gridYs.get(0) - ((value - minPrice) * 100) * priceScale;

                    // The first drawn point starts the line at itself, so the first segment has
                    // zero length. A previous point sitting exactly at (0, 0) would also restart
                    // the line.
                    if (pX == 0 && pY == 0) {
                        pX = pointX;
                        pY = pointY;
                    }
                    canvas.drawLine(pX, pY, pointX, pointY, exceptionLinePaint);
                    pY = pointY;
                    pX = pointX;
                }
            }
        }
    }

    //繪製下跌型
    @TargetApi(19)
    private void setDrawFallen(Canvas canvas) {

        // Fills the region between the top grid line and the closing-price curve, then subtracts
        // the band from the top line down to the reference y (fY, the y of rangeEnd). What remains
        // is the part of the area that lies below rangeEnd. With trendMode 1 the subtracted path
        // is a single line with no area, so the whole region above the curve is filled.
        float fY = gridYs.get(0) - (rangeEnd - minPrice) * priceScale * 100;
        Path path = new Path();
        path.moveTo(leftBound, gridYs.get(levelCount - 1));
        path.lineTo(viewWidth, gridYs.get(levelCount - 1));
        if (trendMode != 1) {
            path.lineTo(viewWidth, fY);
            path.lineTo(leftBound, fY);
        }

        path.close();

        Path pathFallen = new Path();

        float pX = 0;
        float pY = 0;
        float firstX = 0;
        int preMin = 0;
        boolean wasLineNeeded;
        // startTime is 0 unless startIndex + visibleCount passes the last row index; in that case
        // it becomes getCount() - 1 - (startIndex + visibleCount), which is at most -1. On a
        // scrollable chart whose visibleCount reaches past the last row, the shared field
        // visibleCount is cut to getCount() - 1 and the loop restarts at 0.
        int startTime = startIndex;
        int endTime = visibleCount;
        if (startTime + endTime > itemData.getCount() - 1) {
            startTime = itemData.getCount() - 1 - (startIndex + visibleCount);
        } else {
            startTime = 0;
        }
        if (endTime > itemData.getCount() - 1 && haveScroll) {
            visibleCount = itemData.getCount() - 1;
            endTime = visibleCount;
            startTime = 0;
        }
        for (int i = startTime; i <= endTime; i++) {
            ArrayList<String> position = itemData.getPosition(startIndex + i);
            float pointY;
            float pointX;
            String timeLabel = itemData.getDate(position);

            //check is need add line
            if (timeLabel.length() > 4 || haveScroll) {
                pointX = leftBound + zoomUnit * i + (scaleFactorX / 2);
                wasLineNeeded = false;
            } else {
                int intt = Integer.valueOf(timeLabel);
                int minute = intt / 100 * 60 + intt % 100 - 540;
                // A row more than one minute past preMin is treated as a gap and drawn as a step,
                // and preMin only advances on rows that are not gaps. Example: with preMin 30, a
                // row "0935" (minute 35) becomes a step.
                if (minute - preMin > 1) {
                    wasLineNeeded = true;
                } else {
                    preMin = minute;
                    wasLineNeeded = false;
                }
                pointX = leftBound + zoomUnit * minute;
            }
            pX = pointX;


            float value2 = itemData.getClose(position);
            pointY = gridYs.get(0) - ((value2 - minPrice) * 100) * priceScale;


            // firstX of 0 marks that the outline has not started yet. The outline starts on the
            // top grid line at the first x and drops to the first close.
            if (firstX == 0) {
                pathFallen.moveTo(pointX, gridYs.get(levelCount - 1));//move 開頭
                if (wasLineNeeded) {
                    pathFallen.lineTo(pointX, pointY);
                } else {
                    pathFallen.lineTo(pointX, pointY);
                }
                firstX = pointX;
            }


            // Across a gap the outline runs horizontally at the previous close and then vertically
            // to the new close, so the fill matches the stepped price line.
            if (wasLineNeeded) {
                pathFallen.lineTo(pointX, pY);
                pathFallen.lineTo(pointX, pointY);
            } else {
                pathFallen.lineTo(pointX, pointY);

            }
            pY = pointY;
        }

        // Returns to the top grid line at the last x, and close() then runs back along that line
        // to the start.
        pathFallen.lineTo(pX, gridYs.get(levelCount - 1));
        pathFallen.close();

        // Path.op exists only from API 19, so on older devices the fill is not trimmed at the
        // reference line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            pathFallen.op(path, Path.Op.DIFFERENCE);
        }

        // A vertical gradient from the top grid line to the bottom, drawn at alpha 204 of 255. The
        // shader is rebuilt every frame, so setFallGradientColors takes effect on the next draw.
        LinearGradient shader = new LinearGradient(leftBound, gridYs.get(levelCount - 1), leftBound, gridYs.get(0), new int[]{fallGradientColor1, fallGradientColor2}, null, Shader.TileMode.CLAMP);
        fallenFillPaint.setShader(shader);
        fallenFillPaint.setAlpha(204);
        canvas.drawPath(pathFallen, fallenFillPaint);

    }

    //內外盤箭頭
    private void setDrawInOutArraw(Canvas canvas) {
        // When enabled, draws an up arrow under the close of buyArrowIndex and a down arrow at the
        // close of sellArrowIndex. Both bitmaps are decoded on every call at half resolution
        // (inSampleSize 2).
        if (!inOutArrowEnabled) {
            return;
        }
        if (buyArrowIndex != -1) {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inPreferredConfig = Bitmap.Config.ARGB_8888;
            option.inSampleSize = 2;
            Bitmap minusBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ico_arrow_up, option);

            float value3 = (itemData.getClose(buyArrowIndex) - minPrice) * 100;
            float pointX = 0f;
            String timeLabel = itemData.getDate(buyArrowIndex);

            // x is computed only for four-digit labels on a non-scrolling chart. Otherwise pointX
            // stays 0 and the arrow is centred on x 0.
            if (timeLabel.length() <= 4 && !haveScroll) {
                int intt = Integer.valueOf(timeLabel);
                int iHour = intt / 100;
                int iMinute = intt % 100;
                pointX = leftBound + zoomUnit * (iHour * 60 + iMinute - 540);
            }


            // The bitmap top sits 1.8 bitmap heights below the close, so the up arrow hangs under
            // the line.
            canvas.drawBitmap(minusBitmap, pointX - minusBitmap.getWidth() / 2f, gridYs.get(0) - value3 * priceScale + (minusBitmap.getHeight() * 1.8f), null);
        }

        if (sellArrowIndex != -1) {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inPreferredConfig = Bitmap.Config.ARGB_8888;
            option.inSampleSize = 2;
            Bitmap plusBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ico_arrow_down, option);

            float value3 = (itemData.getClose(sellArrowIndex) - minPrice) * 100;
            float pointX = 0f;
            String timeLabel = itemData.getDate(sellArrowIndex);

            if (timeLabel.length() <= 4 && !haveScroll) {
                int intt = Integer.valueOf(timeLabel);
                int iHour = intt / 100;
                int iMinute = intt % 100;
                pointX = leftBound + zoomUnit * (iHour * 60 + iMinute - 540);
            }


            // The bitmap top sits 0.2 bitmap heights above the close, so the down arrow covers the
            // point itself.
            canvas.drawBitmap(plusBitmap, pointX - plusBitmap.getWidth() / 2f, gridYs.get(0) - value3 * priceScale - (plusBitmap.getHeight() * 0.2f), null);
        }
    }

    //繪製最新點的閃爍光點
    private void setDrawLight(Canvas canvas) {

        // Draws only on a software layer with instantMode on. Each call flips lightBlinkOn, so
        // successive redraws alternate between showing and hiding the glow at (lightX, lightY).
        if (softwareLayer) {
            if (instantMode) {

                if (lightBlinkOn) {
                    canvas.drawPoint(lightX, lightY, lightPaint);
                    lightBlinkOn = false;

                } else {

                    lightBlinkOn = true;
                }
            }
        }
    }

    //畫線
    private void setDrawLine(Canvas canvas) {
        // Draws the price line for rows startIndex + i, colouring each part by whether it lies at,
        // above or below rangeEnd, with a volume bar under every row. It also draws optional
        // bubbles, the high and low labels, the focus cross lines and the quote tag, and records
        // the last point for setDrawLight. Finally it passes x, y pairs and a row to
        // focusDataListener.
        ItemOwlData currentData = itemData;
        // Reset every frame so the high and low come only from the rows drawn now.
        maxMinRecord = new MaxMinReg();//重置

        ArrayList<Float> pointArray = new ArrayList<>();//回傳給 focusDataListener 的點位
        // fY is the y of the reference price. baselineX and baselineY let a one-row chart start
        // its line at leftBound on that level.
        float fY = gridYs.get(0) - (rangeEnd - minPrice) * priceScale * 100;
        float baselineX = leftBound;
        float baselineY = fY;

        // A pending zoom scale is applied once here and then cleared. Clearing it lets the global
        // layout listener resume its updates.
        if (!lastScale.isNaN()) {
            float primaryPart = lastScale;
            setVisibilityRange(primaryPart);
            lastScale = Float.NaN;
        }
        int startTime = startIndex;
        int endTime = visibleCount;
        boolean wasLineNeeded;
        if (startTime + endTime > currentData.getCount() - 1) {
            startTime = currentData.getCount() - 1 - (startIndex + visibleCount);
        } else {
            startTime = 0;
        }
        if (endTime > currentData.getCount() - 1 && haveScroll) {
            visibleCount = currentData.getCount() - 1;
            endTime = visibleCount;
            startTime = 0;
        }
        // Returns the loop index i, not the row index, whose x is nearest touchX, or -1 when no
        // row qualifies.
        int focusIndex = findNearestIndex(startTime);//畫圖時

        /*畫氣泡*/
        float pointX1 = 0f;
        float pointY1 = 0f;
        // Bubbles are drawn in their own pass before the line, so the line is painted over them.
        if (bubblesEnabled) {
            for (int i = startTime; i <= endTime; i++) {
                ArrayList<String> position = currentData.getPosition(startIndex + i);
                float value1 = currentData.getClose(position);
                String timeLabel = currentData.getDate(position);
                if (timeLabel.length() > 4 || haveScroll)
                    pointX1 = leftBound + zoomUnit * i + (scaleFactorX / 2);
                else {

                    /*時間轉point*/
                    int intt = Integer.valueOf(timeLabel);
                    int iHour = intt / 100;
                    int iMinute = intt % 100;
                    pointX1 = leftBound + zoomUnit * (iHour * 60 + iMinute - 540);
                }
                pointY1 = gridYs.get(0) - ((value1 - minPrice) * 100) * priceScale;
                drawBubble(canvas, pointX1, pointY1, timeLabel);
            }
        }

        /*畫點位*/
        ArrayList<String> targetPosition = null;
        float pX = 0f;
        float pY = 0f;
        int pPointX = 0;
        for (int i = startTime; i <= endTime; i++) {
            ArrayList<String> position = currentData.getPosition(startIndex + i);

            float value2 = currentData.getClose(position);

            float pointX;
            float pointY;
            int minute;
            String label = currentData.getDate(position);
            //check is need add line
            if (label.length() > 4 || haveScroll) {
                pointX = leftBound + zoomUnit * i + (scaleFactorX / 2);
                minute = i;
                wasLineNeeded = false;
            } else {
                int intt = Integer.valueOf(label);
                minute = intt / 100 * 60 + intt % 100 - 540;
                // Same gap rule as setDrawFallen: a jump of more than one minute past pPointX
                // draws a step, and pPointX only advances on rows that are not gaps.
                if (minute - pPointX > 1) {
                    wasLineNeeded = true;

                } else {
                    pPointX = minute;
                    wasLineNeeded = false;
                }
                pointX = leftBound + zoomUnit * minute;
            }

            pointY = gridYs.get(0) - ((value2 - minPrice) * 100) * priceScale;

            /*點位處理*/
            if (i == 0) { // 0 起始
                if (endTime == 0) {
                    pX = baselineX;
                    pY = baselineY;
                } else {
                    pX = pointX;
                    pY = pointY;
                }
            }


            // This white paint is used only for the single-row step case below, and a new one is
            // created for every row.
            Paint p = new Paint() {
                {
                    setColor(Color.WHITE);
                    setAntiAlias(true);
                    setDither(true);
                    setStyle(Paint.Style.FILL);
                    setStrokeWidth(3f);
                }

            };

            // The bar is drawn before the segment, so the line lies over it. Of the two x values
            // only the current one positions the bar.
            drawVolumeBar(canvas, position, pX, pointX, trendLinePaint, currentData);//量繪製
            //1.平盤
            if (currentData.getClose(position) == rangeEnd && pY == pointY) {
                if (wasLineNeeded) {//跟上一大時平行
                    canvas.drawLine(pX, pY, pointX, pY, referenceLinePaint);
                    canvas.drawLine(pointX, pY, pointX, pointY, referenceLinePaint);
                } else {//跟上一小時平行(同個時)
                    canvas.drawLine(pX, pY, pointX, pointY, referenceLinePaint);
                }

            }

            //2. 盤中 ≥ 開盤
            else if (currentData.getClose(position) >= rangeEnd) {
                // Still on the rising side, so a plain rise segment is drawn, stepped across gaps.
                if (risingSegment) {//漲紅 跌綠
                    if (wasLineNeeded) {//跟上一大時平行

                        if (endTime == 0) {
                            canvas.drawLine(pX, pY, pointX, pY, p);
                        } else
                            canvas.drawLine(pX, pY, pointX, pY, riseLinePaint);
                    }
                    if (wasLineNeeded) {//跟上一大時平行

                        canvas.drawLine(pointX, pY, pointX, pointY, riseLinePaint);
                    } else {//跟上一小時平行(同個時)
                        canvas.drawLine(pX, pY, pointX, pointY, riseLinePaint);
                    }
                } else {
                    // The segment crosses the reference level. It is split at (ppx1, fY), where
                    // ppx1 comes from DrawUtil.intersectX: the part before the split uses the fall
                    // colour and the rest the rise colour. risingSegment then flips.
                    float ppx1 = DrawUtil.intersectX(pX, pY, pointX, pointY, fY);
                    if (minute == 0) {
                        canvas.drawLine(pX, pY, ppx1, fY, fallenLinePaint);//開盤
                        canvas.drawLine(ppx1, fY, pointX, pointY, riseLinePaint);
                    } else if (wasLineNeeded) {
                        canvas.drawLine(pX, pY, ppx1, pY, fallenLinePaint);//開盤
                        canvas.drawLine(ppx1, pY, ppx1, fY, fallenLinePaint);
                        canvas.drawLine(ppx1, fY, pointX, fY, riseLinePaint);
                        canvas.drawLine(pointX, fY, pointX, pointY, riseLinePaint);
                    } else {
                        canvas.drawLine(pX, pY, ppx1, fY, fallenLinePaint);//開盤
                        canvas.drawLine(ppx1, fY, pointX, pointY, riseLinePaint);
                    }

                    risingSegment = true;
                }


            }
            //3. 盤中 < 開盤
            else {
                if (risingSegment) {//漲紅 跌綠
                    // Mirror of the rising crossing: the part before (ppx1, fY) uses the rise
                    // colour, the rest the fall colour, and the line is then marked as falling.
                    float ppx1 = DrawUtil.intersectX(pX, pY, pointX, pointY, fY);
                    if (minute == 0) {
                        canvas.drawLine(pX, pY, ppx1, fY, riseLinePaint);//開盤
                        canvas.drawLine(ppx1, fY, pointX, pointY, fallenLinePaint);
                    } else if (wasLineNeeded) {
                        canvas.drawLine(pX, pY, ppx1, pY, riseLinePaint);//開盤
                        canvas.drawLine(ppx1, pY, ppx1, fY, riseLinePaint);
                        canvas.drawLine(ppx1, fY, pointX, fY, fallenLinePaint);
                        canvas.drawLine(pointX, fY, pointX, pointY, fallenLinePaint);
                    } else {
                        canvas.drawLine(pX, pY, ppx1, fY, riseLinePaint);//開盤
                        canvas.drawLine(ppx1, fY, pointX, pointY, fallenLinePaint);
                    }
                    risingSegment = false;
                } else {
                    // Still on the falling side, so a plain fall segment is drawn, stepped across
                    // gaps.
                    if (wasLineNeeded) {//跟上一大時平行
                        canvas.drawLine(pX, pY, pointX, pY, fallenLinePaint);
                        canvas.drawLine(pointX, pY, pointX, pointY, fallenLinePaint);
                    } else {//跟上一小時平行(同個時)
                        canvas.drawLine(pX, pY, pointX, pointY, fallenLinePaint);
                    }
                }
            }

            // Every row, flat, rising or falling, can hold the high or the low. Using <= lets a
            // later row with the same high or low take over the label position.
            if (maxMinEnabled) {
                if (maxMinRecord.maxPrice <= currentData.getHeight(position)) {
                    maxMinRecord.maxPrice = currentData.getHeight(position);
                    maxMinRecord.maxPriceX = pointX;
                    maxMinRecord.maxPriceY = pointY;
                }
                if (currentData.getLow(position) <= maxMinRecord.minPrice) {
                    maxMinRecord.minPrice = currentData.getLow(position);
                    maxMinRecord.minPriceX = pointX;
                    maxMinRecord.minPriceY = pointY;
                }
            }


            /**
             * 焦點 畫十字線
             */
            if (focusEnabled || longPressed) {
                // Cross lines follow the touch at the focused row. During a see-mode long press
                // with touchX at -5, they are drawn on the last row instead, further below.
                if (focusIndex == i) {

                    if (focusEnabled || (seeEnabled && longPressed && touchX != -5.0f)) {
                        drawCrossLine(canvas, pointX, pointX, gridYs.get(levelCount - 1), gridYs.get(0));//十字線
                        drawCrossLine(canvas, leftBound, rightBound, pointY, pointY);//十字線
                    }

                    if (focusEnabled || longPressed) {
                        // pointArray collects flat x, y pairs for the listener. In focus mode it
                        // can end with both the focused point and the last point, four values in
                        // all.
                        pointArray.add(pointX);
                        pointArray.add(pointY);
                        targetPosition = position;
                    }
                }
            }


            // The last row draws the quote tag during a long press. Its colour follows the close
            // against rangeEnd: above gives 1, equal gives 0 and below gives -1.
            if (i == endTime) {
                if (longPressed) {
                    if (seeEnabled && touchX == -5f) {
                        drawCrossLine(canvas, pointX, pointX, gridYs.get(levelCount - 1), gridYs.get(0));//十字線
                        drawCrossLine(canvas, leftBound, rightBound, pointY, pointY);//十字線
                    }

                    if (currentData.getClose(position) > rangeEnd)
                        drawQuoteTag(canvas, pointX, pointY, 1);
                    else if (currentData.getClose(position) == rangeEnd)
                        drawQuoteTag(canvas, pointX, pointY, 0);
                    else
                        drawQuoteTag(canvas, pointX, pointY, -1);
                }

                lightX = pointX;
                lightY = pointY;
            }
            // Becomes the start of the next row's segment.
            pX = pointX;
            pY = pointY;
        }

        /**
         * 點位文字回報
         */
        if (touchX == -5f || (!focusEnabled && (!seeEnabled || !longPressed))) {
            // Without a touch-driven focus, the listener gets the last drawn point and the row at
            // startIndex + visibleCount.
            pointArray.add(pX);
            pointArray.add(pY);
            targetPosition = currentData.getPosition(startIndex + visibleCount);
        }

        if (maxMinEnabled)
            setDrawMaxMin(canvas);

        if (focusDataListener != null) {
            focusDataListener.onFocusData(canvas, pointArray, targetPosition, currentData);
        }
    }

    //標示最高最低價
    private void setDrawMaxMin(Canvas canvas) {

        // With -1 both labels are drawn. When the high equals the low, only one is drawn: 0 (at or
        // above rangeEnd) draws the high label, 1 (below) draws the low label. Example: high = low
        // = 10 with rangeEnd 9.5 gives 0, so only the high is shown.
        int maxMinFlag = -1;

        if (maxMinRecord.maxPrice == maxMinRecord.minPrice) {
            maxMinFlag = maxMinRecord.maxPrice >= rangeEnd ? 0 : -1;
            maxMinFlag = maxMinRecord.maxPrice < rangeEnd ? 1 : maxMinFlag;
        }

        // The "0.00" pattern replaces "#.##", so prices always show two decimals, for example 12.5
        // prints as "12.50".
        DecimalFormat mPriceFormat = new DecimalFormat("#.##");
        mPriceFormat.applyPattern("0.00");
        /*繪製最高價*/
        if (maxMinFlag == -1 || maxMinFlag == 0) {
            // The high label's text baseline sits 10dp above the high point, and the box extends
            // upward from it.
            maxMinRecord.maxPriceY -= DrawUtil.dpToPx(context, 10);
            float editTextWidth = DrawUtil.measureTextSize(context, mPriceFormat.format(maxMinRecord.maxPrice), textSizeDp)[0];
            float editTextHeight = DrawUtil.measureTextSize(context, mPriceFormat.format(maxMinRecord.maxPrice), textSizeDp)[1];
            // 檢查左邊界
            if (maxMinRecord.maxPriceX - editTextWidth / 2 - DrawUtil.dpToPx(context, 3) < leftBound) {
                float adjust = leftBound - (maxMinRecord.maxPriceX - editTextWidth / 2 - DrawUtil.dpToPx(context, 3));
                maxMinRecord.maxPriceX += adjust;
            }

            // 檢查上邊界
            if (maxMinRecord.maxPriceY - editTextHeight - DrawUtil.dpToPx(context, 3) < paddingBottom) {
                // paddingBottom serves as the upper limit here: a box whose top would sit above it
                // is pushed down by the difference.
                float adjust = paddingBottom - (maxMinRecord.maxPriceY - editTextHeight - DrawUtil.dpToPx(context, 3));
                maxMinRecord.maxPriceY += adjust;
            }

            // 檢查右邊界
            float rectRight = maxMinRecord.maxPriceX + editTextWidth / 2 +  DrawUtil.dpToPx(context, 4);
            // The box's right edge and the text x move left together, so the text stays centred in
            // the box.
            if (rectRight > rightBound) {
                float adjust = rectRight - rightBound;
                rectRight -= adjust;
                maxMinRecord.maxPriceX -= adjust;
            }

            maxMinPaint.setColor(Color.RED);
            canvas.drawRect(
                    maxMinRecord.maxPriceX - editTextWidth / 2 - DrawUtil.dpToPx(context, 3),
                    maxMinRecord.maxPriceY - editTextHeight - DrawUtil.dpToPx(context, 3),
                    rectRight,
                    maxMinRecord.maxPriceY + DrawUtil.dpToPx(context, 3),
                    maxMinPaint
            );

            // The text uses the inherited textPaint, set to white here; the low label drawn after
            // it uses that same paint.
            textPaint.setColor(Color.WHITE);
            canvas.drawText(mPriceFormat.format(maxMinRecord.maxPrice), maxMinRecord.maxPriceX - editTextWidth / 2, maxMinRecord.maxPriceY, textPaint);
        }

        /*繪製最低價*/
        if (maxMinFlag == -1 || maxMinFlag == 1) {
            // A low still at Float.MAX_VALUE, meaning no row lowered it, is printed as 0.
            float maxMinPrice = maxMinRecord.minPrice == Float.MAX_VALUE ? 0 : maxMinRecord.minPrice;
            // The low label starts 10dp below the low point, and its text is drawn below that y,
            // at baseline y plus the text height.
            maxMinRecord.minPriceY += DrawUtil.dpToPx(context, 10);
            float editTextWidth = DrawUtil.measureTextSize(context, mPriceFormat.format(maxMinPrice), textSizeDp)[0];
            float editTextHeight = DrawUtil.measureTextSize(context, mPriceFormat.format(maxMinPrice), textSizeDp)[1];

            // 檢查左邊界
            if (maxMinRecord.minPriceX - editTextWidth / 2 - DrawUtil.dpToPx(context, 3) < leftBound) {
                float adjust = leftBound - (maxMinRecord.minPriceX - editTextWidth / 2 - DrawUtil.dpToPx(context, 3));
                maxMinRecord.minPriceX += adjust;
            }
            // 檢查右邊界
            float rectRight = maxMinRecord.minPriceX + editTextWidth / 2 +  DrawUtil.dpToPx(context, 4);
            if (rectRight > rightBound) {
                float adjust = rectRight - rightBound;
                rectRight -= adjust;
                maxMinRecord.minPriceX -= adjust;
            }

            float minPriceRectTop = maxMinRecord.minPriceY - DrawUtil.dpToPx(context, 3);
            float minPriceRectBottom = maxMinRecord.minPriceY + editTextHeight + DrawUtil.dpToPx(context, 3);

            // A box that would cross the bottom grid line is moved up by the overflow, together
            // with its text.
            if (minPriceRectBottom > gridYs.get(0)) { // gridYs.get(0) 是底部
                float overflow = minPriceRectBottom - gridYs.get(0);
                minPriceRectTop -= overflow;
                minPriceRectBottom -= overflow;
                maxMinRecord.minPriceY -= overflow;
            }

            maxMinPaint.setColor(ContextCompat.getColor(context, R.color.price_fallen2));
            canvas.drawRect(
                    maxMinRecord.minPriceX - editTextWidth / 2 - DrawUtil.dpToPx(context, 3),
                    minPriceRectTop,
                    rectRight,
                    minPriceRectBottom,
                    maxMinPaint
            );

            canvas.drawText(mPriceFormat.format(maxMinPrice), maxMinRecord.minPriceX - editTextWidth / 2, maxMinRecord.minPriceY + editTextHeight, textPaint);
        }
    }


    /*繪製*/
    private void setDrawPrice(Canvas canvas) {
        // The paint order is the layering order. Volume rows come first, then the rise and fall
        // fills, the line, the light, the arrows and the info box; the expected-value line and the
        // left axis line end up on top.
        if (itemData == null)
            return;
        // Bounds mode draws the volume-at-price rows and skips the rise and fall fills below.
        if (showBounds) {
            setDrawTickAmount(canvas);
        }
        // Any other priceMode, such as 1, draws no price line, light, arrows or info box here.
        if (priceMode == 0 || priceMode == 2 || priceMode == 3 || priceMode == 4) {

            if (!showBounds) {
                setDrawRise(canvas);//畫上漲bg
                setDrawFallen(canvas);//畫下跌bg
            }

            // An exception inside setDrawLine is printed, and the rest of the frame still draws.
            try {
                if (drawTrendLine) setDrawLine(canvas);//線圖
            } catch (Exception e) {
                e.printStackTrace();
            }
            setDrawLight(canvas);//光點
            setDrawInOutArraw(canvas);//內外盤資料
            // In see mode, a long press shows the ball-line info box once latestBallData is set.
            // Otherwise the box shows the trade data of the selected volume row.
            if (seeEnabled) {
                if (longPressed) {
                    if (latestBallData != null) drawGridAndLabels(canvas);
                } else
                    drawTradeInfoBox(canvas, selectedTickRow);

            }
        }
        if (showHighlight) {
            setDrawExceptionValue(canvas);//預期值
        }

        if (showGridLines) {
            //畫左側直線
            whiteFillPaint.setColor(Color.GRAY);
            whiteFillPaint.setStrokeWidth(1f);
            canvas.drawLine(leftBound, gridYs.get(levelCount - 1), leftBound, gridYs.get(0), whiteFillPaint);

            whiteFillPaint.setStrokeWidth(3f);
            whiteFillPaint.setColor(Color.WHITE);
        }
    }

    /**
     * 繪製上漲bg
     */
    @TargetApi(19)
    private void setDrawRise(Canvas canvas) {
        // Mirror of setDrawFallen. It fills between the bottom grid line and the curve and
        // subtracts the band from the bottom up to the reference y, which leaves the area of the
        // curve above rangeEnd. With trendMode 1 nothing is subtracted.
        float fY = gridYs.get(0) - (rangeEnd - minPrice) * priceScale * 100;
        Path path = new Path();
        path.moveTo(leftBound, gridYs.get(0));
        path.lineTo(rightBound, gridYs.get(0));
        if (trendMode != 1) {
            path.lineTo(rightBound, fY);
            path.lineTo(leftBound, fY);
        }

        path.close();

        Path pathRise = new Path();
        float rX = 0;
        float rY = 0;
        float riseStart = 0;
        int preMin = 0;

        ItemOwlData currentData = itemData;
        int startTime = startIndex;
        int endTime = visibleCount;
        boolean wasLineNeeded;
        if (startTime + endTime > currentData.getCount() - 1) {
            startTime = currentData.getCount() - 1 - (startIndex + visibleCount);
        } else {
            startTime = 0;
        }

        if (endTime > currentData.getCount() - 1 && haveScroll) {
            visibleCount = currentData.getCount() - 1;
            endTime = visibleCount;
            startTime = 0;
        }
        // The highest close seen, used only by the trendMode 1 gradient. It starts at 0, so closes
        // at or below 0 leave it at 0.
        float max = 0f;
        for (int i = startTime; i <= endTime; i++) {
            ArrayList<String> position = currentData.getPosition(startIndex + i);
            float pointY;
            float pointX;
            String timeLabel = currentData.getDate(position);

            if (timeLabel.length() > 4 || haveScroll) {
                pointX = leftBound + zoomUnit * i + (scaleFactorX / 2);
                wasLineNeeded = false;
            } else {
                int intt = Integer.valueOf(timeLabel);
                int minute = intt / 100 * 60 + intt % 100 - 540;
                if (minute - preMin > 1) {
                    wasLineNeeded = true;

                } else {
                    preMin = minute;
                    wasLineNeeded = false;
                }
                pointX = leftBound + zoomUnit * minute;
            }
            rX = pointX;
            if (max < currentData.getClose(position)) {
                max = currentData.getClose(position);
            }

            float value = currentData.getClose(position);
            pointY = gridYs.get(0) - ((value - minPrice) * 100) * priceScale;

            // riseStart marks that the outline has been started. The outline begins on the bottom
            // grid line at the first x and rises to the first close.
            if (riseStart == 0) {
                riseStart = leftBound;
                pathRise.moveTo(pointX, gridYs.get(0));//move 開頭
                if (wasLineNeeded) {
                    pathRise.lineTo(pointX, pointY);
                } else {
                    pathRise.lineTo(pointX, pointY);
                }
            }

            // Across a gap the outline steps horizontally at the previous close, then vertically,
            // matching the stepped price line.
            if (wasLineNeeded) {
                pathRise.lineTo(pointX, rY);
                pathRise.lineTo(pointX, pointY);
            } else {
                pathRise.lineTo(pointX, pointY);
            }
            rY = pointY;
        }


        pathRise.lineTo(rX, gridYs.get(0));
        pathRise.close();
        // Path.op exists only from API 19, so on older devices the fill is not trimmed at the
        // reference line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            pathRise.op(path, Path.Op.DIFFERENCE);
        }

        LinearGradient shader;

        // Example: max 11.5, minPrice 10, priceScale 2 and bottom 500 start the gradient at 500 -
        // 150 * 2 = 200, the y of the highest close.
        if (trendMode == 1) {//漸層從最高價開始
            float max1 = (max - minPrice) * 100;
            shader = new LinearGradient(leftBound, gridYs.get(0) - max1 * priceScale, leftBound, gridYs.get(0), new int[]{riseGradientColor1, riseGradientColor2}, null, Shader.TileMode.CLAMP);
        } else {
            shader = new LinearGradient(leftBound, gridYs.get(levelCount - 1), leftBound, gridYs.get(0), new int[]{riseGradientColor1, riseGradientColor2}, null, Shader.TileMode.CLAMP);
        }

        risePaint.setShader(shader);
        // The shader is rebuilt every frame, so the rise colour setters take effect on the next
        // draw. Alpha 204 of 255 lets the grid show through.
        risePaint.setAlpha(204);
        canvas.drawPath(pathRise, risePaint);

    }

    /*繪製tickLine (inside include amountline)*/
    private void setDrawTickAmount(Canvas canvas) {
        // A long press draws the ball lines and the support line instead of the volume rows. When
        // visible is set, priceColorMap rows are drawn; otherwise timeColorMap rows go in the
        // first area and volumeColorMap rows in the second.
        if (!showBounds) {
            return;
        }

        if (longPressed) {

            drawGridLines(canvas);

        } else {
            if (visible) {

                if (priceColorMap != null) {
                    // The largest volume fills the width left of the price-line span. Example:
                    // drawWidth 300, a span of 60 and a top volume of 120 give 2 px per unit, so
                    // the largest row is 240 px long.
                    volumeUnit = ((drawWidth - (priceLineRight - priceLineLeft)) / findDominantPrice(priceColorMap));
                    setTickAmountPaintLineWidth(priceColorMap);
                    // Widths are set before the rows are drawn, because drawTickRows uses
                    // tickPaint's stroke width as the touch hit band.
                    selectedTickRow = drawTickRows(canvas, priceColorMap, tickPaint, false);
                    bluePaint.setStrokeWidth(tickPaint.getStrokeWidth());
                    drawTickLine(canvas, selectedTickRow, leftBound, bluePaint);
                }

            } else {
                volumeUnit = ((drawWidth - (priceLineRight - priceLineLeft)) / findDominantPrice(timeColorMap));
                setTickAmountPaintLineWidth(timeColorMap);
                float[] tickRow = drawTickRows(canvas, timeColorMap, tickPaint, false);
                // Stored before the second-area call, which compares the second map's prices
                // against this row's price.
                selectedTickRow = tickRow;
                float[] tickRow2;
                // The second-area paint follows the mode: grey for rugbyMode, purple while
                // zooming, brown otherwise. The highlight paint picks pink, purple or orange the
                // same way.
                if (rugbyMode) {
                    tickRow2 = drawTickRows(canvas, volumeColorMap, tickPaintGrey, true);

                } else if (zooming) {
                    tickRow2 = drawTickRows(canvas, volumeColorMap, tickPaintPurple, false);
                } else {
                    tickRow2 = drawTickRows(canvas, volumeColorMap, tickPaintBrown, true);
                }

                bluePaint.setStrokeWidth(tickPaint.getStrokeWidth());
                orangePaint.setStrokeWidth(tickPaint.getStrokeWidth());
                pinkPaint.setStrokeWidth(tickPaint.getStrokeWidth());
                purplePaint.setStrokeWidth(tickPaint.getStrokeWidth());
                Paint volumePaint = rugbyMode ? pinkPaint : orangePaint;
                volumePaint = zooming ? purplePaint : volumePaint;
                if (tickRow != null && tickRow2 != null) {
                    // When the two selected rows differ in price, only the second-area highlight
                    // is drawn. When they match, both are drawn, the second one on top.
                    if (tickRow[0] != tickRow2[0]) {
                        drawTickLine(canvas, tickRow2, leftBound, volumePaint);
                    } else {
                        drawTickLine(canvas, tickRow, leftBound, bluePaint);
                        drawTickLine(canvas, tickRow2, leftBound, volumePaint);

                    }
                } else {
                    // Either row may be null here; drawTickLine returns early on null.
                    drawTickLine(canvas, tickRow, leftBound, bluePaint);
                    drawTickLine(canvas, tickRow2, leftBound, volumePaint);
                }
            }
        }
    }

    /**
     * 根據新 Volume Map 動態設定 tick 與 amount 線條寬度。
     *
     * @param volumePriceMap 新的價格-成交量對應
     */
    private void setTickAmountPaintLineWidth(Map<Float, Integer> volumePriceMap) {
        // 初始最小值為 10dp
        float minGapWidth = DrawUtil.dpToPx(context, 10);

        // Each row's stroke width becomes the smallest pixel gap between any two prices times 0.7,
        // capped at 10dp. Example: 10.00 and 10.05 with priceScale 2 give 0.05 * 2 * 100 * 0.7 = 7
        // px, which leaves a gap between adjacent rows. Every pair is compared in both orders, and
        // a null map leaves the widths unchanged.
        if (volumePriceMap != null) {
            // 找出價格間距中最小的，並根據價格轉換比例設定線寬
            for (Float priceA : volumePriceMap.keySet()) {
                for (Float priceB : volumePriceMap.keySet()) {
                    if (priceB.equals(priceA))
                        continue;

                    // 計算兩個價格之間轉換為畫布 Y 的差（再乘上 0.7 作為線條寬度係數）
                    float diff = Math.abs(priceA - priceB) * priceScale * 100 * 0.7f;
                    if (minGapWidth > diff) {
                        minGapWidth = diff;
                    }
                }
            }

            // 更新各種 Volume 畫筆寬度
            tickPaintBrown.setStrokeWidth(minGapWidth);
            tickPaint.setStrokeWidth(minGapWidth);
            tickPaintGrey.setStrokeWidth(minGapWidth);
            tickPaintPurple.setStrokeWidth(minGapWidth);
        }
    }

    //繪製球線虛線與其陰影區域
    private void setVolumeTickArea(Canvas canvas) {

        // For each ball-line entry, data1 and data2 give two prices. data3 and data4, times
        // rangePadding, offset a dashed line above the data1 price and another below the data2
        // price. All four outlines hang from y 0, the view top, so each pair of them is subtracted
        // to leave a band between a price line and its dashed offset line.
        Path pathInside = new Path();
        Path pathOutside = new Path();
        Path pathInsideGold = new Path();
        Path pathOutsideControl = new Path();


        float rX = 0;
        float rY = 0;
        float pX = 0;
        float pY = 0;


        float pX1 = 0;
        float pY1 = 0;
        float pX2 = 0;
        float pY2 = 0;

        int i = 0;
        for (ItemBallData single : ballDataList) {

            float value = (Float.valueOf(single.data1) - minPrice) * 100;
            float value2 = (Float.valueOf(single.data2) - minPrice) * 100;

            String time = single.time;
            String data3 = single.data3;
            String data4 = single.data4;

            int xdata = 0;
            // x is computed from minutes only for four-digit times on a non-scrolling chart;
            // otherwise it is 0 and the point sits at leftBound.
            if (time.length() <= 4 && !haveScroll) {
                int intt = Integer.valueOf(time);
                xdata = intt / 100 * 60 + intt % 100 - 540;
            }

            float pointX = leftBound + (zoomUnit * xdata);
            float pointX2 = leftBound + (zoomUnit * xdata);
            float pointX1 = leftBound + (zoomUnit * xdata);

            float pointY = gridYs.get(0) - (priceScale * value) - (((rangePadding) * Float.valueOf(data3)) * priceScale);
            float pointY2 = gridYs.get(0) - (priceScale * value2) + (((rangePadding) * Float.valueOf(data4)) * priceScale);

            float pointYShade = gridYs.get(0) - priceScale * value;
            float pointXShade2 = zoomUnit * xdata + leftBound;
            float pointYShade2 = gridYs.get(0) - value2 * priceScale;

            // A data1 below minPrice keeps the previous upper y, so the line does not drop below
            // the grid.
            if (value < 0) {
                pointY = rY;
                pointYShade = pointY;
            }
            // A previous point at (0, 0) counts as unset and is seeded with the current point, so
            // the first dashed segment has zero length.
            if (rX == 0 && rY == 0) {
                rY = pointY;
                rX = pointX;
            }

            if (pX == 0 && pY == 0) {
                pY = pointY2;
                pX = pointX2;
            }

            if (pX1 == 0 && pY1 == 0) {
                pY1 = pointYShade;
                pX1 = pointX1;
            }

            if (pX2 == 0 && pY2 == 0) {
                pY2 = pointYShade2;
                pX2 = pointXShade2;
            }

            // Each outline starts at y 0 at the first x, so every polygon is bounded by the view
            // top.
            if (i == 0) {
                pathInside.moveTo(rX, 0);
                pathInsideGold.moveTo(pX1, 0);
                pathOutsideControl.moveTo(pX, 0);
                pathOutside.moveTo(pX2, 0);
            }
            pathInside.lineTo(rX, rY);
            pathInsideGold.lineTo(pX1, pY1);
            pathOutsideControl.lineTo(pX, pY);
            pathOutside.lineTo(pX2, pY2);

            // The dashed lines join the previous point to this one. The stored previous x values
            // are updated just below.
            canvas.drawLine(rX, rY, pointX, pointY, dashedRisePaint);
            canvas.drawLine(pX, pY, pointX2, pointY2, dashedFallPaint);

            // A "1330" entry is extended horizontally to slot 270, and the next segment then
            // starts from that x.
            if (time.equals("1330")) {//add end line
                canvas.drawLine(pointX, pointY, leftBound + (zoomUnit * 270), pointY, dashedRisePaint);
                canvas.drawLine(pointX2, pointY2, leftBound + (zoomUnit * 270), pointY2, dashedFallPaint);
                pX1 = leftBound + (zoomUnit * 270);
                pointXShade2 = leftBound + (zoomUnit * 270);
                rX = leftBound + (zoomUnit * 270);
                pX = leftBound + (zoomUnit * 270);
            } else {
                rX = pointX;
                pX = pointX2;
                pX1 = pointX1;
            }

            // The last entry closes each outline back up to y 0, running past slot 270 first when
            // that entry is "1330".
            if (i == ballDataList.size() - 1) {
                pathInside.lineTo(rX, pointY);
                pathInsideGold.lineTo(pX1, pointYShade);
                pathOutsideControl.lineTo(pX, pointY2);
                pathOutside.lineTo(pointXShade2, pointYShade2);
                if (time.equals("1330")) {//add end line
                    pathInside.lineTo(leftBound + (zoomUnit * 270), pointY);
                    pathInsideGold.lineTo(leftBound + (zoomUnit * 270), pointYShade);
                    pathInside.lineTo(leftBound + (zoomUnit * 270), 0);
                    pathInsideGold.lineTo(leftBound + (zoomUnit * 270), 0);

                    pathOutsideControl.lineTo(leftBound + (zoomUnit * 270), pointY2);
                    pathOutside.lineTo(leftBound + (zoomUnit * 270), pointYShade2);
                    pathOutsideControl.lineTo(leftBound + (zoomUnit * 270), 0);
                    pathOutside.lineTo(leftBound + (zoomUnit * 270), 0);
                }
                pathInside.lineTo(rX, 0);
                pathInsideGold.lineTo(pX1, 0);
                pathOutsideControl.lineTo(pX, 0);
                pathOutside.lineTo(pointXShade2, 0);

            }

            i++;
            pY2 = pointYShade2;
            pX2 = pointXShade2;
            rY = pointY;
            pY1 = pointYShade;
            pY = pointY2;
        }
        pathInside.close();
        pathInsideGold.close();
        pathOutsideControl.close();
        pathOutside.close();
        // Subtracting the inner outlines leaves the gold band between the data1 line and its upper
        // dashed line, and the lower band between the data2 line and its dashed line. Path.op
        // needs API 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            pathInsideGold.op(pathInside, Path.Op.DIFFERENCE);
            pathOutsideControl.op(pathOutside, Path.Op.DIFFERENCE);
        }

        canvas.drawPath(pathInsideGold, goldShaderPaint);
        canvas.drawPath(pathOutsideControl, controlShaderPaint);
    }

    /**
     * 設定上漲漸層顏色
     */
    public void setRiseGradientColors(int startColor, int endColor) {
        // setDrawRise builds a new shader every frame, so the new colours show on the next draw.
        this.riseGradientColor1 = startColor;
        this.riseGradientColor2 = endColor;
    }

    public void setCycleEnabled(boolean cycleEnabled) {
        // Switches the layer type. setDrawLight draws its blurred glow only while this flag is
        // set, and hardware rendering on older platform versions does not apply a blur mask
        // filter.
        this.softwareLayer = cycleEnabled;
        if (softwareLayer) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            setCycleRun(true);
        } else {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    /**
     * 清除選取的資料與觸控位置
     */
    public void resetSelection() {
        selectedTickRow = null;
        primaryMaxTick = null;
        secondaryMaxTick = null;
        latestBallData = null;
        touchY = -5f;
    }

    public boolean calculateMacdRange() {

        return seeEnabled;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps this pair of calls from registering the same listener twice.
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistered before the base detach, so no layout callback reaches a detached view.
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A measure pass recomputes zoomUnit from the measured width without keeping the saved bar
        // width.
        if (itemData != null)
            updateLayout(false);

    }

    /**
     * 設定球線資料
     *
     * @param ballDataList
     */
    public void setBallLineList(List<ItemBallData> ballDataList) {
        this.ballDataList = ballDataList;
        // Sorts the caller's list in place by comparing time strings character by character, so
        // "0930" comes before "1000". drawYAxisLabels and setVolumeTickArea join points in this
        // order and read the last entry as the latest one.
        Collections.sort(this.ballDataList, new Comparator<ItemBallData>() {
            @Override
            public int compare(ItemBallData o1, ItemBallData o2) {
                return o1.time.compareTo(o2.time);
            }
        });


        // Ball lines are drawn only during a long press, so a redraw is requested only then.
        if (longPressed && this.ballDataList != null && this.ballDataList.size() != 0) {
            postInvalidate();
        }

    }

    /**
     * 預期值 點位資料
     *
     * @param expectedValueData 預期值
     */
    public void setExpectedValueData(ItemOwlData expectedValueData) {
        this.expectedValueData = expectedValueData;
        if (this.expectedValueData != null && this.expectedValueData.getCount() > 0) {
            postInvalidate();
        }
    }

    /**
     * 設定下跌線顏色
     *
     * @param color
     */
    public void setFallenLineColor(final int color) {
        fallenLinePaint.setColor(color);
    }

    /**
     * 新增一筆資料
     *
     * @param add
     */
    public void setItemData(ArrayList<String> add) {
        // Rows can only be appended to an existing data set; before setItemOwlData this call does
        // nothing.
        if (itemData == null) {
            return;
        }
        itemData.addItem(add);

        // Recomputes zoomUnit, visibleCount and minOffset so that the x spacing and scroll range
        // cover the new row count.
        updateLayout(false);
        if (!cycleRun) {
            postInvalidate();
        }
    }

    /**
     * 設定資料集
     *
     * @param data 新資料集
     */
    @Override
    public void setItemOwlData(final ItemOwlData data) {
        itemData = data;
        super.setItemOwlData(data);

        // A drawWidth of 0 means the view has not been measured yet. The global layout listener
        // runs updateLayout once layout happens.
        if (drawWidth == 0) {
            // 尚未完成第一次佈局
            return;
        }

        // Setting minOffset to 0 makes updateLayout move offsetX to the new minimum, so a fresh
        // data set starts scrolled to its end.
        minOffset = 0;
        zoomUnit = minZoomUnit;
        updateLayout(false);

        if (!cycleRun) {
            postInvalidate();
        }
    }

    @Override
    public void setMACDData(final ItemOwlData data) {
        super.setMACDData(data);
        postInvalidate();
    }

    /**
     * 即時氣泡資料
     *
     * @param jsonString jsonstring
     */
    public void setRealTimeBubble(String jsonString) {
        Log.d("bubbleA", "bubbleDataJSON = " + jsonString);
        if (jsonString == null || jsonString.isEmpty()) {
            bubbleList = new ArrayList<>();
        }
        // parseBubbleJson returns an empty list for an empty or unparsable payload, and no redraw
        // is requested then.
        bubbleList = parseBubbleJson(jsonString);
        if (bubbleList != null && bubbleList.size() > 0) {
            postInvalidate();
        }
    }

    /**
     * 設定上漲線顏色
     *
     * @param color
     */
    public void setRiseLineColor(final int color) {
        riseLinePaint.setColor(color);
    }

    public void setSee(boolean see) {
        // Enabling see mode also switches touch tracking, and any change clears the selected rows
        // and touchY.
        seeEnabled = see;
        touchTracking = see;
        resetSelection();
    }

    public void setTrendMode(int mode) {
        trendMode = mode;
    }

    public void setFallGradientColors(int color1, int color2) {
        this.fallGradientColor1 = color1;
        this.fallGradientColor2 = color2;
    }

    // 找出成交量最大價格以下，量低於其一半的第一個價格
    private float findVolumeSupportPrice(Map<Float, Integer> priceMap) {

        // Returns the highest price below the peak-volume price whose volume is under half the
        // peak. Example: {10.2: 40, 10.1: 100, 10.0: 60, 9.9: 30} has its peak at 10.1, so the
        // threshold is 50; 10.0 has 60, so 9.9 with 30 is returned. The result is 0 when no price
        // qualifies.
        float maxPrice = 0f, su = 0f;
        int supportVolume = 0;

        // Descending order makes the second loop meet the highest qualifying price first. Only a
        // strictly larger volume replaces the peak, so a tie goes to the higher price.
        Map<Float, Integer> sortedMap = new TreeMap<>(new Comparator<Float>() {
            @Override
            public int compare(Float k1, Float k2) {
                return k2.compareTo(k1);
            }
        });
        sortedMap.putAll(priceMap);


        int maxVolume = 0;
        for (float price : sortedMap.keySet()) {
            int volume = priceMap.get(price);
            if (volume > maxVolume) {
                maxVolume = volume;
                maxPrice = price;
                // Integer halving, so a peak of 101 gives a threshold of 50.
                supportVolume = maxVolume / 2;
            }
        }

        for (float key : sortedMap.keySet()) {
            float price = key;
            if (price < maxPrice && priceMap.get(price) < supportVolume) {
                su = price;
                break;
            }
        }

        return su;
    }


    /**
     * 設定價量分布資料
     *
     * @param
     */
    public void setVolumeMaps(Map<Float, Integer> priceMap, Map<Float, Integer> volumeMap, Map<Float, Integer> timemap) {
        priceColorMap = priceMap;
        volumeColorMap = volumeMap;
        timeColorMap = timemap;

        // Totals are computed for the bounds view: from priceColorMap when visible, otherwise
        // from timeColorMap. Example: {10.0: 5, 10.1: 7} gives totalVolume 12 and minVolumePrice
        // 10.0.
        if (priceColorMap != null || !visible) {
            // When visible is set and priceColorMap is null, the totals are left as they were and
            // no redraw is requested.
            totalVolume = 0;
            minVolumePrice = Float.MAX_VALUE;
            if (visible) {

                for (float key : priceColorMap.keySet()) {

                    int value = priceColorMap.get(key);
                    totalVolume += value;
                    if (minVolumePrice > key) {
                        minVolumePrice = key;
                    }
                }
            } else if (volumeColorMap != null && timeColorMap != null) {
                for (float key : timeColorMap.keySet()) {

                    int value = timeColorMap.get(key);
                    totalVolume += value;
                    if (minVolumePrice > key) {
                        minVolumePrice = key;
                    }
                }
            }

            postInvalidate();
        }
    }


    @Override
    public void drawContent(Canvas canvas) {
        // The empty state needs all three maps to be null; item data alone does not prevent it.
        if (emptyStateEnabled && priceColorMap == null && volumeColorMap == null && timeColorMap == null) {
            super.setDrawEmpty(canvas);
            return;
        }

        if (itemData == null && priceColorMap == null && volumeColorMap == null && timeColorMap == null) {
            return;
        }

        // levelCount is set before the base drawing and before updatePriceScale reads
        // gridYs.get(levelCount - 1). A priceMode outside 0, 2, 3 and 4 keeps the previous value.
        if (priceMode == 0) {
            if (!showBounds)
                levelCount = 9;
            else {
                levelCount = 5;
            }
        } else if (priceMode == 2) {
            levelCount = 5;
        } else if (priceMode == 3) {
            if (!showBounds)
                levelCount = 9;
            else {
                levelCount = 5;
            }
        } else if (priceMode == 4) {
            levelCount = 11;
        }
        super.drawContent(canvas);
        // An exception from scaling or drawing is printed, and the frame ends with only the base
        // content drawn.
        try {
            updatePriceScale();
            setDrawPrice(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*畫黃金線與吹哨線及其標籤*/
    private void drawYAxisLabels(Canvas canvas) {

        // Walks the time-sorted ball-line entries and draws the gold line through the data1 prices
        // and the blow line through the data2 prices. It places their labels, chooses
        // latestBallData from the touch, and tags the last entry's prices at the left edge.
        float pX1 = 0;
        float pY1 = 0;
        float pX4 = 0;
        float pY4 = 0;

        String data1 = "";
        String data2 = "";
        String data3 = "";
        String data4 = "";
        for (ItemBallData single : ballDataList) {

            float value = (Float.valueOf(single.data1) - minPrice) * 100;
            float value2 = (Float.valueOf(single.data2) - minPrice) * 100;

            String time = single.time;
            data1 = single.data1;
            data2 = single.data2;
            data3 = single.data3;
            data4 = single.data4;

            int xdata = 0;
            if (time.length() <= 4 && !haveScroll) {
                int intt = Integer.valueOf(time);
                xdata = intt / 100 * 60 + intt % 100 - 540;
            }
            float pointX = leftBound + (zoomUnit * xdata);
            float pointX4 = zoomUnit * xdata + leftBound;

            float pointY1 = gridYs.get(0) - (priceScale * value);
            float pointY4 = gridYs.get(0) - (value2 * priceScale);

            // A data1 below minPrice keeps the previous gold y.
            if (value < 0) {
                pointY1 = pY1;
            }
            // A previous point at (0, 0) counts as unset and is seeded with the current point, so
            // the first segment has zero length.
            if (pX1 == 0 && pY1 == 0) {
                pY1 = pointY1;
                pX1 = pointX;
            }
            if (pX4 == 0 && pY4 == 0) {
                pX4 = pointX4;
                pY4 = pointY4;
            }

            canvas.drawLine(pX1, pY1, pointX, pointY1, goldPaint);//黃金線
            canvas.drawLine(pX4, pY4, pointX4, pointY4, redPaint);//吹哨線

            if (time.equals("1330")) {//add end line
                canvas.drawLine(pointX, pointY1, leftBound + (zoomUnit * 270), pointY1, goldPaint);
                canvas.drawLine(pointX4, pointY4, leftBound + (zoomUnit * 270), pointY4, redPaint);
                pX4 = leftBound + (zoomUnit * 270);
                pX1 = leftBound + (zoomUnit * 270);
            } else {
                pX4 = pointX4;
                pX1 = pointX;
            }

            // Past slot 230 the labels are kept apart from the lines: the gold label goes at least
            // 15dp above its line and the blow label 10dp below its line. Up to slot 230 they
            // simply follow the lines.
            if (xdata > 230) {
                if (goldLineY >= pointY1) {
                    goldLineY = pointY1 - DrawUtil.dpToPx(context, 15f);
                }
                if (blowLineY <= pointY4) {
                    blowLineY = DrawUtil.dpToPx(context, 10f) + pointY4;
                }
            } else {
                goldLineY = pointY1;
                blowLineY = pointY4;
            }

            // The gold label is kept at least 15dp from the view top, and the blow label 15dp
            // above the bottom grid line.
            if (goldLineY < DrawUtil.dpToPx(context, 15f)) {
                goldLineY = DrawUtil.dpToPx(context, 15f);
            }

            if (blowLineY > gridYs.get(0) - DrawUtil.dpToPx(context, 15f)) {
                blowLineY = gridYs.get(0) - DrawUtil.dpToPx(context, 15f);
            }


            // Picks the entry whose x is within half a slot of touchX. Example: zoomUnit 2 and
            // touchX 100 accept x from 99 to 101.
            if ((pX1 >= touchX - zoomUnit / 2 && pX1 <= touchX + zoomUnit / 2)) {
                latestBallData = new float[]{Float.valueOf(data1), Float.valueOf(data2), Float.valueOf(data3), Float.valueOf(data4), pX1, pointY1, pX4, pointY4};
            }

            // A touch at or left of leftBound plus half a slot takes the first entry, placed one
            // slot to the right of leftBound.
            if (leftBound >= touchX - zoomUnit / 2) {//觸控點在最左側時取第一筆
                value = (Float.valueOf(ballDataList.get(0).data1) - minPrice) * 100;
                value2 = (Float.valueOf(ballDataList.get(0).data2) - minPrice) * 100;

                data1 = ballDataList.get(0).data1;
                data2 = ballDataList.get(0).data2;
                data3 = ballDataList.get(0).data3;
                data4 = ballDataList.get(0).data4;

                latestBallData = new float[]{Float.valueOf(data1), Float.valueOf(data2), Float.valueOf(data3), Float.valueOf(data4), leftBound + zoomUnit, gridYs.get(0) - (value * priceScale),
                        leftBound + zoomUnit, gridYs.get(0) - (value2 * priceScale)};
            }

            pY1 = pointY1;
            pY4 = pointY4;
        }


        if (seeEnabled) {

            try {
                // With no touch (-5) or a touch past the last x, the last entry is taken instead.
                if (touchX == -5f || touchX + zoomUnit / 2 > pX1) {
                    latestBallData = new float[]{Float.valueOf(data1), Float.valueOf(data2), Float.valueOf(data3),
                            Float.valueOf(data4), pX1, pY1, pX4, pY4};
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        /*繪製點位標示*/
        drawPriceTagMid(canvas, Float.valueOf(ballDataList.get(ballDataList.size() - 1).data1), pY1);
        drawPriceTagHigh(canvas, Float.valueOf(ballDataList.get(ballDataList.size() - 1).data2), pY4);

        drawGoldLineLabel(canvas, pX1, pY1);//金線
        drawBlowLineLabel(canvas, pX4, pY4);//吹線

    }

    @Override
    public void recalculate() {
        super.recalculate();
        // zoomUnit is saved first so that updateLayout(true) keeps the current bar width instead
        // of recomputing it.
        savedBarWidth = zoomUnit;//先存之後用再還原
        updateLayout(true);
        postInvalidate();
    }

    private void drawGridAndLabels(Canvas canvas) {

        // Prints the four ball-line values from latestBallData as plain float text, for example
        // 12.5 prints as "12.5", in a box at rightBound.
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setStrokeWidth(2);
        textPaint.setTextSize(DrawUtil.dpToPx(context, 10));
        textPaint.setColor(Color.WHITE);

        String string1 = "支撐均價: " + latestBallData[1];
        String string2 = "壓力均價: " + latestBallData[0];
        String string5 = "上檔累積量: " + latestBallData[2] + "%";
        String string6 = "下檔累積量: " + latestBallData[3] + "%";


        // The box width comes from the upper-volume line plus 10 px, and the text is right-aligned
        // to that width.
        float maxTextLength = textPaint.measureText(string5) + 10;

        // When the midpoint of the gold and blow y values lies below half of topBound, the box
        // goes near the view top (1dp to 85dp). Otherwise it sits just above topBound.
        if (((latestBallData[5] + latestBallData[7]) / 2 > topBound / 2)) {
            /*畫在上方*/
            canvas.drawText(string1, rightBound - maxTextLength - DrawUtil.dpToPx(context, 1), DrawUtil.dpToPx(context, 80) - DrawUtil.dpToPx(context, 60), textPaint);
            canvas.drawText(string2, rightBound - maxTextLength - DrawUtil.dpToPx(context, 1), DrawUtil.dpToPx(context, 80) - DrawUtil.dpToPx(context, 40), textPaint);
            canvas.drawText(string5, rightBound - maxTextLength - DrawUtil.dpToPx(context, 1), DrawUtil.dpToPx(context, 80) - DrawUtil.dpToPx(context, 20), textPaint);
            canvas.drawText(string6, rightBound - maxTextLength - DrawUtil.dpToPx(context, 1), DrawUtil.dpToPx(context, 80) - DrawUtil.dpToPx(context, 0), textPaint);
            canvas.drawRect(rightBound - maxTextLength - DrawUtil.dpToPx(context, 5), DrawUtil.dpToPx(context, 1), rightBound, DrawUtil.dpToPx(context, 80) + DrawUtil.dpToPx(context, 5), infoBoxPaint);
        } else {
            /*畫在下方*/
            canvas.drawText(string1, rightBound - maxTextLength - DrawUtil.dpToPx(context, 1), topBound - DrawUtil.dpToPx(context, 80) + DrawUtil.dpToPx(context, 10), textPaint);
            canvas.drawText(string2, rightBound - maxTextLength - DrawUtil.dpToPx(context, 1), topBound - DrawUtil.dpToPx(context, 80) + DrawUtil.dpToPx(context, 30), textPaint);
            canvas.drawText(string5, rightBound - maxTextLength - DrawUtil.dpToPx(context, 1), topBound - DrawUtil.dpToPx(context, 80) + DrawUtil.dpToPx(context, 50), textPaint);
            canvas.drawText(string6, rightBound - maxTextLength - DrawUtil.dpToPx(context, 1), topBound - DrawUtil.dpToPx(context, 80) + DrawUtil.dpToPx(context, 70), textPaint);
            canvas.drawRect(rightBound - maxTextLength - DrawUtil.dpToPx(context, 5), topBound - DrawUtil.dpToPx(context, 1), rightBound, topBound - DrawUtil.dpToPx(context, 80) - DrawUtil.dpToPx(context, 5), infoBoxPaint);

        }
    }

    // 繪製吹哨線價格標籤
    private void drawPriceTagHigh(Canvas canvas, float price, float positionY) {
        String text = "";

        // Precision drops as the price grows: 523.7 prints "523" (truncated), 123.46 prints
        // "123.5" and 12.3 prints "12.30".
        if (price >= 500) {
            text = String.format(Locale.getDefault(), "%d", (int) price);
        } else if (price < 500 && price >= 100) {
            text = String.format(Locale.getDefault(), "%.1f", price);
        } else if (price < 100) {
            text = String.format(Locale.getDefault(), "%.2f", price);
        }


        Rect bounds = new Rect();
        textPaint5.setColor(Color.parseColor("#FF4A4A4A"));
        textPaint5.getTextBounds(text, 0, text.length(), bounds);
        int textHeight = bounds.height();
        float textwidth = textPaint5.measureText(text);
        // The box uses the price colour, and the paint is then reset to the label colour that
        // drawBlowLineLabel expects.
        circlePaint3.setColor(ContextCompat.getColor(context, R.color.circleprice3));
        canvas.drawRect(leftBound - textwidth - DrawUtil.dpToPx(context, 8), positionY + textHeight / 2f + DrawUtil.dpToPx(context, 5), leftBound - DrawUtil.dpToPx(context, 3),
                positionY - textHeight / 2f - DrawUtil.dpToPx(context, 3), circlePaint3);
        circlePaint3.setColor(ContextCompat.getColor(context, R.color.circletext3));
        // The text x is clamped to 0, so a wide tag stays on screen while its box may extend past
        // the left edge.
        canvas.drawText(text, leftBound - textwidth - DrawUtil.dpToPx(context, 5) < 0 ? 0 : leftBound - textwidth - DrawUtil.dpToPx(context, 5), positionY + textHeight / 2f, textPaint5);
    }

    // 繪製黃金線價格標籤
    private void drawPriceTagMid(Canvas canvas, float price, float positionY) {
        String text = "";

        if (price >= 500) {
            text = String.format(Locale.getDefault(), "%d", (int) price);
        } else if (price < 500 && price >= 100) {
            text = String.format(Locale.getDefault(), "%.1f", price);
        } else if (price < 100) {
            text = String.format(Locale.getDefault(), "%.2f", price);
        }


        Rect bounds = new Rect();
        textPaint5.setColor(Color.parseColor("#FF4A4A4A"));
        textPaint5.getTextBounds(text, 0, text.length(), bounds);
        int textHeight = bounds.height();
        float textwidth = textPaint5.measureText(text);
        // Same switch and restore as in drawPriceTagHigh, on circlePaint2, which drawGoldLineLabel
        // uses.
        circlePaint2.setColor(ContextCompat.getColor(context, R.color.circleprice2));
        canvas.drawRect(leftBound - textwidth - DrawUtil.dpToPx(context, 8), positionY + textHeight / 2f + DrawUtil.dpToPx(context, 5), leftBound - DrawUtil.dpToPx(context, 3),
                positionY - textHeight / 2f - DrawUtil.dpToPx(context, 3), circlePaint2);
        circlePaint2.setColor(ContextCompat.getColor(context, R.color.circletext2));
        canvas.drawText(text, leftBound - textwidth - DrawUtil.dpToPx(context, 5) < 0 ? 0 : leftBound - textwidth - DrawUtil.dpToPx(context, 5), positionY + textHeight / 2f, textPaint5);
    }

    @Override
    public void clearItemData() {
        // The bubble list is emptied in place rather than set to null, so drawBubble's size check
        // sees zero.
        priceColorMap = null;
        volumeColorMap = null;
        timeColorMap = null;
        expectedValueData = null;
        ballDataList = null;
        if (bubbleList != null) {
            bubbleList.clear();
        }
        super.clearItemData();

    }

    public void setMaxMinEnabled(boolean maxMinEnabled) {
        this.maxMinEnabled = maxMinEnabled;
    }

    public void clear() {
        clearItemData();
    }

    public void clearData() {
        clearItemData();
    }

    /** Redraws the chart; with its data cleared it draws the empty chart. */
    public void refreshChart() {
        if (itemData != null) recalculate();
        else postInvalidate();
    }

    /** Recomputes the price range and the grid from the data. */
    public void initPaints3() {
        initPaints();
    }

    public boolean isFocusing() {
        // True while a focus cross is enabled or a long press is active.
        return focusEnabled || longPressed;
    }

    public void setRange(float close, float high, float low, boolean dataChanged) {
        setPriceRange(close, high, low, dataChanged);
    }

    /** The cross line that follows a touch, with the focus data drawn beside it. */
    public void setCrossLine(boolean enabled, OnFocusDataListener listener) {
        // setCrossLine and setAutoLoad both forward to the same setFocusEnabled call.
        setFocusEnabled(enabled, listener);
    }

    public void setAutoLoad(boolean enabled, OnFocusDataListener listener) {
        setFocusEnabled(enabled, listener);
    }

    public void setTouchEnabled(boolean enabled) {
        touchTracking = enabled;
    }

    public void setDisplayType(int type) {
        setTrendMode(type);
    }

    /** Where the price labels go: -1 none, 0 right, 1 left. */
    public void setDrawType(int type) {
        setMeasureMode(type);
    }

    public void setShowLabels(boolean show) {
        // Per setDrawType's mapping, showing uses label mode 0 and hiding uses -1.
        setMeasureMode(show ? 0 : -1);
    }

    public void setDrawAxis(boolean show) {
        setTimeAxisVisible(show);
    }

    public void setShowVolume(boolean show) {
        setTopPanelVisible(show);
    }

    public void setShowGrid(boolean show) {
        // setShowGrid and setShowFrame both write showGridLines, which controls the left axis line
        // in setDrawPrice; the last call wins.
        showGridLines = show;
    }

    public void setShowFrame(boolean show) {
        showGridLines = show;
    }

    /** The expected-value line over the price line. */
    public void setShowAverage(boolean show) {
        showHighlight = show;
    }

    public void setLineWidth(int widthDp) {
        // The width is given in dp and applied to both the rise and fall line paints.
        riseLinePaint.setStrokeWidth(DrawUtil.dpToPx(context, widthDp));
        fallenLinePaint.setStrokeWidth(DrawUtil.dpToPx(context, widthDp));
    }

    public void setRiseShaderColors(int color1, int color2) {
        // The shader and fill setters are aliases of the two gradient setters.
        setRiseGradientColors(color1, color2);
    }

    public void setFallenShaderColors(int color1, int color2) {
        setFallGradientColors(color1, color2);
    }

    public void setRiseFillColors(int color1, int color2) {
        setRiseGradientColors(color1, color2);
    }

    public void setFallenFillColors(int color1, int color2) {
        setFallGradientColors(color1, color2);
    }

    private void drawGridLines(Canvas canvas) {
        // The support line, bands and ball lines need at least one entry, since drawYAxisLabels
        // reads the last entry.
        if (ballDataList == null || ballDataList.size() == 0)
            return;
        drawXLabels(canvas);
        setVolumeTickArea(canvas);
        drawYAxisLabels(canvas);
    }

    private float findDominantPrice(Map<Float, Integer> volumeMap) {
        // Returns the largest volume as a float, 0 for a null or empty map. setDrawTickAmount
        // divides by it to get volumeUnit.
        int dominantVolume = 0;

        if (volumeMap != null) {
            for (float key : volumeMap.keySet()) {
                int amount = volumeMap.get(key);
                if (amount > dominantVolume) {
                    dominantVolume = amount;
                }
            }
        }
        return dominantVolume;
    }

    // 繪製各價位的量橫條，並回傳觸控所選的那一列
    private float[] drawTickRows(Canvas canvas, Map<Float, Integer> volumeMap, Paint paint, boolean isSecondArea) {

        // Draws one horizontal bar per price, volumeUnit * volume long, and returns the {price,
        // volume, width, y} row selected for this area. The first area returns primaryMaxTick; the
        // second area returns secondaryMaxTick, which is kept only when selectedTickRow's price
        // also appears in this map.
        boolean selected = false;

        if (volumeMap != null) {
            for (float price : volumeMap.keySet()) {
                int volume = volumeMap.get(price);
                float width = volumeUnit * volume;
                float supportTop = gridYs.get(0) - (price - minPrice) * 100 * priceScale;

                // A see-mode touch hits a row when touchY lies within 4/5 of the stroke width of
                // the row's y. Example: a stroke of 10 gives a band of ±8 px.
                if (supportTop - tickPaint.getStrokeWidth() * 4f / 5f <= touchY && supportTop + tickPaint.getStrokeWidth() * 4f / 5f >= touchY && seeEnabled && touchY != -5f) {
                    if (isSecondArea)
                        secondaryMaxTick = new float[]{price, volume, width, supportTop};
                    else
                        primaryMaxTick = new float[]{price, volume, width, supportTop};

                }
                if (isSecondArea && selectedTickRow != null && selectedTickRow[0] == price) {
                    selected = true;
                }

                // The zero-length line is drawn first, then the full bar from leftBound.
                canvas.drawLine(leftBound, supportTop, leftBound, supportTop, paint);
                canvas.drawLine(leftBound, supportTop, leftBound + width, supportTop, paint);
            }

            // With no touched row in see mode, the first area falls back to the minVolumePrice
            // row. The second area does the same only when its map holds that price.
            if (seeEnabled) {
                if (primaryMaxTick == null && !isSecondArea) {
                    int volume = volumeMap.get(minVolumePrice);
                    float width = volumeUnit * volume;
                    float supportTop = gridYs.get(0) - (minVolumePrice - minPrice) * 100 * priceScale;
                    primaryMaxTick = new float[]{minVolumePrice, volume, width, supportTop};
                    return primaryMaxTick;
                } else if (secondaryMaxTick == null && isSecondArea) {
                    if (volumeMap.containsKey(minVolumePrice)) {
                        int volume = volumeMap.get(minVolumePrice);
                        float width = volumeUnit * volume;
                        float supportTop = gridYs.get(0) - (minVolumePrice - minPrice) * 100 * priceScale;
                        secondaryMaxTick = new float[]{minVolumePrice, volume, width, supportTop};

                    }

                }

            }

            // Drops the second-area row unless the map contains the price of the first area's
            // selected row.
            if (isSecondArea && !selected) {
                secondaryMaxTick = null;
            }

            return isSecondArea ? secondaryMaxTick : primaryMaxTick;
        }

        return null;
    }

    private int findNearestIndex(int i) {
        // Scans i from the given start to visibleCount and returns the i whose x is nearest
        // touchX; the earlier row wins ties. Example: rows at x 100 and 112 with touchX 105 give
        // distances 5 and 7, so the first row is chosen. An exception is printed and the best
        // index found so far is returned.
        float nearestDistance = Float.MAX_VALUE;
        int focusIndex = -1;

        try {
            for (; i <= visibleCount; i++) {

                ArrayList<String> position = itemData.getPosition(startIndex + i);
                if (position != null) {
                    float tempX;
                    String timeLabel = itemData.getDate(position);
                    if (timeLabel.length() > 4 || haveScroll) {//是否歷史
                        tempX = leftBound + zoomUnit * i + (scaleFactorX / 2);
                    } else {
                        int intt = Integer.valueOf(timeLabel);
                        int iHour = intt / 100;
                        int iMinute = intt % 100;
                        tempX = leftBound + zoomUnit * (iHour * 60 + iMinute - 540);
                    }

                    float distance = Math.abs(tempX - touchX);
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        focusIndex = i;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return focusIndex;
    }


    /*黃金線標籤*/
    private void drawGoldLineLabel(Canvas canvas, float X, float Y) {

        // Draws the gold-line label to the right of (X, Y). When the label would pass rightBound,
        // it is pinned to the right edge at goldLineY instead.
        Rect bounds = new Rect();
        textPaint5.setColor(Color.parseColor("#FF000000"));
        textPaint5.getTextBounds("黃金線", 0, 3, bounds);
        int textHeight = bounds.height();
        float textwidth = textPaint5.measureText("黃金線");
        // The 15dp margin includes the label's 3dp offset and its padding.
        if (X + textwidth + DrawUtil.dpToPx(context, 15) > rightBound) {
            //標籤超出右邊界，靠右邊界繪製
            canvas.drawRect(rightBound - textwidth - DrawUtil.dpToPx(context, 5), goldLineY - textHeight / 2f - DrawUtil.dpToPx(context, 3), rightBound,
                    goldLineY + textHeight / 2f + DrawUtil.dpToPx(context, 5), circlePaint2);

            canvas.drawText("黃金線", rightBound - textwidth - DrawUtil.dpToPx(context, 3), goldLineY + textHeight / 2f, textPaint5);

        } else {
            //標籤放置點位右方
            canvas.drawRect(X + DrawUtil.dpToPx(context, 3), Y - textHeight / 2f - DrawUtil.dpToPx(context, 3), X + textwidth + DrawUtil.dpToPx(context, 8),
                    Y + textHeight / 2f + DrawUtil.dpToPx(context, 5), circlePaint2);

            canvas.drawText("黃金線", X + DrawUtil.dpToPx(context, 5), Y + textHeight / 2f, textPaint5);

        }
    }

    /*畫價量橫條*/
    private void drawTickLine(Canvas canvas, float[] price, float startX, Paint targetPaint) {

        // Draws the selected row's bar again in targetPaint as a highlight, using price[2] as the
        // length and price[3] as the y.
        if (price == null) {
            return;
        }
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setTextSize(DrawUtil.dpToPx(context, 12));
        textPaint.setColor(Color.WHITE);

        canvas.drawLine(startX, price[3], startX + price[2], price[3], targetPaint);

    }


    /*吹哨線標籤*/
    private void drawBlowLineLabel(Canvas canvas, float X, float Y) {

        // Same placement as the gold label, using blowLineY when the label is pinned to
        // rightBound.
        Rect bounds = new Rect();
        textPaint5.setColor(Color.parseColor("#FF570B0B"));
        textPaint5.getTextBounds("吹哨線", 0, 3, bounds);
        int textHeight = bounds.height();
        float textwidth = textPaint5.measureText("吹哨線");

        if (X + textwidth + DrawUtil.dpToPx(context, 15) > rightBound) {
            //標籤超出右邊界，靠右邊界繪製
            canvas.drawRect(rightBound - textwidth - DrawUtil.dpToPx(context, 5), blowLineY - textHeight / 2f - DrawUtil.dpToPx(context, 3), rightBound,
                    blowLineY + textHeight / 2f + DrawUtil.dpToPx(context, 5), circlePaint3);
            canvas.drawText("吹哨線", rightBound - textwidth - DrawUtil.dpToPx(context, 3), blowLineY + textHeight / 2f, textPaint5);

        } else {
            //標籤放置點位右方
            canvas.drawRect(X + DrawUtil.dpToPx(context, 3), Y - textHeight / 2f - DrawUtil.dpToPx(context, 3), X + textwidth + DrawUtil.dpToPx(context, 8),
                    Y + textHeight / 2f + DrawUtil.dpToPx(context, 5), circlePaint3);
            canvas.drawText("吹哨線", X + DrawUtil.dpToPx(context, 5), Y + textHeight / 2f, textPaint5);


        }
    }


    /*繪製所選價位的成交資訊*/
    private void drawTradeInfoBox(Canvas canvas, float[] tick) {
        // Shows the selected row's price and volume, with the volume as a percentage of
        // totalVolume. Example: volume 30 of a total of 120 gives "30(25%)".
        if (tick == null) {
            return;
        }

        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setTextSize(DrawUtil.dpToPx(context, 12));
        textPaint.setColor(Color.WHITE);

        float amount = tick[1];
        float vlm = amount * 100 / totalVolume;
        DecimalFormat mPriceFormat = new DecimalFormat("#.#");
        DecimalFormat mamountFormat = new DecimalFormat("#");

        String string1 = "成交價格: " + tick[0];
        String string2 = "成交張數: " + mamountFormat.format(amount) + "(" + mPriceFormat.format(vlm) + "%)";

        // The box width comes from the second, longer line, and the text is right-aligned to it.
        float maxTextLength = textPaint.measureText(string2);


        // A row in the lower half, with y greater than half of topBound, puts the box near the
        // top. Otherwise the box sits just above topBound.
        if (tick[3] > topBound / 2) {
            /*畫在上方*/
            canvas.drawText(string1, rightBound - maxTextLength - DrawUtil.dpToPx(context, 5), DrawUtil.dpToPx(context, 60) - DrawUtil.dpToPx(context, 30), textPaint);
            canvas.drawText(string2, rightBound - maxTextLength - DrawUtil.dpToPx(context, 5), DrawUtil.dpToPx(context, 60) - DrawUtil.dpToPx(context, 10), textPaint);
            canvas.drawRect(rightBound - maxTextLength - DrawUtil.dpToPx(context, 10), DrawUtil.dpToPx(context, 5), rightBound, DrawUtil.dpToPx(context, 60) + DrawUtil.dpToPx(context, 5), infoBoxPaint);
        } else {
            /*畫在下方*/
            canvas.drawText(string1, rightBound - maxTextLength - DrawUtil.dpToPx(context, 5), topBound - DrawUtil.dpToPx(context, 60) + DrawUtil.dpToPx(context, 20), textPaint);
            canvas.drawText(string2, rightBound - maxTextLength - DrawUtil.dpToPx(context, 5), topBound - DrawUtil.dpToPx(context, 60) + DrawUtil.dpToPx(context, 40), textPaint);
            canvas.drawRect(rightBound - maxTextLength - DrawUtil.dpToPx(context, 10), topBound - DrawUtil.dpToPx(context, 5), rightBound, topBound - DrawUtil.dpToPx(context, 60) - DrawUtil.dpToPx(context, 5), infoBoxPaint);
        }
    }


    /**
     * 依資料筆數與寬度更新 span 寬與位移
     */
    private void updateLayout(boolean needMaintainView) {
        // Sets zoomUnit, scaleFactorX, visibleCount and the scroll bounds from the width and the
        // row count. Scrollable charts either restore savedBarWidth (when maintaining the view) or
        // divide the width by zoomDivisor and save the result.
        if (haveScroll) {
            if (needMaintainView) {
                if (savedBarWidth != 0 || zoomUnit != savedBarWidth)
                    zoomUnit = savedBarWidth;
            } else {
                // Example: drawWidth 670, paddingRight 10 and labelWidth 10 give 650 / 65 = 10 px
                // per row.
                zoomUnit = (drawWidth - paddingRight - labelWidth) / zoomDivisor;
                savedBarWidth = zoomUnit;
            }


        } else {
            // One slot per minute over 270 slots, so minute-based labels span the width. Example:
            // a usable width of 540 gives 2 px per minute.
            zoomUnit = (drawWidth - paddingRight - labelWidth) / 270f;

        }
        // scaleFactorX is two thirds of a slot; index-based x adds half of it, so points sit one
        // third into their slot.
        scaleFactorX = zoomUnit - zoomUnit / 3;
        visibleCount = itemData.getCount() - 1;

        // minOffset is minus the full content width, for example 100 rows at 8 px give -800.
        // offsetX jumps there only when minOffset was 0, which is the fresh-data case set up by
        // setItemOwlData.
        if (minOffset == 0) {
            minOffset = ((itemData.getCount()) * zoomUnit) * -1;
            offsetX = minOffset;
        } else {
            minOffset = ((itemData.getCount()) * zoomUnit) * -1;
        }

    }

    // 繪製控球線價格標籤
    private void drawPriceTagLow(Canvas canvas, float price, float positionY) {
        // Same formatting and placement as the other price tags, drawn in circlePaint1 without a
        // colour switch.
        String text = "";

        if (price >= 500) {
            text = String.format(Locale.getDefault(), "%d", (int) price);
        } else if (price < 500 && price >= 100) {
            text = String.format(Locale.getDefault(), "%.1f", price);
        } else if (price < 100) {
            text = String.format(Locale.getDefault(), "%.2f", price);
        }


        Rect bounds = new Rect();
        textPaint5.setColor(Color.parseColor("#FF4A4A4A"));
        textPaint5.getTextBounds(text, 0, text.length(), bounds);
        int textHeight = bounds.height();
        float textwidth = textPaint5.measureText(text);
        canvas.drawRect(leftBound - textwidth - DrawUtil.dpToPx(context, 8), positionY + textHeight / 2f + DrawUtil.dpToPx(context, 5), leftBound - DrawUtil.dpToPx(context, 3),
                positionY - textHeight / 2f - DrawUtil.dpToPx(context, 3), circlePaint1);
        canvas.drawText(text, leftBound - textwidth - DrawUtil.dpToPx(context, 5) < 0 ? 0 : leftBound - textwidth - DrawUtil.dpToPx(context, 5), positionY + textHeight / 2f, textPaint5);
    }

    /*繪製報價 tag*/
    private void drawQuoteTag(Canvas canvas, float X, float Y, int direction) {// direction 1、0、-1: 漲、平、跌

        // Direction 1, 0 or -1 chooses the tag colour. Any other value keeps the previous colour.
        if (direction == 1) {
            quotePaint.setColor(Color.parseColor("#FFFF4200"));
        } else if (direction == 0) {
            quotePaint.setColor(Color.parseColor("#B0FFFFFF"));
        } else if (direction == -1) {
            quotePaint.setColor(Color.parseColor("#B000FF00"));
        }


        Rect bounds = new Rect();
        textPaint5.setColor(Color.parseColor("#FF000000"));
        textPaint5.getTextBounds("報價", 0, 2, bounds);
        int textHeight = bounds.height();
        float textwidth = textPaint5.measureText("報價");
        // Near the right edge the tag is right-aligned to rightBound; otherwise it is placed just
        // to the right of X.
        if (X + textwidth + DrawUtil.dpToPx(context, 15) > rightBound) {


            // If the box top would rise above y 0, the tag is pinned near the top of the view
            // instead of above the point.
            if ((Y < 0) || Y - textHeight / 2f - DrawUtil.dpToPx(context, 18) < 0) {
                //超出上邊界，貼齊頂部並靠右邊界
                canvas.drawRect(rightBound - textwidth - DrawUtil.dpToPx(context, 5), textHeight / 2f, rightBound,
                        textHeight / 2f + DrawUtil.dpToPx(context, 18), quotePaint);
                canvas.drawText("報價", rightBound - textwidth - DrawUtil.dpToPx(context, 3), textHeight / 2f + DrawUtil.dpToPx(context, 12), textPaint5);


            } else {
                //超出右邊界，靠右邊界繪製
                canvas.drawRect(rightBound - textwidth - DrawUtil.dpToPx(context, 5), Y - textHeight / 2f - DrawUtil.dpToPx(context, 18), rightBound,
                        Y + textHeight / 2f - DrawUtil.dpToPx(context, 10), quotePaint);
                canvas.drawText("報價", rightBound - textwidth - DrawUtil.dpToPx(context, 3), Y + textHeight / 2f - DrawUtil.dpToPx(context, 15), textPaint5);
            }
        } else {

            if ((Y < 0) || Y - textHeight / 2f - DrawUtil.dpToPx(context, 18) < 0) {
                //超出上邊界，貼齊頂部並放在點位右方
                canvas.drawRect(X + DrawUtil.dpToPx(context, 3), textHeight / 2f, X + textwidth + DrawUtil.dpToPx(context, 8),
                        textHeight / 2f + DrawUtil.dpToPx(context, 18), quotePaint);
                canvas.drawText("報價", X + DrawUtil.dpToPx(context, 5), textHeight / 2f + DrawUtil.dpToPx(context, 12), textPaint5);

            } else {
                //標籤放置點位右方
                canvas.drawRect(X + DrawUtil.dpToPx(context, 3), Y - textHeight / 2f - DrawUtil.dpToPx(context, 10), X + textwidth + DrawUtil.dpToPx(context, 8),
                        Y + textHeight / 2f - DrawUtil.dpToPx(context, 2), quotePaint);

                canvas.drawText("報價", X + DrawUtil.dpToPx(context, 5), Y + textHeight / 2f - DrawUtil.dpToPx(context, 7), textPaint5);
            }
        }
    }

    /*依時間繪製氣泡*/
    private void drawBubble(Canvas canvas, float pointX, float pointY, String timeLabel) {
        try {

            // The label is zero-padded to four digits to match getTimeOfDay, so "930" becomes
            // "0930". A non-numeric label throws, the exception is swallowed, and no bubble is
            // drawn.
            String trimTimeLabel = String.format("%04d", Integer.valueOf(timeLabel));
            if (bubbleList.size() > 0) {

                String bubbleType = "0";//比對不到時

                // The loop does not stop at the first match, so the last entry with a matching
                // time wins.
                for (BubbleData bubbleData : bubbleList) {

                    if (bubbleData.getTimeOfDay().equals(trimTimeLabel)) {
                        bubbleType = bubbleData.type;
                    }
                }
                int type = -1;
                // Types "1" to "6" map to styles 0 to 5. "0" or any other type draws nothing.
                switch (bubbleType) {
                    case "1":
                        type = 0;
                        break;
                    case "2":
                        type = 1;
                        break;
                    case "3":
                        type = 2;
                        break;
                    case "4":
                        type = 3;
                        break;
                    case "5":
                        type = 4;
                        break;
                    case "6":
                        type = 5;
                        break;
                }
                switch (type) {
                    case 0://深紅
                        // The red styles use radii of 30, 40 and 50 px, and the green styles use
                        // the same sizes.
                        canvas.drawCircle(pointX, pointY, 30, bubbleDarkRedPaint);
                        break;
                    case 1://紅
                        canvas.drawCircle(pointX, pointY, 40, bubbleRedPaint);
                        break;
                    case 2://粉紅
                        canvas.drawCircle(pointX, pointY, 50, bubblePinkPaint);
                        break;
                    case 3://深綠
                        canvas.drawCircle(pointX, pointY, 30, bubbleDarkGreenPaint);
                        break;
                    case 4://綠
                        canvas.drawCircle(pointX, pointY, 40, bubbleGreenPaint);
                        break;
                    case 5://淺綠
                        canvas.drawCircle(pointX, pointY, 50, bubbleLightGreenPaint);
                        break;
                }
            }
        } catch (Exception e) {
        }

    }

    /*繪製量柱*/
    private void drawVolumeBar(Canvas canvas, ArrayList<String> position, float prevX, float currentX, Paint paint, ItemOwlData data) {

        // Overwrites the paint's colour on every call. The bar is 0.8 of a slot wide, ends at
        // currentX, and rises from volumeTop by amount * volumeUnit.
        paint.setColor(Color.parseColor("#255B94"));
        canvas.drawRect(currentX - zoomUnit * 0.80f, volumeTop - data.getAmount(position) * volumeUnit, currentX, volumeTop, paint);

    }

    // 解析 JSON 的helper
    private List<BubbleData> parseBubbleJson(String jsonString) {
        // Parses a JSON array of objects with buy, sell, count, time and type fields. Any
        // exception stops parsing silently, and the entries read before it are kept.
        List<BubbleData> bubbleList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);

                int buy = obj.getInt("buy");
                int sell = obj.getInt("sell");
                int count = obj.getInt("count");
                String time = obj.getString("time");

                int typeInt = Integer.valueOf(obj.getString("type"));
                String type = "";
                // Negative types are mapped past 3: -1 becomes "4" and -3 becomes "6". Types of 0
                // and above keep their own digits, which lines them up with drawBubble's cases.
                type = typeInt < 0 ? String.valueOf(Math.abs(typeInt) + 3) : type;
                type = typeInt >= 0 ? String.valueOf(typeInt) : type;


                BubbleData data = new BubbleData(buy, sell, count, time, type);
                bubbleList.add(data);
            }
        } catch (Exception e) {
        }
        return bubbleList;
    }

    /**
     * Holds only the time and the type string; drawBubble matches on getTimeOfDay and styles by
     * type.
     */
    private class BubbleData {
        public String time;
        public String type;

        public BubbleData(int buy, int sell, int count, String time, String type) {
            this.time = time;
            this.type = type;
        }

        public String getTimeOfDay() {
            // Returns the characters from index 8 to the end, which drawBubble compares with the
            // zero-padded four-digit label. A time shorter than 8 characters throws, and
            // drawBubble swallows the exception.
            return time.substring(8, time.length());
        }

    }

}
