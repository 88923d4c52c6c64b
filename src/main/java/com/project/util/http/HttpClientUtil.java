/*
 * Runs a single GET or form/JSON POST on a new background thread with HttpURLConnection, reads a
 * 200 response body as UTF-8 text, and reports the outcome to a ResponseListener through a
 * Handler. get and post store the URL, params and listener in fields, and the worker thread and
 * handleMessage read those fields rather than per-request copies, so each call replaces what
 * earlier in-flight requests send and report. Timeout, one custom header and JSON headers are set
 * through setters before the call. Every outcome becomes a message code, and each delivered
 * message ends with onFinish.
 */
package com.project.util.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class HttpClientUtil {
    private Context context;
    /**
     * When true, post adds JSON Content-Type and Accept headers but still builds the body through
     * encodeParams.
     */
    private boolean jsonEnabled = false;
    /**
     * Used for both the connect and the read timeout; left at 0 it means no timeout for
     * HttpURLConnection, so a request can block indefinitely.
     */
    private int timeout;
    /**
     * Only one header is kept: a second setHeader replaces the first, and a null or empty name
     * means no header is sent.
     */
    private String headerName;
    private String headerValue;
    private String url;
    private RequestParams params;
    private ResponseListener listener;

    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that constructs
     * this object, and every listener callback runs on that thread. Codes: 0 carries the body
     * String, 1 means no network, 2 carries the Integer status, 3 is any non-IO exception with a
     * null obj (so onError gets a null message), and 4 is an IOException.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    listener.onSuccess((String) msg.obj);
                    break;
                case 1:
                    // Messages are only sent when a listener was given, so listener is non-null
                    // here; params is whatever the last post stored, or null if only get was ever
                    // called.
                    listener.onNetworkUnavailable(url, params, listener);
                    break;
                case 2:
                    listener.onFailure(url, params, listener, (Integer) msg.obj);
                    break;
                case 3:
                    listener.onError(url, params, listener, (String) msg.obj);
                    break;
                case 4:
                    listener.onIoError(url, params, listener);
                    break;
                default:
                    break;
            }
            // Runs after every code, including unknown ones, so onFinish is the single
            // end-of-request signal.
            listener.onFinish();
        }
    };

    public HttpClientUtil(Context context) {
        this.context = context;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setHeader(String name, String value) {
        this.headerName = name;
        this.headerValue = value;
    }

    public void setJsonEnabled(boolean jsonEnabled) {
        this.jsonEnabled = jsonEnabled;
    }

    /**
     * Does not touch params, so the failure callbacks for a GET receive the params stored by an
     * earlier post.
     */
    public void get(String url, final ResponseListener listener) {
        this.listener = listener;
        this.url = url;
        // With no active network, no thread starts and code 1 is posted straight to the handler.
        if (isNetworkAvailable(context)) {
            new Thread() {
                @Override
                public void run() {
                    HttpURLConnection connection = null;
                    InputStreamReader in = null;
                    BufferedReader reader = null;
                    try {
                        // A malformed URL throws MalformedURLException, which is an IOException,
                        // so it ends as code 4.
                        URL url_ = new URL(HttpClientUtil.this.url);
                        if (url_.getProtocol().toLowerCase(Locale.ENGLISH).equals("https")) {
                            connection = ((HttpsURLConnection) url_.openConnection());
                        } else {
                            connection = (HttpURLConnection) url_.openConnection();
                        }
                        if (!"".equals(headerName)) {
                            if (headerName != null)
                                connection.setRequestProperty(headerName, headerValue);
                        }
                        connection.setReadTimeout(timeout);
                        connection.setConnectTimeout(timeout);
                        connection.setRequestMethod("GET");
                        connection.connect();

                        // Thread.interrupted also clears the flag; the InterruptedException falls
                        // to the generic catch and is reported as code 3.
                        if (Thread.interrupted()) {
                            throw new InterruptedException();
                        }

                        // Only 200 counts as success: for example, 201 or 204 is reported through
                        // onFailure with that code, and no body is read.
                        if (!isHttpOk(connection.getResponseCode())) {
                            if (HttpClientUtil.this.listener != null) {
                                handler.obtainMessage(2, connection.getResponseCode()).sendToTarget();
                            }
                            return;
                        }

                        in = new InputStreamReader(connection.getInputStream(), "UTF-8");
                        reader = new BufferedReader(in);
                        String line;
                        StringBuilder response = new StringBuilder();
                        // readLine strips line terminators, so a body of "a\nb" is delivered as
                        // "ab".
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        if (HttpClientUtil.this.listener != null) {
                            handler.obtainMessage(0, response.toString()).sendToTarget();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (HttpClientUtil.this.listener != null) {
                            handler.obtainMessage(4).sendToTarget();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (HttpClientUtil.this.listener != null) {
                            handler.obtainMessage(3).sendToTarget();
                        }
                    } finally {
                        // Runs on every exit path, including the early return for a non-200
                        // status.
                        closeInputStreamReader(in);
                        closeReader(reader);
                        disconnect(connection);
                    }
                }
            }.start();
        } else {
            if (listener != null) {
                handler.obtainMessage(1).sendToTarget();
            }
        }
    }

    public void post(final String url, final RequestParams params, final ResponseListener listener) {
        // The fields are written before the thread starts, and the thread reads them back through
        // HttpClientUtil.this, so a later call made before it runs changes what it sends.
        this.url = url;
        this.params = params;
        this.listener = listener;
        if (isNetworkAvailable(context)) {
            new Thread() {
                @Override
                public void run() {
                    HttpURLConnection connection = null;
                    OutputStream out = null;
                    BufferedWriter writer = null;
                    InputStreamReader in = null;
                    BufferedReader reader = null;
                    try {
                        URL url_ = new URL(HttpClientUtil.this.url);
                        if (url_.getProtocol().toLowerCase(Locale.ENGLISH).equals("https")) {
                            connection = ((HttpsURLConnection) url_.openConnection());
                        } else {
                            connection = (HttpURLConnection) url_.openConnection();
                        }
                        if (!"".equals(headerName)) {
                            if (headerName != null)
                                connection.setRequestProperty(headerName, headerValue);
                        }
                        connection.setReadTimeout(timeout);
                        connection.setConnectTimeout(timeout);
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);

                        if (jsonEnabled) {
                            connection.addRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            connection.addRequestProperty("Accept", "application/json");
                        }
                        // 往服务器端写内容
                        out = connection.getOutputStream();
                        writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                        // A null params throws here and is reported as code 3. In JSON mode, a raw
                        // body is sent by adding it under an empty name, because encodeParams
                        // appends such values unencoded.
                        writer.write(encodeParams(HttpClientUtil.this.params));
                        writer.flush();

                        // Getting the output stream has already opened the connection and the body
                        // is already written, so this connect() has no further effect.
                        connection.connect();//开始连接
                        if (Thread.interrupted()) {
                            throw new InterruptedException();
                        }

                        if (!isHttpOk(connection.getResponseCode())) {
                            if (HttpClientUtil.this.listener != null) {
                                handler.obtainMessage(2, connection.getResponseCode()).sendToTarget();
                            }
                            return;
                        }

                        in = new InputStreamReader(connection.getInputStream(), "UTF-8");
                        reader = new BufferedReader(in);

                        String line;
                        StringBuilder response = new StringBuilder();
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        if (HttpClientUtil.this.listener != null) {
                            handler.obtainMessage(0, response.toString()).sendToTarget();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (HttpClientUtil.this.listener != null) {
                            handler.obtainMessage(4).sendToTarget();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (HttpClientUtil.this.listener != null) {
                            handler.obtainMessage(3).sendToTarget();
                        }
                    } finally {
                        closeWriter(writer);
                        closeOutputStream(out);
                        closeInputStreamReader(in);
                        closeReader(reader);
                        disconnect(connection);
                    }
                }
            }.start();
        } else {
            if (listener != null) {
                handler.obtainMessage(1).sendToTarget();
            }
        }

    }

    /**
     * Joins the entries in list order as name=value with & between them, URL-encoding both as
     * UTF-8, where spaces become +. Example: [("q","a b"),("k",null)] gives "q=a+b&k=". An entry
     * with a null or empty name adds its value as is, with no encoding and no '=', and a null
     * value there appends "null".
     */
    public String encodeParams(RequestParams requestParams) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        List<Pair<String, String>> mParams = requestParams.getParams();
        for (Pair<String, String> entry : mParams) {
            // The separator goes before every entry after the first, even an unencoded one, so
            // [("a","1"),("","x")] gives "a=1&x".
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            if (entry.first != null && !(entry.first).isEmpty()) {
                result.append(URLEncoder.encode(entry.first, "UTF-8"));
                result.append("=");
                if (entry.second == null) {
                    result.append(URLEncoder.encode("", "UTF-8"));
                } else {
                    result.append(URLEncoder.encode(entry.second, "UTF-8"));
                }
            } else {
                result.append(entry.second);
            }
        }
        return result.toString();
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, which counts as
     * unavailable; only the device's connectivity is checked, not whether the server can be
     * reached.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo() != null && manager.getActiveNetworkInfo().isAvailable();
    }

    /**
     * The close helpers ignore null and only log an IOException, so the finally blocks can call
     * all of them however far the request got.
     */
    public void closeWriter(BufferedWriter writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void closeOutputStream(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();

            }
        }
    }

    public void disconnect(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    public void closeReader(BufferedReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void closeInputStreamReader(InputStreamReader in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any status other than exactly 200, including other 2xx codes, is treated as failure.
     */
    public static boolean isHttpOk(int code) {
        return code == HttpURLConnection.HTTP_OK;
    }

    /**
     * When a listener is given, exactly one of the first five methods runs per request, followed
     * by onFinish, all on the handler's thread. The error callbacks receive the url, params and
     * listener, which is enough to call get or post again.
     */
    public interface ResponseListener {
        void onSuccess(String responseResult);

        void onNetworkUnavailable(String url, RequestParams params, ResponseListener listener);

        void onFailure(String url, RequestParams params, ResponseListener listener, int code);

        void onError(String url, RequestParams params, ResponseListener listener, String message);

        void onIoError(String url, RequestParams params, ResponseListener listener);

        void onFinish();
    }

}
