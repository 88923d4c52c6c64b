/*
 * Adds a single code string to the member token and device fields.
 */
package com.talrevex.chipquarterback.domain.result;

// 修改密碼/忘記密碼,參數
public class ItemResultOTP extends ItemResultMember {

    public String code;
}
