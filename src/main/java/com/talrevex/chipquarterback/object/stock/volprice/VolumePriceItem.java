/*
 * Holds one row of the price-volume table. Price and volume are stored as strings and parsed back
 * whenever the row is sorted, marked or bound. Percent is the row's share of the total volume. The
 * two colour fields hold resolved colour ints, not resource ids.
 */
package com.talrevex.chipquarterback.object.stock.volprice;

public class VolumePriceItem {

    private String label; // 高 開 低
    private String price; // 價格
    private String volume; // 量
    private float percent; // 量比例 %
    private int labelColor;
    private int priceColor;

    public String getLabel() {
        return label;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public String getPrice() {
        return price;
    }

    public int getPriceColor() {
        return priceColor;
    }

    public String getVolume() {
        return volume;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getLabelColor() {
        return labelColor;
    }

    public float getPercent() {
        return percent;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public void setPriceColor(int priceColor) {
        this.priceColor = priceColor;
    }

    public void setLabelColor(int labelColor) {
        this.labelColor = labelColor;
    }
}
