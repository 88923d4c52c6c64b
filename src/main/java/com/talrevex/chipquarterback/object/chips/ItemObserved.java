/*
 * Pairs a stock's live socket data with its pool entry.
 */
package com.talrevex.chipquarterback.object.chips;

import com.talrevex.chipquarterback.domain.ItemSocket;
import com.talrevex.chipquarterback.domain.ItemStockPool;

public class ItemObserved {
    public ItemSocket socket;
    public ItemStockPool pool;
}
