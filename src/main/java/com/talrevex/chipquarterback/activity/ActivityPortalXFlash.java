/*
 * Shows a plan-selection screen with a title, a header image and one tappable text item per entry
 * of the portal_xflash_item string array, all sized through resizer. A single click listener picks
 * what to open from the tapped item's text, so labels in the array must match its cases.
 */
package com.talrevex.chipquarterback.activity;

import android.app.Activity;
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

public class ActivityPortalXFlash extends BaseActivity {
	private LinearLayout itemLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_xflash);

		TitleView titleView = (TitleView) findViewById(R.id.xflash_title_view);
		titleView.setTitle("選擇方案");

		itemLayout = (LinearLayout) findViewById(R.id.xflash_layout);
		itemLayout.setPadding(resizer.resize(35), 0, resizer.resize(35), 0);

		SimpleDraweeView headView = new SimpleDraweeView(context);
		LinearLayout.LayoutParams headParams =
				new LinearLayout.LayoutParams(
						resizer.resize(178),
						resizer.resize(178));
		headParams.setMargins(0, 0, 0, resizer.resize(28));
		headView.setImageResource(R.mipmap.ico_page_men1);
		itemLayout.addView(headView, headParams);

		String[] itemArraySet = context.getResources().getStringArray(R.array.portal_xflash_item);
		// Items follow the header image in array order.
		for (String itemName : itemArraySet) {
			itemLayout.addView(createItemView(itemName));
		}
	}

	private TextView createItemView(String title) {
		TextView itemView = new TextView(context);
		LinearLayout.LayoutParams itemParams =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		// Each item has a top margin of 15 and vertical padding of 12, both passed through
		// resizer.
		itemParams.setMargins(0, resizer.resize(15), 0, 0);
		itemView.setPadding(0, resizer.resize(12), 0, resizer.resize(12));
		itemView.setBackgroundResource(R.drawable.bg_circle_alpha_blue);
		itemView.setGravity(Gravity.CENTER);
		itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		itemView.setTextColor(Color.WHITE);
		itemView.setText(title);
		itemView.setOnClickListener(itemClickListener);
		itemView.setLayoutParams(itemParams);
		return itemView;
	}

	/**
	 * Built with a delay of 0 and matched on the tapped view's text: "APP購買" opens ActivityXFlash
	 * and finishes this screen, "課程專區" opens ActivityXFlashWeb with the course url, check_login
	 * true and sales_type "2" and keeps this screen open; any other text does nothing.
	 */
	private DelayClickListener itemClickListener = new DelayClickListener(0) {
		@Override
		public void onDelayedClick(View v) {
			switch (((TextView) v).getText().toString()) {
				case "APP購買":
					Intent intent = new Intent(context, ActivityXFlash.class);
					context.startActivity(intent);
					((Activity) context).finish();
					break;
				case "課程專區":
					Intent webIntent = new Intent(context, ActivityXFlashWeb.class);
					webIntent.putExtra("url_string", context.getString(R.string.xflash_url));
					webIntent.putExtra("check_login", true);
					webIntent.putExtra("sales_type", "2");
					context.startActivity(webIntent);
					break;
			}
		}
	};
}
