/*
 * Robolectric tests of the login screen against the test server. They cover a full sign-in, field
 * validation, server and connection errors, a passed-in error message, and both cached-session
 * paths. Each test starts with MasterData cleared and with fresh server and dialog state, and uses
 * TestSupport.waitFor to let worker threads post back.
 */
package com.milato.main;

import static com.milato.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.milato.AppDriver;
import com.milato.TestSupport;
import com.milato.base.Infrastructure;
import com.milato.base.MasterData;
import com.milato.service.impl.UserService;
import com.milato.storage.Storage;
import com.milato.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		// MasterData's static fields outlive a test, so they are cleared to keep one test's
		// session from choosing another test's start-up path.
		MasterData.userInfo = null;
		MasterData.allData = null;
		MasterData.fav = null;
	}

	/**
	 * Only clicks sign in; the caller waits for the outcome.
	 */
	private LoginActivity signIn(String username, String password) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.username)).setText(username);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.sign_in_button).performClick();
		return activity;
	}

	private static String dialogMessage() throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void signingInLoadsSessionContentAndFavoritesAndStartsTheMainScreen() throws Exception {
		// Logs in directly through UserService to store a favourite on the server first, so the
		// sign-in under test has one to load.
		String token = UserService.login("demo", "demo123").token;
		com.milato.service.impl.FavoriteService.setFavorite("demo", token, "102", null, "1");

		final LoginActivity activity = signIn("demo", "demo123");
		// Finishing is the last step of the chain, after content and favourites are in.
		waitFor(() -> activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Demo Viewer", MasterData.userInfo.full_name);
		// Three TV entries and favourite 102 show that content and favourites both loaded; the
		// stored token shows that the session was written.
		assertEquals(3, MasterData.allData.getListTV().size());
		assertEquals("102", MasterData.fav.favoriteList.get(0).content_id);
		assertEquals(MasterData.userInfo.token, Storage.readValueFrom(activity, "token"));
	}

	@Test
	public void anEmptyFieldIsRefused() {
		LoginActivity activity = signIn("demo", "");
		// Validation runs on the UI thread before any worker starts, so no wait is needed.
		assertEquals(activity.getString(R.string.error_field_required),
				((EditText) activity.findViewById(R.id.password)).getError().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aWrongPasswordAndAnExpiredAccountShowTheServerMessage() throws Exception {
		signIn("demo", "nope");
		assertEquals("Wrong username or password.", dialogMessage());
		// Cleared so the second dialogMessage waits for the new dialog instead of returning the
		// first one.
		ShadowAlertDialog.reset();
		LoginActivity activity = signIn("expired", "old");
		assertTrue(dialogMessage().contains("expired"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void theErrorMessageExtraIsShown() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
		intent.putExtra(Infrastructure.ARG_ERROR_MESSAGE, StubServer.SESSION_ENDED);
		// With the extra set, onCreate shows the error and never reads the cache.
		Robolectric.buildActivity(LoginActivity.class, intent).setup();
		assertEquals(StubServer.SESSION_ENDED, dialogMessage());
	}

	@Test
	public void theServerOutOfReachShowsTheConnectionFailure() throws Exception {
		// With the server offline, the sign-in has to end in the generic connection message rather
		// than a server message.
		server.setOnline(false);
		try {
			LoginActivity activity = signIn("demo", "demo123");
			assertEquals(activity.getString(R.string.error_connection_fail_content), dialogMessage());
			assertNull(shadowOf(activity).getNextStartedActivity());
		} finally {
			// Brought back online in finally, so a failed assertion cannot leave later tests
			// without a server.
			server.setOnline(true);
		}
	}

	@Test
	public void aStoredSessionGoesStraightOnWithTheCachedContent() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		AppDriver.signIn("demo", "demo123");
		// A real sign-in stores the session and content; the stored content is then edited so that
		// a cache hit can be told apart from a fresh load.
		Storage.write(app, "all_data", Storage.readValueFrom(app, "all_data").replace("Channel One", "Cached One"));
		// Cleared so the screen has to take its content from storage rather than from memory.
		MasterData.allData = null;

		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor(() -> activity.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// "Cached One" shows the content came from storage and was not replaced by a server load.
		assertEquals("Cached One", MasterData.allData.getListTV().get(0).name);
		assertNotNull(MasterData.fav);
	}

	@Test
	public void anExpiredCacheFillsInTheUsernameAndReloadsTheContent() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		AppDriver.signIn("demo", "demo123");
		// A refresh time of 0 is what makes the cache count as expired here, sending the screen
		// down the reload path.
		Storage.writeLong(app, "refresh_time", 0L);
		MasterData.allData = null;

		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Checked right after setup, because onCreate fills in the username before the reload
		// starts.
		assertEquals("demo", ((EditText) activity.findViewById(R.id.username)).getText().toString());
		waitFor(() -> activity.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// "Channel One" is back because the content was reloaded from the server.
		assertEquals("Channel One", MasterData.allData.getListTV().get(0).name);
	}
}
