/*
 * Plain holder of one time string and four data strings.
 */
package com.talrevex.graphview;

/**
 * 即時電位 資料來源 複數
 */
public class ItemBallData {

    public String time;
    public String data1;
    public String data2;
    public String data3;
    public String data4;
}
