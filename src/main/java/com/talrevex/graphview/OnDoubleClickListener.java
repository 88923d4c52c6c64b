package com.talrevex.graphview;

/**
 * Callback fired for a double click on a chart; the same interface as the order module's.
 */
public interface OnDoubleClickListener extends com.talrevex.capitalorder.object.fifth.tools.OnDoubleClickListener {
}
