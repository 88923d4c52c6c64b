/*
 * Minimal RecyclerView view holder that only passes the item view to its superclass.
 */
package com.talrevex.chipquarterback.utils.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View view) {
        super(view);
    }
}
