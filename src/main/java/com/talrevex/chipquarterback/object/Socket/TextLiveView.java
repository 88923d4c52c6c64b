/*
 * A text view that colours numeric text by its sign before showing it.
 */
package com.talrevex.chipquarterback.object.Socket;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.utils.kf.AppUtil;

public class TextLiveView extends AppCompatTextView {
    private Context context;
    private Handler handler = new Handler();

    public TextLiveView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Non-numeric text is shown without touching the colour. Numeric text turns red above zero,
     * line_green below and white at exactly zero, so "1.5" is red, "-0.3" green and "0.00" white;
     * the colour stays until a later numeric text changes it.
     */
    public void setNumText(String text) {

        if ((text.toString() != null) & (text.toString() != "")) {

            if (!AppUtil.isFloat(text)) {
                super.setText(text);
                return;
            }

            try {
                float fNum = Float.valueOf(text);
                if (fNum > 0.0f) {
                    this.setTextColor(ContextCompat.getColor(context, R.color.red)); /* red */
                } else {
                    this.setTextColor(ContextCompat.getColor(context, R.color.line_green)); /* green */
                }
                if (fNum == 0.0f) {
                    this.setTextColor(Color.WHITE);
                }
            } catch (Exception e) {
                super.setText("N/A");
            }
        }

        super.setText(text);
    }

}
