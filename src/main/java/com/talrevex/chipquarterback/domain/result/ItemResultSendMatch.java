/*
 * Standalone symbol and exchange fields with no device fields; compressedTillNow defaults to "1".
 */
package com.talrevex.chipquarterback.domain.result;

// 分價傳送參數
public class ItemResultSendMatch {
    public String symbol;
    public String exchange;
    public String compressedTillNow = "1";
}
