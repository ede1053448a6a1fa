package com.milato.troubleshoot;

import android.content.Context;

import com.milato.model.StreamerItem;

import java.util.List;

import org.json.JSONArray;

/**
 * Runs the app's own traceroute executable against each streamer's server in turn, as PingTest
 * does with ping.
 */
public class TracerouteTest {
	private static TracerouteTest sInstance;
	private final PingTest mRunner = new PingTest();
	private final String mExecutable;
	private volatile boolean mStopped;

	public interface TracerouteTestHandler {
		void getResult(JSONArray result);

		void changeServer(int serverId);
	}

	private TracerouteTest(Context context) {
		mExecutable = TracerouteInstaller.getExecutable(context).getAbsolutePath();
	}

	public static synchronized TracerouteTest getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new TracerouteTest(context);
		}
		return sInstance;
	}

	public void startTest(final List<StreamerItem> streamers, final TracerouteTestHandler handler) {
		mStopped = false;
		new Thread(new Runnable() {
			public void run() {
				JSONArray result = new JSONArray();
				for (int i = 0; i < streamers.size() && !mStopped; i++) {
					handler.changeServer(i + 1);
					String ip = streamers.get(i).server_ip;
					result.put(mRunner.runCommand(ip, mExecutable, "-n", "-m", "15", "-w", "2", "-q", "1", ip));
				}
				if (!mStopped) {
					handler.getResult(result);
				}
			}
		}).start();
	}

	public void stopTest() {
		mStopped = true;
		mRunner.stopTest();
	}
}
