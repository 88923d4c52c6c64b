/*
 * Builds a black vertical market screen from top to bottom: a title, a price header, a tab bar, a
 * NowView with header text, a trend chart and an open/high/low/volume line, a trade-detail list,
 * and a KLineView. The header text views, the detail list, its adapter, its backing list and the
 * sub-views are public fields, so other code fills them with live data. resetView puts all of them
 * back to placeholder values.
 */
package com.talrevex.chipquarterback.object.twseotc;

import static android.util.TypedValue.COMPLEX_UNIT_SP;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.object.stock.volprice.FastRecyclerView;
import com.talrevex.chipquarterback.object.stock.volprice.SpeedyLinearLayoutManager;
import com.talrevex.chipquarterback.object.tabbar.TabBar;
import com.talrevex.chipquarterback.object.title.TitleView;
import com.talrevex.chipquarterback.utils.base.BaseLinearLayout;
import com.talrevex.chipquarterback.utils.base.BaseSimpleDivider;
import com.talrevex.capitalorder.utils.H5;
import com.talrevex.graphview.kf.trend.TrendView;
import com.project.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class OtcTwseView extends BaseLinearLayout {
	
	//交易明細
	public FastRecyclerView detailList;
	public DetailAdapter detailAdapter;
	/**
	 * The number of titles sets the adapter's column count. DetailAdapter writes cells 0 to 3, so
	 * this array needs at least four entries.
	 */
	private String columnTitles[] = {"時間", "成交", "金額(單)", "金額(總)"};
	/**
	 * The adapter keeps this exact list instance, so callers must change it in place and notify
	 * detailAdapter. Assigning a new list to the field would leave the adapter showing the old
	 * one.
	 */
	public List<DetailItem> detailItems = new ArrayList<>();
	
	public TextView priceText; // 即時成交價
	public TextView changeText; // 即時漲跌狀況
	public TextView amountText; // 即時成交量
	public TabBar tabBar;
	public TitleView titleView;
	public View detailView;
	public NowView nowView;
	public KLineView klineView;
	
	
	
	/**
	 * Views appear in the order the init methods add them, so reordering these calls reorders the
	 * screen.
	 */
	public OtcTwseView(Context context) {
		super(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		titleView = new TitleView(context);
		layout.addView(titleView);
		layout.setBackgroundColor(Color.BLACK);
		
		initPriceHeader();
		
		initTabBar();
		
		initNow();
		
		initDetailList();
		
		initKLine();
		
	}
	
	private void initDetailList() {
		// Inflated without a parent, so its size comes only from the params passed to addView
		// below.
		detailView = LayoutInflater.from(context).inflate(R.layout.view_detail_list, null);
		
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		ll.setMargins(0, Utils.dpToPx(15, context), 0, 0);
		
		// Shares detailItems with the adapter by reference.
		detailAdapter = new DetailAdapter(context, columnTitles.length, detailItems);
		detailList = detailView.findViewById(R.id.detailList);
		detailList.setLayoutManager(new SpeedyLinearLayoutManager(context));
		detailList.setAdapter(detailAdapter);
		layout.addView(detailView,ll);
	}
	
	private void initKLine() {
		klineView = new KLineView(context);
		layout.addView(klineView);
	}
	
	private void initNow() {
		nowView = new NowView(context);
		layout.addView(nowView);
	}
	
	/**
	 * The large bold price sits on the left. A vertical column holding the change and amount texts
	 * fills the rest of the row.
	 */
	private void initPriceHeader() {
		LinearLayout priceHeader = new LinearLayout(context);
		priceHeader.setOrientation(LinearLayout.HORIZONTAL);
		priceHeader.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(priceHeader);
		
		LinearLayout.LayoutParams llp0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp0.setMargins(
                Utils.dpToPx(20, context),
                Utils.dpToPx(10, context),
                Utils.dpToPx(0, context),
                Utils.dpToPx(10, context)
				);
		llp0.gravity = Gravity.CENTER_VERTICAL;
		
		priceText = new TextView(context);
		priceText.setTextSize(COMPLEX_UNIT_SP,30);
		priceText.getPaint().setFakeBoldText(true);
		priceText.setTextColor(Color.WHITE); // 即時成交價
		priceText.setText("-");
		priceHeader.addView(priceText,llp0);
		
		LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the column take the remaining width, so its right-aligned children end up
		// at the screen's right edge.
		llp1.weight = 1;
		
		LinearLayout columnLayout = new LinearLayout(context);
		columnLayout.setOrientation(LinearLayout.VERTICAL);
		priceHeader.addView(columnLayout,llp1);
		
		LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp2.setMargins(
                Utils.dpToPx(0, context),
                Utils.dpToPx(10, context),
                Utils.dpToPx(20, context),
                0
				);
		llp2.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		
		changeText = new TextView(context);
		changeText.setTextSize(COMPLEX_UNIT_SP,20);
		changeText.setTextColor(Color.WHITE); // 即時漲跌狀況
		columnLayout.addView(changeText,llp2);
		
		LinearLayout.LayoutParams llp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp3.setMargins(Utils.dpToPx(20, context),0,Utils.dpToPx(20, context),Utils.dpToPx(10, context));
		llp3.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		
		amountText = new TextView(context);
		amountText.setTextSize(COMPLEX_UNIT_SP,18);
		amountText.setTextColor(Color.WHITE); // 即時成交量
		columnLayout.addView(amountText,llp3);
		
		
	}
	
	private void initTabBar() {
		// Focus styling reads each tab's tag as its index. The first and last tabs get rounded
		// blue backgrounds and middle tabs a flat blue. groupPools, the bar's item list, decides
		// which index counts as the last.
		tabBar = new TabBar(context) {
			@Override
			public boolean takeFocusStyle(TextView textView) {
				int f = -1;
				
				try {
					f = Integer.valueOf(textView.getTag().toString());
				} catch (Exception e) {}
				if(f == 0) {
					textView.setBackgroundResource(R.drawable.bg_tag_bar_blue_l);
				} else if(f == groupPools.size()-1){
					textView.setBackgroundResource(R.drawable.bg_tag_bar_blue_r);
				} else {
					textView.setBackgroundResource(R.color.blue2);
				}
				
				textView.setTextColor(ContextCompat.getColor(context, R.color.blue4));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				return false;
			}
			
			@Override
			public boolean nonFocusStyle(TextView textView) {
				textView.setBackgroundColor(Color.TRANSPARENT);
				textView.setTextColor(Color.WHITE);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				return false;
			}
			
			@Override
			public void onBindItem(com.talrevex.chipquarterback.object.tabbar.TabBar.AdapterTab.ViewHolder holder, int position, Object item) {
				
				
			}
		};
		LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,resizer.toPx(30));
		tabLp.setMargins(resizer.toPx(9), resizer.toPx(0), resizer.toPx(9), resizer.toPx(0));
		tabBar.setLayoutParams(tabLp);
		tabBar.setBackgroundResource(R.drawable.bg_tag_bar_blue);
		tabBar.addItemDecoration(new BaseSimpleDivider(context,0,R.drawable.line_divider));
		tabBar.setFontSize(18);
		tabBar.setShowType(2);
		layout.addView(tabBar);
	}
	
	/**
	 * Restores placeholders: "--" for the price, blank change and amount texts, and "--" in the
	 * info line. It also empties the detail list and tells the adapter. The trend chart is cleared
	 * and redrawn only when it exists.
	 */
	public void resetView() {
		priceText.setTextColor(Color.WHITE);
		priceText.setText("--");
		changeText.setText("");
		amountText.setText("");
		
		nowView.updateInfo();
		
		detailItems.clear();
		detailAdapter.notifyDataSetChanged();
		
		if(nowView.trendView!=null) {
			// 走勢圖重置
			nowView.trendView.clearData();
			nowView.trendView.refreshChart();
		}
	}
	
	/**
	 * Inner class so it shares the outer view's context; it stacks header text, trend chart and
	 * info line vertically.
	 */
	public class NowView extends BaseLinearLayout {

		public TextView infoText;
		
		public TextView headerText;
		
		public TrendView trendView;
		
		public NowView(Context context) {
			super(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			initViews();
		}
		
		private void initViews() {
			headerText = new TextView(context);
			LinearLayout.LayoutParams llp0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			headerText.setPadding(resizer.toPx(2), resizer.toPx(5), 0, resizer.toPx(5));
			headerText.setTextSize(COMPLEX_UNIT_SP, 12);
			headerText.setTextColor(Color.WHITE);
			headerText.setLayoutParams(llp0);
			layout.addView(headerText,llp0);
			
			
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.weight = 1;
		    
		    
		    // Rises are drawn in red and falls in green. Lines use the B0 alpha and fills the
		    // lighter 50 alpha.
		    trendView = new TrendView(context);
            trendView.setVisibility(View.VISIBLE);
            // touchListener is a field initializer, and those run after super() returns but before
            // initViews, so it is already set here.
            trendView.setOnTouchListener(touchListener);
            trendView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
            trendView.setShowFrame(true);
            trendView.setRiseLineColor(Color.parseColor("#B0FF0000"));
            trendView.setFallenLineColor(Color.parseColor("#B000FF00"));
            trendView.setRiseFillColors(Color.parseColor("#50FF0000"), Color.parseColor("#50FF0000"));
            trendView.setFallenFillColors(Color.parseColor("#5000FF00"), Color.parseColor("#5000FF00"));
            trendView.setThreeLine(false);
            trendView.setHaveColor(true);
            trendView.showBounds = false;
            trendView.drawTrendLine = true;
            
            trendView.showGridLines = true;
            trendView.showHighlight = true;
            trendView.showStepLines = true;
            trendView.drawInfoBox = false;         
            trendView.drawDateLabel = false;           
            trendView.drawPriceLabel = false; 
            
            trendView.setTrendBGLine(Color.GRAY);
            
            trendView.setDrawAxis(true);
            trendView.setTrendMode(0);
            trendView.setLineWidth(1);
            trendView.setShowVolume(false);
            trendView.setHaveScroll(false);
            trendView.setTextSize(12);
            trendView.setHightLowOffset(false);
            trendView.setPriceMode(4);
            trendView.setCrossLine(true, null);
            trendView.setLayoutParams(llp);
            
            trendView.setVisibility(trendView.VISIBLE);
            trendView.setAmountMode(4);
            trendView.setOnTouchListener(touchListener);
            layout.addView(trendView,llp);
			
            
            
            infoText = new TextView(context);
            LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            infoText.setPadding(resizer.toPx(2), resizer.toPx(5), 0, resizer.toPx(5));
            infoText.setTextSize(COMPLEX_UNIT_SP, 12);
            infoText.setTextColor(Color.WHITE);
            infoText.setLayoutParams(llp0);
 			// updateInfo must run after infoText is created, because it writes to both text views.
 			layout.addView(infoText,llp2);
 			
 			updateInfo();
		}
		
		/**
		 * Sends every touch on the chart to its own onTouchEvent and returns true, so the event is
		 * consumed.
		 */
		OnTouchListener touchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				trendView.onTouchEvent(event);
				return true;
			}
		};
		
		/**
		 * Shows only placeholder values: white labels for open, high, low and total volume, each
		 * followed by "--". It also clears the header text.
		 */
		public void updateInfo() {
			String content = H5.colorText("#FFFFFF", "開")+H5.getNbsp()
					+H5.colorText("#FFFFFF", "--")+H5.getSpaces(2)
					+H5.colorText("#FFFFFF", "高")+H5.getNbsp()
					+H5.colorText("#FFFFFF", "--")+H5.getSpaces(2)
					+H5.colorText("#FFFFFF", "低")+H5.getNbsp()
					+H5.colorText("#FFFFFF", "--")+H5.getSpaces(2)
					+H5.colorText("#FFFFFF", "總量")+H5.getNbsp()
					+H5.colorText("#FFFFFF", "--");
			
			headerText.setText("");
			infoText.setText(Html.fromHtml(content));
		}
	}
	
}
