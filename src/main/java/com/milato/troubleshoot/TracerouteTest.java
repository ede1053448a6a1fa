/*
 * Builds the traceroute command from the installed executable's absolute path plus fixed options,
 * and hands it to its own PingTest. That runner appends each server address and reports through
 * the same two handler calls.
 */
package com.milato.troubleshoot;

import android.content.Context;

import com.milato.model.StreamerItem;

import java.util.List;

/**
 * Runs the app's own traceroute executable against each streamer's server in turn, the way
 * PingTest runs ping.
 */
public class TracerouteTest {
	private static TracerouteTest sInstance;
	/**
	 * A private runner, so stopping this test never touches the shared PingTest instance or its
	 * process.
	 */
	private final PingTest mRunner = new PingTest();
	private final String mExecutable;

	public interface TracerouteTestHandler extends PingTest.PingTestHandler {
	}

	private TracerouteTest(Context context) {
		// The path is fixed when the single instance is first made, and the file has to be
		// installed before startTest runs it.
		mExecutable = TracerouteInstaller.getExecutable(context).getAbsolutePath();
	}

	public static synchronized TracerouteTest getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new TracerouteTest(context);
		}
		return sInstance;
	}

	public void startTest(List<StreamerItem> streamers, TracerouteTestHandler handler) {
		mRunner.run(streamers, handler, mExecutable, "-n", "-m", "15", "-w", "2", "-q", "1");
	}

	public void stopTest() {
		mRunner.stopTest();
	}
}
