package com.talrevex.capitalorder.domain;

/**
 * One quote of /topic/stock0.&lt;no&gt;; AppUtil.parsePriceContent fills the derived fields.
 */
public class ItemPriceContent {
    public String type; //股票種類
    public String symbol; //股票代號
    public String name; //股票名稱
    public String updateTime; //更新時間
    public String reference; //參考價
    public String maxPrice; //最高價
    public String minPrice; //最低價
    public String price; //現價
    public String spread; //點差(現價-參考價)
    public String match; //撮合:價,單量,總量,[開盤價,]時間[,最佳買,最佳賣]
    public String singleVolume; //單量
    public String totalAmount; //今日累積成交量
    public String dayHighLow; //當日最高,最低
    public String openingPrice; //開盤價
    public String rate; //漲跌幅
    public String bullBearRefPx; //漲停,跌停,參考價
    public float bullBearBuy; //跌停價
    public float bullBearSell; //漲停價
    public String bestBuy; //最佳買價
    public String bestSell; //最佳賣價
}
