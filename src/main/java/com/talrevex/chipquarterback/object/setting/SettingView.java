/*
 * LinearLayout that hosts the settings list; both constructors pass it to a new InitSettingView,
 * which fills it.
 */
package com.talrevex.chipquarterback.object.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SettingView extends LinearLayout
{
    private InitSettingView controller;
    private SettingView view;

    public SettingView(Context context)
    {
        super(context);
        initView(context);
    }

    private void initView(Context context)
    {
        view = this;
        controller = new InitSettingView();
        controller.init(context, view);
    }

    public SettingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    /**
     * Forwards to the controller, which sends the push setting only if it has changed.
     */
    public void pushIfChanged()
    {
        controller.pushIfChanged();
    }

}
