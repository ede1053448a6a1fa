/*
 * Plays a list of alternative stream URLs full screen, moving to the next URL whenever the player
 * reports an error and showing an error dialog once all of them have failed. Once a stream is
 * prepared, a timer schedules StopTask, which shows a confirmation dialog with a per-second
 * countdown. Confirming restarts the wait, while declining or letting the countdown reach zero
 * calls back(), which stops playback, cancels both timers and finishes. Remote keys drive the
 * controller: holding left or right builds a seek step, and after release RemoteThread waits a few
 * seconds before hiding the controller and seeking. The controller's visibility doubles as the
 * paused state that pauseVideo toggles, so the key, lifecycle and system UI handlers all read and
 * flip that one flag.
 */
package com.milato.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.milato.base.Infrastructure;
import com.milato.media.VideoView;
import com.milato.player.DiasMediaControllerGoogle;
import com.milato.utils.AlertUtils;
import com.milato.utils.ConnectionDetector;
import com.milato.utils.DateUtils;
import com.milato.utils.StreamUtils;
import com.google.analytics.tracking.android.EasyTracker;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer threads and RemoteThread post UI work through runOnUiThread. Counters such as
 * remoteThreadCount and countDownTime are ordinary fields written both from those threads and from
 * the UI thread.
 */
public class MediaPlayerVODActivity extends Activity {
	private static final String TAG = "MediaPlayerVODActivity";
	private static final String TAG_FROZEN = "Frozen Bug";
	/**
	 * Seconds RemoteThread waits after the last left/right release before hiding the controller
	 * and seeking; onKeyUp resets remoteThreadCount to this value on every release.
	 */
	private static final int AUTOHIDE_SECOND = 3;
	
	/**
	 * Only DPAD_LEFT and DPAD_RIGHT fall inside the LEFT..RIGHT range tested in onKeyDown and
	 * onKeyUp, so those two keys alone run the seek logic.
	 */
	private static final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
	private static final int RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
	private static final int FORWARD = KeyEvent.KEYCODE_MEDIA_NEXT;
	private static final int REWIND = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
	
	private FrameLayout layoutContainer;
    private String selectedMediaId = "-1";

	private VideoView videoView;
	private DiasMediaControllerGoogle mediaController;
	/**
	 * Candidate URLs from the "media_url" extra, tried in order; connectCount indexes the one
	 * currently being played.
	 */
	private List<String> mediaUrls = null;
	private RemoteThread remoteThread;
	/**
	 * Keeps checkNavigationThread looping; back() clears it, so the loop ends after its current
	 * sleep.
	 */
	private boolean enableThread = false;
	/**
	 * Cleared by back() so that showAlertDialog shows nothing once the activity has started
	 * finishing.
	 */
	private boolean active = true;
	/**
	 * Stream path already resolved through StreamUtils, kept for replayVideo.
	 */
	private String currentPath;

	private boolean remoteControllerSupported = false;
	/**
	 * True from a volume key press until the next other key press; while set, the system UI
	 * listener does not pause when the navigation bar reappears.
	 */
	private boolean volumeButtonClicked = false;
	private boolean seekbarChanged = false;

	private Thread channelInfoThread = null;
	
	/**
	 * Lets the first hidden-navigation callback pass without hiding the controller, so the info
	 * overlay from showChannelInfo stays up.
	 */
	private boolean isFirstTimeOpened = true;
	
	/**
	 * Countdown in whole seconds, for example a wait of 30000 ms gives 30. StopTask resets it for
	 * each new dialog, and the countdown task decrements it once per second.
	 */
	private int countDownTime = (int) (Infrastructure.TIME_WAIT_CONFIRM_TO_STOP_STREAM / 1000);
	/**
	 * timerStopStreaming drives the per-second countdown; timerShowStopDialog delays showing the
	 * dialog after preparation or after the user confirms.
	 */
	private Timer timerStopStreaming;
	private Timer timerShowStopDialog;
	
	/**
	 * Built once in onCreate and reshown by every StopTask, so its message is rewritten on each
	 * countdown tick.
	 */
	private AlertDialog alertDialogStopStream;
	

	/**
	 * Loops every 15 seconds while enableThread is set; it is started in onCreate after playback
	 * begins.
	 */
	private Thread checkNavigationThread = new Thread(new Runnable() {
		@Override
		public void run() {
			while (enableThread) {
				try {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
						}
					});
					Thread.sleep(15000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Publishes this activity as the shared current context before the rest of setup runs.
		Infrastructure.currentContext = this;
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_mediaplayer_vod);

		this.layoutContainer = (FrameLayout) findViewById(R.id.video_container);
		Point point = getRealSize();

		// The measured screen size fills the shared fullscreen dimensions only when they are still
		// unset. Below API 13, getRealSize returns 0x0, which leaves them at zero.
		if (Infrastructure.FULLSCREEN_W <= 0) {
			Infrastructure.FULLSCREEN_W = point.x;
		}
		if (Infrastructure.FULLSCREEN_H <= 0) {
			Infrastructure.FULLSCREEN_H = point.y;
		}

		// Extras must carry media_url with at least one entry, because runVideoManager reads index
		// 0 outside playVideo's error handling.
		Bundle extras = getIntent().getExtras();
        selectedMediaId = extras.getString("media_id");
		mediaUrls = extras.getStringArrayList("media_url");
		extras.getString("media_index");
		String name = extras.getString("media_name");
		String description = extras.getString("media_description");
		String thumb = extras.getString("media_thumbnail");

		videoView = (VideoView) findViewById(R.id.video_view);

		runVideoManager(mediaUrls);
		enableThread = true;
		checkNavigationThread.start();
		// This listener and the player callbacks use mediaController, which is only assigned
		// further down; they reach it later, from callbacks.
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
		    @Override
		    public void onSystemUiVisibilityChange(int visibility) {
		        // When navigation is hidden, the shared fullscreen height grows to the container's
		        // measured height, and play resumes unless this is the first such callback. Any
		        // other visibility calls pauseVideo unless a volume key caused it; since
		        // pauseVideo toggles, an already visible controller is hidden and play resumes.
		        if(visibility == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
		        	if (Infrastructure.FULLSCREEN_H <= 0 || Infrastructure.FULLSCREEN_H < layoutContainer.getMeasuredHeight()) {
						Infrastructure.FULLSCREEN_H = layoutContainer.getMeasuredHeight();
					}
		        	if (!isFirstTimeOpened)	{
		        		mediaController.setVisibility(View.GONE);
		                mediaController.play();
	            	} else {
		        		isFirstTimeOpened = false;
	            	}
		        } else {
		        	remoteControllerSupported = false;
		        	if (!volumeButtonClicked) {
		        		pauseVideo(null);
		        	}
		        }
		    }
		});
		
		mediaController = (DiasMediaControllerGoogle) findViewById(R.id.media_controller);

		mediaController.setVideoView(videoView, name, description, thumb, this);

		// Shows the controller now as an info overlay, which showChannelInfo hides again after
		// eight seconds.
		showChannelInfo();
		
		// The stop-stream dialog is built once here and only shown from StopTask. It is not
		// cancelable, so one of its two buttons must be chosen or the countdown must run out.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo));

		// set title
		alertDialogBuilder.setTitle(getString(R.string.dialog_stop_stream_title));

		// set dialog message
		alertDialogBuilder
			.setMessage(getString(R.string.dialog_stop_stream_body))
			.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
				// Yes stops the countdown and schedules the next StopTask on the same
				// timerShowStopDialog, so the question returns after another
				// TIME_TO_SHOW_STOP_DIALOG. It then restores full-screen playback without the
				// controller.
				public void onClick(DialogInterface dialog,int id) {
					alertDialogStopStream.dismiss();
					if (timerStopStreaming != null) {
						try {
							timerStopStreaming.cancel();
							timerShowStopDialog.schedule(new StopTask(), Infrastructure.TIME_TO_SHOW_STOP_DIALOG);
							mediaController.setVisibility(View.GONE);
							getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
							getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			})
			.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
				// No leaves playback at once through back().
				public void onClick(DialogInterface dialog,int id) {
					try {
						back();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		alertDialogBuilder.setCancelable(false);

		// create alert dialog
		alertDialogStopStream = alertDialogBuilder.create();
	}
	
	/**
	 * Shows the controller and hides it again after 8 seconds on a background thread. Any earlier
	 * thread is interrupted first; its InterruptedException is caught before the hide is posted,
	 * so only the newest call hides the controller.
	 */
	private void showChannelInfo() {
		mediaController.setVisibility(View.VISIBLE);
		try {
			if (channelInfoThread != null && channelInfoThread.isAlive()) {
				channelInfoThread.interrupt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		channelInfoThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(8000);
					MediaPlayerVODActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mediaController.setVisibility(View.GONE);
							getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		channelInfoThread.start();
	}

	@SuppressLint("NewApi")
	private Point getRealSize() {
		Display display = getWindowManager().getDefaultDisplay();
	    Point real = new Point(0, 0);

	    /* Use getSize if supported. */
	    if (Build.VERSION.SDK_INT >= 16) {
	        display.getSize(real);
	        return real;
	    }

	    /* Try to use getRaw#.  */
	    if (Build.VERSION.SDK_INT >= 13) {
	        try {
	            Method getRawWidth = Display.class.getMethod("getRawWidth");
	            Method getRawHeight = Display.class.getMethod("getRawHeight");
	            int width = (Integer) getRawWidth.invoke(display);
	            int height = (Integer) getRawHeight.invoke(display);
	            real.set(width, height);
	            return real;
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

	    return real;
	}

	@SuppressWarnings("deprecation")
	private void playVideo(final String path) {
		try {
				String streamPath = currentPath = StreamUtils.getStreamPath(path);
				videoView.setVideoPath(streamPath);
				videoView.requestFocus();
				videoView.setOnPreparedListener(new OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						// Runs each time a source is prepared, hooking the controller to player
						// events and restarting the stop-dialog timer.
						Log.d(TAG_FROZEN, "On Prepare MediaPlayer called");
						mp.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {

							@Override
							public void onBufferingUpdate(MediaPlayer mp, int percent) {
								Log.d("On Buffering Update Listener", "is buffering!");
							}
						});
						mp.setOnInfoListener(new OnInfoListener() {
							
							@Override
							public boolean onInfo(MediaPlayer mp, int what, int extra) {
								// Every player info event refreshes the controller's time display;
								// returning false leaves the event unhandled.
								mediaController.setTime();
								return false;
							}
						});
						mp.setOnSeekCompleteListener(new OnSeekCompleteListener() {
							
							@Override
							public void onSeekComplete(MediaPlayer mp) {
								// After a seek finishes, playback resumes and the controller's
								// time ticker restarts.
								if (mediaController != null) {
									mediaController.play();
								}
								mediaController.enableTimeTicker();
							}
						});
						mp.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {
							
							@Override
							public void onVideoSizeChanged(MediaPlayer mp, int width,
									int height) {
								// Playback is started once the video size is reported.
								videoView.start();
							}
						});
						// Cancelling and replacing the timer means a new prepare, for example
						// after switching to a fallback URL, restarts the wait before the stop
						// dialog instead of adding a second pending one.
						if (timerShowStopDialog != null) {
							try {
								timerShowStopDialog.cancel();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						timerShowStopDialog = new Timer();
						timerShowStopDialog.schedule(new StopTask(), Infrastructure.TIME_TO_SHOW_STOP_DIALOG);
					}
					
				});
				videoView.setOnErrorListener(new OnErrorListener() {
					
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						Log.d(TAG_FROZEN, "Error with info- What: " + what + " & extra: " + extra);
						// With 3 URLs, an error on index 0 plays index 1, an error on index 1
						// plays index 2, and an error on index 2 shows the error dialog. Returning
						// true marks the error handled, so the completion listener is not called
						// for it.
						if (MediaPlayerVODActivity.this.connectCount < MediaPlayerVODActivity.this.mediaUrls
								.size() - 1) {
							videoView.stopPlayback();
							playVideo(MediaPlayerVODActivity.this.mediaUrls
									.get(++MediaPlayerVODActivity.this.connectCount));

						} else {
							showAlertDialog();
						}

						return true;
					}
				});
				videoView.setOnCompletionListener(new OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						Log.d(TAG_FROZEN, "On Completion Mediaplayer called");
						// Reaching the end of the stream leaves the activity.
						back();
					}
				});
		} catch (Exception e) {
			System.out.println("Video Play Error :" + e.toString());
			showAlertDialog();
		}
	}
	
	/**
	 * Replays currentPath, which holds the already-resolved path and is passed through
	 * StreamUtils.getStreamPath again.
	 */
	public void replayVideo() {
		playVideo(currentPath);
	}

	/**
	 * Resets the fallback index and starts with the first URL; the list must not be empty.
	 */
	private void runVideoManager(List<String> videoManagers) {
		connectCount = 0;
		videoView.stopPlayback();
		playVideo(videoManagers.get(connectCount));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
	
	/**
	 * Shows the cannot-play dialog only while active and only if no other dialog has set the
	 * shared Infrastructure.isDialogShowing flag. Its button clears that flag and leaves through
	 * back().
	 */
	private void showAlertDialog() {
		if (active) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setCancelable(false);
			alertDialog.setTitle(getString(R.string.error_player_cant_play_title));

			// Setting Dialog Message
			alertDialog.setMessage(getString(R.string.error_player_cant_play_message));

			// Setting OK Button
			alertDialog.setButton(getString(R.string.error_player_cant_play_confirm),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Infrastructure.isDialogShowing = false;
							back();
						}
					});

			// Setting alert dialog icon
			alertDialog.setIcon(R.drawable.alert_triangle);
			if (!Infrastructure.isDialogShowing) {
				// Showing Alert Message
				alertDialog.show();
				Infrastructure.isDialogShowing = true;
			}
		}

	}

	/**
	 * Re-hides the navigation bar when a view bound to this handler is clicked.
	 */
	public void onClick(View v) {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isFfOrRw = false;
		volumeButtonClicked = false;
		if ((LEFT <= keyCode && keyCode <= RIGHT)) {
			isFfOrRw = true;
			if (startPressTime <= 0) {
				startPressTime = System.currentTimeMillis();
				// pauseVideo toggles, so a controller already on screen only pauses.
				if (mediaController.getVisibility() == View.GONE) {
					pauseVideo(null);
				} else {
					mediaController.pause();
				}
				if (mediaController.getVisibility() == View.GONE) {
					mediaController.setVisibility(View.VISIBLE);
				}
			} else {
				// The step starts at 20 once the key has been held 2 seconds and grows for every
				// quarter second: 10 per step below 5 s, 30 from 5 to under 7 s, 60 from 8 to
				// under 13 s, and 120 from 13 s on. For example, holding 3 s gives 20 plus 10 for
				// each of 2.25, 2.5, 2.75 and 3.0, which is 60.
				long timePressed = System.currentTimeMillis() - startPressTime;
				long timeToSeek = 0;
				float tempSecond = 2;
				float secondPressed = (float) timePressed * 1 / 1000;
				// The longer the key is held, the larger the seek step
				if (secondPressed >= 2) {
					timeToSeek = 20;
					for ( ; tempSecond <= secondPressed; tempSecond += 0.25) {
						if (2 < tempSecond && tempSecond < 5) {
							timeToSeek += 10;
						} else if (5 <= tempSecond && tempSecond < 7) {
							timeToSeek += 30;
						} else if (8 <= tempSecond && tempSecond < 13) {
							timeToSeek += 60;
						} else if (13 <= tempSecond) {
							timeToSeek += 120;
						}
					}
					switch (keyCode) {
						case REWIND:
						case LEFT:
							// Left makes the step negative so progress moves backwards.
							timeToSeek = -timeToSeek;
							break;
					}
					mediaController.addProgress((int) timeToSeek);
				}
			}
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_MUTE) {
			// Volume keys set volumeButtonClicked so the navigation bar they may reveal does not
			// pause playback; the key still goes on to default handling.
			remoteControllerSupported = true;
			volumeButtonClicked = true;
			return super.onKeyDown(keyCode, event);
		}
		
		if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			if (remoteThread != null && remoteThread.isAlive()) {
				willChangeSecond = 0;
			}
			// A hidden controller means playing, so pauseVideo shows it and pauses; otherwise the
			// controller is hidden and play resumes.
			if (mediaController.getVisibility() == View.GONE) {
				pauseVideo(null);
			} else {
				mediaController.setVisibility(View.GONE);
				mediaController.play();
			}
			return true;
		}
		
		if (isFfOrRw) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean isFfOrRw = false;
		if ((LEFT <= keyCode && keyCode <= RIGHT)) {
			isFfOrRw = true;
			long timePressed = System.currentTimeMillis() - startPressTime;
			long timeToSeek = 0;
			float tempSecond = 2;
			float secondPressed = (float) timePressed * 1 / 1000;
			if (secondPressed >= 2) {
				timeToSeek = 20;
				for ( ; tempSecond <= secondPressed; tempSecond += 0.25) {
					if (2 < tempSecond && tempSecond < 5) {
						timeToSeek += 10;
					} else if (5 <= tempSecond && tempSecond < 7) {
						timeToSeek += 30;
					} else if (8 <= tempSecond && tempSecond < 13) {
						timeToSeek += 60;
					} else if (13 <= tempSecond) {
						timeToSeek += 120;
					}
				}
				switch (keyCode) {
					case REWIND:
					case LEFT:
						timeToSeek = -timeToSeek;
						break;
				}
				mediaController.addProgress((int) timeToSeek);
			}
			startPressTime = 0;
			remoteThreadCount = AUTOHIDE_SECOND;
			// Resetting remoteThreadCount already extends a running RemoteThread, so a new thread
			// is started only when none is alive.
			if (remoteThread == null || !remoteThread.isAlive()) {
				remoteThread = new RemoteThread();
				remoteThread.start();
			}
		}
		if (isFfOrRw) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		// The back key always leaves through back() instead of the default handling.
		this.back();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// pauseVideo toggles, so a controller already on screen only pauses.
		if (mediaController.getVisibility() == View.GONE) {
			pauseVideo(null);
		} else {
			mediaController.pause();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
			// On each resume the connection is tested first. Playback resumes only if that
			// succeeds and DateUtils.checkValidSSL passes; otherwise a dialog is shown instead.
			ConnectionDetector detector = ConnectionDetector.getInstance(this);
			detector.connectToUrl(Infrastructure.TEST_CONNECTION_URL, new ConnectionDetector.ConnectionHandler() {
				
				@Override
				public void onSuccess() {
					if (!DateUtils.checkValidSSL()) {
						AlertDialog alertDialog = new AlertDialog.Builder(
								new ContextThemeWrapper(MediaPlayerVODActivity.this, android.R.style.Theme_Holo)).create();
						alertDialog.setTitle("");
						alertDialog.setCancelable(false);
						alertDialog.setMessage(getString(R.string.error_ssl_invalid));
						alertDialog.setIcon(R.drawable.connection_fail);
						// The SSL dialog's single button opens the system date settings and clears
						// the shared dialog flag.
						alertDialog.setButton2(getString(R.string.error_ssl_invalid_reference),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
				                	    startActivityForResult(new Intent( Settings.ACTION_DATE_SETTINGS), 0);
				                	    Infrastructure.isDialogShowing = false;
									}
								});
						if (!Infrastructure.isDialogShowing) {
							alertDialog.show();
							Infrastructure.isDialogShowing = true;
						}
					} else {
						try {
							mediaController.play();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				@Override
				public void onFail() {
					AlertUtils.showAlertDialog(
							MediaPlayerVODActivity.this,
							getString(R.string.error_connection_fail_title),
							getString(R.string.error_connection_fail_content),
							false);
				}
			});
	}

	/**
	 * Stops the navigation loop, playback and both timers, and clears active so no error dialog
	 * appears while finishing. The stop dialog's No button, the countdown's end, the error dialog,
	 * completion and the back key all end here.
	 */
	public void back() {
		enableThread = false;
		videoView.stopPlayback();
		if (timerShowStopDialog != null) {
			timerShowStopDialog.cancel();
		}
		if (timerStopStreaming != null) {
			timerStopStreaming.cancel();
		}
		active = false;
		finish();
	}

	/**
	 * Index into mediaUrls of the URL being tried; runVideoManager resets it and the error
	 * listener advances it.
	 */
	private int connectCount = 0;

	/**
	 * Toggles playback using controller visibility as the state. Hidden means playing, so it shows
	 * the controller, refreshes its time and pauses; visible means paused, so it hides the
	 * controller and plays.
	 */
	public void pauseVideo(View view) {
		if (mediaController.getVisibility()==View.GONE) {
			mediaController.setVisibility(View.VISIBLE);
			mediaController.setTime();
			if (mediaController != null) {
				try {
					Log.d(TAG, "Pause Video");
					mediaController.pause();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			mediaController.setVisibility(View.GONE);
			if (mediaController != null) {
				try {
					Log.d(TAG, "Play Video");
					mediaController.play();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs on a Timer thread: shows the stop dialog on the UI thread, then replaces any running
	 * countdown with a new one that ticks every 1000 ms starting at once.
	 */
	private class StopTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						alertDialogStopStream.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			if (timerStopStreaming != null) {
				try {
					timerStopStreaming.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			timerStopStreaming = new Timer();
			countDownTime = (int) (Infrastructure.TIME_WAIT_CONFIRM_TO_STOP_STREAM / 1000);
			timerStopStreaming.schedule(new TimerTask() {
				
				@Override
				public void run() {
					try {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Each tick writes the remaining seconds into the message, then
								// decrements. With countDownTime 3 the dialog reads 3, 2 and 1
								// over the first two seconds; the fourth tick, at three seconds,
								// calls back(), which cancels this timer.
								if (countDownTime > 0) {
									alertDialogStopStream.setMessage(getString(R.string.dialog_stop_stream_body, countDownTime--));
								} else {
									back();
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 0, 1000);
			
			
			
		}

	}

	/**
	 * Auto-hide timer started from onKeyUp that sleeps in one-second steps until remoteThreadCount
	 * reaches zero. It then, on the UI thread, hides the navigation bar and the controller, calls
	 * seekMPBasedProgress and clears willChangeSecond.
	 */
	class RemoteThread extends Thread {

		@Override
		public void run() {
			remoteThreadSwitch = true;
			try {
				while (remoteThreadCount > 0) {
					Thread.sleep(1000);
					remoteThreadCount--;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (remoteThreadSwitch) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						if (mediaController.getVisibility() == View.VISIBLE) {
							mediaController.setVisibility(View.GONE);
						}
						mediaController.seekMPBasedProgress();
						willChangeSecond = 0;
					}
				});
			}
			super.run();
		}
		
	}
	
	private int remoteThreadCount = 0;
	private int willChangeSecond = 0;
	/**
	 * Time the current left/right press began, or 0 when no press is in progress; onKeyDown uses 0
	 * to recognise the first event of a press.
	 */
	private long startPressTime = 0;
	private boolean remoteThreadSwitch = true;
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reports the activity start to Google Analytics through EasyTracker; onStop reports the
		// matching stop.
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	  public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
}
