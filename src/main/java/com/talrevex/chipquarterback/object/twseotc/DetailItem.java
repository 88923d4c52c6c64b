package com.talrevex.chipquarterback.object.twseotc;

import java.math.BigDecimal;

/**
 * One trade detail row. DetailAdapter requires time, both prices, totalAmount and tradeValue to be
 * non-null.
 */
public class DetailItem {

    public String time; // 交易時間

    public String closePrice; // 成交價

    public String referencePrice; // 昨收

    public BigDecimal totalAmount; // 總用量

    public String tradeCount; // 雙方成交筆

    public String tradeValue; // 成交值

    public String volume; // 成交量
}
