/*
 * Draws a horizontal two-part bar with optional percentage labels. The first segment runs from the
 * left edge to a width set by leftPercent, and the rest of the width is filled in a second colour.
 * onMeasure turns the drawing width into a pixels-per-percent scale, and drawGraph reads that
 * scale, so the view must be measured before it draws at a sensible size.
 */
package com.talrevex.capitalorder.object.percent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.talrevex.capitalorder.utils.DrawUtil;
import com.talrevex.capitalorder.utils.base.BaseGraph;

public class PercentView extends BaseGraph {

    /**
     * Fill paints created once in initPaints; drawGraph only reads them.
     */
    Paint leftPaint,rightPaint;
    /**
     * Pixels per percent point, set in onMeasure.
     */
    float scale;

    /**
     * When both values are zero, drawGraph draws nothing.
     */
    float rightPercent = 0,leftPercent = 00;
    boolean showLabels = false;

    public PercentView(Context context) {
        super(context);
        initPaints();
    }

    private void initPaints(){
        // The translucent background shows through wherever the bar is not drawn.
        setBackgroundColor(Color.parseColor("#A0404040"));

        leftPaint = new Paint();
        leftPaint.setAntiAlias(true);
        leftPaint.setDither(true);
        leftPaint.setStyle(Paint.Style.FILL);
        leftPaint.setColor(Color.parseColor("#FFE00E17"));

        rightPaint = new Paint();
        rightPaint.setAntiAlias(true);
        rightPaint.setDither(true);
        rightPaint.setStyle(Paint.Style.FILL);
        rightPaint.setColor(Color.GREEN);

    }

    public void setShowLabels(boolean vShow) {
        showLabels = vShow;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // For example, a drawWidth of 400 gives a scale of 4, so 25 percent maps to 100 pixels.
        scale = drawWidth/100.0f;
    }

    @Override
    public void updateZoom() {

    }

    @Override
    public void drawGraph(Canvas canvas) {
        // While the inherited showGrid flag is set, the bar is not drawn at all.
        if(showGrid) return;
        if(leftPercent == 0 && rightPercent == 0) return;

        // The boundary between the two segments, in pixels from the left edge.
        float xStop = scale * leftPercent;

        // The segment from 0 to xStop uses the green paint, and the rest up to drawWidth uses the
        // red paint.
        canvas.drawRect(0, 0, xStop, drawHeight, rightPaint);
        canvas.drawRect(xStop, 0, drawWidth, drawHeight, leftPaint);

        if(showLabels){
            // The widest expected label is measured so that its height, size[1], can centre the
            // baseline.
            int[] size = DrawUtil.measureText(context,"000.0%", textSize);
            textPaint.setTextSize(DrawUtil.scaleTextSize(context,textSize));

            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setFakeBoldText(true);
            textPaint.setColor(Color.BLACK);

            // vertically center the text inside the bar
            float textBase = drawHeight - (drawHeight - size[1]) / 2.0f;

            // A zero value gets no label, so an empty segment shows no "0.0%" text.
            if(leftPercent != 0){
                float textCenter =  xStop / 2.0f;
                canvas.drawText(String.format("%.1f",leftPercent)+"%", textCenter,textBase,textPaint);
            }

            // The right-hand label is drawn in white over the other segment.
            textPaint.setColor(Color.WHITE);

            if(rightPercent != 0){
                // This label is centred in the remaining width; for example, xStop 100 with
                // drawWidth 400 puts it at 250.
                float landWidth = (drawWidth - xStop);
                float textCenter =  landWidth / 2.0f + xStop;
                canvas.drawText(String.format("%.1f",rightPercent)+"%", textCenter,textBase,textPaint);
            }
        }
    }
}
