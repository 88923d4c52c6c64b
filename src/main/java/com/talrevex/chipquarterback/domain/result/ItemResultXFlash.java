/*
 * Member fields plus six XFlash values, such as member_id and is_pay, all held as strings.
 */
package com.talrevex.chipquarterback.domain.result;

// XFlash API 參數
public class ItemResultXFlash extends ItemResultMember {
    public String member_id;
    public String member_account;
    public String sales_type;
    public String product_id;
    public String is_pay;
    public String no;
}
