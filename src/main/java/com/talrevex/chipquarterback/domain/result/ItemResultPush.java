/*
 * Member fields plus push_status, held as a string rather than a flag.
 */
package com.talrevex.chipquarterback.domain.result;

// Push, 參數
public class ItemResultPush extends ItemResultMember {
    public String push_status;
}
