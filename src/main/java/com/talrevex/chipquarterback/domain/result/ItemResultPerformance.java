/*
 * Member fields plus firstId and secondId, both kept as strings.
 */
package com.talrevex.chipquarterback.domain.result;

// performance 績效追蹤
public class ItemResultPerformance extends ItemResultMember {
    public String firstId;
    public String secondId;
}
