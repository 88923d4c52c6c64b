/*
 * Sets up the price-change mode on the UI thread: it shows the input filled with the order's
 * formatted price, binds the input's buttons and sets the confirm label back to "確認".
 */
package com.talrevex.capitalorder.object.order;

import android.view.View;

class PriceTabRunnable implements Runnable {
    final ActionTabItemClickListener listener;

    PriceTabRunnable(ActionTabItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.dialog.quantityEditText.setVisibility(View.VISIBLE);
        this.listener.dialog.quantityEditText.setEditText(this.listener.dialog.plugin.formatPrice(this.listener.dialog.replyData.price));
        this.listener.dialog.quantityEditText.bindButtonListeners();
        this.listener.dialog.confirmButton.setText("確認");
    }
}
