/*
 * Adapter that SlideCutListView calls to restore a slid-out row and to mark the slid row, where -1
 * clears the mark.
 */
package com.project.object.listview.slidecut;

import android.widget.BaseAdapter;

public abstract class SlideCutListAdapter extends BaseAdapter {
	
	public abstract void restoreItem(int position);
	
	public abstract void setSlideItemPosition(int position);
}
