/*
 * Performs one HTTP GET or POST on a background thread with HttpURLConnection and reports the
 * outcome to a ResponseListener through a Handler, so callbacks run on the thread that constructed
 * the object. The caller sets the timeout and an optional header, then calls get or post. These
 * store url, params and listener in fields that the worker thread and the handler read later, so
 * an instance should carry only one request at a time. Each outcome becomes a message code, the
 * handler passes it to the matching callback, and onFinish follows every code.
 */
package com.talrevex.capitalorder.utils.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import com.project.util.http.RequestParams;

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
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class HttpClientUtil {
	private String url;
	private RequestParams params;
	private Context context;
	private ResponseListener listener;
	/**
	 * Used for both the connect and the read timeout. It stays 0 when setTimeout is not called,
	 * which HttpURLConnection treats as no timeout.
	 */
	private int timeout;
	private String headerName;
	private String headerValue;

	/**
	 * Codes: 0 is success with the body, 1 is no network, 2 is a status other than 200 with the
	 * code as an Integer, 3 is any non-IO exception including an interrupt, and 4 is an
	 * IOException. The default constructor binds it to the Looper of the constructing thread,
	 * which must have one.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: //success
					listener.onSuccess((String) msg.obj);
					break;
				case 1: //no network
					listener.onNoNetwork(url, params, listener);
					break;
				case 2: //http status error
					listener.onHttpError(url, params, listener, (Integer) msg.obj);
					break;
				case 3: //exception
					listener.onException(url, params, listener, (String) msg.obj);
					break;
				case 4: //error
					listener.onError(url, params, listener);
					break;
			}
			// Runs after every code, so success and failure paths both end with onFinish, and even
			// an unknown code would still reach it.
			listener.onFinish();
		}
	};

	/**
	 * コンストラクタ
	 *
	 * @param context このクラスを使用するコンテキスト
	 */
	public HttpClientUtil(Context context) {
		// The context is used only for the connectivity check made before each request, so it must
		// not be null.
		this.context = context;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setHeader(String headerName, String headerValue) {
		this.headerName = headerName;
		this.headerValue = headerValue;
	}

	/**
	 * Get送信を行う
	 *
	 * @param url      URL
	 * @param listener レスポンスリスナー
	 */
	public void get(String url, final ResponseListener listener) {
		this.listener = listener;
		this.url = url;
		// Clearing params keeps GET failure callbacks from reporting a previous POST's parameters
		// when an instance is reused.
		this.params = null;
		// インターネット接続確認
		if (HttpClientUtil.isNetworkAvailable(this.context)) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					URL urlObj;
					String inputLine;

					HttpURLConnection ucon = null;
					InputStreamReader is = null;
					BufferedReader in = null;
					try {
						//URLオブジェクトの生成
						urlObj = new URL(HttpClientUtil.this.url);

						/*
						 * HttpsURLConnectionとHttpURLConnectionで処理を振り分け
						 * HttpsURLConnectionにキャストできるのはHTTPSのURLのみ、
						 * HTTP URLを用いた時にはClassCastExceptionとなってしまう。
						 */
						String prtcl = urlObj.getProtocol();
						// Only the scheme decides the class. Both branches assign the same
						// HttpURLConnection variable, so the code after this is shared.
						if (prtcl.toLowerCase(Locale.ENGLISH).equals("https")) {
							//https
							ucon = (HttpsURLConnection) urlObj.openConnection();
						} else {
							//http
							ucon = (HttpURLConnection) urlObj.openConnection();
						}

						// ヘッダー名が設定されていればヘッダーを付与する
						if (HttpClientUtil.this.headerName != null && !"".equals(HttpClientUtil.this.headerName)) {
							// Must be set before the request is sent; a null header name or an
							// empty one sends no header.
							ucon.setRequestProperty(HttpClientUtil.this.headerName, HttpClientUtil.this.headerValue);
						}
						ucon.setReadTimeout(HttpClientUtil.this.timeout);
						ucon.setConnectTimeout(HttpClientUtil.this.timeout);

						//GETで取得する
						ucon.setRequestMethod("GET");
						//データ送信
						ucon.connect();
						// Thread.interrupted also clears the flag. An interrupted worker lands in
						// the generic catch and is reported as code 3.
						if (Thread.interrupted()) {
							throw new InterruptedException();
						}

						// HTTPレスポンスコードをチェック
						// 正常でないなら作業を取り止める
						if (!HttpClientUtil.isOkStatus(ucon.getResponseCode())) {
							if (HttpClientUtil.this.listener != null) {
								// Any status other than 200, for example 201 or 204, is reported
								// as code 2 with that status, and the body is not read.
								HttpClientUtil.this.handler.obtainMessage(2, Integer.valueOf(ucon.getResponseCode())).sendToTarget();
							}
							return;
						}

						is = new InputStreamReader(ucon.getInputStream(), "UTF-8");
						in = new BufferedReader(is);
						StringBuilder retBuilder = new StringBuilder();

						// readLine drops line terminators, so a body with the lines a and b is
						// delivered as ab.
						while ((inputLine = in.readLine()) != null) {
							retBuilder.append(inputLine);
						}

						if (HttpClientUtil.this.listener != null) {
							// The whole body arrives as one string; a response with no content
							// gives onSuccess an empty string.
							HttpClientUtil.this.handler.obtainMessage(0, retBuilder.toString()).sendToTarget();
						}

					} catch (IOException e) {
						e.printStackTrace();
						if (HttpClientUtil.this.listener != null) {
							// An IOException, such as a timeout, an unknown host or a malformed
							// URL, becomes code 4 and reaches onError. Other exceptions use code
							// 3.
							HttpClientUtil.this.handler.obtainMessage(4).sendToTarget();
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (HttpClientUtil.this.listener != null) {
							HttpClientUtil.this.handler.obtainMessage(3).sendToTarget();
						}
					} finally {
						// 心配ないはずだけど一応全部閉じる
						HttpClientUtil.this.closeInputReader(is);
						// Each close helper accepts null, so cleanup works whichever step failed.
						HttpClientUtil.this.closeReader(in);
						HttpClientUtil.this.disconnect(ucon);
					}


				}

			};
			thread.start();
		} else {
			// ネットワークに接続されていない
			if (this.listener != null) {
				// No thread starts in this case, but the listener still receives onNoNetwork and
				// then onFinish through the handler.
				this.handler.obtainMessage(1).sendToTarget();
			}
		}
	}

	/**
	 * Post送信処理を行う
	 *
	 * @param url      URL
	 * @param params   パラメータ
	 * @param listener レスポンスリスナー
	 */
	public void post(String url, RequestParams params, final ResponseListener listener) {
		this.url = url;
		this.params = params;
		// post stores the same three fields as get, and the worker thread reads them when it runs.
		this.listener = listener;

		//インターネット接続確認
		if (HttpClientUtil.isNetworkAvailable(this.context)) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					String inputLine = "";

					HttpURLConnection con = null;
					OutputStream stream = null;
					BufferedWriter writer = null;
					InputStreamReader inStream = null;
					BufferedReader bufReader = null;
					try {
						//URLオブジェクトの生成
						URL urlObj = new URL(HttpClientUtil.this.url);
						/*
						 * HttpsURLConnectionとHttpURLConnectionで処理を振り分け
						 * HttpsURLConnectionにキャストできるのはHTTPSのURLのみ、
						 * HTTP URLを用いた時にはClassCastExceptionとなってしまう。
						 */
						String prtcl = urlObj.getProtocol();
						if (prtcl.toLowerCase(Locale.ENGLISH).equals("https")) {
							//https
							con = (HttpsURLConnection) urlObj.openConnection();
						} else {
							//http
							con = (HttpURLConnection) urlObj.openConnection();
						}

						// ヘッダー名が設定されていればヘッダーを付与する
						if (HttpClientUtil.this.headerName != null && !"".equals(HttpClientUtil.this.headerName)) {
							con.setRequestProperty(HttpClientUtil.this.headerName, HttpClientUtil.this.headerValue);
						}
						con.setReadTimeout(HttpClientUtil.this.timeout);
						con.setConnectTimeout(HttpClientUtil.this.timeout);
						//POSTで送信
						con.setRequestMethod("POST");
						// setDoOutput allows a request body. getOutputStream then opens the
						// connection, so the later connect() finds it already connected.
						con.setDoOutput(true);
						// パラメータをPOST
						stream = con.getOutputStream();
						writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
						// Null params make encodeParams throw a NullPointerException, which the
						// generic catch reports as code 3.
						writer.write(HttpClientUtil.this.encodeParams(HttpClientUtil.this.params));
						writer.flush();
						//データ送信
						con.connect();
						if (Thread.interrupted()) {
							throw new InterruptedException();
						}

						// HTTPレスポンスコードをチェック
						// 正常でないなら作業を取り止める
						if (!HttpClientUtil.isOkStatus(con.getResponseCode())) {
							if (HttpClientUtil.this.listener != null) {
								HttpClientUtil.this.handler.obtainMessage(2, Integer.valueOf(con.getResponseCode())).sendToTarget();
							}
							return;
						}

						inStream = new InputStreamReader(con.getInputStream(), "UTF-8");
						bufReader = new BufferedReader(inStream);
						StringBuilder retBuilder = new StringBuilder();

						while ((inputLine = bufReader.readLine()) != null) {
							retBuilder.append(inputLine);
						}

						if (HttpClientUtil.this.listener != null) {
							HttpClientUtil.this.handler.obtainMessage(0, retBuilder.toString()).sendToTarget();
						}

					} catch (IOException e) {
						e.printStackTrace();
						if (HttpClientUtil.this.listener != null) {
							HttpClientUtil.this.handler.obtainMessage(4).sendToTarget();
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (HttpClientUtil.this.listener != null) {
							HttpClientUtil.this.handler.obtainMessage(3).sendToTarget();
						}
					} finally {
						// 心配ないはずだけど一応全部閉じる
						HttpClientUtil.this.closeWriter(writer);
						// Closing the writer also closes the stream under it; this separate close
						// covers a failure before the writer was built.
						HttpClientUtil.this.closeStream(stream);
						HttpClientUtil.this.closeInputReader(inStream);
						HttpClientUtil.this.closeReader(bufReader);
						HttpClientUtil.this.disconnect(con);
					}

				}
			};
			thread.start();
		} else {
			// ネットワークに接続されていない
			if (this.listener != null) {
				this.handler.obtainMessage(1).sendToTarget();
			}
		}

	}

	/**
	 * パラメータのエンコード処理 ＆ 連結処理を行う
	 *
	 * @param params パラメータ
	 * @return URLエンコードされたパラメータ
	 * @throws UnsupportedEncodingException
	 */
	public String encodeParams(RequestParams params) throws UnsupportedEncodingException {
		// Joins the pairs with &, URL-encoding each key and value as UTF-8. For example, the pairs
		// (a, 1 2) and (b, null) give a=1+2&b=. A pair whose key is application/json adds its
		// value verbatim, with no key and no encoding, so a JSON body is sent unchanged when it is
		// the only pair.
		StringBuilder builder = new StringBuilder();

		boolean firstItem = true;

		for (Pair<String, String> item : params.getParams()) {
			if (firstItem) {
				firstItem = false;
			} else {
				builder.append("&");
			}
			if ("application/json".equals(item.first)) {
				builder.append(item.second);
				continue;
			}
			builder.append(URLEncoder.encode(item.first, "UTF-8"));
			builder.append("=");

			if (item.second == null) {
				builder.append(URLEncoder.encode("", "UTF-8"));
			} else {
				builder.append(URLEncoder.encode(item.second, "UTF-8"));
			}
		}
		return builder.toString();
	}

	/**
	 * ネットワーク接続確認を行う
	 *
	 * @param context
	 * @return true：接続
	 */
	public static boolean isNetworkAvailable(Context context) {
		//コネクションの取得
		ConnectivityManager manager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which gives false, as does
		// an active network that is not available.
		if (manager.getActiveNetworkInfo() != null
				&& manager.getActiveNetworkInfo().isAvailable()) {
			// アクティブなネットワークが存在 →接続されている
			return true;
		} else {
			// アクティブなネットワークが存在しない→接続されていない
			return false;
		}
	}

	/**
	 * BufferedWriter を閉じる
	 *
	 * @param writer 対象のWriter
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

	/**
	 * OutputStream を閉じる
	 *
	 * @param stream 対象のストリーム
	 */
	public void closeStream(OutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * HttpURLConnection を切断する
	 *
	 * @param ucon 対象のコネクション
	 */
	public void disconnect(HttpURLConnection ucon) {
		if (ucon != null) {
			ucon.disconnect();
		}
	}

	/**
	 * BufferedReader を閉じる
	 *
	 * @param reader 対象のReader
	 */
	public void closeReader(BufferedReader reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * InputStreamReader を閉じる
	 *
	 * @param reader 対象のReader
	 */
	public void closeInputReader(InputStreamReader reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * レスポンスリスナー
	 */
	public interface ResponseListener {

		/**
		 * 成功時に呼び出される
		 *
		 * @param response 送信結果の読み取り内容
		 */
		public void onSuccess(String response);

		/**
		 * ネットワークに接続されていないときに呼び出される
		 *
		 * @param url      リクエストしようとしてるURL
		 * @param params   リクエストしようとしているパラメータ
		 * @param listener このインターフェース
		 */
		public void onNoNetwork(String url, RequestParams params, ResponseListener listener);

		/**
		 * HTTPステータス異常の場合に呼び出される
		 *
		 * @param url        リクエストしようとしているURL
		 * @param params     リクエストしようとしているパラメータ
		 * @param listener   このインターフェース
		 * @param statusCode ステータスコード
		 */
		public void onHttpError(String url, RequestParams params, ResponseListener listener, int statusCode);

		/**
		 * リクエスト処理で Exception が発生した場合に呼び出される
		 *
		 * @param url       リクエストしようとしているURL
		 * @param params    リクエストしようとしているパラメータ
		 * @param listener  このインターフェース
		 * @param exception エクスセプション内容
		 */
		public void onException(String url, RequestParams params, ResponseListener listener, String exception);

		/**
		 * リクエスト処理でエラーが発生した場合に呼び出される
		 *
		 * @param url      リクエストしようとしているURL
		 * @param params   リクエストしようとしているパラメータ
		 * @param listener このインターフェース
		 */
		public void onError(String url, RequestParams params, ResponseListener listener);

		/**
		 * リクエスト処理が完了した場合（成功でもエラーでも）に呼び出される
		 */
		public void onFinish();
	}

	/**
	 * HTTPステータスが成功かどうか
	 *
	 * @param status ステータスコード
	 * @return ステータスが成功かどうか
	 */
	public static boolean isOkStatus(int status) {
		// Only exactly 200 counts as success; other 2xx codes go to onHttpError.
		if (status == HttpURLConnection.HTTP_OK) { // 200
			return true;
		}
		return false;
	}


}
