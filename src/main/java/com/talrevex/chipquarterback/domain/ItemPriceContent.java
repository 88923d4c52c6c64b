package com.talrevex.chipquarterback.domain;

//未與股票聯兩端資料(-1)
//重要資訊
public class ItemPriceContent {
    public String type; //股票種類-從Owl
    public String symbol; //股票代號
    public String name; //股票名稱
    public String updateTime; //更新時間
    public String reference; //參考價
    public String maxPrice; //最大額度內成交最高價
    public String minPrice; //最小額度內成交最低價
    public String price; //現價
    public String spread; //點差(現價-參考價)
    public String match; //撮合狀態
    public String tradingSession; //交易別
    public String exchange; //交易所
    public String singleVolume; //單量
    public String totalAmount; //今日累積成交值
    public String dayHighLow; //當日(max & min price)
    public String averagePrice; //成交均價

    //黃金行情
    public String openingPrice; //早盤開盤價
    public String rate; //幣值(原rate)
    public String bullBearRefPx; //牛熊證標的參考價 > WxrrantBS
    public float bullBearBuy; //牛熊證價內價外=雙(買價) > WxrrantIYO
    public float bullBearSell; //牛熊證價內價外=雙(賣價) > WxrrantIYO

    public String details; //明細
    public String bestBuy; //最佳買價
    public String bestSell; //最佳賣價
}
