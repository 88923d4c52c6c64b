/*
 * List view that limits vertical over-scroll to 100 dp. The constructor converts 100 dp to pixels
 * using the display density. overScrollBy passes that pixel value as the vertical limit and leaves
 * every other argument unchanged.
 */
package com.project.object.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ListView;

public class UiListView extends ListView{
	private int overScrollDistance;

	public UiListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDensity(context);
	}

	private void initDensity(Context context){
		DisplayMetrics displayMetrics=context.getResources().getDisplayMetrics();
		// For example, at a display density of 2.0 this gives 200 px.
		overScrollDistance=(int)(100.0f*displayMetrics.density);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY,
			int scrollX, int scrollY,
			int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY,
			boolean isTouchEvent) {
		// 纵向越界滚动的最大距离固定为 100dp
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, overScrollDistance, isTouchEvent);
	}
}
