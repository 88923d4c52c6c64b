/*
 * Wraps a single price, kept as a string in content.
 */
package com.talrevex.chipquarterback.domain;

public class ItemStockPrice {
    public String content; //例如 : 120.50 等價格
}
