package com.milato.main;

import static com.milato.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.milato.TestSupport;
import com.milato.base.Infrastructure;
import com.milato.base.MasterData;
import com.milato.model.UserInfo;
import com.milato.service.impl.ContentService;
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
		MasterData.userInfo = null;
		MasterData.allData = null;
		MasterData.fav = null;
	}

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
		String token = UserService.login("demo", "demo123").token;
		com.milato.service.impl.FavoriteService.setFavorite("demo", token, "102", null, "1");

		final LoginActivity activity = signIn("demo", "demo123");
		waitFor(() -> activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Demo Viewer", MasterData.userInfo.full_name);
		assertEquals(3, MasterData.allData.getListTV().size());
		assertEquals("102", MasterData.fav.favoriteList.get(0).content_id);
		assertEquals(MasterData.userInfo.token, Storage.readValueFrom(activity, "token"));
	}

	@Test
	public void anEmptyFieldIsRefused() {
		LoginActivity activity = signIn("demo", "");
		assertEquals(activity.getString(R.string.error_field_required),
				((EditText) activity.findViewById(R.id.password)).getError().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aWrongPasswordAndAnExpiredAccountShowTheServerMessage() throws Exception {
		signIn("demo", "nope");
		assertEquals("Wrong username or password.", dialogMessage());
		ShadowAlertDialog.reset();
		LoginActivity activity = signIn("expired", "old");
		assertTrue(dialogMessage().contains("expired"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void theErrorMessageExtraIsShown() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
		intent.putExtra(Infrastructure.ARG_ERROR_MESSAGE, StubServer.SESSION_ENDED);
		Robolectric.buildActivity(LoginActivity.class, intent).setup();
		assertEquals(StubServer.SESSION_ENDED, dialogMessage());
	}

	@Test
	public void aStoredSessionGoesStraightOn() throws Exception {
		UserInfo info = UserService.login("demo", "demo123");
		String content = ContentService.getContent(RuntimeEnvironment.getApplication(), "demo", info.token).rawContent;
		Storage.write(RuntimeEnvironment.getApplication(), "demo", info.token, info.full_name, info.expire_date,
				info.expire_date_text, content);

		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor(() -> activity.isFinishing());
		assertNotNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(3, MasterData.allData.getListVOD().size());
		assertNotNull(MasterData.fav);
	}
}
