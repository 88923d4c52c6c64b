/*
 * Hides the host SpinnerListView, adds to it a ListView with no dividers whose height is the
 * stored resolution scale times 320 px, and stores that list in the shared holder.
 */
package com.project.object.PopListView.SpinnerListView;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.project.util.resolution.SetResolution;

public class LayoutSpinnerListView {
	public void layout(InitSpinnerListViewView.ClassVariable classVariable){
		classVariable.spinnerListView.setVisibility(View.GONE);
		classVariable.listView=new ListView(classVariable.context);
		// The float is multiplied before truncating; a missing key gives 0.
		ViewGroup.LayoutParams layoutParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)(classVariable.preferences.getFloat(SetResolution.SCALE, 0)*320));
		// For example, a stored scale of 1.5 gives a list 480 px tall.
		classVariable.listView.setLayoutParams(layoutParams);
		classVariable.listView.setDivider(null);
		classVariable.spinnerListView.addView(classVariable.listView);
	}
}
