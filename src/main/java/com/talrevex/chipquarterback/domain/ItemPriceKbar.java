package com.talrevex.chipquarterback.domain;

public class ItemPriceKbar {
	public String symbol; //股票代號
	public String exchange; //交易所
	public String kbar; //Map
	public String kbars; //List     //股票分鐘資訊
}
