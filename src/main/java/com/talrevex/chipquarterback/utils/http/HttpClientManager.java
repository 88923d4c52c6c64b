/*
 * Executes requests through HttpClientUtil and shows one shared error or retry dialog per screen.
 * It keeps failed requests keyed by tag so a retry button can re-send them all. executeRequest
 * sends a POST with params and executeSimpleRequest sends a GET, each with the stored header and a
 * 30 second timeout. showRetryDialog records the failed request before drawing the dialog,
 * retryAll re-sends every recorded request, and removeClient drops one once it succeeds.
 * setContext must be called before any execute or dialog method, since each of them uses the
 * context.
 */
package com.talrevex.chipquarterback.utils.http;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.project.util.http.HttpClientUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HttpClientManager {

    private Context context;
    /**
     * Shared by all instances: 30 * 1000 = 30000 ms per request.
     */
    private static int timeoutMillis = 30 * 1000;
    private String headerName, headerValue;
    /**
     * Keyed by request tag, so a second failure of the same URL replaces the first entry instead
     * of adding another.
     */
    private Map<String, ItemHttpClient> clients = new HashMap<String, ItemHttpClient>();
    /**
     * Once set by setNeedsAuth it stays on and enables JSON for every later POST; GETs do not read
     * it.
     */
    private boolean needsAuth = false;
    /**
     * Created once and reused, so only one message shows at a time; a call made while it is
     * showing is dropped.
     */
    private Dialog dialog;
    /**
     * When true, both dialog methods return at once.
     */
    private Boolean suppressed = false;

    public void setNeedsAuth() {
        this.needsAuth = true;
    }

    public void executeRequest(ItemHttpClient request) {
        // A fresh HttpClientUtil is made for each call, so the header and flag values are read at
        // send time.
        HttpClientUtil client = new HttpClientUtil(context);
        client.setJsonEnabled(needsAuth);
        client.setTimeout(timeoutMillis);
        // The header is applied only when a non-empty name has been set.
        if (!"".equals(headerName) && headerName != null)
            client.setHeader(headerName, headerValue);
        client.post(request.tag, request.params, request.listener);
    }

    public void executeSimpleRequest(ItemHttpClient request) {
        HttpClientUtil client = new HttpClientUtil(context);
        client.setTimeout(timeoutMillis);
        if (!"".equals(headerName) && headerName != null)
            client.setHeader(headerName, headerValue);
        client.get(request.tag, request.listener);
    }

    public void setHeader(String headerName, String headerValue) {
        this.headerName = headerName;
        this.headerValue = headerValue;
    }

    /**
     * 錯誤或訊息顯示（無法重試）
     * */
    public synchronized void showErrorDialog(String tag, final String message) {
        if (suppressed) return;

        // The context is cast without a type check, so this method expects an Activity.
        if (((Activity)context).isFinishing()) return;

        if (dialog == null)
            dialog = new Dialog(context, R.style.dialogStyle);

        if (dialog.isShowing()) return;

        dialog.setCancelable(false);
        // setContentView follows show() so the custom layout replaces whatever the dialog sets up
        // when it is shown.
        dialog.show();
        dialog.setContentView(R.layout.view_error_alart);
        TextView textView = (TextView) dialog.findViewById(R.id.error_alart_msg);
        textView.setText(message);

        if (tag == null)
            tag = "";
        // Any tag other than empty or "確定" becomes the label of a second button. Clicking it
        // closes the dialog, and only the retry label also re-sends the queued requests.
        if (!"".equals(tag) && !"確定".equals(tag)) {
            Button btnCancel = (Button) dialog.findViewById(R.id.error_alart_button2);
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setText(tag);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Button button = (Button)view;
                    dialog.dismiss();
                    if ("重試".equals(button.getText())) {
                        retryAll();
                    }
                }
            });
        }
        // The first button always shows and closes the dialog. When the message contains "請重新登入"
        // it also logs the user out.
        Button btnCancel = (Button) dialog.findViewById(R.id.error_alart_button1);
        btnCancel.setVisibility(View.VISIBLE);
        if ("".equals(tag) || "確定".equals(tag)) {
            if ("確定".equals(tag))
                btnCancel.setText("確認");
        }
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if(message.contains("請重新登入")) {
                    AppUtil.logout(context);
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

    }

    /**
     * 錯誤或訊息顯示（可重試）
     * */
    public synchronized void showRetryDialog(ItemHttpClient request, String tag, String message) {
        if (suppressed) return;

        // Non-Activity contexts get no retry dialog at all, and the failed request is then not
        // queued either.
        if (!(context instanceof Activity))
            return;

        if (((Activity)context).isFinishing())
            return;

        if (dialog == null)
            dialog = new Dialog(context, R.style.dialogStyle);

        if (dialog.isShowing()) return;

        // Only retry dialogs that come with a request record it, keyed by its tag, for retryAll.
        if (request != null && "重試".equals(tag)) {
            putClient(request.tag, request);
            if (clients.size() != 0 && dialog.isShowing()) return;
        }
        dialog.setCancelable(false);
        dialog.show();
        dialog.setContentView(R.layout.view_error_alart);
        TextView textView = (TextView) dialog.findViewById(R.id.error_alart_msg);
        textView.setText(message);

        if (tag == null)
            tag = "";
        if (!"".equals(tag) && !"確定".equals(tag)) {
            // In this layout the first button carries the tag label; the second, an image, is
            // hidden.
            Button btnCancel = (Button) dialog.findViewById(R.id.error_alart_button1);
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setText(tag);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Button button = (Button)view;
                    dialog.dismiss();
                    if ("重試".equals(button.getText())) {
                        retryAll();
                    }
                }
            });
        }
        ImageView btnCancel2 = (ImageView) dialog.findViewById(R.id.error_alart_button2);
        btnCancel2.setVisibility(View.GONE);
        btnCancel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    /**
     * Re-sends every queued request with its own progress dialog, choosing GET when params is null
     * and POST otherwise. Entries stay in the map until removeClient is called, so a request that
     * fails again stays queued.
     */
    private void retryAll() {
        ItemHttpClient client = null;
        Set keys = clients.keySet();
        Iterator it = keys.iterator();
        String tag;
        while (it.hasNext()) {
            tag = (String)it.next();
            client = clients.get(tag);
            client.progressDialog.show();
            client.progressDialog.setContentView(R.layout.view_progress);
            if (client.params == null)
                executeSimpleRequest(client);
            else
                executeRequest(client);
        }
    }

    private void putClient(String tag, ItemHttpClient client) {
        clients.put(tag, client);
    }

    /**
     * Unknown tags are ignored.
     */
    public void removeClient(String tag) {
        if (clients.containsKey(tag))
            clients.remove(tag);
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
