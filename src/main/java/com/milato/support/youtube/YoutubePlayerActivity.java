/*
 * A screen with no layout that forwards a video id to the YouTube app through a vnd.youtube view
 * intent, or shows a toast, and then closes itself at once.
 */
package com.milato.support.youtube;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.milato.base.Infrastructure;
import com.milato.main.R;

/**
 * Hands the video whose id arrives in the "videoID" extra to the YouTube player, or says that no
 * YouTube player is present.
 */
public class YoutubePlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String videoId = getIntent().getStringExtra("videoID");
		Intent player = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
		player.setPackage(Infrastructure.YOUTUBE_PACKAGE);
		// setPackage limits resolution to that one app, so resolveActivity is null when the app is
		// absent, and startActivity is never reached without a handler; a null id still builds the
		// Uri but is never started.
		if (videoId != null && player.resolveActivity(getPackageManager()) != null) {
			startActivity(player);
		} else {
			Toast.makeText(this, getString(R.string.youtube_player_not_found), Toast.LENGTH_LONG).show();
		}
		finish();
	}
}
