package com.talrevex.capitalorder.object.fifth;

import android.content.Context;
import android.view.MotionEvent;

import java.util.List;

/**
 * The five-level book of the order page: the chart view's book under the order page's names, plus
 * a tap on a row that hands that row's price (bids on the left half, asks on the right) to
 * OnClickFifthListener.
 */
public class FifthOderView extends com.talrevex.graphview.fifth.FifthOderView {

    private boolean headerShown, footerShown;
    private List<String> bids, asks;
    private OnClickFifthListener clickFifthListener;

    public FifthOderView(Context context) {
        super(context);
    }

    public void setDisplayOptions(boolean showHeader, boolean showFooter) {
        headerShown = showHeader;
        footerShown = showFooter;
        setShowFlags(showHeader, showFooter);
    }

    public void setDepthData(List<String> bidPrices, List<String> bidVolumes, List<String> askPrices, List<String> askVolumes) {
        bids = bidPrices;
        asks = askPrices;
        setData(bidPrices, bidVolumes, askPrices, askVolumes);
        postInvalidate();
    }

    /** Reference, limit-up and limit-down prices. */
    public void setReferencePrice(float reference, float limitUp, float limitDown, boolean isBullBearRefPx) {
        setOpenPrice(reference, limitUp, limitDown, isBullBearRefPx);
    }

    public void setOnClickFifthListener(OnClickFifthListener listener) {
        clickFifthListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clickFifthListener != null && event.getAction() == MotionEvent.ACTION_UP && getHeight() > 0) {
            float rowHeight = getHeight() / (5f + (headerShown ? 1 : 0) + (footerShown ? 1 : 0));
            int row = (int) (event.getY() / rowHeight) - (headerShown ? 1 : 0);
            List<String> side = event.getX() < getWidth() / 2f ? bids : asks;
            if (side != null && row >= 0 && row < side.size()) {
                clickFifthListener.onClickFifth(side.get(row));
            }
        }
        return super.onTouchEvent(event);
    }

    public interface OnClickFifthListener {
        void onClickFifth(String price);
    }
}
