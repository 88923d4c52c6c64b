/*
 * Draws the background layer of a price chart: horizontal grid lines, hour labels along the
 * bottom, price labels at the side, volume-axis labels and an optional MACD sub-panel with its own
 * grid. onMeasure must run first, because it lays out the shared coordinates: baseline, label
 * column, volume band and sub-panel bounds. trendDraw is the per-frame entry point. It draws the
 * grid first, because that step recomputes the visible price range (peakValue, minPriceLimit,
 * priceStep, maxAmount) that the label methods then read. For the sub-panel, computeMacdRange must
 * run before drawRowsAndLabels, since it sets rowHeight and the symmetric maxValue/minValue that
 * the rows use.
 */
package com.talrevex.graphview.beef;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.Log;
import android.util.SparseArray;

import com.talrevex.graphview.utils.DrawUtil;
import com.project.util.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BgHandler extends GraphBase {

    Paint linePaint;
    Paint textPaint;
    Paint fillPaint;
    Paint gridPaint;
    Paint centerTextPaint;

    /**
     * Number of horizontal price levels; priceMode 1 resets it to 5 on every grid draw.
     */
    int levelCount = 5;
    float yStep;                  // 水平网格线间距
    float gridTop;                // 网格顶部 Y
    float gridBottom;             // 网格底部 Y
    float gridRight;              // 网格右边界

    // MACD 区域参数
    float middleY;                // MACD 零轴 Y
    float rowHeight;              // 每行高度
    float columnWidth;            // 每根 K 线宽度
    float upperScale;       // 正值缩放系数
    float lowerScale;       // 负值缩放系数
    float maxValue;         // 最大值
    float minValue;         // 最小值

    float labelWidth;

    /**
     * Y of each price grid line keyed by level index, rebuilt on every grid draw.
     */
    SparseArray<Float> linePositions = new SparseArray<>();

    float labelX;                 // 文字绘制起始 X
    float labelBaseY;           // 标签基准 Y
    float valueStep;            // 价格标签步长

    float valueStartX;

    float macdStartX;
    /**
     * Used as the bottom Y of the MACD sub-panel, not as an X coordinate.
     */
    float rightAxisX;
    /**
     * When true, a volume band of a quarter of the height sits under the price area, between
     * lowerBound and upperBound.
     */
    boolean hasTopPanel = false;
    boolean showTimeAxis=true;
    boolean showSubChart = false;
    boolean threeLine = false;

    float timeStartX;            // 时间标签 X
    float timeLabelY;           // 时间标签 Y（贴底部）
    float lineStartX;           // 网格线起始 X
    float lineEndX;             // 网格线结束 X
    float baselineY;
    float lowerBound;            // 量图区域顶部
    float upperBound;             // 量图区域底部
    float amountScale;
    int maxAmount;

    public boolean useDiffScale = false;    // 差值缩放
    public boolean showAllLabels = true;   // 显示全部 Y 轴标签
    public boolean labelMode = true;       // 显示 Y 轴标签

    int gridLines = 4;
    // 标签位置：-1=无, 0=右侧, 1=左侧
    int mode = -1;
    /**
     * 0 draws every price line, 1 draws none, 2 draws only the middle line (index 2).
     */
    int drawState = 0;
    boolean highLowOffset = false; // 最高最低点是否偏移

    int gridDivisions = 4;       // MACD 网格等分数

    public BgHandler(Context context) {
        super(context);
        initPaints();
    }

    /**
     * Recomputes the price range through initTipPaints before any early return, so labels stay
     * current even when drawState hides the lines. When labels sit at a side (mode 0 or 1) and
     * priceMode is not 0, the step spans baselineY minus one text height over levelCount-1 gaps.
     * Line i then sits at baselineY - i*yStep - h/2, so with h = 10 the top line lands at y = 5.
     */
    private void drawHorizontalGrid(Canvas canvas) {
        if (priceMode == 1) {
            initTipPaints();
            levelCount = 5;
        }else{
            initTipPaints();
        }
        if (drawState == 1) {
            return;
        }
        linePositions.clear();
        float gridHeight = contentHeight
                - (drawEnabled ? DrawUtil.dpToPx(context, 12.0F) : 0);
        if (priceMode == 0) {
            yStep = gridHeight / levelCount;
        } else if (mode == -1) {
            yStep = gridHeight / levelCount;
        } else {
            yStep = (baselineY - DrawUtil.measureText(context, "0", textSize)[1]) / (levelCount - 1);
        }
        for (int i = 0; i < levelCount; i++) {
            float startX = lineStartX;
            float lineY = baselineY - i * yStep - DrawUtil.measureText(context, "0", textSize)[1] / 2.0F;
            float endX = lineEndX;
            linePositions.put(i, lineY);

            if ((drawState != 2 || i == 2) && !(threeLine && levelCount == 5 && (i == 1 || i == 3))) {
                canvas.drawLine(startX, lineY, endX, lineY, gridPaint);
            }
        }
    }

    /**
     * Draws the MACD sub-panel rows from gridBottom upward in steps of rowHeight, so
     * computeMacdRange must have run first. Indices 1 and 3 are skipped, which leaves bottom, zero
     * axis and top. The bottom row is labelled minValue and the top row maxValue, while the middle
     * row records its Y as middleY and keeps a label of 0.
     */
    private void drawRowsAndLabels(Canvas canvas) {
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        // The applied pattern replaces "#.##", so every label shows two decimals, for example
        // 0.00.
        decimalFormat.applyPattern("0.00");
        for (int i = 0; i <= gridDivisions; i++) {
            if(i==1||i==3)continue;
            float startX = marginX;
            float lineY = gridBottom - i * rowHeight;
            float endX = gridRight - Utils.dpToPx(3.0F, context);
            canvas.drawLine(startX, lineY, endX, lineY, gridPaint);
            double minValueData = 0;
            if (i == 0) {
                minValueData = minValue;
            } else if (i == 1) {
                minValueData = minValue /2;
            } else if (i == 2) {
                middleY = lineY;
            } else if (i == 3) {
                minValueData = maxValue/2;
            } else if (i == 4) {
                minValueData = maxValue;
            }
            // Labels are right-aligned to contentWidth by subtracting the measured text width.
            float labelWidth = contentWidth - DrawUtil.measureText(context, decimalFormat.format(minValueData), textSize)[0];
            canvas.drawText(decimalFormat.format(minValueData), labelWidth, lineY, textPaint);
        }
    }

    private void initPaints() {
        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.FILL);
        gridPaint.setStrokeWidth(1);
        gridPaint.setColor(Color.WHITE);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(DrawUtil.dpToPx(context, 1.0F));
        textPaint.setTextSize(DrawUtil.dpToPx(context, textSize));
        textPaint.setColor(Color.WHITE);

        centerTextPaint = new Paint();
        centerTextPaint.setAntiAlias(true);
        centerTextPaint.setStrokeWidth(DrawUtil.dpToPx(context, 1.0F));
        centerTextPaint.setTextSize(DrawUtil.dpToPx(context, textSize));
        centerTextPaint.setColor(Color.WHITE);
        centerTextPaint.setTextAlign(Paint.Align.CENTER);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
    }

    /**
     * Finds the largest and smallest of MACD, DIF and DIF-MACD over the visible window, then makes
     * the range symmetric around zero. For example, a maximum of 2 and a minimum of -5 become 5
     * and -5, so the zero axis stays in the middle of the panel.
     */
    private void computeMacdRange() {
        if (macdData == null) return;
        try {
            float topValue = Float.MIN_VALUE;
            float bottomValue = Float.MAX_VALUE;
            int begin = 0;
            // Near the end of the data, begin goes negative so the loop reaches back and still
            // covers visibleCount+1 items. For example, with 100 items, startIndex 95 and
            // visibleCount 10, begin is -6 and items 89..99 are scanned.
            if (startIndex + visibleCount > itemOwlData.getCount() - 1) {
                begin = Math.max(-startIndex, itemOwlData.getCount() - 1 - (startIndex + visibleCount));
            }

            if (startIndex == 0) {
                begin = 0;
            }
            for (int i = begin; i <= visibleCount && startIndex + i < itemOwlData.getCount(); i++) {
                float macd_temp = 0;
                float difMacd_temp = 0;
                float dif_temp = 0;
                ArrayList<String> positionSet1 = itemOwlData.getPosition(startIndex + i);
                String positionSet = itemOwlData.haveYear() ? itemOwlData.getYear(positionSet1) : itemOwlData.getDate(positionSet1);
                // A date key longer than four characters looks values up by date; otherwise it
                // looks them up by item index.
                if (positionSet.length() > 4) {
                    macd_temp = Float.valueOf(macdData.getMapValue(positionSet , "MACD"));
                    difMacd_temp = Float.valueOf(macdData.getMapValue(positionSet, "DIF-MACD"));
                    dif_temp = Float.valueOf(macdData.getMapValue(positionSet, "DIF"));
                } else {
                    macd_temp = Float.valueOf(macdData.getMapValue(startIndex + i, "MACD"));
                    difMacd_temp = Float.valueOf(macdData.getMapValue(startIndex + i, "DIF-MACD"));
                    dif_temp = Float.valueOf(macdData.getMapValue(startIndex + i, "DIF"));
                }
                if (topValue < macd_temp) {
                    topValue = macd_temp;
                }
                if (topValue < dif_temp) {
                    topValue = dif_temp;
                }
                if (topValue < difMacd_temp) {
                    topValue = difMacd_temp;
                }
                if (bottomValue > macd_temp) {
                    bottomValue = macd_temp;
                }
                if (bottomValue > dif_temp) {
                    bottomValue = dif_temp;
                }
                if (bottomValue > difMacd_temp) {
                    bottomValue = difMacd_temp;
                }
            }
            maxValue = topValue;
            minValue = bottomValue;
            if (Math.abs(maxValue) > Math.abs(minValue)) {
                minValue = maxValue * -1;
            }
            if (Math.abs(maxValue) < Math.abs(minValue)) {
                maxValue = minValue * -1;
            }
            // Pixels per unit on each side of zero: half the panel height divided by the magnitude
            // of that side's extreme.
            upperScale = (gridBottom - gridTop) / 2 / Math.abs(maxValue);
            lowerScale = (gridBottom - gridTop) / 2 / Math.abs(minValue);
            rowHeight = (gridBottom - gridTop) / gridDivisions;
            columnWidth = (gridRight - marginX) / visibleCount;
            // 柱宽 = 列宽的 30%
            linePaint.setStrokeWidth(columnWidth * 0.3f);

        } catch (Exception e) {
        }
    }

    /**
     * Maps clock times to X by pixels per minute over a 270-minute span, with hour*60 - 540 giving
     * minutes after 09:00. When the usable width is 270 px, the scale is 1, so 09 lands at
     * timeStartX and 10 lands 60 px to its right. The 14 label is computed but skipped, so only 09
     * to 13 are drawn.
     */
    private void drawTimeAxis(Canvas canvas) {
        if (!showTimeAxis) return;
        scale = (contentWidth - marginX - labelWidth) / (270);
        String[] times1 = new String[]{"0900", "1000", "1100", "1200", "1300", "1400"};
        for (int k = 0; k < times1.length; k++) {
            int hour = Integer.valueOf(times1[k]) / 100;
            float labelX = timeStartX + scale * (hour * 60 + 0 - 540);
            float labelY = timeLabelY;
            if (hour == 14 ) continue;
            canvas.drawText(String.format("%02d", hour), labelX, labelY, textPaint);
        }
    }

    /**
     * Lays out all vertical bands from contentHeight: the price baseline at half the height, plus
     * a quarter for the volume band or the sub-panel when each is absent. Mode decides the label
     * column: -1 has none, 1 reserves the width of "000000" on the left, and 0 reserves the width
     * of "000.00" plus 2dp on the right. For example, with height 400, a top panel and a
     * sub-panel, volume spans 200..300 and the sub-panel bottom is 400.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        float halfX = contentHeight / 2.0F;
        float quarterX = contentHeight / 4.0F;
        float macdX = contentHeight / 4.0F;
        int a = DrawUtil.measureText(context, "000.0", textSize)[1];
        // Space for the time labels: 1.2 times the text height, plus 5dp taken off the baseline
        // below.
        float diff = a * 1.2f;
        if (mode == -1) {
            labelWidth = 0;
            labelX = contentWidth;
            lineStartX = marginX;
            lineEndX = labelX;
            baselineY = halfX;
            if (hasTopPanel) {
                upperBound = halfX + quarterX;
                lowerBound = halfX;
            } else {
                baselineY += quarterX;
            }
            if (showSubChart) {
                macdStartX = marginX;
                if (hasTopPanel) {
                    rightAxisX = halfX + quarterX + macdX;
                } else {
                    rightAxisX = halfX + macdX;
                }
            } else {
                baselineY += macdX;
            }
            if (showTimeAxis) {
                timeStartX = marginX;
                timeLabelY = contentHeight - DrawUtil.dpToPx(context, 3.0F);
                baselineY -= diff + DrawUtil.dpToPx(context, 5.0F);
            }
        } else if (mode == 1) {
            labelWidth = DrawUtil.measureText(context, "000000", textSize)[0];
            labelX = marginX;
            valueStartX = labelX + labelWidth;
            lineStartX = valueStartX;
            lineEndX = contentWidth;
            baselineY = halfX;
            if (hasTopPanel) {
                upperBound = halfX + quarterX;
                lowerBound = halfX;
            } else {
                baselineY += quarterX;
            }
            if (showSubChart) {
                macdStartX = valueStartX;
                if (hasTopPanel) {
                    rightAxisX = halfX + quarterX + macdX;
                } else {
                    rightAxisX = halfX + macdX;
                }
                gridRight = lineEndX;
                gridBottom = rightAxisX;
                if (hasTopPanel) {
                    gridTop = halfX + quarterX;
                } else {
                    gridTop = halfX;
                }
                // The sub-panel top drops one text height plus 3dp, leaving room for the top row's
                // label.
                gridTop += DrawUtil.measureText(context, "000.0", textSize)[1];
                gridTop += Utils.dpToPx(3.0F, context);
            } else {
                baselineY += macdX;
            }
            if (showTimeAxis) {
                timeStartX = valueStartX;
                timeLabelY = contentHeight - DrawUtil.dpToPx(context, 3.0F);
                baselineY -= diff + DrawUtil.dpToPx(context, 5.0F);
            }
            labelBaseY = baselineY - DrawUtil.measureText(context, "0", textSize)[1] / 2.0F;
        } else if (mode == 0) {
            labelWidth = DrawUtil.measureText(context, "000.00", textSize)[0] + DrawUtil.dpToPx(context, 2.0F);
            labelX = contentWidth - labelWidth;
            valueStartX = contentWidth;
            lineStartX = marginX;
            lineEndX = labelX;
            baselineY = halfX;
            if (hasTopPanel) {
                upperBound = halfX + quarterX;
                lowerBound = halfX + DrawUtil.dpToPx(context, 3.0F);
            } else {
                baselineY += quarterX;
            }
            if (showSubChart) {
                macdStartX = marginX;
                if (hasTopPanel) {
                    rightAxisX = halfX + quarterX + macdX;
                } else {
                    rightAxisX = halfX + macdX;
                }
                gridRight = labelX;
                gridBottom = rightAxisX;
                if (hasTopPanel) {
                    gridTop = halfX + quarterX;
                } else {
                    gridTop = halfX;
                }
                gridTop += DrawUtil.measureText(context, "000.0", textSize)[1];
                gridTop += Utils.dpToPx(3.0F, context);
            } else {
                baselineY += macdX;
            }
            if (showTimeAxis) {
                timeStartX = marginX;
                timeLabelY = contentHeight - DrawUtil.dpToPx(context, 3.0F);
                a = DrawUtil.measureText(context, "000.0", textSize)[1];
                baselineY -= diff + DrawUtil.dpToPx(context, 5.0F);
            }
            labelBaseY = baselineY - DrawUtil.measureText(context, "0", textSize)[1] / 2.0F;
        }
        Log.d("KF", "initData onMeasure: FF" + scale + " , " + marginX + " , " + labelWidth);
    }

    /**
     * Only true changes the paint, to a stroked dash of 10 on and 5 off; false leaves the current
     * style as it is.
     */
    public void setDottedLine(boolean reset) {
        if (reset) {
            gridPaint.setStyle(Paint.Style.STROKE);
            DashPathEffect effects = new DashPathEffect(new float[]{10, 5, 10, 5}, 1);
            gridPaint.setPathEffect(effects);
        }
    }

    public void setHightLowOffset(boolean reset) {
        highLowOffset = reset;
    }

    @Override
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        textPaint.setTextSize(DrawUtil.dpToPx(context, this.textSize));
    }


    public void setThreeLine(boolean threeLine) {
        this.threeLine = threeLine;
    }

    public void setTrendBGLine(int color) {
        gridPaint.setColor(color);
    }

    @Override
    public void updateDate() {

    }

    /**
     * Order matters: the grid call refreshes the price range before the label methods read it.
     * Labels appear only when they have a side (mode not -1) and labelMode is on, and priceMode
     * selects formatted decimals (1) or plain integers (0).
     */
    @Override
    public void trendDraw(Canvas canvas) {
        drawHorizontalGrid(canvas);
        if (!haveScroll) {
            drawTimeAxis(canvas);
        }
        if (mode != -1 && labelMode) {
            if (priceMode == 1) {
                drawLabelsFormatted(canvas);
            }
            if (priceMode == 0) {
                drawLabelsPlain(canvas);
            }
        }
        if (showSubChart) {
            computeMacdRange();
            drawRowsAndLabels(canvas);
        }
    }

    public void setTimeAxisVisible(boolean visible) {
        showTimeAxis = visible;
    }

    /**
     * Computes the visible price range and the largest volume in the range. Without scrolling it
     * scans all items and seeds both extremes with priceStep, so that value always lies inside the
     * range. Closes of 0 are ignored. With no data, peakValue takes priceMin and minPriceLimit
     * takes priceMax.
     */
    public void initTipPaints() {
        maxAmount = 0;
        if (haveScroll) {
            peakValue = Float.MIN_VALUE;
            minPriceLimit = Float.MAX_VALUE;
        } else {
            peakValue = priceStep;
            minPriceLimit = priceStep;
        }
        if (itemOwlData == null || itemOwlData.getCount() == 0) {
            startIndex = 0;
            endIndex = 0;
            peakValue = priceMin;
            minPriceLimit = priceMax;
            return;
        }
        if (haveScroll) {
            setVisibilityRange(offsetX);
        } else {
            startIndex = 0;
            endIndex = itemOwlData.getCount() - 1;
        }
        for (int i = startIndex; i <= endIndex; i++) {
            if (peakValue < itemOwlData.getClose(i) && itemOwlData.getClose(i) != 0) {
                peakValue = itemOwlData.getClose(i);
            }
            if (minPriceLimit > itemOwlData.getClose(i) && itemOwlData.getClose(i) != 0) {
                minPriceLimit = itemOwlData.getClose(i);
            }

            if (maxAmount < Integer.valueOf(itemOwlData.getAmount(i))) {
                maxAmount = Integer.valueOf(itemOwlData.getAmount(i));
            }
        }
        if (haveScroll) {
            // While scrolling, the range centre is taken as the midpoint of the visible high and
            // low.
            priceStep = (peakValue + minPriceLimit) / 2;
        }
        if (fixedRange) {
            peakValue = priceMin;
            minPriceLimit = priceMax;
        } else {
            // The arithmetic works in hundredths as ints: sum is the centre, value is one tick
            // unit, a1 the top and a2 the bottom.
            int sum = DrawUtil.scaleToInt(priceStep, 2);
            int value = DrawUtil.scaleToInt(DrawUtil.getTickUnit(peakValue), 2);
            int a1 = DrawUtil.scaleToInt(peakValue, 2);
            int a2 = DrawUtil.scaleToInt(minPriceLimit, 2);
            if (highLowOffset) {
                // Odd tick multiples move three ticks and even ones move two, so exact multiples
                // finish on an even multiple, away from the data.
                a1 = a1 + (a1 / value % 2 == 1 ? value * 3 : value * 2);
                a2 = a2 - (a2 / value % 2 == 1 ? value * 3 : value * 2);
            } else {
                // When a quarter of the span is under one tick, the range becomes two ticks either
                // side of the centre.
                if ((a1 - a2) / 4 < value) {
                    a1 = sum + value * 2;
                    a2 = sum - value * 2;
                } else {
                    if (a1 / value % 2 == 1) {
                        a1 = a1 + value;
                    }
                    if (a2 / value % 2 == 1) {
                        a2 = a2 - value;
                    }
                    // This mirrors the nearer side around the centre. For example, with sum 1000,
                    // value 10, a1 1090 and a2 960, the top rounds to 1100 and the bottom becomes
                    // 900, which gives 11.00 and 9.00.
                    if ((a1 + a2) / 2 > sum) {
                        a2 = sum - Math.abs(a1 - sum);
                    } else if ((a1 + a2) / 2 < sum) {
                        a1 = sum + Math.abs(sum - a2);
                    }
                }
            }
            peakValue = a1 / 100f;
            minPriceLimit = a2 / 100f;

            // After rounding, priceStep holds half the span, for example 1.00 for the range
            // 9.00..11.00.
            priceStep = (peakValue - minPriceLimit) / 2;
        }
        // Pixels per unit of volume over the volume band.
        amountScale = (upperBound - lowerBound) / maxAmount;
    }

    /**
     * Draws integer price labels. When useDiffScale is set and showAllLabels is off, the range
     * comes instead from close-to-close changes, with the first item compared to 0. The range is
     * then widened to include zero, so min is at most 0 and peak is at least 0. Only levels 0 and
     * 4 are drawn.
     */
    private void drawLabelsPlain(Canvas canvas) {
        if (mode == -1) return;
        String label = "";
        List<String> handledLabel = new ArrayList<>();
        try {
            if (useDiffScale && !showAllLabels) {
                int maxTemp = Integer.MIN_VALUE;
                int minTemp = Integer.MAX_VALUE;
                for (int i = 0; i < itemOwlData.getCount(); i++) {
                    int last = (int) ((i == 0) ? 0 : itemOwlData.getClose(i - 1));
                    int offset = (int) itemOwlData.getClose(i) - last;
                    if (offset > maxTemp) maxTemp = offset;
                    if (offset < minTemp) minTemp = offset;
                }
                peakValue = maxTemp;
                minPriceLimit = minTemp;
                priceStep = (maxTemp + minTemp) / 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (minPriceLimit > 0) {
            minPriceLimit = 0;
        }
        if (peakValue < 0) {
            peakValue = 0;
        }
        priceStep = (peakValue + minPriceLimit) / 2;
        for (int i = 0; i < levelCount; i++) {
            if (i == 0) {
                label = String.valueOf((int)minPriceLimit);
            } else if (i == 1) {
                label = String.valueOf((int)(minPriceLimit + (priceStep - minPriceLimit) / 2));
            } else if (i == 2) {
                label = String.valueOf((int)priceStep);
            } else if (i == 3) {
                label = String.valueOf((int)(priceStep + (peakValue - priceStep) / 2));
            } else if (i == 4) {
                label = String.valueOf((int)peakValue);
            }

            float labelWidth = DrawUtil.measureText(context, label, textSize)[0];
            float labelInitWidth = DrawUtil.dpToPx(context, 3.0F);
            float labelHeight = DrawUtil.measureText(context, "0", textSize)[1];

            float labelX = this.labelX;
            float labelY = labelBaseY - i * yStep;
            // With showAllLabels off, repeated text is drawn once; if min and peak are both 0,
            // only the bottom "0" appears.
            if (!showAllLabels && handledLabel.contains(label)) continue;
            if (i!=1&&i!=2&&i!=3) {
                canvas.drawText(label, labelX, labelY, textPaint);
                handledLabel.add(label);
            }

        }

    }

    /**
     * Draws decimal price labels and the three volume labels in the label column. With five
     * levels, the labels are minPriceLimit, the quarter points built from priceStep, priceStep and
     * peakValue, each formatted by DrawUtil.getFormat for its own value.
     */
    private void drawLabelsFormatted(Canvas canvas) {
        // 计算价格标签的步长（向上取整）
        double ceil = Math.ceil((DrawUtil.scaleToInt(peakValue, 2) - DrawUtil.scaleToInt(minPriceLimit, 100)) / (levelCount-1));
        valueStep = Double.valueOf(ceil).floatValue() / 100f;
        if (levelCount == 5) {
            String label = "";
            for (int i = 0; i < levelCount; i++) {
                if (i == 0) {
                    label = DrawUtil.getFormat(minPriceLimit).format(minPriceLimit);
                } else if (i == 1) {
                    float midValue = minPriceLimit + (priceStep - minPriceLimit) / 2f;
                    label = DrawUtil.getFormat(midValue).format(midValue);
                } else if (i == 2) {
                    label = DrawUtil.getFormat(priceStep).format(priceStep);
                }  else if (i == 3) {
                    float midValue = priceStep + (peakValue - priceStep) / 2f;
                    label = DrawUtil.getFormat(midValue).format(midValue);
                } else if (i == 4) {
                    label = DrawUtil.getFormat(peakValue).format(peakValue);
                }
                float labelWidth = DrawUtil.measureText(context, label, textSize)[0];
                float labelInitWidth = DrawUtil.dpToPx(context, 3.0F);
                float labelHeight = DrawUtil.measureText(context, "0", textSize)[1];
                // Adding half a text height centres the text on its grid line.
                float labelY = labelBaseY - i * yStep + labelHeight / 2;
                canvas.drawText(label, labelX, labelY, textPaint);
            }
        } else {
            DecimalFormat df = null;
            for (int i = 0; i < levelCount; i++) {
                String label = df.format(minPriceLimit + valueStep * i);
                float labelWidth = DrawUtil.measureText(context, label, textSize)[0];
                float labelY = labelBaseY - i * yStep;
                canvas.drawText(label, labelX, labelY, textPaint);
            }
        }
        // === 成交量图 Y 轴标签 ===
        float amtStep = (upperBound - lowerBound) / 2f;
        // Labels 0, max/2 and twice max/2 go from the volume band bottom (upperBound) up to its
        // top. Integer division turns 7 into 0, 3 and 6.
        for (int i = 0; i < 3; i++) {
            String label = String.valueOf(maxAmount / 2 * i);
            float labelWidth = DrawUtil.measureText(context, label, textSize)[0];
            float labelY = upperBound - i * amtStep;
            canvas.drawText(label, labelX, labelY, textPaint);
        }
    }

    /**
     * Sets levelCount to the span in hundredths divided by the tick unit times level, and retries
     * with level+2 while the count is above 14.
     */
    private void setLevel(int level){
        float v = DrawUtil.getTickUnit(peakValue) * level;
        levelCount = (int) ((DrawUtil.scaleToInt(peakValue, 2) - DrawUtil.scaleToInt(minPriceLimit, 2)) / v);
        if(levelCount > 14) setLevel(level + 2);
    }

    /**
     * Takes effect at the next onMeasure, where all label and line positions are derived from it.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

}
