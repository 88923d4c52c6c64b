/*
 * Hosts the login view in mode 2 and lets it see activity results first, passing those it does not
 * handle to the superclass. On destroy it calls the view's buildLoginButtons after the superclass
 * teardown.
 */
package com.talrevex.chipquarterback.activity;

import android.content.Intent;
import android.os.Bundle;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.object.login.LoginView;
import com.talrevex.chipquarterback.utils.base.BaseFragmentActivity;

public class ActivityMain extends BaseFragmentActivity {

    private LoginView loginView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A true return means the login view consumed the result, so super is skipped.
        if (!loginView.handleActivityResult(requestCode, resultCode, intent)) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.talrevex.chipquarterback.R.layout.activity_login);
        loginView = (LoginView) findViewById(com.talrevex.chipquarterback.R.id.login_view);
        loginView.setLoginMode(2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        loginView.buildLoginButtons();
    }
}
