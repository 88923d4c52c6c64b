/*
 * Account login fields: version, account and pwd, on shared device fields.
 */
package com.talrevex.chipquarterback.domain.result;

// 登入,參數
public class ItemResultLogin extends ItemResultBase {
    public String version;
    public String account;
    public String pwd;
}
