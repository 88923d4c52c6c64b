/*
 * Member fields plus type, id and page, all held as strings.
 */
package com.talrevex.chipquarterback.domain.result;

// 重訊/新聞 回傳參數
public class ItemResultType extends ItemResultMember{
    public String type;
    public String id;
    public String page;
}
