package com.talrevex.capitalorder.utils.base;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.talrevex.capitalorder.utils.ResizeUtil;

/**
 * Dialog base of the module's dialogs built in code. dialog is the dialog itself; context (also
 * named hostContext) is the context it was made with, prefs (also loginPreferences) the module's
 * preferences.
 */
public class BaseDialog extends Dialog {
    public Context context;
    protected Context hostContext;
    protected ResizeUtil resizeUtil;
    protected SharedPreferences prefs, loginPreferences;
    protected Dialog dialog;

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = this.hostContext = context;
        resizeUtil = new ResizeUtil(context);
        prefs = loginPreferences = resizeUtil.getPrefs();
        dialog = this;
    }
}
