/*
 * Match send fields plus prevND, which defaults to the string "0".
 */
package com.talrevex.chipquarterback.domain.result;

// 分K傳送參數
public class ItemResultSendKbar extends ItemResultSendMatch {
    public String prevND = "0";
}
