/*
 * Shows a web page or a form post inside an EscapeWebView, under an optional title bar. onCreate
 * reads the item id, title, URL and login flag from the intent or from saved state. A URL
 * containing ".pdf" that is not a Google Drive address goes to openPdf. When the login flag is
 * set, the page is posted with a body built by buildPostData; otherwise it is loaded with a plain
 * GET. File chooser results come back through onActivityResult, and the web view pauses and
 * resumes with the activity.
 */
package com.talrevex.chipquarterback.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.result.ItemResultXFlash;
import com.talrevex.chipquarterback.object.title.TitleView;
import com.talrevex.chipquarterback.utils.kf.SecurityUtil;
import com.project.util.resolution.SetResolution;
import com.project.util.web.EscapeWebView;

import java.io.UnsupportedEncodingException;

public class ActivityWeb extends FragmentActivity {

	private EscapeWebView webView;
	private TitleView titleView;

	private String itemId, titleText, url;
	private boolean checkLogin;

	private Context context;
	private SharedPreferences preferences;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A chooser that returns no intent is ignored; for request code 123 only, the single
		// selected Uri is handed to the web view as a one-element array.
		if (data == null) {
			return;
		}
		if (requestCode == 123) {
			Log.d("KF_WEB", "data = "+ data.getData());
			webView.onFileChooserResult(new Uri[]{data.getData()});
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		preferences = context.getSharedPreferences(SetResolution.PREFS_NAME, MODE_PRIVATE);

		setContentView(R.layout.activity_web);

		// Restored state defaults missing strings to empty, while a fresh launch leaves a missing
		// extra null.
		if (savedInstanceState == null) {
			itemId = getIntent().getStringExtra("item_id");
			titleText = getIntent().getStringExtra("title_string");
			url = getIntent().getStringExtra("url_string");
			checkLogin = getIntent().getBooleanExtra("check_login", false);
		} else {
			itemId = savedInstanceState.getString("item_id", "");
			titleText = savedInstanceState.getString("title_string", "");
			url = savedInstanceState.getString("url_string", "");
			checkLogin = savedInstanceState.getBoolean("check_login", false);
		}

		titleView = (TitleView) findViewById(R.id.web_title_view);
		webView = (EscapeWebView) findViewById(R.id.web_escape_webview);
		webView.setProgressEnable(true);
		webView.setProgressLayout(R.layout.view_progress); // view_progress.xml更改樣式
		webView.setOnGotoPdfReaderListener(pdfReaderListener);

		// A null or empty title hides the title bar entirely.
		if (titleText != null && !"".equals(titleText)) {
			titleView.setTitle(titleText);
		} else {
			titleView.setVisibility(View.GONE);
		}

		if (url.contains(".pdf") && !url.startsWith("https://drive.google.com/")) {
			openPdf(url);
		} else {
			if (checkLogin) {
				// The POST body is the form string from buildPostData, encoded as UTF-8 bytes.
				webView.postUrl(url, encodeToBytes(buildPostData(), "UTF-8"));
			} else {
				webView.loadUrl(url); // 不用帳號登入
			}
		}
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
		outState.putString("title_string", titleText);
		outState.putString("url_string", url);
		outState.putBoolean("check_login", checkLogin);
	}

	private void openPdf(String url) {
	}

	private EscapeWebView.OnGotoPdfReaderListener pdfReaderListener = new EscapeWebView.OnGotoPdfReaderListener() {
		@Override
		public void openPdfReader(String url) {
			openPdf(url);
		}
	};

	/**
	 * Builds "data=<encrypted JSON>&txid=<txid>". Each field of an ItemResultXFlash passes through
	 * one SecurityUtil instance before appendAndHash fills the checksum. Member values come from
	 * shared preferences and default to empty, the item number is the id from the intent, and the
	 * JSON is encrypted with txid as the second argument.
	 */
	private String buildPostData() {
		String txid = context.getString(R.string.api_xflash_buy);
		SecurityUtil SU = new SecurityUtil();

		ItemResultXFlash result = new ItemResultXFlash();
		result.product_id = SU.append("A06"); // A06
		result.member_id = SU.append(preferences.getString("member_id", ""));
		result.member_account = SU.append(preferences.getString("member_account", ""));
		result.no = SU.append(itemId);
		result.is_pay = SU.append(preferences.getString("member_status", ""));
		result.checksum = SU.appendAndHash(txid);

		String encryptedData = SecurityUtil.encrypt(new Gson().toJson(result), txid);
		return "data=" + encryptedData + "&txid=" + txid;
	}

	/**
	 * Rejects null data and a null or empty charset name; an unsupported charset falls back to the
	 * platform default encoding instead of failing.
	 */
	private byte[] encodeToBytes(final String data, final String charset) {
		if (data == null) {
			throw new IllegalArgumentException("data may not be null");
		}
		if (charset == null || charset.length() == 0) {
			throw new IllegalArgumentException("charset may not be null or empty");
		}

		try {
			return data.getBytes(charset);
		} catch (final UnsupportedEncodingException e) {
			return data.getBytes();
		}
	}
}
