/*
 * Holds one time-and-sales record for VolumeTimeAdapter. Prices stay as strings because the
 * adapter checks for "--", "0.00" and "0.0" as text before parsing. The latest price has to parse
 * as a float when the row is bound, while a reference price that does not parse falls back to 0.
 * Volume is an int shown as it is.
 */
package com.talrevex.chipquarterback.object.stock.volprice;

public class VolumeTimeItem {
    private String time;
    private String bidPrice;
    private String askPrice;
    private String latestPrice;
    private String referencePrice;
    private int volume;

    public String getBidPrice() {
        return bidPrice;
    }

    public String getTime() {
        return time;
    }

    public String getAskPrice() {
        return askPrice;
    }

    public String getReferencePrice() {
        return referencePrice;
    }

    public String getLatestPrice() {
        return latestPrice;
    }

    public int getVolume() {
        return volume;
    }

    public void setBidPrice(String bidPrice) {
        this.bidPrice = bidPrice;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setAskPrice(String askPrice) {
        this.askPrice = askPrice;
    }

    public void setReferencePrice(String referencePrice) {
        this.referencePrice = referencePrice;
    }

    public void setLatestPrice(String latestPrice) {
        this.latestPrice = latestPrice;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}
