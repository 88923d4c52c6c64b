/*
 * Draws the background layer of a price chart: horizontal price grid lines, price labels with
 * optional colored bands, a fixed intraday time axis and, when the bottom panel is shown, a MACD
 * scale that is symmetric around zero. onMeasure lays out the bounds for measureMode -1, 0 or 1
 * and for panel visibility. drawContent then runs drawGridLines, which first calls initPaints to
 * recompute minPrice, maxPrice and rangeStart from the item data, and only afterwards do the label
 * methods read those values. levelCount selects the 5-, 9- or 11-level label and color scheme, and
 * gridYs stores each grid line's y so the time axis and the volume area can line up with it.
 * textPaint4 is shared by all text drawing: its color, size and alignment change during drawing,
 * and the label methods reset alignment to LEFT when they finish.
 */
package com.talrevex.graphview.kf.trend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.talrevex.graphview.ItemBallData;
import com.talrevex.graphview.R;
import com.talrevex.graphview.kf.GraphBase;
import com.talrevex.graphview.utils.DrawUtil;
import com.project.util.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class BgHandler extends GraphBase{
    /**
     * Vertical distance between price grid lines, set in drawGridLines; each label method places
     * level i at dateLabelLeft - i * gridStep.
     */
    float gridStep;
    /**
     * Right end of the MACD grid lines; onMeasure sets it to priceLineLeft in measure modes 0 and
     * 1.
     */
    float  gridRight;
    /**
     * Width reserved for the price label column; it is 0 in measure mode -1 and is subtracted from
     * the width used by the time axis.
     */
    float labelWidth,barWidth;
    /**
     * MACD panel geometry from onMeasure; calculateMacdRange divides the span between gridBottomY
     * and gridTopY by gridDivisions to get gridSpacingY.
     */
    float gridSpacingY,gridBottomY,gridTopY;
    /**
     * Number of horizontal price levels; label formatting and coloring treat 5 and 11 specially,
     * and every other count uses the 9-level scheme.
     */
    int levelCount=5;
    /**
     * Largest amount in the visible range, filled by initPaints and used to divide the volume
     * height into volumeUnit.
     */
    int maxAmount;
    Paint linePaint;
    Paint textPaint4;
    Paint centerTextPaint2;
    Paint fillPaint;
    Paint indicatorPaint;
    /**
     * Y position of each price grid line, keyed by level index; drawGridLines clears and refills
     * it on every draw.
     */
    SparseArray<Float> gridYs=new SparseArray<>();

    /**
     * When true, onMeasure reserves the volume band below the main area instead of giving that
     * height to the price grid.
     */
    boolean topPanelVisible = false;
    boolean timeAxisVisible = true;
    public void setTopPanelVisible(boolean topPanelVisible) {
        this.topPanelVisible=topPanelVisible;
    }
    public void setTimeAxisVisible(boolean timeAxisVisible) {
        this.timeAxisVisible=timeAxisVisible;
    }
    boolean bottomPanelVisible=false;
    /**
     * Volume band edges in pixels and pixels per unit of amount; setAmountMode resets all three to
     * 0.
     */
    float volumeTop,volumeUnit,volumeBottom;
    float gridMidY;
    public boolean showGridLines=true;
    boolean threeLine=false;
    boolean haveColor=false;
    /**
     * 3 shows the top panel; 4 hides it and places volume between grid levels 0 and 2 in
     * drawGridLines.
     */
    int amountMode=3;
    /**
     * -1 means no price label column; 0 puts the column on the right and 1 puts it on the left.
     */
    int measureMode=-1;
    float minValue;
    float maxValue;
    public boolean showStepLines=false;
    public boolean showHighlight=false;
    public boolean showBounds=false;
    /**
     * When true, initPaints widens the range by two or three ticks on each side instead of
     * centering it on rangeStart.
     */
    boolean hightLowOffset=false;
    List<ItemBallData> ballDataList=new ArrayList<>();
    int gridDivisions = 4; // 固定 4 分格
    float tickStep = 0f;  // 最後一次計算的 tick 步長
    /**
     * Five tick steps, scaled by each ball's percentage fields in initPaints to pad the upper and
     * lower bounds.
     */
    float rangePadding = 0f;

    /**
     * The paints are built once here with the text size inherited from the superclass; setTextSize
     * later resizes only textPaint4.
     */
    public BgHandler(Context context) {
        super(context);
        initPaints3();
    }
    /**
     * Draws the MACD scale at levels 0, 2 and 4 of gridDivisions, each label right-aligned to
     * drawWidth; it depends on calculateMacdRange having just set gridSpacingY and a min/max pair
     * that is symmetric around zero.
     */
    private void drawGridAndLabels(Canvas canvas) {
        // 直接使用格式化為兩位小數
        DecimalFormat df = new DecimalFormat("#.##");
        // applyPattern replaces "#.##", so every label has exactly two decimals, for example -1.5
        // is shown as "-1.50".
        df.applyPattern("0.00");

        // 繪製水平格線（略過第 1、3 條）
        for (int i = 0; i <= gridDivisions; i++) {
            // Levels 1 and 3 get neither a line nor a label, so the half values worked out for
            // them below are never drawn.
            if(i==1||i==3){
                continue;
            }
            // Lines go upward from the bottom: with gridBottomY 400 and gridSpacingY 25, level 4
            // sits at y 300.
            float y = gridBottomY - (i * gridSpacingY);
            float x1 = paddingRight;
            float x2 = gridRight-Utils.dpToPx(3,context);

            if(showGridLines)canvas.drawLine(x1, y, x2, y, linePaint);

            // 計算刻度值
            float tickVal = 0;
            // Level 2 keeps tickVal at 0, which is the centre of the scale because
            // calculateMacdRange forces minValue to equal -maxValue.
            if(i == 0) {
                tickVal = minValue;
            }  else if (i==1) {
                tickVal = minValue/2;
            }else if (i == 2) {

            } else if (i==3) {
                tickVal = maxValue/2;
            }else if (i == 4) {
                tickVal = maxValue;
            }

            // Subtracting the text width (index 0 of getTextBounds) from drawWidth makes each
            // label end at the right edge.
            float x = drawWidth-DrawUtil.getTextBounds(context, df.format(tickVal), textSizeDp)[0];
            canvas.drawText(df.format(tickVal), x, y, textPaint4);
        }
    }
    /**
     * Used only with color on and exactly five levels. It fills a band behind levels 0, 2 and 4
     * from x to priceLineRight, then sets the textPaint4 color for the label that drawYAxisLabels
     * draws right after.
     */
    private void drawLevel5Bars(Canvas canvas, int level, float x, float y, int[] colorArray) {
        if (!haveColor || levelCount != 5) return;

        // 定義每個色柱的上下範圍
        int tolerance = DrawUtil.dpToPx(context, 2); // 上下誤差

        switch (level) {
            case 0: // 色柱 1
                fillPaint.setColor(ContextCompat.getColor(context, R.color.bear_color));
                // The band runs from the baseline minus the text height (colorArray[1]) minus the
                // tolerance, down to the baseline plus the tolerance, so it encloses text drawn at
                // baseline y.
                canvas.drawRect(x, y - colorArray[1] - tolerance, priceLineRight, y + tolerance, fillPaint);
                break;

            case 2: // 色柱 2
                fillPaint.setColor(Color.BLUE);
                canvas.drawRect(x, y - colorArray[1] - tolerance, priceLineRight, y + tolerance, fillPaint);
                break;

            case 4: // 色柱 3
                fillPaint.setColor(ContextCompat.getColor(context, R.color.bull_color));
                canvas.drawRect(x, y - colorArray[1] - tolerance, priceLineRight, y + tolerance, fillPaint);
                break;
        }

        // 根據順位設置字型顏色
        switch (level) {
            case 1:
                textPaint4.setColor(ContextCompat.getColor(context, R.color.bear_color)); break;
            case 3:
                textPaint4.setColor(ContextCompat.getColor(context, R.color.bull_color)); break;
            default:
                textPaint4.setColor(Color.WHITE); break;
        }
    }
    /**
     * Lighter variant used by drawYAxisLabelsSimple: only the middle level 2 gets a blue band,
     * labels below it use the bear color, labels above use the bull color, and the middle label is
     * white.
     */
    private void drawLevel5Highlight(Canvas canvas, int level, float x, float y, int[] colorArray) {
        if (!haveColor || levelCount != 5) {
            return; // 不符合条件时直接返回
        }

        // 定义每个色柱的上下范围
        int tolerance = DrawUtil.dpToPx(context, 2); // 上下误差

        // 根据 level 设置色块背景
        switch (level) {
            // The fill color changes only for level 2, and the rectangle is drawn only for it, so
            // the other levels draw no band.
            case 2: // 仅显示蓝色背景
                fillPaint.setColor(Color.BLUE);
                break;
            default:
                // 不绘制其他色块背景
                break;
        }

        // 如果是需要绘制背景的 Level，绘制背景矩形
        if (level == 2) {
            canvas.drawRect(x, y - colorArray[1] - tolerance, priceLineRight, y + tolerance, fillPaint);
        }

        // 根据 level 设置文字颜色
        switch (level) {
            case 0:
            case 1:
                textPaint4.setColor(ContextCompat.getColor(context, R.color.bear_color));
                break;
            case 3:
            case 4:
                textPaint4.setColor(ContextCompat.getColor(context, R.color.bull_color));
                break;
            default:
                textPaint4.setColor(Color.WHITE); // 默认文字颜色为白色
                break;
        }
    }
    /**
     * Nine-level version of the banded scheme: bands at the bottom (0), middle (4) and top (8)
     * levels, bear text for 1 to 3, bull text for 5 to 7, and white text on the banded levels.
     */
    private void drawLevel9Bars(Canvas canvas, int level, float x, float y, int[] colorArray) {
        if (!haveColor || levelCount != 9) return;

        // 定義每個色塊的上下範圍
        int tolerance = DrawUtil.dpToPx(context, 2); // 上下範圍容差

        switch (level) {
            case 0: // 色塊 1 (最底部)
                fillPaint.setColor(ContextCompat.getColor(context, R.color.bear_color));
                canvas.drawRect(x, y - colorArray[1] - tolerance, priceLineRight,  y + tolerance, fillPaint);
                break;
            case 4: // 色塊 2 (最中間)
                fillPaint.setColor(Color.BLUE);
                    canvas.drawRect(x, y - colorArray[1] - tolerance, priceLineRight,  y + tolerance, fillPaint);

                break;
            case 8: // 色塊 3 (最頂部)
                fillPaint.setColor(ContextCompat.getColor(context, R.color.bull_color));
                    canvas.drawRect(x, y - colorArray[1] - tolerance, priceLineRight,  y + tolerance, fillPaint);

                break;
        }

        // 根據順位設置字型顏色
        switch (level) {
            case 1: case 2: case 3:
                textPaint4.setColor(ContextCompat.getColor(context, R.color.bear_color));
                break;
            case 5: case 6: case 7:
                textPaint4.setColor(ContextCompat.getColor(context, R.color.bull_color));
                break;
            default:
                textPaint4.setColor(Color.WHITE);
                break;
        }
    }
    /**
     * Nine-level version of the highlight scheme: a single blue band at middle level 4, bear text
     * for 0 to 3, bull text for 5 to 8, and white for level 4.
     */
    private void drawLevel9Highlight(Canvas canvas, int level, float x, float y, int[] colorArray) {
        if (!haveColor || levelCount != 9) return;

        // 定義每個色塊的上下範圍
        int tolerance = DrawUtil.dpToPx(context, 2); // 上下範圍容差

        switch (level) {
            case 4: // 色塊 2 (最中間)
                fillPaint.setColor(Color.BLUE);
                canvas.drawRect(x, y - colorArray[1] - tolerance, priceLineRight,  y + tolerance, fillPaint);

                break;
        }

        // 根據順位設置字型顏色
        switch (level) {
            case 0: case 1: case 2: case 3:
                textPaint4.setColor(ContextCompat.getColor(context, R.color.bear_color));
                break;
            case 5: case 6: case 7: case 8:
                textPaint4.setColor(ContextCompat.getColor(context, R.color.bull_color));
                break;
            default:
                textPaint4.setColor(Color.WHITE);
                break;
        }
    }
    /**
     * Eleven-level scheme draws no bands; it only colors text, with bear for 0 to 4, bull for 6 to
     * 10 and white for the middle level 5.
     */
    private void drawLevel11Colors(Canvas canvas, int level, float x, float y, int[] colorArray) {
        if (!haveColor || levelCount != 11) return;

        // 根據順位設置字型顏色
        switch (level) {
            case 0: case 1: case 2: case 3: case 4:
                textPaint4.setColor(ContextCompat.getColor(context, R.color.bear_color));
                break;
            case 6: case 7: case 8: case 9: case 10:

                textPaint4.setColor(ContextCompat.getColor(context, R.color.bull_color));
                break;
            default:
                textPaint4.setColor(Color.WHITE);
                break;
        }
    }
    /**
     * Creates the line, text, centered-text and fill paints; the line color starts red and can be
     * replaced through setTrendBGLine.
     */
    private void initPaints3() {

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(1);
        linePaint.setColor(Color.RED);

        textPaint4 = new Paint();
        textPaint4.setAntiAlias(true);
        textPaint4.setStrokeWidth(DrawUtil.dpToPx(context, 1));
        // The text size is given in dp and converted to pixels, matching the measurements made
        // with DrawUtil.getTextBounds at the same textSizeDp.
        textPaint4.setTextSize(DrawUtil.dpToPx(context, textSizeDp));
        textPaint4.setColor(Color.WHITE);

        centerTextPaint2 = new Paint();
        centerTextPaint2.setAntiAlias(true);
        centerTextPaint2.setStrokeWidth(DrawUtil.dpToPx(context, 1));
        centerTextPaint2.setTextSize(DrawUtil.dpToPx(context, textSizeDp));
        centerTextPaint2.setColor(Color.WHITE);
        centerTextPaint2.setTextAlign(Paint.Align.CENTER);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
    }
    /**
     * Scans the visible items for the largest and smallest of MACD, DIF and DIF-MACD, makes the
     * range symmetric around zero, and derives gridSpacingY and barWidth. Any exception, such as a
     * failed parse or a missing item, is swallowed and leaves the earlier field values in place.
     */
    private void calculateMacdRange() {
        if (macdData == null) {
            return;
        }
        float maxMacd = Float.MIN_VALUE;
        float minMacd = Float.MAX_VALUE;

        try {
            // 可視範圍超出資料尾端時，起點往前移
            int count = 0;
            // When the window runs past the last item, count becomes negative and shifts the scan
            // back: with 100 items, startIndex 90 and visibleCount 20, count is 99 - 110 = -11, so
            // the first index read is 79.
            if (startIndex + visibleCount > itemData.getCount() - 1) {
                count = (itemData.getCount() - 1 - (startIndex + visibleCount));
            }

            // At startIndex 0 no shift is applied, which keeps the first index from going below 0.
            if(startIndex == 0) count = 0;
            // The bound is inclusive, so visibleCount + 1 items are read starting at startIndex +
            // count.
            for (int i = count; i <= visibleCount; i++) {
                ArrayList<String> position = itemData.getPosition(startIndex + i);
                String date;
                if (itemData.haveYear()) {
                    date = itemData.getYear(position);
                } else {
                    date = itemData.getDate(position);
                }
                float dif ,difMacd ,macd ;
                // Dates longer than four characters are used as lookup keys; shorter ones fall
                // back to looking up by item index.
                if (date.length() > 4){
                    macd =  Float.valueOf(macdData.getMapValue((date), "MACD"));
                    difMacd = Float.valueOf(macdData.getMapValue((date), "DIF-MACD"));
                    dif = Float.valueOf(macdData.getMapValue((date), "DIF"));
                }else {
                    macd =  Float.valueOf(macdData.getMapValue((startIndex + i), "MACD"));
                    difMacd = Float.valueOf(macdData.getMapValue((startIndex + i), "DIF-MACD"));
                    dif = Float.valueOf(macdData.getMapValue((startIndex + i), "DIF"));
                }
                if (maxMacd < macd) maxMacd = macd;
                if (maxMacd < dif) maxMacd = dif;
                if (maxMacd < difMacd) maxMacd = difMacd;
                if (minMacd > macd) minMacd = macd;
                if (minMacd > dif) minMacd = dif;
                if (minMacd > difMacd) minMacd = difMacd;
            }

            maxValue = maxMacd;
            minValue = minMacd;
            // The larger magnitude wins on both sides: max 0.8 and min -0.3 become -0.8 to 0.8.
            // Equal magnitudes leave both values unchanged.
            if(Math.abs(maxValue) > Math.abs(minValue)){
                minValue = -1*maxValue;
            }
            if(Math.abs(maxValue) < Math.abs(minValue)){
                maxValue = -1*minValue;
            }

            float unitA = Math.abs(maxValue);
            float unitB = Math.abs(minValue);


            gridSpacingY = (gridBottomY - gridTopY) / gridDivisions;
            // Pixel width per visible item; indicatorPaint strokes at 30% of it.
            barWidth = (gridRight - paddingRight) / visibleCount;
            indicatorPaint.setStrokeWidth(barWidth* 0.3f);
        }catch (Exception e){

        }

    }
    /**
     * Labels the hours 09:00 to 13:00 at dateLabelY over a 270-minute span mapped onto the width
     * left after the label column. 14:00 is used only for its step line. With drawWidth 570,
     * paddingRight 30 and labelWidth 0, zoomUnit is 2 px per minute, so "1100" gives 120 minutes
     * and cx = priceLabelTop + 240.
     */
    private void drawTimeAxis(Canvas canvas) {
        if (!timeAxisVisible) return;
        zoomUnit =(drawWidth-paddingRight-labelWidth)/270;
        String[] vartiacal={"0900","1000","1100","1200","1300","1400"};
        for( int i =0;i<vartiacal.length;i++){
            int dataHour=Integer.valueOf(vartiacal[i])/100;
            int dataMin=0;
            // Despite its name, this holds minutes since 09:00, because dataMin is always 0.
            int hour = (dataHour*60+dataMin-9*60);
            float cx=priceLabelTop+hour*zoomUnit;
            float cy=dateLabelY;


            textPaint4.setColor(Color.YELLOW);
            textPaint4.setTextSize(DrawUtil.dpToPx(context,12));
            textPaint4.setTextAlign(Paint.Align.CENTER);

            // The 14:00 position gets no text, only the step line below it.
            if (dataHour!=14) canvas.drawText(String.format("%02d",dataHour)+":00",cx,cy,textPaint4);

            // Restores textPaint4 to white, the configured size and LEFT alignment so the later
            // label drawing is not affected.
            textPaint4.setColor(Color.WHITE);
            textPaint4.setTextSize(DrawUtil.dpToPx(context,textSizeDp));
            textPaint4.setTextAlign(Paint.Align.LEFT);

            // Each vertical line runs from the top grid line (levelCount - 1) to the bottom one
            // (0) stored in gridYs, which drawGridLines fills earlier in drawContent; the first
            // hour is skipped.
            if(showStepLines&&i!=0) {
                canvas.drawLine(cx, gridYs.get(levelCount-1), cx, gridYs.get(0), linePaint);
            }
        }

    }

    /**
     * Sets levelCount to the price range in hundredths divided by the tick unit times target;
     * while that exceeds 14, it retries with target + 2, which widens the unit until at most 14
     * levels remain.
     */
    private void setLevel(int target) {
        float unit = DrawUtil.getTickUnit(maxPrice) * target;
        int range = DrawUtil.scaleToInt(maxPrice, 2) - DrawUtil.scaleToInt(minPrice, 2);
        levelCount = (int) (range / unit);
        if (levelCount > 14) {
            setLevel(target + 2);
        }
    }

    /**
     * Takes effect only at the next onMeasure; this setter does not request a layout itself.
     */
    public void setMeasureMode(int measureMode) {
        this.measureMode = measureMode;
    }

    /**
     * Splits drawHeight into a half for the main area and a quarter each for volume and MACD.
     * topBound, the y of the lowest price grid line, starts at mainHeight and grows by each hidden
     * panel's height, then shrinks to leave room for the time labels. With drawHeight 800 and both
     * panels hidden, topBound becomes 800, then 800 minus 1.2 times the text height minus 5dp when
     * the axis is shown.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        float mainHeight = drawHeight / 2f;    // K線
        float volumeHeight = drawHeight / 4f;  // 成交量
        float macdHeight = drawHeight / 4f;    // MACD

        // Height of the sample price text, used to size the time label row as 1.2 times this
        // value.
        int currentPrice = DrawUtil.getTextBounds(context, "000.0", textSizeDp)[1];
        float timeLabelTop=currentPrice*1.2f;
        // Mode -1 has no label column, and the grid spans from paddingRight to drawWidth.
        if(measureMode == -1){
            labelWidth = 0;
            priceLineLeft = drawWidth;
            leftBound = paddingRight;
            rightBound = drawWidth;
            topBound=mainHeight;
            if (topPanelVisible) {
                // The volume band lies between mainHeight and mainHeight + volumeHeight; volumeTop
                // holds the larger y value.
                volumeTop=mainHeight+volumeHeight;
                volumeBottom=mainHeight;
            } else {
                topBound+=volumeHeight;
            }
            // gridMidY is the bottom of the MACD panel, which sits below the volume band when that
            // band is shown.
            if(bottomPanelVisible) {
                if (topPanelVisible) {
                    gridMidY = mainHeight + volumeHeight + macdHeight;
                } else {
                    gridMidY = mainHeight + macdHeight;
                }
            }else topBound+=macdHeight;
            if(timeAxisVisible){
                priceLabelTop=paddingRight;
                dateLabelY=drawHeight-DrawUtil.dpToPx(context, 3);
                topBound-=timeLabelTop+ DrawUtil.dpToPx(context,5);
            }
        }else if (measureMode == 1) {
            labelWidth =  (DrawUtil.getTextBounds(context, "000000", textSizeDp)[0]) ;
            priceLineLeft =  paddingRight;
            priceLineRight =  priceLineLeft+labelWidth;
            leftBound = priceLineRight;
            rightBound = drawWidth;
            topBound=mainHeight;
            if (topPanelVisible) {
                volumeTop=mainHeight+volumeHeight;
                volumeBottom=mainHeight;
            } else {
                topBound+=volumeHeight;
            }
            if(bottomPanelVisible) {
                if (topPanelVisible) {
                    gridMidY = mainHeight + volumeHeight + macdHeight;
                } else {
                    gridMidY = mainHeight + macdHeight;
                }
                gridRight = priceLineLeft;
                // The MACD grid ends at the panel bottom and starts at the panel top, lowered by a
                // text height plus 3dp so the top label fits.
                gridBottomY = gridMidY;
                gridTopY = topPanelVisible ? (mainHeight  + volumeHeight ) : mainHeight ;
                gridTopY += DrawUtil.getTextBounds(context, "000.0", textSizeDp)[1];
                gridTopY += Utils.dpToPx(3,context);
            }else topBound+=macdHeight;
            if(timeAxisVisible) {
                priceLabelTop = priceLineRight;
                dateLabelY = drawHeight - DrawUtil.dpToPx(context, 3);
                topBound -= timeLabelTop + DrawUtil.dpToPx(context, 5);
            }
            // Reference baseline for level 0: half a digit height above topBound. Label methods
            // add half the label height to this, which centres each label on its grid line at
            // topBound - i * gridStep - digitHeight / 2.
            dateLabelLeft = topBound - DrawUtil.getTextBounds(context, "0", textSizeDp)[1] / 2f;
        }else if(measureMode == 0){
            labelWidth = (DrawUtil.getTextBounds(context, "000.00", textSizeDp)[0]) + DrawUtil.dpToPx(context, 2);
            priceLineLeft = drawWidth-labelWidth;
            priceLineRight = drawWidth;
            leftBound = paddingRight;
            rightBound = priceLineLeft;
            topBound=mainHeight;
            if (topPanelVisible) {
                volumeTop=mainHeight+volumeHeight;
                // In this mode the volume band starts 3dp below the main area.
                volumeBottom=mainHeight+DrawUtil.dpToPx(context,3);
            } else {
                topBound+=volumeHeight;
            }
            if(bottomPanelVisible) {
                if (topPanelVisible) {
                    gridMidY = mainHeight + volumeHeight + macdHeight;
                } else {
                    gridMidY = mainHeight + macdHeight;
                }
                gridRight = priceLineLeft;
                gridBottomY = gridMidY;
                gridTopY = topPanelVisible ? (mainHeight  + volumeHeight ) : mainHeight ;
                gridTopY += DrawUtil.getTextBounds(context, "000.0", textSizeDp)[1];
                gridTopY += Utils.dpToPx(3,context);
            }else topBound+=macdHeight;
            if(timeAxisVisible) {
                priceLabelTop = paddingRight;
                dateLabelY = drawHeight - DrawUtil.dpToPx(context, 3);
                int priceTextHeight = DrawUtil.getTextBounds(context, "000.0", textSizeDp)[1];
                topBound -= timeLabelTop + DrawUtil.dpToPx(context, 5);
            }
            dateLabelLeft = topBound - DrawUtil.getTextBounds(context, "0", textSizeDp)[1] / 2f;
        }
    }

    /**
     * Only mode 3 shows the top panel. The volume geometry is cleared here and recomputed in
     * onMeasure for mode 3 and in drawGridLines for mode 4.
     */
    public void setAmountMode(int amountMode) {
        this.amountMode = amountMode;
        switch (amountMode){
            case 3:
                setTopPanelVisible(true);
                break;
                case 4:
                setTopPanelVisible(false);
                break;
            default:
                setTopPanelVisible(false);
        }
        volumeBottom=0;
        volumeTop=0;
        volumeUnit=0;
        // requestLayout makes onMeasure run again with the new panel visibility, and
        // postInvalidate redraws with the cleared volume geometry.
        requestLayout();
        postInvalidate();
    }

    public void setHaveColor(boolean haveColor) {
        this.haveColor = haveColor;
    }
    public void setHightLowOffset(boolean hightLowOffset) {
        this.hightLowOffset = hightLowOffset;
    }
    /**
     * Only textPaint4 is resized; centerTextPaint2 keeps its constructor size. The layout values
     * that depend on textSizeDp change at the next measure.
     */
    @Override
    public void setTextSize(int textSizeDp) {
        this.textSizeDp = textSizeDp;
        textPaint4.setTextSize(DrawUtil.dpToPx(context, textSizeDp));
    }

    public void setThreeLine(boolean threeLine) {
        this.threeLine = threeLine;
    }
    /**
     * The argument goes straight to Paint.setColor, so it must be a color value and not a resource
     * ID.
     */
    public void setTrendBGLine(int colorID) {
        this.linePaint.setColor(colorID);
    }
    /**
     * The grid is drawn first because drawGridLines recomputes the price range and fills gridYs,
     * which the time axis and labels then read. The time axis appears only when scrolling is off.
     * Labels are drawn only when a label column exists (measureMode != -1), with priceMode 0 and 4
     * using the same method. The MACD panel is drawn last.
     */
    @Override
    public void drawContent(Canvas canvas) {
        drawGridLines(canvas);
        if (!haveScroll) {
            drawTimeAxis(canvas);
        }
      if(measureMode != -1){
          if(priceMode == 0){
              drawYAxisLabels(canvas);
          }
          if(priceMode == 2){
              drawXLabels(canvas);
          }
          if( priceMode == 3){
              drawYAxisLabelsSimple( canvas);
          }
          if(priceMode == 4){
              drawYAxisLabels(canvas);
          }
      }
            if(bottomPanelVisible){
                calculateMacdRange();
                drawGridAndLabels(canvas);
            }
    }
    /**
     * Only levels 0, 2 and 4 have text; the others draw an empty one. With five colored levels, 1
     * and 3 are skipped.
     */
    private void drawXLabels(Canvas canvas) {
        if(measureMode == -1)return;
        textPaint4.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < levelCount; i++) {
            String text = "";

            if (i == 0) {
                // DrawUtil.getFormat picks the number format from the value itself, so different
                // levels may show different precision.
                text = DrawUtil.getFormat(minPrice).format(minPrice);

            } else if (i == 2) {
                text = DrawUtil.getFormat(rangeStart).format(rangeStart);

            }else if (i == 4) {
                text = DrawUtil.getFormat(maxPrice).format(maxPrice);
            }
            int[] colorArray = DrawUtil.getTextBounds(context, "000.00", textSizeDp);
            float dotX = priceLineLeft;
            // Baseline example: with dateLabelLeft 690, gridStep 170 and a label height of 20,
            // level 2 sits at 690 - 340 + 10 = 360.
            float dotY = dateLabelLeft - i * gridStep + colorArray[1]/2f;
            if(haveColor&&levelCount ==5){
                if(i==1 ||i==3){
                    continue;
                }else if(i==0){
                    textPaint4.setColor(ContextCompat.getColor(context,R.color.bear_color));
                }else if (i==4){
                    textPaint4.setColor(ContextCompat.getColor(context,R.color.bull_color));
                }else {
                    textPaint4.setColor(Color.WHITE);
                }
            }
            // The x is priceLineLeft plus half the width of "000.00"; with CENTER alignment this
            // centres the text in the label column.
            canvas.drawText(text, dotX+colorArray[0] /2f , dotY, textPaint4);
        }
        textPaint4.setTextAlign(Paint.Align.LEFT);

    }


    /**
     * Recomputes the visible index range and the price range for drawing. It scans highs, lows and
     * amounts; optionally overrides the range from ball data or timeColorMap; then snaps the range
     * to tick units in hundredths so that rangeStart is its midpoint. drawGridLines calls it on
     * every draw.
     */
    public void initPaints() {
        maxAmount=0;
        if (haveScroll) {
            maxPrice = Float.MIN_VALUE;
            minPrice = Float.MAX_VALUE;
        } else {
            maxPrice = Float.MIN_VALUE;
            minPrice = Float.MAX_VALUE;
        }
        // With no data the range falls back to highLimit and lowLimit, and rangeStart is not
        // recomputed.
        if (itemData == null || itemData.getCount() == 0) {
            startIndex = 0;
            endIndex = 0;
            maxPrice = highLimit;
            minPrice = lowLimit;
        } else {
            if (haveScroll) {
                // setVisibilityRange derives startIndex and endIndex from the scroll offset;
                // without scrolling, every item is visible.
                setVisibilityRange(offsetX);
            } else {
                startIndex = 0;
                endIndex = itemData.getCount()-1;
            }

            for (int i = startIndex; i <= endIndex; i++) {
                // Zero highs and lows are skipped, so they never pull the range down to 0.
                if (maxPrice < itemData.getHeight(i)&&itemData.getHeight(i)!=0) {
                    maxPrice = itemData.getHeight(i);
                }
                if (minPrice > itemData.getLow(i)&&itemData.getLow(i)!=0) {
                    minPrice = itemData.getLow(i);
                }

                // Amounts are parsed with Integer.valueOf, which throws NumberFormatException for
                // non-integer text; nothing here catches it.
                if (maxAmount < Integer.valueOf(itemData.getAmount(i))) {
                    maxAmount = Integer.valueOf((itemData.getAmount(i)));
                }
            }
            // When visible is false and a price map exists, a long press takes the range from the
            // ball data; otherwise it uses the span of the map's price keys.
            if(!visible&&timeColorMap!=null){
                if(longPressed){
                    if(ballDataList!=null){
                        float floatData = findDominantPrice(timeColorMap);
                        maxPrice = Float.MIN_VALUE;
                        minPrice = Float.MAX_VALUE;
                        float eventPrice = 0;
                        float ballPrice = Float.MAX_VALUE;
                        // The tick size depends on the price band of data1: 650 gives 1 and 45
                        // gives 0.05. The padding is five ticks.
                        for(ItemBallData ball:ballDataList){
                            float eventBall = Float.valueOf(ball.data1);
                            if(eventBall >= 1000){
                                tickStep = 5;
                            }else if(eventBall<1000&&eventBall>=500){
                                tickStep = 1f;
                            }else if(eventBall<500&&eventBall>=100){
                                tickStep = 0.5f;
                            }else if(eventBall<100&&eventBall>=50){
                                tickStep = 0.1f;
                            }else if(eventBall<50&&eventBall>=10){
                                tickStep = 0.05f;
                            }else if(eventBall<10){
                                tickStep = 0.01f;
                            }
                            rangePadding = tickStep * 5;
                            try {
                                float floatData1 = Float.valueOf(ball.data1);
                                float floatData2 = Float.valueOf(ball.data3);
                                float floatData3 = Float.valueOf(ball.data2);
                                float floatData4 = Float.valueOf(ball.data4);
                                // Upper bound = data1 + padding * data3 / 100, lower bound = data2
                                // - padding * data4 / 100. For example, data1 650 with data3 40
                                // gives 650 + 5 * 40 / 100 = 652. A ball that fails to parse is
                                // logged and skipped.
                                floatData2 = floatData1+(rangePadding*floatData2/100);
                                floatData4 = floatData3-(rangePadding*floatData4/100);
                                if(eventPrice<floatData2){
                                    eventPrice = floatData2;
                                }
                                if(ballPrice>floatData4){
                                    ballPrice = floatData4;
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        // A dominant price of 0 means none was found, so only the ball bounds are
                        // used; otherwise the range is widened to include that price.
                        if(floatData ==0){
                            maxPrice = eventPrice;
                            minPrice = ballPrice;
                        }else {
                        if(floatData>eventPrice){
                            maxPrice = floatData;
                        }else {
                            maxPrice = eventPrice;
                        }
                        if(floatData<ballPrice){
                            minPrice = floatData;
                        }else {
                            minPrice = ballPrice;
                        }
                        }
                    }
                }else{
                    maxPrice = Float.MIN_VALUE;
                    minPrice = Float.MAX_VALUE;
                    Set<Float> keys = timeColorMap.keySet();
                    for(Float key:keys){
                        if(key>maxPrice){
                            maxPrice = key;
                        }
                        if(key<minPrice){
                            minPrice = key;
                        }
                    }
                }
            }
            // -1 is treated as a missing value and replaced by the matching limit.
            if (minPrice == -1)
                minPrice = lowLimit;
            if (maxPrice == -1)
                maxPrice = highLimit;

                rangeStart = (maxPrice + minPrice) / 2;

            // When the data has changed, the limits are used as they are, rangeStart is taken from
            // rangeEnd, and no snapping is done.
            if (dataChanged) {
                maxPrice = highLimit;
                minPrice = lowLimit;
                rangeStart = rangeEnd;
            } else {

                // The prices become integers that are divided by 100f at the end, so all snapping
                // below works in hundredths.
                int startIntDG = DrawUtil.scaleToInt(rangeStart, 2);
                int unit = DrawUtil.scaleToInt(DrawUtil.getTickUnit(maxPrice), 2);
                int maxIntDG = DrawUtil.scaleToInt(maxPrice, 2);
                int minIntDG = DrawUtil.scaleToInt(minPrice, 2);
                int compareIntDG;
                   if (hightLowOffset) {
                        // Each side moves out by three units when its unit index is odd and by two
                        // when it is even. With unit 5 and max 1237, 1237 / 5 = 247 is odd, so max
                        // becomes 1252.
                        maxIntDG = maxIntDG + (((maxIntDG / unit) % 2) == 1 ? (unit * 3) : (unit * 2));
                        minIntDG = minIntDG - (((minIntDG / unit) % 2) == 1 ? (unit * 3) : (unit * 2));
                    } else {

                    // A range under four units is replaced by a four-unit band centred on the
                    // start: start 1000, unit 5, max 1008 and min 995 give 13 / 4 = 3 < 5, so the
                    // band is 990 to 1010.
                    if ((maxIntDG - minIntDG) / 4 < unit) {
                        maxIntDG = startIntDG + (2 * unit);
                        minIntDG = startIntDG - (2 * unit);
                        // When centring would go below zero, the band is pinned to 0 to 4 units,
                        // and rangeStart is recomputed as the band's midpoint (dividing by 200f
                        // averages and converts back from hundredths).
                        if (minIntDG < 0) {
                            minIntDG = 0;
                            maxIntDG = 4 * unit;
                        }
                        rangeStart = (maxIntDG + minIntDG) / 200f;
                    } else {

                        // An odd unit index on either side is pushed outward by one unit.
                        if (((maxIntDG / unit) % 2) == 1) {
                            maxIntDG = maxIntDG + unit;
                        }
                        if (((minIntDG / unit) % 2) == 1) {
                            minIntDG = minIntDG - unit;
                        }
                        compareIntDG = (maxIntDG + minIntDG) / 2;

                        // Moves the nearer side out to mirror the farther one around the start:
                        // start 1000, max 1040 and min 980 have midpoint 1010 > 1000, so min
                        // becomes 960. rangeStart ends up midway, and the label methods split each
                        // half evenly.
                        if (compareIntDG > startIntDG) {
                            minIntDG = startIntDG - Math.abs(maxIntDG - startIntDG);
                        } else if (compareIntDG < startIntDG) {
                            maxIntDG = startIntDG + Math.abs(startIntDG - minIntDG);
                        }
                    }
                }

                maxPrice = (maxIntDG) / 100f;
                minPrice = (minIntDG) / 100f;
            }
        }
    }
    /**
     * Used for priceMode 0 and 4: each level gets its text from the formatter for levelCount, then
     * its band and color from the matching draw method. Any levelCount other than 5 or 11 uses the
     * 9-level routines.
     */
    private void drawYAxisLabels(Canvas canvas) {
        if(measureMode == -1)return;
        String text = "";
        textPaint4.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < levelCount; i++) {//縱向座標

            if (levelCount == 5) {
                // text is declared outside the loop and the formatters return it unchanged for
                // levels they have no case for, so such a level repeats the previous label.
                text = formatLevel5Label(text, i);
            }
            else if (levelCount == 11) {
                text = formatLevel11Label(text, i);
            }
            else {
                text = formatLevel9Label(text, i);
            }
            int[] colorArray = DrawUtil.getTextBounds(context, "000.00", textSizeDp);
            float dotX = priceLineLeft;
            float dotY = dateLabelLeft - i * gridStep +  colorArray[1]/2f;

            // 根據 levelCount 選擇對應的繪製邏輯
            switch (levelCount) {
                case 5:
                    drawLevel5Bars(canvas, i, dotX, dotY, colorArray);
                    break;
                case 11:
                    drawLevel11Colors(canvas, i, dotX, dotY, colorArray);
                    break;
                case 9:
                default:
                    drawLevel9Bars(canvas, i, dotX, dotY, colorArray);
                    break;
            }


            // Text is drawn after the band so it appears on top.
            canvas.drawText(text, dotX +colorArray[0]/2f, dotY, textPaint4);
        }
        textPaint4.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Splits each half of the range in two: min 10, rangeStart 12 and max 14 give labels 10, 11,
     * 12, 13 and 14.
     */
    private String formatLevel5Label(String text, int level) {
        switch (level) {
            case 0:
                text = DrawUtil.getFormat(minPrice).format(minPrice);
                break;
            case 1:
                float mid1 = minPrice + (rangeStart - minPrice) / 2;
                text = DrawUtil.getFormat(mid1).format(mid1);
                break;
            case 2:
                text = DrawUtil.getFormat(rangeStart).format(rangeStart);
                break;
            case 3:
                float mid2 = rangeStart + (maxPrice - rangeStart) / 2;
                text = DrawUtil.getFormat(mid2).format(mid2);
                break;
            case 4:
                text = DrawUtil.getFormat(maxPrice).format(maxPrice);
                break;
        }
        return text;
    }

    /**
     * 格式化 9 階梯標籤
     * @param text 輸入文字
     * @param level 階梯索引
     * @return 格式化後的文字
     */
    private String formatLevel9Label(String text, int level) {
            // Each half is split into quarters: min 10 and rangeStart 12 give 10, 10.5, 11, 11.5
            // and 12 for levels 0 to 4.
            switch (level) {
                case 0:
                    text = DrawUtil.getFormat(minPrice).format(minPrice); // 最小價格
                    break;
                case 1:
                    float level1 = minPrice + (rangeStart - minPrice) / 4; // 第一分位
                    text = DrawUtil.getFormat(level1).format(level1);
                    break;
                case 2:
                    float level2 = minPrice + (rangeStart - minPrice) * 2 / 4; // 第二分位
                    text = DrawUtil.getFormat(level2).format(level2);
                    break;
                case 3:
                    float level3 = minPrice + (rangeStart - minPrice) * 3 / 4; // 第三分位
                    text = DrawUtil.getFormat(level3).format(level3);
                    break;
                case 4:
                    text = DrawUtil.getFormat(rangeStart).format(rangeStart); // 中點價格
                    break;
                case 5:
                    float level5 = rangeStart + (maxPrice - rangeStart) / 4; // 第一分位（上方）
                    text = DrawUtil.getFormat(level5).format(level5);
                    break;
                case 6:
                    float level6 = rangeStart + (maxPrice - rangeStart) * 2 / 4; // 第二分位（上方）
                    text = DrawUtil.getFormat(level6).format(level6);
                    break;
                case 7:
                    float level7 = rangeStart + (maxPrice - rangeStart) * 3 / 4; // 第三分位（上方）
                    text = DrawUtil.getFormat(level7).format(level7);
                    break;
                case 8:
                    text = DrawUtil.getFormat(maxPrice).format(maxPrice); // 最大價格
                    break;
            }
        return text;
    }
    /**
     * Each half is split into fifths: min 10 and rangeStart 15 give 10, 11, 12, 13, 14 and 15 for
     * levels 0 to 5.
     */
    private String formatLevel11Label(String text, int level) {
        switch (level) {
            case 0:
                text = DrawUtil.getFormat(minPrice).format(minPrice);
                break;
        case 1:
            float mid1 = minPrice + (rangeStart - minPrice) / 5;
            text = DrawUtil.getFormat(mid1).format(mid1);
            break;
        case 2:
            float level2 = minPrice + (rangeStart - minPrice) * 2 / 5;
            text = DrawUtil.getFormat(level2).format(level2);
            break;
        case 3:
            float level3 = minPrice + (rangeStart - minPrice) * 3 / 5;
            text = DrawUtil.getFormat(level3).format(level3);
            break;
        case 4:
            float level4 = minPrice + (rangeStart - minPrice) * 4 / 5;
            text = DrawUtil.getFormat(level4).format(level4);
            break;
        case 5:
            text = DrawUtil.getFormat(rangeStart).format(rangeStart);
            break;
        case 6:
            float level6 = rangeStart + (maxPrice - rangeStart) / 5;
            text = DrawUtil.getFormat(level6).format(level6);
            break;
        case 7:
            float level7 = rangeStart + (maxPrice - rangeStart) * 2 / 5;
            text = DrawUtil.getFormat(level7).format(level7);
            break;
        case 8:
            float level8 = rangeStart + (maxPrice - rangeStart) * 3 / 5;
            text = DrawUtil.getFormat(level8).format(level8);
            break;
        case 9:
            float level9 = rangeStart + (maxPrice - rangeStart) * 4 / 5;
            text = DrawUtil.getFormat(level9).format(level9);
            break;
                case 10:
                    text = DrawUtil.getFormat(maxPrice).format(maxPrice);

                    break;
            }
        return text;

    }
    /**
     * Used for priceMode 3; 5 levels use the 5-level highlight, and every other count, including
     * 11, uses the 9-level label and highlight routines.
     */
    private void drawYAxisLabelsSimple(Canvas canvas) {
        if(measureMode == -1)return;
        String text = "";
        textPaint4.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < levelCount; i++) {//縱向座標
            if(levelCount ==5){
                text = formatLevel5Label(text,i);
            }else{
                text = formatLevel9Label(text,i);
            }
            int[] colorArray = DrawUtil.getTextBounds(context, "000.00", textSizeDp);
            float dotX = priceLineLeft;
            float dotY = dateLabelLeft - i * gridStep +  colorArray[1]/2f;
            if(levelCount ==5){
                drawLevel5Highlight(canvas,i,dotX,dotY,colorArray);
            }else{
                drawLevel9Highlight(canvas,i,dotX,dotY,colorArray);
            }

            canvas.drawText(text, dotX + colorArray[0] /2f, dotY, textPaint4);
        }
        textPaint4.setTextAlign(Paint.Align.LEFT);
    }
    /**
     * Recomputes the price range through initPaints, then draws one line per level from leftBound
     * to rightBound, going upward from topBound. With topBound 700, digit height 20 and 5 levels,
     * gridStep is 170 and the lines fall at y 690, 520, 350, 180 and 10. It also sets the volume
     * band for amountMode 4 and computes volumeUnit.
     */
    private void drawGridLines(Canvas canvas) {
        int currentPrice = DrawUtil.getTextBounds(context, "0", textSizeDp)[1];
        if (labelWidth == 3) {
            this.initPaints();
        } else {
            this.initPaints();
        }
        gridYs.clear();
        if (priceMode == 0) {
            gridStep = (topBound -currentPrice) / (levelCount - 1);
        } else if (priceMode == 2) {
            gridStep = (topBound -currentPrice) / (levelCount - 1);
        } else if (priceMode == 3 || priceMode == 4) {
            gridStep = (topBound -currentPrice) / (levelCount - 1);
        }else {
            if(measureMode == -1){
                // In the fallback case with no label column, the full drawHeight is divided by
                // levelCount rather than by levelCount - 1.
                gridStep = drawHeight / (levelCount );
            }else {
                gridStep = (topBound -currentPrice/2f)/ (levelCount-1);

            }
        }
        int color = linePaint.getColor();
        for (int i = 0; i < levelCount; i++) {//橫向座標
            float sx = leftBound;
            float ex = rightBound;
            float sy = topBound - gridStep * i - currentPrice / 2f;
            float ey = sy;
            if (levelCount == 5) {
                if (i == 2) {
                    // 中線位置一律以等分間距記錄
                    float midY = topBound - i * ((topBound - currentPrice) / (levelCount - 1)) - currentPrice / 2f;
                    gridYs.put(i, midY);
                } else {
                    gridYs.put(i, sy);
                }
                // With threeLine on, levels 1 and 3 are recorded in gridYs but not drawn.
                if(threeLine&&( i==1|| i==3)) {
                    continue;
                }else {
                    if(i==2 && showHighlight){
                        linePaint.setColor(Color.WHITE);
                    }
                }
            }else {
                if (i == 3) {
                    // 中線位置一律以等分間距記錄
                    float midY = topBound - i * ((topBound - currentPrice) / (levelCount - 1)) - currentPrice / 2f;
                    gridYs.put(i, midY);
                } else {
                    gridYs.put(i, sy);
                }
                if(!(i == 3 && showHighlight)){

                }else {
                    linePaint.setColor(Color.WHITE);
                }
            }
            if (minPrice - minPrice < 0) {
            } else {
                // The saved color is restored after every line, so the white highlight affects
                // only the middle line.
                canvas.drawLine(sx, sy, ex, ey, linePaint);
                linePaint.setColor(color);
            }
        }
        // In amountMode 4 the volume band runs from the middle line (level 2) down to the lowest
        // line (level 0).
        if (amountMode == 4) {
            volumeBottom=gridYs.get(2);
            volumeTop=gridYs.get(0);
        }
        // This is float division, so a maxAmount of 0 yields infinity or NaN rather than throwing.
        volumeUnit=(volumeTop-volumeBottom)/maxAmount;
    }
    /**
     * Sorts the prices in descending order and takes the one with the highest count (ties go to
     * the highest price). It then walks downward and returns the first lower price whose count is
     * below half that maximum, or 0 if none qualifies. For {12:4, 11:10, 10:6, 9:3}, the peak is
     * 11 with threshold 5; 10 has 6, so 9 is returned.
     */
    private float findDominantPrice(Map<Float,Integer> timeColorMap){
        //创建一个新的TreeMap，使用自定义Comparator来按降序排序
        Map<Float, Integer> sortedTimeColorMap = new TreeMap<>(new Comparator<Float>() {
            @Override
            public int compare(Float o1, Float o2) {
                // 降序排序
                return o2.compareTo(o1);
            }
        });

        //将原始Map的键值对插入到新的TreeMap中
        sortedTimeColorMap.putAll(timeColorMap);
        int max = 0;
        float price1 = 0;
        int compareNum = 0;
        for(Float number:sortedTimeColorMap.keySet()){
            int current = timeColorMap.get(number);
            if(current>max){
                max = current;
                // Integer division: a peak count of 7 gives a threshold of 3.
                compareNum = max/2;
                price1 = number;
            }
        }
        float price2 = 0;
        for(Float number:sortedTimeColorMap.keySet()){
            if(number<price1){
                int current = timeColorMap.get(number);
                if(current<compareNum){
                    price2 = number;
                    break;
                }
            }
        }
        return price2;
    }

    /**
     * Does nothing; the range recomputation happens in drawGridLines on each draw.
     */
    @Override
    public void recalculate() {}

}
