/*
 * List that by default measures to the height of all its rows, using an AT_MOST spec of
 * Integer.MAX_VALUE >> 2 instead of the parent's height. setAutoHeight(false) goes back to the
 * parent's spec.
 */
package com.project.object.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ScrollListView extends ListView{
	private boolean autoHeight=true;
	
	public ScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec=MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>>2, MeasureSpec.AT_MOST);
		if(autoHeight)
			super.onMeasure(widthMeasureSpec, expandSpec);
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * The new value takes effect at the next measure pass; this setter does not request one.
	 */
	public void setAutoHeight(boolean autoHeight) {
		this.autoHeight = autoHeight;
	}
}
