/*
 * Fills a rectangle from the origin to viewX, viewY with a single colour, as the background layer
 * in the GraphBase framework.
 */
package com.talrevex.graphview.fifth;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.talrevex.graphview.GraphBase;

public class BgHandler extends GraphBase {
    Paint bgPaint;

    public BgHandler(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint(){
        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    @Override
    public void setBackgroundColor(int color){
        bgPaint.setColor(color);
    }

    @Override
    public void trendDraw(Canvas canvas) {
        // Invalidations from the base class repaint this rectangle.
        canvas.drawRect(0,0, viewX,viewY,bgPaint);
    }

    @Override
    public void updateDate() {

    }
}
