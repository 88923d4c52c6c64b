/*
 * Test screen that only loads a layout and logs on destroy. It also holds a connection-status
 * listener that, once a STOMP connection opens, sleeps three seconds on a new thread and then
 * disconnects the client held by stompClient.
 */
package com.talrevex.chipquarterback.activity;

import android.os.Bundle;
import android.util.Log;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.utils.base.BaseActivity;
import com.talrevex.chipquarterback.utils.base.BaseStompClient;

import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompClient;

public class ActivitySocketTest extends BaseActivity {

	private String tag = "KF_S0cket";
	private BaseStompClient stompClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_socket_test);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.d(tag, "onDestroy: ....");
	}

	private BaseStompClient.ConnectStatusListener connectStatusListener = new BaseStompClient.ConnectStatusListener(){
		@Override
		public void onOpened(StompClient client) {
			// waits three seconds before calling the client
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {

						Thread.sleep(3000);
						// Runs on the spawned thread, so onOpened returns at once; any exception
						// from the sleep or the disconnect is caught and dropped.
						stompClient.getClient().disconnect();
					} catch (Exception e) {
						// ignored
					}
				}
			}).start();
		}

		@Override
		public void onClosed() {
		}
	};
}
