/*
 * Builds the order popup's view tree in code: a dimmed full-screen background that holds a centred
 * content column and a close button. The column holds the action tab bar, a two-column detail
 * grid, a quantity or price input that starts hidden, and a confirm button. The constructor builds
 * everything at once, and the widgets are exposed as public fields so OrderDialog and its tab
 * helpers can fill and toggle them.
 */
package com.talrevex.capitalorder.object.order;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.object.order.tools.VariableEditText;
import com.talrevex.capitalorder.object.tabbar.TabBar;
import com.talrevex.capitalorder.utils.base.BaseDialog;
import com.talrevex.capitalorder.utils.base.BaseGridLayoutManager;

/**
 * Widget fields are assigned once by buildLayout in the constructor, so subclasses can use them as
 * soon as super(context) returns.
 */
class OrderDialogLayout extends BaseDialog {
    public ImageView closeButton;
    public TabBar actionTabBar;
    public TabBar detailTabBar;
    public VariableEditText quantityEditText;
    public TextView confirmButton;

    public OrderDialogLayout(@NonNull Context context) {
        super(context, R.style.dialogBgStyle);
        buildLayout();
    }

    /**
     * Sizes go through resizeUtil.scale, so every padding and margin is given in the base units
     * that helper expects.
     */
    private void buildLayout() {
        RelativeLayout root_relativeLayout = new RelativeLayout(context);
        ViewGroup.LayoutParams root_relativeLayout_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root_relativeLayout.setPadding(resizeUtil.scale(10), 0, resizeUtil.scale(10), 0);
        // A half-transparent black backdrop behind the centred content.
        root_relativeLayout.setBackgroundColor(Color.parseColor("#80000000"));
        // Tapping the backdrop cancels the dialog, which runs any cancel listener such as
        // OrderDialog's stream cleanup.
        root_relativeLayout.setOnClickListener(v -> dialog.cancel());

        LinearLayout content_linearLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams content_linearLayout_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        content_linearLayout_params.addRule(RelativeLayout.CENTER_IN_PARENT);
        content_linearLayout.setBackgroundColor(Color.parseColor("#FF1D3660"));
        content_linearLayout.setOrientation(LinearLayout.VERTICAL);
        // The id lets the close button be placed above this column with a RelativeLayout rule.
        content_linearLayout.setId(R.id.order_dialog_content_layout);
        // swallow clicks so they do not reach the cancelling background
        content_linearLayout.setOnClickListener(v -> {
        });

        // Action tabs: unfocused tabs get a darker background and muted text, and the focused tab
        // gets white text.
        actionTabBar = new TabBar(context, false) {

            @Override
            public void nonFocusStyle(TextView view) {
                view.setBackgroundColor(Color.parseColor("#FF2F4A83"));
                view.setTextColor(Color.parseColor("#FF6B91C8"));
            }

            @Override
            public void takeFocusStyle(TextView view) {
                view.setTextColor(Color.WHITE);
            }

            @Override
            public void onBindViewHolder(TabBar.AdapterTab.ViewHolder holder, int position, Object itemData) {
                holder.label.setPadding(0, resizeUtil.scale(10), 0, resizeUtil.scale(10));
                holder.label.setTextSize(18);
            }
        };
        LinearLayout.LayoutParams actionTabBar_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionTabBar.setShowType(2);
        content_linearLayout.addView(actionTabBar, actionTabBar_params);

        // Detail grid: the focus styles are empty, so no row looks selected.
        detailTabBar = new TabBar(context, false) {

            @Override
            public void nonFocusStyle(TextView label) {
            }

            @Override
            public void takeFocusStyle(TextView label) {
            }

            @Override
            public void onBindViewHolder(TabBar.AdapterTab.ViewHolder holder, int position, Object itemData) {
                // Each cell fills its grid column so that left or right gravity lines labels and
                // values up along the edges.
                holder.label.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                holder.label.setPadding(0, resizeUtil.scale(5), 0, resizeUtil.scale(5));
                holder.label.setTextColor(Color.WHITE);
                holder.label.setTextSize(18);
                // The text is read as HTML, so markup in an item string is rendered rather than
                // shown as characters.
                holder.label.setText(Html.fromHtml(itemData.toString()));
                // Even positions are labels, set to the left, and odd positions are values, set to
                // the right, matching the label, value lists OrderDialog supplies.
                if (position % 2 == 0) holder.label.setGravity(Gravity.LEFT);
                else holder.label.setGravity(Gravity.RIGHT);
            }
        };
        LinearLayout.LayoutParams detailTabBar_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        detailTabBar.setPadding(resizeUtil.scale(15), resizeUtil.scale(10), resizeUtil.scale(15), resizeUtil.scale(10));
        // Two columns turn each label, value pair into one row.
        detailTabBar.setLayoutManager(new BaseGridLayoutManager(context, 2));
        // Turned off so no cell takes focus on its own when the data changes.
        detailTabBar.autoFocus = false;
        content_linearLayout.addView(detailTabBar, detailTabBar_params);

        quantityEditText = new VariableEditText(context);
        LinearLayout.LayoutParams quantityEditText_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resizeUtil.scale(30));
        quantityEditText_params.setMargins(resizeUtil.scale(10), resizeUtil.scale(10), resizeUtil.scale(10), resizeUtil.scale(20));
        // Hidden until the price or quantity tab shows it; the delete tab hides it again.
        quantityEditText.setVisibility(View.GONE);
        content_linearLayout.addView(quantityEditText, quantityEditText_params);

        confirmButton = new TextView(context);
        LinearLayout.LayoutParams confirmButton_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        confirmButton.setPadding(0, resizeUtil.scale(10), 0, resizeUtil.scale(10));
        confirmButton.setBackgroundResource(R.color.alert_confirm_bg);
        confirmButton.setTextColor(Color.WHITE);
        confirmButton.setGravity(Gravity.CENTER);
        confirmButton.setTextSize(16);
        confirmButton.setText("確認");
        content_linearLayout.addView(confirmButton, confirmButton_params);

        closeButton = new ImageView(context);
        RelativeLayout.LayoutParams closeButton_params = new RelativeLayout.LayoutParams(resizeUtil.scale(30), resizeUtil.scale(30));
        closeButton_params.setMargins(0, 0, resizeUtil.scale(10), 0);
        // ABOVE needs the content column's id, which is set earlier, so the button sits just over
        // the column's top right.
        closeButton_params.addRule(RelativeLayout.ABOVE, R.id.order_dialog_content_layout);
        closeButton_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton.setPadding(resizeUtil.scale(7), resizeUtil.scale(7), resizeUtil.scale(7), resizeUtil.scale(7));
        closeButton.setImageResource(R.mipmap.btn_close);

        root_relativeLayout.addView(content_linearLayout, content_linearLayout_params);
        root_relativeLayout.addView(closeButton, closeButton_params);
        dialog.setContentView(root_relativeLayout, root_relativeLayout_params);

        // The dialog can be closed with the back button or by touching outside it.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
    }
}
