/*
 * Wraps WebView so that every page load or post is first rewritten and filtered. PDF links go to
 * the Google Drive embedded viewer, other URLs are HTML-escaped or stripped of certain characters,
 * and only results starting with "http" reach the real WebView. A chrome client shows JavaScript
 * alerts in the app's AlertDialog and drives a blocking progress dialog. A WebViewClient hands
 * phone, SMS, mail, intent and market links to other apps and sends every other navigation back
 * through loadUrl. The constructors' context is cast to Activity, so it must be one.
 */
package com.project.util.web;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.project.util.AlertDialog;
import com.project.util.R;

public class EscapeWebView extends WebView {
    private Context context;
    private ProgressDialog progressDialog;

    private boolean htmlEscapeEnabled = true;
    private boolean progressEnabled = true;
    /**
     * Zero, the default, keeps the progress dialog from ever showing; see onProgressChanged.
     */
    private int progressLayoutId;
    /**
     * Holds the alert result that is waiting for the user's tap. onJsAlert sets it, and the dialog
     * button or onPause confirms and clears it.
     */
    private JsResult pendingJsResult;
    private OnGotoPdfReaderListener gotoPdfReaderListener;

    public EscapeWebView(Context context) {
        super(context);
        initWebView(context);
    }

    public EscapeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView(context);
    }

    private void initWebView(Context context) {
        this.context = context;
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        ///縮放控制項
        getSettings().setDisplayZoomControls(false);

        getSettings().setJavaScriptEnabled(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setLoadsImagesAutomatically(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Both clients are inner classes, so they read and write this view's fields directly.
        setWebViewClient(new EscapeWebViewClient());
        setWebChromeClient(new WebChromeClientImpl());

        // Built once here. onProgressChanged nulls it after the first completed load, so later
        // loads show no dialog.
        progressDialog = new ProgressDialog(this.context, R.style.progressDStyle);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    @Override
    public void loadUrl(String url) {
        String targetUrl;

        // A PDF link not already on drive.google.com is encoded and wrapped in the Drive viewer. The
        // wrapped URL starts with "https", so it still passes the check below.
        if (url.contains(".pdf") && !url.startsWith("https://drive.google.com/")) {
            targetUrl = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(url);
        } else {
            targetUrl = sanitizeUrl(url);
        }

        if (isHttpUrl(targetUrl))
            super.loadUrl(targetUrl);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Confirms an alert that is still open, so the page's JavaScript is not left waiting while
        // paused.
        if (pendingJsResult != null) {
            pendingJsResult.confirm();
            pendingJsResult = null;
        }
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        String targetUrl;
        // Applies the same rewrite and filter as loadUrl before posting.
        if (url.contains(".pdf") && !url.startsWith("https://drive.google.com/")) {
            targetUrl = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(url);
        } else {
            targetUrl = sanitizeUrl(url);
        }

        if (isHttpUrl(targetUrl))
            super.postUrl(targetUrl, postData);
    }

    public void setHtmlEscapeEnable(boolean enable) {
        this.htmlEscapeEnabled = enable;
    }

    public void setOnGotoPdfReaderListener(OnGotoPdfReaderListener onGotoPdfReaderListener) {
        this.gotoPdfReaderListener = onGotoPdfReaderListener;
    }

    public void setProgressEnable(boolean enable) {
        this.progressEnabled = enable;
    }

    public void setProgressLayout(int layout) {
        this.progressLayoutId = layout;
    }

    private String sanitizeUrl(String url) {
        String reUrl;
        // Escapes the URL, then turns "&amp;" back into "&" so query separators survive. For
        // example, "a?x=1&y=<b>" becomes "a?x=1&y=&lt;b&gt;".
        if (htmlEscapeEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            reUrl = Html.escapeHtml(url).toString();
            reUrl = reUrl.replace("&amp;", "&");
        } else {
            // When escaping is off or unavailable, these characters are removed instead, e.g.
            // "a%20b)" becomes "a20b".
            reUrl = url.replace(">", "");
            reUrl = reUrl.replace("%", "");
            reUrl = reUrl.replace("'", "");
            reUrl = reUrl.replace(";", "");
            reUrl = reUrl.replace(")", "");
        }

        return reUrl;
    }

    private boolean isHttpUrl(String url) {
        // Also true for "https" URLs, since only the prefix is checked.
        return url.startsWith("http");
    }

    public interface OnGotoPdfReaderListener {
        void openPdfReader(String url);
    }

    ValueCallback<Uri> uploadMessage;
    ValueCallback<Uri[]> uploadMessageArray;

    /**
     * Delivers a file-chooser result to whichever upload callback is set, preferring the array
     * one. The single-Uri callback gets only the first entry.
     */
    public void onFileChooserResult(Uri[] results) {
        // Check that the response is a good one
        if (results == null || results[0] == null) {
            uploadMessageArray.onReceiveValue(null);
            uploadMessageArray = null;
            return;
        }
        // Set the new array of uri for the upload message callback
        if (uploadMessageArray != null) {
            uploadMessageArray.onReceiveValue(results);
        } else {
            uploadMessage.onReceiveValue(results[0]);
        }

        // Both callbacks are cleared so that each one receives a single value.
        uploadMessageArray = null;
        uploadMessage = null;

    }

    private final class WebChromeClientImpl extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Saved so onPause can confirm it if the dialog is still open when the view pauses.
            pendingJsResult = result;
            // This one message shows a fixed notice and finishes the hosting Activity when tapped.
            if ("app_fail_lottery".equals(message)) {
                new AlertDialog().show(context, "確定", new AlertDialog.OnAlertClickListener() {
                    @Override
                    public void onAlertClick(Dialog alertDialog) {
                        alertDialog.dismiss();
                        if (pendingJsResult != null) {
                            pendingJsResult.confirm();
                            pendingJsResult = null;
                        }
                        ((Activity) context).finish();
                    }
                }, null, null, "目前沒有抽獎活動，敬請期待");
            } else {
                new AlertDialog().show(context, "確定", new AlertDialog.OnAlertClickListener() {
                    @Override
                    public void onAlertClick(Dialog alertDialog) {
                        alertDialog.dismiss();
                        if (pendingJsResult != null) {
                            pendingJsResult.confirm();
                            pendingJsResult = null;
                        }
                    }
                }, null, null, message);
            }
            // Returning true tells WebView the alert is handled here, so the page waits for the
            // confirm from the dialog.
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (!progressEnabled) return;
            // At 100, dismissal is delayed by 1000 ms, and the dialog is then discarded for good.
            if (progress == 100) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                }, 1000);
            } else {
                // Shows only while loading, while the Activity is alive, when a layout was set and
                // when the dialog is not already up. setContentView is called after show.
                if (!((Activity) context).isFinishing() && progressDialog != null && progressLayoutId != 0 && !(progressDialog.isShowing())) {
                    progressDialog.show();
                    progressDialog.setContentView(progressLayoutId);
                }
            }
        }
    }

    private class EscapeWebViewClient extends WebViewClient {


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d("KF_Web", "onPageFinished: " + url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d("KF_Web", "onPageStarted: " + url);
        }
        @Override
        public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view,handler,host,realm);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.d("KF_Web", "shouldOverrideUrlLoading: " + url);

            // These schemes are handed to other apps and are never loaded in the view.
            if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("smsto:") || url.startsWith("mms:") || url.startsWith("mmsto:") || url.startsWith("mailto:") || url.startsWith("intent:") || url.startsWith("market:")) {
                Intent intent;
                if (url.startsWith("intent:")) {
                    try {
                        intent = Intent.parseUri(url, 0);
                        // Only let web content reach browsable targets, not arbitrary components
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        // If parsing or launching fails for a URL naming this package, the store
                        // page for that package is opened instead.
                        if (url.contains("jp.naver.line.android")) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.naver.line.android"));
                            context.startActivity(intent);
                        }
                    }
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.d("KF_Web", "No activity for: " + url);
                    }
                }
                return true;
            }

            // PDF links go to the listener when one is set. Otherwise they are wrapped in the
            // Drive viewer here, and loadUrl then passes them through sanitizeUrl because they now
            // start with the Drive prefix.
            if (url.contains(".pdf") && !url.startsWith("https://drive.google.com/")) {
                if (gotoPdfReaderListener != null) {
                    gotoPdfReaderListener.openPdfReader(url);
                    return true;
                } else {
                    url = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(url);
                }
            }
            loadUrl(url);

            // Always true: the view never follows a link by itself, so every navigation goes
            // through the overridden loadUrl and its filtering.
            return true;
        }
    }
}
