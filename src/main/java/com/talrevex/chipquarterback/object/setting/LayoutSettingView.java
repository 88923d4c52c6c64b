/*
 * Creates the settings RecyclerView and adds it to the SettingView. layout sets vertical
 * orientation first, then builds a full-size list with a linear layout manager and vertical
 * dividers. The list is stored in the shared ClassVariable for InitSettingView to attach its
 * adapter.
 */
package com.talrevex.chipquarterback.object.setting;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LayoutSettingView
{
    private void buildRecyclerView(InitSettingView.ClassVariable classVariable)
    {
        // Stored on classVariable because InitSettingView sets the adapter on it after layout
        // returns.
        classVariable.recyclerView = new RecyclerView(classVariable.context);
        LinearLayout.LayoutParams recyclerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        classVariable.settingView.addView(classVariable.recyclerView, recyclerParams);
        classVariable.recyclerView.setLayoutManager(new LinearLayoutManager(classVariable.context));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(classVariable.context, DividerItemDecoration.VERTICAL);
        classVariable.recyclerView.addItemDecoration(itemDecoration);
    }

    void layout(InitSettingView.ClassVariable classVariable)
    {
        classVariable.settingView.setOrientation(LinearLayout.VERTICAL);
        buildRecyclerView(classVariable);
    }

}
