/*
 * Builds the pool screen by inflating its layout and binding four tab buttons, a category tab
 * strip and a title bar to a PoolView. It routes the user's choices into that view through its
 * setters. The title-bar listeners open the filter picker, the filtered-pool dialog, the view-type
 * toggle and a history dialog that is built in code. Filter choices and the save-filters flag are
 * kept in the shared preferences named by SetResolution.PREFS_NAME and restored when the view is
 * created. The lifecycle callbacks pair with PoolView: refresh on resume, release on pause,
 * resetState on destroy.
 */
package com.talrevex.chipquarterback.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.object.filter.HistoryView;
import com.talrevex.chipquarterback.object.pool.PoolView;
import com.talrevex.chipquarterback.object.pooltab.PoolTabView;
import com.talrevex.chipquarterback.object.title.TitleView;
import com.talrevex.chipquarterback.utils.MonitorUtil;
import com.project.util.AlertDialog;
import com.project.util.resolution.SetResolution;

import java.util.List;

public class FragmentPool extends Fragment implements PoolTabView.PoolTabListener {
    private Context context;
    private SharedPreferences preferences;
    private PoolView poolView;
    private TextView multiButton;
    private TextView shortButton;
    private PoolTabView poolTabView;
    private TextView upButton;
    private TextView downButton;
    private Dialog historyDialog;
    private HistoryView historyView;
    /**
     * Root view height in pixels, refreshed on every global layout pass. It stays 0 until the
     * first layout, so a filter dialog opened before then gets a height of 0.
     */
    private int viewHeight;
    /**
     * Mirrors the isSaveFilters preference: overwritten in onCreateView and flipped by the
     * checkbox in the filter dialog. While it is true, each filter confirmation writes
     * filterPools.
     */
    private boolean saveFilters = true;

    private DelayClickListener historyListener = new DelayClickListener(0) {
        @Override
        public void onDelayedClick(View v) {
            // loadHistory reports its list through a callback, and the UI work is posted with
            // runOnUiThread. That call needs context to be an Activity; the list is then bound and
            // the dialog shown.
            poolView.loadHistory(pool -> ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // historyView is only assigned in createHistoryDialog, so this skips the
                    // update if the dialog was never built.
                    if (historyView != null) {
                        poolView.setHistoryView(historyView);
                        historyView.setPoolList(pool);
                        historyDialog.show();
                    }
                }
            }));
        }
    };

    private DelayClickListener filterPoolListener = new DelayClickListener(500) {
        @Override
        public void onDelayedClick(View v) {
            // Only a non-null, non-empty filtered list opens the pool dialog; otherwise an error
            // alert is shown instead.
            List<String> filterPool = poolView.getFilterPool();
            if (filterPool != null && filterPool.size() > 0) {
                poolView.showPoolDialogAt(100);
            } else {
                new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), null, null, null, "沒有符合的標的");
            }
        }
    };

    private DelayClickListener filterListener = new DelayClickListener(0) {
        @Override
        public void onDelayedClick(final View v) {
            // The OK callback rebuilds the filter from the vote layout's children, then applies
            // and optionally saves it. The option text depends on getMultiMode, and the dialog
            // height is five sevenths of viewHeight: for example, 1400 px gives 1400 * 5 / 7 =
            // 1000.
            new AlertDialog().showVoteAlert(context, context.getString(R.string.alert_button_ok), dialog -> {
                dialog.dismiss();
                LinearLayout vote = (LinearLayout) dialog.findViewById(R.id.vote_alert_vote_layout);
                int checked = -1;
                poolView.setFiltersType(0);
                // Child index maps to a doubling value: index 0 passes 8, index 1 passes 16, and
                // so on up to index 9, which passes 4096. setFiltersType is called for every
                // tagged child in order, and checked ends as the last tagged index. For example,
                // tags on children 2 and 5 call setFiltersType(32) then setFiltersType(256) and
                // leave checked at 5. A tagged child at index 10 or above calls setFiltersType(0)
                // and resets checked to -1.
                for (int i = 0; i < vote.getChildCount(); i++) {
                    if (vote.getChildAt(i).getTag() != null) {
                        if (i == 0) {
                            poolView.setFiltersType(8);
                        } else if (i == 1) {
                            poolView.setFiltersType(16);
                        } else if (i == 2) {
                            poolView.setFiltersType(32);
                        } else if (i == 3) {
                            poolView.setFiltersType(64);
                        } else if (i == 4) {
                            poolView.setFiltersType(128);
                        } else if (i == 5) {
                            poolView.setFiltersType(256);
                        } else if (i == 6) {
                            poolView.setFiltersType(512);
                        } else if (i == 7) {
                            poolView.setFiltersType(1024);
                        } else if (i == 8) {
                            poolView.setFiltersType(2048);
                        } else if (i == 9) {
                            poolView.setFiltersType(4096);
                        } else {
                            poolView.setFiltersType(0);
                            checked = -1;
                            continue;
                        }
                        checked = i;
                    }
                }

                // The new type is applied to the view before filtering starts. The resulting
                // getFiltersType value is persisted only while saveFilters is on.
                poolView.applyViewMode();
                poolView.startFilter();

                if (saveFilters) {
                    preferences.edit().putInt("filterPools", poolView.getFiltersType()).apply();
                }

                // The filter icon shows whether a tagged child was found, and the chosen index is
                // stored as the button's tag; both branches reapply the view filter.
                if (checked > -1) {
                    ((ImageView) v).setImageResource(R.mipmap.icon_filter_on);
                    v.setTag(checked);
                    poolView.reapplyViewFilter();
                } else {
                    ((ImageView) v).setImageResource(R.mipmap.icon_filter_off);
                    poolView.reapplyViewFilter();
                }

            }, "篩選條件", poolView.getMultiMode() ? "連續多筆外盤成交,股價站上盤中均價,可現沖,盤中大戶與散戶同買,下有累積支撐量能,近期籌碼穩定度高,外資或投信買超,突破均價不追高,當沖熱門股,大戶由賣轉買,取消過篩" : "連續多筆內盤成交,股價跌落盤中均價,可現沖,盤中大戶與散戶同賣,上有累積壓力量能,近期籌碼穩定度低,外資或投信賣超,跌破均價不殺低,當沖熱門股,大戶由買轉賣,取消過篩", poolView.getFiltersType(), viewHeight * 5 / 7, saveFilters, select -> {
                // The checkbox flips saveFilters and stores the new value under isSaveFilters
                // immediately, without waiting for the OK button.
                if (!saveFilters) {
                    ((ImageView) select).setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ico_page_checkbox_on));
                    preferences.edit().putBoolean("isSaveFilters", true).apply();
                    saveFilters = true;
                } else {
                    ((ImageView) select).setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ico_page_checkbox_off));
                    preferences.edit().putBoolean("isSaveFilters", false).apply();
                    saveFilters = false;
                }
            });
        }
    };

    private DelayClickListener viewTypeListener = new DelayClickListener(0) {
        @Override
        public void onDelayedClick(View v) {
            // The button's tag holds the view type and must be 1 or 2. Each click swaps it,
            // changes the icon, hides or shows the up/down button row, and turns PoolView's
            // listener off for 2 and on for 1. Any other tag changes nothing except the final
            // setViewType call, which receives that tag.
            if ((int) v.getTag() == 1) {
                v.setTag(2);
                ((ImageView) v).setImageResource(R.mipmap.ico_page_footm_w);
                ((LinearLayout) upButton.getParent()).setVisibility(View.GONE);
                poolView.setListenerActive(false);
            } else if ((int) v.getTag() == 2) {
                v.setTag(1);
                ((ImageView) v).setImageResource(R.mipmap.ico_head_clock);
                ((LinearLayout) upButton.getParent()).setVisibility(View.VISIBLE);
                poolView.setListenerActive(true);
            }
            poolView.setViewType((int) v.getTag());
        }
    };

    private DelayClickListener tabListener = new DelayClickListener(800) {
        @Override
        public void onDelayedClick(View view) {
            // Up/down and multi/short are two independent pairs. A click highlights the clicked
            // button, resets its partner to white regular text, and tells PoolView which list or
            // mode to use.
            switch (view.getId()) {
                case R.id.pool_btn_up:
                    upButton.setBackgroundResource(R.drawable.bg_tag_under_line_blue);
                    upButton.setTextColor(ContextCompat.getColor(context, R.color.text_tag));
                    upButton.setTypeface(Typeface.DEFAULT_BOLD);

                    downButton.setBackgroundResource(R.color.transparent);
                    downButton.setTextColor(Color.WHITE);
                    downButton.setTypeface(Typeface.DEFAULT);

                    poolView.setUseFirstList(true);

                    break;
                case R.id.pool_btn_down:
                    upButton.setBackgroundResource(R.color.transparent);
                    upButton.setTextColor(Color.WHITE);
                    upButton.setTypeface(Typeface.DEFAULT);

                    downButton.setBackgroundResource(R.drawable.bg_tag_under_line_blue);
                    downButton.setTextColor(ContextCompat.getColor(context, R.color.text_tag));
                    downButton.setTypeface(Typeface.DEFAULT_BOLD);

                    poolView.setUseFirstList(false);

                    break;
                // Multi and short keep a transparent background and are told apart only by text
                // colour and weight, unlike the underline drawable used for up/down.
                case R.id.pool_btn_multi:
                    multiButton.setBackgroundResource(R.color.transparent);
                    multiButton.setTextColor(ContextCompat.getColor(context, R.color.red7));
                    multiButton.setTypeface(Typeface.DEFAULT_BOLD);

                    shortButton.setBackgroundResource(R.color.transparent);
                    shortButton.setTextColor(Color.WHITE);
                    shortButton.setTypeface(Typeface.DEFAULT);

                    poolView.setMultiMode(true);

                    break;
                case R.id.pool_btn_short:
                    multiButton.setBackgroundResource(R.color.transparent);
                    multiButton.setTextColor(Color.WHITE);
                    multiButton.setTypeface(Typeface.DEFAULT);

                    shortButton.setBackgroundResource(R.color.transparent);
                    shortButton.setTextColor(ContextCompat.getColor(context, R.color.green3));
                    shortButton.setTypeface(Typeface.DEFAULT_BOLD);

                    poolView.setMultiMode(false);

                    break;
            }
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Every listener and helper below uses this context, so onAttach must run before
        // onCreateView.
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Preferences are loaded first because createHistoryDialog reads the scale factors and the
        // filter restore below reads the saved filters.
        preferences = context.getSharedPreferences(SetResolution.PREFS_NAME, Context.MODE_PRIVATE);
        View view = inflater.inflate(R.layout.activity_pool, container, false);

        TitleView titleView = view.findViewById(R.id.pool_title_view);
        poolView = view.findViewById(R.id.pool_pool_view);
        multiButton = view.findViewById(R.id.pool_btn_multi);
        shortButton = view.findViewById(R.id.pool_btn_short);
        poolTabView = view.findViewById(R.id.pooltab);
        upButton = view.findViewById(R.id.pool_btn_up);
        downButton = view.findViewById(R.id.pool_btn_down);

        upButton.setOnClickListener(tabListener);
        downButton.setOnClickListener(tabListener);
        multiButton.setOnClickListener(tabListener);
        shortButton.setOnClickListener(tabListener);
        poolTabView.setPoolTabListener(this);

        poolView.initAdapters();

        // Builds historyDialog and historyView, which historyListener depends on, before that
        // listener is handed to the title bar.
        createHistoryDialog();

        titleView.setTitle("達陣區");
        titleView.setFilterAndHistoryListeners(filterPoolListener, viewTypeListener, filterListener, historyListener);
        titleView.setBackBtnBackground(0);
        titleView.setbackListener(null);
        // The saved flag defaults to false when it was never written. The filter type is restored
        // only when saving is on, and the icon turns on only for a type above 0.
        saveFilters = preferences.getBoolean("isSaveFilters", false);
        if (saveFilters) {
            int type = preferences.getInt("filterPools", 0);
            poolView.setAllFiltersType(type);
            if (type > 0) {
                titleView.getBtnFilter().setImageResource(R.mipmap.icon_filter_on);
            }
        }

        // This listener is never removed, so viewHeight follows every relayout.
        ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                viewHeight = view.getHeight();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses the dialog together with the view; a new Dialog is created by the next
        // onCreateView.
        if (historyDialog != null) {
            historyDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // poolView here is the instance captured by the last onCreateView.
        poolView.resetState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume: PoolView is released while the screen is hidden and refreshed when
        // it is shown. MonitorUtil is reset here and shown again on resume.
        poolView.release();
        MonitorUtil.reset(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        MonitorUtil.show(context);
        poolView.refresh();
    }

    private void createHistoryDialog() {
        RelativeLayout layout = new RelativeLayout(context);
        // Padding is 30 times SCALE_X on each side, and 60 and 80 times SCALE_Y at top and bottom.
        // With no stored scale, the factors default to 0 and so does the padding; for example,
        // SCALE_X 1.5 gives 45 px side padding.
        layout.setPadding((int) (preferences.getFloat(SetResolution.SCALE_X, 0) * 30), (int) (preferences.getFloat(SetResolution.SCALE_Y, 0) * 60), (int) (preferences.getFloat(SetResolution.SCALE_X, 0) * 30), (int) (preferences.getFloat(SetResolution.SCALE_Y, 0) * 80));
        // Semi-transparent black backdrop around the history panel.
        layout.setBackgroundColor(Color.parseColor("#A0000000"));

        LinearLayout history = new LinearLayout(context);
        RelativeLayout.LayoutParams historyLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        history.setOrientation(LinearLayout.VERTICAL);
        history.setGravity(Gravity.RIGHT);
        layout.addView(history, historyLayoutParams);

        ImageView exit = new ImageView(context);
        // The exit icon is square, with both sides set to SCALE_X times 15 and a bottom margin of
        // SCALE_X times 5.
        LinearLayout.LayoutParams exitLayoutParams = new LinearLayout.LayoutParams((int) (preferences.getFloat(SetResolution.SCALE_X, 0) * 15), (int) (preferences.getFloat(SetResolution.SCALE_X, 0) * 15));
        exitLayoutParams.setMargins(0, 0, 0, (int) (preferences.getFloat(SetResolution.SCALE_X, 0) * 5));
        exit.setImageResource(R.mipmap.icon_cross);

        // A click on the backdrop cancels the dialog; the exit icon sets no listener of its own.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                historyDialog.cancel();
            }
        });

        history.addView(exit, exitLayoutParams);

        RelativeLayout historyRelativeTitle = new RelativeLayout(context);
        history.addView(historyRelativeTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TitleView historyTitle = new TitleView(context);
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        historyTitle.setTitle("觸及紀錄");
        historyTitle.setBackBtnBackground(0);
        historyTitle.setbackListener(null);
        historyTitle.setOnClickListener(null);

        historyRelativeTitle.addView(historyTitle, titleLayoutParams);

        historyView = new HistoryView(context);
        LinearLayout.LayoutParams historyViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        history.addView(historyView, historyViewLayoutParams);
        historyView.setBackgroundColor(Color.parseColor("#FF1D3660"));

        // The dialog can also be dismissed with back or by touching outside it, in addition to the
        // backdrop click.
        historyDialog = new Dialog(context, R.style.dialogBgStyle);
        historyDialog.setCancelable(true);
        historyDialog.setCanceledOnTouchOutside(true);
        historyDialog.setContentView(layout);
    }

    /**
     * Takes no arguments; all state comes from preferences and PoolView.
     */
    public static Fragment newInstance() {
        return new FragmentPool();
    }

    @Override
    public void onTabSelected(int pos) {
        // poolView is null before onCreateView, so the category is only passed once the view
        // exists. Button labels change only for positions 1 to 3 and are left as they are for any
        // other position.
        if (poolView != null) {
            poolView.setPoolCategory(pos);
        }

        if (pos == 1) {
            multiButton.setText("突破多");
            shortButton.setText("跌破空");
        } else if (pos == 2) {
            multiButton.setText("創高多");
            shortButton.setText("創低空");
        } else if (pos == 3) {
            multiButton.setText("反彈多");
            shortButton.setText("壓回空");
        }
    }
}
