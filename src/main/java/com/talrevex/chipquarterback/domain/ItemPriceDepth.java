/*
 * Holds multi-level quotes for one symbol, with separate buy and sell lists of prices and amounts
 * plus a depth string for each side.
 */
package com.talrevex.chipquarterback.domain;

import java.util.List;

//多檔報價資訊
public class ItemPriceDepth {
	public String type;
	public String symbol;                  //代碼
	public String tradingSession;          //交易別
	public String depthBuy;                //多檔買價深度
	public String depthSell;               //多檔賣價深度
	public List<String> pricesBuy;         //多檔買價成交價
	public List<String> amountsBuy;        //多檔買價委託量
	public List<String> pricesSell;        //多檔賣價成交價
	public List<String> amountsSell;       //多檔賣價委託價
}
