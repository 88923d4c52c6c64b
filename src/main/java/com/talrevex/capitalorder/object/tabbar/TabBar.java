/*
 * Shows a horizontal RecyclerView of tab labels, whose subclasses supply the focused and unfocused
 * styles and any extra binding. setDataSource stores the list, wraps the listener in a
 * DelayTouchListener, and swaps in a new AdapterTab on a posted runnable. On each touch the item
 * position is read from the view's tag, focus optionally moves, and the touch is forwarded to the
 * listener. focusIndex and showType are read by the adapter, so changing them takes effect through
 * notifyDataSetChanged.
 */
package com.talrevex.capitalorder.object.tabbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.object.delayListener.DelayTouchListener;
import com.talrevex.capitalorder.utils.AppUtil;
import com.talrevex.capitalorder.utils.base.BaseLinearLayoutManager;
import com.talrevex.capitalorder.utils.base.BaseRecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class TabBar extends BaseRecyclerView {

    public static final int TYPE_TAG_WRAP = 0; //文字多寬度就多寬,透明寬寬
    public static final int TYPE_TAB_MATCH =  2; //MatchParent和數量平分

    private int focusIndex = 0;
    /**
     * The default of 0 equals TYPE_TAG_WRAP; only TYPE_TAB_MATCH changes how items are sized
     * during bind.
     */
    private int showType = 0;
    /**
     * Read when holders and their layout params are created, and set only through a constructor.
     */
    private boolean autoResize = true; //autoResize的時候,須要設定固定高度

    protected List<?> tabList;
    public OnItemClickListener itemClickListener;
    public boolean autoFocus = true;//自動 Focus動作

    public DelayTouchListener clickListener;
    protected Adapter mAdapter;

    public TabBar(Context context) {
        super(context);
        init();
    }

    public TabBar(Context context,boolean autoResize) {
        super(context);
        this.autoResize = autoResize;
        init();
    }

    public TabBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    private void init() {
        // The list runs horizontally and is not reversed.
        setLayoutManager(new BaseLinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));
    }

    public int getFocusIndex() {
        return focusIndex;
    }

    /**
     * Index 0 is the sum of left and right padding, and index 1 is the sum of top and bottom
     * padding.
     */
    protected int[] getPaddingMargin(){
        return new int[]{ getPaddingLeft() + getPaddingRight(), getPaddingTop() + getPaddingBottom() };
    }

    //----------------------------------------------------------------------------------------------
    //-- Abstract Modify
    //----------------------------------------------------------------------------------------------
    public abstract void takeFocusStyle(TextView tv);

    public abstract void nonFocusStyle(TextView tv);

    public abstract void onBindViewHolder(@NonNull AdapterTab.ViewHolder holder, int index, Object obj);

    /**
     * Reapplies the current focus and fires the listener again, as switchFocusIndex does.
     */
    public void refreshFocusIndex() {
        switchFocusIndex(focusIndex);
    }

    public void setDataCount(int count){
        setDataCount(count, null);
    }

    /**
     * delay is passed to DelayTouchListener; when listener is null, clickListener keeps its
     * previous value.
     */
    public void setDataSource(List<?> vList, TabBar.OnItemClickListener listener, int delay) {
        tabList = vList;
        itemClickListener = listener;
        if (this.itemClickListener != null) {
            clickListener = new DelayTouchListener(mContext,delay) {
                @Override
                public void onDelayTouch(View v, MotionEvent event, int n) {
                    try {
                        // The position is parsed from the plain tag set during bind; any
                        // exception, such as a missing tag, is printed and the touch is dropped.
                        Integer position = Integer.valueOf(v.getTag().toString());
                        if (TabBar.this.autoFocus) {
                            TabBar.this.setFocusIndex(position);
                        }
                        if (TabBar.this.itemClickListener != null) {
                            TabBar.this.itemClickListener.onNTouch((TextView) v, position, event, n);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        // A null or empty list detaches the adapter and returns without building a new one.
        if(AppUtil.isEmpty(tabList)){
            swapAdapter(null,true);
            return;
        }
        mAdapter = null;
        mAdapter = new AdapterTab();
        // mAdapter is replaced right away, but the swap onto the view happens on a later pass.
        post(new Runnable() {
            @Override
            public void run() {
                swapAdapter(mAdapter,true);
            }
        });
    }


    /**
     * There is no range check; an index that matches no position leaves every item unfocused. The
     * rebind is posted, so each call queues a full refresh.
     */
    public void setFocusIndex(int index) {
        focusIndex = index;

        post(new Runnable() {
            @Override
            public void run() {
                if(mAdapter!=null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Unlike setFocusIndex, the refresh here runs immediately rather than being posted.
     */
    public void setShowType(int vShowType) {
        showType = vShowType;
        //按鈕純重繪
        if(mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }
    }

    public void switchFocusIndex(int index) {
        setFocusIndex(index);
        //按鈕觸發.
        if(itemClickListener != null){
            // A null view, a null event and n of -1 mark this as a switch made in code rather than
            // a touch.
            itemClickListener.onNTouch(null, index, null, -1);
        }
    }

    public interface OnItemClickListener {
        void onNTouch(@Nullable TextView tv, int index, @Nullable MotionEvent event, int no);
    }

    //----------------------------------------------------------------------------------------------
    //-- Adapter
    //----------------------------------------------------------------------------------------------
    public class AdapterTab extends RecyclerView.Adapter<AdapterTab.ViewHolder> {

        @NonNull
        @Override
        public AdapterTab.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // AutoResizeTextView is used only when autoResize is true; otherwise a plain TextView
            // is used.
            TextView textView = autoResize? new AutoResizeTextView(mContext): new TextView(mContext);
            return new AdapterTab.ViewHolder(textView);
        }

        @Override
        public void onBindViewHolder(@NonNull AdapterTab.ViewHolder vh, int position) {

            if(TYPE_TAB_MATCH == showType){
                TabBar.LayoutParams params = (TabBar.LayoutParams)vh.label.getLayoutParams();
                // Equal widths for each tab: a measured width of 1000, padding of 40 and 4 tabs
                // give 240 each; integer division drops any remainder.
                int width = (getMeasuredWidth() - getPaddingMargin()[0])/ tabList.size();
                params.width = width;
            }

            Object obj = tabList.get(position);
            // The keyed tag holds the TabBar's own tag, and the plain tag holds the position the
            // touch handler reads.
            vh.label.setTag(R.id.tabbar_tag,getTag());
            vh.label.setTag(position);

            if (focusIndex == position) {
                takeFocusStyle(vh.label);
            } else {
                nonFocusStyle(vh.label);
            }

            //暫時只比對字串類型
            if(obj instanceof String){
                // Other item types are left for the subclass hook to display.
                vh.label.setText((String) obj);
            }

            // Runs after styling and text are set, so the subclass can override both.
            TabBar.this.onBindViewHolder(vh,position,obj);

        }

        @Override
        public int getItemCount() {
            if(AppUtil.isEmpty(tabList)){
                return 0;
            }
            return tabList.size();
        }

        protected TabBar.LayoutParams createLayoutParams() {
            // In autoResize mode the width comes from resizeUtil.scale(80) and the height fills
            // the parent; otherwise both dimensions wrap their content.
            TabBar.LayoutParams lp = new TabBar.LayoutParams(
                    autoResize?resizeUtil.scale(80): ViewGroup.LayoutParams.WRAP_CONTENT,
                    autoResize? ViewGroup.LayoutParams.MATCH_PARENT: ViewGroup.LayoutParams.WRAP_CONTENT);
            return lp;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView label;
            public ViewHolder(@NonNull View pView) {
                super(pView);
                label = (TextView) pView;
                label.setLayoutParams(createLayoutParams());
                label.setGravity(Gravity.CENTER);
                // Each holder takes the clickListener current when it is created, which is why
                // setDataSource builds the listener before the adapter.
                label.setOnTouchListener(clickListener);
            }
        }
    }

    /**
     * Builds count placeholder items with no touch delay; a count of 0 yields an empty list, which
     * detaches the adapter.
     */
    public void setDataCount(int count,final OnItemClickListener listener){
        List<Object> list = new ArrayList<>();
        for(int i=0;i<count;i++){
            list.add("—");//暫定值
        }
        setDataSource(list,listener,0);
    }
}
