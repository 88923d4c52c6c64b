/*
 * Member fields plus one secondId string for the industry overview.
 */
package com.talrevex.chipquarterback.domain.result;

// 產業大盤
public class ItemResultIndustry extends ItemResultMember {
    public String secondId;
}
