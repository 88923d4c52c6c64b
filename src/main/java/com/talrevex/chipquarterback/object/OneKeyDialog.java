/*
 * Lets the user add a list of stock tags to a new group named in the text field, to existing
 * groups ticked in a list, or to both, working directly on the shared
 * AppApplication.itemGroupPools. Callers run initViews once after construction, then bindStockTags
 * with the tag list before each showing. The tag grid and the group list read stockTags,
 * groupChecked and the pool list directly, and groupChecked is indexed the same way as the pool
 * list. Confirming checks the input, merges stock numbers into the chosen groups without
 * duplicates, appends a new group if the name is new, and commits favourites when a member token
 * exists.
 */
package com.talrevex.chipquarterback.object;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemGroupPool;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.chipquarterback.utils.FavoriteUtil;
import com.talrevex.chipquarterback.utils.http.AnalyzeJson;
import com.talrevex.chipquarterback.utils.http.ApiHttpClient;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;
import com.talrevex.chipquarterback.utils.kf.ApiUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.project.util.AlertDialog;
import com.project.util.Utils;
import com.project.util.resolution.SetResolution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OneKeyDialog extends Dialog {

    /**
     * Copy of the tags taken at bind time, used to refill stockTags when the user deletes the last
     * tag.
     */
    private List<String> originalStockTags = new ArrayList<>();
    /**
     * The caller's own list object; removing tags in the grid changes that list as well.
     */
    private List<String> stockTags;
    private Dialog dialog;
    private Context context;

    private EditText groupNameInput;
    private ListView groupListView;
    private AdapterGroupList groupListAdapter;
    private AdapterStockTag stockTagAdapter;
    private GridView stockTagGrid;
    /**
     * One flag per entry of AppApplication.itemGroupPools at bind time, recreated by
     * bindStockTags; the row click, the row renderer and the confirm step all read or write it.
     */
    private Boolean[] groupChecked;


    /**
     * The content view is set here, so initViews can look up its views once the constructor
     * returns.
     */
    public OneKeyDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        context.getSharedPreferences(SetResolution.PREFERENCE_NAME, Context.MODE_PRIVATE);
        dialog = this;
        dialog.setCancelable(false); // 設置點背景 dialog不消失
        dialog.setCanceledOnTouchOutside(false); // 設置點背景 dialog不消失
        dialog.setContentView(R.layout.view_error_alart_stock_tag);
    }

    /**
     * Must run before bindStockTags, which uses groupNameInput, groupListView and stockTagGrid
     * assigned here.
     */
    public void initViews() {
        groupNameInput = dialog.findViewById(R.id.stock_tag_alart_msg);
        groupNameInput.setFocusable(false);
        groupNameInput.setFocusableInTouchMode(true);
        groupNameInput.setHint("請輸入群組名稱");
        // Group names are cut to at most 10 characters as they are typed.
        InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(10)};
        groupNameInput.setFilters(filters);

        Button btnOk;
        btnOk = dialog.findViewById(R.id.stock_tag_alart_button1);
        btnOk.setText("確定");
        btnOk.setOnClickListener(confirmListener);
        btnOk.setVisibility(View.VISIBLE);

        ImageView okBtnCancel = dialog.findViewById(R.id.stock_tag_alart_button2);
        okBtnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.cancel();
            }
        }); // 設置夠鈕 關閉警報
        okBtnCancel.setVisibility(View.VISIBLE); // 設置按鈕顯示

        LinearLayout alertStockTagLayout = dialog.findViewById(R.id.alert_stock_tag_layout);
        alertStockTagLayout.setFocusable(true);
        alertStockTagLayout.setFocusableInTouchMode(true);

        groupListView = dialog.findViewById(R.id.stock_tag_alart_list_view);
        groupListView.setDivider(new ColorDrawable(Color.parseColor("#FFFFFF")));
        groupListView.setDividerHeight(Utils.dpToPx(1f, context));
        // A tap flips the group's flag, then resets it when adding the current tags to that group
        // would reach the limit; in that case the icon stays as it was.
        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The toggle happens before the limit check, so unticking a group that is already
                // full also ends with false.
                groupChecked[i] = !groupChecked[i];

                boolean full = false;
                try {
                    // Capacity is the group's existing stocks plus every tag being added, for
                    // example 18 + 3 = 21 tested against the limit; if the check throws, full
                    // stays false and the tick is kept.
                    full = AppUtil.checkStockLimit(context, AppApplication.itemGroupPools.get(i).stocks.size() + stockTags.size());
                } catch (Exception e) {

                }

                if(full) {
                    groupChecked[i] = false;
                    return;
                }

                if (groupChecked[i]) {
                    ((AdapterGroupList.ViewHolder) view.getTag()).checkView.setImageResource(R.mipmap.btn_check_on);
                } else {
                    ((AdapterGroupList.ViewHolder) view.getTag()).checkView.setImageResource(0);
                }
            }
        });

        // The tag grid is built in code with two columns and fills the container layout below the
        // group list.
        stockTagGrid = new GridView(context);
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        stockTagGrid.setSelector(new ColorDrawable(0));
        stockTagGrid.setPadding(
                Utils.dpToPx(10, context),
                Utils.dpToPx(15, context),
                Utils.dpToPx(10, context),
                Utils.dpToPx(2, context)
        );
        stockTagGrid.setNumColumns(2);
        stockTagGrid.setHorizontalSpacing(Utils.dpToPx(7, context));
        stockTagGrid.setVerticalSpacing(Utils.dpToPx(7, context));
        alertStockTagLayout.addView(stockTagGrid, gridParams);

        if(!AppUtil.isEmpty(AppApplication.itemGroupPools)) {
            int totalStocks = AppApplication.itemGroupPools.size();
        }
    }

    /**
     * Resets all ticks and clears the name field on each call, so the dialog never opens with
     * choices left over from an earlier showing.
     */
    public void bindStockTags(List<String> stockTags) {
        // Recounts the stored stocks before the full-pool check below is made.
        AppUtil.countTotalStocks();
        this.stockTags = stockTags;
        originalStockTags.clear();
        originalStockTags.addAll(this.stockTags);

        groupChecked = new Boolean[AppApplication.itemGroupPools.size()];
        for (int i=0; i<AppApplication.itemGroupPools.size(); i++) {
            groupChecked[i] = false;
        }

        groupNameInput.setText("");
        // When no more groups can be created, the name field cannot take focus by touch, and
        // tapping it shows the group-full alert instead.
        if (AppUtil.isPoolListFull()) {
            groupNameInput.setFocusableInTouchMode(false);
            groupNameInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), null, null, null, context.getString(R.string.alert_group_full));
                }
            });
        } else {
            groupNameInput.setFocusableInTouchMode(true);
            groupNameInput.setOnClickListener(null);
        }

        // Both adapters read stockTags and the pool list directly, so they are created once and
        // later binds only notify them. A bind before show() finds the lists out of the window,
        // where a notify is not heard, so the group list asks for its layout, which then runs
        // when the dialog shows (an empty list has no row whose layout would bring it along).
        if (stockTagAdapter != null)
            stockTagAdapter.notifyDataSetChanged();
        else {
            stockTagAdapter = new AdapterStockTag(context);
            stockTagGrid.setAdapter(stockTagAdapter);
        }
        if (groupListAdapter != null)
            groupListAdapter.notifyDataSetChanged();
        else {
            groupListAdapter = new AdapterGroupList();
            groupListView.setAdapter(groupListAdapter);
        }
        groupListView.requestLayout();

    }

    /**
     * Deletes the tapped tag by the position stored in the delete button's tag by
     * AdapterStockTag.getView.
     */
    private View.OnClickListener removeTagListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The value is unboxed into an int, so remove takes an index rather than removing by
            // object.
            int i = Integer.valueOf(view.getTag().toString());
            stockTags.remove(i);
            // Deleting the last tag brings back the whole original list, so the grid is never left
            // empty.
            if (stockTags.size() == 0) {
                stockTags.addAll(originalStockTags);
            }
            if (stockTagAdapter != null) {
                stockTagAdapter.notifyDataSetChanged();
            }
            if (groupListAdapter != null) {
                // The group list is refreshed too, because each row's full marking depends on how
                // many tags remain.
                groupListAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Commits the choice: validate, merge into ticked groups, create a new group, then send the
     * favourites.
     */
    private View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String groupName = ((EditText) dialog.findViewById(R.id.stock_tag_alart_msg)).getText().toString().trim();
            // Rejects the action when there is neither a name nor a ticked group, or when there
            // are no tags at all.
            if (("".equals(groupName.trim()) && !Arrays.asList(groupChecked).contains(true)) || stockTags == null || stockTags.size() == 0) {
                new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), null, null, null, "群組和股票標籤不得為空 !");
                return;
            }

            dialog.dismiss();
            Boolean hasCreateGroup = false;

            // Only the number of tags is checked here; a true result returns with the dialog
            // already closed and nothing changed or sent.
            if(AppUtil.checkStockLimit(context, stockTags.size()))
                return;

            // 加到既有群組
            List<String> addedGroups = new ArrayList<>();
            // The typed name is matched like a ticked group, so an existing group with that name
            // receives the tags instead of a second group being made.
            addedGroups.add(groupName);
            for (int i = 0; i < groupChecked.length; i++) {
                if (groupChecked[i]) {
                    addedGroups.add(AppApplication.itemGroupPools.get(i).groupName);
                }
            }


            List<ItemGroupPool> pools = AppApplication.itemGroupPools;

            if (pools != null) {
                for (ItemGroupPool itemGroupPool : pools) {

                    if (addedGroups.contains(itemGroupPool.groupName)) {
                        for (String t : stockTags) {
                            Boolean exists = false;
                            ItemStockData item = new ItemStockData();
                            // The stock number is the text before the first space, so a tag such
                            // as "2330 ABC" is stored as "2330".
                            item.stockNo = t.split(" ")[0];
                            // A stock already in the group is skipped, so confirming the same tags
                            // twice adds nothing more.
                            for (ItemStockData itemStockData : itemGroupPool.stocks) {
                                if (item.stockNo.equals(itemStockData.stockNo)) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists)
                                itemGroupPool.stocks.add(item);
                        }
                    }

                    // Marks that the typed name is already a group, which blocks creating it again
                    // below.
                    if (itemGroupPool.groupName.equals(groupName))
                        hasCreateGroup = true;
                }
            }


            // A blank name never creates a group; the tags then go only to the ticked groups.
            if (!hasCreateGroup && !"".equals(groupName)) {
                ItemGroupPool itemGroupPool = new ItemGroupPool();
                // The new group has an empty id until the server gives it one.
                itemGroupPool.groupId = "";
                itemGroupPool.groupName = groupName;
                for (String t : stockTags) {
                    ItemStockData item = new ItemStockData();
                    item.stockNo = t.split(" ")[0];
                    itemGroupPool.stocks.add(item);
                }

                // The pool list grows here while groupChecked keeps its old length until the next
                // bindStockTags.
                AppApplication.itemGroupPools.add(itemGroupPool);
            }

            String token = AppUtil.getMemberToken(context);
            // Without a member token the changes stay only in the shared pool list and nothing is
            // sent.
            if (!"".equals(token)) {
                ApiUtil.commitFavourite(context, token, apiFinishListener);
            }
        }
    };

    /**
     * Only a result of "finish" counts as success; any other result is ignored without a message.
     */
    private HttpApiUtil.OnHttpApiFinishListener apiFinishListener = new HttpApiUtil.OnHttpApiFinishListener() {
        @Override
        public void onResponse(String result, ApiHttpClient httpClient) {
            AnalyzeJson json = new AnalyzeJson(context, httpClient);
            if ("finish".equals(result)) {
                new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), null, null, null, "新增完成 !");
                ListView listView = dialog.findViewById(R.id.stock_tag_alart_list_view);
                // The list's adapter is always an AdapterGroupList, since bindStockTags is the
                // only place that sets it.
                AdapterGroupList adapter = (AdapterGroupList) listView.getAdapter();
                adapter.notifyDataSetChanged();
                // A group made here gets its id from the server; without it the next commit makes the group again.
                new FavoriteUtil(context).fetchFavoriteGroups(null);
            }
        }
    };

    /**
     * Builds a row for each tag straight from stockTags, so its count follows every removal once
     * notified.
     */
    private class AdapterStockTag extends BaseAdapter {
        private Context context;

        public AdapterStockTag(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return stockTags.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself; the rows take their text from stockTags, not from this
            // value.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            LinearLayout linearLayout = new LinearLayout(context);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    Utils.dpToPx(260, context),
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            llp.weight = 1;
            linearLayout.setPadding(
                    Utils.dpToPx(10, context),
                    Utils.dpToPx(5, context),
                    Utils.dpToPx(5, context),
                    Utils.dpToPx(5, context)
            );
            linearLayout.setBackgroundResource(R.drawable.bg_tag_blue_soild_circle);

            TextView textView = new TextView(context);
            LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            textLP.weight = 1;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setTextColor(Color.WHITE);
            textView.setText(stockTags.get(position));
            linearLayout.addView(textView, textLP);

            ImageView btnDelX = new ImageView(context);
            // The position kept here is what removeTagListener reads back to choose the tag to
            // remove.
            btnDelX.setTag(position);
            LinearLayout.LayoutParams delLLP = new LinearLayout.LayoutParams(
                    Utils.dpToPx(20, context),
                    Utils.dpToPx(20, context)
            );
            delLLP.gravity = Gravity.CENTER_VERTICAL;
            btnDelX.setBackgroundResource(R.mipmap.btn_del2);
            linearLayout.addView(btnDelX, delLLP);
            btnDelX.setOnClickListener(removeTagListener);
            return linearLayout;
        }
    }

    /**
     * Shows one row per pool with its tick state; getItem and getItemId return placeholders
     * because nothing here uses them.
     */
    private class AdapterGroupList extends BaseAdapter {
        /**
         * Shared by all rows and reassigned on each getView call, so it only holds the row being
         * drawn.
         */
        private ViewHolder holder;

        @Override
        public int getCount() {
            return AppApplication.itemGroupPools.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        class ViewHolder {
            TextView groupNameView;
            ImageView checkView;
            TextView joinedView;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            // A new row is inflated and sized only once; recycled rows get their holder back from
            // the view's tag.
            if (v == null) {
                holder = new ViewHolder();
                v = View.inflate(context, R.layout.adapter_stock_group_add_item, null);
                v.setPadding(Utils.dpToPx(3, context), Utils.dpToPx(3, context), Utils.dpToPx(3, context), Utils.dpToPx(3, context));
                holder.groupNameView = v.findViewById(R.id.adapter_stock_group_add_txt_groupname);
                holder.checkView = v.findViewById(R.id.adapter_stock_group_add_img_check);
                holder.joinedView = v.findViewById(R.id.adapter_stock_group_add_txt_joined);

                holder.groupNameView.setTextColor(Color.WHITE);
                holder.groupNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                holder.checkView.getLayoutParams().width = Utils.dpToPx(17, context);
                holder.checkView.getLayoutParams().height = Utils.dpToPx(17, context);
                ((RelativeLayout.LayoutParams) holder.checkView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
                holder.checkView.setBackgroundResource(R.mipmap.icon_check_off);
                holder.checkView.setTag(false);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // Recycled rows may have been marked full before, so both views are reset on each
            // call.
            holder.joinedView.setVisibility(View.GONE);
            holder.checkView.setVisibility(View.VISIBLE);

            ItemGroupPool itemGroupPool = AppApplication.itemGroupPools.get(position);
            holder.groupNameView.setText(itemGroupPool.groupName);
            if (groupChecked[position]) {
                holder.checkView.setImageResource(R.mipmap.btn_check_on);
            } else {
                holder.checkView.setImageResource(0);
            }

            try {
                // A group that cannot take all the current tags shows "滿載" instead of a tick box,
                // and its flag is cleared during drawing, so a later confirm leaves it out.
                if(AppUtil.isOverStockLimit(context, itemGroupPool.stocks.size() + stockTags.size())) {
                    holder.joinedView.setText("滿載");
                    holder.joinedView.setVisibility(View.VISIBLE);
                    holder.checkView.setVisibility(View.GONE);
                    groupChecked[position] = false;
                }
            } catch (Exception e) {

            }
            return v;
        }
    }
}
