/*
 * Builds the view frame of the accounts table: a top tab bar, a header row of seven column titles,
 * and a list area with a search button floating over its bottom-right corner. The constructor runs
 * setupViews, which adds the tab bar and then the header and the list container to rootLayout, in
 * that order. Header cells and, through the subclass's adapter, list cells both size themselves
 * with adjustColumnWidth, so their columns line up. Scrolling the list down slides the search
 * button out of view, and any other scroll slides it back.
 */
package com.talrevex.capitalorder.object.order;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.object.order.tools.KeyTabBar;
import com.talrevex.capitalorder.object.tabbar.TabBar;
import com.talrevex.capitalorder.utils.base.BaseLinearLayout;
import com.talrevex.capitalorder.utils.base.BaseLinearLayoutManager;
import com.talrevex.capitalorder.utils.base.BaseRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class AccountsLayout extends BaseLinearLayout {

    TabBar tabBar;
    KeyTabBar keyTabBar;

    /**
     * Seven titles in the same order as the cells of each summary row; index 6 is the untitled
     * arrow column that adjustColumnWidth keeps narrow.
     */
    List<String> headerTitles = new ArrayList<>(
            Arrays.asList("股票", "種類", "成交價", "股數", "損益", "報酬率", "")
    );
    /**
     * Titles of the two top tabs; the subclass reads the focused index to choose which query
     * loadData runs.
     */
    List<String> realizedTitles = new ArrayList<>(
            Arrays.asList("已實現損益", "現股當沖")
    );

    BaseRecyclerView recyclerView;
    ImageView searchButton;


    public AccountsLayout(Context context) {
        super(context);
        setupViews();
    }

    private void setupViews() {
        // Focused and unfocused tab labels differ only in text colour, and every label is bound at
        // 20sp.
        tabBar = new TabBar(context, false) {
            @Override
            public void takeFocusStyle(TextView labelView) {
                labelView.setTextColor(ContextCompat.getColor(mContext, R.color.account_tab_on_color));
            }

            @Override
            public void nonFocusStyle(TextView labelView) {
                labelView.setTextColor(ContextCompat.getColor(mContext, R.color.account_tab_off_color));
            }

            @Override
            public void onBindViewHolder(TabBar.AdapterTab.ViewHolder holder, int position, Object obj) {
                holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            }

        };

        LinearLayout.LayoutParams tabBarLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        tabBar.setPadding(0, resizeUtil.scale(5), 0, resizeUtil.scale(5));
        tabBar.setBackgroundColor(ContextCompat.getColor(context, R.color.account_tab_bg_color));
        tabBar.setDivider(R.drawable.divider_blue,0);
        tabBar.setShowType(2);
        rootLayout.addView(tabBar, tabBarLP);


        // Each header cell is resized with the header's own measured width, the same rule the list
        // rows use, so the titles stay above their columns.
        keyTabBar = new KeyTabBar(context, false){

            @Override
            public void onBindViewHolder(TabBar.AdapterTab.ViewHolder holder, int position, Object obj) {
                super.onBindViewHolder(holder, position, obj);

                AccountsLayout.this.adjustColumnWidth(position, getMeasuredWidth(),
                        (RecyclerView.LayoutParams) holder.label.getLayoutParams());
            }
        };
        // No click listener is passed, so nothing set here reacts to header taps.
        keyTabBar.setDataSource(headerTitles, null, 0);

        LinearLayout.LayoutParams keyTabBarLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        keyTabBar.setLayoutParams(keyTabBarLP);


        rootLayout.setPadding(0, resizeUtil.scale(10), 0, 0);

        rootLayout.addViews(keyTabBar, getRecyclerViewLayout());

    }


    /**
     * Places the list and the search button in a RelativeLayout so the 40-unit button can sit over
     * the list's bottom-right corner instead of taking a row of its own.
     */
    private RelativeLayout getRecyclerViewLayout() {
        recyclerView = new BaseRecyclerView(context);

        LinearLayout.LayoutParams recyclerViewLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        recyclerViewLP.weight = 1;
        BaseLinearLayoutManager llm = new BaseLinearLayoutManager(context);
        recyclerView.setLayoutManager(llm);
        recyclerView.setLayoutParams(recyclerViewLP);

        recyclerView.setDivider(R.drawable.divider_blue,1);
        recyclerView.drawEnable = true;


        searchButton = new ImageView(context);

        RelativeLayout.LayoutParams btnLP = new RelativeLayout.LayoutParams(
                resizeUtil.scale(40), resizeUtil.scale(40));

        btnLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The right and bottom padding inset the icon inside its square so it does not touch the
        // corner.
        searchButton.setPadding(0, 0, resizeUtil.scale(10), resizeUtil.scale(10));
        searchButton.setImageResource(R.mipmap.ico_btn_search2);

        RelativeLayout relativeLayout = new RelativeLayout(context);

        LinearLayout.LayoutParams relativeLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        relativeLP.weight = 1;

        relativeLayout.addView(recyclerView, recyclerViewLP);
        relativeLayout.addView(searchButton, btnLP);

        // A downward scroll (dy > 0) starts a 1000 ms slide of the button 200 px down. Every other
        // event, including dy == 0, starts a 500 ms slide back to 0. A new animator starts on
        // every scroll event.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (dy > 0) {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(searchButton,
                            "translationY", 200);
                    animator.setDuration(1000);
                    animator.start();
                } else {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(searchButton,
                            "translationY", 0);
                    animator.setDuration(500);
                    animator.start();
                }

            }
        });

        return relativeLayout;
    }


    /**
     * @param position 欄位類型。
     * @param width    recyclerView, header可設定的寬度。
     * @param param1   recyclerView,header裡面的物件, 可改變它的layout。
     */
    protected void adjustColumnWidth(int position, int width, RecyclerView.LayoutParams param1) {
        // Columns 0 to 5 share equally the width left after the 30-unit arrow column, and column 6
        // gets those 30 units. For example, a width of 930 with scale(30) = 30 gives (930 − 30) /
        // 6 = 150 per column. Integer division drops any remainder.
        if(position !=6)param1.width = (width - resizeUtil.scale(30)) / 6;
        else param1.width = resizeUtil.scale(30);
    }
}
