/*
 * Plays live TV channel streams full-screen and lets the viewer switch channels from a grid
 * overlay, with the D-pad or menu key, or by typing a channel number. The channel list comes from
 * MasterData.allData and the starting channel from intent extras. A switch from either the grid or
 * typed digits goes through showChannelInfo and then runVideoManager, which restarts at the first
 * stream URL; playVideo's error listener moves on to the next URL before falling back to a
 * can't-play dialog. Once a stream is prepared, a Timer arms StopTask, which asks whether to keep
 * watching and counts down to back() unless the viewer confirms. Background threads only sleep and
 * post their UI changes through runOnUiThread.
 */
package com.milato.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milato.base.Infrastructure;
import com.milato.base.MasterData;
import com.milato.media.VideoView;
import com.milato.model.ContentBase;
import com.milato.utils.AlertUtils;
import com.milato.utils.ConnectionDetector;
import com.milato.utils.DateUtils;
import com.milato.utils.StreamUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.handlerexploit.prime.widgets.RemoteImageView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public class MediaPlayerLiveActivity extends Activity {
	/**
	 * Log tag used for the player's prepare, error and completion events.
	 */
	private static final String TAG_FROZEN = "Frozen Bug";
	private VideoView videoView;
	private List<ContentBase> lstData = new ArrayList<ContentBase>();
	/**
	 * Id of the playing channel, compared with lstData ids to highlight and scroll the grid;
	 * onCreate replaces it from the media_id extra.
	 */
	private String selectedMediaId = "-1";
	/**
	 * Candidate stream URLs for the current channel, tried in order by playVideo's error listener,
	 * with connectCount as the position.
	 */
	private List<String> mediaUrls = null;
	/**
	 * Loop flag for checkNavigationThread; back() clears it.
	 */
	private boolean enableThread = false;
	/**
	 * Cleared by back(); showAlertDialog checks it so that no error dialog opens after the
	 * activity has started finishing.
	 */
	private boolean active = true;
	private GridView lstView;
	private String whatType;
	private LinearLayout btnGoBack;
	/**
	 * Digits typed so far on the remote; onKeyDown appends to it and RemoteThread consumes it and
	 * resets it to "".
	 */
	private String remoteChannelIndex = "";
	private TextView remoteChannel;
	/**
	 * Set by the volume keys; when the navigation bar then reappears, the listener re-hides it
	 * after two seconds instead of opening the channel overlay; both branches of the listener
	 * reset it to false.
	 */
	private boolean remoteControllerSupported = false;
	/**
	 * Alias of remoteListPanel, assigned at the end of onCreate; the listeners that read it depend
	 * on that assignment having happened.
	 */
	private View overlay;
	private LinearLayout remoteListPanel;
	private TextView channelInfoIndex;
	private TextView channelInfoName;
	private TextView channelInfoDescription;
	private RemoteImageView channelInfoThumbnail;
	private LinearLayout channelInfoSection;
	/**
	 * Pending thread that hides the channel info; each showChannelInfo call interrupts and
	 * replaces it.
	 */
	private Thread channelInfoThread = null;
	private LinearLayout llThumbnailContainer;
	private RelativeLayout rlThumbnailContainer;
	private FrameLayout layoutContainer;

	private String currentPath;
	private static final String TAG = "MediaPlayerActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Infrastructure.currentContext = this;
		// Hides the navigation bar so the video fills the screen; a touch brings it back, and the
		// visibility listener below uses that to open the channel overlay.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_mediaplayer);

		llThumbnailContainer = (LinearLayout) findViewById(R.id.linearlayout_thumbnail_container);
		rlThumbnailContainer = (RelativeLayout) findViewById(R.id.relativelayout_thumbnail_container);
		layoutContainer = (FrameLayout) findViewById(R.id.video_container);
		
		// Records the screen size in shared Infrastructure fields only when they are unset, so
		// values set earlier are kept; when getRealSize returns (0,0) they stay 0.
		Point point = getRealSize();
		if (Infrastructure.FULLSCREEN_W <= 0) {
			Infrastructure.FULLSCREEN_W = point.x;
		}
		if (Infrastructure.FULLSCREEN_H <= 0) {
			Infrastructure.FULLSCREEN_H = point.y;
		}
		// Focus goes to the grid so that D-pad keys move through the channels.
		lstView = (GridView) findViewById(R.id.item_list_instant_container);
		lstView.setFocusable(true);
		lstView.requestFocus();
		lstView.requestFocusFromTouch();

		// The launching intent must carry extras; a null bundle would throw at the next line.
		Bundle bundle = getIntent().getExtras();
		this.whatType = bundle.getString("content_type");

		// With no master data loaded the grid is empty, and typed channel numbers find nothing.
		if (MasterData.allData != null) {
			this.lstData = MasterData.allData.getListTV();
		} else {
			this.lstData = new ArrayList<ContentBase>();
		}

		this.selectedMediaId = bundle.getString("media_id");
		// This list must be non-empty, because runVideoManager reads index 0.
		this.mediaUrls = bundle.getStringArrayList("media_url");
		String channelIndex = bundle.getString("media_index");
		String channelName = bundle.getString("media_name");
		String channelDescription = bundle.getString("media_description");
		String channelThumbnail = bundle.getString("media_thumbnail");
		// init channel info UI
		channelInfoIndex = (TextView) findViewById(R.id.channel_info_index);
		channelInfoName = (TextView) findViewById(R.id.channel_info_name);
		channelInfoDescription = (TextView) findViewById(R.id.channel_info_description);
		channelInfoThumbnail = (RemoteImageView) findViewById(R.id.channel_info_thumbnail);
		channelInfoSection = (LinearLayout) findViewById(R.id.channel_info_section);
		// display the channel info when activity start
		this.showChannelInfo(channelIndex, channelName, channelDescription,
				channelThumbnail);

		// itemAdapter is created at field initialisation, so it already exists here.
		lstView.setAdapter(itemAdapter);
		this.scrollToSelectedItem();
		lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Mirrors RemoteThread's switch: it updates the selected id and the shared
				// latestLiveTVId, takes the channel's URLs, refreshes the grid and info panel,
				// then restarts playback.
				remoteListPanel.setVisibility(View.GONE);
				MediaPlayerLiveActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				selectedMediaId = lstData.get(position).id;
				Infrastructure.latestLiveTVId = selectedMediaId;
				mediaUrls = lstData.get(position).content_url;
				String channelName = lstData.get(position).name;
				String channelIndex = lstData.get(position).index;
				String channelDescription = lstData.get(position).description;
				String channelThumbnail = lstData.get(position).logo_image_url;

				String.format(
						getResources().getString(R.string.player_channel_loading),
						channelName.toUpperCase());

				// Redrawing lets getView move the grid selection to the newly selected id.
				itemAdapter.notifyDataSetChanged();

				showChannelInfo(channelIndex, channelName, channelDescription,
						channelThumbnail);

				runVideoManager(mediaUrls);
			}

		});
		
		// Find new videoView
		videoView = (VideoView) findViewById(R.id.google_video_view);
		// videoView must be found before this first call; otherwise runVideoManager skips
		// stopPlayback and playVideo fails on a null view.
		runVideoManager(mediaUrls);

		remoteListPanel = (LinearLayout) findViewById(R.id.righ_panel);

		/*
		 * Check thread
		 */
		this.enableThread = true;
		// The thread object is a field, so it can be started only once; a second start would throw
		// IllegalThreadStateException.
		this.checkNavigationThread.start();
		btnGoBack = (LinearLayout) findViewById(R.id.btn_goback);
		btnGoBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();

			}
		});
		remoteChannel = (TextView) findViewById(R.id.remote_channel_index);
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
				new View.OnSystemUiVisibilityChangeListener() {

					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						// The hide case matches only when the visibility value is exactly
						// SYSTEM_UI_FLAG_HIDE_NAVIGATION; any other value, for example 0, is
						// treated as the bar being shown.
						switch (visibility) {
						case View.SYSTEM_UI_FLAG_HIDE_NAVIGATION:
							overlay.setVisibility(View.GONE);
							Log.d(MediaPlayerLiveActivity.TAG,
									"onSystemUiVisibilityChange: FLAG_HIDE_NAVIGATION");
							// FULLSCREEN_H only grows; for example, a stored 720 becomes 1080 if
							// the container now measures 1080, while a stored 1080 is kept.
							if (Infrastructure.FULLSCREEN_H <= 0
									|| Infrastructure.FULLSCREEN_H < layoutContainer.getMeasuredHeight()){
								Infrastructure.FULLSCREEN_H = layoutContainer.getMeasuredHeight();
							}
							remoteControllerSupported = false;
							break;
						default:
							Log.d(MediaPlayerLiveActivity.TAG,
									"onSystemUiVisibilityChange: FLAG_SHOW_NAVIGATION");
							// The bar appeared from a touch, so the channel overlay opens with
							// focus on the current channel.
							if (MediaPlayerLiveActivity.this.remoteControllerSupported == false) {
								overlay.setVisibility(View.VISIBLE);
								lstView.requestFocus();
								lstView.requestFocusFromTouch();
								MediaPlayerLiveActivity.this
										.scrollToSelectedItem();
							}else{
								// The bar appeared from a volume key, so it is hidden again after
								// two seconds without opening the overlay.
								new Thread(new Runnable(){

									@Override
									public void run() {
										try {
											Thread.sleep(2000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										MediaPlayerLiveActivity.this.runOnUiThread(new Runnable(){

											@Override
											public void run() {
											getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
											}
											
										});
										
									}
									
								}).start();
								remoteControllerSupported = false;
							}
							break;
						}

					}
				});
		overlay = remoteListPanel;

		/** Dialog for stop stream feature*/
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, android.R.style.Theme_Holo));
		builder.setTitle(getString(R.string.dialog_stop_stream_title));
		builder.setMessage(getString(R.string.dialog_stop_stream_body));
		// "Yes" keeps watching: the countdown is cancelled and the next StopTask is scheduled
		// after TIME_TO_SHOW_STOP_DIALOG; if timerStopStreaming is null, the button only dismisses
		// the dialog.
		builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialogStopStream.dismiss();
				if(timerStopStreaming!=null){
					try{
					timerStopStreaming.cancel();
					timerShowStopDialog.schedule(new StopTask(), Infrastructure.TIME_TO_SHOW_STOP_DIALOG);
					overlay.setVisibility(View.GONE);
					MediaPlayerLiveActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
					MediaPlayerLiveActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
				
			}
			
		});
		// "No" leaves the player through back().
		builder.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					back();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			
		});
		// The dialog cannot be dismissed without a choice, so the countdown keeps running until a
		// button is pressed or it reaches zero.
		builder.setCancelable(false);
		alertDialogStopStream = builder.create();
	}

	/**
	 * Show the channel info overlay and hide it again after a few seconds
	 */
	private void showChannelInfo(String channelIndex, String channelName,
			String channelDescription, String channelThumbnail) {
		// Stop the current thread if has any
		try {
			// Interrupting the old thread makes its sleep throw before it posts the hide, so the
			// new seven-second period starts over; switching channels 5 s after the last switch
			// keeps the panel up for another 7 s.
			if (channelInfoThread != null && channelInfoThread.isAlive()) {
				channelInfoThread.interrupt();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.channelInfoIndex.setText(channelIndex);
		this.channelInfoName.setText(channelName);
		// A null or empty description hides the line rather than showing a blank one.
		if (StringUtils.isNotEmpty(channelDescription)) {
			this.channelInfoDescription.setText(channelDescription);
			this.channelInfoDescription.setVisibility(View.VISIBLE);
		} else {
			this.channelInfoDescription.setVisibility(View.GONE);
		}
		// Clears the previous channel's logo so it is not shown while the new URL loads.
		this.channelInfoThumbnail.setBackgroundResource(0);
		this.channelInfoThumbnail.setBackgroundColor(0);
		this.channelInfoThumbnail.setImageResource(android.R.color.transparent);
		// A zero width collapses the thumbnail column; MATCH_PARENT restores it.
		LinearLayout.LayoutParams rParamsHide = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams rParamsShow = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		if (StringUtils.isNotEmpty(channelThumbnail)) {
			this.rlThumbnailContainer.setLayoutParams(rParamsShow);
			this.llThumbnailContainer.setVisibility(View.VISIBLE);
			this.channelInfoThumbnail.setImageURL(channelThumbnail);
		} else {
			this.rlThumbnailContainer.setLayoutParams(rParamsHide);
			this.llThumbnailContainer.setVisibility(View.GONE);
		}
		this.channelInfoSection.setVisibility(View.VISIBLE);
		/** hide after few secs */
		channelInfoThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(7000);
					MediaPlayerLiveActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							MediaPlayerLiveActivity.this.channelInfoSection
									.setVisibility(View.GONE);
						}

					});

				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}

		});
		channelInfoThread.start();

	}

	/**
	 * Selects the first grid row whose id matches; with no match the selection is left unchanged.
	 * selectedMediaId must be non-null, since equals is called on it.
	 */
	private void scrollToSelectedItem() {
		for (int i = 0; i < lstData.size(); i++) {
			if (this.selectedMediaId.equals(lstData.get(i).id)) {
				lstView.setSelection(i);
				break;
			}
		}
	}

	@SuppressLint("NewApi")
	private Point getRealSize() {
		Display display = this.getWindowManager().getDefaultDisplay();
		Point real = new Point(0, 0);
		// JELLY_BEAN and later use Display.getSize; HONEYCOMB_MR2 up to that point calls
		// getRawWidth and getRawHeight by reflection. Older versions, or a reflection failure,
		// return (0,0).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			display.getSize(real);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			try {
				Method getRawWidth = Display.class.getMethod("getRawWidth");
				Method getRawHeight = Display.class.getMethod("getRawHeight");
				int realWidth = (Integer) getRawWidth.invoke(display);
				int realHeight = (Integer) getRawHeight.invoke(display);
				real.set(realWidth, realHeight);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return real;
	}

	private void playVideo(String path) {
		try {
			// The resolved URL is kept in currentPath, and replayVideo passes it back through this
			// method.
			String url = StreamUtils.getStreamPath(path);
			currentPath = url;
			StringUtils.equals(this.whatType, "VOD");
			this.videoView.setVideoPath(url);

			// when prepare ready, start play
			this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							Log.d(TAG_FROZEN, "On Prepare MediaPlayer called");
							videoView.start();
							mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

								@Override
								public void onBufferingUpdate(
										MediaPlayer mediaPlayer, int percent) {
									Log.d("On Buffering Update Listener",
											"is buffering!");
								}
							});
							// A cancelled Timer cannot schedule again, so any earlier one is
							// cancelled and a new Timer arms the stop dialog for this stream.
							if (timerShowStopDialog != null) {
								try {
									timerShowStopDialog.cancel();
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							timerShowStopDialog = new Timer();
							timerShowStopDialog.schedule(new StopTask(), Infrastructure.TIME_TO_SHOW_STOP_DIALOG);
						}
					});
			this.videoView
					.setOnErrorListener(new MediaPlayer.OnErrorListener() {

						@Override
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							Log.d(TAG_FROZEN, "Error with info- What: " + what
									+ " & extra: " + extra);
							// Failover through the URLs: with three URLs, a failure at index 0
							// plays index 1, a failure there plays index 2, and a failure at index
							// 2 fails the 2 < 2 test and shows the dialog.
							if (connectCount < (mediaUrls.size() - 1)) {
								videoView.stopPlayback();
								playVideo(mediaUrls.get(++connectCount));
							} else {
								showAlertDialog();
							}
							return true;
						}
					});
			this.videoView
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							Log.d(TAG_FROZEN,
									"On Completion Mediaplayer called");
							// The end of the stream closes the player.
							back();
						}
					});
		} catch (Exception ex) {
			// An exception while resolving the path or setting it on the view goes straight to the
			// dialog without trying the other URLs.
			System.out.println("Video Play Error :" + ex.toString());
			showAlertDialog();
		}
	}

	public void replayVideo() {
		this.playVideo(currentPath);
	}

	private int connectCount = 0;

	/**
	 * Resets the failover position and stops the current stream before playing the first URL; an
	 * empty list would throw IndexOutOfBoundsException.
	 */
	private void runVideoManager(List<String> urls) {
		this.connectCount = 0;
		if (this.videoView != null) {
			this.videoView.stopPlayback();
		}
		this.playVideo(urls.get(connectCount));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	private BaseAdapter itemAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Recycles the row view when one is offered; otherwise it inflates a new one.
			LinearLayout tv;
			if (view != null) {
				tv = (LinearLayout) view;
			} else {
				tv = (LinearLayout) getLayoutInflater().inflate(R.layout.list_item_instant_v2, parent, false);
			}
			// The row of the playing channel becomes the grid selection; every other row gets a
			// fully transparent background.
			if (StringUtils.equals(lstData.get(position).id, selectedMediaId)) {
				lstView.setSelection(position);
			} else {
				tv.setBackgroundColor(0x00FFFFFF);
			}
			TextView tvID = (TextView) tv.findViewById(R.id.item_id);
			tvID.setText(lstData.get(position).index);
			TextView tvName = (TextView) tv.findViewById(R.id.item_name);
			tvName.setText(lstData.get(position).name);

			return tv;
		}

		@Override
		public long getItemId(int position) {
			// Row ids are simply positions in lstData.
			return position;
		}

		@Override
		public Object getItem(int position) {
			return lstData.get(position);
		}

		@Override
		public int getCount() {
			return lstData.size();
		}
	};

	/**
	 * Public click handler that hides the navigation bar again.
	 */
	public void onClick(View view) {
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	private Thread checkNavigationThread = new Thread(new Runnable() {
		@Override
		public void run() {
			// enableThread is checked only between 15-second sleeps, so the loop can run for up to
			// 15 s after back() clears the flag.
			while (enableThread) {
				try {
					MediaPlayerLiveActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
						}
					});
					Thread.sleep(15000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	});

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "Keycode: " + keyCode);
		boolean result = true;
		// The D-pad up, down, left and right keys and MENU toggle the overlay and are consumed
		// rather than passed to super.
		if (keyCode == KeyEvent.KEYCODE_MENU || (KeyEvent.KEYCODE_DPAD_UP <= keyCode && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT)) {
			// The same keys both open and close the overlay; in VOD mode the overlay opens without
			// moving focus to the channel grid.
			if (this.overlay.getVisibility() == View.VISIBLE) {
				this.overlay.setVisibility(View.GONE);
			} else {
				this.overlay.setVisibility(View.VISIBLE);
				if(!StringUtils.equals(this.whatType, "VOD")){
					this.lstView.requestFocus();
					this.lstView.requestFocusFromTouch();
					this.scrollToSelectedItem();
				}
			}
		} else {
			if (KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9) {
				this.remoteChannel.setVisibility(View.VISIBLE);
				// keyCode - KEYCODE_0 is the digit. Pressing 1 then 2 builds "12".
				this.remoteChannelIndex += (keyCode - KeyEvent.KEYCODE_0);
				this.remoteChannel.setText(this.remoteChannelIndex);
				// Each digit resets a three-second window that RemoteThread counts down once per
				// second, and only one RemoteThread runs at a time. Pressing 1 and then 2 a second
				// later applies "12" about three seconds after the 2.
				this.remoteThreadCount.set(3);
				if (this.remoteThread == null || !this.remoteThread.isAlive()) {
					this.remoteThread = new RemoteThread();
					this.remoteThread.start();
				}

			}else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE){
				// Volume keys still reach super below, so the volume still changes; the flag only
				// affects how the listener treats the navigation bar they bring up.
				MediaPlayerLiveActivity.this.remoteControllerSupported = true;
			}
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		this.back();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			this.videoView.pause();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Check the connection, then the device date for a valid SSL check
		ConnectionDetector.getInstance(this).connectToUrl(
				Infrastructure.TEST_CONNECTION_URL,
				new ConnectionDetector.ConnectionHandler() {

					@Override
					public void onSuccess() {
						if (DateUtils.checkValidSSL()) {
							try {
								videoView.resume();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else {
							AlertDialog alertDialog = new AlertDialog.Builder(
									new ContextThemeWrapper(
											MediaPlayerLiveActivity.this,
											android.R.style.Theme_Holo))
									.create();
							alertDialog.setTitle("");
							alertDialog.setCancelable(false);
							alertDialog
									.setMessage(getString(R.string.error_ssl_invalid));
							alertDialog.setIcon(R.drawable.connection_fail);
							alertDialog
									.setButton2(
											getString(R.string.error_ssl_invalid_reference),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													Infrastructure.isDialogShowing = false;
													// Opens the system date settings so the viewer can
													// correct the clock.
													startActivityForResult(
															new Intent(
																	Settings.ACTION_DATE_SETTINGS),
															0);
												}
											});
							// The shared isDialogShowing flag stops dialogs from stacking; the
							// dialog's button clears it.
							if (!Infrastructure.isDialogShowing) {
								alertDialog.show();
								Infrastructure.isDialogShowing = true;
							}
						}
					}

					@Override
					public void onFail() {
						AlertUtils
								.showAlertDialog(
										MediaPlayerLiveActivity.this,
										MediaPlayerLiveActivity.this
												.getString(R.string.error_connection_fail_title),
										MediaPlayerLiveActivity.this
												.getString(R.string.error_connection_fail_content),
										false);
					}
				});

	}

	/**
	 * The back button, the go-back view, stream completion, the dialogs and the countdown all call
	 * this. It stops the navigation loop, stops playback, cancels both timers and suppresses later
	 * error dialogs before finishing.
	 */
	public void back() {
		this.enableThread = false;
		if (this.videoView != null && this.videoView.isPlaying()) {
			this.videoView.stopPlayback();
		}
		if(this.timerShowStopDialog!=null){
			this.timerShowStopDialog.cancel();
		}
		if(this.timerStopStreaming!=null){
			this.timerStopStreaming.cancel();
		}
		this.active = false;
		this.finish();
	}

	/**
	 * Has no effect for the "TV" content type; for other types it pauses only while playing.
	 */
	public void pauseVideo(View v) {
		if (!StringUtils.equals(this.whatType, "TV")) {
			if (this.videoView != null && this.videoView.isPlaying()) {
				this.videoView.pause();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this); // Google
															// analytics.
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this); // Google
															// analytics.
	}

	private AlertDialog alertDialogStopStream;
	private Timer timerStopStreaming,timerShowStopDialog;
	/**
	 * Countdown length in whole seconds, truncated from milliseconds; for example, 30000 gives 30
	 * and 1500 gives 1.
	 */
	private int countDownTime = (int)(Infrastructure.TIME_WAIT_CONFIRM_TO_STOP_STREAM/1000);
	private void showAlertDialog() {
		// The dialog opens only while the activity is active and no other dialog is flagged as
		// showing; its button clears the flag and exits.
		if (this.active) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setCancelable(false);
			alertDialog.setTitle(getString(R.string.error_player_cant_play_title));
			alertDialog
					.setMessage(getString(R.string.error_player_cant_play_message));
			alertDialog.setButton(getString(R.string.error_player_cant_play_confirm),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Infrastructure.isDialogShowing = false;
							back();
						}
					});
			alertDialog.setIcon(R.drawable.alert_triangle);
			if (!Infrastructure.isDialogShowing) {
				alertDialog.show();
				Infrastructure.isDialogShowing = true;
			}
		}
	}

	private RemoteThread remoteThread;
	/**
	 * Atomic because the UI thread resets it on each digit while RemoteThread decrements it.
	 */
	private final AtomicInteger remoteThreadCount = new AtomicInteger();


	class RemoteThread extends Thread {
		@Override
		public void run() {

			try {
				// Exits once no digit has been typed for about three seconds.
				while (remoteThreadCount.get() > 0) {
					Thread.sleep(1000);
					remoteThreadCount.decrementAndGet();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			MediaPlayerLiveActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					remoteChannel.setVisibility(View.INVISIBLE);
					MediaPlayerLiveActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
					remoteListPanel.setVisibility(View.GONE);
					ContentBase ch = null;
					// Looks for the first channel whose index string equals the typed digits
					// exactly, so "07" does not match a channel indexed "7".
					for (int i = 0; i < lstData.size(); i++) {
						ContentBase cb = lstData.get(i);
						if (StringUtils.equals(cb.index, remoteChannelIndex)) {
							ch = cb;
							break;
						}
					}
					// A match switches channels the same way a grid click does.
					if (ch != null) {
						selectedMediaId = ch.id;
						Infrastructure.latestLiveTVId = selectedMediaId;
						mediaUrls = ch.content_url;
						String channelName = ch.name;
						String channelDescription = ch.description;
						String channelThumbnail = ch.logo_image_url;
						String.format(
								getResources().getString(
										R.string.player_channel_loading),
								channelName.toUpperCase());
						itemAdapter.notifyDataSetChanged();

						showChannelInfo(ch.index, channelName,
								channelDescription, channelThumbnail);

						runVideoManager(mediaUrls);
					}
					// The typed digits are cleared whether or not a channel matched, so an
					// unmatched number is discarded.
					remoteChannelIndex = "";
				}
			});
			super.run();
		}

	}

	private class StopTask extends TimerTask{ 
		@Override
		public void run() {
			// Runs on the timer thread, so showing the dialog is posted to the UI thread.
			MediaPlayerLiveActivity.this.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					try {
						alertDialogStopStream.show();
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
				
			});
			if(MediaPlayerLiveActivity.this.timerStopStreaming!=null){
				try{
					MediaPlayerLiveActivity.this.timerStopStreaming.cancel();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			// A fresh Timer is needed for each countdown because the old one may have been
			// cancelled, and countDownTime is reset to the full length.
			MediaPlayerLiveActivity.this.timerStopStreaming = new Timer();
			MediaPlayerLiveActivity.this.countDownTime = (int)(Infrastructure.TIME_WAIT_CONFIRM_TO_STOP_STREAM/1000);
			// Ticks every second from zero delay. With 30 seconds, the first tick shows 30, ticks
			// at 1 s through 29 s show 29 down to 1, and the tick at 30 s finds 0 and calls
			// back().
			MediaPlayerLiveActivity.this.timerStopStreaming.schedule(new TimerTask(){

				@Override
				public void run() {
					try{
						MediaPlayerLiveActivity.this.runOnUiThread(new Runnable(){

							@Override
							public void run() {
								if(MediaPlayerLiveActivity.this.countDownTime>0){
									alertDialogStopStream.setMessage(MediaPlayerLiveActivity.this.getString(R.string.dialog_stop_stream_body,MediaPlayerLiveActivity.this.countDownTime--));
								}else{
									MediaPlayerLiveActivity.this.back();
								}
							}
							
						});
						
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
				
			}, 0, 1000);
		}
		
	}

}
