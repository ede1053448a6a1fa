/*
 * Hosts the settings layout and gives its screens a full-screen progress overlay that they can
 * show or hide from any thread.
 */
package com.milato.main;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

/**
 * The settings screen: the account, general and all-settings screens of layout
 * activity_base_setting. It answers RESULT_OK unless a screen sets the logout code -991988.
 */
public class BaseSettingActivity extends FragmentActivity {
	private View mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else, so closing the screen with Back still answers RESULT_OK; any
		// later setResult call replaces it.
		setResult(RESULT_OK);
		setContentView(R.layout.activity_base_setting);
		mProgressBar = findViewById(R.id.progress_status);
		// The overlay takes every touch while it shows, as on the main screen.
		mProgressBar.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	/** Safe to call from any thread. */
	public void showProgress(final boolean show) {
		runOnUiThread(new Runnable() {
			public void run() {
				// GONE rather than INVISIBLE, so the hidden overlay takes no space and no longer
				// catches the touches meant for the screen below.
				mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}
}
