/*
 * Container view that delegates all its work to InitSpinnerListViewView. Both constructors create
 * the helper, which hides this view and adds a ListView to it. The public setters pass the item
 * listener and the comma-separated item string on to that helper.
 */
package com.project.object.PopListView.SpinnerListView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

public class SpinnerListView extends RelativeLayout{
	private InitSpinnerListViewView helper;
	
	public SpinnerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHelper(context);
	}
	
	public SpinnerListView(Context context) {
		super(context);
		initHelper(context);
	}
	
	private void initHelper(Context context){
		helper=new InitSpinnerListViewView();
		helper.init(context,this);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		helper.setOnItemClickListener(onItemClickListener);
	}
	
//	items:逗号分隔元、字符串
	public void setSpinnerItem(String items){
		helper.setSpinnerItems(items);
	}
}
