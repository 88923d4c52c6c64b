/*
 * Member fields plus pool, a list of ItemGroupPool that starts empty rather than null.
 */
package com.talrevex.chipquarterback.domain.result;

import com.talrevex.chipquarterback.domain.ItemGroupPool;

import java.util.ArrayList;
import java.util.List;

// 十大行庄
public class ItemResultSandPool extends ItemResultMember {
    public List<ItemGroupPool> pool = new ArrayList<>();
}
