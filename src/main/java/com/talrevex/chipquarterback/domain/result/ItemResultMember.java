/*
 * Adds memberToken to the shared device fields; most holders here extend it.
 */
package com.talrevex.chipquarterback.domain.result;

// 會員,參數
public class ItemResultMember extends ItemResultBase {
    public String memberToken;
}
