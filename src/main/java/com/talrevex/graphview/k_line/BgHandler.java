/*
 * Draws the background, horizontal price grid, hour labels and right-hand price and volume labels
 * for a price chart. onMeasure lays out the fixed coordinates such as axis positions, label column
 * width and the optional volume band at the bottom. trendDraw then runs the per-frame pipeline: it
 * fills the background, picks a dataset by periodType, computes the displayed high/low and maximum
 * amount over the visible range, and draws grid lines. After the grid lines it draws the labels.
 * The label drawers read levelCount, levelGap, hightPrice, lowPrice and maxAmount as left by the
 * earlier steps, so that order matters.
 */
package com.talrevex.graphview.k_line;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.util.SparseArray;

import com.talrevex.graphview.GraphBase;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.utils.DrawUtil;

import java.text.DecimalFormat;

public class BgHandler extends GraphBase {

	Paint bgPaint;

	float lineStartX;
	float timeLabelY;
	float priceAxisY;
	float lineEndX;
	float priceBaseY;
	float labelBaseY;
	float axisTopY;
	float bottomY;
	float timeAxisStartX;
	float levelGap;
	float volumeScale;

	int levelCount = 5;
	/**
	 * Y coordinate of each grid line keyed by level index, refilled by setLevelLine on every draw.
	 */
	SparseArray<Float> levelYs = new SparseArray<Float>();

	float labelWidth;
	Paint gridPaint;
	/**
	 * Largest amount in the visible range, used for the volume scale and the volume axis labels.
	 */
	int maxAmount = 0;
	boolean showTimeLabels = true;
	Paint textPaint;
	boolean secondAxis;
	boolean showPriceLabels = true;

	/**
	 * Selects which rule setHeightLowPrice uses to widen the high/low range.
	 */
	boolean hightLowOffset = true;

	/**
	 * Index of the dataset trendDraw reads: 0 through 4 map to itemData, fifthData, tenData,
	 * halfData and hourData.
	 */
	int periodType = 0;

	public BgHandler(Context context) {
		super(context);
		initPaints();
	}

	private void initPaints() {
		bgPaint = new Paint();
		bgPaint.setAntiAlias(true);
		bgPaint.setStyle(Paint.Style.FILL);

		gridPaint = new Paint();
		gridPaint.setAntiAlias(true);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(DrawUtil.dp2px(mContext, 1.0f));
		gridPaint.setColor(Color.GRAY);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setStrokeWidth(DrawUtil.dp2px(mContext, 1.0f));
		textPaint.setTextSize(DrawUtil.dp2px(mContext, textSize));
	}

	private void drawTimeLabels(Canvas canvas){
		if (!showTimeLabels){
			return;
		}
		// Pixels per minute: the width left after the margin and label column is split into 270
		// minute slots.
		minuteSpace = ((realViewX-leftRightMarge-labelWidth)/270);
		String[] times = {"0900","1000","1100","1200","1300","1400"};
		int m;
		float xx;
		float yy;
		for (int i = 0; i < times.length; i++) {
			int x = Integer.valueOf(times[i]);
			m = x/100;
			// x offset in minutes since 09:00
			xx = timeAxisStartX + (m*60+x-m*100-9*60)*minuteSpace;
			yy = timeLabelY;

			// The "1400" entry is positioned but never drawn.
			if (m != 14){
				canvas.drawText(String.format("%02d", m), xx, yy, textPaint);
			}

		}
	}

	private void setHeightLowPrice(ItemOwlData data){
		// Both bounds start at startPrice, so the displayed range always includes it.
		hightPrice = lowPrice = startPrice;
		maxAmount = Integer.MIN_VALUE;
		if(data == null || data.getCount()==0){
			rangeStart = 0;
			rangeEnd = 0;
			volumeScale = 0;
			maxAmount = 0;
			hightPrice = maxPrice;
			lowPrice = minPrice;
			return;
		}
		// The visible range comes from the scroll offset; a pending jump position overrides it
		// once and is then cleared.
		setVisibilityRange(translateX);
		if(!Float.isNaN(jumpVisibility)){
			setVisibilityRange(jumpVisibility);
			jumpVisibility = Float.NaN;
		}
		// rangeEnd is inclusive; zero highs and lows are skipped as empty values.
		for(int i = rangeStart ; i <= rangeEnd; i++){
			if(hightPrice < data.getHeight(i) && data.getHeight(i) != 0){
				hightPrice = (data.getHeight(i));
			}
			if(lowPrice > data.getLow(i) && data.getLow(i) != 0){
				lowPrice = (data.getLow(i));
			}
			if(maxAmount < data.getAmount(i)){
				maxAmount = data.getAmount(i);
			}
		}

		if(isBullBearRefPx){
			hightPrice = maxPrice;
			lowPrice = minPrice;
		}else {
			int price = (int) (startPrice*100);

			// prices are handled in hundredths
			int alate= (int) (DrawUtil.getPriceUnit(hightPrice)*100);
			int hightP = (int) (hightPrice*100);
			int pusholdP = (int) (hightPrice*100);
			int lofP = (int) (lowPrice*100);
			int pusholdL = (int) (lowPrice*100);

			if (hightLowOffset){
				// An odd multiple of alate gets three units of padding and an even one gets two.
				hightP += hightP/alate%2==1?alate*3:alate*2;
				lofP -= lofP/alate%2==1?alate*3:alate*2;
			}else {

				// When the high-low span in hundredths, divided by 4, is under one unit, a fixed
				// band of two units either side of the start price is used.
				if ((pusholdP-pusholdL)/4<alate){
					hightP = price+alate*2;
					lofP = price-alate*2;
				}else {
					if (pusholdP/alate%2==1){
						hightP = pusholdP+alate;
					}
					if (pusholdL/alate%2==1){
						lofP = pusholdL-alate;
					}

					// keep the range centred on the start price
					int harP = (hightP+lofP)/2;
					if (harP>price){
						int fang = Math.abs(hightP-price);
						lofP = price-fang;
					}else if (harP<price){
						int fang = Math.abs(price-lofP);
						hightP = price+fang;
					}

				}

			}

			hightPrice = hightP/100.0f;
			lowPrice = lofP/100.0f;

		}

		// Pixels per unit of amount within the volume band between axisTopY and bottomY.
		volumeScale = ((bottomY -axisTopY)/maxAmount);

	}

	/**
	 * Recurses with a factor larger by two until the span fits in at most 14 levels.
	 */
	private void setLevel(int factor){
		float levelSpace = DrawUtil.getPriceUnit(lowPrice)*factor;

		levelCount=  (int) ((hightPrice*100-lowPrice*100)/levelSpace);

		if (levelCount>14){
			setLevel(factor+2);
		}
	}

	private void setLevelLine(Canvas canvas) {

		if(priceMode == 1){
			// The five-label layouts in setPriceText2 and drawPriceLabels assume five levels.
			levelCount = 5;
		}

		if(secondAxis){
			float labelMinHeight = (DrawUtil.measureText(mContext, "000.0",textSize )[1]*3);
			// With a second axis, the gap splits the upper three quarters, minus the margin and
			// three label heights, into levelCount-1 intervals.
			levelGap = (viewY-(viewY /4f)-topBottonMarge-labelMinHeight )/(levelCount-1);
		}else {
			levelGap = (float) viewY/levelCount;
		}
		for(int i =0 ; i < levelCount; i++){
			// Lines are stacked upward from priceBaseY, so index 0 is the lowest price.
			canvas.drawLine(lineStartX, priceBaseY-levelGap*i, lineEndX, priceBaseY-levelGap*i, gridPaint);
			levelYs.put(i, priceBaseY-levelGap*i);
		}
	}
	
	private void setPriceText2(Canvas canvas) {
		// Step per level: the span in hundredths, rounded up, divided by the number of intervals.
		float level = Double.valueOf(Math.ceil((hightPrice*100 - lowPrice*100)/(levelCount-1))).floatValue()/100f;

		if(levelCount == 5){
			String b;
			float priceSpace = (hightPrice - lowPrice) / 4;
			for (int i = 0; i < levelCount; i++) {
				switch (i){
					case 0 :
						b = DrawUtil.getPriceFormat(lowPrice).format(lowPrice);
						break;
					case 1:
						// Quarter steps are truncated to hundredths; with low 9.70 and high 10.30,
						// priceSpace is 0.15, so this gives 9.85.
						float bs = (int) (lowPrice*100 + priceSpace*100*1)/100f;
						b = DrawUtil.getPriceFormat(bs).format(bs);
						break;
					case 2:
						bs = (int) (lowPrice*100 + priceSpace*100*2)/100f;
						b = DrawUtil.getPriceFormat(bs).format(bs);
						break;
					case 3:
						bs = (int) (lowPrice*100 + priceSpace*100*3)/100f;
						b = DrawUtil.getPriceFormat(bs).format(bs);
						break;
					case 4:
						b = DrawUtil.getPriceFormat(hightPrice).format(hightPrice);
						break;
					default:
						b = "";
						break;
				}

				// Half the text height is added so each label sits vertically centred on its grid
				// line.
				canvas.drawText(b, realViewX-DrawUtil.measureText(mContext,b, textSize)[0]-DrawUtil.dp2px(mContext,3.0f), labelBaseY-(levelGap*i)+DrawUtil.measureText(mContext,"0", textSize)[1]/2, textPaint);

			}
		}else {
			DecimalFormat levelFormat = null;
			for(int i = 0; i<levelCount;i++){
				String text = levelFormat.format(lowPrice + level*i);
				canvas.drawText(text, realViewX-DrawUtil.measureText(mContext,text, textSize)[0], labelBaseY-(levelGap*i),  textPaint);
			}
		}

		if(secondAxis){
			float ylable = DrawUtil.measureText(mContext,"000.0",textSize)[1]*1.2f;
			float parts = (bottomY - timeLabelY - ylable)/2f;
			for(int i = 0; i < 3; i++){
				// Integer division means that for a maxAmount of 1001 the labels are 0, 500 and
				// 1000.
				String m =itemData == null || itemData.getCount() == 0 ? "0" : (String.valueOf(maxAmount/2*i));
				canvas.drawText(m, realViewX-DrawUtil.measureText(mContext,m, textSize)[0], bottomY - parts*i,  textPaint);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		textPaint.setTextSize(DrawUtil.dp2px(mContext, textSize));
		// The label column is sized for "000.00" plus 2dp, and lineEndX stops the grid before it.
		labelWidth = DrawUtil.measureText(mContext,"000.00",textSize)[0]+ (DrawUtil.dp2px(mContext,2.0f));
		lineEndX = realViewX-labelWidth;
		float ylable = DrawUtil.measureText(mContext,"000.0",textSize)[1]*1.2f;

		if(secondAxis){
			// The bottom quarter of the view is reserved for the volume band, with its top one
			// label height below the three-quarter mark.
			bottomY = viewY-topBottonMarge;
			axisTopY = viewY-(viewY /4f)+ylable;
		}else {
			axisTopY = bottomY = (viewY-topBottonMarge);
		}

		timeAxisStartX = leftRightMarge;

		// Time labels sit 3dp above the volume band, and the price base one label height plus 5dp
		// above them.
		timeLabelY = axisTopY -DrawUtil.dp2px(mContext,3.0f);

		priceAxisY = timeLabelY - ylable -DrawUtil.dp2px(mContext,5.0f);

		priceBaseY = priceAxisY;

		labelBaseY = secondAxis?priceBaseY-0.5f* (DrawUtil.measureText(mContext,"000.00",textSize)[1]): priceBaseY;
		Log.d("KF", "initData onMeasure: KK"+minuteSpace+" , "+leftRightMarge+" , "+labelWidth);

	}

	@Override
	public void setBackgroundColor(int bgColor) {
		bgPaint.setColor(bgColor);
	}
	public void setHightLowOffset(boolean hightLowOffset) {
		this.hightLowOffset = hightLowOffset;
	}

	@Override
	public void setItemOwlData(ItemOwlData itemData) {
		super.setItemOwlData(itemData);
	}

	public void setStateType(int stateType) {
		this.periodType = stateType;
	}

	@Override
	public void setTextSize(int textSize) {
		// textPaint only picks up the new size on the next onMeasure.
		this.textSize = textSize;
	}

	@Override
	public void trendDraw(Canvas canvas) {
		canvas.drawRect(0, 0, viewX, viewY, bgPaint);
		ItemOwlData data = null;
		// Any other periodType leaves data null, which is drawn as empty.
		switch (periodType){

			case 0:
				data = itemData;
				break;
			case 1:
				data = fifthData;
				break;
			case 2:
				data = tenData;
				break;
			case 3:
				data = halfData;
				break;
			case 4:
				data = hourData;
				break;
		}

		// The range must be computed before drawing the grid, and the grid before the labels,
		// because the labels use levelGap and levelCount.
		setHeightLowPrice(data);
		setLevelLine(canvas);
		if(!haveScroll)drawTimeLabels(canvas);
		if(priceMode == 1){
			setPriceText2(canvas);
		}
		if (priceMode == 0 && showPriceLabels){
			drawPriceLabels(canvas);
		}

	}

	public void setShowTimeLabels(boolean showTimeLabels){
		this.showTimeLabels = showTimeLabels;
	}

	private void drawPriceLabels(Canvas canvas){
		String b="";
		// The labels are symmetric about startPrice: low, the low/start midpoint, start, the
		// start/high midpoint, and high; levels above index 4 get an empty string.
		for (int i=0;i<levelCount;i++){
			switch (i){
				case 0 :
					b = DrawUtil.getPriceFormat(lowPrice).format(lowPrice);
					break;
				case 1:
					float bs = lowPrice + (startPrice -lowPrice)/2;
					b = DrawUtil.getPriceFormat(bs).format(bs);
					break;
				case 2:
					b = DrawUtil.getPriceFormat(startPrice).format(startPrice);
					break;
				case 3:
                    bs = startPrice + (hightPrice -startPrice)/2;
                    b = DrawUtil.getPriceFormat(bs).format(bs);
					break;
				case 4:
					b = DrawUtil.getPriceFormat(hightPrice).format(hightPrice);
					break;
				default:
					b = "";
					break;
			}
			canvas.drawText(b, realViewX-DrawUtil.measureText(mContext,b, textSize)[0]-DrawUtil.dp2px(mContext,3.0f), labelBaseY-(levelGap*i),  textPaint);

		}


		if(secondAxis){
            // The three volume labels are spaced evenly from bottomY up to timeLabelY.
            float parts = (bottomY - timeLabelY )/2f;
			for(int i = 0; i < 3; i++){
				String m =(String.valueOf(maxAmount/2*i));
				canvas.drawText(m, realViewX-DrawUtil.measureText(mContext,m, textSize)[0], bottomY - parts*i,  textPaint);
			}
		}
	}
	public void setSecondAxis(boolean secondAxis){
		this.secondAxis = secondAxis;
	}

    @Override
    public void updateDate() {

    }
}
