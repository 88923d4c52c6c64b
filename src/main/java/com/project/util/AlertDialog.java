/*
 * Builds and shows custom dialogs on a Dialog styled with R.style.dialogStyle: message alerts,
 * alerts with a text input, an input alert that hands back a ListView for the caller to fill, and
 * a vote alert with selectable options. Each show method stores the caller's listeners in fields,
 * replaces or reuses the dialog field, shows it through showDialog, and then sets its content view
 * and wires the buttons. The shared confirm and cancel click listeners read positiveListener and
 * negativeListener at click time. So a later show call on the same instance also changes what the
 * buttons of an earlier dialog do. The vote alert keeps its selection state in view tags and in
 * selectedCount, which the option click listener reads and updates.
 */
package com.project.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class AlertDialog {

	/**
	 * The dialog built by the latest show call. dismissDialog and every button handler here act on
	 * this field, not on the dialog the handler was attached to.
	 */
	private Dialog dialog;
	/**
	 * Used by the plain alerts through confirmClickListener and cancelClickListener; showVoteAlert
	 * sets only positiveListener.
	 */
	private OnAlertClickListener positiveListener;
	private OnAlertClickListener negativeListener;
	private DialogInterface.OnDismissListener dismissListener;
	/**
	 * Used by the input alerts; each handler receives the text typed into the EditText at click
	 * time.
	 */
	private OnEditAlertClickListener editPositiveListener;
	private OnEditAlertClickListener editNegativeListener;
	
	/**
	 * 取得目前的Dialog
	 */
	public Dialog getDialog(){
		// Null until a show method has created a dialog.
		return dialog;
	}
	
	public interface OnAlertClickListener {
		void onAlertClick(Dialog dialog);
	}
	
	public interface OnEditAlertClickListener {
		void onEditAlertClick(Dialog dialog, String message);
	}

	/**
	 * With no positive listener the button only dismisses. With one set, the dialog stays open and
	 * the listener gets the dialog so it can dismiss it itself.
	 */
	private View.OnClickListener confirmClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(positiveListener == null){
				dismissDialog();
			}else{
				positiveListener.onAlertClick(dialog);
			}
		}			
	};
	
	/**
	 * Same rule as the confirm button: it dismisses only when no negative listener is set.
	 */
	private View.OnClickListener cancelClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if(negativeListener == null){
				dismissDialog();
			}else{
				negativeListener.onAlertClick(dialog);	
			}
		}
		
	};
	/**
	 * Set only by showVoteAlert; voteOptionClickListener uses it to look up the selected text
	 * colour.
	 */
	Context context;
	/**
	 * Counts the selected vote options that are limited to three. Options selected through bit 32
	 * or through the last option are not counted.
	 */
	private int selectedCount = 0;
	/**
     * 顯示有輸入框的提示框
     *
     */
	public void showEditAlert(final Context context, String confirmButtonText, OnEditAlertClickListener positiveListener, String negativeButtonText, OnEditAlertClickListener negativeListener, String title, String msg, String hint) {
		 // A null label becomes empty text on the button. The close control is an image, so
		 // negativeButtonText is not shown.
		 if(confirmButtonText == null) confirmButtonText = "";
		 editPositiveListener = positiveListener;
		 editNegativeListener = negativeListener;
		 
		 dialog = new Dialog(context, R.style.dialogStyle);
		 // The dialog is shown before setContentView, so the content is placed into a dialog that
		 // is already showing.
		 showDialog(context);
		 // Not cancelable, so the back key does not close it; only the two buttons dismiss it.
		 dialog.setCancelable(false);
		 dialog.setOnDismissListener(dismissListener);
		 dialog.setContentView(R.layout.view_edit_alart);
		 
		 //Set Title
		 TextView title_txt = (TextView) dialog.findViewById(R.id.edit_alart_text_title);
		 title_txt.setText(title);
		 
		 //Set Message
		 TextView msg_txt = (TextView) dialog.findViewById(R.id.edit_alart_text_msg);
		 msg_txt.setText(msg);
		 msg_txt.setVisibility(View.VISIBLE);
		 
		 EditText edit_txt = (EditText) dialog.findViewById(R.id.edit_alart_editview);
		 edit_txt.setHint(hint);
		 edit_txt.setTextColor(Color.WHITE);
		 
		 //Set Button1
		 Button button1 = (Button) dialog.findViewById(R.id.edit_alart_button1);
		 button1.setText(confirmButtonText);
		 button1.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
				// The dialog is dismissed before its EditText is read. The views of a dismissed
				// dialog still hold the typed text, so the listener gets what the user entered.
				dismissDialog();
				if(editPositiveListener != null){
					EditText edit_txt = (EditText) dialog.findViewById(R.id.edit_alart_editview);
					editPositiveListener.onEditAlertClick(dialog, edit_txt.getText().toString());
				}
		      }
		 });
		 
		 //Set Button2
		 ImageView button2 = (ImageView) dialog.findViewById(R.id.edit_alart_button2);
		 button2.setOnClickListener(new View.OnClickListener() {
				  public void onClick(View v) {
					dismissDialog();
					if(editNegativeListener != null){
						EditText edit_txt = (EditText) dialog.findViewById(R.id.edit_alart_editview);
						editNegativeListener.onEditAlertClick(dialog, edit_txt.getText().toString());	
					}
			      }
		  });
	}
	/**
	 * 關閉提示框
	 */
	public void dismissDialog(){
		try{
			// The null and isShowing guard makes a repeated call, or a call before any show, a
			// no-op. Any exception from dismiss is swallowed.
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
		}catch(Exception e){};
	}
	/**
     * 有輸入框的提示框,可以將已輸入的文字帶入
     *
     */
	public void showEditAlertWithText(final Context context, String confirmButtonText, OnEditAlertClickListener positiveListener, String negativeButtonText, OnEditAlertClickListener negativeListener, String title, String msg, String inputText) {
		 if(confirmButtonText == null) confirmButtonText = "";
		 editPositiveListener = positiveListener;
		 editNegativeListener = negativeListener;
		 dialog = new Dialog(context, R.style.dialogStyle);
		 showDialog(context);
		 dialog.setCancelable(false);
		 dialog.setOnDismissListener(dismissListener);
		 dialog.setContentView(R.layout.view_edit_alart);
		 
		 //Set Title
		 TextView title_txt = (TextView) dialog.findViewById(R.id.edit_alart_text_title);
		 title_txt.setText(title);
		 
		 EditText edit_txt = (EditText) dialog.findViewById(R.id.edit_alart_editview);
		 edit_txt.setText(inputText);
		 // Here msg is only the hint and is not shown as message text, while inputText fills the
		 // field.
		 edit_txt.setHint(msg);
		 edit_txt.setTextColor(Color.WHITE);
		 
         // For these two exact title strings the input is capped at 10 characters. setFilters
         // replaces any filters the layout set on the field.
         if("修改群組名稱".equals(title) || "新增群組".equals(title)){
        	 edit_txt.setTextColor(Color.WHITE);
        	 InputFilter[] inputNumFilter = { new InputFilter.LengthFilter(10) };
        	 edit_txt.setFilters(inputNumFilter);
         }
		 //Set Button1
		 Button button1 = (Button) dialog.findViewById(R.id.edit_alart_button1);
		 button1.setText(confirmButtonText);
		 button1.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
				dismissDialog();
				if(editPositiveListener != null){
					EditText edit_txt = (EditText) dialog.findViewById(R.id.edit_alart_editview);
					editPositiveListener.onEditAlertClick(dialog,  edit_txt.getText().toString());
				}
		      }
		 });
		 
		 //Set Button2
		 ImageView button2 = (ImageView) dialog.findViewById(R.id.edit_alart_button2);
		 button2.setOnClickListener(new View.OnClickListener() {
				  public void onClick(View v) {
					dismissDialog();
					if(editNegativeListener != null){
						EditText edit_txt = (EditText) dialog.findViewById(R.id.edit_alart_editview);
						editNegativeListener.onEditAlertClick(dialog, edit_txt.getText().toString());	
					}
			      }
		  });
	}    

    /**
     * 顯示警告/错误提示框
     */
    public void showErrorAlert(Context context, final String positiveButtonText, OnAlertClickListener positiveListener, final String negativeButtonText, OnAlertClickListener negativeListener, String msg) {
    	try{
			// A finishing Activity gets no dialog. If the context is not an Activity, the cast
			// exception is printed and the method continues.
			if (((Activity) context).isFinishing()) {
				return;
			}
		} catch(Exception e){
			e.printStackTrace();
		}
    	String confirmButtonText = positiveButtonText;
    	String cancelButtonText = negativeButtonText;
    	// A button whose label is null or empty keeps the visibility the layout gives it, so an
    	// empty label is how a caller leaves a button out.
    	if(confirmButtonText == null) confirmButtonText = "";
    	if(cancelButtonText == null) cancelButtonText = "";
    	this.positiveListener = positiveListener;
    	this.negativeListener = negativeListener;
    	dialog = new Dialog(context, R.style.dialogStyle);
    	showDialog(context);
    	dialog.setCancelable(false);
    	dialog.setOnDismissListener(dismissListener);
    	dialog.setCanceledOnTouchOutside(false);

    	dialog.setContentView(R.layout.view_error_alart_unsub);

    	TextView txt = (TextView) dialog.findViewById(R.id.error_alart_msg);
    	txt.setText(msg);

    	if (!"".equals(confirmButtonText)) {
    		Button btn = (Button) dialog.findViewById(R.id.error_alart_button1);
    		btn.setText(confirmButtonText);
    		btn.setOnClickListener(confirmClickListener);
    		btn.setVisibility(View.VISIBLE);
    	}

    	if (!"".equals(cancelButtonText)) {
    		Button btn = (Button) dialog.findViewById(R.id.error_alart_button2);
    		btn.setText(cancelButtonText);
    		btn.setOnClickListener(cancelClickListener);
    		btn.setVisibility(View.VISIBLE);
    	}
    }    
    
    /**
     * The message alert with a close icon, under the name most callers use.
     */
    public void show(Context context, String confirmButtonText, OnAlertClickListener positiveListener, String negativeButtonText, OnAlertClickListener negativeListener, String msg) {
        // Passes every argument unchanged, so this alert has a text confirm button and a close
        // icon.
        showErrorAlertWithIcon(context, confirmButtonText, positiveListener, negativeButtonText, negativeListener, msg);
    }

    /**
     * 顯示有列表的有輸入框的提示框
     *
     */
	public ListView showEditListAlert(Context context, String confirmButtonText, OnEditAlertClickListener positiveListener, String negativeButtonText, OnEditAlertClickListener negativeListener, TextWatcher textWatch, String title, String hint, String inputText) {
		 if(confirmButtonText == null) confirmButtonText = "";
		 editPositiveListener = positiveListener;
		 editNegativeListener = negativeListener;

		 // Unlike the other show methods, this reuses an existing dialog instead of creating a new
		 // one. It is cancelable, so the back key also closes it.
		 if(dialog == null)	 dialog = new Dialog(context, R.style.dialogStyle);
		 showDialog(context);
		 dialog.setCancelable(true);
		 dialog.setOnDismissListener(dismissListener);
		 dialog.setContentView(R.layout.view_edit_alart2);
		 
		 //Set Title
		 TextView title_txt = (TextView) dialog.findViewById(R.id.edit_alart_text_title);
		 title_txt.setText(title);
		 
		 EditText edit_txt = (EditText) dialog.findViewById(R.id.edit_alart_editview);
		 edit_txt.setText(inputText);
		 edit_txt.setHint(hint);
		 edit_txt.setTextColor(Color.WHITE);
		 // The caller's watcher sees each edit, for example to refresh the returned list.
		 edit_txt.addTextChangedListener(textWatch);
		 
		 //避免EditText自動獲取焦點
		 LinearLayout linearLayout = (LinearLayout) edit_txt.getParent();
		 linearLayout.setFocusable(true);
		 linearLayout.setFocusableInTouchMode(true);

		 edit_txt.setFocusable(false);
		 edit_txt.setFocusableInTouchMode(true);
		 edit_txt.setOnFocusChangeListener(new View.OnFocusChangeListener(){

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// When the field gains focus its text is cleared, so an inputText prefill
					// disappears as soon as the user taps into the field.
					if (hasFocus) {
						EditText edit_txt = (EditText) dialog.findViewById(R.id.edit_alart_editview);
						if(edit_txt.isFocusable() == true){
							edit_txt.setText("");
						}	
					}
					
				}
					
			});
		 
		 //Set Button1
		 Button button1 = (Button) dialog.findViewById(R.id.edit_alart_button1);
		 button1.setText(confirmButtonText);
		 button1.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
				dismissDialog();
				if(editPositiveListener != null){
					EditText edit_txt = (EditText) dialog.findViewById(R.id.edit_alart_editview);
					editPositiveListener.onEditAlertClick(dialog,  edit_txt.getText().toString());
				}
		      }		
		 });
		 
		 ImageView button2 = (ImageView) dialog.findViewById(R.id.edit_alart_button2);
		 button2.setOnClickListener(new View.OnClickListener() {
				  public void onClick(View v) {
					dismissDialog();
					if(editNegativeListener != null){
						EditText edit_txt = (EditText) dialog.findViewById(R.id.edit_alart_editview);
						editNegativeListener.onEditAlertClick(dialog, edit_txt.getText().toString());	
					}
			      }		
		  });
		 // The list is returned without an adapter, and the caller fills it. The only styling done
		 // here is a light grey divider.
		 ListView listView = (ListView) dialog.findViewById(R.id.edit_alart_listview);

         listView.setDivider(new ColorDrawable(Color.parseColor("#FFE0E0E0")));
		 // Because dpToPx truncates, 1dp gives 1px at density 1.5 and 2px at density 2.
		 listView.setDividerHeight(Utils.dpToPx(1, context));
		 
		 return listView;
	}
	
    /**
     * 顯示警告/错误提示框
     *
     */
	public void showErrorAlertWithIcon(Context context, String confirmButtonText, OnAlertClickListener positiveListener, String negativeButtonText, OnAlertClickListener negativeListener, String msg) {
    	try{
			if (((Activity) context).isFinishing()) {
				return;
			}
		} catch(Exception e){
			e.printStackTrace();
		}
    	 if(confirmButtonText == null) confirmButtonText = "";
    	 if(negativeButtonText == null) negativeButtonText = "";
    	 this.positiveListener = positiveListener;
    	 this.negativeListener = negativeListener;
    	 dialog = new Dialog(context, R.style.dialogStyle);
    	 showDialog(context);
    	 dialog.setCancelable(false);
    	 dialog.setOnDismissListener(dismissListener);
    	 dialog.setCanceledOnTouchOutside(false);

    	 dialog.setContentView(R.layout.view_error_alart);
    	 
    	 //Set Message
    	 TextView txt = (TextView) dialog.findViewById(R.id.error_alart_msg);
    	 txt.setText(msg);
    	 if (!"".equals(confirmButtonText)){
    		 //Set Button1
    		 Button btn = (Button) dialog.findViewById(R.id.error_alart_button1);
        	 btn.setText(confirmButtonText);
        	 btn.setOnClickListener(confirmClickListener);
        	 btn.setVisibility(View.VISIBLE);
    	 }

    	 // negativeButtonText only decides whether the close icon appears; its text is never
    	 // shown.
    	 if(!"".equals(negativeButtonText)){
    		 //Set Button2
    		 ImageView icon = (ImageView) dialog.findViewById(R.id.error_alart_button2);
        	 icon.setOnClickListener(cancelClickListener);
        	 icon.setVisibility(View.VISIBLE);
    	 }
    }
      
    /**
     * 顯示能投票的提示框
     *
     */
  	public void showVoteAlert(final Context context, String confirmButtonText, OnAlertClickListener positiveListener, String msg, String vote_option, int myChoiceDiagram, int scollHeight, boolean isNoPopup, View.OnClickListener saveClickListener) {
  		 if(confirmButtonText == null) confirmButtonText = "";
  		 // Kept for voteOptionClickListener, which needs a context but receives only the clicked
  		 // view.
  		 this.context = context;
  		 this.positiveListener = positiveListener;
  		 
  		 dialog = new Dialog(context, R.style.dialogStyle);
  		 showDialog(context);
  		 dialog.setCancelable(false);
  		 dialog.setOnDismissListener(dismissListener);
  		 dialog.setCanceledOnTouchOutside(false);
  		 dialog.setContentView(R.layout.view_error_alart_vote);
  		 
  		 //Set Message
  		 TextView txt_msg = (TextView) dialog.findViewById(R.id.vote_alart_msg);
  		 //content_scroll
  		 LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scollHeight);           
  		 // scollHeight is taken as a height in pixels and fixes the scroll area's size. These
  		 // params replace whatever layout params the XML gave it.
  		 ScrollView content_scroll = (ScrollView) dialog.findViewById(R.id.content_scroll);        
  		 content_scroll.setLayoutParams(params);        
  		 txt_msg.setText(msg);
  		 
  		 //Set Button1
  		 if(!"".equals(confirmButtonText)){
  			 Button button1 = (Button) dialog.findViewById(R.id.vote_alart_button1);
  			 button1.setText(confirmButtonText);
  			 button1.setOnClickListener(confirmClickListener);
  			 button1.setVisibility(View.VISIBLE);
  		 }
  		 
  		//設置不再提醒選項
  		ImageView saveStatusimg = (ImageView) dialog.findViewById(R.id.vote_alart_save_img);
  		// isNoPopup only picks the starting checkbox image. Toggling it is left to the caller's
  		// saveClickListener.
  		if(isNoPopup){
  			saveStatusimg.setImageDrawable(ContextCompat.getDrawable(context,R.mipmap.ico_page_checkbox_on));
  		}else{
  			saveStatusimg.setImageDrawable(ContextCompat.getDrawable(context,R.mipmap.ico_page_checkbox_off));
  		}
  		saveStatusimg.setOnClickListener(saveClickListener);
  		 
  		 //Set Button2
  		 ImageView button2 = (ImageView) dialog.findViewById(R.id.vote_alart_button2);
  		 button2.setOnClickListener(cancelClickListener);	  		
  		 button2.setVisibility(View.VISIBLE);
  		 
  		 //設置 vote list choice 
  		 //設置voteAlert回答列表
  		 LinearLayout voteLayout = (LinearLayout) dialog.findViewById(R.id.vote_alert_vote_layout);
  		 // Options are comma separated, so "a,b,c" adds three option views, and the listener
  		 // treats the last one, "c", as the special option. An empty string still adds one empty
  		 // option.
  		 String[] voteList = vote_option.split(",");
  		 for (int i = 0; i < voteList.length; i++) {
	   			// 投票選項	        
  			 TextView voteItem = addVoteOption(context, voteLayout, voteList[i]);
  			 // A value of 0 means nothing is chosen, so only the last option is selected. The
  			 // return skips the pass that greys options at three selections.
  			 if(myChoiceDiagram == 0 && i == voteList.length - 1){
  				 //可現沖
 	   			selectOption(context, voteItem);
 	   			return;
 	   		 }else if(((i == 0 && (myChoiceDiagram & 8) == 8)
	   				|| (i == 1 && (myChoiceDiagram & 16) == 16)
	   				|| (i == 3 && (myChoiceDiagram & 64) == 64)
	   				|| (i == 4 && (myChoiceDiagram & 128) == 128)
	   				|| (i == 5 && (myChoiceDiagram & 256) == 256)
	   				|| (i == 6 && (myChoiceDiagram & 512) == 512)
	   				|| (i == 7 && (myChoiceDiagram & 1024) == 1024)
	   				|| (i == 8 && (myChoiceDiagram & 2048) == 2048)
	   				|| (i == 9 && (myChoiceDiagram & 4096) == 4096)
	   				|| (i == 10 && (myChoiceDiagram & 8192) == 8192))){
 	   			// Each index except 2 is tied to bit 8 shifted left by the index, from 8 for index
 	   			// 0 to 8192 for index 10. For example, 40 = 8|32 selects index 0, which is
 	   			// counted, and index 2, which is not.
 	   			selectOption(context, voteItem);
 	   			selectedCount++;
 	   		}else if(i == 2 && ((myChoiceDiagram & 32) == 32)){
 	   			// Index 2 uses bit 32 and is selected without raising selectedCount, so it does
 	   			// not count toward the limit of three.
 	   			selectOption(context, voteItem);
 	   		}
  		 }
  		 
  		 //判斷已選滿3個,後面的項目必須是無色
  		 if(selectedCount == 3){
  			 // With three counted options chosen, each unselected option among indices 0, 1 and 3
  			 // to 10 is greyed. Index 2 and any index above 10 keep their style.
  			 for (int i = 0; i < voteList.length; i++) {
  				 TextView voteItem = (TextView) voteLayout.getChildAt(i);
  				 if(((i == 0 && (myChoiceDiagram & 8) != 8)
  						|| (i == 1 && (myChoiceDiagram & 16) != 16)
  						|| (i == 3 && (myChoiceDiagram & 64) != 64)
  						|| (i == 4 && (myChoiceDiagram & 128) != 128)
  						|| (i == 5 && (myChoiceDiagram & 256) != 256)
  						|| (i == 6 && (myChoiceDiagram & 512) != 512)
  						|| (i == 7 && (myChoiceDiagram & 1024) != 1024)
  						|| (i == 8 && (myChoiceDiagram & 2048) != 2048)
  						|| (i == 9 && (myChoiceDiagram & 4096) != 4096)
  						|| (i == 10 && (myChoiceDiagram & 8192) != 8192))){
  					    // Grey text on the usual background marks an option as unavailable. Its
  					    // tag stays null, so a click can still reach it.
  					    voteItem.setBackgroundResource(R.drawable.bg_circle_blue_deep);
  	 	   				voteItem.setTextColor(Color.GRAY);
  				 }
          	 }
  		 }
  	}
  	/**
  	 * A null tag is the not-selected marker that the click listener checks. The int is passed
  	 * straight to setBackgroundResource.
  	 */
  	private void resetOptionStyle(TextView lastOption, int color){
  		//重設選項為未選的樣式
  		lastOption.setTag(null);
  		lastOption.setBackgroundResource(color);
  		lastOption.setTextColor(Color.WHITE);
  	}
  	/**
  	 * The last child of the option layout is treated as the special option, which excludes all
  	 * others. Any other click first clears it; a click on it clears all the others.
  	 */
  	private View.OnClickListener voteOptionClickListener = new View.OnClickListener() {
  		@Override
  		public void onClick(View v) {
  			LinearLayout voteLayout =  (LinearLayout) v.getParent();
  			//最後一個選項是可現沖
  			TextView lastOption = (TextView) voteLayout.getChildAt(voteLayout.getChildCount() - 1);
  			// A click on any option other than the last deselects the last option before anything
  			// else.
  			if(lastOption != v){
  				//重設可現沖選項的顏色
  				resetOptionStyle(lastOption, R.drawable.bg_circle_blue_deep);
  				TextView btn = (TextView)v;
  				// An option that is already selected (non-null tag) is deselected by this click.
  				if(btn.getTag() != null){
  					//重設此選項的顏色
  					resetOptionStyle(btn, R.drawable.bg_circle_blue_deep);
  					//取消已選的選項
  					if(!"可現沖".equals(btn.getText().toString())){
  						// Only options whose text differs from that literal count toward three.
  						// Once one is deselected, every untagged counted option gets white text
  						// again, which undoes any greying.
  						selectedCount = selectedCount - 1;
  					
  						//恢復其他未選選項的樣式
  						for (int i = 0; i < voteLayout.getChildCount(); i++) {
  							TextView btn1 = (TextView) voteLayout.getChildAt(i);
  							if(btn1.getTag() == null && !"可現沖".equals(btn1.getText().toString())){
  								resetOptionStyle(btn1, R.drawable.bg_circle_blue_deep);
  							}
  						}
  					}
  					
  					//如果其他選項都沒被選，可現沖要變成被選狀態
  					boolean isClear = true;
  					// If no option is still tagged, the last option is selected again and the
  					// count goes back to 0. For example, deselecting the only chosen option leaves
  					// the last one selected.
  					for (int i = 0; i < voteLayout.getChildCount(); i++) {
  						TextView btn1 = (TextView) voteLayout.getChildAt(i);
  						if(btn1.getTag() != null){
  							isClear = false;
  							break;
  						}
  					}
  					//其他選項的都沒被選
  					if(isClear){
  						TextView lastOption1 = (TextView) voteLayout.getChildAt(voteLayout.getChildCount() - 1);
  						selectOption(context, lastOption1);
  						selectedCount = 0;
  					}
  					return;
  				}else{
  					// An option with this literal text is selected without touching the count.
  					if("可現沖".equals(btn.getText().toString())){
  						selectOption(context, btn);
  						
  					}else if(selectedCount < 3){
  						// Below three the option is selected and counted. At three, a click on an
  						// untagged option does nothing.
  						selectOption(context, btn);
  						selectedCount = selectedCount + 1;
  						if(selectedCount >= 3){
  	  						//已選滿3個,後面的項目必須是無色
  	  						for (int i = 0; i < voteLayout.getChildCount(); i++) {
  	  							TextView btn1 = (TextView) voteLayout.getChildAt(i);
  	  							//此項目未被選
  		  		  				if(btn1.getTag() == null && !"可現沖".equals(btn1.getText().toString())){
  		  		  					// The last child never turns grey, so it stays available as
  		  		  					// the special option.
  		  		  					if(i != voteLayout.getChildCount() - 1){
  		  		  						//可現沖以外的選項設成無色
  		  	  							btn1.setBackgroundResource(R.drawable.bg_circle_blue_deep);
  		  	  			 	   			btn1.setTextColor(Color.GRAY);
  		  		  					}
  		  		  				}
  	  						}
  	 	   				}
  					}
  				}
  			}else{
  				// A click on the last option resets every option, sets the count to 0 and selects
  				// the last option alone. With two options selected, one click leaves only the last
  				// selected and selectedCount at 0.
  				for(int i = 0; i < voteLayout.getChildCount(); i++) {
 	   				TextView btn1 = (TextView) voteLayout.getChildAt(i);
 	   				resetOptionStyle(btn1, R.drawable.bg_circle_blue_deep);
 	   			}
 	   			selectedCount = 0;
 	   			selectOption(context, lastOption);
  			}
  			
  		}
  		
  	};
  	private void selectOption(Context context, TextView lastOption){
		// A true tag marks the option as selected. Selection shows only through the filter_color
		// text, because the background is the same as for unselected options.
		lastOption.setTag(true);
		lastOption.setBackgroundResource(R.drawable.bg_circle_blue_deep);
		lastOption.setTextColor( ContextCompat.getColor(context,R.color.filter_color));
  	}
  	
  	/**
	 * 新增投票選項
	 * @param context
	 * @param voteLayout
	 * @param voteListItem
	 * @return
	 */
	private TextView addVoteOption(Context context, LinearLayout voteLayout, String voteListItem) {
		// Options are built in code with weight 1, 7dp vertical margins and 10dp padding, and all
		// of them share voteOptionClickListener.
		TextView tv = new TextView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		params.setMargins(0, Utils.dpToPx(7, context),0, Utils.dpToPx(7, context));
		tv.setPadding(Utils.dpToPx(10, context), Utils.dpToPx(10, context), Utils.dpToPx(10, context), Utils.dpToPx(10, context));
		tv.setBackgroundResource(R.drawable.bg_circle_blue_deep);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.WHITE);
		tv.setText(voteListItem);
		
		// setElevation exists only from API 21, so older devices show the option without
		// elevation.
		if (Build.VERSION.SDK_INT >= 21) {
			tv.setElevation(Utils.dpToPx(2, context));
		}
		
		tv.setOnClickListener(voteOptionClickListener);
	
		voteLayout.addView(tv, params);
		return tv;
	 }
	
	/**
     * show Dialog
     */
    public void showDialog(Context context) {
    	// Shows nothing for a null context, a null dialog or a finishing Activity. A non-Activity
    	// context makes the cast throw, and the exception is swallowed, so nothing is shown then
    	// either.
    	try{
    		if(context != null && !((Activity)context).isFinishing()
    				&& dialog != null){
    			dialog.show();
    		}
    	} catch(Exception e){
		}
    }
}
