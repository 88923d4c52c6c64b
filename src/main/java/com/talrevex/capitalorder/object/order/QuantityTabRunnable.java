/*
 * Sets up quantity-reduce mode on the UI thread: it shows the input with a default of "1" when
 * oddLot is set or "1000" when it is not, attaches step controls limited by the order's remaining
 * quantity, and sets the confirm label back to "確認".
 */
package com.talrevex.capitalorder.object.order;

import android.view.View;

class QuantityTabRunnable implements Runnable {
    final ActionTabItemClickListener listener;

    QuantityTabRunnable(ActionTabItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.dialog.quantityEditText.setVisibility(View.VISIBLE);
        this.listener.dialog.quantityEditText.setEditText(this.listener.oddLot ? "1" : "1000");
        boolean isL = this.listener.dialog.buildLayout();
        // remainingQty must be a plain integer string; anything else makes Integer.valueOf throw
        // here.
        this.listener.dialog.quantityEditText.setStepTouchListeners(isL, Integer.valueOf(this.listener.dialog.replyData.remainingQty));
        this.listener.dialog.confirmButton.setText("確認");
    }
}
