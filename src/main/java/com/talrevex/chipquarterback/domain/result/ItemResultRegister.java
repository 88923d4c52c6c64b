/*
 * Registration fields on the device base, declaring its own memberToken field.
 */
package com.talrevex.chipquarterback.domain.result;

// 註冊,參數
public class ItemResultRegister extends ItemResultBase {
    public String account;
    public String mobile;
    public String pwd1;
    public String pwd2;
    public String memberToken;
}
