package com.milato;

import static com.milato.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.milato.main.LoginActivity;
import com.milato.main.MainActivity;
import com.milato.main.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Goes the way a user goes: signs in on the login screen and opens the main screen it starts. */
public final class AppDriver {
	private AppDriver() {
	}

	public static Intent signIn(String username, String password) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.sign_in_button).performClick();
		waitFor(() -> login.isFinishing());
		return shadowOf(login).getNextStartedActivity();
	}

	public static ActivityController<MainActivity> openMain() throws Exception {
		Intent next = signIn("demo", "demo123");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		waitFor(() -> true);
		return main;
	}
}
