/*
 * Push edit fields on member fields; all six added values, including show_time and status, are
 * strings.
 */
package com.talrevex.chipquarterback.domain.result;

// 推播編輯, 參數
public class ItemResultPushEdit extends ItemResultMember {
    public String show_time;
    public String rebot_type;
    public String id;
    public String content;
    public String name;
    public String status;
}
