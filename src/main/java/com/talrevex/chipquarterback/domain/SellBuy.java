/*
 * Holds sell and buy figures for a symbol, both defaulting to "0".
 */
package com.talrevex.chipquarterback.domain;

public class SellBuy {
	public String symbol;
	public String sell = "0";
	public String buy = "0";
	public String exchange;
}
