/*
 * Title bar whose back icon closes the hosting Activity by default. The constructor builds the
 * layout before attaching that listener, so the setters can rely on both views existing.
 */
package com.talrevex.capitalorder.object.title;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class TitleView extends LayoutTitleView{

    public TitleView(Context context) {
        super(context);
        initView();
    }

    private void initView(){
        setupLayout();
        setDefaultBackListener();
    }

    /**
     * The cast means the Context passed to the constructor must be an Activity, or a click throws
     * ClassCastException.
     */
    private void setDefaultBackListener(){
        backImage.setOnClickListener((v) -> {
            ((Activity) context).finish();
        });
    }

    public void setBackBtnBackground(int resId) {
        if (backImage != null) {
            backImage.setImageResource(resId);
        }
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    /**
     * Replaces the default finish-on-click behaviour.
     */
    public void setbackListener(View.OnClickListener listener) {
        backImage.setOnClickListener(listener);
    }
}
