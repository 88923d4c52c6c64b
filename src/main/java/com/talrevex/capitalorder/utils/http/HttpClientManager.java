/*
 * Sends GET or POST requests through a new HttpClientUtil for each call and shows a shared error
 * dialog when a request fails. Every request uses the same context, a fixed 5000 ms timeout and an
 * optional single header. Failed requests reported with the 重試 label are stored in a map keyed by
 * URL. Pressing a button labelled 重試 resends every stored item, as GET when it has no params and
 * as POST otherwise. setContext must be called first, since the requests and the dialogs both
 * depend on it, and items stay stored until unregister removes them.
 */
package com.talrevex.capitalorder.utils.http;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevex.capitalorder.R;

import java.util.HashMap;
import java.util.Map;

public class HttpClientManager {
	/**
	 * Requests waiting for a retry, keyed by URL. Registering a second item with the same URL
	 * replaces the first, so only the latest one is resent.
	 */
	private Map<String, ItemHttpClient> clients = new HashMap<String, ItemHttpClient>();
	/**
	 * Created lazily and reused by both error methods. While it is showing, further error calls
	 * return without changing it.
	 */
	private Dialog dialog;
	private Context context;
	/**
	 * In milliseconds; HttpClientUtil applies it to both the connect timeout and the read timeout.
	 */
	private static int timeout = 5000;
	private Boolean dismissed = false;
	private String headerName;
	private String headerValue;

	public void sendGet(final ItemHttpClient item) {
		HttpClientUtil client = new HttpClientUtil(context);
		client.setTimeout(timeout);
		// A null or empty header name sends no header; headerValue is passed on unchanged.
		if (!"".equals(headerName) && headerName != null) client.setHeader(headerName, headerValue);
		// Each request gets its own HttpClientUtil because that class keeps the URL and listener
		// of its current request in fields that its worker thread reads later.
		client.get(item.url, item.listener);
	}

	public void sendPost(final ItemHttpClient item) {
		HttpClientUtil client = new HttpClientUtil(context);
		client.setTimeout(timeout);
		if (!"".equals(headerName) && headerName != null) client.setHeader(headerName, headerValue);
		client.post(item.url, item.params, item.listener);
	}

	public void setHeader(String headerName, String headerValue) {
		this.headerName = headerName;
		this.headerValue = headerValue;
	}

	/**
	 * Shows the error text with a close button, plus a second button when buttonMsg is neither
	 * null, empty nor 確定. No item is registered here, so a 重試 button resends only items stored
	 * earlier by showRetryError. The context is cast to Activity, so it must be an Activity.
	 */
	public synchronized void showError(String buttonMsg, String errormsg) {
		if (dismissed) return;
		if (((Activity) context).isFinishing()) return;

		if (dialog == null) dialog = new Dialog(context, R.style.dialogBgStyle);
		if (dialog.isShowing()) return;
		dialog.setCancelable(false);

		dialog.show();
		// The layout is applied on every call because the same dialog object is reused.
		dialog.setContentView(R.layout.alert_error_view);
		TextView messageTextView = (TextView) dialog.findViewById(R.id.error_alart_msg);
		messageTextView.setText(errormsg);
		// Null counts as empty, so null, an empty string and 確定 all leave only the single close
		// button.
		buttonMsg = buttonMsg == null ? "" : buttonMsg;

		if (!("".equals(buttonMsg) || "確定".equals(buttonMsg))) {
			Button okButton2 = (Button) dialog.findViewById(R.id.error_alart_button2);
			okButton2.setVisibility(View.VISIBLE);
			okButton2.setText(buttonMsg);
			okButton2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Button button = (Button) v;
					dialog.dismiss();
					// Only a button whose text is exactly 重試 resends the stored requests; any
					// other label just closes the dialog.
					if ("重試".equals(button.getText())) retryAll();
				}
			});
		}

		Button okButton = (Button) dialog.findViewById(R.id.error_alart_button1);
		okButton.setVisibility(View.VISIBLE);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		if ("".equals(buttonMsg) || "確定".equals(buttonMsg)) {
			// With an empty label, the first button keeps the text it has in the layout.
			if ("確定".equals(buttonMsg)) okButton.setText("確認");
		}

		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});


	}

	/**
	 * Works like showError, but the custom label goes on the first button and the second view is
	 * hidden. An item is stored for retry only when buttonMsg is 重試. Returns silently when the
	 * context is not an Activity or is finishing.
	 */
	public synchronized void showRetryError(ItemHttpClient item, String buttonMsg, String errormsg) {
		if (dismissed) return;
		if (!(context instanceof Activity)) return;
		if (((Activity) context).isFinishing()) return;

		if (dialog == null) dialog = new Dialog(context, R.style.dialogBgStyle);
		// This return comes before register, so a request that fails while the dialog is already
		// up is not stored for retry.
		if (dialog.isShowing()) return;

		if (item != null && "重試".equals(buttonMsg)) {
			register(item.url, item);
			if (clients.size() != 0) {
				if (dialog.isShowing()) return;
			}
		}

		dialog.show();

		dialog.setContentView(R.layout.alert_error_view);
		TextView messageTextView = (TextView) dialog.findViewById(R.id.error_alart_msg);
		messageTextView.setText(errormsg);
		buttonMsg = buttonMsg == null ? "" : buttonMsg;

		if (!("".equals(buttonMsg) || "確定".equals(buttonMsg))) {
			Button okButton2 = (Button) dialog.findViewById(R.id.error_alart_button1);
			okButton2.setVisibility(View.VISIBLE);
			okButton2.setText(buttonMsg);
			okButton2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Button button = (Button) v;
					dialog.dismiss();
					if ("重試".equals(button.getText())) retryAll();
				}
			});
		}

		ImageView okButton = (ImageView) dialog.findViewById(R.id.error_alart_button2);
		okButton.setVisibility(View.GONE);

		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});


	}

	/**
	 * Resends every stored item without removing it, so an item is sent again on each retry until
	 * unregister is called for its URL.
	 */
	private void retryAll() {
		for (String key : clients.keySet()) {
			ItemHttpClient item = clients.get(key);

			if (item.showProgress) {
				item.progressDialog.show();
				item.progressDialog.setContentView(R.layout.view_progress);
			}
			if (item.params == null) {
				sendGet(item);
			} else {
				sendPost(item);
			}
		}
	}

	private void register(String url, ItemHttpClient item) {
		clients.put(url, item);
	}

	public void unregister(String url) {
		if (clients.containsKey(url)) {
			clients.remove(url);
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
