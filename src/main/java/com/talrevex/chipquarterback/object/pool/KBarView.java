/*
 * Draws a single candlestick bar for one price record: a vertical wick from the maximum to the
 * minimum price, and a body between the opening and the current price, coloured by whether the
 * price rose, fell or stayed flat. Callers hand in data through either setItemStockData overload.
 * The ItemSocket overload copies fields into an ItemPriceContent and delegates, and both end in a
 * redraw request. onMeasure stores the view size that onDraw and priceToY use to scale prices, so
 * prices map linearly onto the measured height with the maximum at the top.
 */
package com.talrevex.chipquarterback.object.pool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemPriceContent;
import com.talrevex.chipquarterback.domain.ItemSocket;
import com.talrevex.chipquarterback.utils.base.BaseView;
import com.talrevex.graphview.utils.DrawUtil;

public class KBarView extends BaseView {
    /**
     * Three fill paints that onDraw chooses between: pricePaint when the price rose, pricePaint2
     * when it fell, and pricePaint3 when it equals the opening price.
     */
    private Paint pricePaint;
    private Paint pricePaint2;
    private Paint pricePaint3;
    /**
     * Data for the bar; null means onDraw draws nothing. Its price fields are strings and are
     * parsed again on every draw.
     */
    protected ItemPriceContent priceContent;

    /**
     * Measured size in pixels, set by onMeasure. Both stay 0 until the first measure, so anything
     * drawn before then lands at the origin.
     */
    protected int barWidth = 0;
    protected int barHeight = 0;

    public KBarView(Context context) {
        super(context);
        init();
    }

    public KBarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        initPaints();
    }

    private void initPaints(){
        pricePaint = new Paint();
        pricePaint.setAntiAlias(true);
        pricePaint.setDither(true);
        pricePaint.setStyle(Paint.Style.FILL);
        pricePaint.setColor(0xffff0000);
        pricePaint.setStrokeWidth(3);
        pricePaint2 = new Paint();
        pricePaint2.setAntiAlias(true);
        pricePaint2.setDither(true);
        pricePaint2.setStyle(Paint.Style.FILL);
        pricePaint2.setColor(ContextCompat.getColor(context, R.color.price_fallen2));
        pricePaint2.setStrokeWidth(3);
        pricePaint3 = new Paint();
        pricePaint3.setAntiAlias(true);
        pricePaint3.setDither(true);
        pricePaint3.setStyle(Paint.Style.FILL);
        pricePaint3.setColor(0xffffffff);
        pricePaint3.setStrokeWidth(3);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(priceContent != null && priceContent.openingPrice != null){
            try {
                float op = Float.valueOf(priceContent.openingPrice);
                // parsed only so that malformed prices abort the drawing
                float ma = Float.valueOf(priceContent.maxPrice);
                float mi = Float.valueOf(priceContent.minPrice);
                float pr = Float.valueOf(priceContent.price);
                // Example: opening 10 and price 11 pick pricePaint, opening 11 and price 10 pick
                // pricePaint2, and equal values pick pricePaint3.
                Paint risePaint = pr > op ? pricePaint:(op > pr ? pricePaint2:pricePaint3);
                // The body spans the middle third using integer division: a width of 31 gives 10
                // to 20.
                float barMidLeft = barWidth/3;
                float barMidRight = barWidth * 2/3;
                float oy = priceToY(priceContent.openingPrice);
                float py = priceToY(priceContent.price);
                // Wick at the horizontal centre, from the y of the maximum to the y of the
                // minimum.
                canvas.drawLine(barWidth / 2, priceToY(priceContent.maxPrice), barWidth / 2, priceToY(priceContent.minPrice), risePaint);
                // Higher prices map to smaller y, so oy > py means the price is above the opening.
                // Each branch passes the smaller y as the rectangle's top.
                if(oy > py){
                    canvas.drawRect(
                            barMidLeft,
                            py,
                            barMidRight,
                            oy,
                            risePaint);
                }else if(oy < py){
                    canvas.drawRect(
                            barMidLeft,
                            oy,
                            barMidRight,
                            py,
                            risePaint);
                }else{
                    // Equal prices give a zero-height body, so a horizontal line is drawn in its
                    // place.
                    canvas.drawLine(
                            barMidLeft,
                            oy,
                            barMidRight,
                            py,
                            risePaint);
                }
            }catch (Exception e){
                // A null or malformed price string lands here, and the bar is skipped for this
                // frame.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        barWidth = DrawUtil.measureWidth(widthMeasureSpec);
        barHeight = DrawUtil.measureHeight(heightMeasureSpec);
    }


    /**
     * Replaces the data and requests a redraw; postInvalidate may be called from a non-UI thread.
     */
    public void setItemStockData(ItemPriceContent priceContent){
        this.priceContent = priceContent;
        postInvalidate();
    }

    /**
     * Maps a price string to a y coordinate: barHeight minus the distance from the minimum times
     * pixels per unit. Example: height 100, max 12, min 10, price 11 gives unit = 100 / (10 - 12)
     * = -50, then |(11 - 10) * -50| = 50, so the result is 50. The max maps to 0 and the min to
     * 100. Returns 0 when any value fails to parse.
     */
    private float priceToY(String _price){
        float res = 0;
        try {
            float[] maxMin = {Float.valueOf(priceContent.maxPrice), Float.valueOf(priceContent.minPrice)};
            float price = Float.valueOf(_price);
            Float unit = barHeight/(maxMin[1] - maxMin[0]);
            // When max equals min the division by zero gives an infinite unit, and the price is
            // placed at mid-height.
            if(unit.isInfinite()) return barHeight/2f;
            res = barHeight;
            res -= Math.abs((price - maxMin[1])*unit);
        }catch (Exception e){
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Copies the six price fields from the socket record. If the copy throws, for example on a
     * null itemSocket, null is passed on and the bar is cleared.
     */
    public void setItemStockData(ItemSocket itemSocket){
        ItemPriceContent itemPriceContent = null;
        try{
            itemPriceContent = new ItemPriceContent();
            itemPriceContent.openingPrice = itemSocket.openingPrice;
            itemPriceContent.maxPrice = itemSocket.maxPrice;
            itemPriceContent.minPrice = itemSocket.minPrice;
            itemPriceContent.price = itemSocket.price;
            itemPriceContent.bullBearSell = itemSocket.bullBearSell;
            itemPriceContent.bullBearBuy = itemSocket.bullBearBuy;
        }catch (Exception e){
            itemPriceContent = null;
        }
        setItemStockData(itemPriceContent);
    }


}
