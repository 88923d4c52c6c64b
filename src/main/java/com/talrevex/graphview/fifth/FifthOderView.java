/*
 * Draws a two-sided price ladder: bid prices and volumes on the left half, ask prices and volumes
 * on the right, with a gradient bar per row whose length is proportional to its volume. setData
 * stores the four parallel string lists, finds the largest volume and the longest price string,
 * and calls calculateScale. calculateScale uses rowHeight from onMeasure and inherited width
 * fields to derive the text size and the pixels-per-unit bar scale, and a global layout listener
 * repeats it after layout. trendDraw then paints one row per entry, plus an optional header and
 * footer with totals. onTouchEvent maps a tap back to a row's price for the registered listener.
 */
package com.talrevex.graphview.fifth;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;

import com.talrevex.graphview.utils.DrawUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Row layout always reserves five data rows plus one for the header and one for the footer when
 * enabled, whatever the list sizes are.
 */
public class FifthOderView extends BgHandler
{
    int textSize = 12;// 字型大小
    float spacing = 10;// 左右空白

    boolean showHeader = false;
    boolean showFooter = false;
    /**
     * Groups digits with commas and drops fractions, e.g. 12345 becomes "12,345".
     */
    DecimalFormat numberFormat = new DecimalFormat("###,###,###");


    /**
     * The four lists are parallel: index i of a price list pairs with index i of the volume list
     * on the same side.
     */
    List<String> bidPrices = new ArrayList<>();
    List<String> bidVolumes = new ArrayList<>();
    List<String> askPrices = new ArrayList<>();
    List<String> askVolumes = new ArrayList<>();

    /**
     * Largest volume across both sides; bars are scaled so that this volume gets the full bar
     * width.
     */
    float maxAmount;
    /**
     * Longest price string by character count; its measured width fixes the price column width on
     * both sides.
     */
    String longestText;

    /**
     * viewY divided by the row count from onMeasure; it stays 0 until the first measure.
     */
    float rowHeight;

    public FifthOderView(Context context) {
        super(context);
        initPaint();
    }

    private void calculateScale()
    {
        // Text takes 70% of the row height, then is divided by display density before going to
        // setTextSize, which passes it through DrawUtil.dpToPx. Example: rowHeight 60 and density
        // 2 give 42, then 21.
        textSize = (int)(rowHeight * 70 / 100);

        textSize = (int)(textSize / mContext.getResources().getDisplayMetrics().density);

        setTextSize(textSize);

        // leftScaleX is the right edge of the bid volume column, measured with a three-character
        // sample string as the widest expected label.
        float leftScaleX = leftRightMarge + DrawUtil.measureTextSize(mContext, "委買量", textSize)[0] + spacing;
        // Space left for a bar on one half, after the price column, the margins, four spacings and
        // the volume column.
        float barScaleWidthMax = (viewX / 2.0F) - DrawUtil.measureTextSize(mContext, longestText, textSize)[0] - leftRightMarge - spacing * 4 - leftScaleX;

        // Bars are volume times scale, so the largest volume fills barScaleWidthMax. Example: 200
        // px of room and maxAmount 400 give 0.5, so a volume of 100 draws 50 px.
        leftBarScale = barScaleWidthMax / maxAmount;
        rightBarScale = barScaleWidthMax / maxAmount;

        // No redraw while startPrice is 0, since trendDraw would return early anyway.
        if (startPrice != 0)
            postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Example: header and footer both on gives 7 rows; with viewY 700 each row is 100 px.
        float rowCount = showHeader ? 6 : 5;
        rowCount = showFooter ? rowCount + 1 : rowCount;

        rowHeight = (float)viewY / rowCount;

        // calculateScale needs longestText for measuring, so it waits until setData has run at
        // least once.
        if (longestText != null) calculateScale();
    }

    public void setPriceStock(float price)
    {
        // A zero price keeps trendDraw from drawing anything, so this call is what makes the
        // ladder appear.
        startPrice = price;

        if (bidPrices != null && bidVolumes != null && askPrices != null && askVolumes != null)
            postInvalidate();
    }

    /**
     * Does not recompute the scale or redraw; the new spacing takes effect on the next
     * calculateScale or draw.
     */
    public void setSpacePx(float px)
    {
        spacing = px;
    }

    @Override
    public void setTextSize(int startPrice)
    {
        this.textSize = startPrice;

        valuePaint.setTextSize(DrawUtil.dpToPx(mContext, textSize));
        downPaint.setTextSize(DrawUtil.dpToPx(mContext, textSize));
        upPaint.setTextSize(DrawUtil.dpToPx(mContext, textSize));
        neutralPaint.setTextSize(DrawUtil.dpToPx(mContext, textSize));
    }

    private DrawUtil drawHelper;

    @Override
    public void trendDraw(Canvas canvas) {
        super.trendDraw(canvas);

        // Both early returns come after super.trendDraw, so whatever the base class paints still
        // appears.
        if (isClear)
            return;

        if (startPrice == 0)
            return;

        if (isConnected)
        {
            float width = valuePaint.measureText("連線中");
            canvas.drawText("連線中", viewX / 2.0F - width / 2, 50, valuePaint);
        }

        // The empty placeholder is used only when both price sides are null or empty; one empty
        // side still draws the other.
        if ((bidPrices == null || bidPrices.size() == 0) && (askPrices == null || askPrices.size() == 0))
        {
            setDrawEmpty(canvas);
            return;
        }

        // A fresh helper is bound to this canvas on each draw; the header uses its drawText, which
        // returns where the text ended.
        drawHelper = new DrawUtil(mContext, canvas);

        // Baseline offset inside a row: text sits spacing pixels above the row's bottom edge.
        float offsetY = (rowHeight - spacing);

        upPaint.setStyle(Paint.Style.FILL);
        downPaint.setStyle(Paint.Style.FILL);

        float longestTextX = viewX / 2.0F;
        int[] longestTextSize = DrawUtil.measureTextSize(mContext, longestText, textSize);

        int totleBuy = 0;
        int totleSell = 0;

        float tx = 0;
        float nodeY = 0;
        float textY = 0;

        float bidX = 0;
        float askX = 0;

        // DRAW BUY
        for (int i=0; i<bidPrices.size(); i++)
        {
            // With a header, data starts in the second row. Example: rowHeight 100, spacing 10,
            // header on, i = 0 gives nodeY 100 and textY 190.
            nodeY = showHeader ? rowHeight * (i + 1) : rowHeight * i;
            // Bid prices start at the same x: the longest price's width plus 1.5 spacings left of
            // the centre line, so they end near the middle.
            bidX = longestTextX - DrawUtil.measureTextSize(mContext, longestText, textSize)[0] - (spacing * 3 / 2);

            textY = nodeY + offsetY;

            float value = Float.valueOf(bidPrices.get(i));
            String text = bidPrices.get(i);

            // The branch order matters: 0 and -1 are tested before the limit prices and before the
            // comparison with startPrice.
            if (value == 0)
            {
                String tempText = "市價";
                // A zero price with a zero volume shows "--" instead of "市價".
                if (Float.valueOf(bidVolumes.get(i)) == 0) tempText = "--";
                // Centres the label halfway between bidX and the centre line.
                tx = (longestTextX - bidX) / 2;

                neutralPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(tempText, tx + bidX, textY, neutralPaint);
                neutralPaint.setTextAlign(Paint.Align.LEFT);
            }
            else if (value == -1)
            {
                tx = (longestTextX - bidX) / 2;

                neutralPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("市價", tx + bidX, textY, neutralPaint);
                neutralPaint.setTextAlign(Paint.Align.LEFT);
            }
            else if (value == maxPrice)
            {
                // A price equal to maxPrice or minPrice gets a filled rectangle of the longest
                // price's size behind neutral text.
                canvas.drawRect(bidX, textY - longestTextSize[1], bidX + longestTextSize[0], textY, upLimitPaint);
                canvas.drawText(text, bidX, textY, neutralPaint);
            }
            else if (value == minPrice)
            {
                canvas.drawRect(bidX, textY - longestTextSize[1], bidX + longestTextSize[0], textY, downLimitPaint);
                canvas.drawText(text, bidX, textY, neutralPaint);
            }
            else if (value > startPrice)
            {
                canvas.drawText(text, bidX, textY, upPaint);
            }
            else if (value < startPrice)
            {
                canvas.drawText(text, bidX, textY, downPaint);
            }
            else
            {
                canvas.drawText(text, bidX, textY, neutralPaint);
            }


            // DRAW BUY SCALE
            tx = bidX - (spacing * 5 / 2);
            float bl = tx - (Float.valueOf(bidVolumes.get(i)) * leftBarScale);
            // Bar height runs from spacing below the row top down to the text baseline.
            float bt = nodeY + spacing;
            int[] bColors = new int[]{Color.parseColor("#FFF44D15"), upPaint.getColor()};
            LinearGradient bg = new LinearGradient(bl, bt, tx, textY, bColors, null, Shader.TileMode.CLAMP);
            // The shader is set only for the bar and cleared straight after, so later text drawn
            // with upPaint stays a plain colour.
            upPaint.setShader(bg);

            canvas.drawRect(bl, bt, tx, textY, upPaint);
            upPaint.setShader(null);

            float tempTB;
            try
            {
                // Integer parsing is separate from the Float parse used for the bar, so a volume
                // with a fraction draws a bar but is not added to the total.
                tempTB = Integer.valueOf(bidVolumes.get(i));
                totleBuy += tempTB;
            }
            catch (Exception e)
            {
                // Casting NaN to int gives 0 in Java, so a volume that fails to parse is printed
                // as 0.
                tempTB = Float.NaN;
            }

            // Bid volumes are left-aligned at the left margin.
            tx = leftRightMarge + spacing;

            String priceStr = numberFormat.format((int) tempTB);
            canvas.drawText(priceStr, tx, textY, valuePaint);
            valuePaint.setTextAlign(Paint.Align.LEFT);
        }

        // DRAW SELL
        for (int i=0; i<askPrices.size(); i++)
        {
            nodeY = showHeader ? rowHeight * (i + 1) : rowHeight * i;
            // Ask prices start 1.5 spacings right of the centre line, mirroring the bid column.
            askX = longestTextX + (spacing * 3 / 2);

            textY = nodeY + offsetY;

            float value = Float.valueOf(askPrices.get(i));
            String text = askPrices.get(i);

            if (value == 0)
            {
                String tempText = "市價";
                if (Float.valueOf(askVolumes.get(i)) == 0) tempText = "--";
                // Centres the label within a column as wide as the longest price.
                tx = longestTextSize[0] / 2;

                neutralPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(tempText, tx + askX, textY, neutralPaint);
                neutralPaint.setTextAlign(Paint.Align.LEFT);
            }
            else if (value == -1)
            {
                tx = longestTextSize[0] / 2;
                neutralPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("市價" , tx + askX, textY, neutralPaint);
                neutralPaint.setTextAlign(Paint.Align.LEFT);
            }
            else if (value == maxPrice)
            {
                canvas.drawRect(askX, textY - longestTextSize[1], askX + longestTextSize[0], textY, upLimitPaint);
                canvas.drawText(text, askX, textY, neutralPaint);
            }
            else if (value == minPrice)
            {
                canvas.drawRect(askX, textY - longestTextSize[1], askX + longestTextSize[0], textY, downLimitPaint);
                canvas.drawText(text, askX, textY, neutralPaint);
            }
            else if (value > startPrice)
            {
                canvas.drawText(text, askX, textY, upPaint);
            }
            else if (value < startPrice)
            {
                canvas.drawText(text, askX, textY, downPaint);
            }
            else
            {
                canvas.drawText(text, askX, textY, neutralPaint);
            }


            // DRAW SELL SCALE
            tx = askX + DrawUtil.measureTextSize(mContext, longestText, textSize)[0] + (spacing * 5 / 2);
            float bl = tx + (Float.valueOf(askVolumes.get(i)) * rightBarScale);
            float bt = nodeY + spacing;
            int[] colors = new int[]{Color.parseColor("#FF4BA62F"), Color.parseColor("#FF19EC0B")};
            // Unlike the bid bar, both gradient stops are fixed colours rather than taken from the
            // paint.
            LinearGradient lg = new LinearGradient(tx, bt, bl, textY, colors, null, Shader.TileMode.CLAMP);
            downPaint.setShader(lg);
            canvas.drawRect(tx, bt, bl, textY, downPaint);
            downPaint.setShader(null);

            // Ask volumes are right-aligned so they end at the right margin; alignment goes back
            // to LEFT after each row because the other draws assume it.
            valuePaint.setTextAlign(Paint.Align.RIGHT);

            float tempTS;
            try
            {
                tempTS = Integer.valueOf(askVolumes.get(i));
                totleSell += tempTS;
            }
            catch (Exception e)
            {
                tempTS = Float.NaN;
            }

            int l = DrawUtil.measureTextSize(mContext, askVolumes.get(i), textSize)[0];

            tx = viewX - leftRightMarge;
            canvas.drawText(numberFormat.format((int) tempTS), tx, textY, valuePaint);
            valuePaint.setTextAlign(Paint.Align.LEFT);
        }

        // 總張數
        if (showHeader)
        {

            // The header uses the row that the data loops leave empty when showHeader is true.
            int startRowNumber = 0;
            nodeY = rowHeight * startRowNumber;

            tx = leftRightMarge + spacing; // 委買
            int l = DrawUtil.measureTextSize(mContext, "買價", textSize)[0];
            float sellX = viewX - leftRightMarge;
            int l2 = DrawUtil.measureTextSize(mContext, "委賣" + "  張" + numberFormat.format(totleSell), textSize)[0];
            // The sell group is placed by measuring the whole label and total together, so it ends
            // near the right margin.
            sellX = sellX - l2 - spacing;

            // Each piece starts where the previous one ended, using the lastX returned by
            // drawHelper, so the totals stay next to their labels.
            float buyLastX = drawHelper.drawText("委買 ", tx, nodeY + offsetY, valuePaint).lastX;
            tx = buyLastX + spacing;
            float totalBidLastX = drawHelper.drawText(numberFormat.format(totleBuy), tx, nodeY + offsetY, upPaint).lastX;
            tx = totalBidLastX;
            float buyUnitLastX = drawHelper.drawText(" 張", tx, nodeY + offsetY, valuePaint).lastX;

            float sellLastX = drawHelper.drawText("委賣 ", sellX, nodeY + offsetY, valuePaint).lastX;
            tx = sellLastX + spacing;
            float totalAskLastX = drawHelper.drawText(numberFormat.format(totleSell), tx, nodeY + offsetY, downPaint).lastX;
            tx = totalAskLastX;
            drawHelper.drawText(" 張", tx, nodeY + offsetY, valuePaint);
        }

        // FOOTER
        if (showFooter)
        {
            // The footer takes the last row height, measured from realViewY, and is separated by a
            // full-width line.
            float lineY = realViewY - rowHeight;

            // The buy total is right-aligned to end where the bid volume column ends, matching
            // leftScaleX in calculateScale.
            tx = leftRightMarge + DrawUtil.measureTextSize(mContext, "委買價", textSize)[0] + spacing;
            int l2 = DrawUtil.measureTextSize(mContext, "買價", textSize)[0];
            float tx2 = viewX - leftRightMarge;

            float ntx = lineY + offsetY;

            int ll = DrawUtil.measureTextSize(mContext, longestText, textSize)[1];

            Paint paint = paintFocusBg;
            canvas.drawLine(0, lineY, realViewX, lineY, paint);
            valuePaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(numberFormat.format(totleBuy), tx, ntx, valuePaint);
            canvas.drawText(numberFormat.format(totleSell), tx2, ntx, valuePaint);
            valuePaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    Paint upLimitPaint; // 漲停顏色 E00E17
    Paint downLimitPaint; // 跌停顏色 4BA62F

    Paint upPaint; // 上漲顏色 E00E17
    Paint downPaint; // 下跌顏色 00FF00
    Paint neutralPaint; // 持平顏色 FFFFFF

    Paint valuePaint; // 單位顏色 FFFFFF

    /**
     * Relies on the inherited mContext for dp conversion, so it runs after the super constructor.
     * Text size starts at the default of 12 and is replaced once calculateScale runs.
     */
    private void initPaint()
    {
        upLimitPaint = new Paint();
        upLimitPaint.setAntiAlias(true);
        upLimitPaint.setDither(true);
        upLimitPaint.setStyle(Paint.Style.FILL);
        upLimitPaint.setColor(Color.parseColor("#FFE00E17"));
        upLimitPaint.setStrokeWidth(DrawUtil.dpToPx(mContext, 1.0F));
        upLimitPaint.setTextSize(DrawUtil.dpToPx(mContext, textSize));

        downLimitPaint = new Paint();
        downLimitPaint.setAntiAlias(true);
        downLimitPaint.setDither(true);
        downLimitPaint.setStyle(Paint.Style.FILL);
        downLimitPaint.setColor(Color.parseColor("#FF4BA62F"));
        downLimitPaint.setStrokeWidth(DrawUtil.dpToPx(mContext, 1.0F));
        downLimitPaint.setTextSize(DrawUtil.dpToPx(mContext, textSize));

        upPaint = new Paint();
        upPaint.setAntiAlias(true);
        upPaint.setDither(true);
        upPaint.setStyle(Paint.Style.FILL);
        upPaint.setColor(Color.parseColor("#FFE00E17"));
        upPaint.setStrokeWidth(DrawUtil.dpToPx(mContext, 1.0F));
        upPaint.setTextSize(DrawUtil.dpToPx(mContext, textSize));

        downPaint = new Paint();
        downPaint.setAntiAlias(true);
        downPaint.setDither(true);
        downPaint.setStyle(Paint.Style.FILL);
        downPaint.setColor(Color.GREEN);
        downPaint.setStrokeWidth(DrawUtil.dpToPx(mContext, 1.0F));
        downPaint.setTextSize(DrawUtil.dpToPx(mContext, textSize));

        neutralPaint = new Paint();
        neutralPaint.setAntiAlias(true);
        neutralPaint.setDither(true);
        neutralPaint.setStyle(Paint.Style.FILL);
        neutralPaint.setColor(Color.WHITE);
        neutralPaint.setStrokeWidth(DrawUtil.dpToPx(mContext, 1.0F));
        neutralPaint.setTextSize(DrawUtil.dpToPx(mContext, textSize));

        valuePaint = new Paint();
        valuePaint.setAntiAlias(true);
        valuePaint.setDither(true);
        valuePaint.setColor(Color.WHITE);
        valuePaint.setStrokeWidth(DrawUtil.dpToPx(mContext, 1.0F));
        valuePaint.setTextSize(DrawUtil.dpToPx(mContext, textSize));

        // Recomputes the scale after each layout pass, since setData may run before the view has a
        // size; it redraws whenever longestText is set.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (longestText != null)
                {
                    calculateScale();
                    postInvalidate();
                }
            }
        });
    }

    /**
     * Both sides use the same scale, so equal volumes draw bars of equal length on either side.
     */
    float leftBarScale;
    float rightBarScale;

    /**
     * Neither flag triggers a re-measure or redraw; rowHeight changes only at the next onMeasure.
     */
    public void setShowFlags(boolean showHeader, boolean showFooter)
    {
        this.showHeader = showHeader;
        this.showFooter = showFooter;
    }

    public void setDisplayOptions(boolean showHeader, boolean showFooter)
    {
        setShowFlags(showHeader, showFooter);
    }

    /**
     * Delegates to setData; all four lists must be non-null, and volumes must parse as numbers.
     */
    public void setDepthData(List<String> bidPrices, List<String> bidVolumes, List<String> askPrices, List<String> askVolumes)
    {
        setData(bidPrices, bidVolumes, askPrices, askVolumes);
    }

    /** Reference, limit-up and limit-down prices. */
    public void setReferencePrice(float reference, float limitUp, float limitDown, boolean isBullBearRefPx)
    {
        setOpenPrice(reference, limitUp, limitDown, isBullBearRefPx);
    }

    /**
     * Receives the price string exactly as stored in the list, including the 0 and -1 cases.
     */
    public interface OnClickFifthListener
    {
        void onClickFifth(String price);
    }

    private OnClickFifthListener clickFifthListener;

    public void setOnClickFifthListener(OnClickFifthListener listener)
    {
        clickFifthListener = listener;
    }

    /** A tap on a row hands that row's price on: bids on the left half, asks on the right. */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (clickFifthListener != null && event.getAction() == MotionEvent.ACTION_UP && rowHeight > 0)
        {
            // Example: rowHeight 100, header on, a tap at y = 250 gives 2 - 1 = row 1, the second
            // price. Taps on the header give -1 and are ignored by the bounds check.
            int row = (int)(event.getY() / rowHeight) - (showHeader ? 1 : 0);
            // The side is picked from getWidth(), while drawing uses viewX for the centre line.
            List<String> side = event.getX() < getWidth() / 2f ? bidPrices : askPrices;
            if (side != null && row >= 0 && row < side.size())
                clickFifthListener.onClickFifth(side.get(row));
        }
        return super.onTouchEvent(event);
    }

    /**
     * Stores the caller's lists by reference, so later changes to them show on the next draw.
     * Float.valueOf throws on a non-numeric volume, and that stops the update partway.
     */
    public void setData(List<String> bidPrices, List<String> bidVolumes, List<String> askPrices, List<String> askVolumes)
    {
        this.bidPrices = bidPrices;
        this.bidVolumes = bidVolumes;
        this.askPrices = askPrices;
        this.askVolumes = askVolumes;

        maxAmount = 0;

        float longestTextLength = 0;
        isClear = false;
        for (int i=0; i<bidVolumes.size(); i++)
        {
            float n = Float.valueOf(bidVolumes.get(i));

            // Zero means no value yet, so the first volume is always taken; after that only a
            // larger one replaces it.
            if (maxAmount == 0)
            {
                maxAmount = n;
            }
            else if (maxAmount < n)
            {
                maxAmount = n;
            }
        }

        // One maximum across both sides keeps the bid and ask bars on the same scale.
        for (int i=0; i<askVolumes.size(); i++)
        {
            float n = Float.valueOf(askVolumes.get(i));

            if (maxAmount == 0)
            {
                maxAmount = n;
            }
            else if (maxAmount < n)
            {
                maxAmount = n;
            }
        }

        for (int i=0; i<bidPrices.size(); i++)
        {
            // Only a strictly longer string replaces longestText, so on a tie the first one found
            // wins, bids before asks.
            if (longestTextLength == 0)
            {
                longestTextLength = bidPrices.get(i).length();
                longestText = bidPrices.get(i);
            }
            else if (longestTextLength < bidPrices.get(i).length())
            {
                longestTextLength = bidPrices.get(i).length();
                longestText = bidPrices.get(i);
            }
        }

        for (int i=0; i<askPrices.size(); i++)
        {
            if (longestTextLength == 0)
            {
                longestTextLength = askPrices.get(i).length();
                longestText = askPrices.get(i);
            }
            else if (longestTextLength < askPrices.get(i).length())
            {
                longestTextLength = askPrices.get(i).length();
                longestText = askPrices.get(i);
            }
        }


        // If the view has not been measured yet, rowHeight is 0 and the text size comes out 0;
        // onMeasure and the layout listener repeat this later.
        calculateScale();
    }
}
