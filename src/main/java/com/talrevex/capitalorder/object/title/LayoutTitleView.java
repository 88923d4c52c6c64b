/*
 * Builds a title bar in code: a square back icon on the left and a bold white single-line title
 * centred in the bar. Every size is a dp-like count multiplied by the density float read from the
 * inherited prefs, so density 3 turns 35 into 105 px. setupLayout must run before the backImage or
 * titleText fields are used, because only it creates those views. If the density preference is
 * absent the getFloat default of 0 makes these sizes 0 px.
 */
package com.talrevex.capitalorder.object.title;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.utils.SetResolution;
import com.talrevex.capitalorder.utils.base.BaseRelativeLayout;

public class LayoutTitleView extends BaseRelativeLayout {

    /**
     * Created by addBackImage; stays null until setupLayout runs.
     */
    ImageView backImage;
    TextView titleText;

    public LayoutTitleView(Context context) {
        super(context);
    }

    /**
     * The icon box is 35 by 35 units with 5 units of padding on every side, leaving a 25-unit
     * image area. It is added directly to this layout and centred vertically, so it sits at the
     * left edge.
     */
    private void addBackImage(){
        backImage = new ImageView(context);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                (int)(35 * prefs.getFloat(SetResolution.DENSITY,0)),
                (int)(35 * prefs.getFloat(SetResolution.DENSITY,0))
        );
        backImage.setPadding(
                (int)(5 * prefs.getFloat(SetResolution.DENSITY,0)),
                (int)(5 * prefs.getFloat(SetResolution.DENSITY,0)),
                (int)(5 * prefs.getFloat(SetResolution.DENSITY,0)),
                (int)(5 * prefs.getFloat(SetResolution.DENSITY,0))
        );
        param.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(backImage, param);
        backImage.setImageResource(R.mipmap.ico_head_back);
    }

    /**
     * The title sits in a horizontal LinearLayout added to rootLayout and centred in it, so the
     * text stays centred whatever the back icon's width. The wrapper is 45 units tall.
     */
    private void addTitleView(){

        LinearLayout linearLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                (int)(45 * prefs.getFloat(SetResolution.DENSITY,0))
        );
        pp.addRule(RelativeLayout.CENTER_IN_PARENT);

        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);

        rootLayout.addView(linearLayout, pp);

        titleText = new TextView(context);
        LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                (int)(45 * prefs.getFloat(SetResolution.DENSITY,0))
        );
        // Keeps 60 units clear on each side so a long title cannot run under the back icon. For
        // example, width 1080 and density 3 give 1080 - 180 * 2 = 720 px; text beyond that is cut
        // with an ellipsis on one line.
        titleText.setMaxWidth((int)(prefs.getFloat(SetResolution.SCREEN_WIDTH,0) - (60 * prefs.getFloat(SetResolution.DENSITY,0)) * 2));
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setSingleLine(true);

        linearLayout.addView(titleText, titleParam);

        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP,23);
        titleText.setTextColor(Color.WHITE);
        titleText.setGravity(Gravity.CENTER);
        titleText.getPaint().setFakeBoldText(true);

        titleText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    public void setupLayout() {
        this.setBackgroundResource(R.color.title_bg);
        addBackImage();
        addTitleView();
    }
}
