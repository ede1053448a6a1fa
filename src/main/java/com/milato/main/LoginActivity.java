/*
 * Chooses one of three start-up paths from the cached session state, and every path ends in
 * loadFavoritesAndStart. A valid cache with content already in memory only refetches favourites. A
 * valid cache without content, or an expired one, reloads content with the stored token. Otherwise
 * the user signs in, the session is stored and content is loaded. Blocking calls run off the UI
 * thread, and errors come back through showError, which posts to the UI thread.
 */
package com.milato.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.milato.base.Infrastructure;
import com.milato.base.MasterData;
import com.milato.exception.ServiceException;
import com.milato.model.UserInfo;
import com.milato.service.impl.FavoriteService;
import com.milato.service.impl.UserService;
import com.milato.service.logistic.Logistic;
import com.milato.service.logistic.LogisticHandler;
import com.milato.storage.Storage;

import org.apache.http.conn.HttpHostConnectException;

/**
 * The way in: goes straight on with a cached session, reloads the content of a stale one, and
 * otherwise signs in with username and password.
 */
public class LoginActivity extends Activity {
	private EditText mUsernameView;
	private EditText mPasswordView;
	private View mLoginFormView;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, so it already points at this screen when the storage read and the loads below
		// begin.
		Infrastructure.currentContext = this;
		setContentView(R.layout.activity_login);

		mUsernameView = (EditText) findViewById(R.id.username);
		mPasswordView = (EditText) findViewById(R.id.password);
		mLoginFormView = findViewById(R.id.login_form);
		mLoginStatusView = findViewById(R.id.login_status);
		mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);
		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				attemptLogin();
			}
		});

		String errorMessage = getIntent().getStringExtra(Infrastructure.ARG_ERROR_MESSAGE);
		// A passed-in error is shown and the cache is never read, so the user has to sign in again
		// by hand.
		if (errorMessage != null) {
			showError(errorMessage);
			return;
		}

		// Any other state leaves the empty form up; an expired cache reuses the stored token
		// instead of asking for the password.
		int state = Storage.readToGlobal(this);
		if (state == Infrastructure.CACHE_STATE_VALID && MasterData.allData != null) {
			loadFavoritesAndStart();
		} else if (state == Infrastructure.CACHE_STATE_VALID || state == Infrastructure.CACHE_STATE_EXPIRED) {
			mUsernameView.setText(MasterData.userInfo.username);
			loadContent();
		}
	}

	private void attemptLogin() {
		mUsernameView.setError(null);
		mPasswordView.setError(null);
		final String username = mUsernameView.getText().toString();
		final String password = mPasswordView.getText().toString();

		// The username is checked last, so it wins: with both fields empty only the username gets
		// the error and the focus; with a username but no password, the password field does.
		EditText emptyField = TextUtils.isEmpty(password) ? mPasswordView : null;
		emptyField = TextUtils.isEmpty(username) ? mUsernameView : emptyField;
		if (emptyField != null) {
			emptyField.setError(getString(R.string.error_field_required));
			emptyField.requestFocus();
			return;
		}

		showProgress(true);
		// The login call blocks on the network, so it runs on a worker and comes back to the UI
		// thread before touching views or MasterData.
		new Thread(new Runnable() {
			public void run() {
				try {
					final UserInfo info = UserService.login(username, password);
					runOnUiThread(new Runnable() {
						public void run() {
							// A null result means the credentials were refused with no server
							// message.
							if (info == null) {
								showError(getString(R.string.error_incorrect_password));
								return;
							}
							MasterData.userInfo = info;
							// Stored before content loads, so the session survives even if the
							// content load then fails.
							Storage.write(LoginActivity.this, info.username, info.token, info.full_name,
									info.expire_date, info.expire_date_text, null);
							loadContent();
						}
					});
				} catch (ServiceException e) {
					showError(e.message);
				} catch (HttpHostConnectException e) {
					showError(getString(R.string.error_connection_fail_content));
				}
			}
		}).start();
	}

	private void loadContent() {
		showProgress(true);
		new Logistic().getContent(this, MasterData.userInfo.username, MasterData.userInfo.token, new LogisticHandler() {
			public void loadSuccess() {
				loadFavoritesAndStart();
			}

			// A ServiceException carries the server's own text; any other failure is shown as a
			// connection failure.
			public void loadFail(Exception e) {
				showError(e instanceof ServiceException ? ((ServiceException) e).message
						: getString(R.string.error_connection_fail_content));
			}

			public void loadFinal() {
				// After a successful load allData is set, so the spinner stays up while favourites
				// load and the next screen starts.
				if (MasterData.allData == null) {
					showProgress(false);
				}
			}
		});
	}

	/** Loads the favourites into MasterData.fav, then starts the main screen. */
	private void loadFavoritesAndStart() {
		showProgress(true);
		new Thread(new Runnable() {
			public void run() {
				try {
					// A failed fetch is only logged; MasterData.fav keeps what it held, and the
					// main screen starts anyway.
					MasterData.fav = FavoriteService.getFavorites(MasterData.userInfo.username, MasterData.userInfo.token);
				} catch (Exception e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						startActivity(new Intent(LoginActivity.this, MainActivity.class));
						// Finished so that Back from the main screen does not return here.
						finish();
					}
				});
			}
		}).start();
	}

	/** Safe to call from any thread: shows the form again with the message. */
	private void showError(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Brings the form back before the dialog, so the user can retry at once.
				showProgress(false);
				new AlertDialog.Builder(new ContextThemeWrapper(LoginActivity.this, android.R.style.Theme_Holo))
						.setTitle(getString(R.string.service_error_title))
						.setMessage(message)
						.setIcon(R.drawable.alert_triangle)
						.setPositiveButton(getString(R.string.common_ok), null)
						.show();
			}
		});
	}

	private void showProgress(boolean show) {
		// The same status text shows whether the screen is signing in or only reloading content.
		mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
		mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
		mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
	}
}
