/*
 * Member fields plus deviceVersion, the only value this holder adds.
 */
package com.talrevex.chipquarterback.domain.result;

// 取得APP版本，參數
public class ItemResultAppVersion extends ItemResultMember {
    public String deviceVersion;
}
