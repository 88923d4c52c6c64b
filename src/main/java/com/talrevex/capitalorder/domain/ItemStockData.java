package com.talrevex.capitalorder.domain;

import java.io.Serializable;

/**
 * One entry of the stock master list.
 */
public class ItemStockData implements Serializable {
    public String stockNo;   //股票代號
    public String stockName; //股票名稱
    public String marketType;
}
