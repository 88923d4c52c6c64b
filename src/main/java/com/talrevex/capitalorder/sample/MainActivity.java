/*
 * Launcher screen built in code: a fragment container above a three-item tab bar. Each tab label
 * is matched by string in the click handler. The first tab opens ActivityOrder through
 * OrderSample.startOrder, the second puts a FragmentOrder into the container, and the third opens
 * ActivityCert. Both order paths initialize OrderSample on first use, so this screen does no setup
 * of its own.
 */
package com.talrevex.capitalorder.sample;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.object.tabbar.TabBar;
import com.project.util.Utils;
import com.talrevex.chipquarterback.utils.base.BaseFragmentActivity;
import com.talrevex.capitalorder.utils.base.BaseLinearLayout;

import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends BaseFragmentActivity {


    private LinearLayout getContnetView() {

        BaseLinearLayout rootLayout = new BaseLinearLayout(mContext);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Main container for FragmentOrder
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the container take the space the tab bar leaves, since the container's own
        // size is only wrap_content.
        params.weight = 1;
        RelativeLayout container = new RelativeLayout(mContext);
        container.setLayoutParams(params);
        // This id is the target of the fragment replace in the tab handler.
        container.setId(R.id.fragment_container);
        // TabBar
        String[] options = {
                "跳轉頁面",
                "添加頁面",
                "憑證管理"
        };
        // Overridden to give every label bold 20sp text with 5dp vertical padding. The focus style
        // hooks are left empty, so a selected tab looks the same as the others.
        TabBar tabBar = new TabBar(mContext, false) {
            @Override
            public void onBindViewHolder(TabBar.AdapterTab.ViewHolder holder, int position, Object data) {
                holder.label.setPadding(0, Utils.dpToPx(5.0F, mContext), 0, Utils.dpToPx(5.0F, mContext));
                holder.label.setTextSize(20.0F);
                holder.label.setTypeface(Typeface.DEFAULT_BOLD);
            }

            @Override
            public void nonFocusStyle(TextView tv) {
            }

            @Override
            public void takeFocusStyle(TextView tv) {
            }
        };

        tabBar.setShowType(2);
        tabBar.setDataSource(new ArrayList<>(Arrays.asList(options)),
                new TabBar.OnItemClickListener() {
                    @Override
                    public void onNTouch(@Nullable TextView v, int idx,
                                         @Nullable MotionEvent p2, int type) {

                        // Switches on the label text, so each case string must equal its entry in
                        // options exactly, or the tap does nothing.
                        switch (options[idx]) {
                            case "跳轉頁面":
                                OrderSample.startOrder(mContext, "2330", "台積電");
                                break;
                            // replace swaps out any fragment already in the container, so repeated
                            // taps do not stack pages. commitAllowingStateLoss lets the commit go
                            // through even after the state has been saved, at the cost of losing
                            // it on restore. The cast relies on mContext being a FragmentActivity.
                            case "添加頁面":
                                ((FragmentActivity) mContext)
                                        .getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.fragment_container,
                                                OrderSample.getOrderFragment(mContext,
                                                        "2330", "台積電"), null)
                                        .commitAllowingStateLoss();
                                break;
                            case "憑證管理":
                                Intent intent = new Intent(mContext, ActivityCert.class);
                                startActivity(intent);
                                break;
                        }
                    }
                }, 2000);

        // The container is added before the tab bar, so it comes first in the layout.
        rootLayout.addViews(container, tabBar);
        return rootLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContnetView());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
