// Stand-in for the toggle switch library com.zcw.togglebutton, which can't be had here (details in the class comment).
package com.zcw.togglebutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the toggle switch library com.zcw.togglebutton (not served by any registry): a
 * working on/off switch. A tap flips it and tells the listener; setToggleOn / setToggleOff set it
 * on or off without telling the listener.
 */
public class ToggleButton extends View {

    public interface OnToggleChanged {
        void onToggle(boolean on);
    }

    private boolean toggleOn;
    private OnToggleChanged listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public ToggleButton(Context context) {
        this(context, null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            toggleOn = !toggleOn;
            invalidate();
            if (listener != null) listener.onToggle(toggleOn);
        });
    }

    public void setOnToggleChanged(OnToggleChanged listener) {
        this.listener = listener;
    }

    public void setToggleOn(boolean animate) {
        toggleOn = true;
        invalidate();
    }

    public void setToggleOff(boolean animate) {
        toggleOn = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight(), w = getWidth(), r = h / 2;
        track.set(0, 0, w, h);
        paint.setColor(toggleOn ? Color.rgb(76, 217, 100) : Color.rgb(200, 200, 200));
        canvas.drawRoundRect(track, r, r, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(toggleOn ? w - r : r, r, r - 2, paint);
    }
}
