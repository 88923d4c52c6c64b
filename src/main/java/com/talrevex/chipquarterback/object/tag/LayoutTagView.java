/*
 * Builds the look of the tab bar for InitTagView: configure styles the TagView container once, and
 * createTabView appends one tab per call. Each tab is a RelativeLayout that carries the name as
 * its tag and the shared click listener. It holds a vertical LinearLayout whose child 0 is the
 * icon ImageView and child 1 the label TextView, and InitTagView reads tabs back through exactly
 * this child order. Sizes scale with the float stored under SetResolution.SCALE, read from
 * state.preferences.
 */
package com.talrevex.chipquarterback.object.tag;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrevex.chipquarterback.R;
import com.project.util.resolution.SetResolution;

/**
 * Responsible for layout/style only.
 */
public class LayoutTagView {

    /**
     * Padding (left, top, right, bottom) is 5, 8, 5, 5 times the float stored under
     * SetResolution.SCALE. A stored 3.0 gives 15, 24, 15, 15 px. A missing key gives 0.
     */
    public void configure(InitTagView.ClassVariable state) {
        state.tagView.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        state.tagView.setPadding(
                (int) (5 * state.preferences.getFloat(SetResolution.SCALE, 0)),
                (int) (8 * state.preferences.getFloat(SetResolution.SCALE, 0)),
                (int) (5 * state.preferences.getFloat(SetResolution.SCALE, 0)),
                (int) (5 * state.preferences.getFloat(SetResolution.SCALE, 0))
        );
        state.tagView.setBackgroundResource(R.drawable.bg_tag_background);
        state.tagView.setLayoutParams(layoutParams);
    }

    /**
     * Weight 1 with equal params splits the bar's width evenly among the tabs. Tabs are added to
     * tagView in call order, so a tab's child index equals its position in tabNames.
     */
    public View createTabView(InitTagView.ClassVariable state, String tagName, int resourceId, View.OnClickListener tabClickListener) {
        RelativeLayout relativeLayout = new RelativeLayout(state.context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        layoutParams.weight = 1.0f;

        relativeLayout.setTag(tagName);
        relativeLayout.setOnClickListener(tabClickListener);
        relativeLayout.setGravity(Gravity.CENTER);

        LinearLayout linearLayout = new LinearLayout(state.context);
        RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        relativeLayout.addView(linearLayout, linearLayoutParams);

        ImageView icon = new ImageView(state.context);
        // Icons are 22 times the scale, or 40 times for "達陣"; a scale of 2.0 gives 44 px and 80
        // px. A missing key gives 0 and an icon with no size.
        int iconSize = (int) (22 * state.preferences.getFloat(SetResolution.SCALE, 0));
        if ("達陣".equals(tagName)) {
            iconSize = (int) (40 * state.preferences.getFloat(SetResolution.SCALE, 0));
        }
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        icon.setBackgroundResource(resourceId);
        linearLayout.addView(icon, iconParams);

        TextView textView = new TextView(state.context);
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        textView.setTextColor(Color.WHITE);
        textView.setText(tagName);
        // The "達陣" tab shows only its larger icon. Its label stays in place as child 1, hidden, so
        // index-based restyling still finds it.
        if ("達陣".equals(tagName)) {
            textView.setVisibility(View.GONE);
        }
        linearLayout.addView(textView, textViewParams);

        state.tagView.addView(relativeLayout, layoutParams);
        return relativeLayout;
    }
}
