/*
 * Shared test plumbing. server() brings up the test server with fresh state and clears dialog
 * state left over from earlier tests. waitFor advances the Robolectric main looper until a
 * condition holds or 20 seconds pass.
 */
package com.milato;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.milato.stub.StubServer;

import java.io.IOException;
import java.util.concurrent.Callable;

/** Starts the stand-in server before the app's classes read their settings, and waits on work. */
public final class TestSupport {
	private TestSupport() {
	}

	public static StubServer server() throws IOException {
		StubServer server = StubServer.start();
		// Reset on every call, so each test starts from the same server state.
		server.reset();
		// A flag left set by an earlier test would make AlertUtils drop every later dialog.
		com.milato.base.Infrastructure.isDialogShowing = false;
		org.robolectric.shadows.ShadowAlertDialog.reset();
		return server;
	}

	/** The latest alert dialog, once one shows. */
	public static android.app.AlertDialog latestDialog() throws Exception {
		waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
		return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Runs the main looper until the condition holds; the app's workers post back to it. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// The looper's clock moves with the wait, so delayed posts and timers come due.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The sleep lets worker threads run before the looper is idled again.
			Thread.sleep(20);
		}
	}
}
