/*
 * Draws a ring with one arc per weight over a circle of tick marks, with a fixed label in the
 * centre above the first weight shown as a signed percentage of totalValue. setWeights stores the
 * values and requests a redraw; setOffsetAngle only moves the start angle used by the next draw.
 * All geometry is computed in onDraw from the measured size, with angles starting at three o'clock
 * and running clockwise.
 */
package com.talrevex.capitalorder.object.order.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.talrevex.capitalorder.utils.DrawUtil;
import com.talrevex.capitalorder.utils.base.BaseRelativeLayout;

/**
 * 用繪圖繪製損益比對照圖
 */
public class PieChart extends BaseRelativeLayout {

    // 繪圖
    private float offsetAngle = 0f; /* 偏移角度 */
    /**
     * Ring thickness; also sets how far the tick marks reach either side of the ring.
     */
    private float strokeWidth = this.resizeUtil.scaleWidth(12); /* 圓弧線寬 */
    /**
     * Used as the number of ticks: the loop steps 360 / tickAngle degrees, so 24 gives a tick
     * every 15 degrees, and 0 turns ticks off.
     */
    private float tickAngle = 24f; /* 刻度數量 */
    /**
     * Denominator for both arc size and percentage: a weight w sweeps 360 * w / totalValue
     * degrees.
     */
    private float totalValue = 360.0f; /* 總數值 (轉換比例的部分用) */
    private float[] weights = {
            0f
    };

    /**
     * 預設建構
     */
    public PieChart(final Context context) {
        super(context);
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStrokeWidth(this.strokeWidth);
        p.setStyle(Paint.Style.STROKE);
        p.setTextSize(DrawUtil.sp2px(context, 18f));
        p.setTextAlign(Paint.Align.CENTER);
        p.setColor(Color.RED);

        Paint step = new Paint();
        step.setAntiAlias(true);
        step.setStrokeWidth(resizeUtil.scaleWidth(1));
        step.setStyle(Paint.Style.STROKE);
        step.setTextSize(DrawUtil.sp2px(context, 18f));
        step.setTextAlign(Paint.Align.CENTER);
        step.setColor(Color.WHITE);


        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(resizeUtil.scaleWidth(1));
        textPaint.setTextSize(DrawUtil.sp2px(context, 18f));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);

        // draw a circle
        float radius = ((this.measuredWidth > this.measuredHeight) ? this.measuredHeight : this.measuredWidth) - this.strokeWidth;
        radius /= 2; // 取一半
        float cX = this.measuredWidth / 2;
        float cY = this.measuredHeight / 2;

        if (this.tickAngle != 0f) {

            // The next angle is truncated to int at each step, so a count that does not divide
            // 360, such as 7, gives 51-degree steps and eight ticks, the last at 357.
            for (int i = 0; i < 360; i = (int) (i + (360f / tickAngle))) {
                float stepWidth = this.strokeWidth * 0.7f/ 2;
                float cx1 = (float) Math.cos(Math.toRadians(i));
                float cy1 = (float) Math.sin(Math.toRadians(i));
                float cx2 = (float) Math.cos(Math.toRadians(i));
                float cy2 = (float) Math.sin(Math.toRadians(i));

                // Each tick spans 0.35 stroke widths either side of the ring's centre line.
                canvas.drawLine(
                        cx1 * (radius - stepWidth) + cX,
                        cy1 * (radius - stepWidth) + cY,
                        cx2 * (radius + stepWidth) + cX,
                        cy2 * (radius + stepWidth) + cY,
                        step
                );
            }

        }


        if (this.weights != null) {
            float baseAngle = this.offsetAngle;

            // The colour comes from the sign of the first weight only and is used for every arc.
            if (this.weights[0] < 0) {
                p.setColor(Color.GREEN);
            } else {
                p.setColor(Color.RED);
            }

            for (int i = 0; i < this.weights.length; ++i) {
                // With totalValue 360, a weight of 90 sweeps 90 degrees; a zero weight gives 360
                // divided by infinity, a zero sweep, with no exception.
                float angle = 360f / (this.totalValue / this.weights[i]);

                canvas.drawArc(
                        new RectF(
                                cX - radius,
                                cY - radius,
                                cX + radius,
                                cY + radius
                        ),
                        (baseAngle), // 起始角度
                        (angle),
                        false,
                        p
                );
                // Arcs are chained, each starting where the last one ended, beginning at
                // offsetAngle.
                baseAngle += angle;
            }
        }

        canvas.drawText("損益比", (this.measuredWidth / 2), (this.measuredHeight / 2) - this.resizeUtil.scaleWidth(4), textPaint);

        // A first weight of 90 over 360 prints +25.00% in red; a zero weight prints +0.00% in
        // white.
        if (this.weights[0] * 100f / this.totalValue < 0f) {
            textPaint.setColor(Color.GREEN);
        } else if (this.weights[0] * 100f / this.totalValue > 0f){
            textPaint.setColor(Color.RED);
        } else {
            textPaint.setColor(Color.WHITE);
        }
        canvas.drawText(
                String.format(
                        "%+.2f",
                        this.weights[0] * 100f / this.totalValue
                ) + "%",
                (this.measuredWidth / 2),
                (this.measuredHeight / 2) + this.resizeUtil.scaleWidth(16),
                textPaint
        );
    }

    /**
     * 設定偏移角度
     */
    public void setOffsetAngle(float angle) {
        // No redraw is requested; the new angle shows on the next draw.
        this.offsetAngle = angle;
    }

    /**
     * 設定顯示比例
     */
    public void setWeights(float... weights) {
        this.weights = weights;
        // postInvalidate queues the redraw, so this may be called off the UI thread.
        this.postInvalidate();
    }
}
