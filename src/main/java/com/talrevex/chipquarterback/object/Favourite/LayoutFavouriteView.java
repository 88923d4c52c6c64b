/*
 * Builds a favourites screen in code around a CoordinatorLayout. Its app bar stacks a collapsible
 * block (an icon row above two index panels) over a tab bar, with a list and a hidden filter view
 * scrolling beneath. A hidden add button sits at the bottom of the outer layout. initLayout is the
 * one entry point and its order matters: the index panels must exist before the toolbar step
 * inserts them, and the app bar must exist before the tab bar is attached. Tapping either index
 * panel starts ActivityOtcTwse with a title extra, and the index values get only placeholder text
 * here.
 */
package com.talrevex.chipquarterback.object.Favourite;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.activity.ActivityOtcTwse;
import com.talrevex.chipquarterback.domain.ItemExchange;
import com.talrevex.chipquarterback.object.Socket.FavoriteSocketSQL;
import com.talrevex.chipquarterback.object.filter.FilterView;
import com.talrevex.chipquarterback.utils.base.BaseRelativeLayout;
import com.project.util.Utils;
import com.project.util.resolution.SetResolution;

public class LayoutFavouriteView extends BaseRelativeLayout {

    protected ItemExchange exchangeA;
    protected ItemExchange exchangeB;
    protected String groupName;
    protected CoordinatorLayout coordinatorLayout;
    protected AppBarLayout appBarLayout;
    /**
     * bottomBar is built by initBottomBar but inserted by initToolbar under the icon row, inside
     * the block that scrolls away.
     */
    protected LinearLayout toolbar, bottomBar;
    protected ImageView eyeIcon, listIcon, gridIcon, extraIcon, filterIcon, addButton;
    protected TextView taiexLabel, taiexValue, otcLabel, otcValue;
    protected FavoriteTabBar tabBar;
    protected MultiRecyclerView multiRecyclerView;
    protected FilterView filterView;
    protected FavoriteSocketSQL socketSql;

    public LayoutFavouriteView(Context context) {
        super(context);
    }

    public LayoutFavouriteView(Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * The button goes into the outer layout after the coordinator, so it floats over the scrolling
     * content, centred at the bottom with a 10 dp margin, and starts hidden.
     */
    private void initAddButton() {
        addButton = new ImageView(context);
        // Side length is 50 times the stored resolution ratio, truncated: a ratio of 1.33 gives 66
        // px; with no stored ratio the default 0 gives a zero-sized button.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (50 * preferences.getFloat(SetResolution.RATIO_KEY, 0)), (int) (50 * preferences.getFloat(SetResolution.RATIO_KEY, 0)));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.setMargins(0, 0, 0, Utils.dpToPx(10, context));
        layout.addView(addButton, layoutParams);
        addButton.setBackgroundResource(R.mipmap.btn_add);
        addButton.setVisibility(View.GONE);
    }

    private void initFilterView() {
        filterView = new FilterView(context);
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The scrolling behaviour places the filter below the app bar and moves it as the bar
        // collapses; being added after the list, it covers the list when shown.
        layoutParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        coordinatorLayout.addView(filterView, layoutParams);
        filterView.setVisibility(View.GONE);
        filterView.setAppBarLayout(appBarLayout);
    }

    private void initToolbar() {
        appBarLayout = new AppBarLayout(context);
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        coordinatorLayout.addView(appBarLayout, layoutParams);
        LinearLayout topLayout = new LinearLayout(context);
        AppBarLayout.LayoutParams topLayoutParams = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT);
        // The block scrolls away with the content; it sets no minimum height, so it exits fully,
        // while the tab bar added after it, having no scroll flags, stays pinned.
        topLayoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
        topLayout.setOrientation(LinearLayout.VERTICAL);
        appBarLayout.addView(topLayout, topLayoutParams);
        toolbar = new LinearLayout(context);
        AppBarLayout.LayoutParams toolbarLayoutParams = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT);
        toolbarLayoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setBackgroundColor(Color.parseColor("#BF112550"));
        topLayout.addView(toolbar, toolbarLayoutParams);
        eyeIcon = new ImageView(context);
        listIcon = new ImageView(context);
        gridIcon = new ImageView(context);
        extraIcon = new ImageView(context);
        filterIcon = new ImageView(context);
        // Each icon sits in an equal-weight cell, so the four added icons split the row width into
        // quarters.
        toolbar.addView(wrapIcon(eyeIcon, R.mipmap.ico_menu_eye_b));
        toolbar.addView(wrapIcon(listIcon, R.mipmap.ico_menu_stocklist));
        toolbar.addView(wrapIcon(gridIcon, R.mipmap.ico_menu_stockgrid));
        toolbar.addView(wrapIcon(filterIcon, R.mipmap.icon_filter_off));
        // Needs bottomBar already built; initLayout calls initBottomBar first, and adding a null
        // child would throw.
        topLayout.addView(bottomBar);
    }

    private void initTabBar() {
        tabBar = new FavoriteTabBar(context);
        // Appended after the collapsible block, so it sits below it and remains when that block
        // scrolls off; needs appBarLayout from initToolbar.
        AppBarLayout.LayoutParams layoutParams = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, resizer.scale(38));
        appBarLayout.addView(tabBar, layoutParams);
    }

    private void initBottomBar() {
        // Two equal panels, each a label at top left and a right-aligned value, split by a 1 dp
        // divider.
        bottomBar = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setBackgroundColor(Color.parseColor("#CC151D28"));
        bottomBar.setLayoutParams(layoutParams);
        LinearLayout taiexLayout = new LinearLayout(context);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // With both panels at full width and weight 1, the layout shares the overflow equally: in
        // a bar W wide with divider d, each panel ends (W - d) / 2 wide, so 1081 and 1 give 540.
        layoutParams.weight = 1;
        taiexLayout.setPadding(Utils.dpToPx(10, context), Utils.dpToPx(5, context), Utils.dpToPx(10, context), Utils.dpToPx(5, context));
        taiexLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.addView(taiexLayout, layoutParams);
        taiexLabel = new TextView(context);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        taiexLabel.setGravity(Gravity.TOP);
        taiexLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        taiexLabel.setTextColor(Color.WHITE);
        taiexLabel.setText("\u52A0\u6B0A");
        taiexLayout.addView(taiexLabel, layoutParams);
        // Both panels open the same activity and differ only in the title extra.
        taiexLayout.setOnClickListener(v -> {
            Intent intent = new Intent(context, ActivityOtcTwse.class);
            intent.putExtra("title", "加權指數");
            context.startActivity(intent);
        });
        taiexValue = new TextView(context);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the value take the panel width left after the label, and right gravity
        // keeps its text at the panel's right edge.
        layoutParams.weight = 1;
        taiexValue.setGravity(Gravity.RIGHT);
        // setLetterSpacing exists only from API 21, so older devices keep the default spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) taiexValue.setLetterSpacing(0.05f);
        taiexValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        taiexValue.setTextColor(Color.WHITE);
        // The placeholder parses to a single line break, so the value holds two empty lines of
        // height until real text is set; the empty small tags add no characters.
        taiexValue.setText(Html.fromHtml("<br><small><small></small></small>"));
        taiexLayout.addView(taiexValue, layoutParams);

        View divider = new View(context);
        layoutParams = new LinearLayout.LayoutParams(Utils.dpToPx(1, context), LinearLayout.LayoutParams.MATCH_PARENT);
        // Inset 5 dp top and bottom so the divider stops short of the bar edges.
        layoutParams.setMargins(0, Utils.dpToPx(5, context), 0, Utils.dpToPx(5, context));
        divider.setBackgroundColor(Color.parseColor("#CD000000"));
        bottomBar.addView(divider, layoutParams);
        // Built the same way as the first panel.
        LinearLayout otcLayout = new LinearLayout(context);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        otcLayout.setPadding(Utils.dpToPx(10, context), Utils.dpToPx(5, context), Utils.dpToPx(10, context), Utils.dpToPx(5, context));
        otcLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.addView(otcLayout, layoutParams);
        otcLayout.setOnClickListener(v -> {
            Intent intent = new Intent(context, ActivityOtcTwse.class);
            intent.putExtra("title", "櫃買指數");
            context.startActivity(intent);
        });
        otcLabel = new TextView(context);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        otcLabel.setGravity(Gravity.TOP);
        otcLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        otcLabel.setTextColor(Color.WHITE);
        otcLabel.setText("櫃買");
        otcLayout.addView(otcLabel, layoutParams);
        otcValue = new TextView(context);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        otcValue.setGravity(Gravity.RIGHT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            otcValue.setLetterSpacing(0.05f);
        otcValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        otcValue.setTextColor(Color.WHITE);
        otcValue.setText(Html.fromHtml("<br><small><small></small></small>"));
        otcLayout.addView(otcValue, layoutParams);
    }

    private void initRecyclerView() {
        multiRecyclerView = new MultiRecyclerView(context);
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
        // Same behaviour as the filter view: the list is laid out under the app bar and its nested
        // scrolling drives the collapse.
        layoutParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        coordinatorLayout.addView(multiRecyclerView, layoutParams);
    }

    /**
     * Wraps an icon in an equal-weight cell with 10 dp vertical padding and centres it at 25 times
     * the stored ratio per side, so ratio 2 gives 50 px. The image is set as background, so it
     * stretches to that square.
     */
    private View wrapIcon(ImageView icon, int resource) {
        RelativeLayout layout = new RelativeLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        layout.setPadding(0, Utils.dpToPx(10, context), 0, Utils.dpToPx(10, context));
        layout.setGravity(Gravity.CENTER);
        layout.setLayoutParams(layoutParams);
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams((int) (25 * preferences.getFloat(SetResolution.RATIO_KEY, 0)), (int) (25 * preferences.getFloat(SetResolution.RATIO_KEY, 0)));
        imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        icon.setBackgroundResource(resource);
        layout.addView(icon, imageLayoutParams);

        return layout;
    }

    public void initLayout(){
        coordinatorLayout = new CoordinatorLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The coordinator fills the outer layout; views added to the outer layout later, like the
        // add button, draw over it.
        layout.addView(coordinatorLayout, layoutParams);
        // Panels first because initToolbar inserts them; the toolbar next because it creates
        // appBarLayout, which initTabBar and initFilterView use.
        initBottomBar();
        initToolbar();
        initRecyclerView();
        initTabBar();
        initAddButton();
        initFilterView();
    }
}
