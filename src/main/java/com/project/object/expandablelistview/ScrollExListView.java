/*
 * Expandable list whose onMeasure replaces the parent's height spec with an AT_MOST spec that is
 * far larger than any screen, so the list reports the height of every row.
 */
package com.project.object.expandablelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class ScrollExListView extends ExpandableListView {
	
	public ScrollExListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The value is shifted right by 2 because a measure spec keeps its mode in the top two
		// bits.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,	MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
