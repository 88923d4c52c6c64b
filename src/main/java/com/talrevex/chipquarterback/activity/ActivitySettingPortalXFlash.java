/*
 * Shows a plan-selection page: a titled layout with a square icon, then one tappable text row for
 * each entry of the setting_portal_xflash_item string array. Tapping a row opens ActivityXFlashWeb
 * with the xflash URL and check_login set to true. The row's text picks sales_type: "一般會員" sends
 * "0", "課程專區" sends "2", and any other label does nothing.
 */
package com.talrevex.chipquarterback.activity;

import android.content.Intent;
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

public class ActivitySettingPortalXFlash extends BaseActivity {

    private LinearLayout xflashLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_xflash);

        TitleView titleView = (TitleView)findViewById(R.id.xflash_title_view);
        titleView.setTitle("選擇方案");

        xflashLayout = (LinearLayout)findViewById(R.id.xflash_layout);
        // Measured through the inherited resizer, like the icon size and the row margins and
        // paddings on this page.
        xflashLayout.setPadding(resizer.resize(35), 0, resizer.resize(35), 0);

        SimpleDraweeView simpleDraweeView = new SimpleDraweeView(context);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(resizer.resize(178),
                resizer.resize(178));//定義元件位置與大小

        layoutParams.setMargins(0, 0, 0, resizer.resize(28));
        simpleDraweeView.setImageResource(R.mipmap.ico_page_men1);//引入圖片
        xflashLayout.addView(simpleDraweeView,layoutParams);//設置圖片高寬

        String[] data = context.getResources().getStringArray(R.array.setting_portal_xflash_item);

        // Rows appear in array order; each label's text is also the key itemClickListener switches
        // on, so the array entries and the switch cases must stay identical.
        for(String item : data) {
            TextView memberItem = createItemView(item);
            xflashLayout.addView(memberItem);
        }
    }

    /**
     * Builds one full-width row with a 15-unit top margin and a centred white label; every row
     * shares the single itemClickListener.
     */
    private TextView createItemView(String label) {

        TextView item = new TextView(context);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


        params.setMargins(0, resizer.resize(15), 0, 0);

        item.setPadding(0, resizer.resize(12), 0, resizer.resize(12));
        item.setBackgroundResource(R.drawable.bg_circle_alpha_blue);

        item.setGravity(Gravity.CENTER);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        item.setTextColor(0xffffffff);
        item.setText(label);
        item.setOnClickListener(itemClickListener);

        item.setLayoutParams(params);


        return item;
    }

    /**
     * The field initialiser runs when the activity instance is created, so the listener already
     * exists when onCreate builds the rows.
     */
    private DelayClickListener itemClickListener = new DelayClickListener(0) {
        @Override
        public void onDelayedClick(View v) {
            TextView tv = (TextView) v;
            Intent intent;

            switch (tv.getText().toString()) {
                case "一般會員":
                    intent = new Intent(context, ActivityXFlashWeb.class);
                    intent.putExtra("url_string",context.getString(R.string.xflash_url));
                    intent.putExtra("check_login",true);
                    intent.putExtra("sales_type","0");
                    context.startActivity(intent);
                    break;

                case "課程專區":
                    intent = new Intent(context, ActivityXFlashWeb.class);
                    intent.putExtra("url_string",context.getString(R.string.xflash_url));
                    intent.putExtra("check_login",true);
                    intent.putExtra("sales_type","2");
                    context.startActivity(intent);
                    break;

            }

        }
    };
}
