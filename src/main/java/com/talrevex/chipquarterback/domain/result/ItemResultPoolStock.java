/*
 * Member fields plus one stockNo string naming the requested stock.
 */
package com.talrevex.chipquarterback.domain.result;

// 十大行庄 
public class ItemResultPoolStock extends ItemResultMember {
    public String stockNo;
}
