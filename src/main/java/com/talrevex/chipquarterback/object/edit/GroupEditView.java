/*
 * Shows an editable, reorderable list of ItemGroupPool entries; each row has a delete icon, a name
 * box and a move handle. setGroupList copies the groups into the adapter's own list, and the rows
 * edit that list in place. Typing changes the shared group objects' names, delete rebuilds the
 * list without the row's group, and a long press on a handle starts an ItemTouchHelper drag that
 * swaps entries. getGroupList hands back that same internal list, so it reflects the current order
 * and names after editing.
 */
package com.talrevex.chipquarterback.object.edit;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemGroupPool;
import com.talrevex.chipquarterback.utils.base.BaseLinearLayout;
import com.talrevex.chipquarterback.utils.kf.ResizeUtil;
import com.project.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupEditView extends BaseLinearLayout {
    private RecyclerView recyclerView;
    private GroupAdapter adapter = new GroupAdapter();

    /**
     * The RecyclerView must exist before setupItemTouch attaches the ItemTouchHelper to it, which
     * is why the two calls run in this order.
     */
    public GroupEditView(Context context) {
        super(context);
        setupRecyclerView();
        setupItemTouch();
    }

    /**
     * Returns the adapter's internal list itself, not a copy, so changes made through it are not
     * announced to the RecyclerView.
     */
    public List<ItemGroupPool> getGroupList(){
        return adapter.groups;
    }

    /**
     * Only the list is copied; the ItemGroupPool objects are shared, so later name edits change
     * the caller's objects too.
     */
    public void setGroupList(final List<ItemGroupPool> groups){
        adapter.setGroups(groups);
    }

    private void setupItemTouch(){
        adapter.itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public boolean isLongPressDragEnabled() {
                // Dragging starts only from a row's move handle (see its long-click listener), not
                // from a long press anywhere on the row.
                return false;
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Movement flags are 15 for dragging and 0 for swiping, so rows can be reordered
                // but never swiped away, which is why onSwiped is empty.
                return ItemTouchHelper.Callback.makeMovementFlags(15,0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Swapping the backing list keeps the list order equal to the order on screen.
                // Example: dragging row 2 over row 1 swaps entries 1 and 2, then moves the row
                // view to match.
                Collections.swap(adapter.groups,viewHolder.getAdapterPosition(), target.getAdapterPosition());
                adapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }
        });
        adapter.itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private void setupRecyclerView(){
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        recyclerView = new RecyclerView(context);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        DividerItemDecoration itemDecor = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        // The drawable is used as the divider between vertical rows.
        itemDecor.setDrawable(getResources().getDrawable(R.drawable.line_divider));
        recyclerView.addItemDecoration(itemDecor);
        addView(recyclerView);
    }

    private class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupViewHolder> {
        public ItemTouchHelper itemTouchHelper;
        /**
         * The adapter owns this list. setGroups replaces its contents but never the reference, so
         * the list returned by getGroupList stays the live one.
         */
        private List<ItemGroupPool> groups = new ArrayList<>();

        @Override
        public int getItemCount() {
            return groups.size();
        }

        /**
         * The argument must be a different list object. If it were this same list, clear() would
         * empty it before addAll. The delete handler meets this by passing a fresh copy.
         */
        public void setGroups(final List<ItemGroupPool> groups){
            this.groups.clear();
            this.groups.addAll(groups);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // Each row starts as an empty LinearLayout that GroupViewHolder fills with its child
            // views.
            return new GroupViewHolder(new LinearLayout(context));
        }

        @Override
        public void onBindViewHolder(@NonNull GroupViewHolder holder, int i) {
            final ItemGroupPool data = groups.get(i);

            // Unbinding before setText stops the TextWatcher from writing this row's new name into
            // the group the recycled holder showed before.
            holder.boundGroup = null;
            holder.nameEdit.setText(data.groupName);
            holder.boundGroup = data;

            // The listeners are set again on each bind so they capture the current holder and
            // group rather than those of an earlier binding.
            holder.moveHandle.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    itemTouchHelper.startDrag(holder);
                    return true;
                }
            });

            holder.deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<ItemGroupPool> newList = new ArrayList<>(groups);
                    // remove(Object) drops the first entry equal to this row's group. setGroups
                    // then copies the shortened list back and refreshes every row.
                    newList.remove(data);
                    adapter.setGroups(newList);
                }
            });

        }

        public class GroupViewHolder extends RecyclerView.ViewHolder {
            public ImageView deleteButton;
            public EditText nameEdit;
            public ImageView moveHandle;
            /**
             * The group that name edits are written to; it is null while the holder is being
             * rebound.
             */
            private ItemGroupPool boundGroup;

            public GroupViewHolder(@NonNull View itemView) {
                super(itemView);

                ResizeUtil resizeUtil = new ResizeUtil(context);

                LinearLayout view = (LinearLayout)itemView;
                view.setOrientation(LinearLayout.HORIZONTAL);
                itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
                params.setMargins(Utils.dpToPx(10,context),
                        Utils.dpToPx(10,context), 0, Utils.dpToPx(10,context));
                // Weight 1 lets the name box take the width left over beside the move handle.
                params.weight = 1.0f;

                LinearLayout nameLayout = new LinearLayout(context);
                nameLayout.setOrientation(LinearLayout.HORIZONTAL);
                nameLayout.setBackgroundResource(R.drawable.bg_button_white1);
                view.addView(nameLayout, params);

                params = new LayoutParams(resizeUtil.scaleWidth(17),resizeUtil.scaleWidth(17));
                params.setMargins(Utils.dpToPx(10,context),Utils.dpToPx(10,context),Utils.dpToPx(10,context),Utils.dpToPx(10,context));
                params.gravity = Gravity.CENTER;
                deleteButton = new ImageView(context);
                deleteButton.setImageResource(R.mipmap.btn_del);
                nameLayout.addView(deleteButton,params);

                params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.weight = 1.0f;
                params.gravity = Gravity.CENTER;
                nameEdit = new EditText(context);
                nameEdit.setTextColor(Color.parseColor("#6A6A6A"));
                nameEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                nameEdit.setBackgroundColor(Color.TRANSPARENT);
                nameEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Edits made during rebinding, when no group is attached, are ignored.
                        if (boundGroup != null) {
                            boundGroup.groupName = s.toString();
                        }
                    }
                });
                nameLayout.addView(nameEdit, params);

                params = new LayoutParams(resizeUtil.scaleWidth(24),resizeUtil.scaleWidth(24));
                params.setMargins(Utils.dpToPx(10,context),Utils.dpToPx(10,context),Utils.dpToPx(10,context),Utils.dpToPx(10,context));
                params.gravity = Gravity.CENTER;
                // The handle is added to the row itself, outside the name box, so it sits to the
                // right of that box.
                moveHandle = new ImageView(context);
                moveHandle.setImageResource(R.mipmap.ico_page_move);
                view.addView(moveHandle,params);
            }
        }
    }
}
