/*
 * Member fields plus a single id, held as a string.
 */
package com.talrevex.chipquarterback.domain.result;

// 主力大戶
public class ItemResultResearch extends ItemResultMember {
    public String id;
}
