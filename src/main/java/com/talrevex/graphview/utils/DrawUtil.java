package com.talrevex.graphview.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.text.DecimalFormat;

/**
 * Drawing helpers of the charts: dp to px, text measuring (text sizes are in dp), measure specs,
 * the price tick unit of the Taiwan market and the price formats that go with it.
 */
public class DrawUtil {
    private final Canvas canvas;
    /** Where the text drawn last ends. */
    public float lastX;
    public float endX;

    public DrawUtil(Context context, Canvas canvas) {
        this.canvas = canvas;
    }

    /** Draws text at (x, y) and keeps in lastX/endX where it ends, to chain texts on a line. */
    public DrawUtil drawText(String text, float x, float y, Paint paint) {
        canvas.drawText(text, x, y, paint);
        lastX = endX = x + paint.measureText(text);
        return this;
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static float toTextSizePx(Context context, int dp) {
        return dpToPx(context, dp);
    }

    public static int pxToSp(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /** Width and height in px of text drawn at textSize dp. */
    public static int[] measureText(Context context, String text, int textSize) {
        Paint paint = new Paint();
        paint.setTextSize(dpToPx(context, textSize));
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return new int[]{(int) paint.measureText(text), bounds.height()};
    }

    public static int[] measureTextSize(Context context, String text, int textSize) {
        return measureText(context, text, textSize);
    }

    public static int[] measureTextBounds(Context context, String text, int textSize) {
        return measureText(context, text, textSize);
    }

    public static int[] getTextBounds(Context context, String text, int textSize) {
        return measureText(context, text, textSize);
    }

    public static int measureWidth(int measureSpec) {
        return View.MeasureSpec.getSize(measureSpec);
    }

    public static int measureHeight(int measureSpec) {
        return View.MeasureSpec.getSize(measureSpec);
    }

    /** The price step of the Taiwan stock market at this price. */
    public static float getTickUnit(float price) {
        if (price < 10) return 0.01f;
        if (price < 50) return 0.05f;
        if (price < 100) return 0.1f;
        if (price < 500) return 0.5f;
        if (price < 1000) return 1f;
        return 5f;
    }

    public static float getPriceUnit(float price) {
        return getTickUnit(price);
    }

    /** Shows as many decimals as the tick unit at this price has. */
    public static DecimalFormat getFormat(float price) {
        return new DecimalFormat(price < 50 ? "0.00" : price < 500 ? "0.0" : "0");
    }

    public static DecimalFormat getPriceFormat(float price) {
        return getFormat(price);
    }

    /** value times 10^digits, rounded: prices become whole hundredths with digits 2. */
    public static int scaleToInt(float value, int digits) {
        return (int) Math.round(value * Math.pow(10, digits));
    }

    /** X where the line through (x1, y1) and (x2, y2) meets the height y. */
    public static float intersectX(float x1, float y1, float x2, float y2, float y) {
        return y2 == y1 ? x2 : x1 + (x2 - x1) * (y - y1) / (y2 - y1);
    }
}
