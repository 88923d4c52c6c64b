/*
 * Declares a single callback, onDouble, that takes no arguments and returns nothing.
 */
package com.talrevex.capitalorder.object.fifth.tools;

public interface OnDoubleClickListener {
    void onDouble();
}
