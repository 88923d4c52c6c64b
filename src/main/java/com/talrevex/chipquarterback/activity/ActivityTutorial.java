/*
 * Lists tutorial topics and opens the chosen one in ActivityWeb. Three parallel arrays keyed by
 * row position drive it: titles gives the row text and web title, and urls, loaded from a
 * string-array resource, gives the address. tutorialActions gives the event sent through
 * FridgeUtil. Each row's layout carries its position as a tag, and the shared click listener reads
 * it back to index all three arrays, so they must keep the same length and order. Back finishes
 * the activity while the list is visible; otherwise it hides and empties contentLayout and shows
 * the list again.
 */
package com.talrevex.chipquarterback.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.object.title.TitleView;
import com.talrevex.chipquarterback.utils.FridgeUtil;
import com.talrevex.chipquarterback.utils.base.BaseActivity;
import com.talrevex.chipquarterback.utils.base.BaseLinearLayoutManager;
import com.talrevex.capitalorder.utils.H5;
import com.project.util.Utils;
import com.project.util.resolution.SetResolution;
import com.zcw.togglebutton.ToggleButton;

public class ActivityTutorial extends BaseActivity {
	private RecyclerView recyclerView;
	private RecyclerView.Adapter adapter;
	private String[] titles = {
			"外、投、主圖示說明",
			"籌碼分數說明",
			"五檔說明",
			"燈泡說明",
			"音量圖說明",
			"球線說明",
			"達陣區-共振突破說明",
			"達陣區-高檔/低檔起跑說明",
			"籌碼泡泡說明"
	};
	private String[] urls;
	/**
	 * Each entry is four comma-separated fields passed in order to FridgeUtil.sendEvent. The
	 * second field may be empty, and the last one is empty in every entry.
	 */
	private String[] tutorialActions = {
			"click,settingUseIcon,使用說明>外、投、主圖示說明,",
			"click,settingUseScore,使用說明>籌碼分數說明,",
			"click,settingUseFive,使用說明>五檔說明,",
			"click,settingUsebulb,使用說明>燈泡說明,",
			"click,,使用說明>音量圖說明,",
			"click,,使用說明>球線說明,",
			"click,,使用說明>達陣區-共振突破說明,",
			"click,,使用說明>達陣區-高檔/低檔起跑說明,",
			"click,,籌碼泡泡說明,"
	};
	private DelayClickListener itemClickListener = new DelayClickListener(1500) {
		@Override
		public void onDelayedClick(View view) {
			try {
				// The tag is the Integer set in onBindViewHolder, read back through its string
				// form.
				int index = Integer.valueOf(view.getTag().toString());
				Intent webintent = new Intent(context, ActivityWeb.class);
				webintent.putExtra("title_string", titles[index]);
				webintent.putExtra("url_string", urls[index]);
				context.startActivity(webintent);
				// The -1 limit keeps trailing empty fields, so "click,,X," splits to ["click", "",
				// "X", ""], four items. Without it the trailing field is dropped and actions[3]
				// throws, which is caught below after the web page has already been started.
				String[] actions = tutorialActions[index].split(",", -1);
				new FridgeUtil(context).sendEvent(actions[0], actions[1], actions[2], actions[3]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private TitleView titleView;
	private RelativeLayout contentLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		context = this;
		// Loaded here because ViewHolder sizes the toggle from the scale ratio stored in this
		// preference file.
		preferences = context.getSharedPreferences(SetResolution.PREF_NAME, Context.MODE_PRIVATE);
		urls = context.getResources().getStringArray(R.array.tutorial_url_array);
		titleView = (TitleView) findViewById(R.id.tutorial_title_view);
		recyclerView = (RecyclerView) findViewById(R.id.tutorial_recycler_view);
		titleView.setTitle("使用說明");
		// The listener reads contentLayout, which is assigned a few lines later. That works
		// because the listener runs only on a click, after onCreate has finished.
		titleView.setbackListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (recyclerView.getVisibility() == View.VISIBLE) finish();
				else {
					recyclerView.setVisibility(View.VISIBLE);
					contentLayout.setVisibility(View.GONE);
					contentLayout.removeAllViews();
				}
			}
		});
		recyclerView.setLayoutManager(new BaseLinearLayoutManager(context));
		contentLayout = (RelativeLayout) findViewById(R.id.tutorial_content_layout);
		// Starts hidden so the list is what shows first.
		contentLayout.setVisibility(View.GONE);
		adapter = new AdapterTutorial();
		recyclerView.setAdapter(adapter);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (recyclerView.getVisibility() == View.VISIBLE) finish();
			else {
				recyclerView.setVisibility(View.VISIBLE);
				contentLayout.setVisibility(View.GONE);
				contentLayout.removeAllViews();
			}
		}
		// Returns false whether or not the back key was handled here.
		return false;
	}

	private class AdapterTutorial extends RecyclerView.Adapter {
		@Override
		public int getItemCount() {
			return titles.length;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Reuses the settings row layout; the holder hides the toggle and version parts that
			// this screen doesn't use.
			return new ViewHolder(View.inflate(context, R.layout.adapter_setting_item, null));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			ViewHolder tempHolder = (ViewHolder) holder;
			String s = titles[position];
			StringBuilder sb = new StringBuilder();
			// Builds an HTML prefix of a coloured, bold bullet and one space. Html.fromHtml
			// renders it together with the title.
			sb.append(H5.colorText("#71F4FF", H5.wrapBold(H5.getBullet() + H5.getSpaces(1))));
			tempHolder.itemLayout.setTag(position);
			tempHolder.titleText.setText(Html.fromHtml(sb.toString() + s));
		}

		private class ViewHolder extends RecyclerView.ViewHolder {
			TextView titleText;
			ImageView iconView;
			ToggleButton toggleButton;
			TextView versionText;
			LinearLayout itemLayout;

			public ViewHolder(View itemView) {
				super(itemView);
				itemLayout = (LinearLayout) itemView;
				titleText = (TextView) itemLayout.findViewById(R.id.adapter_setting_text);
				iconView = (ImageView) itemLayout.findViewById(R.id.adapter_setting_icon);
				toggleButton = (ToggleButton) itemLayout.findViewById(R.id.adapter_setting_toggle);
				versionText = (TextView) itemLayout.findViewById(R.id.adapter_setting_version);
				iconView.getLayoutParams().width = Utils.dpToPx(20.0F, context);
				iconView.getLayoutParams().height = Utils.dpToPx(20.0F, context);
				// The toggle size scales the stored ratio by 24 and 40. With no stored ratio the
				// default 0 gives a zero size, and the toggle is hidden in any case.
				toggleButton.getLayoutParams().height = (int) (preferences.getFloat(SetResolution.SCALE_RATIO, 0.0F) * 24.0F);
				toggleButton.getLayoutParams().width = (int) (preferences.getFloat(SetResolution.SCALE_RATIO, 0.0F) * 40.0F);
				toggleButton.setVisibility(View.GONE);
				versionText.setVisibility(View.GONE);
				// One shared listener serves every row, and the clicked row is known only from the
				// tag set at bind time.
				itemLayout.setOnClickListener(itemClickListener);
				View sepView = new View(context);
				// A 1-pixel, full-width line appended under each row as a divider.
				LinearLayout.LayoutParams sepLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
				sepView.setBackgroundColor(Color.parseColor("#7F93AA"));
				itemLayout.addView(sepView, sepLayoutParams);
				RelativeLayout relativeLayout = (RelativeLayout) titleText.getParent();
				relativeLayout.setPadding(resizer.scaleSize(15), resizer.scaleSize(15), resizer.scaleSize(15), resizer.scaleSize(15));
				iconView.setImageResource(R.mipmap.btn_selet_r);
				titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
			}
		}
	}
}
