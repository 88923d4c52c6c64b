/*
 * Provides a tab bar for favourite groups. Once group pools are supplied, it replaces the
 * inherited adapter with one whose tabs size to their text. For any group lacking an id, that
 * adapter appends an inline icon after the name. The icon size is scaled once at construction and
 * shared by the binder and getImageSize. Renaming edits a pool in place and rebinds every tab,
 * neither focus-style hook applies a style, and the per-item hook is empty.
 */
package com.talrevex.chipquarterback.object.Favourite;

import android.content.Context;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemGroupPool;
import com.talrevex.chipquarterback.object.tabbar.TabBar;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.capitalorder.utils.H5;

import java.util.List;

public class FavoriteTabBar extends TabBar {

    /**
     * Scaled edge length of the inline icon, fixed for the tab bar's lifetime.
     */
    private int iconSize;

    public FavoriteTabBar(Context context) {
        super(context);
        initIconSize();
    }

    private void initIconSize() {
        iconSize = resizer.scale(18);
    }

    public int getImageSize(){
        return iconSize;
    }

    @Override
    public void onBindItem(AdapterTab.ViewHolder holder, int position, Object item) {

    }

    @Override
    public void setGroupPools(List<ItemGroupPool> list, OnItemClickListener listener, int defaultIndex) {
        // Runs the inherited setup before auto focus is turned off; the emptiness check below
        // reads groupPools, not the argument.
        super.setGroupPools(list, listener, defaultIndex);
        setAutoFocus(false);
        if (AppUtil.isEmpty(groupPools)) {
            // With no groups the inherited adapter stays in place and no custom tabs are built.
            return;
        }
        adapter = null;
        // A fresh adapter on every call, so the tabs are rebuilt from the current groupPools each
        // time.
        adapter = new AdapterTabBar();
        swapAdapter(adapter, true, false);
    }

    public void updateGroupName(int position, String newName) {
        // Positions at or beyond the list size are ignored, as is any call while there are no
        // groups.
        if (AppUtil.isEmpty(groupPools) || groupPools.size() <= position) {
            return;
        }
        groupPools.get(position).groupName = newName;
        // Rebinds every tab, so a name edit at index 2 redraws all tabs, not just the third.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean takeFocusStyle(TextView textView) {
        return false;
    }

    @Override
    public boolean nonFocusStyle(TextView textView) {
        return false;
    }

    private class AdapterTabBar extends AdapterTab {

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder rcHolder, final int position) {
            // Inherited binding runs first; the layout, padding and icon set here override what it
            // set.
            super.onBindViewHolder(rcHolder, position);
            ViewHolder holder = (ViewHolder) rcHolder;
            ItemGroupPool item = groupPools.get(position);
            // Width wraps the text and height fills the bar, so each tab is as wide as its name
            // plus 20 scaled units of padding per side.
            holder.textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            holder.textView.setPadding(resizer.scale(20), 0, resizer.scale(20), 0);
            // Groups without an id get a trailing delete icon after their name
            if (AppUtil.isEmpty(item.groupId)) {
                // Groups that have an id keep the text the superclass bound. The icon's bounds
                // come from the scaled 5-unit offset and iconSize passed to the image getter.
                holder.textView.setText(Html.fromHtml(item.groupName + H5.imageTag(R.mipmap.btn_del), H5.createImageGetter(context,resizer.scale(5), 0, resizer.scale(5) + iconSize, iconSize), null));
            }
        }
    }

}
