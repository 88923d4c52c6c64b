package com.talrevex.capitalorder.utils.base;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the module's activities: the page id and name come from the "page_id" and "page_name"
 * extras (or the saved state).
 */
public class BaseActivity extends AppCompatActivity {
    protected String PAGE_ID, PAGE_NAME;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (extras != null) {
            PAGE_ID = extras.getString("page_id");
            PAGE_NAME = extras.getString("page_name");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("page_id", PAGE_ID);
        outState.putString("page_name", PAGE_NAME);
    }
}
