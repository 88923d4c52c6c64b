/*
 * Static helpers that convert dp and sp to pixels and back through the display metrics, measure
 * text drawn at an sp size, read the size from a measure spec and load a resource image scaled to
 * a width. Nothing is kept between calls.
 */
package com.talrevex.capitalorder.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

/**
 * Unit conversions and measuring for the module's drawn views.
 */
public class DrawUtil {

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static float sp2px(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static int pxToSp(Context context, float px) {
        // Adding 0.5 before the cast rounds a positive result to the nearest sp: 31 px at scaled
        // density 2 is 15.5, and adding 0.5 gives 16.
        return (int) (px / context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /** A text size in sp as pixels. */
    public static float scaleTextSize(Context context, int textSize) {
        return sp2px(context, textSize);
    }

    /** Width and height in pixels of text drawn at textSize sp. */
    public static int[] measureText(Context context, String text, int textSize) {
        Paint paint = new Paint();
        paint.setTextSize(scaleTextSize(context, textSize));
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Width is the advance width rounded up. Height is the tight ink box of these particular
        // glyphs, so it changes with the letters, not just with the size.
        return new int[]{(int) Math.ceil(paint.measureText(text)), bounds.height()};
    }

    public static int measureWidth(int measureSpec) {
        // Only the size part is read; the mode (exact, at most or unspecified) is ignored.
        return View.MeasureSpec.getSize(measureSpec);
    }

    public static int measureHeight(int measureSpec) {
        return View.MeasureSpec.getSize(measureSpec);
    }

    /** The resource as a bitmap whose width is size pixels, height kept in proportion. */
    public static Bitmap getScaledBitmap(Context context, int resId, float size) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        int width = Math.max(1, (int) size);
        // A 200 x 100 image at size 50 gives 50 x 25. Each side is kept at least 1 px.
        int height = Math.max(1, (int) (size * bitmap.getHeight() / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
