/*
 * Each connectToUrl call starts its own thread, makes one HTTP request and posts the outcome to a
 * handler on the main looper. getInstance hands out one shared instance and ignores its context.
 */
package com.milato.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Probes an address off the UI thread and calls exactly one of the handler's methods back on the
 * UI thread: onSuccess when the host answered at all, onFail when it could not be reached.
 */
public class ConnectionDetector {
	/**
	 * Ten seconds each for connecting and for reading the response.
	 */
	private static final int TIMEOUT = 10000;
	private static ConnectionDetector sInstance;
	/**
	 * Bound to the main looper, so the callbacks run on the UI thread whichever thread made the
	 * call.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public interface ConnectionHandler {
		void onSuccess();

		void onFail();
	}

	public static synchronized ConnectionDetector getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ConnectionDetector();
		}
		return sInstance;
	}

	public void connectToUrl(final String url, final ConnectionHandler handler) {
		new Thread(new Runnable() {
			public void run() {
				boolean connected = false;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(TIMEOUT);
					connection.setReadTimeout(TIMEOUT);
					// Any status code, even 404 or 500, counts as reached; only an exception, such
					// as a timeout or an unknown host, means failure.
					connection.getResponseCode();
					connection.disconnect();
					connected = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Copied into a final local so the posted Runnable can read it.
				final boolean success = connected;
				mHandler.post(new Runnable() {
					public void run() {
						if (success) {
							handler.onSuccess();
						} else {
							handler.onFail();
						}
					}
				});
			}
		}).start();
	}
}
