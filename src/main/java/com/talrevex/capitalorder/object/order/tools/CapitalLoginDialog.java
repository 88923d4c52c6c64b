/*
 * Turns the login layout into the dialog's content, restores any saved account and password from
 * preferences, and wires the two remember toggles and the login button. The toggles keep one rule:
 * a remembered password implies a remembered account. They record the user's choice in two flags.
 * The login click trims both inputs, then either shows an empty-input alert or passes them to
 * performLogin.
 */
package com.talrevex.capitalorder.object.order.tools;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.object.delayListener.DelayClickListener;
import com.talrevex.capitalorder.utils.AlertDialog;

/**
 * 登入的小窗
 */
public class CapitalLoginDialog extends CapitalLoginLayout {

    /**
     * Whether the account should be remembered; set from saved preferences in initDialog and after
     * that only by the toggle listeners.
     */
    protected boolean rememberAccount = false;
    protected boolean rememberPassword = false;

    /**
     * 預設建構
     */
    public CapitalLoginDialog(final Context context) {
        super(context);
        this.initDialog();
    }

    public void initDialog() {

        // Runs after the superclass constructor, so rootLayout, the inputs and the toggles already
        // exist; the layout fills the whole dialog window.
        this.dialog.setContentView(
                this.rootLayout,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );

        // 判斷是否需要記住密碼
        String userId = this.prefs.getString("capital_user_id", "");
        String userPw = this.prefs.getString("capital_user_pw", "");

        // A missing key reads back as empty, so only a non-empty saved value switches a toggle on;
        // this runs before the listeners below are registered, so restoring state does not pass
        // through them.
        if (!"".equals(userPw)) {
            this.rememberPassword = true;
            this.passwordInput.setText(userPw);
            this.rememberPasswordToggle.setToggleOn(false);
        }

        if (!"".equals(userId)) {
            this.rememberAccount = true;
            this.accountInput.setText(userId);
            this.rememberAccountToggle.setToggleOn(false);
        }

        // While the password is remembered, a tap on the account toggle is undone by forcing it
        // back on, and rememberAccount keeps its value.
        this.rememberAccountToggle.setOnToggleChanged(on -> {
            // 記住密碼時帳號一定要記住
            if (this.rememberPassword) {
                this.rememberAccountToggle.setToggleOn(false);
                return;
            }
            this.rememberAccount = on;

        });

        // The account toggle and both flags follow the password toggle, so switching it off also
        // stops remembering the account.
        this.rememberPasswordToggle.setOnToggleChanged(on -> {

            if (on) {
                this.rememberAccountToggle.setToggleOn(false);
            } else {
                this.rememberAccountToggle.setToggleOff(false);
            }
            this.rememberAccount = on;
            this.rememberPassword = on;
        });

        this.loginButton.setOnClickListener(new DelayClickListener(1500) {
            @Override
            public void onDelayClick(View v) {

                String accountStr = CapitalLoginDialog.this.accountInput.getText().toString().trim();
                String passwordStr = CapitalLoginDialog.this.passwordInput.getText().toString().trim();
                // Checks the trimmed values, so input of only spaces counts as empty; the alert's
                // one button just dismisses it.
                if ("".equals(accountStr) || "".equals(passwordStr)) {
                    new AlertDialog().showAlert(
                            CapitalLoginDialog.this.context,
                            CapitalLoginDialog.this.context.getString(R.string.alert_button_ok),
                            d -> d.dismiss(),
                            null,
                            null,
                            CapitalLoginDialog.this.context.getString(R.string.alert_login_empty)
                    );
                    return;
                }

                // 登入
                CapitalLoginDialog.this.performLogin(accountStr, passwordStr);
            }
        });
    }

    /**
     * 登入
     */
    public void performLogin(final String account, final String password) {
        throw new NullPointerException();
    }
}
