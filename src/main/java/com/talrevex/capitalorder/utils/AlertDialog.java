/*
 * Shows a modal dialog built from the alert_error_view layout, with a message and up to two
 * buttons. Each button runs its OnAlertClickListener, or just dismisses the dialog when that
 * listener is null. Every show call replaces the dialog and both listeners held here, so dismiss
 * and getDialog act on the latest one.
 */
package com.talrevex.capitalorder.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrevex.capitalorder.R;

public class AlertDialog {
	private Dialog dialog;

	private OnAlertClickListener button1Listener;
	private OnAlertClickListener button2Listener;
	private DialogInterface.OnDismissListener dismissListener;
	protected ResizeUtil resizeUtil;

	public void dismiss() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	public Dialog getDialog() {
		return dialog;
	}

	/**
	 * A given listener receives the dialog and must dismiss it itself; the default dismiss applies
	 * only when no listener was passed.
	 */
	private View.OnClickListener button1ClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (button1Listener == null) {
				dialog.dismiss();
			} else {
				button1Listener.onClick2(dialog);
			}
		}
	};

	private View.OnClickListener button2ClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (button2Listener == null)
				dialog.dismiss();
			else {
				button2Listener.onClick2(dialog);
			}

		}
	};

	/**
	 * Non-cancelable variant: the back key cannot close the dialog, and touches outside are
	 * ignored in every case.
	 */
	public void showAlert(Context context, String button1Txt,
			OnAlertClickListener button1Listener, String button2Txt,
			OnAlertClickListener button2Listener, String msgTxt) {
		showAlertCancelable(context, button1Txt, button1Listener, button2Txt, button2Listener, msgTxt, false);
	}

	public void showAlertCancelable(Context context, String button1Txt,
							OnAlertClickListener button1Listener, String button2Txt,
							OnAlertClickListener button2Listener, String msgTxt, boolean isCancelable) {
		// A context that is not an Activity fails the cast, which is caught and printed, and the
		// dialog is still built; only a finishing Activity stops it.
		try {
			if (((Activity) context).isFinishing())
				return;
		} catch (Exception e) {
			e.printStackTrace();
		}
		resizeUtil = new ResizeUtil(context);
		// Null texts become empty, and an empty text leaves its button untouched, so only
		// non-empty texts make a button visible.
		if (button1Txt == null)
			button1Txt = "";
		if (button2Txt == null)
			button2Txt = "";
		this.button1Listener = button1Listener;
		this.button2Listener = button2Listener;
		dialog = new Dialog(context, R.style.dialogBgStyle);
		dialog.show();
		dialog.setCancelable(isCancelable);
		dialog.setOnDismissListener(dismissListener);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.alert_error_view);
		LinearLayout l = dialog.findViewById(R.id.error_alart_layout_button);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) l.getLayoutParams();
		// Margins of 10 are scaled for the screen through ResizeUtil.
		layoutParams.setMargins(resizeUtil.resize(10), resizeUtil.resize(10),resizeUtil.resize(10), resizeUtil.resize(10));
		l.setLayoutParams(layoutParams);
		TextView t = dialog.findViewById(R.id.error_alart_msg);
		t.setText(msgTxt);
		if (!"".equals(button1Txt)) {
			Button b = dialog.findViewById(R.id.error_alart_button1);
			b.setText(button1Txt);
			b.setOnClickListener(button1ClickListener);
			b.setVisibility(View.VISIBLE);
		}
		// The second button is an image, so button2Txt is only checked for being non-empty and is
		// never displayed.
		if (!"".equals(button2Txt)) {
			ImageView i = dialog.findViewById(R.id.error_alart_button2);
			i.setOnClickListener(button2ClickListener);
			i.setVisibility(View.VISIBLE);
		}
	}

	public interface OnAlertClickListener {
		void onClick2(Dialog dialog);
	}

}
