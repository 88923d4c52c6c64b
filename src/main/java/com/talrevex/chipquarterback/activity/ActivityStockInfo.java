/*
 * Shows one stock's detail screen and lets the user step through a pool of stocks with title-bar
 * arrows. Page data arrives in BaseActivity fields: pageData as "name number" and pageCategory as
 * JSON of an ItemGroupPool. onResume parses both, wires the title buttons and resumes
 * StockInfoView updates, and onPause undoes the updates and the monitor. An arrow click swaps the
 * shown stock at once through changeStock. A debounced reloadTask then runs reloadStock, which
 * cycles onPause and onResume so the new stock is reparsed and restarted.
 */
package com.talrevex.chipquarterback.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.talrevex.capitalorder.sample.OrderSample;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemGroupPool;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.object.stock.StockInfoView;
import com.talrevex.chipquarterback.object.title.TitleView;
import com.talrevex.chipquarterback.utils.MonitorUtil;
import com.talrevex.chipquarterback.utils.base.BaseActivity;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.project.util.resolution.SetResolution;

public class ActivityStockInfo extends BaseActivity {
	private TitleView titleView;
	private StockInfoView stockInfoView;
	/**
	 * Main-thread handler used only to post and cancel reloadTask.
	 */
	private Handler handler = new Handler();
	private SharedPreferences preferences2;
	private ItemGroupPool stockPool;
	private String stockNo;
	private String stockName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stock_info);
		titleView = (TitleView) findViewById(R.id.stock_info_title_view);
		LinearLayout contentView = (LinearLayout) findViewById(R.id.stock_info_layout);
		stockInfoView = (StockInfoView) findViewById(R.id.stock_info_stock_info_view);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stockInfoView.removeChartViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first restores a hidden chart and consumes the key. Only when the chart is
			// already showing does it fall through to the default back behaviour.
			if (stockInfoView.chartHidden) {
				stockInfoView.showChart();
				return true;
			} else return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// These replace the extras that onResume parses, so a new intent delivered to a running
		// instance is picked up on the following resume.
		pageId = intent.getStringExtra("page_id");
		pageName = intent.getStringExtra("page_name");
		pageData = intent.getStringExtra("page_data");
		pageCategory = intent.getStringExtra("page_category");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels a pending debounced reload so it can't fire while paused. reloadStock relies on
		// this too, because it calls onPause itself before switching.
		handler.removeCallbacks(reloadTask);
		MonitorUtil.reset(context);
		stockInfoView.pauseUpdates();
	}

	@Override
	protected void onResume() {
		super.onResume();
		titleView.setTitle(pageData);
		preferences2 = context.getSharedPreferences(SetResolution.PREF_NAME, Context.MODE_PRIVATE);
		try {
			// pageCategory is parsed again on every resume. A parse failure leaves stockPool as it
			// was, which is null on the first resume, and that keeps the arrows from being set up
			// below.
			stockPool = new Gson().fromJson(pageCategory, ItemGroupPool.class);
		} catch (Exception ignored) {
		}

		try {
			// pageData must be "name number": "Foo 2330" gives stockName "Foo" and stockNo "2330".
			// A value without a space throws here and skips all the title-button wiring.
			String[] data = pageData.split(" ");
			stockName = data[0];
			stockNo = data[1];
			stockInfoView.setStock(stockNo, stockName);
			// The order button is wired and shown only when the shared preference "order_type" is
			// true.
			if (preferences2.getBoolean("order_type", false)) {
				titleView.setStockOrder(stockOrderClickListener);
				titleView.showStockOrderButton();
			}
			titleView.setStockAdd(stockAddClickListener);
			titleView.setbackListener(backClickListener);
		} catch (Exception ignored) {
		}

		// Arrows are set up only for a pool with two or more stocks. Their tags "Left" and "Right"
		// are what arrowClickListener switches on.
		if (!AppUtil.isEmpty(stockPool).booleanValue() && !AppUtil.isEmpty(stockPool.stocks).booleanValue() && stockPool.stocks.size() != 1) {
			showArrows(findCurrentIndex());
			ImageView[] arrowViews = titleView.getArrowButtons();
			arrowViews[0].setTag("Left");
			arrowViews[1].setTag("Right");
			arrowViews[0].setOnClickListener(arrowClickListener);
			arrowViews[1].setOnClickListener(arrowClickListener);
		}
		MonitorUtil.show(context);
		stockInfoView.resumeUpdates();
	}

	private void reloadStock(String stockNo, String stockName) {
		// Pausing first cancels reloadTask and stops updates, so the resume at the end restarts
		// everything for the new stock. pageData is rebuilt in the same "name number" form so that
		// onResume's split yields the same pair.
		onPause();
		this.stockNo = stockNo;
		this.stockName = stockName;
		pageData = stockName + " " + stockNo;
		titleView.setTitle(pageData);
		stockInfoView.clearAll();
		stockInfoView.setStock(stockNo, stockName);
		onResume();
	}

	private synchronized void changeStock(String stockNo, String stockName) {
		this.stockNo = stockNo;
		this.stockName = stockName;
		pageData = stockName + " " + stockNo;
		titleView.setTitle(pageData);
		stockInfoView.clearAll();
		stockInfoView.clearViews();
		// Debounce: reload only after the user stops switching stocks
		handler.removeCallbacks(reloadTask);
		// Each click within 750 ms pushes the reload back, so three quick clicks load only the
		// last stock, 750 ms after the third click.
		handler.postDelayed(reloadTask, 750);
	}

	private Runnable reloadTask = new Runnable() {
		@Override
		public void run() {
			reloadStock(stockNo, stockName);
		}
	};

	private DelayClickListener arrowClickListener = new DelayClickListener(1500) {
		@Override
		public void onDelayedClick(View view) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						int currentIndex;
						// Both branches find the current position from stockNo. changeStock sets
						// stockNo at once, so consecutive clicks move on from the stock last
						// chosen, even before its reload runs.
						switch (view.getTag().toString()) {
							case "Right":
								currentIndex = wrapIndex(findCurrentIndex() + 1);
								ItemStockData nextStock = stockPool.stocks.get(currentIndex);
								changeStock(nextStock.stockNo, nextStock.stockName);
								break;
							case "Left":
								currentIndex = wrapIndex(findCurrentIndex() - 1);
								ItemStockData preStock = stockPool.stocks.get(currentIndex);
								changeStock(preStock.stockNo, preStock.stockName);
								break;
							default:
								break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	};

	private View.OnClickListener stockAddClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				String[] data = pageData.split(" ");
				Intent intent = new Intent(context, ActivityStockAdd.class);
				// The add screen gets the pair in reverse order, "number name", so "Foo 2330" is
				// sent as "2330 Foo".
				intent.putExtra("page_data", data[1] + " " + data[0]);
				context.startActivity(intent);
			} catch (Exception ignored) {
			}
		}
	};

	private View.OnClickListener stockOrderClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			OrderSample.startOrder(context, stockNo, stockName);
		}
	};

	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (stockInfoView.chartHidden) stockInfoView.showChart();
			else finish();
		}
	};

	private int wrapIndex(int index) {
		// Wraps one step past either end: with 5 stocks, 5 becomes 0 and -1 becomes 4. Any other
		// negative value also maps to the last index.
		if (index >= stockPool.stocks.size()) return 0;
		else if (index < 0) return stockPool.stocks.size() - 1;
		else return index;
	}

	private int findCurrentIndex() {
		for (int i = 0; i < stockPool.stocks.size(); i++) {
			if (stockPool.stocks.get(i).stockNo.equals(stockNo)) return i;
		}
		// Sentinel for a stockNo that isn't in the pool. Either arrow step from it stays negative
		// (-998 or -1000), so wrapIndex lands on the last stock.
		return -999;
	}

	public boolean isDifferentStock(String stockNo, String stockName) {
		// Decided by stock number alone.
		if (stockNo.equals(this.stockNo)) return false;
		else return true;
	}

	private void showArrows(int currentIndex) {
		try {
			ImageView[] titleArrows = titleView.getArrowButtons();
			titleArrows[0].setVisibility(View.VISIBLE);
			titleArrows[1].setVisibility(View.VISIBLE);
		} catch (Exception ignored) {
		}
	}
}
