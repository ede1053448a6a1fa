/*
 * Plays one media stream full screen with the cz.norviro MediaPlayer drawn on a SurfaceView, with
 * DiasMediaControllerFFmpeg as the on-screen controller and D-pad seeking. Playback starts in
 * startPlayer only when both a stream URI and a surface exist, so whichever of playVideo or
 * surfaceChanged comes second makes the call that plays. The URI comes from saved state, the uri
 * extra, or, after a half-second delay, the first media_url entry. Each start arms a timer that
 * later asks whether to keep watching and, if unanswered, counts down to back(). Shared static
 * fields on Infrastructure hold the screen size and a flag that lets only one error dialog show at
 * a time.
 */
package com.milato.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.milato.base.Infrastructure;
import com.milato.player.DiasMediaControllerFFmpeg;
import com.milato.utils.AlertUtils;
import com.milato.utils.ConnectionDetector;
import com.milato.utils.DateUtils;
import com.milato.utils.StreamUtils;
import com.google.analytics.tracking.android.EasyTracker;

import cz.norviro.media.MediaPlayer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * setMediaPlayer(this) hands the controller this object as its MediaPlayerControl, and the
 * interface methods near the end answer by delegating to mPlayer.
 */
public class MediaPlayerVODFFmpegActivity extends Activity implements SurfaceHolder.Callback, MediaController.MediaPlayerControl, DiasMediaControllerFFmpeg.MediaInfoListener {

	private static final String TAG_FROZEN = "Frozen Bug";
	private static final int AUTOHIDE_SECOND = 3;

	private String selectedMediaId = "-1";
	private List<String> mediaUrls = null;

	/**
	 * volatile because checkNavigationThread reads it on its own thread while back() and onDestroy
	 * clear it on the UI thread.
	 */
	private volatile boolean enableThread = false;
	/**
	 * Cleared only by back(); showAlertDialog shows nothing once it is false.
	 */
	private boolean active = true;

	/**
	 * Set by volume keys so the system UI listener knows the bar appeared for volume; the listener
	 * clears it again.
	 */
	private boolean remoteControllerSupported = false;
	private boolean volumeButtonClicked = false;
	private boolean seekbarChanged = false;

	private static final String TAG = "MediaPlayerActivity";
	/**
	 * Created with the activity and released in onDestroy.
	 */
	private MediaPlayer mPlayer = new MediaPlayer();
	private ErrorHandler mErrorHandler = new ErrorHandler(this);
	private Surface mSurface;
	private String mCurrUri;

	private FrameLayout layoutContainer;
	
	/**
	 * timerShowStopDialog waits to show the stop prompt, and timerStopStreaming drives the
	 * per-second countdown once the prompt is up.
	 */
	private Timer timerStopStreaming;
	private Timer timerShowStopDialog;

	private DiasMediaControllerFFmpeg mediaController;
	private Thread channelInfoThread = null;
	/**
	 * Lets the first hidden-navigation report pass without hiding the controller.
	 */
	private boolean isFirstTimeOpened = true;

	private AlertDialog alertDialogStopStream;
	/**
	 * Seconds left on the stop prompt; StopTask resets it and each countdown tick shows it and
	 * then decrements it.
	 */
	private int countDownTime = (int) (Infrastructure.TIME_WAIT_CONFIRM_TO_STOP_STREAM / 1000);

	/**
	 * Looks up the framework's navigation_bar_height dimension by name; getIdentifier yields 0
	 * when the resource is absent, and the method then returns 0.
	 */
	public static int getNavigationBarHeight(Context c) {
		Resources resources = c.getResources();
		int resourceId = resources.getIdentifier("navigation_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			return resources.getDimensionPixelSize(resourceId);
		}
		return 0;
	}
	/**
	 * Same lookup for status_bar_height, again giving 0 when the platform has no such resource.
	 */
	public static int getStatusBarHeight(Context c) {
		Resources resources = c.getResources();
		int resourceId = resources.getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			return resources.getDimensionPixelSize(resourceId);
		}
		return 0;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Infrastructure.currentContext = this;
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_mediaplayer_vod_ffmpeg);

		layoutContainer = (FrameLayout) findViewById(R.id.video_container);
		Point point = getRealSize();
		
		// The full-screen size is computed once into shared static fields: the width adds the
		// navigation bar height and the height adds the status bar height to getRealSize. Only
		// values <= 0 are replaced, so a later screen keeps what is stored. If getRealSize
		// returned (0,0), the stored size is just the bar heights.
		if(Infrastructure.FULLSCREEN_W <= 0) {
			Infrastructure.FULLSCREEN_W = point.x + getNavigationBarHeight(this);
		}
		if(Infrastructure.FULLSCREEN_H <= 0) {
			Infrastructure.FULLSCREEN_H = point.y + getStatusBarHeight(this);
		}

		// getExtras() must return a bundle here; media_url is the list of stream URLs, of which
		// runVideoManager plays only the first.
		final Bundle bundle = getIntent().getExtras();
		selectedMediaId = bundle.getString("media_id");
		mediaUrls = bundle.getStringArrayList("media_url");

		bundle.getString("media_index");
		String mediaName = bundle.getString("media_name");
		String mediaDescription = bundle.getString("media_description");
		String mediaThumbnail = bundle.getString("media_thumbnail");
		
		// Starts the seven-second timer that hides the controller shown with the opening info.
		showChannelInfo();

		// A URI saved by onSaveInstanceState wins over the uri extra. When either exists, the
		// delayed runVideoManager below is skipped and playback starts from the surface callbacks.
		mCurrUri = getUri(savedInstanceState);
		if (mCurrUri == null)
			mCurrUri = getUri(getIntent());

		// create stopStreaming dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo));
		// The stop prompt is built once and reused by every StopTask; it cannot be cancelled, so
		// the user must pick a button.
		builder.setTitle(getString(R.string.dialog_stop_stream_title));
		builder.setMessage(getString(R.string.dialog_stop_stream_body));
		builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Yes keeps watching. The running countdown is cancelled and a fresh StopTask is
				// scheduled on the existing timerShowStopDialog, so the prompt returns after the
				// same interval. The controller and navigation bar are hidden again.
				alertDialogStopStream.dismiss();
				
				if(timerStopStreaming != null) {
					try {
						timerStopStreaming.cancel();
						timerShowStopDialog.schedule(new StopTask(), Infrastructure.TIME_TO_SHOW_STOP_DIALOG);	
						mediaController.setVisibility(View.GONE);
						getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		builder.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// No ends playback through back(), the same path the countdown takes when it
					// reaches zero.
					back();	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.setCancelable(false);		
		alertDialogStopStream = builder.create();

		// The SurfaceView is sized to the stored full-screen size and reports to this activity,
		// whose surfaceChanged retries startPlayer.
		RelativeLayout mediabox = (RelativeLayout) findViewById(R.id.ffmpeg_container);
		mediabox.getLayoutParams().width = Infrastructure.FULLSCREEN_W;
		mediabox.getLayoutParams().height = Infrastructure.FULLSCREEN_H;
		SurfaceView mScrollView = new SurfaceView(this);
		mScrollView.getHolder().addCallback(this);
		mediabox.addView(mScrollView);
		
		// A one-shot half-second delay on the UI thread; it picks a stream from media_url only
		// when no URI was restored.
		new CountDownTimer(500, 500) {
			
			@Override
			public void onTick(long millisUntilFinished) {
			}
			
			@Override
			public void onFinish() {
				if (mCurrUri == null)
					runVideoManager(mediaUrls);				
			}
		}.start();
		
		// enableThread must be true before the thread starts, or its loop exits at once.
		enableThread = true;
		checkNavigationThread.start();

		mediaController = (DiasMediaControllerFFmpeg) findViewById(R.id.media_controller);
		mediaController.setVideoInfo(mediaName, mediaDescription, mediaThumbnail, this);
		mediaController.setMediaPlayer(this);
		mediaController.setMediaInfoListener(this);

		// overlay and mediaController refer to the same view; the key and visibility handlers work
		// through overlay.
		overlay = (View)mediaController;
		overlay.setVisibility(View.VISIBLE);

		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				DiasMediaControllerFFmpeg mc = (DiasMediaControllerFFmpeg)overlay;
				// A report that the navigation bar is hidden means the controls were left, so the
				// controller is hidden and play resumes. The first such report only clears
				// isFirstTimeOpened, so the hide requested at launch does not dismiss the
				// controller shown with the opening info.
				if(visibility == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
					if(!isFirstTimeOpened) {
						overlay.setVisibility(View.GONE);
						// FULLSCREEN_H only grows: it takes the container's measured height when
						// that is larger than the stored value.
						if(Infrastructure.FULLSCREEN_H <= 0 || Infrastructure.FULLSCREEN_H < layoutContainer.getMeasuredHeight()) {
							Infrastructure.FULLSCREEN_H = layoutContainer.getMeasuredHeight();
						}
						
						mc.play();	        				
        				remoteControllerSupported = false;
					}	
					else {
						isFirstTimeOpened = false;
					}
        			
        		} else {
					// The bar came back. If a volume key caused it, the bar is hidden again after
					// two seconds from a background thread and the flag is cleared; otherwise the
					// controller's time is refreshed.
					if (!remoteControllerSupported) {
						mc.setTime();
					}				
        			else {

        				// hide the navigation bar again after a short delay
        				new Thread(new Runnable() {

        					@Override
        					public void run() {
        						try {
        							Thread.sleep(2000);
        						} catch (InterruptedException e) {
        							e.printStackTrace();
        						}

        						runOnUiThread(new Runnable() {

        							@Override
        							public void run() {
        								getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        							}
        						});					        					
        					}
        				}).start();

        				remoteControllerSupported = false;

        			}

	        		// Volume presses leave playback alone. Any other appearance of the bar goes
	        		// through pauseVideo, which toggles: it pauses when the controller was hidden
	        		// and resumes when it was showing.
	        		if(!volumeButtonClicked) {
	        			pauseVideo(null);        			
	        		}
        		}
			}
		});	
	}
	

	//==========================================================================================	

	private static String getUri(Bundle savedInstanceState) {
		return savedInstanceState != null ? savedInstanceState.getString("uri")
				: null;
	}

	/**
	 * Falls back to a uri string extra on the launching intent, or null.
	 */
	private static String getUri(Intent intent) {
		return intent == null ? null : intent.getStringExtra("uri");
	}

	/**
	 * Only one hide timer runs. An earlier thread is interrupted, so its sleep throws and it ends
	 * in its catch without hiding anything. The new thread waits seven seconds, then hides the
	 * controller and the navigation bar on the UI thread.
	 */
	private void showChannelInfo() {
		try {
			if(channelInfoThread != null && channelInfoThread.isAlive()) {
				channelInfoThread.interrupt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		channelInfoThread = new Thread(new Runnable() {			
			@Override
			public void run() {
				try {
					Thread.sleep(7000);
					runOnUiThread(new Runnable() {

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

	//==========================================================================================	
	@SuppressLint("NewApi")
	private Point getRealSize() {
		// API 16 and up uses getSize; API 13 to 15 calls getRawWidth and getRawHeight by
		// reflection. Older versions, or a failed reflective call, leave the point at (0,0).
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point(0, 0);
		if(Build.VERSION.SDK_INT >= 16) {
			display.getSize(size);
		} else if (Build.VERSION.SDK_INT >= 13) {
			try {
				Method methodgetRawW = Display.class.getMethod("getRawWidth");
				Method methodgetRawH = Display.class.getMethod("getRawHeight");

				int realWidth = (Integer) methodgetRawW.invoke(display);
				int realHeight = (Integer) methodgetRawH.invoke(display);

				size.set(realWidth, realHeight);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} 
		
		return size;
	}

	/**
	 * LEFT and RIGHT are the D-pad key codes 21 and 22, so the LEFT <= keyCode <= RIGHT tests in
	 * the key handlers match exactly those two keys.
	 */
	private static final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
	private static final int RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
	private static final int FORWARD = KeyEvent.KEYCODE_MEDIA_NEXT;
	private static final int REWIND = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
	/**
	 * Maps a listed URL to a stream path with StreamUtils, stores it in both mCurrUri and
	 * currentPath, and calls startPlayer, which plays only if a surface already exists. Any
	 * exception shows the error dialog.
	 */
	private void playVideo(String url) {
		
		 try {
			 
			mCurrUri = currentPath = StreamUtils.getStreamPath(url);

			startPlayer();
			
			// After each seek the controller resumes play and restarts its time ticker.
			mediaController.setOnSeekCompleteListener(new DiasMediaControllerFFmpeg.OnSeekCompleteListener() {				
				@Override
				public void onSeekComplete(DiasMediaControllerFFmpeg mp) {
					if(mediaController != null) {
						mediaController.play();																		
					}										
					mediaController.enableTimeTicker();	
				}
			});
			
			mediaController.setOnPreparedListener(new DiasMediaControllerFFmpeg.OnPreparedListener() {				
				@Override
				public void onPreparedComplete(DiasMediaControllerFFmpeg mp) {
					// Called on the controller's polling thread; the views take it on the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							mediaController.setTime();
						}
					});
				}
			});

		 } catch (Exception e) {
			System.out.println("Video Play Error :" + e.toString());
			showAlertDialog();
		 }
	    }
	
		/**
		 * Needs both mCurrUri and mSurface and otherwise does nothing. A data source that fails to
		 * load shows the error dialog and finishes the screen. After starting, any earlier prompt
		 * timer is cancelled and a new Timer runs StopTask once after TIME_TO_SHOW_STOP_DIALOG, so
		 * every start restarts that interval.
		 */
		private void startPlayer() {
			if (mCurrUri != null && mSurface != null) {
				try {
					mPlayer.setDataSource(this, Uri.parse(mCurrUri));
				} catch (Exception e) {
					e.printStackTrace();
					showAlertDialog();
					finish();
					return;
				}
				mPlayer.setSurface(mSurface);
				mPlayer.start();	
				mediaController.traceVideoPrepared();
				
				if(timerShowStopDialog != null) {
					try {
						timerShowStopDialog.cancel();	
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				timerShowStopDialog = new Timer();
				timerShowStopDialog.schedule(new StopTask(), Infrastructure.TIME_TO_SHOW_STOP_DIALOG);	
			}
		}
	      
	/**
	 * The stream path last given to playVideo, which is the only place it is set; replayVideo
	 * plays it again.
	 */
	private String currentPath;
	
	public void replayVideo() {
		playVideo(currentPath);
	}

	private int connectCount = 0;
	/**
	 * connectCount is reset to 0, so the first URL in the list is always the one played; an empty
	 * list makes get(0) throw.
	 */
	private void runVideoManager(List<String> mediaUrls) {
		connectCount = 0;
		playVideo(mediaUrls.get(connectCount));
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	/**
	 * Does nothing once back() has cleared active. The shared isDialogShowing flag keeps only one
	 * such dialog open across screens; its button clears it, or onDestroy when it goes unanswered.
	 */
	private void showAlertDialog() {		
		if(active) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setCancelable(false);
			alertDialog.setTitle(getString(R.string.error_player_cant_play_title));
			alertDialog.setMessage(getString(R.string.error_player_cant_play_message));
			alertDialog.setButton(getString(R.string.error_player_cant_play_confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Infrastructure.isDialogShowing = false;
					back();
				}
			});

			alertDialog.setIcon(R.drawable.alert_triangle);

			// The dialog is always built, but it is shown only while no other screen's dialog
			// holds the shared flag. Only a shown dialog is kept in errorDialog, so onDestroy
			// clears the flag only for a dialog this screen raised.
			if(!Infrastructure.isDialogShowing) {					            
				alertDialog.show();
				Infrastructure.isDialogShowing = true;					
				errorDialog = alertDialog;
			}
		}

	}	

	/** The error dialog this screen showed, if any. */
	private AlertDialog errorDialog;

	/**
	 * Any click routed here re-hides the navigation bar.
	 */
	public void onClick(View view) {		
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	 }

	//==========================================================================================	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {			
		// Every key press starts as a non-volume press; the volume branch below sets the flag
		// back, and the system UI listener reads it.
		volumeButtonClicked = false;
		mediaController.setTime();
		
		// The first press of a held left or right key calls pauseVideo and makes sure the
		// controller is visible. The auto-repeated presses that follow each add a step that grows
		// with how long the key has been down.
		if (LEFT <= keyCode && keyCode <= RIGHT) {

			DiasMediaControllerFFmpeg mc = (DiasMediaControllerFFmpeg)overlay;
			
	    	if(startPressTime <= 0) {
	    		startPressTime = System.currentTimeMillis();

	    		pauseVideo(null);
	    		
	    		if(overlay.getVisibility() == View.GONE) {
	    			overlay.setVisibility(View.VISIBLE);
	    		}
	    		
	    	} else {

		    	long pressedTime = System.currentTimeMillis() - startPressTime;    	
		    	float pressedSeconds = pressedTime * 1.f / 1000.f;
		    	// The step starts at 20, and the loop walks tempSecond from 2 in quarter seconds
		    	// up to the held time. Values in (2,5) add 10, values in [5,7) add 30, values in
		    	// [8,13) add 60, and 13 or more adds 120. The value 2 itself and values in [7,8)
		    	// add nothing. Example: held 3.0 s, the values 2.25 to 3.0 add 40, giving 60. Held
		    	// 5.5 s, eleven values up to 4.75 add 110 and 5.0 to 5.5 add 90, giving 220.
		    	float tempSecond = 2; 

		    	if(pressedSeconds >= 2) {
		    		// the seek step grows the longer the key is held
		    		long timeToStream = 20;

			    	while(tempSecond <= pressedSeconds) {
			    		if( 2 < tempSecond && tempSecond < 5) {
			    			timeToStream += 10;
			    		} else if( 5 <= tempSecond && tempSecond < 7) {
			    			timeToStream += 30;
			    		} else if( 8 <= tempSecond && tempSecond < 13) {
			    			timeToStream += 60;
			    		} else if( 13 <= tempSecond) {
			    			timeToStream += 120;
			    		}

			    		tempSecond += 0.25;
			    	}

			    	// Left negates the step so the controller moves back; right keeps it positive.
			    	switch (keyCode) {
			    	  case LEFT:
			    		  timeToStream = -timeToStream;  
			    	      break;

			    	  case REWIND:
			    		  timeToStream = -timeToStream;  
			    	      break;
			    	}
			    	
			        mc.addProgress((int) timeToStream);       		
		    	} 
	    	}  
	    	
	    	return true;
		}

		// Volume and mute keys are not consumed here. The flags tell the system UI listener that
		// the bar appeared for volume, so it re-hides the bar and does not pause.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP 
				|| keyCode == KeyEvent.KEYCODE_MUTE) {
			
				remoteControllerSupported = true;
				volumeButtonClicked = true;
		}		
		
		// Enter or the D-pad centre toggles: with the controller hidden it shows it and pauses,
		// otherwise it hides it and plays.
		if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
    		if(remoteThread != null) {
    			remoteThread.isAlive();
    		}

    		DiasMediaControllerFFmpeg mc = (DiasMediaControllerFFmpeg)overlay;
    		if(overlay.getVisibility() == View.GONE) {
        		pauseVideo(null);
        		

    		} else {
    			overlay.setVisibility(View.GONE);
    			mc.play();
    			
    		}

    		return true;    		
    	}
		
		return super.onKeyDown(keyCode, event);
	}
	
	private RemoteThread remoteThread;
	private long startPressTime = 0;
	/**
	 * Seconds left before RemoteThread acts; onKeyUp sets it back to 3 on every release.
	 */
	private int remoteThreadCount = 0;
	private boolean remoteThreadSwitch = true;

	/**
	 * Counts remoteThreadCount down once per second. Because each release resets the count, the
	 * wait ends about three seconds after the last release. It then hides the bar and the
	 * controller on the UI thread and calls the controller's seekMPBasedProgress.
	 */
	class RemoteThread extends Thread {
		public void run() {
			remoteThreadSwitch = true;
			try {
    			while(remoteThreadCount > 0) {
        			Thread.sleep(1000);
        			remoteThreadCount--;       					
    			}

    		} catch (Exception e) {
				e.printStackTrace();
			}

    		if(remoteThreadSwitch) {
	    		runOnUiThread(new Runnable() {

					@Override
					public void run() {
    					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

						DiasMediaControllerFFmpeg mc = (DiasMediaControllerFFmpeg)overlay;
						if(overlay.getVisibility() == View.VISIBLE) {
							overlay.setVisibility(View.GONE);
						}
						
						mc.seekMPBasedProgress();
					}
	    		});    			
    		}
    		
			super.run();
		}
	}
	
	
	boolean firstTime = true;
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		// Release adds one last step from the full hold time, using the same table as onKeyDown; a
		// tap under two seconds adds nothing. startPressTime is then cleared so the next press
		// counts as a first press. A new delayed-seek thread starts only when none is running; a
		// running one just gets its count reset to 3.
		if (LEFT <= keyCode && keyCode <= RIGHT) {
			
			DiasMediaControllerFFmpeg mc = (DiasMediaControllerFFmpeg)overlay;

	    	long pressedTime = System.currentTimeMillis() - startPressTime;    	
	    	float pressedSeconds = pressedTime * 1.f / 1000.f;
	    	float tempSecond = 2;
	    	if(pressedSeconds >= 2) {
	    		long timeToStream = 20;

		    	while(tempSecond <= pressedSeconds) {
		    		if( 2 < tempSecond && tempSecond < 5) {
		    			timeToStream += 10;
		    		} else if( 5 <= tempSecond && tempSecond < 7) {
		    			timeToStream += 30;
		    		} else if( 8 <= tempSecond && tempSecond < 13) {
		    			timeToStream += 60;
		    		} else if( 13 <= tempSecond) {
		    			timeToStream += 120;
		    		}

		    		tempSecond += 0.25;
		    	}

		    	switch (keyCode) {
		    	  case LEFT:
		    		  timeToStream = -timeToStream;  
		    	      break;

		    	  case REWIND:
		    		  timeToStream = -timeToStream;  
		    	      break;
		    	}
		    			    	
		        mc.addProgress((int) timeToStream);       		
	    	} 

	    	startPressTime = 0;

			remoteThreadCount = 3;
			if(remoteThread == null || !remoteThread.isAlive()) {
				remoteThread = new RemoteThread();
				remoteThread.start();				
			}
	    	
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
   }  
	
	@Override
	public void onBackPressed() {
		// Back leaves through back(), which stops the player and both timers before finishing.
		back();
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
		
		// Each resume tests the connection to TEST_CONNECTION_URL. On success, if checkValidSSL
		// returns true, playback resumes through the controller. If it returns false, a dialog
		// offers the system date settings. On failure, a connection error alert is shown.
		ConnectionDetector cd = ConnectionDetector.getInstance(this);		
		cd.connectToUrl(Infrastructure.TEST_CONNECTION_URL, new ConnectionDetector.ConnectionHandler() {
			
			@Override
			public void onSuccess() {
				if (DateUtils.checkValidSSL()) {
					try {		
						final DiasMediaControllerFFmpeg mc = (DiasMediaControllerFFmpeg)overlay;						
						mc.play();		
						
					} catch (Exception e) {
						e.printStackTrace();
					}				
				} else {
					AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MediaPlayerVODFFmpegActivity.this, android.R.style.Theme_Holo)).create();
		            alertDialog.setTitle("");
		            alertDialog.setCancelable(false);
		            alertDialog.setMessage(getString(R.string.error_ssl_invalid));
		            alertDialog.setIcon(R.drawable.connection_fail);
		            alertDialog.setButton2(getString(R.string.error_ssl_invalid_reference), new DialogInterface.OnClickListener() {
		   			 public void onClick(DialogInterface dialog, int which) {
				         Infrastructure.isDialogShowing = false;
				         startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
				      }
				   });
		            
		            // Shown only when no other dialog holds the shared flag; its button clears the
		            // flag before opening settings.
		            if(!Infrastructure.isDialogShowing) {		            
			            alertDialog.show();
			            Infrastructure.isDialogShowing = true;
		            }	    			
				}				
			}

			@Override
			public void onFail() {
				AlertUtils.showAlertDialog(MediaPlayerVODFFmpegActivity.this, MediaPlayerVODFFmpegActivity.this.getString(R.string.error_connection_fail_title), 
							   			   MediaPlayerVODFFmpegActivity.this.getString(R.string.error_connection_fail_content), false);				
			}
			
		});

	}

	//==========================================================================================		
	private View overlay;
	/**
	 * Toggles with the controller: if it is hidden, it is shown, its time refreshed and play
	 * paused; if it is showing, it is hidden and play resumes. v is not read, so callers pass
	 * null.
	 */
	public void pauseVideo(View v) {
		
		if(mediaController.getVisibility() == View.GONE) {
			mediaController.setVisibility(View.VISIBLE);
			mediaController.setTime();
			
			if(mediaController != null) {
				try {
					Log.d(TAG, "Pause Video");
					mediaController.pause();											
				} catch (Exception e) {
					e.printStackTrace();
				}			
			}

		} else {
	    	mediaController.setVisibility(View.GONE);
			if(mediaController != null) {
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
	 * Ends the session. It stops the navigation thread's loop and the player, and cancels both
	 * prompt timers so no countdown fires after leaving. It also clears active so later error
	 * reports raise no dialog.
	 */
	public void back() {

		enableThread = false;
		mPlayer.stop();				

		if(timerShowStopDialog != null) {
			timerShowStopDialog.cancel();	
		}

		if(timerStopStreaming != null) {
			timerStopStreaming.cancel();
		}
		
		active = false;
		finish();
	}
	
	private void stopPlayer() {
		mPlayer.stop();
	}

	//==========================================================================================	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving mCurrUri lets a recreated screen reuse the stream path instead of reading
		// media_url again.
		outState.putString("uri", mCurrUri);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves touches unhandled by the activity.
		return false;
	}
	
	//==========================================================================================	

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {
		
		Log.d(TAG, String.format("Surface[%s] changed", holder.getSurface()));
		// Each change stores the surface and retries startPlayer, which plays once a URI is also
		// known.
		mSurface = holder.getSurface();	
		startPlayer();	
		firstTime = false;
		
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, String.format("Surface[%s] created", holder.getSurface()));
		holder.setKeepScreenOn(true);
		mSurface = holder.getSurface();
		// The error receiver is registered only while a surface exists and is removed in
		// surfaceDestroyed, so player errors are received only during that time.
		registerReceiver(mErrorHandler, new IntentFilter(
				"cz.norviro.movieplayer.service_command.error"));
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, String.format("Surface[%s] destroyed", holder.getSurface()));
		holder.setKeepScreenOn(false);
		// Clearing mSurface stops startPlayer from playing until a new surface arrives; the player
		// is stopped along with it.
		mSurface = null;
		unregisterReceiver(mErrorHandler);
		stopPlayer();
	}
	//==========================================================================================	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Whatever way the screen ended, its thread, the prompt's timers and an unanswered error
		// dialog go with it.
		enableThread = false;
		if (timerShowStopDialog != null) {
			timerShowStopDialog.cancel();
		}
		if (timerStopStreaming != null) {
			timerStopStreaming.cancel();
		}
		if (errorDialog != null && errorDialog.isShowing()) {
			errorDialog.dismiss();
			Infrastructure.isDialogShowing = false;
		}
		// onDestroy runs however the screen ends, and this is the only place the player is
		// released.
		mPlayer.release();
	}	

	// Implement MediaPlayerControl interface
	@Override
	public boolean canPause() {
		return mPlayer.canPause();
	}

	@Override
	public boolean canSeekBackward() {
		// Paths containing .stream report no seeking in either direction; other streams ask the
		// player.
		return (mCurrUri.contains(".stream")) ? false : mPlayer.canSeekBackward();
	}

	@Override
	public boolean canSeekForward() {
		return (mCurrUri.contains(".stream")) ? false : mPlayer.canSeekForward();
	}

	@Override
	public int getBufferPercentage() {
		return mPlayer.getBufferPercentage();
	}

	@Override
	public int getAudioSessionId() {
		return mPlayer.getAudioSessionId();
	}

	@Override
	public int getCurrentPosition() {
		return mPlayer.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return mPlayer.getDuration();
	}

	@Override
	public boolean isPlaying() {
		return mPlayer.isPlaying();
	}

	@Override
	public void pause() {
		mPlayer.pause();
	}

	@Override
	public void seekTo(int pos) {		
		// A move in a blocked direction returns without seeking: a target behind the position
		// needs canSeekBackward, and one ahead needs canSeekForward. A target equal to the current
		// position passes straight to the player.
		int currPos = mPlayer.getCurrentPosition();
		if ((pos < currPos) && !canSeekBackward())
			return;
		
		if ((pos > currPos) && !canSeekForward())
			return;

		mPlayer.seekTo(pos);
	}

	@Override
	public void start() {
		// start resumes the player rather than starting it again.
		mPlayer.resume();
	}
	
	//==========================================================================================	
	public class ErrorHandler extends BroadcastReceiver {
		private final WeakReference<MediaPlayerVODFFmpegActivity> mActivity;

		public ErrorHandler(MediaPlayerVODFFmpegActivity activity) {
			mActivity = new WeakReference<MediaPlayerVODFFmpegActivity>(activity);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any error broadcast shows the error dialog, which does nothing after back(), then
			// finishes the activity if the reference still holds it.
			showAlertDialog();
			MediaPlayerVODFFmpegActivity activity = mActivity.get();
			if (activity != null)
				activity.finish();
		}
	}	

	//==========================================================================================	
	@Override
	public void onShowMediaInfo() {
		// Lists the current stream path and a fixed video delay in a plain info dialog without
		// buttons.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Info");
		CharSequence[] menuOptions = {
				String.format("URL: %s", mCurrUri),
				// This screen sets no video delay, so the player's stays 0.
				String.format("Video delay: %dmsec", 0)
		};
		builder.setItems(menuOptions, null);
		builder.create().show();
	}

	//==========================================================================================		
	private Thread checkNavigationThread = new Thread(new Runnable() {
            public void run() {
                while(enableThread) {
                    try{
                        runOnUiThread(new Runnable() {
                            public void run() {
                            }
                        });
                        Thread.sleep(15000);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        });
	
	//==========================================================================================		
	@Override
	protected void onStart() {
		super.onStart();
		// Reports screen start and stop to EasyTracker analytics.
		EasyTracker.getInstance(MediaPlayerVODFFmpegActivity.this).activityStart(MediaPlayerVODFFmpegActivity.this);
	}
	
	//==========================================================================================				
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(MediaPlayerVODFFmpegActivity.this).activityStop(MediaPlayerVODFFmpegActivity.this);
	}	

	//==========================================================================================		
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
			
        	if(timerStopStreaming != null) {
        		try {
					timerStopStreaming.cancel();	
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        	
			timerStopStreaming = new Timer();
			// The wait is converted from milliseconds to whole seconds. For a 5000 ms wait the
			// count is 5: ticks at 0 to 4 seconds show 5, 4, 3, 2 and 1 in the message. The tick
			// at 5 seconds finds the count at 0 and calls back().
			countDownTime = (int) (Infrastructure.TIME_WAIT_CONFIRM_TO_STOP_STREAM / 1000);
			timerStopStreaming.schedule(new TimerTask() {				
				@Override
				public void run() {
					try {
						runOnUiThread(new Runnable() {	
							@Override
							public void run() {
							
								// update alertDialog message each second
								if(countDownTime > 0) {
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
			}, 0, 1000); // run each 1 second
        	
			
        }
    } // End StopTask
//==========================================================================================		
}
