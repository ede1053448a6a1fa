/*
 * Test helpers built on Robolectric. signIn drives the real login screen and returns the intent it
 * starts. openMain builds MainActivity from that intent and waits out its first fetch. page
 * selects a tab and waits for its fragment view. Every wait goes through TestSupport.waitFor,
 * which runs the main looper.
 */
package com.milato;

import static com.milato.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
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
		// The login screen finishes only after content and favourites have loaded and the main
		// screen has been started.
		waitFor(() -> login.isFinishing());
		// The intent the login screen started, which opens MainActivity.
		return shadowOf(login).getNextStartedActivity();
	}

	public static ActivityController<MainActivity> openMain() throws Exception {
		Intent next = signIn("demo", "demo123");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		// The screen's first message fetch runs 2 s after it opens; waiting for it keeps that timer
		// from firing into a later test.
		final android.widget.ListView news = (android.widget.ListView) main.get().findViewById(R.id.news_list);
		waitFor(() -> news.getAdapter().getCount() == 2);
		return main;
	}

	/** Shows the main screen's tab and gives its page once the fragment has made it. */
	public static View page(MainActivity main, int tab) throws Exception {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(tab);
		// ViewPager builds its pages lazily, so the test waits for both the fragment and its view.
		waitFor(() -> main.listFragment.get(tab) != null && main.listFragment.get(tab).getView() != null);
		return main.listFragment.get(tab).getView();
	}

	public static void click(AdapterView<?> list, int position) {
		// The position doubles as the row id, and no row view is passed.
		list.performItemClick(null, position, position);
	}
}
