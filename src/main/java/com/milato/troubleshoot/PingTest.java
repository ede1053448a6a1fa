/*
 * Runs an external command once per streamer on a single worker thread, appending each server_ip
 * to the arguments and collecting one JSON entry per server. The handler's changeServer and
 * getResult calls run on that worker, not on the UI thread. stopTest sets a flag that is checked
 * between servers and kills the running process, and a stopped run never delivers a result.
 * getInstance hands out one shared instance, while TracerouteTest keeps its own.
 */
package com.milato.troubleshoot;

import com.milato.model.StreamerItem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pings each streamer's server in turn on a worker thread, telling the handler which server
 * (counted from 1) it has reached, then hands over one result entry per server.
 */
public class PingTest {
	private static PingTest sInstance;
	/**
	 * Volatile because stopTest writes these from another thread while the worker reads them.
	 */
	private volatile boolean mStopped;
	private volatile Process mProcess;

	public interface PingTestHandler {
		void getResult(JSONArray result);

		void changeServer(int serverId);
	}

	public static synchronized PingTest getInstance() {
		if (sInstance == null) {
			sInstance = new PingTest();
		}
		return sInstance;
	}

	public void startTest(List<StreamerItem> streamers, PingTestHandler handler) {
		// -c 3 sends three packets; the address is appended last, so the command becomes ping -c 3
		// -W 2 followed by the ip.
		run(streamers, handler, "ping", "-c", "3", "-W", "2");
	}

	/** Runs the command with each server's address appended, one server after the other. */
	void run(final List<StreamerItem> streamers, final PingTestHandler handler, final String... command) {
		mStopped = false;
		new Thread(new Runnable() {
			public void run() {
				JSONArray result = new JSONArray();
				for (int i = 0; i < streamers.size() && !mStopped; i++) {
					handler.changeServer(i + 1);
					String ip = streamers.get(i).server_ip;
					// One extra slot holds the address: for ping the five arguments become six,
					// with the ip at index 5.
					String[] full = Arrays.copyOf(command, command.length + 1);
					full[command.length] = ip;
					result.put(runCommand(ip, full));
				}
				// A stopped run ends without a callback, and the partial result is dropped.
				if (!mStopped) {
					handler.getResult(result);
				}
			}
		}).start();
	}

	public void stopTest() {
		mStopped = true;
		// Read once into a local, because the finally block in runCommand may clear the field
		// meanwhile.
		Process process = mProcess;
		if (process != null) {
			process.destroy();
		}
	}

	/** Runs the command and gives {server_ip, exit_code, result} with its whole output. */
	JSONObject runCommand(String ip, String... command) {
		JSONObject entry = new JSONObject();
		try {
			entry.put("server_ip", ip);
			// Standard error is merged into the output, so a single stream is drained and error
			// text also ends up in result.
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			mProcess = process;
			InputStream in = process.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// The output is drained before waitFor, so a full output pipe cannot stall the
			// process; read returns -1 at the end.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			entry.put("exit_code", process.waitFor());
			entry.put("result", out.toString("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				entry.put("result", String.valueOf(e.getMessage()));
			} catch (Exception ignored) {
			}
		} finally {
			// Cleared in every case, so stopTest never destroys a process that has already ended.
			mProcess = null;
		}
		return entry;
	}
}
