package com.talrevex.capitalorder.object.tabbar;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A one-line text view that shrinks its text, down to the minimum size, until the text fits the
 * width; the size set with setTextSize is the largest.
 */
public class AutoResizeTextView extends AppCompatTextView {
    private float maxTextSize;
    private float minTextSize = 8;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    /** In pixels. */
    public void setMinTextSize(int minTextSize) {
        this.minTextSize = minTextSize;
        requestLayout();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fit(right - left);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (getWidth() > 0) fit(getWidth());
    }

    private void fit(int width) {
        int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (available <= 0 || maxTextSize <= 0) return;
        CharSequence text = getText();
        float size = maxTextSize;
        TextPaint paint = new TextPaint(getPaint()); // the view's own paint keeps the size its layout was made with
        paint.setTextSize(size);
        while (size > minTextSize && paint.measureText(text, 0, text.length()) > available) {
            size -= 1;
            paint.setTextSize(size);
        }
        if (size != super.getTextSize()) super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
