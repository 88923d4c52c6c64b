/*
 * Plain holder that fastjson fills from one element of a bubble payload.
 */
package com.talrevex.chipquarterback.object.stock;

public class BubbleData {
    public String time, type;
    public int count, buy, sell;
}
