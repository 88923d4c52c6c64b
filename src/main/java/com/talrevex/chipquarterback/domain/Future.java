/*
 * Holds a stock code, stock name and type as public strings.
 */
package com.talrevex.chipquarterback.domain;

public class Future {
    public String stockNo;   //股票代號
    public String stockName; //股票名稱
    public String type;      //股票種類
}
