/*
 * Reads fields by fixed column index (日期 through 六十日均價), either from a stored row chosen by
 * position or from a row passed in. Any row read here needs at least six fields, and index lookups
 * throw IndexOutOfBoundsException when Data has no such row.
 */
package com.talrevex.graphview;

import java.util.ArrayList;
import java.util.Collections;

public class ItemOwlMA {


    private final int 日期 = 0;
    private final int 股票代號 = 1;
    private final int 股票名稱 = 2;
    private final int 五日均價 = 3;
    private final int 二十日均價 = 4;
    private final int 六十日均價 = 5;

    private ArrayList<ArrayList<String>> Data = new ArrayList<ArrayList<String>>();
    private ArrayList<String> Title;

    public ItemOwlMA() {

    }

    // mark. 整理後的資料
    public String get20MA(int index) {
        return Data.get(index).get(二十日均價);

    }

    public String get20MA(ArrayList<String> data) {
        return data.get(二十日均價);

    }

    public String get5MA(int index) {
        return Data.get(index).get(五日均價);

    }

    public String get5MA(ArrayList<String> data) {
        return data.get(五日均價);

    }

    public String get60MA(int index) {
        return Data.get(index).get(六十日均價);

    }

    public String get60MA(ArrayList<String> data) {
        return data.get(六十日均價);

    }

    public int getCount() {
        return Data.size();
    }

    public String getDate(int index) {
        return Data.get(index).get(日期);
    }

    public String getName(int index) {
        return Data.get(index).get(股票名稱);
    }

    // 取得某筆資料
    public ArrayList<String> getPosition(int position) {
        // Returns the stored row itself, so changes to it show up in later lookups.
        return Data.get(position);
    }

    public String getSymbol(int index) {
        return Data.get(index).get(股票代號);

    }

    /**
     * Reverses the row order in place, so index lookups made after it count from the other end.
     */
    public void reverse() { // 反轉ArrayList
        Collections.reverse(Data);
    }


}
