/*
 * Pairs a clicked list position with its RecyclerView adapter.
 */
package com.talrevex.chipquarterback.domain;

import androidx.recyclerview.widget.RecyclerView;

public class ItemCall {
    public int position; //點選位置
    public RecyclerView.Adapter adapter;
}
