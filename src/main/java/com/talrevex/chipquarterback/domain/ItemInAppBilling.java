/*
 * Holds an in-app purchase data string and its signature string.
 */
package com.talrevex.chipquarterback.domain;

public class ItemInAppBilling {
    public String data; //購買訊息
    public String signature; //訊息表頭(加密後)
}
