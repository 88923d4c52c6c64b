/*
 * Draws a horizontal two-colour bar that splits the view width between a sell share on the left
 * and a buy share on the right, with optional centred percentage labels. Callers supply data in
 * one of two ways: summed volume lists through setDataLists, or two raw amounts through setRatios.
 * Both store the percentages, clear isClear and request a redraw from any thread. onMeasure
 * derives the pixels-per-percent scale that trendDraw multiplies by. The view size, clear flag,
 * text size and label paint come from GraphBase.
 */
package com.talrevex.graphview.percent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.Nullable;

import com.talrevex.graphview.GraphBase;
import com.talrevex.graphview.utils.DrawUtil;

import java.util.List;

/**
 * 內外盤比圖
 */

public class PercentView extends GraphBase {
    Paint buyPaint, sellPaint;
    /**
     * Percentages run from 0 to 100; pixelsPerPercent stays 0 until the first measure pass.
     */
    float buyPercent = 0, sellPercent = 0, pixelsPerPercent;
    boolean showText = false;
    public PercentView(Context context) {
        super(context);
        initPaints();
    }

    public PercentView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public void setShowText(boolean isShow){
        showText = isShow;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Maps a percentage to an x offset: a 300 px wide view gives 3 px per percent, so a 40%
        // sell share ends at x = 120.
        pixelsPerPercent = viewX / 100f;
    }

    @Override
    public void updateDate() {

    }

    @Override
    public void trendDraw(Canvas canvas) {
        if (isClear)
            return;

        // When both shares are zero, for example after setRatios(0, 0, ...), nothing is drawn and
        // only the background shows.
        if (sellPercent == 0 && buyPercent == 0)
            return;
        float sellRight = sellPercent * pixelsPerPercent;
        canvas.drawRect(0, 0, sellRight, viewY, sellPaint);
        // The buy rectangle runs from the sell edge to the full width rather than being sized from
        // buyPercent, so truncated shares such as 66 and 33 still leave no gap.
        canvas.drawRect(sellRight, 0, viewX, viewY, buyPaint);

        if (showText) {
            int[]     dyArray    = DrawUtil.measureTextBounds(mContext, "000.0%", textSize);
            paintFocusText.setTextSize(DrawUtil.toTextSizePx(mContext, textSize));
            paintFocusText.setTextAlign(Paint.Align.CENTER);
            paintFocusText.setFakeBoldText(true);
            paintFocusText.setColor(Color.BLACK);
            // Centres the labels vertically using the second value measured for the widest sample
            // label: with viewY = 40 and a value of 20, the baseline is 40 - 10 = 30.
            float textY  = viewY - ((viewY - dyArray[1]) / 2f);
            if (sellPercent != 0)
                canvas.drawText(String.format("%.1f", sellPercent) + "%", sellRight / 2, textY, paintFocusText);
            // The colour is switched between the two labels because each drawText uses the paint's
            // colour at the time of the call.
            paintFocusText.setColor(Color.WHITE);
            if (buyPercent != 0)
                canvas.drawText(String.format("%.1f", buyPercent) + "%", (viewX - sellRight) / 2 + sellRight, textY, paintFocusText);
        }
    }

    private void initPaints() {
        setBackgroundColor(Color.parseColor("#A0404040"));
        buyPaint = new Paint();
        buyPaint.setAntiAlias(true);
        buyPaint.setDither(true);
        buyPaint.setStyle(Paint.Style.FILL);
        buyPaint.setColor(Color.parseColor("#FFE00E17"));

        sellPaint = new Paint();
        sellPaint.setAntiAlias(true);
        sellPaint.setDither(true);
        sellPaint.setStyle(Paint.Style.FILL);
        sellPaint.setColor(Color.GREEN);

    }

    /**
     * Each volume string is parsed with Float.valueOf, so a non-numeric entry throws
     * NumberFormatException out of this method before any percentage is stored.
     */
    public void setDataLists(List<String> priceLists1, List<String> volumeList1, List<String> priceLists2, List<String> volumeList2) {
        isClear = false;
        //打1量
        float buy = 0;
        for (int i = 0; i < volumeList1.size(); i++) {
            buy += Float.valueOf(volumeList1.get(i));
        }

        //打2量
        float sell = 0;
        for (int i = 0; i < volumeList2.size(); i++) {
            sell += Float.valueOf(volumeList2.get(i));
        }

        float sum = buy + sell;
        //計算打1、打2%
        this.buyPercent = (int) (buy / sum * 100);
        this.sellPercent = (int) (sell / sum * 100);

        postInvalidate();
    }

    public void setBuySell(float buy, float sell, int total) {
        setRatios(buy, sell, total);
    }

    /**
     * Unlike setDataLists, the shares keep their fractions, and a zero total yields 0 for both,
     * which trendDraw treats as nothing to draw; buy 3 and sell 1 give 75 and 25.
     */
    public void setRatios(float buy, float sell, int reference) {
        isClear = false;
        //計算打1、打2%
        this.buyPercent = (buy + sell) == 0 ? 0 : buy / (buy + sell) * 100;
        this.sellPercent = (buy + sell) == 0 ? 0 : sell / (buy + sell) * 100;


        Log.d("KF", "內外盤比 : sell = " + sellPercent + " , buy = " + buyPercent);

        postInvalidate();
    }
}
