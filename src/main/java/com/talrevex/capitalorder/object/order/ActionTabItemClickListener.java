/*
 * Reacts to a tap on the order dialog's action tab bar by switching the dialog into delete,
 * change-price or reduce-quantity mode. It reads the tapped tab's label from the dialog's
 * actionTabs list and loads the matching detail list into detailTabBar. For the price and quantity
 * modes it posts a runnable that shows and sets up the input field.
 */
package com.talrevex.capitalorder.object.order;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.talrevex.capitalorder.object.tabbar.TabBar;

class ActionTabItemClickListener implements TabBar.OnItemClickListener {
    final boolean oddLot;
    final OrderDialog dialog;

    /**
     * oddLot is passed on to QuantityTabRunnable, where it picks the default quantity typed into
     * the input.
     */
    ActionTabItemClickListener(OrderDialog dialog, boolean oddLot) {
        this.dialog = dialog;
        this.oddLot = oddLot;
    }

    @Override
    public void onNTouch(@Nullable TextView textView, int focusPosition, @Nullable MotionEvent event, int realIndex) {
        // The tab's label at focusPosition picks the mode, so reordering or renaming entries in
        // actionTabs changes which branch runs; a label that matches no case does nothing.
        switch (this.dialog.actionTabs.get(focusPosition)) {
            case "刪單":
                this.dialog.detailTabBar.setDataSource(this.dialog.fullDetailItems, null, 0);
                // Delete needs no input, so the field is hidden and the confirm button is
                // relabelled; the other modes set the label back to "確認".
                this.dialog.quantityEditText.setVisibility(View.GONE);
                this.dialog.confirmButton.setText("取消委託");
                return;
            case "改價":
                this.dialog.detailTabBar.setDataSource(this.dialog.priceItems, null, 0);
                ((Activity)this.dialog.context).runOnUiThread(new PriceTabRunnable(this));
                return;
            case "減量":
                this.dialog.detailTabBar.setDataSource(this.dialog.quantityItems, null, 0);
                ((Activity)this.dialog.context).runOnUiThread(new QuantityTabRunnable(this));
                return;
            default:
                return;
        }
    }
}
