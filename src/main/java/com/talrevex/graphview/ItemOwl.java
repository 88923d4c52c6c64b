/*
 * Reads one record from a flat list of strings: each getter adds monthOffset to a fixed column
 * index and parses with Float.valueOf or Integer.valueOf where a number is returned.
 * setMonthOffset shifts every lookup by the same amount, and setData swaps the list without
 * resetting the offset.
 */
package com.talrevex.graphview;

import java.util.ArrayList;

public class ItemOwl {
    private final int 日期 = 0;
    private final int 股票代號 = 1;
    private final int 股票名稱 = 2;
    private final int 開盤價 = 3;
    private final int 最高價 = 4;
    private final int 最低價 = 5;
    private final int 收盤價 = 6;
    private final int 成交量 = 7;
    private final int 漲跌 = 8;
    private final int 漲幅 = 9;

    private ArrayList<String> Data;
    private int monthOffset = 0;

    public ItemOwl(ArrayList<String> data) {
        this.Data = data;
    }

    /**
     * Integer.valueOf throws NumberFormatException for text with a decimal point or blanks; any
     * getter throws IndexOutOfBoundsException when offset plus index passes the end.
     */
    public int getAmount() {
        return Integer.valueOf(Data.get(monthOffset + 成交量));
    }

    public float getClose() {
        return Float.valueOf(Data.get(monthOffset + 收盤價));
    }

    /**
     * Returns the size of the whole list, and monthOffset does not change it.
     */
    public int getCount() {
        return Data.size();
    }

    public String getDate() {
        return Data.get(monthOffset + 日期);
    }

    public float getHeight() {
        return Float.valueOf(Data.get(monthOffset + 最高價));
    }

    public float getLow() {
        return Float.valueOf(Data.get(monthOffset + 最低價));
    }

    public String getName() {
        return Data.get(monthOffset + 股票名稱);
    }

    public float getOpen() {
        return Float.valueOf(Data.get(monthOffset + 開盤價));
    }

    public float getRate() {
        return Float.valueOf(Data.get(monthOffset + 漲幅));
    }

    public String getSymbol() {
        return Data.get(monthOffset + 股票代號);
    }

    public String getUpDown() {
        return Data.get(monthOffset + 漲跌);
    }

    public void setData(ArrayList<String> Data) {
        this.Data = Data;
    }

    public void setMonthOffset(int monthOffset) {
        this.monthOffset = monthOffset;
    }


}
