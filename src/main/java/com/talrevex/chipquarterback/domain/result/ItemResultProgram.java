/*
 * Purchase fields: receipt data, transaction id and product id on member fields.
 */
package com.talrevex.chipquarterback.domain.result;

// 購買,參數
public class ItemResultProgram extends ItemResultMember {
    public String receiptData;
    public String transactionId;
    public String productId;
}
