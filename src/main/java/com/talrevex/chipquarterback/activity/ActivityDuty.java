package com.talrevex.chipquarterback.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.object.title.TitleView;

/**
 * Text page (the disclaimer after a refused device login): a title, an optional header, the
 * content and an optional link that opens in ActivityWeb.
 */
public class ActivityDuty extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duty);

        final String title = getIntent().getStringExtra("Title_String");
        String header = getIntent().getStringExtra("Header_String");
        String content = getIntent().getStringExtra("Content_String");
        final String url = getIntent().getStringExtra("Url_String");

        TitleView titleView = (TitleView) findViewById(R.id.duty_title_view);
        titleView.setTitle(title == null ? "" : title);
        titleView.setbackListener(v -> finish());

        TextView headerText = (TextView) findViewById(R.id.duty_txt_header);
        headerText.setText(header);
        headerText.setVisibility(header == null || "".equals(header) ? View.GONE : View.VISIBLE);

        ((TextView) findViewById(R.id.duty_txt_content)).setText(content);

        TextView urlText = (TextView) findViewById(R.id.duty_txt_url);
        urlText.setText(url);
        urlText.setVisibility(url == null || "".equals(url) ? View.GONE : View.VISIBLE);
        urlText.setOnClickListener(v -> {
            Intent intent = new Intent(this, ActivityWeb.class);
            intent.putExtra("title_string", title);
            intent.putExtra("url_string", url);
            startActivity(intent);
        });
    }
}
