/*
 * Stock group fields with groupId and groupName; stocks starts as an empty mutable list, so it is
 * not null after construction.
 */
package com.talrevex.chipquarterback.domain.result;

import com.talrevex.chipquarterback.domain.ItemStockData;

import java.util.ArrayList;
import java.util.List;

// 分組股票API , 參數
public class ItemResultGroup extends ItemResultMember{
    public String groupId;
    public String groupName;
    public List<ItemStockData> stocks = new ArrayList<>();
}
