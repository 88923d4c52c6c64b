/*
 * Builds a fixed splash layout inside the inherited layout: a background image, a version label
 * and two logo images stacked at the bottom centre. Both constructors run initView after the
 * superclass constructor. The protected login flag, login type and handler are left for subclasses
 * to drive navigation.
 */
package com.talrevex.chipquarterback.object.loading;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.utils.base.BaseRelativeLayout;
import com.talrevex.chipquarterback.utils.kf.AppUtil;

public class LayoutHolder extends BaseRelativeLayout {
    protected boolean memberLoggedIn = false;
    protected int loginType = 0;
    /**
     * Created on the constructing thread, so posted callbacks run on that thread's looper.
     */
    protected Handler handler = new Handler();

    public LayoutHolder(Context context) {
        super(context);
        initView();
    }

    public LayoutHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Logo sizes and the 40-unit bottom margin are passed through resizer.scale rather than used
     * as raw pixels. The two images stack vertically, main logo above the smaller one.
     */
    void addLogoViews() {
        final LinearLayout logoContainer = new LinearLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, resizer.scale(40));
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        logoContainer.setOrientation(LinearLayout.VERTICAL);

        ImageView logo = new ImageView(context);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(resizer.scale(240), resizer.scale(130));
        logo.setImageResource(R.mipmap.ico_login_text);

        ImageView logo2 = new ImageView(context);
        LinearLayout.LayoutParams subLogoParam = new LinearLayout.LayoutParams(resizer.scale(240), resizer.scale(30));
        logo2.setImageResource(R.mipmap.ico_login_text2);

        layout.addView(logoContainer, layoutParams);
        logoContainer.addView(logo, logoParams);
        logoContainer.addView(logo2, subLogoParam);
    }

    /**
     * Sets the background first, then adds the version label, then the logo stack.
     */
    void initView() {
        layout.setBackgroundResource(R.mipmap.bg_ind);
        layout.addView(AppUtil.createVersionLabel(context));
        addLogoViews();
    }
}
