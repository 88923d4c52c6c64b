/*
 * Runs one HTTP request at a time for a screen, pairing it with a non-cancelable progress dialog
 * and handing the network work and error dialogs to an HttpClientManager. sendRequest and
 * sendSimpleRequest first dismiss any earlier progress, then replace activeRequest with a new
 * ItemHttpClient, post the dialog's display to the handler and start the call. The response
 * listeners in HttpApiUtil call back into dismissProgress, removeActiveClient and the show*
 * methods. Each of these acts on whatever activeRequest holds at that moment, so a newer send
 * changes the request they refer to.
 */
package com.talrevex.chipquarterback.utils.http;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.activity.ActivityHomePage;
import com.talrevex.chipquarterback.activity.ActivityMain;
import com.project.util.http.HttpClientUtil;
import com.project.util.http.RequestParams;

public class ApiHttpClient {

    /**
     * Used as an Activity: the back-key handling, the progress task and dismissProgress all cast
     * it to one.
     */
    private Context context;
    /**
     * Bound to the looper of the thread that builds this object, so the progress task runs on that
     * thread.
     */
    private Handler handler = new Handler();

    /**
     * The most recent request; each send replaces it, and getClient, removeActiveClient and
     * dismissProgress all read it.
     */
    private ItemHttpClient activeRequest;
    private HttpClientManager clientManager;
    /**
     * Reacts only to the release of the back key while a progress dialog is up. If the top task's
     * activity is the home page, it restarts that page in a fresh task and lets the key through.
     * Otherwise it finishes this activity unless the top one is the main activity, and consumes
     * the key. Any exception, such as an empty task list, ends in false.
     */
    private DialogInterface.OnKeyListener backKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            try {
                if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
                    ComponentName componentName = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity;
                    if (componentName.getClassName().contains(ActivityHomePage.class.getSimpleName())){
                        Intent backtoMain=new Intent(context, ActivityHomePage.class);
                        backtoMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(backtoMain);
                        return false;
                    }else{
                        if(!componentName.getClassName().contains(ActivityMain.class.getSimpleName())){
                            ( (Activity)context).finish();
                        }
                    }
                    return true;
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    };

    /**
     * Posted rather than run directly, so display happens in a later message; dismissProgress
     * removes it if it is still pending. The content view is set after show() so the custom layout
     * replaces the one the dialog builds when first shown.
     */
    private Runnable showProgressTask = new Runnable(){
        @Override
        public void run() {
            try {
                if(!((Activity)context).isFinishing()){
                    activeRequest.progressDialog.show();
                    activeRequest.progressDialog.setContentView(R.layout.view_progress);
                }
            } catch(Exception e) {}
        }
    };
    /**
     * The manager gets the same context, so its dialogs attach to the same screen.
     */
    public ApiHttpClient(Context context) {
        this.context = context;
        clientManager = new HttpClientManager();
        clientManager.setContext(this.context);
    }
    /**
     * Returns the active request whatever arguments are passed, so a retry dialog always queues
     * the most recent request from this client.
     */
    public ItemHttpClient getClient(String tag, RequestParams params, HttpClientUtil.ResponseListener listener) {
        return activeRequest;
    }
    /**
     * Drops the active request from the manager's retry map, so a later retry no longer re-sends
     * it; the success handlers call this.
     */
    public void removeActiveClient() {
        clientManager.removeClient(activeRequest.tag);
    }
    /**
     * Cancels a pending display first, then dismisses only if the dialog exists, is showing and
     * the activity is not finishing. Exceptions, including the case where nothing has been sent
     * yet, are swallowed.
     */
    public void dismissProgress() {
        handler.removeCallbacks(showProgressTask);

        try{
            if(activeRequest.progressDialog != null) {
                if(!((Activity)context).isFinishing()){
                    if(activeRequest.progressDialog.isShowing())
                        activeRequest.progressDialog.dismiss();
                }
            }
        } catch(Exception e){ }
    }
    /**
     * Empty string when nothing has been sent.
     */
    public String getActiveTag() {
        return activeRequest != null ? activeRequest.tag : "";
    }
    /**
     * Only sets the manager's needsAuth flag, which turns on JSON mode for later POSTs; requests
     * already running are untouched.
     */
    public void cancelAll() {
        clientManager.setNeedsAuth();
    }

    /**
     * No-op for a null client; otherwise the client is queued for retry behind the retry button.
     */
    public void showConnectFailed(ItemHttpClient client) {
        if (client != null)
            clientManager.showRetryDialog(client, "重試", "網路連線失敗！");
    }

    public void setHeader(String headerName, String headerValue) {
        clientManager.setHeader(headerName, headerValue);
    }

    public void showConnectError(ItemHttpClient client) {
        if (client != null)
            clientManager.showRetryDialog(client, "重試", "網路連線錯誤！");
    }

    /**
     * Order matters: the old dialog is dismissed before activeRequest is replaced, because
     * dismissProgress reads that field.
     */
    public void sendRequest(String tag, RequestParams requestParams, boolean showProgress, HttpClientUtil.ResponseListener responseListener) {
        dismissProgress();
        activeRequest = new ItemHttpClient();
        activeRequest.tag = tag;
        activeRequest.params = requestParams;
        activeRequest.listener = responseListener;
        activeRequest.progressDialog = new ProgressDialog(context,R.style.progressStyle);
        activeRequest.progressDialog.setCancelable(false);
        activeRequest.progressDialog.setCanceledOnTouchOutside(false);
        activeRequest.progressDialog.setOnKeyListener(backKeyListener);

        if(showProgress)
            handler.post(showProgressTask);

        clientManager.executeRequest(activeRequest);
    }

    public synchronized void showError(String tag, String message) {
        clientManager.showErrorDialog(tag, message);
    }

    public void showTimeout(ItemHttpClient client) {
        if (client != null)
            clientManager.showRetryDialog(client, "重試", "網路連線逾時！");
    }

    /**
     * Same setup as sendRequest but without params; the null params later make retryAll choose
     * GET. A null url still builds the dialog but starts no request.
     */
    public void sendSimpleRequest(String url, boolean showProgress, HttpClientUtil.ResponseListener responseListener) {
        dismissProgress();
        activeRequest = new ItemHttpClient();
        activeRequest.tag = url;
        activeRequest.listener = responseListener;
        activeRequest.progressDialog = new ProgressDialog(context,R.style.progressStyle);
        activeRequest.progressDialog.setCancelable(false);
        activeRequest.progressDialog.setCanceledOnTouchOutside(false);
        activeRequest.progressDialog.setOnKeyListener(backKeyListener);

        if(showProgress)
            handler.post(showProgressTask);

        if (activeRequest.tag != null) {
            clientManager.executeSimpleRequest(activeRequest);
        }
    }

    public void showCheckStatus(ItemHttpClient client) {
        if (client != null)
            clientManager.showRetryDialog(client, "重試", "請確認網路狀態！");
    }
}
