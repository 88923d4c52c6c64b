/*
 * Displays a web page in an EscapeWebView, either loading a URL directly or POSTing an encrypted
 * purchase payload built from stored member preferences when login is required. onCreate reads the
 * item, title, URL and login flag from the intent or from saved state, and attaches both clients
 * before the first load. The web client sets purchaseFinished once a URL containing
 * purchaseFinish.do starts loading. onKeyUp combines that flag with onHomePage, which records
 * whether the task's base activity is the home page, to choose what the back key does. The chrome
 * client shows a blocking progress dialog during loads and turns script alerts into a native
 * dialog.
 */
package com.talrevex.chipquarterback.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.result.ItemResultXFlash;
import com.talrevex.chipquarterback.object.title.TitleView;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.chipquarterback.utils.kf.SecurityUtil;
import com.project.util.AlertDialog;
import com.project.util.resolution.SetResolution;
import com.project.util.web.EscapeWebView;

import java.io.UnsupportedEncodingException;

public class ActivityXFlashWeb extends FragmentActivity {
	private Context context;
	private SharedPreferences prefs;
	private TitleView titleView;
	private EscapeWebView webView;
	private String itemId;
	private String titleString;
	private String urlString;
	private String salesType;
	private boolean loginRequired;

	private boolean onHomePage = false;
	private boolean purchaseFinished = false;

	private ProgressDialog progressDialog;

	private JsResult pendingJsResult;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// buildPostData reads member_id, member_account and member_status from these preferences,
		// with "" as the default for missing keys.
		prefs = context.getSharedPreferences(SetResolution.PREFERENCE_NAME, Context.MODE_PRIVATE);
		setContentView(R.layout.activity_web);

		// Runs once at creation, so onHomePage reflects the task as it was when this activity
		// started.
		checkHomePageOnTop();

		progressDialog = new ProgressDialog(context, R.style.progressDStyle);
		// The dialog cannot be dismissed by the user; only the 100% branch of onProgressChanged
		// closes it.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);

		// sales_type is not written by onSaveInstanceState, so both branches read it from the
		// intent.
		if (savedInstanceState == null) {
			itemId = getIntent().getStringExtra("item_id");
			titleString = getIntent().getStringExtra("title_string");
			urlString = getIntent().getStringExtra("url_string");
			loginRequired = getIntent().getBooleanExtra("check_login", false);
			salesType = getIntent().getStringExtra("sales_type");
		} else {
			itemId = savedInstanceState.getString("item_id", "");
			titleString = savedInstanceState.getString("title_string", "");
			urlString = savedInstanceState.getString("url_string", "");
			loginRequired = savedInstanceState.getBoolean("check_login", false);
			salesType = getIntent().getStringExtra("sales_type");
		}

		titleView = (TitleView)findViewById(R.id.web_title_view);
		webView = (EscapeWebView)findViewById(R.id.web_escape_webview);

		// The clients are set before any load, so the first page start and its progress pass
		// through them.
		webView.setWebViewClient(new EscapeWebViewClient());
		webView.setWebChromeClient(new WebChromeClientImpl());
		webView.setProgressEnable(true);
		webView.setProgressLayout(R.layout.view_progress);

		if (AppUtil.isEmpty(titleString)) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setTitle(titleString);
		}

		// When login is required, the page is requested by POST with a body of the form
		// "data=<encrypted>&txid=<txid>" encoded as UTF-8.
		if (loginRequired) {
			String postData = buildPostData();
			webView.postUrl(urlString, encodeToBytes(postData, "UTF-8"));
		} else {
			webView.loadUrl(urlString);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (onHomePage && purchaseFinished) {
				finish();
			} else if (!onHomePage && purchaseFinished) {
				Intent intent = new Intent(context, ActivityMain.class);
				// NEW_TASK together with CLEAR_TASK empties the task, including this activity, so
				// back cannot return to the payment pages.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(intent);
			} else if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}

			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		webView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("item_id", itemId);
		outState.putString("title_string", titleString);
		outState.putString("url_string", urlString);
		outState.putBoolean("check_login", loginRequired);
	}

	/**
	 * Every field except sales_type goes through append on one SecurityUtil instance, and
	 * appendAndHash(txid) is called last. The JSON is encrypted with txid, and txid is also sent
	 * alongside it in the body.
	 */
	private String buildPostData() {
		String txid = context.getString(R.string.api_xflash_buy);

		SecurityUtil security = new SecurityUtil();
		ItemResultXFlash itemResultXFlash = new ItemResultXFlash();
		itemResultXFlash.product_id = security.append(context.getString(R.string.xflash_code));
		itemResultXFlash.member_id = security.append(prefs.getString("member_id", ""));
		itemResultXFlash.member_account = security.append(prefs.getString("member_account", ""));
		itemResultXFlash.no = security.append(itemId);
		itemResultXFlash.is_pay = security.append(prefs.getString("member_status", ""));
		itemResultXFlash.sales_type = salesType;
		itemResultXFlash.checksum = security.appendAndHash(txid);

		final String JSON_STRING = new Gson().toJson(itemResultXFlash);
		final String ENCRYPTED_STRING = SecurityUtil.encrypt(JSON_STRING, txid);

		return "data=" + ENCRYPTED_STRING + "&txid=" + txid;
	}

	/**
	 * Checks the base activity of the topmost running task. If anything throws, such as an empty
	 * task list, onHomePage keeps its earlier value, which is false on first creation.
	 */
	private void checkHomePageOnTop() {
		try {
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.RunningTaskInfo runningTaskInfo = am.getRunningTasks(1).get(0);
			String activityName = runningTaskInfo.baseActivity.getClassName();
			if (activityName.contains(ActivityHomePage.class.getSimpleName())) {
				onHomePage = true;
			} else {
				onHomePage = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null data or an empty charset name raises IllegalArgumentException; an unsupported charset
	 * falls back to the platform default encoding.
	 */
	private byte[] encodeToBytes(String data, String charsetName) {
		if (data == null) {
			throw new IllegalArgumentException("data may not be null");
		}

		if (charsetName == null || charsetName.length() == 0) {
			throw new IllegalArgumentException("charset may not be null or empty");
		}

		try {
			return data.getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
			return data.getBytes();
		}
	}

	private class EscapeWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// The flag is set as the navigation starts, not when it finishes, and nothing sets it
			// back to false.
			if (url.contains("purchaseFinish.do")) {
				purchaseFinished = true;
			}
			Log.d("KF_Web", "onPageStarted: " + url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("tel:")
					|| url.startsWith("sms:")
					|| url.startsWith("smsto:")
					|| url.startsWith("mms:")
					|| url.startsWith("mmsto:")
					|| url.startsWith("mailto:")
					|| url.startsWith("intent:")
					|| url.startsWith("market:")) {
				if (url.startsWith("intent:")) {
					try {
						Intent intent = Intent.parseUri(url, 0);
						// Adding BROWSABLE and clearing the component and selector means the
						// parsed intent resolves only through its action and data. If parsing or
						// launching fails and the URL mentions that one package id, its store
						// details page opens; otherwise the failure is ignored.
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						context.startActivity(intent);
					} catch (Exception e) {
						if (url.contains("jp.naver.line.android")) {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=jp.naver.line.android"));
							context.startActivity(intent);
						}
					}
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						// If no app handles the scheme, the error is only printed.
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			} else {
				webView.loadUrl(url);
			}
			return true;
		}
	}

	private final class WebChromeClientImpl extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// Returning true keeps the page's script blocked until confirm is called from the
			// dialog's button handler.
			pendingJsResult = result;
			new AlertDialog().showErrorAlertWithIcon(context, "確定", new AlertDialog.OnAlertClickListener() {
						@Override
						public void onAlertClick(Dialog dialog) {
							try {
								dialog.dismiss();
							} catch (Exception e) {
							}

							// confirm releases the waiting script, and the field is then cleared.
							pendingJsResult.confirm();
							pendingJsResult = null;
						}
					}, null, null, message);
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress == 100) {
				// At 100% the dialog closes after a 1000 ms delay. Any lower value shows it unless
				// the activity is finishing or the dialog is already visible.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					}
				}, 1000);
			} else {
				if (!((Activity)context).isFinishing()) {
					if (progressDialog != null) {
						if (!progressDialog.isShowing()) {
							progressDialog.show();
							// This comes after show because a ProgressDialog builds its default
							// content on first show, which would replace a layout set earlier.
							progressDialog.setContentView(R.layout.view_progress);
						}
					}
				}
			}
		}
	}
}
