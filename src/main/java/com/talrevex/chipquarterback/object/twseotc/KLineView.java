/*
 * Builds the K-line panel as a vertical stack of a hidden minute-interval tab bar, the app-wide
 * chart view from AppApplication.kChartView, a bar of overlay toggles and a bar of lower-chart
 * types. Chart options are stored in shared preferences under "marboview_*" keys.
 * applyChartSettings turns those keys into chart-type and cost-type bit flags and pushes them to
 * the chart. The chart-type bar writes its choice to preferences and calls applyChartSettings
 * again, and both bars' highlighting is worked out from the same keys whenever their items are
 * bound.
 */
package com.talrevex.chipquarterback.object.twseotc;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemGroupPool;
import com.talrevex.chipquarterback.object.tabbar.TabBar;
import com.talrevex.chipquarterback.utils.base.BaseLinearLayout;
import com.talrevex.capitalorder.utils.H5;
import com.talrevex.marbo.MarboView;

import java.util.ArrayList;
import java.util.Arrays;

public class KLineView extends BaseLinearLayout {
	
	public KLineView(Context context) {
		super(context);
		initLayout();
	}



	/**
	 * The views must exist before this runs, because it adds them to the layout supplied by
	 * BaseLinearLayout.
	 */
	private void initLayout() {
		RelativeLayout kLineView = new RelativeLayout(context);
		// In the vertical layout the chart container gets a small fixed base height plus a 1.5
		// share of the leftover space, so it grows to fill whatever the bars do not use.
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resizer.toScaledPx(10));
		ll.weight = 1.5f;
		kLineView.addView(getNewKLineView());
		
		LinearLayout.LayoutParams ll2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Children stack top to bottom in this order: tick bar, chart, toggle bar, chart-type bar.
		layout.addView(getTickKbar());
		layout.addView(kLineView,ll);
		layout.addView(getLineBar());
		layout.addView(getChartBar());
		layout.setLayoutParams(ll2);
		
	}
	
	public TabBar tickBar;
	private TabBar getTickKbar() {
		// Labels are indexed by adapter position in onBindItem, so the bar's items must not
		// outnumber these five entries.
		final String tickBarItem[] = {"1", "5", "15", "30", "60"};
		
		tickBar = new TabBar(context) {
			
			@Override
			public boolean takeFocusStyle(TextView textView) {
				textView.setTextColor(Color.parseColor("#75CAFD"));
				return false;
			}
			
			@Override
			public boolean nonFocusStyle(TextView textView) {
				textView.setTextColor(Color.WHITE);
				return false;
			}
			
			@Override
			public void onBindItem(com.talrevex.chipquarterback.object.tabbar.TabBar.AdapterTab.ViewHolder holder, int position, Object item) {
				TabBar.AdapterTab.ViewHolder viewHolder = holder;
				int layoutWidth = resizer.toScaledPx(305);
				// Splits a fixed scaled width of 305 evenly across the items, e.g. 5 items make
				// each tab 61 scaled pixels wide.
				viewHolder.textView.getLayoutParams().width = layoutWidth / KLineView.this.tickBar.getAdapter().getItemCount();
				viewHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				viewHolder.textView.setText(tickBarItem[position] +"分");
			}
		};
		
		
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tickBar.setLayoutParams(ll);
		tickBar.setAutoFocus(true);
		tickBar.setShowType(2);
		tickBar.setPadding(0, resizer.toPx(5), 0, 0);
		// The bar is created and configured but starts hidden, so it takes no space until a caller
		// makes it visible.
		tickBar.setVisibility(View.GONE);
		return tickBar;
	}



	/**
	 * The chart view is a single static instance, so it may still sit in an earlier panel.
	 * Removing every child of its old parent frees it to be added here, because Android throws if
	 * a view that already has a parent is added again. When it has no parent, getParent() returns
	 * null and the resulting exception is swallowed.
	 */
	private MarboView getNewKLineView() {
		try {
			((ViewGroup) AppApplication.kChartView.getParent()).removeAllViews();
		} catch (Exception e) {}
		
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.setMargins(resizer.toPx(5), 0, resizer.toPx(0), 0);
		ll.weight = 1;
		AppApplication.kChartView.setLayoutParams(ll);
		
		// Settings are pushed before the chart is returned, so a newly built panel reflects the
		// stored preferences.
		applyChartSettings();
		
		return AppApplication.kChartView;
	}
	
	/**
	 * Starts from the stored main chart type, default 4112, and ORs in one overlay bit for each
	 * enabled toggle. With default preferences only the short moving-average toggle is on, giving
	 * 4112 | 1 = 4113. Cost types build up the same way from zero using bits 1, 2 and 8.
	 */
	public void applyChartSettings() {
		//主框圖
		int chartType = preferences.getInt("marboview_chart_type",4112);
		//籌碼
		if(preferences.getBoolean("marboview_bubble", false)){
			chartType |= 0x4000;
		}
		//Boll
		if(preferences.getBoolean("marboview_boll", false)) {
			chartType |= 4;
		}
		//均線
		if(preferences.getBoolean("marboview_ma_short", true)){
			chartType |= 1;
		}
		if(preferences.getBoolean("marboview_ma_long", false)) {
			chartType |= 2;
		}
		
		int costTypes=0;
		//外資成本
		if(preferences.getBoolean("marboview_cost_foreign", false)) {
			costTypes |= 1;
		}
		//投資成本
		if(preferences.getBoolean("marboview_cost_domestic", false)) {
			costTypes |= 2;
		}
		if(preferences.getBoolean("marboview_cost_other", false)) {
			costTypes |= 8;
		}
		
		AppApplication.kChartView.SetCostTypes(costTypes);
		AppApplication.kChartView.SetChartTypes(chartType);
		// Called after both setters, so the chart resumes with the new flag values.
		AppApplication.kChartView.onResume();
	}

	public TabBar chartBar;
    private TabBar getChartBar() {
    	final String barItem[] = {"量","KD","MACD","RSI","DMI","外資", "投信", "自營"};
		// Parallel to barItem: position i shows barItem[i] and stores type[i]. Both arrays must
		// keep the same length and order, and 4112 at index 0 matches the preference default.
		final int type[] = {4112, 64, 32, 128, 32768, 256, 512, 9216};
		
    	chartBar = new TabBar(context) {
			
			@Override
			public boolean takeFocusStyle(TextView textView) {
				return false;
			}
			
			@Override
			public boolean nonFocusStyle(TextView textView) {
				return false;
			}
			
			@Override
			public void onBindItem(com.talrevex.chipquarterback.object.tabbar.TabBar.AdapterTab.ViewHolder holder, int position, Object item) {
				TabBar.AdapterTab.ViewHolder viewHolder = holder;
				viewHolder.textView.setPadding(0, 0, 0, 0);
				viewHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

				// A tab is highlighted when the stored chart type equals its type entry. Its tag
				// is parsed as an index, and a missing or non-numeric tag leaves f at -1. Index 0
				// gets the left-rounded white background, the last index the right-rounded one,
				// and any other index plain white.
				if(preferences.getInt("marboview_chart_type",4112) == type[position]) {
					int f = -1;
					
					try {
						f = Integer.valueOf(viewHolder.textView.getTag().toString());
					} catch (Exception e) {}
					if(f == 0) {
						viewHolder.textView.setBackgroundResource(R.drawable.bg_tag_bar_white_l);
					} else if(f == barItem.length-1){
						viewHolder.textView.setBackgroundResource(R.drawable.bg_tag_bar_white_r);
					} else {
						viewHolder.textView.setBackgroundColor(Color.WHITE);
					}
					
					viewHolder.textView.setTextColor(Color.BLACK);
					
				} else {
					viewHolder.textView.setBackgroundColor(Color.TRANSPARENT);
					viewHolder.textView.setTextColor(Color.WHITE);
				}
				
			}
		};

    	
    	
    	// Width is the screen width less 20 px, which matches the 10 px margins on each side.
    	LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams((int)resizer.getScreenWidth()-resizer.toPx(20) ,resizer.toScaledPx(25));
    	ll.setMargins(resizer.toPx(10), 0, resizer.toPx(10), resizer.toPx(5));
    	chartBar.setBackgroundResource(R.drawable.bg_tag_bar_white); 
    	chartBar.setLayoutParams(ll); 
		chartBar.setShowType(2);
		// A tap saves the tab's type value and reapplies the settings, so the chart and the stored
		// preference stay in step.
		chartBar.setItemsWithListener(new ArrayList<>(Arrays.asList(barItem)), (v, position, me, flag) -> {
			preferences.edit().putInt("marboview_chart_type", type[position]).apply();
			applyChartSettings();
		}, 0);
    	return chartBar;
    }
	
	public TabBar lineBar;
	private TabBar getLineBar() {
		
		lineBar = new TabBar(context) {
			
			@Override
			public boolean takeFocusStyle(TextView textView) {
				return false;
			}
			
			@Override
			public boolean nonFocusStyle(TextView textView) {
				return false;
			}
			
			@Override
			public void onBindItem(com.talrevex.chipquarterback.object.tabbar.TabBar.AdapterTab.ViewHolder holder, int position, Object item) {
				TabBar.AdapterTab.ViewHolder viewHolder = holder;
				// Items bound to this bar must be ItemGroupPool objects, otherwise the cast
				// throws; an empty groupName leaves the cell untouched.
				ItemGroupPool pool = (ItemGroupPool)item;
				String tt = pool.groupName;
				
				if("".equals(tt)) {
					return;
				}
				
				viewHolder.textView.setPadding(0, 0, 0, 0);
				viewHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

				viewHolder.textView.setGravity(Gravity.RIGHT);
				viewHolder.textView.setTextColor(Color.WHITE);
				// Every named cell first gets the unchecked icon and white text. The switch below
				// swaps in the checked icon and blue text only when that position's preference is
				// on.
				viewHolder.textView.setText(	Html.fromHtml(  H5.imageTag(R.mipmap.btn_line_check_off)
																	+ H5.getNbsp()
																	+ tt.toString()
																	, H5.createImageGetter(context, 0, 0, resizer.toPx(15), resizer.toPx(15)) 
																	, null) );
				
				// The position decides which preference a cell reflects, so the items must be
				// supplied in this order.
				switch (position) {
				case 0:
					if(preferences.getBoolean("marboview_cost_foreign", false)) {
						viewHolder.textView.setTextColor(Color.parseColor("#00B7EE"));
						viewHolder.textView.setText(Html.fromHtml(H5.imageTag(R.mipmap.btn_line_check_on) + H5.getNbsp() +tt.toString(), H5.createImageGetter(context, 0, 0, resizer.toPx(15), resizer.toPx(15)), null));
						
					}
					break;
				case 1:
					if(preferences.getBoolean("marboview_cost_domestic", false)) {
						viewHolder.textView.setTextColor(Color.parseColor("#00B7EE"));
						viewHolder.textView.setText(Html.fromHtml(H5.imageTag(R.mipmap.btn_line_check_on) + H5.getNbsp() +tt.toString(), H5.createImageGetter(context, 0, 0, resizer.toPx(15), resizer.toPx(15)), null));
					}
					break;
				case 2:
					if(preferences.getBoolean("MARBOVIEW_COST_MAJOR", false)) {
						viewHolder.textView.setTextColor(Color.parseColor("#00B7EE"));
						viewHolder.textView.setText(Html.fromHtml(H5.imageTag(R.mipmap.btn_line_check_on) + H5.getNbsp() +tt.toString(), H5.createImageGetter(context, 0, 0, resizer.toPx(15), resizer.toPx(15)), null));
					}
					break;
				case 3:
					// Position 3 is shared: the cell whose label is 籌碼泡泡 tracks the bubble flag,
					// and any other label tracks the other-cost flag.
					if("籌碼泡泡".equals(tt.toString())) {
						if(preferences.getBoolean("marboview_bubble", false)) {
							viewHolder.textView.setTextColor(Color.parseColor("#00B7EE"));
							viewHolder.textView.setText(Html.fromHtml(H5.imageTag(R.mipmap.btn_line_check_on) + H5.getNbsp() +tt.toString(), H5.createImageGetter(context, 0, 0, resizer.toPx(15), resizer.toPx(15)), null));
						}
					} else {
						if(preferences.getBoolean("marboview_cost_other", false)) {
							viewHolder.textView.setTextColor(Color.parseColor("#00B7EE"));
							viewHolder.textView.setText(Html.fromHtml(H5.imageTag(R.mipmap.btn_line_check_on) + H5.getNbsp() +tt.toString(), H5.createImageGetter(context, 0, 0, resizer.toPx(15), resizer.toPx(15)), null));
						}
					}
					break;
				case 4:
					if(preferences.getBoolean("marboview_boll", false)) {
						viewHolder.textView.setTextColor(Color.parseColor("#00B7EE"));
						viewHolder.textView.setText(Html.fromHtml(H5.imageTag(R.mipmap.btn_line_check_on) + H5.getNbsp() +tt.toString(), H5.createImageGetter(context, 0, 0, resizer.toPx(15), resizer.toPx(15)), null));
					}
					break;
				case 5:
					if(preferences.getBoolean("marboview_ma_short", true)) {
						viewHolder.textView.setTextColor(Color.parseColor("#00B7EE"));
						viewHolder.textView.setText(Html.fromHtml(H5.imageTag(R.mipmap.btn_line_check_on) + H5.getNbsp() +tt.toString(), H5.createImageGetter(context, 0, 0, resizer.toPx(15), resizer.toPx(15)), null));
					}
					break;
				case 6:
					if(preferences.getBoolean("marboview_ma_long", false)) {
						viewHolder.textView.setTextColor(Color.parseColor("#00B7EE"));
						viewHolder.textView.setText(Html.fromHtml(H5.imageTag(R.mipmap.btn_line_check_on) + H5.getNbsp() +tt.toString(), H5.createImageGetter(context, 0, 0, resizer.toPx(15), resizer.toPx(15)), null));
					}
					break;
				// Positions beyond 6 are shown unchecked.
				default:
					break;
				}
			}
		};
		
		
		return lineBar;
	}
	
}
