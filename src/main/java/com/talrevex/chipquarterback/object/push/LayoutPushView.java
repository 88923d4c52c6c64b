/*
 * Builds the view tree for a paged list screen: a row of text tabs and, under it, a
 * pull-to-refresh area that holds an empty-state view and a RecyclerView, both hidden at first.
 * The fields are protected so a subclass can set them and drive the views. That subclass must
 * create jsonAnalyzer before initViews runs, because building the tabs queries it. It also
 * supplies the click listener, the selected index and the account. initViews is the entry point
 * and calls buildTabs first, so the tab row sits above the list.
 */
package com.talrevex.chipquarterback.object.push;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.object.nullview.LayoutNullView;
import com.talrevex.chipquarterback.utils.base.BaseLinearLayout;
import com.talrevex.chipquarterback.utils.base.BaseLinearLayoutManager;
import com.talrevex.chipquarterback.utils.http.AnalyzeJson;
import com.project.util.resolution.SetResolution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LayoutPushView extends BaseLinearLayout {

    protected BaseLinearLayoutManager layoutManager;
    protected DelayClickListener clickListener;
    protected RelativeLayout emptyView;
    protected TextView editTab;
    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout refreshLayout;

    protected AnalyzeJson jsonAnalyzer;
    /**
     * Account passed to the admin query; it stays empty until a subclass sets it.
     */
    protected String userAccount = "";
    /**
     * Zero-based index of the highlighted tab; buildTabs draws that tab bold and in the tag
     * colour.
     */
    protected int selectedIndex = 0;

    /**
     * Starts true, so a subclass that checks it reloads on its first check.
     */
    protected Boolean mustRefresh = true;

    public LayoutPushView(Context context) {
        super(context);

        // Created in the constructor so initViews can attach it to the RecyclerView.
        layoutManager = new BaseLinearLayoutManager(context);
    }

    public void buildTabs() {
        LinearLayout parentWrapper = new LinearLayout(context);
        LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        parentWrapper.setOrientation(HORIZONTAL);
        // Vertical padding is 10 times the stored scale factor, truncated to int. A scale of 1.5
        // gives 15 px top and bottom, and a missing key gives 0, so no padding.
        parentWrapper.setPadding(0, (int) (10 * preferences.getFloat(SetResolution.KEY_SCALE, 0)), 0, (int) (10 * preferences.getFloat(SetResolution.KEY_SCALE, 0)));
        parentWrapper.setBackgroundResource(R.color.bg_tag_FF);
        addView(parentWrapper, rowParams);

        // One tab per entry of the string array, in array order, so each tab's tag and its
        // position in the row both equal i.
        List<String> tabItems = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.push_item)));
        for (int i = 0; i < tabItems.size(); i++) {
            TextView tabLabel = new TextView(context);
            LayoutParams tabParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Weight 1 on every tab splits the row's spare width equally among them.
            tabParams.weight = 1;

            tabLabel.setGravity(Gravity.CENTER);
            tabLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            tabLabel.setTextColor(ContextCompat.getColor(context, R.color.text_hint));

            if (i == selectedIndex) {
                tabLabel.setTextColor(ContextCompat.getColor(context, R.color.text_tag));
                tabLabel.setTypeface(Typeface.DEFAULT_BOLD);
            }

            tabLabel.setTag(i);
            tabLabel.setText(tabItems.get(i));
            tabLabel.setOnClickListener(clickListener);
            parentWrapper.addView(tabLabel, tabParams);

            // The tab whose label equals this literal is kept in editTab so its visibility can be
            // switched later. It is shown only when the admin query for userAccount returns the
            // literal "_KeKeKe".
            if ("預編".equals(tabItems.get(i))) {
                editTab = tabLabel;
                if ("_KeKeKe".equals(jsonAnalyzer.getAdminKey(userAccount, context.getString(R.string.api_query_admin)))) {
                    tabLabel.setVisibility(VISIBLE);
                } else {
                    tabLabel.setVisibility(GONE);
                }
            }
        }

        // The whole tab row ends up hidden, whichever tabs were made visible above.
        parentWrapper.setVisibility(GONE);
    }

    public void initViews() {
        // Vertical orientation keeps the tab row added by buildTabs above the refresh area.
        setOrientation(LinearLayout.VERTICAL);
        buildTabs();

        refreshLayout = new SwipeRefreshLayout(context);
        LayoutParams listParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(refreshLayout, listParams);

        LinearLayout contentContainer = new LinearLayout(context);
        ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentContainer.setOrientation(VERTICAL);
        // SwipeRefreshLayout hosts a single child, so the empty view and the list share this
        // container.
        refreshLayout.addView(contentContainer, containerParams);

        emptyView = new LayoutNullView().createNullView(context, preferences);
        // The empty view and the list both start hidden; a subclass shows one of them once a page
        // has loaded.
        emptyView.setVisibility(GONE);
        contentContainer.addView(emptyView);

        recyclerView = new RecyclerView(context);
        LinearLayout.LayoutParams recyclerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerView.setVisibility(GONE);
        recyclerView.setLayoutManager(layoutManager);

        contentContainer.addView(recyclerView, recyclerParams);
    }

}
