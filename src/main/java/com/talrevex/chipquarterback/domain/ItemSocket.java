package com.talrevex.chipquarterback.domain;

public class ItemSocket {
    public String stockNum = ""; //股票編號
    public String stockName = ""; //股票名稱
    public String stockPrice = ""; //股票價格
    public String diffPrice = ""; //即時漲跌
    public String rate;
    public String singleVolume;
    public String totalAmount; //交易筆數
    public String updateTime; //更新時間
    public float match3dayHigh; //3日最高點
    public float sell = 0; //外盤
    public float buy = 0; //內盤
    public float total = 0; //量體
    public int foreign_investor;    //外資
    public int investment_trust;    //投信
    public int major;               //主力(包含外資與投信)
    public String price = "0";                   //價格
    public String maxPrice = "0";                //最大價格
    public String minPrice = "0";                //最小價格
    public String openingPrice;
    public String reference = "0";               //參考價(昨收)
    public String spread = "0";                  //價差
    public float stockScore = -999;
    public float stockKD = 50;
    public float stockMACD;
    public float stockTrend;
    public float stockRSI = 50;
    public float stockAVG;
    public int resBG;
    public int buyCombo; //0x0000 0000 0000 JNJK HGFE ACDB //高低 主力 外資 投信 組合
    public int sellCombo; //0x0000 0000 0000 JNJK HGFE ACDB //高低 主力 外資 投信 組合
    public int foreignBuy; //外資買
    public int foreignSell; //外資賣
    public int majorbuy; //主力買
    public int trustBuy; //投信買
    public int trustSell; //投信賣
    public int totalMajor; //主力合計
    public int totalRetail; //散戶合計
    public float hotScale;//熱點比例 三日主力 / (三日內外盤+內盤-成交量 * 1.3)
    public float bullBearSell; //牛熊證標的價內價外-賣
    public float bullBearBuy; //牛熊證標的價內價外-買
}
