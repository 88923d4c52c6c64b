/*
 * Base layout for the order screens that stacks three parts into rootLayout in this order: a title
 * row with a tab bar, an input row with a page dropdown and a stock code box, and a
 * SwipeRefreshLayout wrapping a ViewPager2. Both section classes are inner classes, so they read
 * this view's context and resizeUtil while they build their views. initLayout, which runs from
 * every constructor, must create the sections before it adds their roots. Subclasses and
 * same-package code use the sections, refreshLayout and viewPager to fill pages and toggle
 * refreshing.
 */
package com.talrevex.capitalorder.object.order;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.object.tabbar.TabBar;
import com.talrevex.capitalorder.object.title.TitleView;
import com.talrevex.capitalorder.utils.SetResolution;
import com.talrevex.capitalorder.utils.base.BaseLinearLayout;

/**
 * base class 框架
 *
 */
class LayoutTree extends BaseLinearLayout {

    /**
     * Both are assigned in initLayout, which every constructor calls, so they are set before a
     * subclass constructor body runs.
     */
    protected TabSection tabSection;
    protected FunctionSection functionSection;

    /**
     * Starts disabled and holds viewPager as its only child.
     */
    SwipeRefreshLayout refreshLayout;
    SetResolution resolution;

    public LayoutTree(Context context) {
        super(context);
        initLayout();
    }

    public LayoutTree(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    ViewPager2 viewPager;
    /**
     * 初始化 layout
     */
    private void initLayout() {
        // Resolution is configured first, before the sections compute any sizes.
        resolution = new SetResolution();
        resolution.setBaseSize(320, 568);
        resolution.apply(context, false);

        // Each section builds its views in its own constructor; only its root view is added to
        // rootLayout below.
        tabSection = new TabSection();
        functionSection = new FunctionSection();

        viewPager = new ViewPager2(context);
        refreshLayout = new SwipeRefreshLayout(context);
        // The pager is its single child, which is the layout SwipeRefreshLayout expects.
        refreshLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        refreshLayout.setEnabled(false);
        refreshLayout.addView(viewPager);

        refreshLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.inventory_bg_color));
        rootLayout.setBackgroundColor(Color.BLACK);
        // Added in this order: the tab section root, the input row, then the refresh container
        // holding the pager.
        rootLayout.addViews(tabSection.root, functionSection.row, refreshLayout);
    }

    /**
     * title tabbar 内容
     */
    protected class TabSection {

        RelativeLayout root;
        /**
         * titleView and headerBar refer to the same TitleView instance.
         */
        TitleView titleView, headerBar;
        TabBar tabBar;

        public TabSection() {
            this.root = new RelativeLayout(context);
            this.root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            this.titleView = this.headerBar = new TitleView(context);
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            /**
             * 初始化 items
             */
            this.tabBar = new TabBar(context, false) {
                // Unfocused tabs use white text and the focused tab uses tabbar_text_color, drawn
                // against the black root background.
                @Override
                public void nonFocusStyle(TextView label) {
                    label.setTextColor(Color.WHITE);
                }

                @Override
                public void onBindViewHolder(AdapterTab.ViewHolder holder, int position, Object item) {
                    // A height of -1 is MATCH_PARENT, so each label fills the height of the bar.
                    holder.label.getLayoutParams().height = -1;
                    holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                    holder.label.setTypeface(null, Typeface.BOLD);
                }

                @Override
                public void takeFocusStyle(TextView label) {
                    label.setTextColor(ContextCompat.getColor(mContext, R.color.tabbar_text_color));
                }
            };
            // Height is 45 scaled by width, with side margins of 35 each, so the bar is inset from
            // both edges.
            RelativeLayout.LayoutParams typePageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, resizeUtil.resizeByWidth(45));
            typePageLayoutParams.setMargins(resizeUtil.resizeByWidth(35), 0, resizeUtil.resizeByWidth(35), 0);
            tabBar.setShowType(2);
            tabBar.autoFocus = false;
            root.addView(titleView, titleParams);
            root.addView(tabBar, typePageLayoutParams);
        }
    }

    /**
     * 分页选择与股号输入列
     */
    protected class FunctionSection {

        LinearLayout row;
        AutoCompleteTextView pageSelector, stockCodeInput, stockInput;

        public FunctionSection() {
            this.row = new LinearLayout(context);
            // Height is 35 scaled units plus the 10 units of top padding set below, so the padding
            // does not shrink the inputs.
            LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resizeUtil.resize(35) + resizeUtil.resizeByWidth(10));
            this.row.setLayoutParams(rowLayoutParams);
            this.row.setOrientation(LinearLayout.HORIZONTAL);
            this.row.setBackgroundColor(ContextCompat.getColor(context, R.color.inventory_bg_color));
            this.row.setPadding(resizeUtil.resizeByWidth(5), resizeUtil.resizeByWidth(10), resizeUtil.resizeByWidth(5), 0);
            {
                RelativeLayout inputParent = new RelativeLayout(context);
                // Zero width with weights 1 and 2.5 splits the row's free width, e.g. 350 pixels
                // gives 100 to the page box and 250 to the stock box.
                LinearLayout.LayoutParams pageLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                pageLayoutParams.setMargins(0, 0, resizeUtil.resizeByWidth(3), 0);
                pageLayoutParams.weight = 1f;
                inputParent.setBackgroundResource(R.drawable.input_style);
                {
                    this.pageSelector = new AutoCompleteTextView(context);
                    RelativeLayout.LayoutParams pageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // The background is removed so the parent's input_style drawable shows
                    // through; the arrow image is drawn over the right end.
                    this.pageSelector.setBackgroundResource(0);
                    this.pageSelector.setPadding(resizeUtil.resize(10), resizeUtil.resize(8), resizeUtil.resize(10), resizeUtil.resize(8));
                    this.pageSelector.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    // With TYPE_NULL the keyboard does not type into this box, so its value comes
                    // from the dropdown.
                    this.pageSelector.setInputType(InputType.TYPE_NULL);
                    this.pageSelector.setTextColor(ContextCompat.getColor(context, R.color.dropdown_text_color));
                    this.pageSelector.setDropDownBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.dropdown_bg_color)));
                    this.pageSelector.setMaxLines(1);

                    ImageView view = new ImageView(context);
                    RelativeLayout.LayoutParams viewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    viewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    viewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    view.setPadding(resizeUtil.resize(16), resizeUtil.resize(10), resizeUtil.resizeByWidth(0), resizeUtil.resize(10));
                    view.setImageResource(R.mipmap.ico_page_arrow_down);
                    inputParent.addView(pageSelector, pageParams);
                    inputParent.addView(view, viewLayoutParams);
                }

                RelativeLayout inputParent2 = new RelativeLayout(context);
                LinearLayout.LayoutParams pageLayoutParams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                pageLayoutParams2.setMargins(resizeUtil.resizeByWidth(3), 0, 0, 0);
                pageLayoutParams2.weight = 2.5f;
                inputParent2.setBackgroundResource(R.drawable.input_style);
                {
                    // stockCodeInput and stockInput refer to the same view.
                    this.stockCodeInput = this.stockInput = new AutoCompleteTextView(context);
                    RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    this.stockCodeInput.setBackgroundResource(0);
                    this.stockCodeInput.setPadding(resizeUtil.resize(10), resizeUtil.resize(8), resizeUtil.resize(10), resizeUtil.resize(8));
                    this.stockCodeInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    // Suggestions appear after one typed character, in a dropdown half the screen
                    // wide.
                    this.stockCodeInput.setThreshold(1);
                    this.stockCodeInput.setDropDownWidth((int)resizeUtil.getScreenWidth()/2);
                    this.stockCodeInput.setTextColor(ContextCompat.getColor(context, R.color.dropdown_text_color));
                    this.stockCodeInput.setDropDownBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.dropdown_bg_color)));
                    this.stockCodeInput.setMaxLines(1);
                    this.stockCodeInput.setHint("輸入股號");
                    this.stockCodeInput.setHintTextColor(ContextCompat.getColor(context, R.color.dropdown_text_color));
                    inputParent2.addView(stockCodeInput, viewParams);
                }

                // The page box goes first and the stock box second, left to right in the
                // horizontal row.
                this.row.addView(inputParent, pageLayoutParams);
                this.row.addView(inputParent2, pageLayoutParams2);
            }
        }
    }
}
