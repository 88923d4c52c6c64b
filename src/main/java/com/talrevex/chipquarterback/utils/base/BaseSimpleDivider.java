/*
 * RecyclerView item decoration that reserves room after each item in getItemOffsets and paints a
 * drawable divider into it in onDraw. The constructor takes the divider from a drawable resource
 * id. The orientation then decides on each call whether dividers go under items or to their right.
 */
package com.talrevex.chipquarterback.utils.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class BaseSimpleDivider extends RecyclerView.ItemDecoration {
    /**
     * The theme's list divider attribute, read in the constructor before the given resource
     * replaces it.
     */
    public static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Drawable divider;
    private int orientation;
    private Context context;

    /**
     * dividerId must name a drawable resource. orientation must be LinearLayoutManager.HORIZONTAL
     * or VERTICAL, or setOrientation throws IllegalArgumentException.
     */
    public BaseSimpleDivider(Context context, int orientation, int dividerId) {
        this.context = context;
        // 设置attribute
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        // 这里是获得分隔条的Drawable
        divider = a.getDrawable(0);
        // 但是这里应该在构建的之后设置为我们自己的分隔条
        divider = this.context.getResources().getDrawable(dividerId);
        // Hands the TypedArray back to the system once the drawable has been read.
        a.recycle();

        // 表示设置为水平还是垂直
        setOrientation(orientation);
    }

    /**
     * Can be called later to switch modes; the next offset and draw passes use the new value.
     */
    public void setOrientation(int orientation) {
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // 这里根据水平还是垂直来调用不同的方法
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            drawHorizontal(c, parent, state);
        } else {
            drawVertical(c, parent, state);
        }
    }

    /**
     * 方法参数中的RecyclerView.State里面保存了状态信息
     * 而Canvas就是我们用来绘制分隔条的画布
     */
    public void drawVertical(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // 左和右的位置
        final int left = parent.getPaddingLeft();
        // The divider spans the parent's width inside its left and right padding.
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        // 循环遍历每个Item
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // 设置分隔条的顶部
            final int top = child.getBottom() + params.bottomMargin;
            // 设置分隔条的底部
            final int bottom = top + divider.getIntrinsicHeight();
            // For example, a child bottom of 200, a 10 px bottom margin and a 2 px tall drawable
            // give a divider from 210 to 212. Every attached child gets one, the last included.
            divider.setBounds(left, top, right, bottom);
            // 绘制分隔条
            divider.draw(canvas);
        }
    }

    public void drawHorizontal(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // 上和下的位置
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        // 循环遍历每个Item，最后一个除外
        for (int i = 0; i < childCount - 1; i++) {
            // Only the first childCount - 1 attached children get a divider, so three visible
            // items draw two.
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // 设置分隔条的左边
            final int left = child.getRight() + params.rightMargin;
            // 设置分隔条的右边
            final int right = left + divider.getIntrinsicWidth();
            // The vertical extent is the parent's height inside its top and bottom padding, the
            // same for every divider.
            divider.setBounds(left, top, right, bottom);
            // 绘制分隔条
            divider.draw(canvas);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Horizontal mode reserves the divider width on each item's right, where drawHorizontal
        // draws it. Vertical mode reserves the divider height at its bottom.
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        } else {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        }
    }
}
