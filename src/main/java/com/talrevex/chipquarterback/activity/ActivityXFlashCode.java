/*
 * Collects a special offer code before opening the purchase web page. onCreate makes the root
 * layout focusable and wires the send button. It then builds a header image, an HTML-styled prompt
 * and the code field in code. On send, an empty code shows an error alert. Otherwise
 * ActivityXFlashWeb starts with the code as item_id, login posting and sales type 1, and this
 * screen finishes.
 */
package com.talrevex.chipquarterback.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.object.title.TitleView;
import com.talrevex.chipquarterback.utils.base.BaseActivity;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.capitalorder.utils.H5;
import com.project.util.AlertDialog;

public class ActivityXFlashCode extends BaseActivity {

    private LinearLayout layout;
    private TextView sendButton;
    private EditText codeEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xflash_code);

        TitleView titleView = (TitleView) findViewById(R.id.xflashcode_title_view);
        titleView.setTitle("輸入代碼");

        layout = (LinearLayout) findViewById(R.id.xflashcode_layout);
        // Lets the container hold focus, giving the screen a place for initial focus other than
        // the code field.
        layout.setFocusableInTouchMode(true);
        layout.setFocusable(true);

        sendButton = (TextView) findViewById(R.id.xflashcode_btn_send);
        sendButton.setOnClickListener(sendClickListener);

        // initViews appends to layout, so it must run after layout is assigned; the send button
        // comes from the XML layout instead.
        initViews();
    }

    private void initViews() {

        // Header image
        SimpleDraweeView image = new SimpleDraweeView(context);
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(resizer.scale(50), resizer.scale(50));
        image.setImageResource(R.mipmap.ico_page_pen);
        layout.addView(image, imageLayoutParams);

        // TextView
        TextView textView = new TextView(context);
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setPadding(0, resizer.scale(27), 0, resizer.scale(48));
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);

        // A bold prompt ending in a line break, followed by a smaller hint that sends users
        // without a code back to the general member option; Html.fromHtml renders the tags.
        String mainText = H5.wrapBold("請輸入專區代碼<BR>");
        String subText = H5.wrapSmall("若無特惠代碼，請返回選擇「一般會員」購買", 2);
        textView.setText(Html.fromHtml(mainText + subText));

        layout.addView(textView, textLayoutParams);

        // Code EditText
        codeEditText = new EditText(context);
        LinearLayout.LayoutParams editTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The field spans the width minus 35 scaled units on each side, with 10 units of padding
        // inside.
        editTextLayoutParams.setMargins(resizer.scale(35), 0, resizer.scale(35), 0);
        codeEditText.setPadding(resizer.scale(10), resizer.scale(10), resizer.scale(10), resizer.scale(10));
        codeEditText.setBackgroundResource(R.drawable.bg_button_white3);
        codeEditText.setFocusable(false);
        codeEditText.setFocusableInTouchMode(true);
        codeEditText.setHint("輸入代碼");
        codeEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        codeEditText.setHintTextColor(Color.GRAY);
        codeEditText.setTextColor(Color.BLACK);
        layout.addView(codeEditText, editTextLayoutParams);
    }

    // 送出
    private DelayClickListener sendClickListener = new DelayClickListener(1500) {

        @Override
        public void onDelayedClick(View view) {

            String code = codeEditText.getText().toString();

            // An empty code shows an alert with no click handler and keeps this screen open for
            // another try.
            if (AppUtil.isEmpty(code)) {
                new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok),
                        null, null, null, "請輸入代碼");
            } else {
                // Web頁面
                Intent intent = new Intent(context, ActivityXFlashWeb.class);
                intent.putExtra("url_string", context.getString(R.string.xflash_url));
                intent.putExtra("item_id", codeEditText.getText().toString());
                intent.putExtra("check_login", true);
                intent.putExtra("sales_type", "1"); // 0:一般會員  1:特惠專區
                context.startActivity(intent);

                // Finishing here means that backing out of the web page returns to the plan list,
                // not to this form.
                finish();
            }
        }
    };
}
