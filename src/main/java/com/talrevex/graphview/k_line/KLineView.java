/*
 * Draws a candlestick chart of price bars, volume bars, three moving-average lines, time-axis
 * labels, boxes for the highest and lowest price, and a cross-line readout onto the canvas passed
 * to trendDraw. One-minute rows arrive through setItemOwlData and setItemData. Period types 1 to 4
 * are built lazily from those rows by buildPeriodData and aggregateItems into 5, 15, 30 and 60
 * minute bars, and the results are cached until new data is set. layoutData must run before
 * drawing, because drawBars reads the spacing, bar width and visible count it sets. Each draw then
 * computes priceScale, starts a fresh DataReg and calls drawHeader and then drawBars.
 */
package com.talrevex.graphview.k_line;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.MaxMinReg;
import com.talrevex.graphview.R;
import com.talrevex.graphview.utils.DrawUtil;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Handles its own clicks, registered in initPaints2, to step periodType through 0, 1, 2, 3, 4 and
 * back to 0.
 */
public class KLineView extends BgHandler implements View.OnClickListener {
    /**
     * Pixels per price unit, recomputed on every draw as the level span divided by the price
     * range. For example, a 200 px span over a price range of 10 gives 20 px per unit.
     */
    float priceScale;
    Paint risePaint, fallPaint, neutralPaint, ma5Paint, ma20Paint, ma60Paint, textPaint3;
    /**
     * Last moving-average point of each line; replaced on every trendDraw so lines never join
     * points from an earlier frame.
     */
    private DataReg dataReg;
    /**
     * A row passed to setItemData before any ItemOwlData exists; the next setItemOwlData appends
     * it only when isDay is true.
     */
    private ArrayList<String> pendingItemList;
    /**
     * When true, onClick ignores taps and the period stays fixed.
     */
    private boolean clickClosed = false;
    private boolean isDay = false;
    boolean showMaxMin = false;
    private boolean showMaLine = true;
    private boolean showLegend = true;
    /**
     * Number of bars fitted across the usable width when scrolling; read only by a non-zoom
     * layoutData.
     */
    private float kCount = 65f;
    /**
     * Running highest high and lowest low, with their screen positions, over the bars drawn this
     * frame; cleared at the start of drawBars.
     */
    private MaxMinReg maxMinReg;
    /**
     * Text baseline of the header row; setDrawMaxMin keeps the high-price box below it.
     */
    private float baseline;
    /**
     * Bar spacing saved by a non-zoom layout or by updateDate, and restored by layoutData when z
     * is true.
     */
    public float lastMinuteSpace;

    public KLineView(Context context) {
        super(context);
        // Creates the fixed paints and registers this view as its own click listener.
        initPaints2();
    }

    private void drawHeader(Canvas canvas, String period) {
        // Computed before the legend check so setDrawMaxMin has a baseline even when the legend is
        // hidden.
        baseline = DrawUtil.measureText(this.mContext, period, this.textSize)[1] + DrawUtil.dpToPx(this.mContext, 2.0F);
        if (!showLegend) return;
        float lx = 0;
        // While scrolling, the period text is skipped but its slot is still reserved below, so the
        // legend does not shift.
        if (!haveScroll) {
            canvas.drawText(period, lx, baseline, this.textPaint);
        }
        // The period label slot is always the width of "00" plus 2dp, so "1" and "60" take the
        // same room. Each legend entry that follows is a 5dp swatch in the line's colour, a 2dp
        // gap, the label and another 2dp gap.
        lx += DrawUtil.measureText(this.mContext, "00", this.textSize)[0] + DrawUtil.dpToPx(this.mContext, 2.0F);
        canvas.drawLine(lx, baseline, lx + DrawUtil.dpToPx(this.mContext, 5.0F), baseline, this.ma5Paint);
        lx += DrawUtil.dpToPx(this.mContext, 5.0F) + DrawUtil.dpToPx(this.mContext, 2.0F);
        canvas.drawText("5MA", lx, baseline, this.textPaint);
        lx += DrawUtil.measureText(this.mContext, "5MA", this.textSize)[0] + DrawUtil.dpToPx(this.mContext, 2.0F);
        canvas.drawLine(lx, baseline, lx + DrawUtil.dpToPx(this.mContext, 5.0F), baseline, this.ma20Paint);
        lx += DrawUtil.dpToPx(this.mContext, 5.0F) + DrawUtil.dpToPx(this.mContext, 2.0F);
        canvas.drawText("20MA", lx, baseline, this.textPaint);
        lx += DrawUtil.measureText(this.mContext, "20MA", this.textSize)[0] + DrawUtil.dpToPx(this.mContext, 2.0F);
        canvas.drawLine(lx, baseline, lx + DrawUtil.dpToPx(this.mContext, 5.0F), baseline, this.ma60Paint);
        lx += DrawUtil.dpToPx(this.mContext, 5.0F) + DrawUtil.dpToPx(this.mContext, 2.0F);
        canvas.drawText("60MA", lx, baseline, this.textPaint);
    }

    /**
     * Walks the visible rows from rangeStart. For each row it picks a paint, maps prices to y, and
     * draws the wick, body, volume bar, moving averages and axis label, and it tracks the extremes
     * and the tapped bar. After the loop it draws the extreme-price boxes and the cross readout.
     */
    private void drawBars(Canvas canvas, ItemOwlData data) {

        if (data == null) return;

        Paint itemPaint;
        ArrayList<Float> arrayList = new ArrayList<>();
        ArrayList<String> items = null;
        //捲到底部時 KX定在底部
        int i = 0;
        maxMinReg = null;
        // When the window runs past the last row while scrolling, i starts negative so the last
        // rows stay in view. With 100 rows, showItemCount 30 and rangeStart 80, i starts at 99-110
        // = -11, so rows 69 to 99 are drawn.
        if ((showItemCount + rangeStart) > (data.getCount() - 1) && rangeStart != 0) {
            if (haveScroll) {
                i = (data.getCount() - 1) - (showItemCount + rangeStart); //絕對位置
            }
        }
        // Inclusive bound, so up to showItemCount+1 rows are drawn; the loop ends early at the
        // first row getPosition returns as null.
        while (i <= showItemCount) {
            ArrayList<String> item = data.getPosition(rangeStart + i);
            if (item == null) {
                break;
            }

            //畫陰陽線
            if (data.getClose(item) > data.getOpen(item)) {
                itemPaint = this.risePaint;
            } else if (data.getClose(item) < data.getOpen(item)) {
                itemPaint = this.fallPaint;
            } else {
                // A flat bar gets a new white fill paint on each pass, set up the same way as
                // neutralPaint.
                itemPaint = new Paint();
                itemPaint.setAntiAlias(true);
                itemPaint.setDither(true);
                itemPaint.setStyle(Paint.Style.FILL);
                itemPaint.setColor(Color.WHITE);
                itemPaint.setStrokeWidth(3f);
            }

            //時間 左標
            float lineLeftX;
            String time = data.getDate(item);
            // A date of four or fewer digits is read as HHMM, and when not scrolling it is placed
            // by minutes past 540 (09:00). For "1030", 10*60+30 = 630 and 630-540 = 90, so x =
            // lineStartX + 90 spacings. A non-numeric value throws, and the catch in trendDraw
            // ends the frame.
            if (time.length() <= 4 && !haveScroll) {
                int timeHm = Integer.valueOf(time);//時&分
                int timeHmm = timeHm / 100 * 60 + timeHm % 100;//換算成分
                lineLeftX = lineStartX + this.minuteSpace * (timeHmm - 540);//起始線+(綜個間隔*距離開盤幾分鐘)
            } else {
                // Scrolling or longer dates place the bar by its position in this loop, so a
                // negative i puts it left of lineStartX.
                lineLeftX = lineStartX + this.minuteSpace * (i);
            }
            // Except for hourly bars, an unscrolled bar is moved left by half its width so it is
            // centred on its time.
            if (periodType != 4 && !haveScroll) {
                lineLeftX -= this.kColumnW / 2f;//將中心點置中
            }
            //柱子寬度
            float lineRightX = lineLeftX + this.kColumnW;
            //收盤y座標
            float closeY = this.levelYs.get(0) - (data.getClose(item) - lowPrice) * priceScale;
            //開盤y座標
            float openY = this.levelYs.get(0) - (data.getOpen(item) - lowPrice) * priceScale;
            float lineCenterX = lineLeftX + (lineRightX - lineLeftX) / 2f;
            //最高點y座標
            float highY = this.levelYs.get(0) - (data.getHeight(item) - lowPrice) * priceScale;
            //最低點y座標
            float lowY = this.levelYs.get(0) - (data.getLow(item) - lowPrice) * priceScale;

            //畫十字線
            if (showPower || showCross) {
                //KX1~KX2取被點擊的K線
                float centerX = (lineLeftX + lineRightX) / 2f;//中心點X
                // Tap tolerance around the bar centre. Power mode covers StateType spacings in
                // total, while cross mode overrides it to one spacing. For example, a spacing of 4
                // with StateType 3 gives 6 px on each side.
                float halfRange;
                if (showPower) {
                    halfRange = this.minuteSpace * StateType / 2f;
                } else {
                    halfRange = 0f;
                }
                if (showCross) {
                    halfRange = this.minuteSpace / 2f;
                }
                float KX1 = centerX - halfRange;
                float KX2 = centerX + halfRange;
                // A bar whose band holds focusLineX gets the vertical focus line, and its centre
                // x, close y and row are recorded for the readout drawn after the loop.
                if (KX1 <= focusLineX && focusLineX <= KX2) {
                    setDrawFocusLine(canvas, centerX,
                            this.levelYs.get(levelCount - 1), this.levelYs.get(0));
                    //收盤點x、y 座標
                    if (showCross || showPower) {
                        arrayList.add(centerX);
                        arrayList.add(closeY);
                        items = item;
                    }
                }
            }
            //畫最高最低線
            canvas.drawLine(lineCenterX, highY, lineCenterX, lowY, itemPaint);
            //畫柱子
            if (closeY == openY) {
                canvas.drawLine(lineLeftX, closeY, lineRightX, openY, itemPaint);
            } else if (closeY > openY) {
                canvas.drawRect(lineLeftX, openY, lineRightX, closeY, itemPaint);
            } else {
                canvas.drawRect(lineLeftX, closeY, lineRightX, openY, itemPaint);
            }

            // The volume bar uses the body's paint, so it shares the rise or fall colour.
            drawVolumeBar(canvas, item, lineLeftX, lineRightX, itemPaint, data);
            // Moving averages use the absolute row index, and each call joins this bar's point to
            // the previous bar's point stored in dataReg.
            if (showMaLine) {
            //5ma
            drawMa5(canvas, rangeStart + i, lineLeftX, lineRightX, data);
            //20ma
            drawMa20(canvas, rangeStart + i, lineLeftX, lineRightX, data);
            //60ma
            drawMa60(canvas, rangeStart + i, lineLeftX, lineRightX, data);
            }
            // 畫X軸
            drawDateAxis(canvas, rangeStart + i, data);

            //最高低價
            if (showMaxMin) {
                // The first drawn bar seeds both extremes. Later ties replace the stored values
                // (<= and >=), so an equal price moves the label to the later bar.
                if (maxMinReg == null) {
                    maxMinReg = new MaxMinReg();
                    maxMinReg.maxPrice = data.getHeight(item);
                    maxMinReg.minPrice = data.getLow(item);
                    maxMinReg.maxPriceX = lineCenterX;
                    maxMinReg.maxPriceY = highY;
                    maxMinReg.minPriceX = lineCenterX;
                    maxMinReg.minPriceY = lowY;
                } else {

                    if (maxMinReg.maxPrice <= data.getHeight(item)) {
                        maxMinReg.maxPrice = data.getHeight(item);
                        maxMinReg.maxPriceX = lineCenterX;
                        maxMinReg.maxPriceY = highY;
                    }
                    if (data.getLow(item) <= maxMinReg.minPrice) {
                        maxMinReg.minPrice = data.getLow(item);
                        maxMinReg.minPriceX = lineCenterX;
                        maxMinReg.minPriceY = lowY;
                    }

                }
            }

            i += 1;
        }

        //畫最高最低數值
        if (showMaxMin && maxMinReg != null) {
            // Draws the boxes at the positions recorded above, moved to fit inside the view.
            setDrawMaxMin(canvas);
        }
        //畫十字線
        if ((showCross || showPower) && items != null && arrayList.size() >= 2) {
            //收盤價
            String valueClose = String.valueOf(data.getClose(items));
            //時間轉換
            String time = data.getDate(items);
            // Makes the readout time easier to read. Four or fewer digits become hour 點 minute 分;
            // eight characters are split 4-2-2 with 年, 月 and 日 appended; any other length is left
            // as it is. A parse failure is printed and leaves the time unchanged.
            try {
                if (time.length() <= 4) {
                    int timeHm = Integer.valueOf(time);
                    time = timeHm / 100 + "點" + timeHm % 100 + "分";
                } else if (time.length() == 8) {
                    time = time.substring(0, 4) + "年" + time.substring(4, 6) + "月" + time.substring(6, 8) + "日";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            //收盤x
            int[] xDateL = DrawUtil.measureText(this.mContext, String.valueOf(data.getDate(items)), this.textSize);
            int[] xDateR = DrawUtil.measureText(this.mContext, "0" + time + "0", this.textSize);
            int rect = DrawUtil.dpToPx(this.mContext, 1f);
            //畫收盤水平線
            canvas.drawLine(0, arrayList.get(1), lineEndX, arrayList.get(1), showPower ? paintFocusLine : paintFocusLine2);
            //畫右方收盤價區塊
            canvas.drawRect(lineEndX, arrayList.get(1) - xDateL[1] - rect, viewX, arrayList.get(1) + rect, paintFocusBg);
            canvas.drawText(valueClose, realViewX - DrawUtil.measureText(this.mContext, valueClose, this.textSize)[0] - DrawUtil.dpToPx(this.mContext, 3f), arrayList.get(1), paintFocusText);
            //畫下方時間區塊
            if (arrayList.get(0) - xDateR[0] <= 0) {
                //畫時間區塊
                canvas.drawRect(arrayList.get(0), this.timeLabelY - xDateR[1] - rect, arrayList.get(0) + xDateR[0],
                        this.timeLabelY + rect, paintFocusBg);
                //畫時間標
                canvas.drawText("  " + time, arrayList.get(0), this.timeLabelY, paintFocusText);
            } else {
                //畫時間區塊
                canvas.drawRect(arrayList.get(0) - xDateR[0], this.timeLabelY - xDateR[1] - rect,
                        arrayList.get(0), this.timeLabelY + rect, paintFocusBg);
                //畫時間標
                canvas.drawText("  " + time, arrayList.get(0) - xDateR[0], this.timeLabelY, paintFocusText);
            }

            //表格標題
            String[] titlesStr = {"開：", "高：", "低：", "收：", "量："};
            //文字padding
            int tablePadding1 = DrawUtil.dpToPx(this.mContext, 10f);
            //開盤價所在欄位
            int realTitleIndex;
            try {
                // The table reads five consecutive columns of the item starting here, in the order
                // open, high, low, close, volume. It falls back to 3 if the lookup throws, and is
                // forced to 2 for one-minute data when the time is not a formatted date.
                realTitleIndex = data.getIndex("開盤價");
            } catch (Exception e) {
                e.printStackTrace();
                realTitleIndex = 3;
            }
            if (!time.contains("年") && periodType == 0) {
                realTitleIndex = 2;
            }
            //畫table size(最high項長度+最大padding+最小padding)
            int[] tableSize = DrawUtil.measureText(this.mContext, "問號問號問號", this.textSize + 2);
            tableSize[0] += tablePadding1 * 2;
            tableSize[1] += tablePadding1 / 2;

            //畫table(matrix)
            int[] tableLocation = {0, 0};
            // Table width and the total height of the five rows.
            int[] corner = {tableSize[0], tableSize[1] * titlesStr.length};
            float s = arrayList.get(0);//十字線x位置
            // The table goes on the side away from the cross: a cross in the right half puts it
            // 5dp from the left, otherwise it sits 5dp left of lineEndX. Either way it is 5dp
            // above realViewY.
            if (s > lineEndX / 2f) {
                //向左對齊
                tableLocation[0] = DrawUtil.dpToPx(this.mContext, 5f);
                tableLocation[1] = (int) (realViewY - corner[1]) - DrawUtil.dpToPx(this.mContext, 5f);
            } else {
                //向右對齊
                tableLocation[0] = (int) lineEndX - tableSize[0] - DrawUtil.dpToPx(this.mContext, 5f);
                tableLocation[1] = (int) (realViewY - corner[1]) - DrawUtil.dpToPx(this.mContext, 5f);
            }
            int[] cornerText = {tableLocation[0] + tablePadding1, tableLocation[1] + tablePadding1};
            // The table is drawn only in cross mode. Row k shows column k+realTitleIndex, so
            // realTitleIndex 2 reads columns 2 to 6 of the tapped row.
            if (showCross) {
                //畫底色
                canvas.drawRect(tableLocation[0], tableLocation[1] - tablePadding1 / 2,
                        tableLocation[0] + tableSize[0],
                        tableLocation[1] + corner[1], this.paintTablebg);
                //畫邊界線
                canvas.drawRect(tableLocation[0], tableLocation[1] - tablePadding1 / 2,
                        tableLocation[0] + tableSize[0],
                        tableLocation[1] + corner[1], this.paintTableFrame);
                for (int tableTite = 0; tableTite < titlesStr.length; tableTite++) {
                    //畫表格內文
                    canvas.drawText(titlesStr[tableTite] + items.get(tableTite + realTitleIndex),
                            cornerText[0], cornerText[1] + tableSize[1] * tableTite, this.paintTableText);
                }

            }
        }
    }

    /**
     * Simple 5-bar average of closes from index-4 to index; earlier rows have no point. Closes 10,
     * 11, 12, 13 and 14 sum to 60, for an average of 12. With lowPrice 10 the offset is 2, so y =
     * bottom - 2*priceScale.
     */
    private void drawMa5(Canvas canvas, int index, float startX, float endX, ItemOwlData itemData) {
        int i = (index + 1) - 5;
        if (i < 0) {
            return;
        }
        float sum = 0f;
        while (i <= index) { //撈取往前五筆資料
            sum += itemData.getClose(i);
            i++;
        }

        float result = sum / 5f - lowPrice;//MA移至底部的數值
        // Averages below lowPrice are skipped, and the stored point is kept, so the next segment
        // drawn bridges the gap.
        if (result >= 0f) {
            // Stored x and y both being zero means no point has been kept since this frame's
            // DataReg was created, so the first point is only stored.
            if (dataReg.ma5X == 0 && dataReg.ma5Y == 0) {//首筆
                this.dataReg.ma5X = startX + ((endX - startX) / 2f);//原始x(起點)
                this.dataReg.ma5Y = this.levelYs.get(0) - (result * priceScale); //換算y
            } else {
                float x2 = startX + ((endX - startX) / 2f);//合併起點X,終點X
                float y2 = this.levelYs.get(0) - (result * priceScale);
                canvas.drawLine(this.dataReg.ma5X, this.dataReg.ma5Y, x2, y2, this.ma5Paint);
                this.dataReg.ma5X = x2;//改成終點x、y
                this.dataReg.ma5Y = y2;
            }
        }
    }

    /**
     * Same as drawMa5 over 20 closes, so points start at index 19 and use ma20Paint.
     */
    private void drawMa20(Canvas canvas, int index, float startX, float endX, ItemOwlData itemData) {
        int i = (index + 1) - 20;
        if (i < 0) {
            return;
        }
        float sum = 0f;
        while (i <= index) { //撈取往前二十筆資料
            sum += itemData.getClose(i);
            i++;
        }

        float result = (sum / 20f) - lowPrice;//MA移至底部的數值
        if (result >= 0) {
            if (dataReg.ma20X == 0 && this.dataReg.ma20Y == 0) {//首筆
                this.dataReg.ma20X = startX + ((endX - startX) / 2f);//原始x(起點)
                this.dataReg.ma20Y = this.levelYs.get(0) - (result * priceScale); //換算y
            } else {
                float x2 = startX + ((endX - startX) / 2f);//合併起點X,終點X
                float y2 = this.levelYs.get(0) - (result * priceScale);
                canvas.drawLine(this.dataReg.ma20X, this.dataReg.ma20Y, x2, y2, this.ma20Paint);
                this.dataReg.ma20X = x2;//改成終點x、y
                this.dataReg.ma20Y = y2;
            }
        }
    }

    /**
     * Same as drawMa5 over 60 closes, so points start at index 59 and use ma60Paint.
     */
    private void drawMa60(Canvas canvas, int index, float startX, float endX, ItemOwlData itemData) {
        int i = (index + 1) - 60;
        if (i < 0) {
            return;
        }
        float sum = 0f;
        while (i <= index) { //撈取往前六十筆資料
            sum += itemData.getClose(i);
            i++;
        }

        float result = (sum / 60f) - lowPrice;//MA移至底部的數值
        if (result >= 0) {
            if (this.dataReg.ma60X == 0 && this.dataReg.ma60Y == 0) {//首筆
                this.dataReg.ma60X = startX + ((endX - startX) / 2f);//原始x(起點)
                this.dataReg.ma60Y = this.levelYs.get(0) - (result * priceScale); //換算y
            } else {
                float x2 = startX + ((endX - startX) / 2f);//合併起點X,終點X
                float y2 = this.levelYs.get(0) - (result * priceScale);
                canvas.drawLine(this.dataReg.ma60X, this.dataReg.ma60Y, x2, y2, this.ma60Paint);
                this.dataReg.ma60X = x2;//改成終點x、y
                this.dataReg.ma60Y = y2;
            }
        }
    }

    /**
     * Draws outlined boxes for the high and low prices. When they are equal only one box is drawn:
     * above the bar if the price is at or above startPrice, below it otherwise. Each box is moved
     * to stay inside the left margin and right edge; the high box also stays below the header and
     * the low box above the x axis.
     */
    private void setDrawMaxMin(Canvas canvas) {
        //-1:高低價不同, 0:同高畫在上, 1:同高畫在下
        int mode = -1;
        if (maxMinReg.maxPrice == maxMinReg.minPrice) {
            //同高先當作在之上
            if (maxMinReg.maxPrice >= startPrice) {//當收盤漲,曲線在上
                mode = 0;//0:同高,畫在上
            }
            if (maxMinReg.maxPrice < startPrice) {//當收盤跌,曲線在下
                mode = 1;//1:同高,畫在下
            }
        }
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        // The "0.00" pattern replaces "#.##", so prices always show two decimals, for example 12.5
        // becomes "12.50".
        decimalFormat.applyPattern("0.00");
        if (mode == -1 || mode == 0) {//最大價別在開盤價之上、同高
            // Lifts the label 10dp above the high point so the text does not cover the wick.
            maxMinReg.maxPriceY = maxMinReg.maxPriceY - DrawUtil.dpToPx(this.mContext, 10f);
            int[] maxPriceT1 = DrawUtil.measureText(this.mContext, decimalFormat.format(maxMinReg.maxPrice), this.textSize);//最高價格滿版長寬
            int[] maxPriceT2 = DrawUtil.measureText(this.mContext, decimalFormat.format(maxMinReg.maxPrice), this.textSize);//最高價格字體長寬
            float l = maxMinReg.maxPriceX - (maxPriceT1[0] / 2f) - DrawUtil.dpToPx(this.mContext, 3f);//左(x-padding)(邊界)
            // Moves the box and text right past the left margin. With x 5, text width 20, 3 px
            // padding and margin 10: l = 5-10-3 = -8, so both move by 18.
            if (l < this.leftRightMarge) {
                float shift = this.leftRightMarge - l;
                l += shift;
                maxMinReg.maxPriceX = maxMinReg.maxPriceX + shift;
            }
            float t = maxMinReg.maxPriceY - ((float) maxPriceT2[1]) - DrawUtil.dpToPx(this.mContext, 3f);//上(y-padding)(y座標)
            float minTop = this.baseline + DrawUtil.dpToPx(this.mContext, 2f);
            if (t < minTop) {//不要蓋到基線
                float shift = minTop - t;
                t += shift;
                maxMinReg.maxPriceY += shift;
            }
            float r = (maxMinReg.maxPriceX + (maxPriceT1[0] / 2f)) + DrawUtil.dpToPx(this.mContext, 4f);//右(x+padding)(邊界)
            // Moves both edges and the text left by the overflow so the box ends at realViewX.
            if (r > this.realViewX) {//超過右方邊界
                float shift = r - this.realViewX;
                r -= shift;
                l -= shift;
                maxMinReg.maxPriceX -= shift;
            }
            float b = maxMinReg.maxPriceY + DrawUtil.dpToPx(this.mContext, 3f);//下(y-padding)(y座標)
            // textPaint3 is shared by both boxes, so its colour is set before each one.
            this.textPaint3.setColor(Color.RED);
            canvas.drawRect(l, t, r, b, this.textPaint3);
            canvas.drawText(decimalFormat.format(maxMinReg.maxPrice), maxMinReg.maxPriceX - (maxPriceT1[0] / 2f), maxMinReg.maxPriceY, this.textPaint);
        }
        if (mode == -1 || mode == 1) {//最小價別在開盤價之下、同高
            // Drops the low label 10dp below the low point.
            maxMinReg.minPriceY = maxMinReg.minPriceY + DrawUtil.dpToPx(this.mContext, 10f);
            int[] minPriceT1 = DrawUtil.measureText(this.mContext, decimalFormat.format(maxMinReg.minPrice), this.textSize);//最低價格長寬
            int[] minPriceT2 = DrawUtil.measureText(this.mContext, decimalFormat.format(maxMinReg.minPrice), this.textSize);//最低價格滿版長寬
            float l = maxMinReg.minPriceX - (minPriceT1[0] / 2f) - DrawUtil.dpToPx(this.mContext, 3f);//左(邊界)
            if (l < this.leftRightMarge) {
                float shift = this.leftRightMarge - l;
                l += shift;
                maxMinReg.minPriceX = maxMinReg.minPriceX + shift;
            }
            float t = maxMinReg.minPriceY - DrawUtil.dpToPx(this.mContext, 3f);//上(y-padding)(y座標)
            float r = (maxMinReg.minPriceX + (minPriceT1[0] / 2f)) + DrawUtil.dpToPx(this.mContext, 4f);//右(x+padding)(邊界)
            if (r > this.realViewX) {//超過右方邊界
                float shift = r - this.realViewX;
                r -= shift;
                l -= shift;
                maxMinReg.minPriceX -= shift;
            }
            float b = maxMinReg.minPriceY + ((float) minPriceT2[1]) + DrawUtil.dpToPx(this.mContext, 3f);//下(y-padding)(y座標)
            // Lifts the whole box, with its text, so the bottom edge does not go past the x axis
            // at levelYs.get(0).
            if (b > this.levelYs.get(0)) {//不要蓋到x軸
                float shift = b - this.levelYs.get(0);
                b -= shift;
                t -= shift;
                maxMinReg.minPriceY -= shift;
            }
            this.textPaint3.setColor(ContextCompat.getColor(this.mContext, R.color.price_fallen2));
            canvas.drawRect(l, t, r, b, this.textPaint3);
            // The baseline is placed one text height below minPriceY, so the text hangs under the
            // point.
            canvas.drawText(decimalFormat.format(maxMinReg.minPrice), maxMinReg.minPriceX - (minPriceT1[0] / 2f), minPriceT1[1] + maxMinReg.minPriceY, this.textPaint);
        }
    }

    private void drawVolumeBar(Canvas canvas, ArrayList<String> titles, float left, float right, Paint paint, ItemOwlData itemData) {
        // Rises from bottomY by volumeScale pixels per unit of the row's amount.
        canvas.drawRect(left, this.bottomY - (this.volumeScale * itemData.getAmount(titles)), right, this.bottomY, paint);
    }

    /**
     * Draws an axis label only where a row starts a new period compared with the row before it.
     * For a year column it draws the year, for HHMM dates the hour, and for yyyyMMdd dates the
     * month number, or the year in January. Row 0 compares against nothing, so it is always
     * labelled.
     */
    private void drawDateAxis(Canvas canvas, int index, ItemOwlData itemData) {
        if (this.showTimeLabels) {
            Calendar calendarPre = null;
            if (itemData.haveYear()) {
                // A six-digit value is split by /100 and %100. For 123405, y1 = 1234, and that
                // year is drawn when the previous row's year differs (-1 for row 0).
                if (itemData.getYear(index).length() == 6) {
                    int intYear = Integer.valueOf(itemData.getYear(index));
                    int y1 = intYear / 100;
                    int m1 = intYear % 100;
                    if ((index != 0 ? Integer.valueOf(itemData.getYear(index - 1)) / 100 : -1) != y1) {
                        canvas.drawText(String.valueOf(y1), this.timeAxisStartX + (this.minuteSpace * ((float) (index - this.rangeStart))), this.timeLabelY, this.textPaint);
                    }
                }
            } else if (itemData.getDate(index).length() <= 4) {
                int timeHm = Integer.valueOf(itemData.getDate(index));//時&分
                int h1 = timeHm / 100;
                int m2 = 0;
                // The previous row's hour, or -1 for row 0, so the first row always gets a label.
                int h2 = index != 0 ? Integer.valueOf(itemData.getDate(index - 1)) / 100 : -1;
                if (h2 != h1) {
                    // Places the label at the whole hour's minute offset from 540. Hour 10 gives
                    // 600-540 = 60 spacings; while scrolling the row position is used instead.
                    float lx = this.timeAxisStartX + (this.minuteSpace * (float) (h1 * 60 + m2 - 540));//起始軸x+(綜個間隔*距離開盤幾分鐘)
                    if (this.haveScroll) {//總長>一頁長度
                        lx = this.timeAxisStartX + (this.minuteSpace * (float) (index - this.rangeStart));
                    }
                    canvas.drawText(String.format("%02d", new Object[]{Integer.valueOf(h1)}), lx, this.timeLabelY, this.textPaint);
                }
            } else if (itemData.getDate(index).length() == 8) {
                // Each row and its predecessor are parsed as yyyyMMdd; a parse failure is printed
                // and that row gets no label.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                try {
                    Calendar c = Calendar.getInstance();
                    c.setTime(format.parse(itemData.getDate(index)));
                    if (index != 0) {
                        calendarPre = Calendar.getInstance();
                        calendarPre.setTime(format.parse(itemData.getDate(index - 1)));
                    }
                    // Calendar field 2 is MONTH (zero-based) and field 1 is YEAR. January shows
                    // the year, and other months show month+1, so index 2 prints "3".
                    if (calendarPre == null || calendarPre.get(2) != c.get(2)) {
                        float lx = this.timeAxisStartX + (this.minuteSpace * (float) (index - this.rangeStart));
                        if (c.get(2) == 0) {
                            canvas.drawText(String.valueOf(c.get(1)), lx, this.timeLabelY, this.textPaint);
                        } else {
                            canvas.drawText(String.format("%d", new Object[]{Integer.valueOf(c.get(2) + 1)}), lx, this.timeLabelY, this.textPaint);
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void initPaints2() {
        this.textPaint3 = new Paint();
        this.textPaint3.setAntiAlias(true);
        this.textPaint3.setDither(true);
        // Stroke style makes the extreme-price boxes outlines; setDrawMaxMin recolours this paint
        // before each box.
        this.textPaint3.setStyle(Paint.Style.STROKE);
        this.textPaint3.setStrokeWidth((float) DrawUtil.dpToPx(this.mContext, 1f));
        this.textPaint3.setTextSize((float) DrawUtil.dpToPx(this.mContext, this.textSize));

        this.risePaint = new Paint();
        this.risePaint.setAntiAlias(true);
        this.risePaint.setDither(true);
        this.risePaint.setStyle(Paint.Style.FILL);
        this.risePaint.setColor(Color.RED);
        this.risePaint.setStrokeWidth(3f);
        this.fallPaint = new Paint();
        this.fallPaint.setAntiAlias(true);
        this.fallPaint.setDither(true);
        this.fallPaint.setStyle(Paint.Style.FILL);
        this.fallPaint.setColor(ContextCompat.getColor(this.mContext, R.color.price_fallen2));
        this.fallPaint.setStrokeWidth(3f);
        this.neutralPaint = new Paint();
        this.neutralPaint.setAntiAlias(true);
        this.neutralPaint.setDither(true);
        this.neutralPaint.setStyle(Paint.Style.FILL);
        this.neutralPaint.setColor(Color.WHITE);
        this.neutralPaint.setStrokeWidth(3f);

        this.ma5Paint = new Paint();
        this.ma5Paint.setAntiAlias(true);
        this.ma5Paint.setDither(true);
        this.ma5Paint.setStrokeWidth((float) DrawUtil.dpToPx(this.mContext, 1f));
        this.ma5Paint.setStyle(Paint.Style.FILL);
        this.ma5Paint.setColor(Color.YELLOW);
        this.ma20Paint = new Paint();
        this.ma20Paint.setAntiAlias(true);
        this.ma20Paint.setDither(true);
        this.ma20Paint.setStrokeWidth((float) DrawUtil.dpToPx(this.mContext, 1f));
        this.ma20Paint.setStyle(Paint.Style.FILL);
        this.ma20Paint.setColor(ContextCompat.getColor(this.mContext, R.color.draw_10_line));
        this.ma60Paint = new Paint();
        this.ma60Paint.setAntiAlias(true);
        this.ma60Paint.setDither(true);
        this.ma60Paint.setStrokeWidth((float) DrawUtil.dpToPx(this.mContext, 1f));
        this.ma60Paint.setStyle(Paint.Style.FILL);
        this.ma60Paint.setColor(ContextCompat.getColor(this.mContext, R.color.draw_20_line));
        // Clicks on this view go to onClick below, which switches the period.
        setOnClickListener(this);
    }

    public void setIsDay(boolean isDay) {
        this.isDay = isDay;
    }

    /**
     * Before an ItemOwlData exists, the row is held as pending, replacing any earlier one.
     * Otherwise it is appended to the one-minute data, the current period is laid out again and a
     * redraw is posted. For periods 1 to 4 the cached aggregate as it stands is what layoutData
     * receives.
     */
    public void setItemData(ArrayList<String> arrayList) {
        if (this.itemData == null) {
            this.pendingItemList = arrayList;
        } else {
            itemData.addItem(arrayList);
            if (this.periodType == 0) {
                layoutData(itemData, false);
            }
            if (this.periodType == 4) {
                layoutData(this.hourData, false);
            }
            if (this.periodType == 1) {
                layoutData(this.fifthData, false);
            }
            if (this.periodType == 2) {
                layoutData(this.tenData, false);
            }
            if (this.periodType == 3) {
                layoutData(this.halfData, false);
            }
            postInvalidate();
        }
    }

    public void setKCount(float count) {
        // Takes effect on the next layout that runs with z false while scrolling.
        this.kCount = count;
    }

    @Override
    public void setItemOwlData(ItemOwlData itemData) {
        // The base class stores the data first; a null value only triggers a redraw.
        super.setItemOwlData(itemData);
        if (itemData == null) {
            postInvalidate();
            return;
        }
        ArrayList<String> arrayList = this.pendingItemList;
        if (arrayList != null && this.isDay) {
            this.itemData.addItem(arrayList);
        }
        // Clears the cached aggregates so each is rebuilt from the new one-minute rows.
        this.fifthData = null;
        this.tenData = null;
        this.halfData = null;
        this.hourData = null;

        // A zero realViewX means the view has no size yet, and onMeasure does the layout later.
        // Otherwise the scroll position is reset, the current period's aggregate is built and laid
        // out, and a redraw is posted.
        if (realViewX != 0) {
            initPaints();
            int type = periodType;
            if (type != 0) {
                switch (type) {
                    case 1:
                        fifthData = buildPeriodData(5);
                        layoutAll(fifthData);
                        break;
                    case 2:
                        tenData = buildPeriodData(15);
                        layoutAll(tenData);
                        break;
                    case 3:
                        halfData = buildPeriodData(30);
                        layoutAll(halfData);
                        break;
                    case 4:
                        hourData = buildPeriodData(60);
                        layoutAll(hourData);
                        break;
                }
            } else {
                layoutAll(this.itemData);
            }
            postInvalidate();
        }


    }

    @Override
    public void trendDraw(Canvas canvas) {
        // Empty data draws the empty state and nothing else.
        super.trendDraw(canvas);
        try {
            if (this.itemData == null || this.itemData.getCount() == 0) {
                setDrawEmpty(canvas);
                return;
            }
            //繪圖比例尺
            priceScale = (levelYs.get(0) - levelYs.get(levelCount - 1)) / (hightPrice - lowPrice);
            // A fresh register makes each moving-average line start anew on this frame.
            this.dataReg = new DataReg();

            // Each period draws its own header label and data set. Any exception while drawing is
            // swallowed by the catch below, leaving the frame as far as it got.
            switch (periodType) {
                case 0:
                    drawHeader(canvas, "1");
                    drawBars(canvas, itemData);
                    return;
                case 1:
                    drawHeader(canvas, "5");
                    drawBars(canvas, fifthData);
                    return;
                case 2:
                    drawHeader(canvas, "15");
                    drawBars(canvas, tenData);
                    return;
                case 3:
                    drawHeader(canvas, "30");
                    drawBars(canvas, halfData);
                    return;
                case 4:
                    drawHeader(canvas, "60");
                    drawBars(canvas, hourData);
                    return;
                default:
                    return;
            }

        } catch (Exception e) {
            // drawing errors are ignored
        }
    }

    /**
     * Builds period-minute bars with six titles: date, open, high, low, close and volume. Row 0
     * seeds the first bar, and aggregateItems continues from row 1, so the one-minute data needs
     * at least one row with a numeric HHMM date.
     */
    private ItemOwlData buildPeriodData(int period) {
        if (this.itemData == null) {
            return null;
        }
        ItemOwlData itemData2 = new ItemOwlData();
        itemData2.addTitle("日期");
        itemData2.addTitle("開盤價");
        itemData2.addTitle("最高價");
        itemData2.addTitle("最低價");
        itemData2.addTitle("收盤價");
        itemData2.addTitle("成交量");
        String time = this.itemData.getDate(0);
        int timeHm = Integer.valueOf(time);//時&分
        int h2 = timeHm / 100;
        // Minutes since midnight for row 0; "0905" gives 9*60+5 = 545.
        itemData2 = aggregateItems(period, (h2 * 60) + (Integer.valueOf(time) % 100),
                this.itemData.getOpen(0), this.itemData.getHeight(0),
                this.itemData.getLow(0), this.itemData.getClose(0),
                this.itemData.getAmount(0), 1, itemData2);
        return itemData2;
    }

    /**
     * Folds one-minute rows into period bars. Rows whose minute/period equals that of minutePre
     * extend the running high and low, take the latest close and add volume. A row in a new bucket
     * writes out the running bar and starts the next one from its own values. Each bar is labelled
     * with its bucket's end time in HHMM.
     */
    private ItemOwlData aggregateItems(int period, int minutePre, float open, float height, float low, float close, int amount, int i, ItemOwlData data) {
        int minuteDate;
        int minuteDateD;
        int min;
        float open2 = open;
        float height2 = height;
        float low2 = low;
        float close2 = close;
        int amount2 = amount;
        int minuteDate2;
        ArrayList<String> item;
        while (this.itemData.getCount() > i) {
            String time = this.itemData.getDate(i);
            int timeHm = Integer.valueOf(time);//時&分
            int h = timeHm / 100;
            int h2 = h * 60;
            int minuteDate3 = h2 + (Integer.valueOf(time) % 100);
            minuteDateD = minutePre / period;
            if (minuteDateD == minuteDate3 / period) {
                // The high is replaced when the new high is equal or greater, and the low when the
                // new low is equal or smaller.
                if (!(height2 > this.itemData.getHeight(i))) {
                    height2 = this.itemData.getHeight(i);
                }
                if (!(low2 < this.itemData.getLow(i))) {
                    low2 = this.itemData.getLow(i);
                }
                close2 = this.itemData.getClose(i);
                amount2 += this.itemData.getAmount(i);
                minutePre = minuteDate3;
            } else {
                //minuteDate = 時
                minuteDate = minutePre / 60;
                //min= 分%60
                min = minutePre % 60;
                // The minute within the hour is rounded up to a multiple of period, and 60 rolls
                // into the next hour. For 15 minutes, 10:07 becomes "1015"; for 30 minutes, 10:45
                // becomes "1100". When periodType is 4 the label is hour:00, and this test checks
                // periodType, not the period argument.
                if (this.periodType != 4) {
                    minuteDateD = min / period;
                    if (min % period != 0) {
                        minuteDateD++;
                    }
                    min = minuteDateD * period;
                    if (min == 60) {
                        minuteDate2 = minuteDate + 1;
                        min = 0;
                    } else {
                        minuteDate2 = minuteDate;
                    }
                } else {
                    minuteDate2 = minuteDate;
                    min = 0;
                }
                item = new ArrayList<>();
                item.add(String.format("%02d", new Object[]{Integer.valueOf(minuteDate2)}) + String.format("%02d", new Object[]{Integer.valueOf(min)}));

                item.add(String.valueOf(open2));
                item.add(String.valueOf(height2));
                item.add(String.valueOf(low2));
                item.add(String.valueOf(close2));
                item.add(String.valueOf(amount2));
                data.addItem(item);
                // The current row opens the next bar, and minutePre moves to it so later rows are
                // compared with this bucket.
                open2 = this.itemData.getOpen(i);
                height2 = this.itemData.getHeight(i);
                low2 = this.itemData.getLow(i);
                close2 = this.itemData.getClose(i);
                minutePre = minuteDate3;
                amount2 = this.itemData.getAmount(i);
            }

            i++;
        }
        // Writes out the last open bar. It is emitted even when only the seed row exists, so the
        // result always holds at least one bar.
        minuteDate = minutePre / 60;
        min = minutePre % 60;
        if (this.periodType != 4) {
            minuteDateD = min / period;
            if (min % period != 0) {
                minuteDateD++;
            }
            min = minuteDateD * period;
            if (min == 60) {
                minuteDate2 = minuteDate + 1;
                min = 0;
            } else {
                minuteDate2 = minuteDate;
            }
        } else {
            minuteDate2 = minuteDate;
            min = 0;
        }
        item = new ArrayList<>();
        item.add(String.format("%02d", new Object[]{Integer.valueOf(minuteDate2)}) + String.format("%02d", new Object[]{Integer.valueOf(min)}));
        item.add(String.valueOf(open2));
        item.add(String.valueOf(height2));
        item.add(String.valueOf(low2));
        item.add(String.valueOf(close2));
        item.add(String.valueOf(amount2));
        data.addItem(item);
        return data;
    }

    private void initPaints() {
        // Zero makes the next layoutData move translateX to the newest bar, and spacing goes back
        // to minW.
        this.maxX = 0;
        this.minuteSpace = this.minW;
    }

    private void layoutAll(ItemOwlData itemData2) {
        // A layout that ignores any saved zoom spacing.
        layoutData(itemData2, false);
    }

    /**
     * With z true a saved zoom spacing is kept (lastMinuteSpace is restored); with z false the
     * spacing is recomputed from kCount. Without scrolling, the spacing splits the usable width
     * into 270 slots. Bar width then comes from the number of periods in totalMinutes and is
     * capped at 4dp: 540 px over 270 minutes of 5-minute bars gives 54 bars, 10 px apart and 6.67
     * px wide, before the cap.
     */
    private void layoutData(ItemOwlData itemData2, boolean z) {
        float totalMinutes = this.fifthMinute;
        // priceMode 1 sizes bars by the one-minute row count instead of fifthMinute.
        if (this.priceMode == 1) {
            totalMinutes = (float) this.itemData.getCount();
        }

        if (this.haveScroll) {
            //設定卷縮後的間隔距離、並將原始距離存入lastMinuteSpace
            if (z) {
                Log.d("KF", "initData: 1縮放正常嗎 = " + minuteSpace + " , " + lastMinuteSpace);
                if (lastMinuteSpace != 0 && (minuteSpace != lastMinuteSpace)) {
                    minuteSpace = lastMinuteSpace;
                }
            } else {
                minuteSpace = (realViewX - leftRightMarge - labelWidth) / kCount; //間隔=可用寬度/K線數
                lastMinuteSpace = minuteSpace;
            }
            //k線寬=2/3間隔
            this.kColumnW = this.minuteSpace - (this.minuteSpace / 3f);
        } else {
            this.minuteSpace = (this.realViewX - this.leftRightMarge - labelWidth) / 270f;
            float periodMinutes = this.periodType == 0 ? 1f : 0f;
            periodMinutes = this.periodType == 1 ? 5f : periodMinutes;
            periodMinutes = this.periodType == 2 ? 15f : periodMinutes;
            periodMinutes = this.periodType == 3 ? 30f : periodMinutes;
            periodMinutes = this.periodType == 4 ? 60f : periodMinutes;
            float columnSpace = (this.realViewX - this.leftRightMarge - labelWidth) / (totalMinutes / periodMinutes);
            this.kColumnW = columnSpace - (columnSpace / 3f);
            if (this.kColumnW > ((float) DrawUtil.dpToPx(this.mContext, 4f))) {
                this.kColumnW = (float) DrawUtil.dpToPx(this.mContext, 4f);
            }
        }

        // No data means nothing visible and no scroll range.
        if (itemData2 == null || itemData2.getCount() == 0) {
            this.showItemCount = 0;
            this.maxX = 0;
            this.translateX = 0;
        } else {
            if (this.priceMode == 1) {
                // priceMode 1 shows as many bars as fit between the margin and lineEndX; otherwise
                // showItemCount is the last row index.
                this.showItemCount = (int) ((this.lineEndX - this.leftRightMarge) / this.minuteSpace);
            } else {
                this.showItemCount = itemData2.getCount() - 1;
            }

            // After a reset the view jumps to the newest bar: 100 rows at 6 px give maxX =
            // translateX = -600. Otherwise only maxX changes, so the current scroll position is
            // kept.
            if (this.maxX == 0) {
                this.maxX = itemData2.getCount() * this.minuteSpace * (-1);
                this.translateX = this.maxX;
            } else {
                this.maxX = itemData2.getCount() * this.minuteSpace * (-1);
            }
        }
        Log.d("KF", "initData: 2縮放正常嗎 = " + minuteSpace + " , " + lastMinuteSpace);
    }

    @Override
    public void onClick(View view) {
        // Moves to the next period, wrapping 4 to 0. Aggregates are built on first use and cached,
        // and initPaints puts the view back at the newest bar.
        if (!this.clickClosed) {
            if (this.periodType == 4) {
                this.periodType = 0;
            } else {
                this.periodType++;
            }

            initPaints();
            int type = this.periodType;
            if (type != 0) {
                switch (type) {
                    case 1:
                        if (this.fifthData == null) {
                            this.fifthData = buildPeriodData(5);
                        }
                        layoutAll(this.fifthData);
                        break;
                    case 2:
                        if (this.tenData == null) {
                            this.tenData = buildPeriodData(15);
                        }
                        layoutAll(this.tenData);
                        break;
                    case 3:
                        if (this.halfData == null) {
                            this.halfData = buildPeriodData(30);
                        }
                        layoutAll(this.halfData);
                        break;
                    case 4:
                        if (this.hourData == null) {
                            this.hourData = buildPeriodData(60);
                        }
                        layoutAll(this.hourData);
                        break;
                }
            } else {
                layoutAll(this.itemData);
            }
            postInvalidate();
        }


    }

    public void setClickClose(boolean clickClosed) {
        this.clickClosed = clickClosed;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // After measuring, the current period is laid out again with z true so a zoomed spacing
        // survives; any missing aggregate is built first.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.itemData != null) {
            initPaints();
            int type = this.periodType;
            if (type != 0) {
                switch (type) {
                    case 1:
                        if (this.fifthData == null) {
                            this.fifthData = buildPeriodData(5);
                        }
                        layoutData(this.fifthData, true);
                        break;
                    case 2:
                        if (this.tenData == null) {
                            this.tenData = buildPeriodData(15);
                        }
                        layoutData(this.tenData, true);
                        break;
                    case 3:
                        if (this.halfData == null) {
                            this.halfData = buildPeriodData(30);
                        }
                        layoutData(this.halfData, true);
                        break;
                    case 4:
                        if (this.hourData == null) {
                            this.hourData = buildPeriodData(60);
                        }
                        layoutData(this.hourData, true);
                        break;

                }
            } else {
                layoutData(this.itemData, true);
            }
        }
    }

    @Override
    public void updateDate() {
        // Saves the current spacing first, so the restore in layoutData(z true) keeps it rather
        // than an older value.
        lastMinuteSpace = minuteSpace;
        if (this.periodType == 0)
            layoutData(this.itemData, true);
        else if (this.periodType == 4)
            layoutData(this.hourData, true);
        else if (this.periodType == 1)
            layoutData(this.fifthData, true);
        else if (this.periodType == 2)
            layoutData(this.tenData, true);
        else if (this.periodType == 3)
            layoutData(this.halfData, true);

        postInvalidate();
    }

    public void setShowMaxMin(boolean bl) {
        // Read in drawBars; takes effect on the next draw.
        this.showMaxMin = bl;
    }

    /** The volume bars' axis labels on the right. */
    public void setShowVolume(boolean show) {
        setSecondAxis(show);
    }

    /** The double tap that turns the cross line on and off. */
    public void setShowIndicator(boolean show) {
        setCrossDoubleClickListener(show);
    }

    public void setShowMaLine(boolean show) {
        // When false, drawBars skips all three moving averages; the legend is controlled
        // separately.
        this.showMaLine = show;
    }

    public void setShowLegend(boolean show) {
        // drawHeader still sets baseline when this is false.
        this.showLegend = show;
    }

    public void setShowPriceLabels(boolean show) {
        this.showPriceLabels = show;
    }

    public void setZoomEnabled(boolean enabled) {
        this.zoomEnabled = enabled;
    }

    /**
     * End points of the last segment of each moving-average line; x and y both zero mean no point
     * yet this frame.
     */
    private class DataReg {
        public float ma5X;
        public float ma5Y;
        public float ma20X;
        public float ma20Y;
        public float ma60X;
        public float ma60Y;
    }
}
