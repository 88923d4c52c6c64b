/*
 * Builds a plan selection screen in code: a header image followed by one tappable, centered label
 * for each entry in the xflash_item string array. Taps are dispatched by matching the label text,
 * so the two handled labels must equal the array strings exactly. The general member choice opens
 * ActivityXFlashWeb with login posting and sales type 0. The special offer choice opens
 * ActivityXFlashCode to collect a code first. All sizes pass through the inherited resizer.
 */
package com.talrevex.chipquarterback.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.object.title.TitleView;
import com.talrevex.chipquarterback.utils.base.BaseActivity;

public class ActivityXFlash extends BaseActivity {

    private LinearLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xflash);

        TitleView titleView = (TitleView) findViewById(R.id.xflash_title_view);
        titleView.setTitle("選擇方案");

        layout = (LinearLayout) findViewById(R.id.xflash_layout);
        // Horizontal padding of 35 scaled units insets every row added below from the screen
        // edges.
        layout.setPadding(resizer.scale(35), 0, resizer.scale(35), 0);

        // Header image
        SimpleDraweeView image = new SimpleDraweeView(context);
        // A 178 by 178 scaled square image with a 28-unit bottom margin separates the header from
        // the first option.
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(resizer.scale(178), resizer.scale(178));
        imageLayoutParams.setMargins(0, 0, 0, resizer.scale(28));
        image.setImageResource(R.mipmap.ico_page_men1);
        layout.addView(image, imageLayoutParams);

        // Item options
        String[] items = context.getResources().getStringArray(R.array.xflash_item);
        // Adds one label per array entry in array order; a label matching neither case in the
        // click handler does nothing when tapped.
        for (String item: items) {
            layout.addView(createItemView(item));
        }
    }

    /**
     * Each label spans the full width with 15 scaled units above it and 12 of vertical padding,
     * and all labels share one click listener that reads their text back.
     */
    private TextView createItemView(String title) {
        TextView textView = new TextView(context);
        LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.setMargins(0, resizer.scale(15), 0, 0);
        textView.setPadding(0, resizer.scale(12), 0, resizer.scale(12));
        textView.setBackgroundResource(R.drawable.bg_circle_alpha_blue);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(Color.WHITE);
        textView.setText(title);
        textView.setOnClickListener(itemClickListener);
        textView.setLayoutParams(labelLayoutParams);

        return textView;
    }

    // 選擇項目
    private DelayClickListener itemClickListener = new DelayClickListener(0) {

        @Override
        public void onDelayedClick(View view) {
            // Only labels from createItemView carry this listener, so the cast holds, and the
            // label text chooses the branch.
            TextView textView = (TextView) view;
            String title = textView.getText().toString();

            switch (title) {
                case "一般會員":
                    // Web頁面
                    Intent intent = new Intent(context, ActivityXFlashWeb.class);
                    // Passes the xflash URL, requests login posting and marks sales type 0; unlike
                    // the code path, no item_id is sent.
                    intent.putExtra("url_string", context.getString(R.string.xflash_url));
                    intent.putExtra("check_login", true);
                    intent.putExtra("sales_type", "0"); // 0:一般會員  1:特惠專區
                    context.startActivity(intent);
                    break;
                case "特惠專區":
                    // 特殊代碼頁面
                    Intent intent1 = new Intent(context, ActivityXFlashCode.class);
                    context.startActivity(intent1);
                    break;
            }
        }
    };
}
