/*
 * Drives a bottom tab bar: it fills a TagView with one tab per configured name, highlights the
 * chosen tab and swaps the matching fragment into R.id.home_page_fragment_layout. TagView creates
 * it and calls init, which loads preferences into the shared ClassVariable, styles the bar through
 * LayoutTagView and builds the tabs. A tab tap runs tabClickListener, which looks up the
 * activity's extra buttons and then calls setCurrentPage to restyle the tabs and replace the
 * fragment. The boolean "order_type" preference chooses the alternate icon and name sets and
 * enables the two pop-up buttons that toggleBars slides in and out.
 */
package com.talrevex.chipquarterback.object.tag;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.talrevex.capitalorder.sample.OrderSample;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.fragment.FragmentChips;
import com.talrevex.chipquarterback.fragment.FragmentFavourite;
import com.talrevex.chipquarterback.fragment.FragmentHome;
import com.talrevex.chipquarterback.fragment.FragmentPool;
import com.talrevex.chipquarterback.fragment.FragmentPush;
import com.talrevex.chipquarterback.fragment.FragmentSetting;
import com.project.util.Utils;
import com.project.util.resolution.SetResolution;

import java.util.Arrays;
import java.util.List;

public class InitTagView {

    /**
     * Shared with LayoutTagView and created anew by each init call, so every other public method
     * needs init to have run first.
     */
    private ClassVariable state;
    private LayoutTagView layout;

    private String currentPage; // tag of the fragment currently shown
    private int selectedTextColor;
    private View.OnClickListener tabClickListener;

    /**
     * Indexed by tab position, in step with tabNames and selectedIcons; initTabs may swap in the
     * order arrays, so these fields hold whichever set is active.
     */
    private int[] normalIcons = {
            R.mipmap.ico_nav_self,
            R.mipmap.ico_nav_stock,
            R.mipmap.ico_nav_ball,
            R.mipmap.ico_nav_push,
            R.mipmap.ico_nav_set
    };

    private int[] selectedIcons = {
            R.mipmap.ico_nav_self_on,
            R.mipmap.ico_nav_stock_on,
            R.mipmap.ico_nav_ball_on,
            R.mipmap.ico_nav_push_on,
            R.mipmap.ico_nav_set_on
    };

    private int[] orderNormalIcons = {
            R.mipmap.ico_nav_self,
            R.mipmap.ico_nav_stock,
            R.mipmap.ico_nav_ball,
            R.mipmap.ico_foot_money,
            R.mipmap.ico_foot_more
    };

    private int[] orderSelectedIcons = {
            R.mipmap.ico_nav_self_on,
            R.mipmap.ico_nav_stock_on,
            R.mipmap.ico_nav_ball_on,
            R.mipmap.ico_foot_money_on,
            R.mipmap.ico_foot_more_on
    };

    public void setContext(Context context) {
        state.context = context;
    }

    public void setPushType(int pushType) {
        state.pushType = pushType;
    }

    public void init(Context context, TagView tagView) {
        state = new ClassVariable();
        state.context = context;
        state.preferences = context.getSharedPreferences(SetResolution.PREF_NAME, Context.MODE_PRIVATE);
        state.tagView = tagView;
        currentPage = "Home";

        // It must be built before initTabs, which passes it to every tab.
        initClickListener();
        selectedTextColor = ContextCompat.getColor(context, R.color.tabbar_text);

        // layout must be set before initTabs, because createTab delegates to it; configure in turn
        // needs the preferences and tagView set above.
        layout = new LayoutTagView();
        layout.configure(state);

        initTabs();

        // A zero duration moves both buttons straight to the same offsets that toggleBars(false)
        // uses (400 and 200). The buttons are the tab bar's later siblings, so they are looked up
        // once the bar is attached.
        tagView.post(() -> {
            View radioButton = context instanceof FragmentActivity
                    ? ((FragmentActivity) context).findViewById(R.id.home_page_btn_more_radio) : null;
            View settingButton = context instanceof FragmentActivity
                    ? ((FragmentActivity) context).findViewById(R.id.home_page_btn_more_setting) : null;
            ObjectAnimator animator = ObjectAnimator.ofFloat(radioButton, "translationY", 400f);
            animator.setDuration(0);
            animator.start();

            animator = ObjectAnimator.ofFloat(settingButton, "translationY", 200f);
            animator.setDuration(0);
            animator.start();
        });
    }

    private void initTabs() {
        // The icon arrays and names are chosen once here. The string array must have at most five
        // entries, because each index reads the five-entry icon array.
        if (state.preferences.getBoolean("order_type", false)) {
            normalIcons = orderNormalIcons;
            selectedIcons = orderSelectedIcons;
            state.tabNames = Arrays.asList(state.context.getResources().getStringArray(R.array.order_home_tag_item));
        } else {
            state.tabNames = Arrays.asList(state.context.getResources().getStringArray(R.array.home_tag_item));
        }

        for (int i = 0; i < state.tabNames.size(); i++) {
            createTab(state.tabNames.get(i), normalIcons[i], tabClickListener);
        }
    }

    public void toggleBars(boolean barVisible) {
        // Does nothing until the first tab tap has looked up both buttons, and does nothing in the
        // default mode.
        if (state == null || state.radioButton == null || state.settingButton == null) return;

        if (!state.preferences.getBoolean("order_type", false)) return;

        // true slides both buttons back to offset 0, the radio button over 500 ms and the setting
        // button over 300 ms; false moves them down by 400 and 200 px with the durations swapped.
        if (barVisible) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(state.radioButton, "translationY", 0f);
            animator.setDuration(500);
            animator.start();

            animator = ObjectAnimator.ofFloat(state.settingButton, "translationY", 0f);
            animator.setDuration(300);
            animator.start();
        } else {
            ObjectAnimator animator = ObjectAnimator.ofFloat(state.radioButton, "translationY", 400f);
            animator.setDuration(300);
            animator.start();

            animator = ObjectAnimator.ofFloat(state.settingButton, "translationY", 200f);
            animator.setDuration(500);
            animator.start();
        }

        // The flag flips on each call that passes the checks, whatever the argument. For "更多" this
        // makes the tab alternate: with barVisible true, toggleBars(true) shows the buttons and
        // sets it false, so the next tap calls toggleBars(false), which hides them and sets it
        // true.
        state.barVisible = !state.barVisible;
    }

    public void setShowHome(Boolean isShow) {
        // Only the Home icon changes, not its label colour. The child path RelativeLayout, then
        // LinearLayout, then the ImageView at index 0 matches what LayoutTagView.createTabView
        // builds.
        int index = state.tabNames.indexOf("Home");
        if (isShow) {
            ((LinearLayout) ((RelativeLayout) state.tagView.getChildAt(index)).getChildAt(0))
                    .getChildAt(0).setBackgroundResource(selectedIcons[index]);
        } else {
            ((LinearLayout) ((RelativeLayout) state.tagView.getChildAt(index)).getChildAt(0))
                    .getChildAt(0).setBackgroundResource(normalIcons[index]);
        }
    }

    public String getCurrentPage() {
        // Returns the name last passed to setCurrentPage, or null before the first call; the outer
        // currentPage field is kept separately.
        return state.currentPage;
    }

    public void setCurrentPage(String text) {
        state.currentPage = text;

        // Every tab is first reset to its normal icon and white label, then the tab whose name
        // matches gets its selected icon and selectedTextColor. A name missing from tabNames gives
        // index -1, getChildAt returns null and the exception is swallowed, leaving all tabs
        // unhighlighted while the fragment switch below still runs.
        try {
            for (int i = 0; i < state.tabNames.size(); i++) {
                ((LinearLayout) ((RelativeLayout) state.tagView.getChildAt(i)).getChildAt(0))
                        .getChildAt(0).setBackgroundResource(normalIcons[i]);
                ((TextView) ((LinearLayout) ((RelativeLayout) state.tagView.getChildAt(i)).getChildAt(0))
                        .getChildAt(1)).setTextColor(Color.WHITE);
            }

            int index = state.tabNames.indexOf(state.currentPage);
            ((LinearLayout) ((RelativeLayout) state.tagView.getChildAt(index)).getChildAt(0))
                    .getChildAt(0).setBackgroundResource(selectedIcons[index]);
            ((TextView) ((LinearLayout) ((RelativeLayout) state.tagView.getChildAt(index)).getChildAt(0))
                    .getChildAt(1)).setTextColor(selectedTextColor);
        } catch (Exception ignored) {
        }

        // Requires context to be a FragmentActivity; this cast sits outside the try.
        FragmentManager fragmentManager = ((FragmentActivity) state.context).getSupportFragmentManager();
        int pageIndex = -1;

        // Names map to 0 through 7; any other name leaves pageIndex at -1, so no case below runs.
        switch (state.currentPage) {
            case "自選" -> pageIndex = 0;
            case "籌碼" -> pageIndex = 1;
            case "Home" -> pageIndex = 2;
            case "達陣" -> pageIndex = 3;
            case "廣播" -> pageIndex = 4;
            case "設定" -> pageIndex = 5;
            case "交易" -> pageIndex = 6;
            case "更多" -> pageIndex = 7;
        }

        switch (pageIndex) {
            // Each page case replaces the fragment under its own tag with commitAllowingStateLoss.
            // It records text in the outer currentPage, which the pop-up button listeners read,
            // and sets barVisible to true so the next "更多" tap shows the buttons. Cases 0 to 3 and
            // 6 also hide the pop-up buttons; cases 4 and 5 leave them where they are.
            case 0 -> {
                fragmentManager.beginTransaction()
                        .replace(R.id.home_page_fragment_layout, FragmentFavourite.newInstance(), "自選")
                        .commitAllowingStateLoss();
                toggleBars(false);
                state.barVisible = true;
                currentPage = text;
            }
            case 1 -> {
                fragmentManager.beginTransaction()
                        .replace(R.id.home_page_fragment_layout, FragmentChips.newInstance(), "籌碼")
                        .commitAllowingStateLoss();
                toggleBars(false);
                state.barVisible = true;
                currentPage = text;
            }
            case 2 -> {
                fragmentManager.beginTransaction()
                        .replace(R.id.home_page_fragment_layout, FragmentHome.newInstance(), "Home")
                        .commitAllowingStateLoss();
                toggleBars(false);
                state.barVisible = true;
                currentPage = text;
            }
            case 3 -> {
                fragmentManager.beginTransaction()
                        .replace(R.id.home_page_fragment_layout, FragmentPool.newInstance(), "達陣")
                        .commitAllowingStateLoss();
                toggleBars(false);
                state.barVisible = true;
                currentPage = text;
            }
            case 4 -> {
                fragmentManager.beginTransaction()
                        .replace(R.id.home_page_fragment_layout, FragmentPush.newInstance(state.pushType), "廣播")
                        .commitAllowingStateLoss();
                state.barVisible = true;
                currentPage = text;
            }
            case 5 -> {
                fragmentManager.beginTransaction()
                        .replace(R.id.home_page_fragment_layout, FragmentSetting.newInstance(), "設定")
                        .commitAllowingStateLoss();
                state.barVisible = true;
                currentPage = text;
            }
            case 6 -> {
                fragmentManager.beginTransaction()
                        .replace(R.id.home_page_fragment_layout, OrderSample.getOrderFragment(state.context, "2330", "台積電"), "交易")
                        .commitAllowingStateLoss();
                toggleBars(false);
                state.barVisible = true;
                currentPage = text;
            }
            // "更多" replaces no fragment and leaves the outer currentPage unchanged; it only shows
            // or hides the pop-up buttons.
            case 7 -> toggleBars(state.barVisible);
        }
    }

    /**
     * Appends the new tab to tagView as well as returning it; initTabs does not use the returned
     * view.
     */
    public View createTab(String text, int resourceId, View.OnClickListener listener) {
        return layout.createTabView(state, text, resourceId, listener);
    }

    private void initClickListener() {
        tabClickListener = v -> {
            // These views are looked up again on every tap, so state holds the buttons only after
            // the first tap, and toggleBars does nothing before then.
            state.aiButtonText = ((FragmentActivity) state.context).findViewById(R.id.home_page_btn_ai);
            state.researchButtonText = ((FragmentActivity) state.context).findViewById(R.id.home_page_btn_research);
            state.radioButton = ((FragmentActivity) state.context).findViewById(R.id.home_page_btn_more_radio);
            state.settingButton = ((FragmentActivity) state.context).findViewById(R.id.home_page_btn_more_setting);
            state.radioIcon = ((FragmentActivity) state.context).findViewById(R.id.radio_img);
            state.settingIcon = ((FragmentActivity) state.context).findViewById(R.id.setting_img);

            // A repeated tap on the tab already shown returns here, after the lookups; "更多" is
            // exempt so that each tap can toggle the buttons.
            if (!v.getTag().equals("更多") && v.getTag().toString().equals(state.currentPage)) return;

            state.aiButtonText.setVisibility(View.GONE);
            state.researchButtonText.setVisibility(View.GONE);

            if (v.getTag().equals("更多")) {
                state.radioButton.setVisibility(View.VISIBLE);
                state.settingButton.setVisibility(View.VISIBLE);
            }

            setCurrentPage(v.getTag().toString());

            // In order mode the pop-up icons and listeners are set again on every tap, each time
            // replacing the previous listeners.
            if (state.preferences.getBoolean("order_type", false)) {
                Drawable drawable = state.context.getResources().getDrawable(R.mipmap.ico_nav_push);
                // The size is 22 times the float stored under SetResolution.SCALE, or 0 when that key
                // is absent. The setting icon uses 20 dp instead.
                int size = (int) (22 * state.preferences.getFloat(SetResolution.SCALE, 0));
                drawable.setBounds(0, 0, size, size);
                state.radioIcon.setBackground(drawable);

                drawable = state.context.getResources().getDrawable(R.mipmap.ico_nav_set);
                drawable.setBounds(0, 0, Utils.dpToPx(20, state.context), Utils.dpToPx(20, state.context));
                state.settingIcon.setImageDrawable(drawable);

                // Both pop-up listeners hide the buttons. Each then loads its fragment and sets
                // the outer currentPage to that page, but only when currentPage is not already
                // that page. state.currentPage stays "更多", so getCurrentPage does not report the
                // pop-up page.
                state.radioButton.setOnClickListener(view -> {
                    toggleBars(false);
                    if (!currentPage.equals("廣播")) {
                        currentPage = "廣播";
                        ((FragmentActivity) state.context).getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.home_page_fragment_layout, FragmentPush.newInstance(state.pushType), "廣播")
                                .commitAllowingStateLoss();
                    }
                });

                state.settingButton.setOnClickListener(view -> {
                    toggleBars(false);
                    if (!currentPage.equals("設定")) {
                        currentPage = "設定";
                        ((FragmentActivity) state.context).getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.home_page_fragment_layout, FragmentSetting.newInstance(), "設定")
                                .commitAllowingStateLoss();
                    }
                });
            } else {
                // In the default mode the buttons shown above for "更多" are hidden again within the
                // same tap.
                state.radioButton.setVisibility(View.GONE);
                state.settingButton.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Fields are filled at different times: context, preferences and tagView in init, tabNames in
     * initTabs, and the button and icon views on each tab tap.
     */
    class ClassVariable {
        Context context;
        SharedPreferences preferences;
        TagView tagView;

        /**
         * Set by every setCurrentPage call and returned by getCurrentPage. It stays apart from the
         * outer currentPage field, which changes only in the page cases and the pop-up listeners.
         */
        String currentPage;
        List<String> tabNames;

        TextView aiButtonText;
        TextView researchButtonText;

        RelativeLayout radioButton;
        ImageView radioIcon;
        RelativeLayout settingButton;
        ImageView settingIcon;
        int pushType = 1;
        /**
         * true means the next "更多" tap will slide the buttons in; toggleBars shows how it flips.
         */
        boolean barVisible = true;
    }
}
