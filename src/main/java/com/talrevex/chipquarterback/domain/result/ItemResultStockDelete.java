/*
 * Member fields plus stockIds, a list of ItemStockData left null until assigned.
 */
package com.talrevex.chipquarterback.domain.result;

import com.talrevex.chipquarterback.domain.ItemStockData;

import java.util.List;

// 刪除自選股，參數
public class ItemResultStockDelete extends ItemResultMember {
    public List<ItemStockData> stockIds;
}
