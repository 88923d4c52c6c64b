/*
 * Hosts a web page for adding or editing a video and bridges its file-upload and alert requests to
 * Android. When the page asks for a file, the chrome client stores the WebView's callback, checks
 * storage permissions and opens a system picker for mp4 video. onActivityResult turns the picked
 * content URI into a file URI and answers the stored callback. Two callback fields exist because
 * API 21 and later hand over a Uri[] callback while older releases use a single-Uri one.
 * Superseded, cancelled or failed requests are answered with null. Page alerts are shown as native
 * dialogs, and the JsResult is kept until confirmed.
 */
package com.talrevex.chipquarterback.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.object.title.TitleView;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.chipquarterback.utils.kf.FileUtil;
import com.project.util.AlertDialog;
import com.project.util.Utils;

import java.io.File;

public class ActivityUpLoad extends Activity {
	private WebView webView;
	private Context context;
	/**
	 * Pending single-Uri file request from the openFileChooser overloads, cleared once answered.
	 */
	private ValueCallback<Uri> uploadCallback;
	/**
	 * Pending Uri[] file request from onShowFileChooser, cleared once answered.
	 */
	private ValueCallback<Uri[]> uploadCallbackArray;
	/**
	 * Alert result waiting for confirmation. Whichever comes first, the dialog button or onPause,
	 * confirms it and then clears it.
	 */
	private JsResult pendingResult;

	private String videoId;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// 1000 is the request code used by launchFilePicker.
		if (requestCode == 1000) {
			if (uploadCallback == null && uploadCallbackArray == null) return;
			Uri uri = null;
			if (intent != null && resultCode == RESULT_OK) uri = intent.getData();
			if (uri == null) {
				// The callback to answer is chosen by OS version, not by which field is set,
				// matching how each kind of request arrives.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					uploadCallbackArray.onReceiveValue(null);
					uploadCallbackArray = null;
				} else {
					uploadCallback.onReceiveValue(null);
					uploadCallback = null;
				}
				return;
			}
			String parsedPath = null;
			Log.i("UPFILE", "onActivityResult" + uri.toString());
			// FileUtil resolves the content URI to a filesystem path. An empty result is answered
			// with null, the same as a cancelled pick.
			parsedPath = FileUtil.getPath(this, uri);
			if (TextUtils.isEmpty(parsedPath)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					uploadCallbackArray.onReceiveValue(null);
					uploadCallbackArray = null;
				} else {
					uploadCallback.onReceiveValue(null);
					uploadCallback = null;
				}
				return;
			}
			File f = new File(parsedPath);
			uri = Uri.fromFile(f);
			Log.i("UPFILE", "onActivityResult after parser uri:" + uri.toString());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				uploadCallbackArray.onReceiveValue(new Uri[]{uri});
			} else {
				uploadCallback.onReceiveValue(uri);
			}
			// Both fields are cleared so the next chooser request starts with nothing pending.
			uploadCallback = null;
			uploadCallbackArray = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_up_load);
		context = this;
		// A restored instance reads the id saved in onSaveInstanceState, so a recreated activity
		// reloads the same edit page.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			videoId = intent.getStringExtra("Video_Id");
		} else {
			videoId = savedInstanceState.getString("Video_Id");
		}
		TitleView titleView = (TitleView) findViewById(R.id.upload_title_view);
		titleView.setTitle("新增影音");
		webView = (WebView) findViewById(R.id.upload_web_view);
		webView.setWebChromeClient(new XHSWebChromeClient());
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		String url = context.getString(R.string.push_video_edit_domain);
		// With an id, the page opens for that video as the base address plus "?id=42" for id 42.
		// Without one, the plain address is loaded.
		if (!AppUtil.isEmpty(videoId).booleanValue()) {
			url = url + "?id=" + videoId;
		}
		webView.loadUrl(url);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (this.pendingResult != null) {
			// Confirming before leaving releases the page's script, which waits on the alert until
			// its result is confirmed.
			this.pendingResult.confirm();
			this.pendingResult = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("Video_Id", videoId);
	}

	private void launchFilePicker() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		// Limits the picker to mp4 video; the result comes back to onActivityResult under code
		// 1000.
		intent.setType("video/mp4");
		((Activity) context).startActivityForResult(intent, 1000);
	}

	void checkPermissionAndPick() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// If the permissions are already granted, the picker opens now. Otherwise it opens
			// only from onRequestPermissionsResult with code 2000.
			if (Utils.checkAndRequestPermissions((Activity) context, 2000, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
				launchFilePicker();
			}
		} else {
			launchFilePicker();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != 2000) return;
		// Granted only when there is at least one result and every one is granted. An empty array
		// counts as denied.
		boolean granted = grantResults.length > 0;
		for (int r : grantResults) {
			if (r != PackageManager.PERMISSION_GRANTED) granted = false;
		}
		if (granted) {
			launchFilePicker();
			return;
		}
		// On denial, any pending request is answered with null so the page's file input isn't left
		// waiting.
		if (uploadCallbackArray != null) {
			uploadCallbackArray.onReceiveValue(null);
			uploadCallbackArray = null;
		}
		if (uploadCallback != null) {
			uploadCallback.onReceiveValue(null);
			uploadCallback = null;
		}
	}

	public class XHSWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// Stored even for an empty message, where returning false hands the alert to WebView's
			// default handling.
			pendingResult = result;
			if (message == null || "".equals(message)) {
				return false;
			} else {
				// A message containing the save-success text closes the activity once the dialog
				// is acknowledged. Any other message only confirms the alert.
				if (message.contains("儲存資料成功")) {
					AlertDialog alertDialog = new AlertDialog();
					alertDialog.showErrorAlertWithIcon(context, "確定", new AlertDialog.OnAlertClickListener() {
						@Override
						public void onAlertClick(Dialog dialog) {
							dialog.dismiss();
							if (pendingResult != null) {
								pendingResult.confirm();
								pendingResult = null;
							}
							finish();
						}
					}, null, null, message);
				} else {
					AlertDialog alertDialog = new AlertDialog();
					alertDialog.showErrorAlertWithIcon(context, "確定", new AlertDialog.OnAlertClickListener() {
						@Override
						public void onAlertClick(Dialog dialog) {
							dialog.dismiss();
							if (pendingResult != null) {
								pendingResult.confirm();
								pendingResult = null;
							}
						}
					}, null, null, message);
				}
				// Returning true tells WebView the app handles the alert, so the stored result
				// must be confirmed by the dialog button or in onPause.
				return true;
			}
		}

		@SuppressLint("NewApi")
		@Override
		public boolean onShowFileChooser(
				WebView webView, ValueCallback<Uri[]> filePathCallback,
				FileChooserParams fileChooserParams) {
			// Any older request still pending is answered with null before the new callback is
			// stored.
			if (uploadCallback != null) {
				uploadCallback.onReceiveValue(null);
				uploadCallback = null;
			}
			if (uploadCallbackArray != null) {
				uploadCallbackArray.onReceiveValue(null);
				uploadCallbackArray = null;
			}
			Log.i("UPFILE", "file chooser params：" + fileChooserParams.toString());
			uploadCallbackArray = filePathCallback;
			checkPermissionAndPick();
			// Returning true claims the request. The callback is answered later, in
			// onActivityResult or in onRequestPermissionsResult.
			return true;
		}

		/**
		 * These overloads serve the single-Uri path that onActivityResult uses below API 21. Each
		 * one drops an earlier single-Uri request the same way before storing its own.
		 */
		public void openFileChooser(ValueCallback<Uri> filePathCallback) {
			Log.i("UPFILE", "in openFile Uri Callback");
			if (uploadCallback != null) {
				uploadCallback.onReceiveValue(null);
				uploadCallback = null;
			}
			uploadCallback = filePathCallback;
			checkPermissionAndPick();
		}

		public void openFileChooser(
				ValueCallback filePathCallback, String acceptType) {
			Log.i("UPFILE", "in openFile Uri Callback has accept Type" + acceptType);
			if (uploadCallback != null) {
				uploadCallback.onReceiveValue(null);
				uploadCallback = null;
			}
			uploadCallback = filePathCallback;
			checkPermissionAndPick();
		}

		public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
			Log.i("UPFILE", "in openFile Uri Callback has accept Type" + acceptType + "has capture" + capture);
			if (uploadCallback != null) {
				uploadCallback.onReceiveValue(null);
				uploadCallback = null;
			}
			uploadCallback = filePathCallback;
			checkPermissionAndPick();
		}
	}
}
