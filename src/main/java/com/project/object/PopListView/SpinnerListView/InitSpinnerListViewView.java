/*
 * Builds the view tree behind a SpinnerListView. init fills a shared ClassVariable holder and
 * hands it to LayoutSpinnerListView, which hides the host and adds a ListView to it; then it calls
 * the empty onInit hook. The click-listener and item setters both act on the ListView stored in
 * that holder, so init has to run before either of them. Items arrive as one comma-separated
 * string and are drawn as centered white TextViews.
 */
package com.project.object.PopListView.SpinnerListView;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.project.util.Utils;
import com.project.util.resolution.SetResolution;

public class InitSpinnerListViewView {
	private ClassVariable classVariable;
	
	private LayoutSpinnerListView layout;
	
	public void init(Context context,SpinnerListView spinnerListView){
		classVariable=new ClassVariable();
		classVariable.context=context;
		// The preferences come from the file SetResolution names, so the layout step can read the
		// stored scale from them.
		classVariable.preferences=classVariable.context.getSharedPreferences(SetResolution.PREF_NAME, Context.MODE_PRIVATE);
		classVariable.spinnerListView=spinnerListView;
		layout=new LayoutSpinnerListView();
		layout.layout(classVariable);
		onInit();
	}
	
	/**
	 * Before init runs, classVariable is null and this call throws a NullPointerException.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener){
		classVariable.listView.setOnItemClickListener(onItemClickListener);
	}
	
	/**
	 * A null string, or a ListView that does not exist yet, leaves the current adapter as it is;
	 * otherwise each call installs a new adapter.
	 */
	public void setSpinnerItems(String items){
		if(classVariable.listView!=null&&items!=null)
			classVariable.listView.setAdapter(new AdapterSpinner(items));
		
	}
	/**
	 * Empty hook, called at the end of init once the ListView exists.
	 */
	void onInit(){}
	
	/**
	 * Package-private so that LayoutSpinnerListView can set listView on it.
	 */
	class ClassVariable{
		SpinnerListView spinnerListView;
		Context context;
		SharedPreferences preferences;
		ListView listView;
	}
	
	private class AdapterSpinner extends BaseAdapter{
		String[] items;
		
		public AdapterSpinner(String items){
			// String.split drops trailing empty strings, so "a,b," gives 2 rows while "a,,b" gives
			// 3, one of them empty.
			this.items=items.split(",");
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int arg0, View reuse, ViewGroup parent) {
			// A recycled row keeps the style set below; only its text is replaced, taken from the
			// row's position.
			if(reuse==null){
				reuse=new TextView(classVariable.context);
				reuse.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				reuse.setPadding(Utils.dpToPx(10.0f, classVariable.context),Utils.dpToPx(10.0f, classVariable.context), Utils.dpToPx(10.0f, classVariable.context),Utils.dpToPx(10.0f, classVariable.context));
				((TextView)reuse).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
				((TextView)reuse).setTextColor(Color.WHITE);
				((TextView)reuse).setGravity(Gravity.CENTER);
			}
			
			((TextView)reuse).setText(items[arg0]);
			
			return reuse;
		}
		
	}
}
