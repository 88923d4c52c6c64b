/*
 * Vote fields on member fields: rate, rebotType, type and total, all strings.
 */
package com.talrevex.chipquarterback.domain.result;

// 投票
public class ItemResultVote extends ItemResultMember {
    public String rate;
    public String rebotType;
    public String type;
    public String total;
}
