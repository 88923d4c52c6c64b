/*
 * Runs one HTTP call per thread: set the target with setPost or setGet, optionally a callback and
 * its thread, then start the thread. The setPost and setGet calls overwrite the same url and body,
 * so the last one wins, and a null body means GET. run numbers each call from a counter shared by
 * all instances, sends the request, reads a 2xx body as UTF-8 and passes the text with that number
 * to the callback.
 */
package com.velrilio.capitalcertlib;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP request on its own thread: setPost(url, json) POSTs JSON, setGet(url) GETs. The reply body
 * goes to OnDataCallBack, on the worker thread unless setCallBackOnMainThread(true) asks for the main
 * thread; a transport
 * failure is reported as "E999:" and the error.
 */
public class HttpRequest extends Thread {
    private final String tag;
    private String url;
    private String body;
    private boolean onMainThread = false;
    private OnDataCallBack callBack;
    /**
     * Shared by every instance; each run increments it, so the first request gets 1.
     */
    private static long cookies = 0;

    public interface OnDataCallBack {
        void OnCallback(long cookie, String msg);
    }

    public HttpRequest(String tag) {
        this.tag = tag;
    }

    public void setPost(String url, String json) {
        this.url = url;
        this.body = json;
    }

    public void setGet(String url) {
        this.url = url;
        this.body = null;
    }

    public void setCallBackOnMainThread(boolean mainThread) {
        this.onMainThread = mainThread;
    }

    public void setCallBackAddr(OnDataCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void run() {
        long cookie;
        // The class lock keeps two concurrent requests from taking the same number.
        synchronized (HttpRequest.class) {
            cookie = ++cookies;
        }
        String reply;
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            // With no body, no method is set and HttpURLConnection keeps its default GET.
            if (body != null) {
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = con.getResponseCode();
            // A non-2xx reply is not read; with tag "login" a 404 gives "E999:login HTTP 404".
            if (status < 200 || status >= 300) {
                reply = "E999:" + tag + " HTTP " + status;
            } else {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try (InputStream in = con.getInputStream()) {
                    byte[] chunk = new byte[4096];
                    // Copies the stream in 4096-byte chunks until read signals the end.
                    for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
                }
                reply = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Timeouts (15 s for connect and read) and other I/O errors land here, and the
            // exception's text follows the tag.
            reply = "E999:" + tag + " " + e;
        } finally {
            // Runs on success and on failure, so the connection is always released.
            if (con != null) con.disconnect();
        }
        // Without a callback the reply is dropped.
        if (callBack == null) return;
        final String msg = reply;
        if (onMainThread) {
            // The callback runs later on the main thread, after run has returned.
            new Handler(Looper.getMainLooper()).post(() -> callBack.OnCallback(cookie, msg));
        } else {
            callBack.OnCallback(cookie, msg);
        }
    }
}
