/*
 * Shrinks the text size one pixel at a time, starting from the largest size, until the whole text
 * fits the room of all allowed lines when measured as a single line; it stops at the minimum. A
 * size change, a text change or a setTextSize call each trigger a refit. The refit sets the size
 * through super, so the largest size stays as given.
 */
package com.project.object.textview;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size it was given down to a minimum, until the text
 * fits in its lines.
 */
public class AutoResizeTextView extends TextView {
    private float maxTextSize;
    private float minTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is the largest size, in pixels. Until this line runs, maxTextSize is 0, so any fit
        // attempted earlier returns at once.
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6, getResources().getDisplayMetrics());
    }

    public void setMinTextSize(int minTextSizePx) {
        minTextSize = minTextSizePx;
        requestLayout();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
        fitText(getWidth());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText(w);
    }

    private void fitText(int width) {
        // Room is the inner width times the line limit, counting unlimited lines as one. For
        // example, width 300 with 10 px padding on each side and 2 lines gives 280 x 2 = 560 px.
        int room = (width - getCompoundPaddingLeft() - getCompoundPaddingRight()) * Math.max(1, getMaxLines() == Integer.MAX_VALUE ? 1 : getMaxLines());
        if (room <= 0 || maxTextSize <= 0) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        while (size > minTextSize && paint.measureText(getText().toString()) > room) {
            size -= 1;
            paint.setTextSize(size);
        }
        // The loop steps by whole pixels and can pass below the minimum, for example from 7 to 6
        // against a minimum of 6.5, so the result is clamped.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minTextSize));
    }
}
