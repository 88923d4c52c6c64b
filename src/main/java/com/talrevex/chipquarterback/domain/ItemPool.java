/*
 * Serializable holder for ItemGroupPool groups; the list stays null until assigned.
 */
package com.talrevex.chipquarterback.domain;

import java.io.Serializable;
import java.util.List;

public class ItemPool implements Serializable {
    public List<ItemGroupPool> combinationList;
}
