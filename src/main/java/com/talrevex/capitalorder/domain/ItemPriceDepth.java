package com.talrevex.capitalorder.domain;

import java.util.List;

/**
 * One five-level book of /topic/stock1.&lt;no&gt;; AppUtil.parseDepth splits the depth texts.
 */
public class ItemPriceDepth {
    public String symbol;             //代碼
    public String depthBuy;           //買價,量,買價,量...
    public String depthSell;          //賣價,量,賣價,量...
    public List<String> pricesBuy;
    public List<String> amountsBuy;
    public List<String> pricesSell;
    public List<String> amountsSell;
}
