/*
 * Shows a scrolling list of filter labels from a string array. When a label is tapped, it swaps
 * the list for an inflated history panel bound to that label's position. The click listener maps
 * the label back to its index, sends the matching funnelCommands entry as an event, expands the
 * app bar and opens the panel through setHistoryView. Only one panel exists at a time:
 * clearHistoryView tears the current one down, and the overridden setVisibility clears it and
 * shows the list again. The socket source and app bar come in through setters and may arrive
 * before or after a panel is open.
 */
package com.talrevex.chipquarterback.object.filter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.object.Socket.FavoriteSocketSQL;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.utils.FridgeUtil;
import com.talrevex.chipquarterback.utils.base.BaseLinearLayoutManager;
import com.project.util.Utils;
import com.project.util.resolution.SetResolution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterView extends RelativeLayout {
    /**
     * Labels loaded from R.array.filter_item. A label's position here is also its index into
     * funnelCommands and the topic index passed to HistoryView.
     */
    private List<String> items;
    private RecyclerView recyclerView;
    private AdapterFilter adapter;
    private Context context;
    private SharedPreferences prefs;
    private HistoryView historyView;
    private RelativeLayout historyContainer;
    /**
     * Always this view itself; history panels are added to it and removed from it.
     */
    private FilterView rootView;
    private FavoriteSocketSQL socketSQL;
    private AppBarLayout appBarLayout;
    private View.OnClickListener itemClickListener;

    public FilterView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Read only for the stored scale factor used to size margins below.
        prefs = this.context.getSharedPreferences(SetResolution.PREFS_NAME, Context.MODE_PRIVATE);
        rootView = this;
        items = new ArrayList<>(Arrays.asList(this.context.getResources().getStringArray(R.array.filter_item)));
        initRecyclerView();
        createItemClickListener();
        adapter = new AdapterFilter();
        recyclerView.setAdapter(adapter);
    }

    private void initRecyclerView() {
        recyclerView = new RecyclerView(context);
        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Top margin is the stored scale times 10, so a scale of 1.5 gives 15 px. With no stored
        // scale, the default 0 gives no margin.
        param.setMargins(0, (int) (prefs.getFloat(SetResolution.SCALE_KEY, 0) * 10), 0, 0);
        recyclerView.setLayoutManager(new BaseLinearLayoutManager(context));
        addView(recyclerView, param);
    }

    /**
     * Each entry holds three comma-separated fields that the click listener splits and passes to
     * FridgeUtil.sendEvent. Entry order must match the label order in items.
     */
    private String[] funnelCommands = {
            "page,optionalFunnelUp,自選漏斗-漲幅>5%",
            "page,optionalFunnelDown,自選漏斗-跌幅>5%",
            "page,optionalFunnelFull,自選漏斗-多方攻擊",
            "page,optionalFunnelEmpty,自選漏斗-空方襲擊",
            "page,optionalFunnelKick,自選漏斗-大戶棄踢",
            "page,optionalFunnelShot,自選漏斗-三發射門股",
            "page,optionalFunnelBuy,自選漏斗-買盤大於賣盤",
            "page,optionalFunnelSell,自選漏斗-賣盤大於買盤",
            "page,optionalFunnelFullLongpass,自選漏斗-多方長傳",
            "page,optionalFunnelEmptyLongpass,自選漏斗-空方長傳"};

    private void createItemClickListener() {
        // Shared by every row label, it finds the row by its displayed text, so duplicate labels
        // resolve to the first matching index.
        this.itemClickListener = (v) -> {
            String label = ((TextView)v).getText().toString();
            if (items.contains(label)) {
                int index = items.indexOf(label);
                // Any exception while splitting or sending, including an index past the end of
                // funnelCommands, is printed and does not stop the panel from opening.
                try {
                    String[] command = funnelCommands[index].split(",");
                    new FridgeUtil(context).sendEvent(command[0], command[1], command[2], "");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (appBarLayout != null) {
                    appBarLayout.setExpanded(true, true);
                }
                // The old panel is destroyed first, so setHistoryView never stacks a second
                // container on top of the first.
                clearHistoryView();
                setHistoryView(index);
            }
        };
    }

    private class AdapterFilter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((ViewHolderFilter) holder).label.setText(items.get(position));
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each row is a bare RelativeLayout, and the ViewHolder builds its content.
            return new ViewHolderFilter(new RelativeLayout(context));
        }

        private class ViewHolderFilter extends RecyclerView.ViewHolder {
            RelativeLayout container;
            TextView label;

            ViewHolderFilter(View view) {
                super(view);
                container = (RelativeLayout) view;
                label = new TextView(context);
                LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // Margins scale with the stored factor, while padding uses fixed dp values
                // converted to pixels; with scale 2 the side margins are 40 px.
                param.setMargins(
                        (int) (prefs.getFloat(SetResolution.SCALE_KEY, 0) * 20),
                        (int) (prefs.getFloat(SetResolution.SCALE_KEY, 0) * 10),
                        (int) (prefs.getFloat(SetResolution.SCALE_KEY, 0) * 20),
                        (int) (prefs.getFloat(SetResolution.SCALE_KEY, 0) * 10));
                label.setPadding(
                        Utils.dpToPx(20, context),
                        Utils.dpToPx(10, context),
                        Utils.dpToPx(20, context),
                        Utils.dpToPx(10, context));
                label.setBackgroundResource(R.drawable.bg_black_80);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                label.setTextColor(Color.WHITE);
                label.setGravity(Gravity.CENTER);
                // The listener is built in init before the adapter exists, so every holder gets a
                // non-null listener.
                label.setOnClickListener(itemClickListener);
                container.addView(label, param);
            }
        }
    }

    /**
     * Hides the list and inflates a fresh panel titled with the chosen label. It then binds the
     * socket source, starts listening and selects the topic with type 2 before wiring the buttons.
     */
    private void setHistoryView(final int index) {
        recyclerView.setVisibility(GONE);

        // Inflated without a parent, so the match-parent params take effect when it is added to
        // rootView.
        historyContainer = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.view_filter_fuck_view, null);
        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ((TextView) historyContainer.findViewById(R.id.view_filter_fuck_view_group)).setText(items.get(index));
        historyView = historyContainer.findViewById(R.id.view_filter_fuck_view_history_view);
        rootView.addView(historyContainer, param);
        // socketSQL may still be null here; setSocketSQL rebinds and restarts listening once it
        // arrives.
        historyView.setSocketSQL(socketSQL);
        historyView.listenSocket();
        historyView.selectTopic(index, 2);
        // For this one label the panel opens without close or view-type handlers.
        if ("停止交易".equals(items.get(index))) {
            return;
        }

        ImageView btnClose = historyContainer.findViewById(R.id.view_filter_fuck_view_btn_close);
        btnClose.setImageResource(R.mipmap.ico_arrow_down_w);
        // Closing deselects the topic, then calls this view's setVisibility, whose override
        // destroys the panel and shows the list again.
        btnClose.setOnClickListener(new DelayClickListener(0) {
            @Override
            public void onDelayedClick(View view) {
                historyView.unselectTopic(index);
                setVisibility(VISIBLE);
            }
        });

        // The tag holds the current view type (1 or 2) and is toggled on each click
        final ImageView btn = historyContainer.findViewById(R.id.view_filter_fuck_view_btn);
        // Starts at 2 to match the type passed to selectTopic above. The first click sets 1, shows
        // the grid icon and passes 1 to setViewType.
        btn.setTag(2);
        btn.setImageResource(R.mipmap.ico_page_footm_w);
        btn.setOnClickListener(new DelayClickListener(0) {
            @Override
            public void onDelayedClick(View view) {
                int type = (int) btn.getTag();
                switch (type){
                    case 1:
                        btn.setTag(2);
                        btn.setImageResource(R.mipmap.ico_page_footm_w);
                        break;
                    case 2:
                        btn.setTag(1);
                        btn.setImageResource(R.mipmap.ico_menu_stockgrid);
                        break;
                }
                historyView.setViewType((int) btn.getTag());
            }
        });
    }
    public void setAppBarLayout(AppBarLayout layout) {
        appBarLayout = layout;
    }

    /**
     * Stored for the next panel; if a panel is already open, it is rebound and told to listen
     * again.
     */
    public void setSocketSQL(FavoriteSocketSQL socketSQL) {
        this.socketSQL = socketSQL;
        if (historyView != null) {
            historyView.setSocketSQL(this.socketSQL);
            historyView.listenSocket();
        }
    }

    /**
     * Every visibility change, shown or hidden, also discards any open panel and gives the list
     * the same visibility.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        clearHistoryView();
        recyclerView.setVisibility(visibility);
    }

    /**
     * Forwards the lifecycle call only while a panel is open; with none it does nothing.
     */
    public void resumeHistory() {
        if (historyView != null) {
            historyView.onResume();
        }
    }

    public void pauseHistory() {
        if (historyView != null) {
            historyView.onPause();
        }
    }

    /**
     * Destroys the panel before detaching it and drops both references, so repeated calls do
     * nothing.
     */
    public void clearHistoryView() {
        if (historyView != null) {
            historyView.onDestroy();
            rootView.removeView(historyContainer);
            historyContainer = null;
            historyView = null;
        }
    }

    public void reset() {
        clearHistoryView();
    }
}
