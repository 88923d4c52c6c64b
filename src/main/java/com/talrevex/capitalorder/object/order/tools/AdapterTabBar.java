/*
 * RecyclerView adapter where each row is a black vertical LinearLayout holding two TabBars. The
 * top bar takes the row's entry from topData, and the bottom bar takes the entry at the same
 * position in bottomData, or an empty list when there is none. Tab labels are parsed as HTML. A
 * label that exactly equals one of four registered image tags gets the matching image getter. The
 * row count follows topData only. Subclasses can override createTabBar, onTabLayout and onTabBound
 * to replace the bottom bar or adjust labels after binding.
 */
package com.talrevex.capitalorder.object.order.tools;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.object.tabbar.TabBar;
import com.talrevex.capitalorder.utils.AppUtil;
import com.talrevex.capitalorder.utils.H5;
import com.talrevex.capitalorder.utils.ResizeUtil;
import com.talrevex.chipquarterback.utils.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>客製化的tabBar</p>
 */
public class AdapterTabBar extends RecyclerView.Adapter {
    /**
     * Handed to each bar at bind time, so rows bound before a setter call keep the listener they
     * had.
     */
    private TabBar.OnItemClickListener topItemClickListener, bottomItemClickListener;
    private Context context;
    private ResizeUtil resizeUtil;
    private List<List<String>> topData;
    private List<List<String>> bottomData;

    /**
     * Keys are the tag strings from H5.imageTag; a label is looked up whole, so only a label
     * exactly equal to a tag gets a getter, and any other label is parsed with none.
     */
    private Map<String, Html.ImageGetter> imageGetters = new ConcurrentHashMap<>();

    public AdapterTabBar(@NonNull Context context,
                         @NonNull ResizeUtil resizeUtil,
                         List<List<String>> topData,
                         List<List<String>> bottomData) {
        this.context = context;
        this.resizeUtil = resizeUtil;
        this.topData = topData;
        this.bottomData = bottomData;
        // Getters are created once here, with sizes passed through resizeUtil.resize, and shared
        // by every label the adapter binds.
        imageGetters.put(
                H5.imageTag(R.mipmap.btn_editdel),
                H5.createImageGetter(this.context, 0, 0, this.resizeUtil.resize(55), this.resizeUtil.resize(30)));
        imageGetters.put(
                H5.imageTag(R.mipmap.btn_edit3),
                H5.createImageGetter(this.context, 0, 0, this.resizeUtil.resize(45), this.resizeUtil.resize(30)));
        imageGetters.put(
                H5.imageTag(R.mipmap.ico_btn_arrow_down),
                H5.createImageGetter(this.context, this.resizeUtil.resize(0), this.resizeUtil.resize(0), this.resizeUtil.resize(14), this.resizeUtil.resize(14)));
        imageGetters.put(
                H5.imageTag(R.mipmap.ico_btn_arrow_up),
                H5.createImageGetter(this.context, this.resizeUtil.resize(0), this.resizeUtil.resize(0), this.resizeUtil.resize(14), this.resizeUtil.resize(14)));
    }

    @Override
    public int getItemCount() {
        // A null topData gives zero rows; bottomData never adds rows.
        return topData == null ? 0 : topData.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolderTabBar holder        = (ViewHolderTabBar) viewHolder;
        List<String>     topData       = this.topData.get(position);
        // A missing or too-short bottomData yields null here, which binds as an empty list so that
        // row's bottom bar shows no tabs.
        List<String>     bottomData    = AppUtil.isEmpty(this.bottomData) || this.bottomData.size() <= position ? null : this.bottomData.get(position);

        holder.topTabBar.setTag(position);
        holder.bottomTabBar.setTag(position);

        holder.topTabBar.setDataSource(topData, this.topItemClickListener, 0);
        holder.bottomTabBar.setDataSource(bottomData == null ? new ArrayList<>() : bottomData, this.bottomItemClickListener, 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row starts as a bare LinearLayout; ViewHolderTabBar builds its content.
        return new ViewHolderTabBar(new LinearLayout(context));
    }

    public void setTopItemClickListener(TabBar.OnItemClickListener topItemClickListener) {
        this.topItemClickListener = topItemClickListener;
    }

    public void setBottomItemClickListener(TabBar.OnItemClickListener bottomItemClickListener) {
        this.bottomItemClickListener = bottomItemClickListener;
    }

    /**
     * <p>可寫入新的TabBar做法，ViewHolderTabBar使用自行的holder新增TabBar。</p>
     */
    protected TabBar createTabBar() {
        // Default bottom bar: each label fills the width and is centred white 18-size HTML text,
        // and onTabBound runs last so a subclass can restyle it.
        TabBar tabBar = new TabBar(this.context, false) {
            @Override
            public void onBindViewHolder(TabBar.AdapterTab.ViewHolder holder, int position, Object data) {
                holder.label.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                holder.label.setPadding(0, resizeUtil.resize(5), 0, resizeUtil.resize(5));

                holder.label.setGravity(Gravity.CENTER);
                holder.label.setTextColor(Color.WHITE);
                holder.label.setTextSize(18f);

                Spanned spanned = HtmlCompat.fromHtml(
                        String.valueOf(data),
                        HtmlCompat.FROM_HTML_MODE_LEGACY,
                        imageGetters.containsKey(data) ? imageGetters.get(data) : null,
                        null);

                holder.label.setText(spanned);
                onTabBound(holder, position, data);
            }

            @Override
            public void takeFocusStyle(TextView label) {}

            @Override
            public void nonFocusStyle(TextView label) {}
        };
        tabBar.autoFocus = false;
        return tabBar;
    }

    /**
     * Hook run after each top-bar label is bound, with the bar's measured width and the label's
     * params; the width can be 0 before the bar is laid out. Empty by default.
     */
    protected void onTabLayout(int position, int width, RecyclerView.LayoutParams params) {

    }

    /**
     * Hook run after each label of the default bottom bar is bound; empty by default.
     */
    protected void onTabBound(TabBar.AdapterTab.ViewHolder holder, int position, Object data) {

    }

    public class ViewHolderTabBar extends BaseViewHolder {
        public LinearLayout container;
        public TabBar       topTabBar;
        public TabBar       bottomTabBar;

        public ViewHolderTabBar(View itemView) {
            super(itemView);
            // The item view must be a LinearLayout, as onCreateViewHolder supplies.
            this.container = (LinearLayout) itemView;
            this.container.setOrientation(LinearLayout.VERTICAL);
            this.container.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            this.container.setBackgroundColor(Color.BLACK);
            this.topTabBar = new TabBar(context, false) {
                @Override
                public void onBindViewHolder(AdapterTab.ViewHolder holder, int position, Object data) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.label.getLayoutParams();
                    holder.label.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

                    // Tests the adapter's whole bottomData, not this row's entry. With no bottom
                    // data at all, labels get 16-size text and 5-unit vertical padding; otherwise
                    // 18-size text, 10-unit padding and a 2-unit left inset.
                    if (AppUtil.isEmpty(bottomData)) {
                        holder.label.setPadding(0, resizeUtil.resize(5), 0, resizeUtil.resize(5));

                        holder.label.setTextColor(Color.WHITE);
                        holder.label.setTextSize(16f);
                        holder.label.setGravity(Gravity.CENTER);
                        Spanned spanned = HtmlCompat.fromHtml(
                                String.valueOf(data),
                                HtmlCompat.FROM_HTML_MODE_LEGACY,
                                imageGetters.containsKey(data) ? imageGetters.get(data) : null,
                                null);
                        holder.label.setText(spanned);

                    } else {
                        holder.label.setPadding(resizeUtil.resize(2), resizeUtil.resize(10), 0, resizeUtil.resize(10));

                        holder.label.setTextColor(Color.WHITE);
                        holder.label.setTextSize(18f);
                        holder.label.setGravity(Gravity.CENTER);

                        Spanned spanned = HtmlCompat.fromHtml(
                                String.valueOf(data),
                                HtmlCompat.FROM_HTML_MODE_LEGACY,
                                imageGetters.containsKey(data) ? imageGetters.get(data) : null,
                                null);

                        holder.label.setText(spanned);
                    }

                    // Called after either style so subclasses see the label's final params.
                    onTabLayout(position, getMeasuredWidth(), (RecyclerView.LayoutParams) holder.label.getLayoutParams());
                }

                @Override
                public void takeFocusStyle(TextView label) {}

                @Override
                public void nonFocusStyle(TextView label) {}

            };
            LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            this.topTabBar.autoFocus = false;
            this.topTabBar.setShowType(2);
            this.container.addView(this.topTabBar, topParams);

            // Built through the overridable factory so subclasses can supply their own bottom bar.
            this.bottomTabBar = createTabBar();
            LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Keeps the bottom bar out of nested scrolling with the enclosing list.
            this.bottomTabBar.setNestedScrollingEnabled(false);
            this.container.addView(this.bottomTabBar, bottomParams);
        }
    }
}
