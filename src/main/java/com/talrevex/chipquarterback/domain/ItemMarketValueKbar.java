package com.talrevex.chipquarterback.domain;

//台指期貨Data
public class ItemMarketValueKbar {
	public String openPrice;     //開盤
	public String highPrice;     //最高
	public String lowPrice;      //最低
	public String closePrice;    //收盤
	public String tradingDate;   //成交時間
}
