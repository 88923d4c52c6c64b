/*
 * Builds a vertical column of three round, bold, white-text tags on coloured circle backgrounds
 * inside the layout that BaseLinearLayout provides, and toggles each one with a flag. init creates
 * the tags in a fixed order, which setTagVisibility relies on when it picks children 0, 1 and 2.
 * Only a flag of 1 shows a tag.
 */
package com.talrevex.chipquarterback.object.chips;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.utils.base.BaseLinearLayout;

public class ChipTagView extends BaseLinearLayout{
    public ChipTagView(Context context) {
        super(context);
        init();
    }
    public ChipTagView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(createTag("外", R.drawable.bg_circle3_red_pink));
        layout.addView(createTag("投", R.drawable.bg_circle3_light_blue));
        layout.addView(createTag("主", R.drawable.bg_circle3_yellow));

        // View.GONE is not 1, so toVisibility turns each of these into INVISIBLE. The tags start
        // hidden but still take up their space.
        setTagVisibility(View.GONE, View.GONE, View.GONE);
    }

    private TextView createTag(String text, int resId){
        TextView textView = new TextView(context);
        // Each tag is 20 by 20 scaled units, with 3 units above and below and weight 1.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(resizer.scaleWidth(20), resizer.scaleWidth(20));
        params.setMargins(0, resizer.scaleWidth(3), 0, resizer.scaleWidth(3));
        params.weight = 1;
        textView.setBackgroundResource(resId);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setText(Html.fromHtml(text));
        textView.setLayoutParams(params);

        return textView;
    }

    /**
     * Indices follow the add order in init. Any exception, such as a missing child, is ignored and
     * leaves the remaining tags unchanged.
     */
    public void setTagVisibility(int visibility1, int visibility2, int visibility3){
        try{
            layout.getChildAt(0).setVisibility(toVisibility(visibility1));
            layout.getChildAt(1).setVisibility(toVisibility(visibility2));
            layout.getChildAt(2).setVisibility(toVisibility(visibility3));
        }catch (Exception e){}
    }

    /**
     * Only 1 gives VISIBLE. Any other value gives INVISIBLE, including View.VISIBLE itself, which
     * is 0.
     */
    public static int toVisibility(int bool){
        if(bool == 1) return View.VISIBLE;
        else return View.INVISIBLE;
    }
}
