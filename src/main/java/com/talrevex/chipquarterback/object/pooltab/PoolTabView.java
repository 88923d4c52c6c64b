/*
 * Three-tab header: a row of three text labels, each with an underline view, inflated from
 * view_pool_tab and restyled on click. One shared click handler is attached to all three labels in
 * initViews. It restyles every label and underline to mark the tapped one as current, then reports
 * a tab number to the optional PoolTabListener. No selected-tab field is kept; the current tab
 * exists only as view styling. Nothing is styled or reported before the first click, so the
 * listener should be set before then to receive it.
 */
package com.talrevex.chipquarterback.object.pooltab;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.utils.base.BaseRelativeLayout;

public class PoolTabView extends BaseRelativeLayout {
    /**
     * Both constructors store this before initViews runs, because inflation and every color lookup
     * in the click handler resolve through it.
     */
    private Context context2;
    private PoolTabView.PoolTabListener listener;
    private TextView touchText;
    private TextView chargeText;
    private TextView lineStartText;
    private View touchLine;
    private View chargeLine;
    private View lineStartLine;
    /**
     * Field initializers run right after super() and before the constructor body, so this handler
     * already exists when initViews attaches it. Each branch rewrites all three labels and both
     * hidden lines rather than only the old and new tab, so the result never depends on which tab
     * was shown before.
     */
    private DelayClickListener tabClickListener = new DelayClickListener(800) {
        @Override
        public void onDelayedClick(View view) {
            int id = view.getId();
            // Branch order is charge, lineStart, touch, but the numbers reported are 2, 3 and 1
            // respectively, so callers must go by the number, not by position in this chain.
            if (id == R.id.pool_btn_charge) {
                // The selected label gets text_tag2 and the other two get pool_tag2; touchText
                // stays bold in every branch, while the other two always use the default typeface.
                PoolTabView.this.touchText.setBackgroundResource(R.color.transparent);
                PoolTabView.this.touchText.setTextColor(ContextCompat.getColor(PoolTabView.this.context2, R.color.pool_tag2));
                PoolTabView.this.touchText.setTypeface(Typeface.DEFAULT_BOLD);
                PoolTabView.this.chargeText.setBackgroundResource(R.color.transparent);
                PoolTabView.this.chargeText.setTextColor(ContextCompat.getColor(PoolTabView.this.context2, R.color.text_tag2));
                PoolTabView.this.chargeText.setTypeface(Typeface.DEFAULT);
                PoolTabView.this.lineStartText.setBackgroundResource(R.color.transparent);
                PoolTabView.this.lineStartText.setTextColor(ContextCompat.getColor(PoolTabView.this.context2, R.color.pool_tag2));
                PoolTabView.this.lineStartText.setTypeface(Typeface.DEFAULT);
                PoolTabView.this.touchLine.setVisibility(View.INVISIBLE);
                PoolTabView.this.chargeLine.setVisibility(View.VISIBLE);
                PoolTabView.this.lineStartLine.setVisibility(View.INVISIBLE);
                // With no listener set, the click still restyles the tabs.
                if (PoolTabView.this.listener != null) {
                    PoolTabView.this.listener.onTabSelected(2);
                }
            } else if (id == R.id.pool_btn_lineStart) {
                PoolTabView.this.touchText.setBackgroundResource(R.color.transparent);
                PoolTabView.this.touchText.setTextColor(ContextCompat.getColor(PoolTabView.this.context2, R.color.pool_tag2));
                PoolTabView.this.touchText.setTypeface(Typeface.DEFAULT_BOLD);
                PoolTabView.this.chargeText.setBackgroundResource(R.color.transparent);
                PoolTabView.this.chargeText.setTextColor(ContextCompat.getColor(PoolTabView.this.context2, R.color.pool_tag2));
                PoolTabView.this.chargeText.setTypeface(Typeface.DEFAULT);
                PoolTabView.this.lineStartText.setBackgroundResource(R.color.transparent);
                PoolTabView.this.lineStartText.setTextColor(ContextCompat.getColor(PoolTabView.this.context2, R.color.text_tag2));
                PoolTabView.this.lineStartText.setTypeface(Typeface.DEFAULT);
                PoolTabView.this.touchLine.setVisibility(View.INVISIBLE);
                PoolTabView.this.chargeLine.setVisibility(View.INVISIBLE);
                PoolTabView.this.lineStartLine.setVisibility(View.VISIBLE);
                if (PoolTabView.this.listener != null) {
                    PoolTabView.this.listener.onTabSelected(3);
                }
            } else if (id == R.id.pool_btn_touch) {
                PoolTabView.this.touchText.setBackgroundResource(R.color.transparent);
                PoolTabView.this.touchText.setTextColor(ContextCompat.getColor(PoolTabView.this.context2, R.color.text_tag2));
                PoolTabView.this.touchText.setTypeface(Typeface.DEFAULT_BOLD);
                PoolTabView.this.chargeText.setBackgroundResource(R.color.transparent);
                PoolTabView.this.chargeText.setTextColor(ContextCompat.getColor(PoolTabView.this.context2, R.color.pool_tag2));
                PoolTabView.this.chargeText.setTypeface(Typeface.DEFAULT);
                PoolTabView.this.lineStartText.setBackgroundResource(R.color.transparent);
                PoolTabView.this.lineStartText.setTextColor(ContextCompat.getColor(PoolTabView.this.context2, R.color.pool_tag2));
                PoolTabView.this.lineStartText.setTypeface(Typeface.DEFAULT);
                PoolTabView.this.touchLine.setVisibility(View.VISIBLE);
                PoolTabView.this.chargeLine.setVisibility(View.INVISIBLE);
                PoolTabView.this.lineStartLine.setVisibility(View.INVISIBLE);
                if (PoolTabView.this.listener != null) {
                    PoolTabView.this.listener.onTabSelected(1);
                }
            }

        }
    };

    public PoolTabView(Context context) {
        super(context);
        this.context2 = context;
        this.initViews();
    }

    /**
     * Used when the view is declared in XML; like the code constructor, it stores the context and
     * builds the children at once.
     */
    public PoolTabView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context2 = context;
        this.initViews();
    }

    /**
     * Replaces any earlier listener; passing null stops tab reports without affecting the styling.
     */
    public void setPoolTabListener(PoolTabView.PoolTabListener listener) {
        this.listener = listener;
    }

    /**
     * Inflating with this view as root attaches the layout's children to it, and the returned root
     * is what the lookups below search. The six ids must exist in view_pool_tab, with the three
     * text ids on TextViews, or the casts and setOnClickListener calls fail.
     */
    public void initViews() {
        this.layout = (RelativeLayout)LayoutInflater.from(this.context2).inflate(R.layout.view_pool_tab, this);
        this.touchText = (TextView)this.layout.findViewById(R.id.pool_btn_touch);
        this.chargeText = (TextView)this.layout.findViewById(R.id.pool_btn_charge);
        this.lineStartText = (TextView)this.layout.findViewById(R.id.pool_btn_lineStart);
        this.touchLine = this.layout.findViewById(R.id.pool_btn_touch_line);
        this.chargeLine = this.layout.findViewById(R.id.pool_btn_charge_line);
        this.lineStartLine = this.layout.findViewById(R.id.pool_btn_lineStart_line);
        this.touchText.setOnClickListener(this.tabClickListener);
        this.chargeText.setOnClickListener(this.tabClickListener);
        this.lineStartText.setOnClickListener(this.tabClickListener);
    }

    /**
     * Called after the styling for the tapped tab has been applied, so the view already shows the
     * new selection when this runs.
     */
    public interface PoolTabListener {
        void onTabSelected(int tab);
    }
}
