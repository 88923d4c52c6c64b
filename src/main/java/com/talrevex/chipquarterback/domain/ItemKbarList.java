/*
 * Wraps a list of ItemPriceKbar entries that starts empty, not null.
 */
package com.talrevex.chipquarterback.domain;

import java.util.ArrayList;
import java.util.List;

public class ItemKbarList {
    public List<ItemPriceKbar> listKbar = new ArrayList<>();
}
