/*
 * Builds a full-screen placeholder for when there is no data: a centered image with a white
 * message line stacked just above it. Sizes are scaled by a factor read from the given
 * SharedPreferences.
 */
package com.talrevex.chipquarterback.object.nullview;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.talrevex.chipquarterback.R;
import com.project.util.resolution.SetResolution;

public class LayoutNullView {

    public RelativeLayout createNullView(Context context, SharedPreferences spf){

        // INIT
        RelativeLayout rootLayout = new RelativeLayout(context);
        ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rootParams);

        RelativeLayout.LayoutParams params;

        SimpleDraweeView iconView = new SimpleDraweeView(context);
        // The icon side is 200 times the stored scale factor, so 1.5 gives 300 pixels; if the key
        // is missing, the default 0 makes the icon 0 by 0.
        params = new RelativeLayout.LayoutParams((int)(200*spf.getFloat(SetResolution.SCALE_KEY, 0)), (int)(200*spf.getFloat(SetResolution.SCALE_KEY, 0)));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The id must be set before the text's ABOVE rule reads it through getId below; otherwise
        // the rule would have no anchor.
        iconView.setId(R.id.null_view_logo);
        iconView.setImageResource(R.mipmap.ico_nodate);
        rootLayout.addView(iconView, params);

        TextView textView = new TextView(context);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, iconView.getId());
        // The top padding uses the same factor, so 1.5 gives 15.
        textView.setPadding(0, (int)(10 * spf.getFloat(SetResolution.SCALE_KEY, 0)), 0, 0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setTextColor(ContextCompat.getColor(context, R.color.white));
        textView.setGravity(Gravity.CENTER);
        textView.setText("查無相關資料");
        rootLayout.addView(textView, params);

        return rootLayout;
    }
}
