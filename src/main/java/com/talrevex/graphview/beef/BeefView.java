/*
 * Renders a price chart on top of BgHandler. It draws the close series as a line that changes
 * color where it crosses a middle level, optional gradient fills above and below a zero baseline,
 * per-point change bars with a text readout, high/low boxes, a per-price amount histogram, a
 * blinking glow at the last point and an attribution tag. trendDraw drives each frame: after the
 * base class draws, computeScale turns the inherited linePositions, peakValue and minPriceLimit
 * into a vertical pixel scale, then setDrawPrice calls the drawers in a fixed stacking order.
 * updateScale runs from onMeasure, the data setters, updateDate and a global layout listener, and
 * sets the horizontal spacing scale, tickWidth, visibleCount and minOffset that every drawer
 * reads. The drawers share mutable state (maxMinReg, aboveLine, lastPointX/Y, barPaint and
 * visibleCount), so computeScale must run before any drawer and setDrawLine before setDrawLight.
 */
package com.talrevex.graphview.beef;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.ItemPowerData;
import com.talrevex.graphview.MaxMinReg;
import com.talrevex.graphview.R;
import com.talrevex.graphview.utils.DrawUtil;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class BeefView extends BgHandler {
    /**
     * Shared by the change bars and readout numbers in setDrawAmount and the volume bars in
     * setDrawLine2; its color and stroke width are rewritten per bar, and setDrawAmount resets the
     * color to white when it finishes.
     */
    private Paint barPaint;
    private Paint tickPaintLeft;
    private Paint tickPaintRight;
    /**
     * Data indexes into itemOwlData where setDrawInOutArraw places the up and down arrow bitmaps;
     * -1 means that arrow is not drawn.
     */
    int upArrowIndex = -1;
    int downArrowIndex = -1;
    private List<ItemPowerData> powerDataList;
    /**
     * Pixels per hundredth of a price unit, set by computeScale each frame; every drawer maps a
     * value v to y = linePositions(0) - (v - minPriceLimit) * 100 * priceScale.
     */
    private float priceScale = 0;
    /**
     * Y of linePositions index 2; setDrawLine switches between the rise and fall line paints where
     * a segment crosses this level.
     */
    private float midPriceY;
    /**
     * Y at which the value 0 falls under the current mapping; the fills, change bars and baseline
     * line all start from it.
     */
    private float baselineY2;
    /**
     * Position of the last visible point, written by setDrawLine and read by setDrawLight to place
     * the glow.
     */
    private float lastPointX;
    private float lastPointY;
    /**
     * Whether the previous segment of setDrawLine was drawn in the rise color; carried from
     * segment to segment so a color change can be split at midPriceY.
     */
    private boolean aboveLine;

    // region animation
    private boolean lightToggle = true;
    /**
     * A 20dp round point blurred by a BlurMaskFilter, which produces the glow; the view is put on
     * a software layer when animated, which is when setDrawLight draws with this paint.
     */
    private Paint lightPaint;
    // endregion

    private Paint risePaint;
    /**
     * Line paints for the close series in setDrawLine; their colors can be replaced through
     * setRiseLineColor and setFallenLineColor.
     */
    private Paint riseLinePaint;

    /**
     * Fills the area below the baseline in setDrawFallen, first with a gradient shader and then
     * with a solid color for falling steps.
     */
    private Paint fallenFillPaint;
    private Paint fallenLinePaint;

    private Paint referencePaint;

    /**
     * Used to blank the whole view when there is no data.
     */
    private Paint blackPaint;
    /**
     * Draws the centered no-data message in white.
     */
    private Paint emptyTextPaint2;
    /**
     * Stroke-only paint for the high and low boxes in setDrawMaxMin; its color is set to red or
     * the fall color before each box.
     */
    private Paint boxPaint;
    private Paint textPaint2;
    private Paint macdLinePaint;
    private Paint macdBarPaint;
    private Paint difLinePaint;
    /**
     * White line used for the expected-value series in setDrawExceptionValue.
     */
    private Paint gridPaint2;

    /**
     * A second series that setDrawExceptionValue draws with the same x and y mapping as
     * itemOwlData.
     */
    private ItemOwlData expectedValueData;
    /**
     * Horizontal spacing remembered between layout passes: updateScale(false) and updateDate store
     * the current scale here and updateScale(true) restores it; setDrawAmount also uses two thirds
     * of it as the bar width.
     */
    private float savedMinuteSpace;
    /**
     * Top and bottom colors of the vertical gradients built in setDrawRise and setDrawFallen; the
     * setters only change these fields, and the new colors appear on the next draw.
     */
    private int riseColor1 = ContextCompat.getColor(context, R.color.price_rise);
    private int riseColor2 = ContextCompat.getColor(context, R.color.price_shader_color2);
    private int fallenColor1 = ContextCompat.getColor(context, R.color.price_shader_color2);
    private int fallenColor2 = ContextCompat.getColor(context, R.color.price_fallen);
    /**
     * When true, the view uses a software layer, and setDrawLight draws the blurred glow on
     * alternate frames.
     */
    private boolean animated = false;

    // region feature flags
    private boolean arrowsEnabled = false;
    /**
     * Enables collection of the highest and lowest closes during line drawing and the boxes drawn
     * by setDrawMaxMin.
     */
    private boolean maxMinEnabled = false;
    public boolean tickAmountEnabled = false;
    public boolean zeroLabelEnabled = false;
    public boolean moneyTagEnabled = false;
    private boolean lightEnabled = true;
    /**
     * Price level to total amount, drawn as horizontal bars by setDrawTickAmount; it must be set
     * before drawing while tickAmountEnabled is true.
     */
    private Map<Float, Integer> tickAmountMap;
    /**
     * Highest and lowest close with their screen positions; each line drawer replaces it at its
     * first drawn point and updates it while drawing.
     */
    private MaxMinReg maxMinReg;
    // endregion

    // region trend mode and rendering options
    private int trendMode = 0;
    /**
     * Carries the previous MACD and DIF line points between drawMacdLines calls within one pass;
     * coordinates of 0,0 mean no previous point yet, so the first call only records a start.
     */
    private class ItemMACDReg {
        public float macdStartX;
        public float macdStartY;
        public float difStartX;
        public float difStartY;
    }
    // endregion

    private String macdText;
    // region mode
    public String modeName = "大戶";
    // endregion

    // number of bars that fit into the chart width while scrolling
    private float kCount = 65;

    /**
     * Recreated in every trendDraw so text is drawn onto the current canvas; drawText returns
     * where the text ends, which setDrawAmount uses to place the next piece.
     */
    private DrawUtil drawUtil;
    /**
     * The small tag view at the top right, created by computeMacdRange when a switch listener is
     * set.
     */
    private TextView tagView;

    /**
     * Adds the switch-type tag to the top right corner.
     */
    private void computeMacdRange(){
        // Each call builds and adds a new TextView; its text size uses the same textSize number as
        // the paints, but in sp rather than dp-converted pixels.
        tagView = new TextView(context);
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT
                ,RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT );
        params.setMargins(0,0, DrawUtil.dpToPx(context,0),0);
        tagView.setPadding(DrawUtil.dpToPx(context,5),DrawUtil.dpToPx(context,2),DrawUtil.dpToPx(context,5),DrawUtil.dpToPx(context,2));
        tagView.setBackgroundResource(R.drawable.bg_circle3_yellow);
        tagView.setTextColor(Color.BLACK);
        tagView.setTypeface(Typeface.DEFAULT_BOLD);
        tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
        tagView.setGravity(Gravity.CENTER);
        tagView.setText("柱");
        addView(tagView,params);
    }

    /**
     * Positive values get an explicit sign and zero does not: 5 gives "+5", -3 gives "-3", 0 gives
     * "0".
     */
    private String formatDelta(int delta) {
        String fmt = delta == 0 ? "%d" : "%+d";
        return String.format(fmt, Integer.valueOf(delta));
    }

    /**
     * Colors the readout numbers by sign, so a gain reads red, a loss green and no change white.
     */
    private int colorForChange(float change) {
        if (change > 0) {
            return Color.RED;
        }
        if (change < 0) {
            return Color.GREEN;
        }
        return Color.WHITE;
    }


    /**
     * Creates every paint once, with sizes converted from dp through DrawUtil, and registers a
     * layout listener that rescales the chart after each layout pass.
     */
    private void initPaints() {
        // The layer type follows the animated flag, matching what setAnimated does later.
        if (animated) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        textPaint2 = new Paint();

        textPaint2.setAntiAlias(true);
        textPaint2.setDither(true);
        textPaint2.setTextAlign(Paint.Align.CENTER);
        textPaint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        boxPaint = new Paint();
        boxPaint.setAntiAlias(true);
        boxPaint.setDither(true);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(DrawUtil.dpToPx(context, 1));
        boxPaint.setTextSize(DrawUtil.dpToPx(context, textSize));

        risePaint = new Paint();
        risePaint.setAntiAlias(true);
        risePaint.setDither(true);
        risePaint.setStyle(Paint.Style.FILL);
        risePaint.setColor(ContextCompat.getColor(context, R.color.rise_multi));
        risePaint.setTextSize(DrawUtil.dpToPx(context, textSize));

        riseLinePaint = new Paint();
        riseLinePaint.setAntiAlias(true);
        riseLinePaint.setStyle(Paint.Style.FILL);
        riseLinePaint.setStrokeWidth(1f);
        riseLinePaint.setStrokeCap(Paint.Cap.ROUND);
        riseLinePaint.setColor(ContextCompat.getColor(context, R.color.price_rise));

        fallenFillPaint = new Paint();
        fallenFillPaint.setAntiAlias(true);
        fallenFillPaint.setDither(true);
        fallenFillPaint.setStyle(Paint.Style.FILL);
        fallenFillPaint.setColor(ContextCompat.getColor(context, R.color.fallen_multi));
        fallenFillPaint.setTextSize(DrawUtil.dpToPx(context, textSize));

        fallenLinePaint = new Paint();
        fallenLinePaint.setAntiAlias(true);
        fallenLinePaint.setStyle(Paint.Style.FILL);
        fallenLinePaint.setStrokeWidth(1f);
        fallenLinePaint.setStrokeCap(Paint.Cap.ROUND);
        fallenLinePaint.setColor(ContextCompat.getColor(context, R.color.price_fallen));

        referencePaint = new Paint();
        referencePaint.setAntiAlias(true);
        referencePaint.setDither(true);
        referencePaint.setStyle(Paint.Style.FILL);
        referencePaint.setStrokeWidth(1f);
        referencePaint.setColor(ContextCompat.getColor(context, R.color.price_reference));

        lightPaint = new Paint();
        lightPaint.setAntiAlias(true);
        lightPaint.setStyle(Paint.Style.FILL);
        lightPaint.setStrokeWidth(DrawUtil.dpToPx(context, 20));
        lightPaint.setColor(Color.WHITE);
        lightPaint.setStrokeCap(Paint.Cap.ROUND);
        lightPaint.setMaskFilter(new BlurMaskFilter(25, BlurMaskFilter.Blur.NORMAL));

        blackPaint = new Paint();
        blackPaint.setAntiAlias(true);
        blackPaint.setDither(true);
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setColor(Color.BLACK);
        blackPaint.setStrokeWidth(3);

        emptyTextPaint2 = new Paint();
        emptyTextPaint2.setAntiAlias(true);
        emptyTextPaint2.setStrokeWidth(DrawUtil.dpToPx(context, 1));
        emptyTextPaint2.setTextSize(DrawUtil.dpToPx(context, textSize));
        emptyTextPaint2.setTextAlign(Paint.Align.CENTER);
        emptyTextPaint2.setColor(Color.WHITE);

        barPaint = new Paint();
        barPaint.setAntiAlias(true);
        barPaint.setDither(true);
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setStrokeWidth(3);
        barPaint.setTextSize(DrawUtil.dpToPx(context, textSize));

        macdBarPaint = new Paint();
        macdBarPaint.setAntiAlias(true);

        macdLinePaint = new Paint();
        macdLinePaint.setAntiAlias(true);
        macdLinePaint.setStrokeWidth(DrawUtil.dpToPx(context, 1));
        macdLinePaint.setColor(Color.YELLOW);

        difLinePaint = new Paint();
        difLinePaint.setAntiAlias(true);
        difLinePaint.setStrokeWidth(DrawUtil.dpToPx(context, 1));
        difLinePaint.setColor(ContextCompat.getColor(context, R.color.price_fallen));

        tickPaintLeft = new Paint();
        tickPaintLeft.setAntiAlias(true);
        // Both halves of a price-level bar in setDrawTickAmount are 2.5dp thick; the left half is
        // the fixed-length lead-in and the right half scales with the amount.
        tickPaintLeft.setStrokeWidth(DrawUtil.dpToPx(context, 1) * 2.5f);
        tickPaintLeft.setColor(Color.parseColor("#D84A4A4A"));

        tickPaintRight = new Paint();
        tickPaintRight.setAntiAlias(true);
        tickPaintRight.setStrokeWidth(DrawUtil.dpToPx(context, 1) * 2.5f);
        tickPaintRight.setColor(Color.parseColor("#D8773E40"));

        gridPaint2 = new Paint();
        gridPaint2.setAntiAlias(true);
        gridPaint2.setStrokeWidth((DrawUtil.dpToPx(context, 1)) * 0.9f);
        gridPaint2.setColor(ContextCompat.getColor(context, R.color.white));
        gridPaint2.setStrokeCap(Paint.Cap.ROUND);
        gridPaint2.setDither(true);
        gridPaint2.setStyle(Paint.Style.FILL);

        // The listener fires on every global layout pass, not once, so it stays registered for the
        // life of the view.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Nothing happens without data; while noValue holds a pending number the rescale
                // is skipped, and setDrawLine consumes that number and resets it to NaN.
                if (itemOwlData != null) {
                    if (!noValue.isNaN()) {
                        return;
                    }
                    // forDraw true keeps the spacing saved in savedMinuteSpace instead of
                    // recomputing it from the width, so a layout pass does not undo the current
                    // zoom.
                    updateScale(true);
                    // An explicit redraw is requested only when cycleRun is off.
                    if (!cycleRun) {
                        postInvalidate();
                    }
                }
            }
        });
    }

    /**
     * initPaints runs after super so that context and textSize from the base class are available
     * for the dp conversions.
     */
    public BeefView(Context context) {
        super(context);

        new ArrayList<>();
        new ArrayList<>();

        initPaints();

    }

    /**
     * Maps the value range minPriceLimit..peakValue onto
     * linePositions(0)..linePositions(levelCount-1). For example, with linePositions(0)=400, the
     * last level at 0, peakValue=10 and minPriceLimit=-10, priceScale = 400/(1000+1000) = 0.2 px
     * per hundredth, and baselineY2 = 400 - 10*100*0.2 = 200.
     */
    private void computeScale() {
        // 縮放點計算
        float highValue = linePositions.get(0);
        float lowValue = linePositions.get(levelCount - 1);
        priceScale = (highValue - lowValue) / (peakValue * 100 - minPriceLimit * 100);
        midPriceY = linePositions.get(2);
        baselineY2 = (linePositions.get(0) - ((0 - minPriceLimit) * 100 * priceScale));
    }


    /**
     * Draws one vertical bar per visible point for the change from the previous close, then a text
     * line with the mode name, the change and the close of the focused point, or of the last point
     * when nothing is focused. Inside the loop, height holds an x position.
     */
    private void setDrawAmount(Canvas canvas) {
        ArrayList<Float> sX = new ArrayList<>();
        ArrayList<Integer> result = new ArrayList<>();
        int drawStart;

        if (startIndex + visibleCount > itemOwlData.getCount() - 1) {
            drawStart = itemOwlData.getCount() - 1 - (startIndex + visibleCount);
        } else {
            drawStart = 0;
        }

        // When scrolling and there are fewer items than visibleCount+1, the shared visibleCount is
        // clamped to the last index, so the later drawers see the clamped value too.
        if (visibleCount > itemOwlData.getCount() - 1 && haveScroll) {
            visibleCount = itemOwlData.getCount() - 1;
            drawStart = 0;
        }

        // In cursor mode this is the loop index whose x is closest to touchX.
        int nFouceIndex = findNearestIndex(drawStart);

        float firstXPos = 0;
        float nLastC = 0;
        for (int i = drawStart; i <= visibleCount; i++) {
            ArrayList<String> resultBarIndex = itemOwlData.getPosition(startIndex + i);
            String strDate = itemOwlData.getDate(resultBarIndex);
            float height;
            // Dates longer than four characters, or any data while scrolling, sit in evenly spaced
            // slots offset by half a tick. HHMM times are placed by minutes after 09:00, so "0930"
            // gives 9*60+30-540 = 30 and x = lineStartX + 30*scale.
            if (strDate.length() > 4 || haveScroll) { // 日線
                height = lineStartX + scale * i + tickWidth / 2;
            } else { // 分線
                final int hour = Integer.valueOf(strDate) / 100;
                final int minute = Integer.valueOf(strDate) % 100;
                height = lineStartX + scale * (hour * 60 + minute - 540);
            }

            if (firstXPos == 0) {
                firstXPos = lineStartX;
            }
            float cc = itemOwlData.getClose(resultBarIndex);
            float tempH = ((cc - minPriceLimit) * 100);
            float closeY = (linePositions.get(0) - (tempH * priceScale));

            // The focused point stores x and y in sX and close, previous close and time in result;
            // with the diff scale and without showAllLabels, y follows the change rather than the
            // close.
            if (cursorMode && nFouceIndex == i) {
                sX.add(height);

                if (!showAllLabels && useDiffScale) {
                    sX.add(linePositions.get(0) - (((cc - nLastC) - minPriceLimit) * 100 * priceScale));
                } else {
                    sX.add(closeY);
                }

                result.add((int) cc);
                result.add((int) nLastC);
                result.add(Integer.valueOf(strDate));
            }

            // No bar for an unchanged close. nLastC starts at 0, so the first point's bar measures
            // the whole close; for example, closes 100 then 130 give bars of 100 and +30.
            if (cc != nLastC) {
                float nChange = cc - nLastC;
                barPaint.setColor(Color.RED);
                if (nChange < 0) {
                    barPaint.setColor(Color.GREEN);
                }
                // Bars are two thirds of the saved spacing wide; they are drawn only with
                // useDiffScale, from the zero baseline to the y of the change.
                barPaint.setStrokeWidth(savedMinuteSpace * 2 / 3);
                if (useDiffScale) {
                    float nUptop = (linePositions.get(0) - ((nChange - minPriceLimit) * 100 * priceScale));
                    canvas.drawLine(height, baselineY2, height, nUptop, barPaint);
                }
            }

            // On the last point, if no focused point was recorded, the last point is recorded
            // instead, so the readout shows the latest values.
            if (i == visibleCount) {
                if (result.size() < 3 && sX.size() < 2) {
                    sX.add(height);

                    if (!showAllLabels && useDiffScale) {
                        sX.add(linePositions.get(0) - (((cc - nLastC) - minPriceLimit) * 100 * priceScale));
                    } else {
                        sX.add(closeY);
                    }

                    result.add((int) cc);
                    result.add((int) nLastC);
                    result.add(Integer.valueOf(strDate));
                }
            }
            nLastC = cc;
        }

        // Nothing was recorded, for example when the loop did not run, so neither the cross line
        // nor the readout is drawn.
        if (result.size() < 3 || sX.size() < 2) {
            return;
        }

        String.format("%02d:%02d", result.get(2) / 100, result.get(2) % 100);
        if (cursorMode) {
            // The vertical cursor line spans from the lowest level to linePositions(0) at the
            // focused x.
            drawCrossLine(canvas, sX.get(0), linePositions.get(levelCount - 1), linePositions.get(0));
        }

        //color by diff
        int diffCount = result.get(0) - result.get(1);
        // result holds close, previous close and time in that order, so the first number in the
        // readout is the change; for example, closes 130 after 100 show "+30" in red.
        barPaint.setTextSize(DrawUtil.dpToPx(context, textSize));
        barPaint.setColor(colorForChange(diffCount));
        // Each drawText returns its end x, which places the next piece 2dp to the right; the
        // second group starts 12dp further on and shows the close itself, colored by its own sign.
        float xPos = drawUtil.drawText("" + modeName, lineStartX + DrawUtil.dpToPx(context, 2), textPaint.getTextSize(), textPaint).endX;
        xPos = drawUtil.drawText(formatDelta(diffCount), xPos + DrawUtil.dpToPx(context, 2), textPaint.getTextSize(), barPaint).endX;
        xPos = drawUtil.drawText("張", xPos + DrawUtil.dpToPx(context, 2), textPaint.getTextSize(), textPaint).endX;
        barPaint.setColor(colorForChange(result.get(0)));
        xPos = drawUtil.drawText(modeName + "累積買賣超", xPos + DrawUtil.dpToPx(context, 12), textPaint.getTextSize(), textPaint).endX;
        xPos = drawUtil.drawText(formatDelta(result.get(0)), xPos + DrawUtil.dpToPx(context, 2), textPaint.getTextSize(), barPaint).endX;
        drawUtil.drawText("張", xPos + DrawUtil.dpToPx(context, 2), textPaint.getTextSize(), textPaint);
        barPaint.setColor(Color.WHITE);
    }

    /**
     * 畫出CMoney授權
     */
    private void setDrawCMoneyTag(Canvas canvas){
        // The tag is right-aligned at viewWidth in 11dp text with 0x70 alpha white; its baseline y
        // is the mean of the main text size and the tag size, keeping it near the top edge.
        int strTextSize = DrawUtil.dpToPx(context, 11);
        String strTagText = "經由CMoney授權";
        int x = viewWidth;
        float bottomY = textPaint.getTextSize();
        float y = (bottomY + strTextSize) / 2;
        Paint tagTextPaint = new Paint();
        tagTextPaint.setColor(Color.parseColor("#70FFFFFF"));
        tagTextPaint.setTextAlign(Paint.Align.RIGHT);
        tagTextPaint.setTextSize(strTextSize);
        canvas.drawText(strTagText, x, y, tagTextPaint);
    }

    /**
     * Draws expectedValueData as a white polyline in the same coordinates as the closes, and can
     * collect its high and low and draw time labels. Points whose value is below minPriceLimit are
     * skipped, and the next drawn point joins the last one that was drawn.
     */
    private void setDrawExceptionValue(Canvas canvas) {
        new ItemMACDReg();
        int drawStart;

        // The start is moved only when scrolling with startIndex above 0 and the window running
        // past the end of this series.
        if (startIndex + visibleCount > expectedValueData.getCount() - 1 && haveScroll && startIndex > 0) {
            drawStart = expectedValueData.getCount() - 1 - (startIndex + visibleCount);
        } else {
            drawStart = 0;
        }

        float heightL = 0;
        float nLastCL = 0;
        for (int i = drawStart; i <= visibleCount; i++) {
            ArrayList<String> resultBarIndex = expectedValueData.getPosition(startIndex + i);
            // The loop stops at the first index the series cannot resolve, so a shorter series
            // ends the line early.
            if (resultBarIndex == null) {
                break;
            }

            String strDate = expectedValueData.getDate(resultBarIndex);
            int xIndex;
            // Uses the same slot or minute-offset x as the closes, so both series line up.
            if (strDate.length() > 4 || haveScroll) {
                xIndex = i;
            } else {
                //分線
                final int hour = Integer.valueOf(strDate) / 100;
                final int minute = Integer.valueOf(strDate) % 100;
                xIndex = hour * 60 + minute - 540;
            }

            float nLastCH = (expectedValueData.getClose(resultBarIndex) - minPriceLimit) * 100;
            if (nLastCH >= 0) {
                float height = lineStartX + scale * xIndex + (tickWidth / 2);
                float nLastC = (linePositions.get(0) - (nLastCH * priceScale));
                // Both trackers still at 0 means no point drawn yet: this point seeds maxMinReg
                // and draws a horizontal lead-in from the left edge at its own y.
                if (heightL == 0 && nLastCL == 0) {
                    maxMinReg = new MaxMinReg();
                    maxMinReg.maxPrice = expectedValueData.getClose(resultBarIndex);
                    maxMinReg.minPrice = expectedValueData.getClose(resultBarIndex);

                    maxMinReg.maxPriceX = height;
                    maxMinReg.maxPriceY = nLastC;

                    maxMinReg.minPriceX = height;
                    maxMinReg.minPriceY = nLastC;
                    float x = lineStartX + scale * 0;
                    float y = linePositions.get(0);
                    float t = linePositions.get(0) - ((expectedValueData.getClose(resultBarIndex) - minPriceLimit) * 100 * priceScale);
                    canvas.drawLine(x, t, height, nLastC, gridPaint2);
                } else {
                    canvas.drawLine(heightL, nLastCL, height, nLastC, gridPaint2);

                    // High and low are updated only after the seed point, with strict comparisons,
                    // so ties keep the earlier point.
                    if (maxMinEnabled) {
                        // 找出最大最小值
                        if (maxMinReg.maxPrice < expectedValueData.getClose(resultBarIndex)) {
                            maxMinReg.maxPrice = expectedValueData.getClose(resultBarIndex);
                            maxMinReg.maxPriceX = height;
                            maxMinReg.maxPriceY = nLastC;
                        }

                        if (expectedValueData.getClose(resultBarIndex) < maxMinReg.minPrice) {
                            maxMinReg.minPrice = expectedValueData.getClose(resultBarIndex);
                            maxMinReg.minPriceX = height;
                            maxMinReg.minPriceY = nLastC;
                        }
                    }
                }
                nLastCL = nLastC;
                heightL = height;
            }

            // The time labels are drawn per index whether or not the point itself was drawn.
            if (showTimeAxis) {
                drawDateLabels(canvas, startIndex + i, expectedValueData);
            }
        }
    }

    // region helpers for minute bar aggregation

    private ItemOwlData buildTitledData(int interval) {
        // Returns null without source data. Otherwise it starts a six-column table (date, open,
        // high, low, close, volume) and aggregates the source from item 0, converting its HHMM
        // time to minutes since midnight; "0915" becomes 555.
        if (itemOwlData == null)
            return null;
        ItemOwlData powerData = new ItemOwlData();
        powerData.addTitle("日期");
        powerData.addTitle("開盤價");
        powerData.addTitle("最高價");
        powerData.addTitle("最低價");
        powerData.addTitle("收盤價");
        powerData.addTitle("成交量");
        String strDate = itemOwlData.getDate(0);
        int startTime = (Integer.valueOf(strDate) / 100 * 60) + (Integer.valueOf(strDate) % 100);
        powerData = buildMinuteBars(interval, startTime,
                itemOwlData.getOpen(0), itemOwlData.getHeight(0),
                itemOwlData.getLow(0), itemOwlData.getClose(0),
                itemOwlData.getAmount(0), 1,
                powerData);
        return powerData;
    }

    /**
     * Merges the minute data into bars of the given number of minutes.
     */
    private ItemOwlData buildMinuteBars(int interval, int nTime,
                                        float fOpen, float fHeight, float fLow,
                                        float fClose, int nAmount, int dataIndex,
                                        ItemOwlData torre) {
        // Walks the source from dataIndex, merging consecutive items whose minute falls in the
        // same time/interval bucket. When the bucket changes, it emits the accumulated bar labeled
        // with the last minute rounded up to the interval, then restarts from the current item.
        // The table passed in is filled and returned, and the loop always ends by emitting the
        // last open bar.
        float open = fOpen;
        float height = fHeight;
        float low = fLow;
        float close = fClose;
        int amount = nAmount;
        int time = nTime;
        int index = dataIndex;
        ItemOwlData result = torre;

        while (itemOwlData.getCount() > index) {
            String strDate = itemOwlData.getDate(index);
            int nTime2 = Integer.valueOf(strDate) / 100 * 60 + Integer.valueOf(strDate) % 100;
            // With interval 5, minutes 555..559 share bucket 111 and minute 560 opens bucket 112,
            // so the bar for 09:15-09:19 is emitted when 560 arrives.
            if ((time / interval) != (nTime2 / interval)) {
                int nHour = time / 60;
                int nMinute = time % 60;
                // Rounds the minute up to the next multiple of the interval: 09:19 with interval 5
                // gives 20, hence label "0920"; 10:57 gives 60, which rolls over to "1100". When
                // lineCount is 4 the minute is set to 0 instead.
                if (lineCount != 4) {
                    int tm = nMinute / interval;
                    if (nMinute % interval != 0) {
                        tm++;
                    }
                    nMinute = tm * interval;
                    if (nMinute == 60) {
                        nHour += 1;
                        nMinute = 0;
                    }
                } else {
                    nMinute = 0;
                }

                ArrayList<String> temp = new ArrayList<>();
                temp.add(String.format("%02d", nHour) + String.format("%02d", nMinute));
                temp.add(String.valueOf(open));
                temp.add(String.valueOf(height));
                temp.add(String.valueOf(low));
                temp.add(String.valueOf(close));
                temp.add(String.valueOf(amount));
                result.addItem(temp);

                // reset all data
                open = itemOwlData.getOpen(index);
                height = itemOwlData.getHeight(index);
                low = itemOwlData.getLow(index);
                close = itemOwlData.getClose(index);
                amount = itemOwlData.getAmount(index);
            } else {
                // The empty branches leave the running high or low unchanged: the high keeps the
                // larger value, the low the smaller, the close takes the latest item and amounts
                // add up.
                if (height > itemOwlData.getHeight(index)) {
                } else {
                    height = itemOwlData.getHeight(index);
                }
                if (low < itemOwlData.getLow(index)) {
                } else {
                    low = itemOwlData.getLow(index);
                }
                close = itemOwlData.getClose(index);
                amount += itemOwlData.getAmount(index);
            }
            // Buckets are compared only with the previous item, so data must be in time order for
            // each bucket to become a single bar.
            time = nTime2;
            index += 1;
        }

        // The remaining accumulated bar is labeled with the same rounding rule and appended after
        // the loop.
        int nHour = time / 60;
        int nMinute = time % 60;
        if (lineCount != 4) {
            int tm = nMinute / interval;
            if (nMinute % interval != 0) {
                tm++;
            }
            nMinute = tm * interval;
            if (nMinute == 60) {
                nHour += 1;
                nMinute = 0;
            }
        } else {
            nMinute = 0;
        }

        ArrayList<String> temp2 = new ArrayList<>();
        temp2.add(String.format("%02d", nHour) + String.format("%02d", nMinute));
        temp2.add(String.valueOf(open));
        temp2.add(String.valueOf(height));
        temp2.add(String.valueOf(low));
        temp2.add(String.valueOf(close));
        temp2.add(String.valueOf(amount));
        result.addItem(temp2);
        return result;
    }

    // endregion

    /**
     * Fills the area below the baseline and marks the falling parts.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setDrawFallen(Canvas canvas) {
        // Below the baseline, this builds a step outline of the closes, with points above the
        // baseline pinned to it, and fills it with the fall gradient. It overlays a second
        // outline, in solid color, covering only the steps where the close fell.
        int drawStart;
        boolean opposit;

        Path path = new Path();
        path.moveTo(lineStartX, linePositions.get(levelCount - 1));
        path.lineTo(lineEndX, linePositions.get(levelCount - 1));
        if (trendMode != 1) {
            path.lineTo(lineEndX, baselineY2);
            path.lineTo(lineStartX, baselineY2);
        }
        path.close();

        Path fallenPath = new Path();
        Path risePath = new Path();

        if (startIndex + visibleCount > itemOwlData.getCount() - 1) {
            drawStart = itemOwlData.getCount() - 1 - (startIndex + visibleCount);
        } else {
            drawStart = 0;
        }

        if (visibleCount > itemOwlData.getCount() - 1 && haveScroll) {
            visibleCount = itemOwlData.getCount() - 1;
            drawStart = 0;
        }

        // The step outlines start at the left edge on the baseline; nLastC and nLastCH2 hold the
        // previous x and the clamped y.
        float nLastC = lineStartX;
        float nLastCH2 = baselineY2;
        float height = 0;
        float firstX = 0;
        float cc = 0;
        // A close equal to the previous one keeps this state, which starts as falling.
        boolean lastOpposit = true;

        for (int i = drawStart; i <= visibleCount; i++) {
            ArrayList<String> resultBarIndex = itemOwlData.getPosition(startIndex + i);
            String strDate = itemOwlData.getDate(resultBarIndex);
            if (strDate.length() > 4 || haveScroll) { // 日線
                height = lineStartX + scale * i + tickWidth / 2;
            } else { // 分線
                final int hour = Integer.valueOf(strDate) / 100;
                final int minute = Integer.valueOf(strDate) % 100;
                height = lineStartX + scale * (hour * 60 + minute - 540);
            }

            // The first point opens both paths on the baseline at its own x.
            if (firstX == 0) {
                fallenPath.moveTo(height, baselineY2);
                risePath.moveTo(height, baselineY2);
                firstX = height;
            }

            float nLastCH = itemOwlData.getClose(resultBarIndex);
            float tempH = ((nLastCH - minPriceLimit) * 100);
            float y2 = (linePositions.get(0) - (tempH * priceScale));
            // y grows downward, so clamping to at least baselineY2 flattens every close above zero
            // onto the baseline and keeps this fill below it.
            y2 = (y2 < baselineY2) ? baselineY2 : y2;

            // Each value is drawn as a step: vertically at the previous x to the new y, then
            // across to its own x.
            fallenPath.lineTo(nLastC, y2);
            fallenPath.lineTo(height, y2);
            // falling against the previous close; unchanged keeps the previous state
            opposit = nLastCH < cc;
            // cc starts at 0, so the first point counts as falling only when its close is
            // negative.
            if (nLastCH == cc) {
                opposit = lastOpposit;
            }

            // Falling steps follow the closes; other steps run along the baseline and enclose no
            // area, leaving gaps in the overlay.
            if (opposit) {
                risePath.lineTo(nLastC, nLastCH2);
                risePath.lineTo(nLastC, y2);
                risePath.lineTo(height, y2);
                lastOpposit = true;
            } else {
                risePath.lineTo(nLastC, baselineY2);
                risePath.lineTo(height, baselineY2);
                lastOpposit = false;
            }

            cc = nLastCH;
            nLastC = height;
            nLastCH2 = y2;
        }

        // Both outlines are closed back down to the baseline at the last x.
        fallenPath.lineTo(height, baselineY2);
        fallenPath.close();

        risePath.lineTo(height, baselineY2);
        risePath.close();

        // The gradient runs vertically from the lowest level to linePositions(0) and is clamped
        // beyond those ends.
        Shader fallenShader = new LinearGradient(lineStartX, linePositions.get(levelCount - 1), lineStartX, linePositions.get(0), new int[]{fallenColor1, fallenColor2}, null, Shader.TileMode.CLAMP);

        // While a shader is set it supplies the colors, so only the alpha of this color matters;
        // the shader is cleared before the solid overlay is drawn.
        fallenFillPaint.setColor(ContextCompat.getColor(context, R.color.fallen_null));
        fallenFillPaint.setShader(fallenShader);
        canvas.drawPath(fallenPath, fallenFillPaint);

        fallenFillPaint.setColor(ContextCompat.getColor(context, R.color.fallen_multi));
        fallenFillPaint.setShader(null);
        canvas.drawPath(risePath, fallenFillPaint);
    }

    /**
     * Draws an up or down arrow bitmap at the stored data indexes when arrows are enabled. Both
     * bitmaps are decoded at half size on each call.
     */
    private void setDrawInOutArraw(Canvas canvas) {
        if (!arrowsEnabled) {
            return;
        }
        float downX = 0;
        if (upArrowIndex != -1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = 2;
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ico_arrow_up, options);
            float tempH = (itemOwlData.getClose(upArrowIndex) - minPriceLimit) * 100;
            String strDate = itemOwlData.getDate(upArrowIndex);
            float upX;
            // x comes from the HHMM minute offset only for minute data without scrolling;
            // otherwise upX is 0.
            if (strDate.length() <= 4 && !haveScroll) {
                final int hour = Integer.valueOf(strDate) / 100;
                final int minute = Integer.valueOf(strDate) % 100;
                upX = lineStartX + scale * (hour * 60 + minute - 540);
            } else {
                upX = 0;
            }
            // The bitmap's top edge sits 1.8 bitmap heights below the point, so the up arrow
            // appears under the line.
            canvas.drawBitmap(bitmap, upX - bitmap.getWidth() / 2f,
                    linePositions.get(0) - tempH * priceScale + bitmap.getHeight() * 1.8f, null);
        }
        if (downArrowIndex != -1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = 2;
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ico_arrow_down, options);
            float tempH = (itemOwlData.getClose(downArrowIndex) - minPriceLimit) * 100;
            String strDate = itemOwlData.getDate(downArrowIndex);
            if (strDate.length() <= 4 && !haveScroll) {
                final int hour = Integer.valueOf(strDate) / 100;
                final int minute = Integer.valueOf(strDate) % 100;
                downX = lineStartX + scale * (hour * 60 + minute - 540);
            }
            // The top edge sits 0.2 bitmap heights above the point, so the down arrow mostly
            // overlaps the point and extends below it.
            canvas.drawBitmap(bitmap, downX - bitmap.getWidth() / 2f,
                    linePositions.get(0) - tempH * priceScale - bitmap.getHeight() * 0.2f, null);
        }
    }

    // blinks a glow at the last point on every other frame
    private void setDrawLight(Canvas canvas) {
        // lightToggle lives across frames, so with repeated redraws the glow shows on every other
        // frame.
        if (animated && lightEnabled) {
            if (lightToggle) {
                canvas.drawPoint(lastPointX, lastPointY, lightPaint);
                lightToggle = false;
            } else {
                lightToggle = true;
            }
        }
    }

    /**
     * Draws the close series segment by segment, picking the rise or fall paint from aboveLine and
     * each close, and tracks the high and low for setDrawMaxMin.
     */
    private void setDrawLine(Canvas canvas) {
        if (!noValue.isNaN()) {
            // A pending visibility value is applied once and then cleared to NaN, which lets the
            // layout listener rescale again.
            setVisibilityRange(noValue);
            noValue = Float.NaN;
        }
        int drawStart;
        if (startIndex + visibleCount > itemOwlData.getCount() - 1) {
            drawStart = itemOwlData.getCount() - 1 - (startIndex + visibleCount);
        } else {
            drawStart = 0;
        }
        if (visibleCount > itemOwlData.getCount() - 1 && haveScroll) {
            visibleCount = itemOwlData.getCount() - 1;
            drawStart = 0;
        }
        float lastX = 0;
        float lastY = 0;
        for (int i = drawStart; i <= visibleCount; i++) {
            ArrayList<String> resultBarIndex = itemOwlData.getPosition(startIndex + i);
            float tempH = (itemOwlData.getClose(resultBarIndex) - minPriceLimit) * 100;
            String strDate = itemOwlData.getDate(resultBarIndex);
            float curX;
            if (strDate.length() > 4 || haveScroll) {
                curX = lineStartX + scale * i + tickWidth / 2;
            } else {
                final int hour = Integer.valueOf(strDate) / 100;
                final int minute = Integer.valueOf(strDate) % 100;
                curX = lineStartX + scale * (hour * 60 + minute - 540);
            }
            float curY = linePositions.get(0) - tempH * priceScale;
            // The first point seeds maxMinReg and draws a horizontal lead-in from lineStartX to
            // its own x at its own y.
            if (i == 0) {
                lastX = curX;
                lastY = curY;
                aboveLine = itemOwlData.getClose(resultBarIndex) >= baselineY2;
                maxMinReg = new MaxMinReg();
                maxMinReg.maxPrice = itemOwlData.getClose(resultBarIndex);
                maxMinReg.minPrice = itemOwlData.getClose(resultBarIndex);
                maxMinReg.maxPriceX = curX;
                maxMinReg.maxPriceY = curY;
                maxMinReg.minPriceX = curX;
                maxMinReg.minPriceY = curY;
                float startX = lineStartX + scale * 0;
                linePositions.get(2);
                float startY = linePositions.get(0) - (itemOwlData.getClose(resultBarIndex) - minPriceLimit) * 100 * priceScale;
                if (itemOwlData.getClose(resultBarIndex) >= baselineY2) {
                    canvas.drawLine(startX, startY, curX, curY, riseLinePaint);
                } else {
                    canvas.drawLine(startX, startY, curX, curY, fallenLinePaint);
                }
            } else {
                // When the color state changes, the segment is split at midPriceY: for example,
                // from (100,150) to (110,90) with midPriceY 120, dy = -60 and crossX = 100 +
                // 10*(-30)/(-60) = 105, drawn fall color then rise color.
                if (itemOwlData.getClose(resultBarIndex) >= baselineY2) {
                    if (aboveLine) {
                        canvas.drawLine(lastX, lastY, curX, curY, riseLinePaint);
                    } else {
                        // split the segment where it crosses the middle line
                        float dy = linePositions.get(0) - tempH * priceScale - lastY;
                        float crossX = lastX + (curX - lastX) * (midPriceY - lastY) / dy;
                        canvas.drawLine(lastX, lastY, crossX, midPriceY, fallenLinePaint);
                        canvas.drawLine(crossX, midPriceY, curX, curY, riseLinePaint);
                        aboveLine = true;
                    }
                    // Uses <= and >=, so on ties the later point takes the high or low label.
                    if (maxMinEnabled) {
                        if (maxMinReg.maxPrice <= itemOwlData.getClose(resultBarIndex)) {
                            maxMinReg.maxPrice = itemOwlData.getClose(resultBarIndex);
                            maxMinReg.maxPriceX = curX;
                            maxMinReg.maxPriceY = curY;
                        }
                        if (itemOwlData.getClose(resultBarIndex) <= maxMinReg.minPrice) {
                            maxMinReg.minPrice = itemOwlData.getClose(resultBarIndex);
                            maxMinReg.minPriceX = curX;
                            maxMinReg.minPriceY = curY;
                        }
                    }
                } else {
                    // This split mirrors the one above: from (100,90) to (110,150) with midPriceY
                    // 120, dy = -60 and crossX = 100 + 10*(-30)/(-60) = 105, drawn rise color then
                    // fall color.
                    if (aboveLine) {
                        // split the segment where it crosses the middle line
                        float dy = lastY - (linePositions.get(0) - tempH * priceScale);
                        float crossX = lastX + (curX - lastX) * (lastY - midPriceY) / dy;
                        canvas.drawLine(lastX, lastY, crossX, midPriceY, riseLinePaint);
                        canvas.drawLine(crossX, midPriceY, curX, curY, fallenLinePaint);
                        aboveLine = false;
                    } else {
                        canvas.drawLine(lastX, lastY, curX, curY, fallenLinePaint);
                    }
                    if (maxMinEnabled) {
                        if (maxMinReg.maxPrice <= itemOwlData.getClose(resultBarIndex)) {
                            maxMinReg.maxPrice = itemOwlData.getClose(resultBarIndex);
                            maxMinReg.maxPriceX = curX;
                            maxMinReg.maxPriceY = curY;
                        }
                        if (itemOwlData.getClose(resultBarIndex) <= maxMinReg.minPrice) {
                            maxMinReg.minPrice = itemOwlData.getClose(resultBarIndex);
                            maxMinReg.minPriceX = curX;
                            maxMinReg.minPriceY = curY;
                        }
                    }
                }
                // The glow position is updated only for points after the first.
                if (i == visibleCount) {
                    lastPointX = curX;
                    lastPointY = curY;
                }
                lastY = curY;
                lastX = curX;
            }
        }
        // The boxes are drawn after the line so they sit on top of it.
        if (maxMinEnabled) {
            setDrawMaxMin(canvas);
        }
    }

    /**
     * Draws the close series in the rise color only, skipping values below minPriceLimit. It also
     * draws time labels, volume bars in the top panel colored by close against open, and MACD bars
     * and lines through one shared ItemMACDReg, so the MACD and DIF lines connect across
     * iterations.
     */
    private void setDrawLine2(Canvas canvas) {
        ItemMACDReg macdReg = new ItemMACDReg();
        int drawStart;
        if (startIndex + visibleCount > itemOwlData.getCount() - 1 && haveScroll && startIndex > 0) {
            drawStart = itemOwlData.getCount() - 1 - (startIndex + visibleCount);
        } else {
            drawStart = 0;
        }
        float lastX = 0;
        float lastY = 0;
        for (int i = drawStart; i <= visibleCount; i++) {
            ArrayList<String> resultBarIndex = itemOwlData.getPosition(startIndex + i);
            // Stops at the first unresolved index, which ends the line, labels and MACD together.
            if (resultBarIndex == null) {
                break;
            }
            String strDate = itemOwlData.getDate(resultBarIndex);
            int xIndex;
            if (strDate.length() <= 4 && !haveScroll) {
                final int hour = Integer.valueOf(strDate) / 100;
                final int minute = Integer.valueOf(strDate) % 100;
                xIndex = hour * 60 + minute - 540;
            } else {
                xIndex = i;
            }
            float tempH = (itemOwlData.getClose(resultBarIndex) - minPriceLimit) * 100;
            float curX;
            float curY;
            if (tempH >= 0) {
                curX = lineStartX + scale * xIndex + tickWidth / 2;
                curY = linePositions.get(0) - tempH * priceScale;
                // Zero trackers mean no point has been drawn yet in this call; this point seeds
                // maxMinReg and draws the lead-in from the left edge.
                if (lastX == 0 && lastY == 0) {
                    maxMinReg = new MaxMinReg();
                    maxMinReg.maxPrice = itemOwlData.getClose(resultBarIndex);
                    maxMinReg.minPrice = itemOwlData.getClose(resultBarIndex);
                    maxMinReg.maxPriceX = curX;
                    maxMinReg.maxPriceY = curY;
                    maxMinReg.minPriceX = curX;
                    maxMinReg.minPriceY = curY;
                    float startX = lineStartX + scale * 0;
                    linePositions.get(0);
                    canvas.drawLine(startX, linePositions.get(0) - (itemOwlData.getClose(resultBarIndex) - minPriceLimit) * 100 * priceScale, curX, curY, riseLinePaint);
                } else {
                    canvas.drawLine(lastX, lastY, curX, curY, riseLinePaint);
                    if (maxMinEnabled) {
                        if (maxMinReg.maxPrice < itemOwlData.getClose(resultBarIndex)) {
                            maxMinReg.maxPrice = itemOwlData.getClose(resultBarIndex);
                            maxMinReg.maxPriceX = curX;
                            maxMinReg.maxPriceY = curY;
                        }
                        if (itemOwlData.getClose(resultBarIndex) < maxMinReg.minPrice) {
                            maxMinReg.minPrice = itemOwlData.getClose(resultBarIndex);
                            maxMinReg.minPriceX = curX;
                            maxMinReg.minPriceY = curY;
                        }
                    }
                }
            } else {
                // A skipped point keeps the previous position, so the next drawn segment starts
                // from the last visible point.
                curX = lastX;
                curY = lastY;
            }
            if (showTimeAxis) {
                drawDateLabels(canvas, startIndex + i, itemOwlData);
            }
            if (hasTopPanel) {
                if (itemOwlData.getClose(resultBarIndex) > itemOwlData.getOpen(resultBarIndex)) {
                    barPaint.setColor(Color.RED);
                } else if (itemOwlData.getClose(resultBarIndex) < itemOwlData.getOpen(resultBarIndex)) {
                    barPaint.setColor(ContextCompat.getColor(context, R.color.price_fallen2));
                } else {
                    barPaint.setColor(Color.WHITE);
                }
                float amount = itemOwlData.getAmount(resultBarIndex);
                float right = curX + tickWidth;
                float bottom = upperBound;
                // Bar grows upward from upperBound, with height amountScale * amount.
                canvas.drawRect(curX, bottom - amountScale * amount, right, bottom, barPaint);
            }
            // The year field, when present, is the lookup key; drawMacdLines looks values up by
            // key when it is longer than four characters and by absolute index otherwise.
            if (itemOwlData.haveYear()) {
                drawMacdLines(canvas, i - drawStart, itemOwlData.getYear(resultBarIndex), macdReg, i);
            } else {
                drawMacdLines(canvas, i - drawStart, itemOwlData.getDate(resultBarIndex), macdReg, i);
            }
            lastX = curX;
            lastY = curY;
        }
    }

    private void setDrawMaxMin(Canvas canvas) {
        // -1: both labels, 0: only the high label, 1: only the low label
        int showType;
        // For a flat series, only one label is shown: the high if it is at or above
        // priceStep (the reference price), otherwise the low.
        if (maxMinReg.maxPrice == maxMinReg.minPrice) {
            // The net effect for a flat series is 0 when the price is at or above priceStep and 1
            // below it, because the following check replaces the -1.
            showType = maxMinReg.maxPrice >= priceStep ? 0 : -1;
            if (maxMinReg.maxPrice < priceStep) {
                showType = 1;
            }
        } else {
            showType = -1;
        }
        // The "0.00" pattern replaces "#.##", so 12.5 is shown as "12.50".
        DecimalFormat format = new DecimalFormat("#.##");
        format.applyPattern("0.00");
        if (showType == -1 || showType == 0) {
            // The high label's baseline is raised 10dp above the point; its box spans the text
            // height plus 3dp above and below, 3dp on the left and 4dp on the right.
            maxMinReg.maxPriceY -= (float) DrawUtil.dpToPx(context, 10);
            float textWidth = DrawUtil.measureText(context, format.format(maxMinReg.maxPrice), textSize)[0];
            float textHeight = DrawUtil.measureText(context, format.format(maxMinReg.maxPrice), textSize)[1];
            float halfWidth = textWidth / 2;
            // The box is pushed inside the left margin, and the stored x moves with it so the text
            // stays centered in the box: with x=5, halfWidth=20, 3dp=3 and marginX=10, left=-18
            // shifts by 28 to 10 and x becomes 33.
            float left = maxMinReg.maxPriceX - halfWidth - DrawUtil.dpToPx(context, 3);
            if (left < marginX) {
                float shift = marginX - left;
                left += shift;
                maxMinReg.maxPriceX += shift;
            }
            float top = maxMinReg.maxPriceY - textHeight - DrawUtil.dpToPx(context, 3);
            // The high box is kept below marginY.
            if (top < marginY) {
                float shift = marginY - top;
                top += shift;
                maxMinReg.maxPriceY += shift;
            }
            // On the right, the box and text move back by however far they pass contentWidth.
            float right = maxMinReg.maxPriceX + halfWidth + DrawUtil.dpToPx(context, 4);
            if (right > contentWidth) {
                float shift = right - contentWidth;
                right -= shift;
                left -= shift;
                maxMinReg.maxPriceX -= shift;
            }
            // The stored coordinates are changed in place, so the values in maxMinReg end up as
            // the label position rather than the point.
            float bottom = maxMinReg.maxPriceY + DrawUtil.dpToPx(context, 3);
            boxPaint.setColor(Color.RED);
            canvas.drawRect(left, top, right, bottom, boxPaint);
            canvas.drawText(format.format(maxMinReg.maxPrice), maxMinReg.maxPriceX - halfWidth, maxMinReg.maxPriceY, textPaint);
        }
        if (showType == -1 || showType == 1) {
            // The low label sits 10dp below the point with the text hanging down from that y, and
            // is kept above linePositions(0).
            maxMinReg.minPriceY += (float) DrawUtil.dpToPx(context, 10);
            float textWidth = DrawUtil.measureText(context, format.format(maxMinReg.minPrice), textSize)[0];
            float textHeight = DrawUtil.measureText(context, format.format(maxMinReg.minPrice), textSize)[1];
            float halfWidth = textWidth / 2;
            float left = maxMinReg.minPriceX - halfWidth - DrawUtil.dpToPx(context, 3);
            if (left < marginX) {
                float shift = marginX - left;
                left += shift;
                maxMinReg.minPriceX += shift;
            }
            float top = maxMinReg.minPriceY - DrawUtil.dpToPx(context, 3);
            float right = maxMinReg.minPriceX + halfWidth + DrawUtil.dpToPx(context, 4);
            if (right > contentWidth) {
                float shift = right - contentWidth;
                right -= shift;
                left -= shift;
                maxMinReg.minPriceX -= shift;
            }
            float bottom = maxMinReg.minPriceY + textHeight + DrawUtil.dpToPx(context, 3);
            // The whole box and text move up by the overflow so the low label does not cross the
            // bottom level.
            if (bottom > linePositions.get(0)) {
                float shift = bottom - linePositions.get(0);
                bottom -= shift;
                top -= shift;
                maxMinReg.minPriceY -= shift;
            }
            boxPaint.setColor(ContextCompat.getColor(context, R.color.price_fallen2));
            canvas.drawRect(left, top, right, bottom, boxPaint);
            canvas.drawText(format.format(maxMinReg.minPrice), maxMinReg.minPriceX - halfWidth, maxMinReg.minPriceY + textHeight, textPaint);
        }
    }

    /**
     * Fills the area above the baseline and marks the rising parts.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setDrawRise(Canvas canvas) {
        // Above the baseline, this builds a step outline of the closes, with points below it
        // pinned to it, and fills it with the rise gradient. It overlays a solid outline covering
        // the steps where the close rose.
        int drawStart;
        float nHeight = 0;
        float fHeightMax = 0;
        ArrayList<Float> sX = new ArrayList<>();
        ArrayList<Integer> result = new ArrayList<>();
        boolean opposit;

        Path path = new Path();
        path.moveTo(lineStartX, linePositions.get(0));
        path.lineTo(lineEndX, linePositions.get(0));
        if (trendMode != 1) {
            path.lineTo(lineEndX, baselineY2);
            path.lineTo(lineStartX, baselineY2);
        }
        path.close();

        Path risePath = new Path();
        Path fallenPath = new Path();

        if (startIndex + visibleCount > itemOwlData.getCount() - 1) {
            drawStart = itemOwlData.getCount() - 1 - (startIndex + visibleCount);
        } else {
            drawStart = 0;
        }

        if (visibleCount > itemOwlData.getCount() - 1 && haveScroll) {
            visibleCount = itemOwlData.getCount() - 1;
            drawStart = 0;
        }

        float nLastC = lineStartX;
        float nLastCH2 = baselineY2;
        float nLastCH = 0;
        float firstX = 0;
        boolean lastOpposit = true;

        for (int i = drawStart; i <= visibleCount; i++) {
            ArrayList<String> resultBarIndex = itemOwlData.getPosition(startIndex + i);
            String strDate = itemOwlData.getDate(resultBarIndex);
            if (strDate.length() > 4 || haveScroll) {
                nHeight = lineStartX + scale * i + tickWidth / 2;
            } else {
                final int hour = Integer.valueOf(strDate) / 100;
                final int minute = Integer.valueOf(strDate) % 100;
                nHeight = lineStartX + scale * (hour * 60 + minute - 540);
            }

            if (firstX == 0) {
                risePath.moveTo(nHeight, baselineY2);
                fallenPath.moveTo(nHeight, baselineY2);
                firstX = nHeight;
            }

            // fHeightMax starts at 0, so it stays 0 when every close is zero or negative; only
            // trendMode 1 uses it.
            if (fHeightMax < itemOwlData.getClose(resultBarIndex)) {
                fHeightMax = itemOwlData.getClose(resultBarIndex);
            }

            float nLastH = itemOwlData.getClose(resultBarIndex);
            float y1 = ((nLastH - minPriceLimit) * 100);
            float y2 = (linePositions.get(0) - (y1 * priceScale));
            // Clamping y to at most baselineY2 flattens every close below zero onto the baseline,
            // keeping this fill above it.
            y2 = (y2 > baselineY2) ? baselineY2 : y2;

            risePath.lineTo(nLastC, y2);
            risePath.lineTo(nHeight, y2);
            // rising against the previous close; unchanged keeps the previous state
            opposit = nLastH > nLastCH;
            // nLastCH starts at 0, so the first point counts as rising only for a positive close.
            if (nLastH == nLastCH) {
                opposit = lastOpposit;
            }

            // Rising steps follow the closes; other steps stay on the baseline and add no area.
            if (opposit) {
                fallenPath.lineTo(nLastC, nLastCH2);
                fallenPath.lineTo(nLastC, y2);
                fallenPath.lineTo(nHeight, y2);
                lastOpposit = true;
            } else {
                fallenPath.lineTo(nLastC, baselineY2);
                fallenPath.lineTo(nHeight, baselineY2);
                lastOpposit = false;
            }

            if ((nLastC <= touchX) && (touchX <= nHeight)) {
                sX.add(nHeight);
                sX.add(y2);
                result.add((int) nLastH);
                result.add((int) nLastCH);
                result.add(Integer.valueOf(strDate));
            }

            if (i == visibleCount) {
                if ((result.size() < 3) && (sX.size() < 2)) {
                    sX.add(nHeight);
                    sX.add(y2);
                    result.add((int) nLastH);
                    result.add((int) nLastH);
                    result.add(Integer.valueOf(strDate));
                }
            }
            nLastC = nHeight;
            nLastCH = nLastH;
            nLastCH2 = y2;
        }

        // Both outlines return to the baseline at the last x before closing.
        risePath.lineTo(nHeight, baselineY2);
        risePath.close();

        fallenPath.lineTo(nHeight, baselineY2);
        fallenPath.close();

        Shader riseShader;

        // In trendMode 1 the gradient spans from the y of the highest visible close down to
        // linePositions(0), so its full color range covers the drawn area; otherwise it spans the
        // whole level range.
        if (trendMode == 1) {
            float tempH = ((fHeightMax - minPriceLimit) * 100);
            riseShader = new LinearGradient(lineStartX, linePositions.get(0) - (tempH * priceScale), lineStartX, linePositions.get(0), new int[]{riseColor1, riseColor2}, null, Shader.TileMode.CLAMP);
        } else {
            riseShader = new LinearGradient(lineStartX, linePositions.get(levelCount - 1), lineStartX, linePositions.get(0), new int[]{riseColor1, riseColor2}, null, Shader.TileMode.CLAMP);
        }

        risePaint.setShader(riseShader);
        canvas.drawPath(risePath, risePaint);

        // The color is restored after the shader is removed, so the overlay uses the solid rise
        // color.
        risePaint.setColor(ContextCompat.getColor(context, R.color.rise_multi));
        risePaint.setShader(null);
        canvas.drawPath(fallenPath, risePaint);
    }

    /**
     * The stacking order is fixed: the amount histogram first, then in priceMode 0 the fills (only
     * with showAllLabels), the line, the glow and the change bars with the readout, then the zero
     * baseline and finally the tag.
     */
    private void setDrawPrice(Canvas canvas) {
        setDrawTickAmount(canvas);
        if (priceMode == 0) {
            if (showAllLabels) {
                setDrawFallen(canvas);
                setDrawRise(canvas);
            }
            // The line sets the last point that setDrawLight glows at.
            setDrawLine(canvas);
            // The glow uses lastPointX/Y, which setDrawLine has just updated.
            setDrawLight(canvas);
            setDrawAmount(canvas);
        }

        // The baseline is drawn only when both range limits are non-zero; the text paint's stroke
        // is narrowed to 1px for the line and then set back to 1dp.
        if (minPriceLimit != 0 && peakValue != 0) {
            // 畫出基準線
            if (zeroLabelEnabled) {
                // The "0" label sits at labelX on the baseline.
                canvas.drawText("0", labelX, baselineY2, textPaint);
            }
            textPaint.setStrokeWidth(1f);
            canvas.drawLine(lineStartX, baselineY2, contentWidth, baselineY2, textPaint);
            textPaint.setStrokeWidth(DrawUtil.dpToPx(context, 1));
        }

        if (moneyTagEnabled) {
            setDrawCMoneyTag(canvas);
        }
    }

    /**
     * Draws, for each price level in the map, a horizontal bar at that level's y, made of a
     * fixed-length dark lead-in followed by a segment whose length is proportional to the amount.
     */
    private void setDrawTickAmount(Canvas canvas) {
        if (!tickAmountEnabled)
            return;

        int max = 0;
        for (Float amonut : tickAmountMap.keySet()) {
            int amout = tickAmountMap.get(amonut);
            if (amout > max) {
                max = amout;
            }
        }

        // round up to the next multiple of 1000
        int adhalTime =  max % 1000;
        // Rounds the largest amount up to a multiple of 1000: 2345 leaves 345, becomes 3345 and
        // then 3000; an exact multiple is left as it is.
        if (adhalTime != 0){
            max +=1000;
            max = max - adhalTime;
        }

        // Pixels per unit of amount: with contentWidth 1000 and max 1000 it is 1, so an amount of
        // 600 draws a 600 px segment.
        float baseCount = contentWidth / max;

        for (Float priceLevel : tickAmountMap.keySet()) {
            int totalAmount = tickAmountMap.get(priceLevel);
            float startX = baseCount * totalAmount;
            // A level uses the same value-to-y mapping as the closes, so bars line up with the
            // price axis.
            float startYH = (linePositions.get(0) - ((priceLevel-minPriceLimit) * 100 * priceScale));
            float startXH = lineStartX;
            // 120 * 11 / 20 is integer arithmetic and gives a fixed lead-in of 66 px.
            float rightShift = 120 * 11 / 20;
            canvas.drawLine(startXH, startYH, startXH + rightShift, startYH, tickPaintLeft);
            canvas.drawLine(startXH + rightShift, startYH, startXH + rightShift + startX, startYH, tickPaintRight);
            Log.d("KF", "分價 畫畫 = " + priceLevel+" , "+startYH+" , "+ linePositions.get(0));
        }
    }

    /**
     * The gradient is rebuilt on every draw, so new colors show on the next redraw; no redraw is
     * requested here.
     */
    public void setRiseColors(int imgRiseColor1, int imgRiseColor2) {
        this.riseColor1 = imgRiseColor1;
        this.riseColor2 = imgRiseColor2;
    }

    /**
     * Each measure pass recomputes the spacing from the width (forDraw false), which also resaves
     * savedMinuteSpace when scrolling.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (itemOwlData != null) {
            updateScale(false);
        }
    }

    /**
     * A redraw is requested only for a non-empty series; null or empty data is stored without one.
     */
    public void setExpectedValueData(ItemOwlData inItem) {
        this.expectedValueData = inItem;

        if (expectedValueData != null && expectedValueData.getCount() > 0) {
            postInvalidate();
        }
    }

    public void setFallenLineColor(int inColor) {
        fallenLinePaint.setColor(inColor);
    }

    /**
     * Adds one row to the existing data and ignores it when no data has been set; the spacing and
     * minOffset are recomputed for the new count.
     */
    public void setItemData(ArrayList<String> item) {
        if (itemOwlData == null) {
            return;
        }

        itemOwlData.addItem(item);

        updateScale(false);

        if (!cycleRun) {
            postInvalidate();
        }
    }

    @Override
    public void setItemOwlData(ItemOwlData inItem) {
        // The raw data is stored first because buildTitledData reads itemOwlData to build the
        // aggregated bars.
        itemOwlData = inItem;

        // With showPower, the base class receives bars merged into lineCount-minute groups instead
        // of the raw rows.
        if (showPower) {
            super.setItemOwlData(buildTitledData(lineCount));
        } else {
            super.setItemOwlData(inItem);
        }

        // Rescaling waits until the view has a width. Resetting minOffset to 0 makes updateScale
        // move offsetX back to the start of the new data.
        if (contentWidth != 0) {
            minOffset = 0;
            scale = minZoom;
            updateScale(false);
            if (!cycleRun) {
                postInvalidate();
            }
        }
    }

    /**
     * Takes effect at the next updateScale(false), such as the next measure pass or data change;
     * nothing is redrawn here.
     */
    public void setKCount(float count) {
        this.kCount = count;
    }

    public void setLightClose(boolean check) {
        this.lightEnabled = check;
    }

    @Override
    public void setMACDData(ItemOwlData inFindReg) {
        super.setMACDData(inFindReg);
        postInvalidate();
    }

    public void setMACDText(String macdText) {
        this.macdText = macdText;
    }

    /**
     * A redraw is requested only when showPower is on and the list is non-empty.
     */
    public void setPowerData(List<ItemPowerData> inItem) {
        this.powerDataList = inItem;
        if (showPower) {
            if (powerDataList != null && powerDataList.size() != 0) {
                postInvalidate();
            }
        }
    }

    public void setRiseLineColor(int inColor) {
        riseLinePaint.setColor(inColor);
    }

    /**
     * The tag is created and the listener attached only while modeName equals "大戶", and each call
     * adds another tag view.
     */
    public void setSwitchTypeListener(View.OnClickListener listener) {
        if("大戶".equals(modeName)){
            computeMacdRange();
            tagView.setOnClickListener(listener);
        }
    }

    /**
     * A redraw is requested only when the histogram is enabled and the map is non-null.
     */
    public void setTickAmountData(Map<Float, Integer> tickAmountMap) {
        this.tickAmountMap = tickAmountMap;
        if(tickAmountEnabled&& this.tickAmountMap!=null){
            postInvalidate();
        }
    }

    public void setTrendMode(int mode) {
        this.trendMode = mode;
    }

    public void setFallenColors(int imgFallenColor1, int imgFallenColor2) {
        this.fallenColor1 = imgFallenColor1;
        this.fallenColor2 = imgFallenColor2;
    }

    public void setMaxMinEnabled(boolean maxMinEnabled) {
        this.maxMinEnabled = maxMinEnabled;
    }

    /**
     * setShowMaxMin, setRiseGradientColors, setFallGradientColors and setCycleEnabled only forward
     * to the setters they call.
     */
    public void setShowMaxMin(boolean show) {
        setMaxMinEnabled(show);
    }

    public void setRiseGradientColors(int color1, int color2) {
        setRiseColors(color1, color2);
    }

    public void setFallGradientColors(int color1, int color2) {
        setFallenColors(color1, color2);
    }

    public void setCycleEnabled(boolean enabled) {
        setCycleRun(enabled);
    }

    /**
     * Where the price labels go: -1 none, 0 right, 1 left.
     */
    public void setDrawType(int type) {
        setMode(type);
    }

    /**
     * true maps to drawState 0 and false to 1.
     */
    public void setShowGrid(boolean show) {
        drawState = show ? 0 : 1;
    }

    /**
     * Turning animation on also turns on cycle run, while turning it off only switches the layer
     * back to hardware and leaves cycle run as it was.
     */
    public void setAnimated(boolean animated) {
        this.animated = animated;
        if (this.animated) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            setCycleRun(true);
        } else {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    @Override
    public void trendDraw(Canvas canvas) {
        super.trendDraw(canvas);

        // A DrawUtil is bound to this frame's canvas before any drawer that uses it runs.
        drawUtil = new DrawUtil(context, canvas);

        try {
            // With no data the view is painted black with the no-data text centered, and the check
            // below then returns before any chart drawing.
            if (itemOwlData == null || itemOwlData.getCount() == 0) {
                canvas.drawRect(new Rect(0, 0, viewWidth, viewHeight), blackPaint);
                canvas.drawText("無資料", viewWidth / 2, viewHeight / 2, emptyTextPaint2);
            }

            // Both end levels must exist because computeScale and every drawer read
            // linePositions(0) and linePositions(levelCount-1).
            if (itemOwlData == null || linePositions.get(0) == null || linePositions.get(levelCount - 1) == null
                    || itemOwlData.getCount() == 0) {
                return;
            }

            computeScale();

            setDrawPrice(canvas);

        } catch (Exception e) {
            // Any exception from a drawer is printed and ends this frame without reaching the
            // caller, so layers drawn before the failure stay on the canvas.
            e.printStackTrace();
        }

    }

    @Override
    public void updateDate() {
        super.updateDate();
        // The current spacing is saved before updateScale(true), which then restores exactly this
        // value instead of recomputing it from the width.
        savedMinuteSpace = scale;
        updateScale(true);
        postInvalidate();
    }

    /**
     * Finds the visible index whose x position is closest to the touch point.
     */
    private int findNearestIndex(int start) {
        // Returns -1 when no index resolves; strict < keeps the earlier index on ties, and
        // unresolved rows are skipped. If an exception occurs, the best index found so far is
        // returned.
        float nHeight;
        float nDistance = Float.MAX_VALUE;
        int nFouceIndex = -1;
        try {
            for (int i = start; i <= visibleCount; i++) {

                ArrayList<String> resultBarIndex = itemOwlData.getPosition(startIndex + i);
                if (resultBarIndex == null) {
                    continue;
                }
                String strDate = itemOwlData.getDate(resultBarIndex);

                if (strDate.length() > 4 || haveScroll) {
                    nHeight = lineStartX + scale * i + tickWidth / 2;
                } else {
                    final int hour = Integer.valueOf(strDate) / 100;
                    final int minute = Integer.valueOf(strDate) % 100;
                    nHeight = lineStartX + scale * (hour * 60 + minute - 540);
                }

                float fDist = Math.abs(nHeight - touchX);
                if (fDist < nDistance) {
                    nDistance = fDist;
                    nFouceIndex = i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("KF", "牛排圖 fouceIndex = " + nFouceIndex + " , start = " + start + " , drawStart = " + lineStartX+" , minuteSpace = "+scale);
        return nFouceIndex;

    }

    /**
     * Draws an axis label where a period changes from the previous index. For six-character year
     * fields it labels the value divided by 100; for HHMM times it labels the hour; for
     * eight-character yyyyMMdd dates it labels the month number, or the year for January (month
     * 0).
     */
    private void drawDateLabels(Canvas canvas, int index, ItemOwlData itemData) {
        int nLast = -1;
        if (itemData.haveYear()) {
            // Dividing a six-digit value by 100 drops its last two digits, and a label is drawn
            // when the result differs from the previous index's value; index 0 is always labelled
            // since nLast stays -1.
            if (itemData.getYear(index).length() == 6) {
                int nTime = Integer.valueOf(itemData.getYear(index));
                int nYear = nTime / 100;
                if (index != 0) {
                    int nLastTime = Integer.valueOf(itemData.getYear(index - 1));
                    nLast = nLastTime / 100;
                }

                if (nLast != nYear) {
                    float xStart = timeStartX + (scale * (index - startIndex));
                    float yEnd = timeLabelY;
                    canvas.drawText(String.valueOf(nYear), xStart, yEnd, textPaint);
                }
            }
        } else if (itemData.getDate(index).length() <= 4) {
            final int hour = Integer.valueOf(itemData.getDate(index)) / 100;
            int hourLast = nLast;

            if (index != 0) {
                hourLast = Integer.valueOf(itemData.getDate(index - 1)) / 100;
            }
            // Going from "0959" to "1000" changes the hour from 9 to 10, so "10" is drawn at
            // 10*60-540 = 60 minute slots from timeStartX when not scrolling.
            if (hourLast != hour) {
                float xStart;
                if (haveScroll) {
                    xStart = timeStartX + scale * (index - startIndex);
                } else {
                    xStart = timeStartX + scale * (hour * 60 + 0 - 540);
                }
                float yEnd = timeLabelY;
                canvas.drawText(String.format("%02d", hour), xStart, yEnd, textPaint);
            }
        } else if (itemData.getDate(index).length() == 8) { // 日線
            // Index 0 has no previous date, so its month or year label is always drawn; a date
            // that fails to parse prints the error and draws no label.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            try {
                Calendar cur = Calendar.getInstance();
                cur.setTime(format.parse(itemData.getDate(index)));  // 當前
                Calendar last = null;
                if (index != 0) {
                    last = Calendar.getInstance();
                    last.setTime(format.parse(itemData.getDate(index - 1)));  // 上一個
                }
                if (last == null || last.get(Calendar.MONTH) != cur.get(Calendar.MONTH)) {
                    float xStart = timeStartX + (scale * (index - startIndex));
                    float yEnd = timeLabelY;
                    if (cur.get(Calendar.MONTH) == 0) {
                        canvas.drawText(String.valueOf(cur.get(Calendar.YEAR)), xStart, yEnd, textPaint);
                    } else {
                        canvas.drawText(String.format("%d", cur.get(Calendar.MONTH) + 1), xStart, yEnd, textPaint);
                    }
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For one point, this draws the DIF-MACD bar around middleY and extends the MACD and DIF lines
     * from the previous point stored in macdReg. It draws nothing unless the sub-chart is shown
     * and MACD data is present.
     */
    private void drawMacdLines(Canvas canvas, int offset, String key, ItemMACDReg macdReg, int visibleIndex) {
        if (showSubChart && macdData != null) {
            float macdValue;
            // Keys longer than four characters are looked up directly; shorter ones fall back to
            // the absolute index startIndex + visibleIndex.
            if (key.length() > 4) {
                macdValue = Float.valueOf(macdData.getMapValue(key, "DIF-MACD"));
            } else {
                macdValue = Float.valueOf(macdData.getMapValue(startIndex + visibleIndex, "DIF-MACD"));
            }
            // The caption is redrawn on every call at the same position, just below upperBound.
            canvas.drawText(macdText, marginX, upperBound + DrawUtil.measureText(context, "0", textSize)[1] * 2, textPaint);

            // Bars are placed in columns from macdStartX. Positive values go up by upperScale and
            // negative values down by lowerScale: 0.5 with upperScale 40 and middleY 200 gives y
            // 180.
            float x1 = macdStartX + (columnWidth * offset);
            float x2 = macdStartX + (columnWidth * offset);
            float y1 = middleY;
            float y2;
            if (macdValue > 0) {
                macdBarPaint.setColor(Color.RED);
                y2 = (macdValue > 0) ? (middleY - (macdValue * upperScale)) : (middleY - (macdValue * lowerScale));
            } else if (macdValue < 0) {
                macdBarPaint.setColor(ContextCompat.getColor(context, R.color.price_fallen2));
                y2 = (macdValue > 0) ? (middleY - (macdValue * upperScale)) : (middleY - (macdValue * lowerScale));
            } else {
                macdBarPaint.setColor(Color.WHITE);
                y2 = middleY;
            }
            macdBarPaint.setStrokeWidth(tickWidth);
            canvas.drawLine(x1, y1, x2, y2, macdBarPaint);

            // start to draw dif/macd line
            if (key.length() > 4) {
                // The MACD line is spaced by scale from lineStartX, not by columnWidth from
                // macdStartX like the bars.
                macdValue = Float.valueOf(macdData.getMapValue(key, "MACD"));
            } else {
                macdValue = Float.valueOf(macdData.getMapValue(startIndex + visibleIndex, "MACD"));
            }
            x1 = macdReg.macdStartX;
            y1 = macdReg.macdStartY;
            x2 = lineStartX + (scale * (offset));
            y2 = ((macdValue > 0) ? (middleY - (macdValue * upperScale)) : (middleY - (macdValue * lowerScale)));
            // The first value only records the start point; later values draw from the stored
            // point and then replace it.
            if (macdReg.macdStartX == 0 && macdReg.macdStartY == 0) {
                macdReg.macdStartX = lineStartX + (scale * (offset));
                macdReg.macdStartY = ((macdValue > 0) ? (middleY - (macdValue * upperScale)) : (middleY - (macdValue * lowerScale)));
            } else {
                canvas.drawLine(x1, y1, x2, y2, macdLinePaint);
                macdReg.macdStartX = x2;
                macdReg.macdStartY = y2;
            }

            if (key.length() > 4) {
                macdValue = Float.valueOf(macdData.getMapValue(key, "DIF"));
            } else {
                macdValue = Float.valueOf(macdData.getMapValue(startIndex + visibleIndex, "DIF"));
            }
            x1 = macdReg.difStartX;
            y1 = macdReg.difStartY;
            x2 = lineStartX + (scale * (offset));
            y2 = ((macdValue > 0) ? (middleY - (macdValue * upperScale)) : (middleY - (macdValue * lowerScale)));
            // The DIF line follows the same pattern with its own stored point in the same macdReg.
            if (macdReg.difStartX == 0 && macdReg.difStartY == 0) {
                macdReg.difStartX = lineStartX + (scale * (offset));
                macdReg.difStartY = ((macdValue > 0) ? (middleY - (macdValue * upperScale)) : (middleY - (macdValue * lowerScale)));
            } else {
                canvas.drawLine(x1, y1, x2, y2, difLinePaint);
                macdReg.difStartX = x2;
                macdReg.difStartY = y2;
            }
        }
    }

    /**
     * Sets the horizontal spacing, bar width, visible count and scroll bounds. It needs
     * itemOwlData to be non-null, which every caller checks.
     */
    private void updateScale(boolean forDraw) {
        if (haveScroll) {
            if (forDraw) {
                // The net effect is that scale becomes savedMinuteSpace in every case, since the
                // condition fails only when both are already 0.
                if (savedMinuteSpace != 0 || scale != savedMinuteSpace) {
                    scale = savedMinuteSpace;
                }
            } else {
                // When scrolling, kCount slots fill the chart width: 1000 - 10 - 80 = 910 over the
                // default 65 gives 14 px, which is saved for later layout passes.
                scale = (contentWidth - marginX - labelWidth) / kCount;
                savedMinuteSpace = scale;
            }
        } else {
            // Without scrolling, the width holds 270 one-minute slots, matching the 540-minute
            // offset used for x, so 910 px gives about 3.37 px per minute.
            scale = (contentWidth - marginX - labelWidth) / 270;
        }

        // Bars take two thirds of a slot: 14 px spacing gives 9.33 px bars.
        tickWidth = scale - scale / 3.0f;
        // In priceMode 1 the count depends on the label mode (-1 and 0 measure up to labelX, 1
        // from valueStartX to the content edge); in other modes every item is visible.
        if (priceMode == 1) {
            if (mode == -1) {
                visibleCount = (int) ((labelX - marginX) / scale);
            }

            if (mode == 1) {
                visibleCount = (int) ((contentWidth - valueStartX) / scale);
            }

            if (mode == 0) {
                visibleCount = (int) ((labelX - marginX) / scale);
            }
        } else {
            visibleCount = itemOwlData.getCount() - 1;
        }
        // minOffset is the negative total width, for example 100 items at 14 px give -1400;
        // offsetX moves there only when minOffset was 0, so later calls keep the user's scroll
        // position.
        if (minOffset == 0) {
            minOffset = (itemOwlData.getCount() * scale) * (-1);
            offsetX = minOffset;
        } else {
            minOffset = (itemOwlData.getCount() * scale) * (-1);
        }
        Log.d("KF", "initData: FF"+scale+" , "+kCount +" , "+marginX +" , " +labelWidth);
    }
}
