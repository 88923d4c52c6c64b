/*
 * Draws a drawable resource as a divider after each RecyclerView item, for either a horizontal or
 * a vertical list. The constructor loads the drawable and checks the orientation. getItemOffsets
 * reserves the drawable's intrinsic width to the right of each item, or its intrinsic height below
 * it, and onDraw paints the drawable into that gap for every visible child.
 */
package com.talrevex.capitalorder.utils.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class BaseSimpleDivider extends RecyclerView.ItemDecoration {
	 
    private Drawable divider;
    private Context context;
    private int orientation;
 
    public static final int[] ATTRS = new int[] { android.R.attr.listDivider };
 
    public BaseSimpleDivider(Context context, int orientation,int devraw) {
        this.context = context;

        // The theme's listDivider is read first and then replaced by the devraw resource, so only
        // devraw is ever drawn.
        final TypedArray typedArray = context.obtainStyledAttributes(ATTRS);
        divider = typedArray.getDrawable(0);
 
        divider = this.context.getResources().getDrawable(devraw);
 
        typedArray.recycle();
        setOrientation(orientation);
    }
 
    public void setOrientation(int orientation){
        // Accepts only the two LinearLayoutManager orientation constants; any other value throws,
        // from the constructor as well.
        if(orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL){
            throw new IllegalArgumentException("invalid orientation");
        }
 
        this.orientation = orientation;
    }
 
 
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // A horizontal list needs vertical lines, so the names cross over: HORIZONTAL calls
        // drawVertical.
        if(orientation == LinearLayoutManager.HORIZONTAL){
            drawVertical(c,parent,state);
        }else{
            drawHorizontal(c,parent,state);
        }
    }
 
    public void drawHorizontal(Canvas c, RecyclerView parent, RecyclerView.State state) {
 
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
 
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // E.g. a child bottom of 100, bottom margin 4 and intrinsic height 2 give a line from
            // y 104 to 106 across the padded width.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
 
    public void drawVertical(Canvas c, RecyclerView parent, RecyclerView.State state) {

        final int padding = parent.getPaddingTop();

        final int bottom = parent.getHeight() - parent.getPaddingBottom();
 
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Each line starts at the child's right edge plus its right margin and spans the
            // padded height.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, padding, right, bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Reserves exactly the drawable's intrinsic size on the right or bottom of every item, the
        // last item included.
        if(orientation == LinearLayoutManager.HORIZONTAL){
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }else{
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        }
    }
}
