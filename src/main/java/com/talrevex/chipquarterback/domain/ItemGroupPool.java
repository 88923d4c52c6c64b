/*
 * Serializable named stock group; its stock list starts empty, not null.
 */
package com.talrevex.chipquarterback.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ItemGroupPool implements Serializable {
    public String groupId;
    public String groupName;
    public List<ItemStockData> stocks = new ArrayList<>();
}
