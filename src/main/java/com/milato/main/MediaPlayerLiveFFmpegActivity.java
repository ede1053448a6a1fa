/*
 * Plays a live TV channel full screen on a SurfaceView through MediaPlayer, with a channel grid
 * from MasterData, a channel info banner and digit entry from a remote. Tapping a grid item and
 * finishing a typed number both set selectedMediaId and mediaUrls, call showChannelInfo, then
 * changeChannel, which plays the first URL. Playback needs both mCurrUri and mSurface, so
 * startPlayer runs from playVideo and again from surfaceChanged, and only the later call can
 * start. Each start arms StopTask, which shows a stop prompt after TIME_TO_SHOW_STOP_DIALOG and
 * counts down once a second; "yes" re-arms the prompt, while "no" or the count reaching zero calls
 * back(). Screen size and the one-dialog-at-a-time flag are static fields in Infrastructure shared
 * with other screens.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milato.base.Infrastructure;
import com.milato.base.MasterData;
import com.milato.media.BaseVideoView;
import com.milato.model.ContentBase;
import com.milato.utils.AlertUtils;
import com.milato.utils.ConnectionDetector;
import com.milato.utils.DateUtils;
import com.milato.utils.StreamUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.handlerexploit.prime.widgets.RemoteImageView;

import cz.norviro.media.MediaPlayer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public class MediaPlayerLiveFFmpegActivity  extends Activity implements SurfaceHolder.Callback, MediaController.MediaPlayerControl,
BaseVideoView.MediaInfoListener{
	private static final String TAG = "MediaPlayerLiveActivity";
	
	
	/**
	 * Channels backing the grid adapter; onCreate replaces it with MasterData's TV list, or an
	 * empty list when MasterData.allData is null, and the click handler and RemoteThread index
	 * into it.
	 */
	private List<ContentBase> lstData = new ArrayList<ContentBase>();	
	/**
	 * Id of the playing channel, overwritten in onCreate by the "media_id" extra; the adapter and
	 * scrollToSelectedItem compare it with each item's id.
	 */
	private String selectedMediaId = "-1";
    private LinearLayout btnGoBack;
    private LinearLayout remoteListPanel;
    private GridView lstView;	
    /**
     * Candidate URLs for the current channel; changeChannel plays only the element at
     * connectCount.
     */
    private List<String> mediaUrls = null;
    /**
     * Loop flag for checkNavigationThread; back() clears it, and the loop then ends after its
     * current 15 s sleep.
     */
    private boolean enableThread = false;
    /**
     * Set in surfaceCreated and surfaceChanged and cleared in surfaceDestroyed; startPlayer does
     * nothing while it is null.
     */
    private Surface mSurface;
    /**
     * Cleared by back(); once false, showAlertDialog shows nothing.
     */
    private boolean active = true;
    private TextView remoteChannel;
    /**
     * Digits typed on the remote so far; RemoteThread matches it against ContentBase.index and
     * then resets it to "".
     */
    private String remoteChannelIndex="";
    /**
     * Set by the volume and mute keys; the next time system UI becomes visible the overlay stays
     * hidden, navigation is hidden again after 2 s, and the flag is cleared.
     */
    private boolean remoteControllerSupported = false;
    private ProgressBar progressBarThumbnail;
	private LinearLayout llThumbnailContainer;
	private RelativeLayout rlThumbnailContainer;
	private LinearLayout channelInfoSection;
	private TextView channelInfoIndex;
	private TextView channelInfoName;
	private TextView channelInfoDescription;
	private RemoteImageView channelInfoThumbnail;	
	
	/**
	 * Hides the info banner after 7 s; showChannelInfo interrupts the previous one, whose sleep
	 * then throws into its catch and skips the hide, so an older timer cannot hide a newer banner
	 * early.
	 */
	private Thread channelInfoThread = null;
	private String currentPath;
	
	private AlertDialog alertDialogStopStream;
	private Timer timerShowStopDialog;	
	private Timer timerStopStreaming;
	
	/**
	 * Seconds left on the stop prompt, from a millisecond constant: for example 30000 ms gives 30.
	 * StopTask resets it on every prompt.
	 */
	private int countDownTime = (int)(Infrastructure.TIME_WAIT_CONFIRM_TO_STOP_STREAM/1000);
		
	/**
	 * Started once in onCreate; every 15 s while enableThread holds, it posts a runnable to the UI
	 * thread.
	 */
	private Thread checkNavigationThread = new Thread(new Runnable() {
		@Override
		public void run() {
			while(enableThread){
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
	
	/**
	 * Index into mediaUrls; changeChannel resets it to 0.
	 */
	private int connectCount = 0;	
	/**
	 * Grid adapter over lstData; item ids are simply positions.
	 */
	private BaseAdapter itemAdapter = new BaseAdapter(){
		@Override
		public long getItemId(int position) {			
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

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LinearLayout tv;
			// Reuses a recycled row when one is given and inflates list_item_instant_v2 otherwise.
			if (convertView != null){
				tv = (LinearLayout) convertView;												
			}else{
				tv = (LinearLayout) getLayoutInflater().inflate(R.layout.list_item_instant_v2, parent, false);				
			}
			// The row of the playing channel becomes the grid selection; every other row gets a
			// fully transparent background (alpha 0), so a recycled row drops any colour it had.
			if(StringUtils.equals(lstData.get(position).id, selectedMediaId)){
				lstView.setSelection(position);
			}else{
				tv.setBackgroundColor(0x00FFFFFF);
			}		
			TextView tvID = (TextView)tv.findViewById(R.id.item_id);
			tvID.setText(lstData.get(position).index);
			TextView tvName = (TextView)tv.findViewById(R.id.item_name);
			tvName.setText(lstData.get(position).name);			
			return tv;
		}
	};
	
	
	/**
	 * Looks the platform's "navigation_bar_height" dimen up by name; getIdentifier returns 0 when
	 * there is none, and the method then returns 0.
	 */
	public static int getNavigationBarHeight(Context context) {
		Resources resources = context.getResources();
		
		int resourceId = resources.getIdentifier(
				"navigation_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			return resources.getDimensionPixelSize(resourceId);
		}
		return 0;
	}
	/**
	 * Same lookup for "status_bar_height", again 0 when the platform has no such resource.
	 */
	public static int getStatusBarHeight(Context context) {
		Resources resources = context.getResources();
		
		int resourceId = resources.getIdentifier(
				"status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			return resources.getDimensionPixelSize(resourceId);
		}
		return 0;
	}
	
	/**
	 * Builds the UI, reads the launch extras, sizes the player area and adds the SurfaceView whose
	 * callbacks drive playback. The launching intent must carry extras, because the bundle is read
	 * without a null check. The stop prompt is built here once and reused by every StopTask.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Publishes this activity as the current context for shared code in Infrastructure.
		Infrastructure.currentContext = this;
		// Hides the navigation bar at once; the visibility listener below reacts when it comes
		// back.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_mediaplayer_live_ffmpeg);
		
		progressBarThumbnail = (ProgressBar)findViewById(R.id.progressbar_loading_channel_thumbnail);
		
		llThumbnailContainer = (LinearLayout)findViewById(R.id.linearlayout_thumbnail_container);
		rlThumbnailContainer = (RelativeLayout)findViewById(R.id.relativelayout_thumbnail_container);
		
		layoutContainer = (FrameLayout)findViewById(R.id.video_container);
		
		Point point = getRealSize();	
		
		// FULLSCREEN_W and FULLSCREEN_H are static, so they are computed only while still unset.
		// For example, a width of 1920 and a 48 px navigation bar give 1968.
		if(Infrastructure.FULLSCREEN_W <= 0){
			Infrastructure.FULLSCREEN_W =  point.x + getNavigationBarHeight(MediaPlayerLiveFFmpegActivity.this);		
		}
		
		// Height adds the status bar height in the same way, for example 1080 + 25 = 1105.
		if(Infrastructure.FULLSCREEN_H <= 0){
			Infrastructure.FULLSCREEN_H =  point.y + getStatusBarHeight(MediaPlayerLiveFFmpegActivity.this);		
		}

		// Focus goes to the grid so that D-pad keys move through the channels.
		lstView = (GridView) findViewById(R.id.item_list_instant_container);
		lstView.setFocusable(true);
		lstView.requestFocus();
		lstView.requestFocusFromTouch();
		
		final Intent intent 	= getIntent();
		final Bundle bundle 	= intent.getExtras();
				
		if(MasterData.allData != null)
			lstData = MasterData.allData.getListTV();
		else lstData = new ArrayList<ContentBase>();
		
		selectedMediaId = bundle.getString("media_id");
		mediaUrls = bundle.getStringArrayList("media_url");
		
		String channelIndex = bundle.getString("media_index");
		String channelName = bundle.getString("media_name");
		String channelDescription = bundle.getString("media_description");
		String channelThumbnail = bundle.getString("media_thumbnail");
				
		channelInfoIndex = (TextView)findViewById(R.id.channel_info_index);
		channelInfoName = (TextView)findViewById(R.id.channel_info_name);
		channelInfoDescription = (TextView)findViewById(R.id.channel_info_description);
		channelInfoThumbnail = (RemoteImageView)findViewById(R.id.channel_info_thumbnail);
		channelInfoSection = (LinearLayout)findViewById(R.id.channel_info_section);		
		
		showChannelInfo(channelIndex, channelName, channelDescription, channelThumbnail);
		
		lstView.setAdapter(itemAdapter);
		scrollToSelectedItem();
		// Hides the panel, records the choice in latestLiveTVId, and refreshes the grid so the
		// selection moves before switching to the new channel's first URL.
		lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				remoteListPanel.setVisibility(View.GONE);
				
				selectedMediaId = lstData.get(position).id;
				Infrastructure.latestLiveTVId = selectedMediaId;
				mediaUrls = lstData.get(position).content_url;
				String channelName = lstData.get(position).name;
				String channelIndex = lstData.get(position).index;
				String channelDescription = lstData.get(position).description;
				String channelThumbnail = lstData.get(position).logo_image_url;
				
				itemAdapter.notifyDataSetChanged();							
				
				showChannelInfo(channelIndex, channelName, channelDescription, channelThumbnail);
				changeChannel(mediaUrls);				
				
			}
		});
		
		
		// A URI saved by onSaveInstanceState comes first; otherwise a "uri" intent extra is used,
		// if one is present.
		mCurrUri = getUri(savedInstanceState);
        if (mCurrUri == null) {
            mCurrUri = getUri(getIntent());
        }        	
        
        // The container takes the full-screen size, and the new SurfaceView reports its lifecycle
        // to this activity's SurfaceHolder.Callback methods.
        RelativeLayout ffmpeg_container = (RelativeLayout)findViewById(R.id.ffmpeg_container);
        ffmpeg_container.getLayoutParams().width = Infrastructure.FULLSCREEN_W;
        ffmpeg_container.getLayoutParams().height = Infrastructure.FULLSCREEN_H;
        SurfaceView view = new SurfaceView(MediaPlayerLiveFFmpegActivity.this);				
		view.getHolder().addCallback(MediaPlayerLiveFFmpegActivity.this);
		ffmpeg_container.addView(view);
		
        
		// After 1 s, if no URI was restored, plays the first URL from the extras. If the surface
		// is not ready yet, playVideo still stores mCurrUri and surfaceChanged starts it later.
		new CountDownTimer(1000, 1000) {
            public void onTick(long millisUntilFinished) { }
            public void onFinish() {
            	if(mCurrUri == null)
            		changeChannel(mediaUrls);
            }
         }.start();
	
		
		remoteListPanel = (LinearLayout) findViewById(R.id.righ_panel);
		
		// Set before start() so the loop's first check passes.
		enableThread = true;
		checkNavigationThread.start();
		
		btnGoBack = (LinearLayout)findViewById(R.id.btn_goback);
		btnGoBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		
		remoteChannel = (TextView)findViewById(R.id.remote_channel_index);
		
		// An exact match with HIDE_NAVIGATION, not a bit test, hides the overlay and lets
		// FULLSCREEN_H grow to the container's measured height. Any other value shows the overlay
		// with grid focus, unless a volume key set remoteControllerSupported; in that case
		// navigation is hidden again after 2 s and the flag is cleared.
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {			
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				if(visibility == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
					overlay.setVisibility(View.GONE);					
					
					if( Infrastructure.FULLSCREEN_H <=0 || Infrastructure.FULLSCREEN_H < layoutContainer.getMeasuredHeight()  )
						Infrastructure.FULLSCREEN_H = layoutContainer.getMeasuredHeight();
				
				} else {
					if(!remoteControllerSupported){
						overlay.setVisibility(View.VISIBLE);
						lstView.requestFocus();
						lstView.requestFocusFromTouch();
						scrollToSelectedItem();	
					}else{
						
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
					 
				}
				    
				 
			}
		});
		// overlay is the right-hand panel under another name; onKeyDown, the visibility listener
		// and the prompt's "yes" button all toggle it through this field.
		overlay = remoteListPanel;	
		// Not cancelable, so only its two buttons close it.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo));
    	builder.setTitle(getString(R.string.dialog_stop_stream_title));
    	builder.setMessage(getString(R.string.dialog_stop_stream_body));
    	// timerStopStreaming is non-null only after a StopTask has run. "Yes" stops the countdown
    	// and schedules a new StopTask on timerShowStopDialog, so the prompt returns after
    	// TIME_TO_SHOW_STOP_DIALOG, and then hides the overlay and navigation.
    	builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialogStopStream.dismiss();
				if(timerStopStreaming != null){
					try{
						timerStopStreaming.cancel();
						timerShowStopDialog.schedule(new StopTask(), Infrastructure.TIME_TO_SHOW_STOP_DIALOG);
						overlay.setVisibility(View.GONE);
						getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);					
						getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
					}catch(Exception e){
						e.printStackTrace();
					}
				}				
			}
		});
    	// "No" leaves the screen through back(), which stops the player.
    	builder.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					back();
				}catch(Exception e){
					e.printStackTrace();
				}				
			}
		});
    	builder.setCancelable(false);
    	alertDialogStopStream = builder.create();
	}	
		
	/**
	 * The description row is hidden when the text is empty. The thumbnail is cleared before a new
	 * URL loads, so the previous logo never shows under the new name. With no URL, the thumbnail
	 * container gets width 0 and the text takes the space.
	 */
	private void showChannelInfo(String channelIndex, String channelName, String description, String thumbnailUrl){
		try{
			if(channelInfoThread != null && channelInfoThread.isAlive())
				channelInfoThread.interrupt();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		channelInfoIndex.setText(channelIndex);
		channelInfoName.setText(channelName);
		if(StringUtils.isNotEmpty(description)){
			channelInfoDescription.setText(description);
			channelInfoDescription.setVisibility(View.VISIBLE);
		}else
			channelInfoDescription.setVisibility(View.GONE);

		channelInfoThumbnail.setBackgroundResource(0);
		channelInfoThumbnail.setBackgroundColor(0);
		channelInfoThumbnail.setImageResource(android.R.color.transparent);
		
		LinearLayout.LayoutParams rParamsHide = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams rParamsShow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);		
		if (StringUtils.isNotEmpty(thumbnailUrl)) {
			rlThumbnailContainer.setLayoutParams(rParamsShow);
			llThumbnailContainer.setVisibility(View.VISIBLE);
			channelInfoThumbnail.setImageURL(thumbnailUrl);
		} else{
			rlThumbnailContainer.setLayoutParams(rParamsHide);
			llThumbnailContainer.setVisibility(View.GONE);
		}
		
		channelInfoSection.setVisibility(View.VISIBLE);
		// A fresh thread each time; it hides the banner 7 s later unless the next call interrupts
		// it.
		channelInfoThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					Thread.sleep(7000);
					runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							channelInfoSection.setVisibility(View.GONE);					
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		channelInfoThread.start();
		
	}
	/**
	 * Linear search by id; when nothing matches, the grid selection is left unchanged.
	 */
	private void scrollToSelectedItem() {		
		for(int i = 0; i < lstData.size(); i++){
			if(selectedMediaId.equals(lstData.get(i).id)){
				lstView.setSelection(i);			
				break;
			}
		}		
	}
	
	/**
	 * For API levels below 13, or when the reflective calls throw, the point stays (0,0), so the
	 * full-screen sizes reduce to the bar heights.
	 */
	@SuppressLint("NewApi")
	private Point getRealSize(){
		Display display = getWindowManager().getDefaultDisplay();
		Point real = new Point(0,0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		    // for jelly bean and up, there is an 'official' way
		    display.getSize(real);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
		    // for 13 <= sdk < 16, you need to depend on reflection
		    try {
		    	Method getRawWidth = Display.class.getMethod("getRawWidth");
		    	Method getRawHeight = Display.class.getMethod("getRawHeight");
		        int width = (Integer) getRawWidth.invoke(display);
		        int height = (Integer) getRawHeight.invoke(display);
		        real.set(width, height);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		    
		}
		
		return real;
	}
	
	/**
	 * StreamUtils.getStreamPath turns the channel URL into the URI string that is stored and
	 * played; it is kept even when startPlayer cannot start yet.
	 */
	private void playVideo(String path){		
		mCurrUri = StreamUtils.getStreamPath(path);	
		startPlayer();
	}
	/**
	 * Needs both a URI and a surface. A failing setDataSource shows the error dialog and finishes.
	 * After a successful start, any pending stop-prompt timer is replaced by a new one, so every
	 * start restarts the wait for the prompt.
	 */
	private void startPlayer(){
		if(mCurrUri != null && mSurface != null){			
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
			if( timerShowStopDialog != null ){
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
	
	public void replayVideo(){		
		playVideo(currentPath);
	}
	
	/**
	 * Always plays urls.get(0) after resetting connectCount; an empty list throws
	 * IndexOutOfBoundsException.
	 */
	private void changeChannel(List<String> urls){		
		connectCount = 0;
		playVideo(urls.get(connectCount));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
	
	/**
	 * Shows only while active and while no other screen has set Infrastructure.isDialogShowing, so
	 * only one such dialog appears at a time. Its button clears the flag and leaves through
	 * back(). It is kept in errorDialog so onDestroy can dismiss it and clear the flag.
	 */
	private void showAlertDialog() {		
		if (active) {
			AlertDialog alertDialog = new AlertDialog.Builder(MediaPlayerLiveFFmpegActivity.this).create();
			alertDialog.setCancelable(false);
			alertDialog.setTitle(getString(R.string.error_player_cant_play_title));
			alertDialog.setMessage(getString(R.string.error_player_cant_play_message));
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
				errorDialog = alertDialog;
			}
		}
	}

	/** The error dialog this screen showed, if any. */
	private AlertDialog errorDialog;

	/**
	 * Hides the navigation bar again.
	 */
	public void onClick(View v) {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}
	
	/**
	 * Menu and the four arrow keys (DPAD_UP 19 through DPAD_RIGHT 22) toggle the overlay and are
	 * consumed. Digits build a channel number. Volume and mute set remoteControllerSupported.
	 * Every key other than menu and the arrows still reaches super, so volume keeps working.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "Keycode: " + keyCode);		
		boolean retVal = true;
		if ((KeyEvent.KEYCODE_MENU == keyCode) || (KeyEvent.KEYCODE_DPAD_UP<= keyCode && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT)) {			
			if(overlay.getVisibility() == View.VISIBLE){
				overlay.setVisibility(View.GONE);
			}else{
				overlay.setVisibility(View.VISIBLE);
				lstView.requestFocus();
				lstView.requestFocusFromTouch();
				scrollToSelectedItem();	
			}			
		}else{
			if(KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9){
				remoteChannel.setVisibility(View.VISIBLE);
				// Subtracting KEYCODE_0 turns KEYCODE_0..KEYCODE_9 into the digits 0..9. For
				// example, KEYCODE_5 appends "5", and pressing 1 then 2 builds "12".
				remoteChannelIndex += "" + (keyCode - KeyEvent.KEYCODE_0);
				remoteChannel.setText(remoteChannelIndex);
				
				// Each digit resets the quiet time to 3 ticks. For example, pressing 1 and then 2
				// a second later resets the count, and the channel is chosen about 3 s after the
				// 2.
				remoteThreadCount.set(3);
				
				// One thread at a time; a running thread simply sees the refreshed counter.
				if(remoteThread == null || !remoteThread.isAlive()){
					remoteThread = new RemoteThread();
					remoteThread.start();		
				}			
			}else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_MUTE){
				remoteControllerSupported = true;
			}
			retVal = super.onKeyDown(keyCode, event);			
		}
		
		return retVal;
	}
	
	
	
	/**
	 * Ticks of quiet left before a typed number is applied; atomic because the UI thread sets it
	 * while RemoteThread decrements it.
	 */
	private final AtomicInteger remoteThreadCount = new AtomicInteger();
	private RemoteThread remoteThread;
	/**
	 * Sleeps one second per tick until the counter reaches 0. Then, on the UI thread, it hides the
	 * number and the panel and looks for a channel whose index equals the typed string exactly, so
	 * "07" does not match "7". A match switches channel like a grid tap; either way the typed
	 * digits are cleared.
	 */
	class RemoteThread extends Thread{
		
		@Override
		public void run() {
			try {
				while (remoteThreadCount.get() > 0){
					Thread.sleep(1000);
					remoteThreadCount.decrementAndGet();
				}
			} catch (Exception e) {				
				e.printStackTrace();
			}
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					remoteChannel.setVisibility(View.INVISIBLE);
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
					remoteListPanel.setVisibility(View.GONE);
					
					ContentBase newChannel = null;
					for (int i = 0; i < lstData.size(); i++) {
						ContentBase cb = lstData.get(i);						
						if (StringUtils.equals(cb.index, remoteChannelIndex)) {
							newChannel = cb;
							break;
						}
					}
					
					if (newChannel != null) {

						selectedMediaId = newChannel.id;						
						mediaUrls = newChannel.content_url;
						Infrastructure.latestLiveTVId = selectedMediaId;
						
						String channelName = newChannel.name;						
						String channelDescription = newChannel.description;
						String channelThumbnail = newChannel.logo_image_url;
						itemAdapter.notifyDataSetChanged();
						showChannelInfo(newChannel.index, channelName, channelDescription, channelThumbnail);
						changeChannel(mediaUrls);						
					}
					
					remoteChannelIndex = "";
				}
			});
			super.run();
		}
	}
	
	/**
	 * Leaves through back() rather than super, so the player is stopped before finish.
	 */
	@Override
	public void onBackPressed() {
		back();
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}	
	
	@Override
	protected void onPause() {
		super.onPause();	
		
	}
	
	/**
	 * Every resume first checks connectivity against TEST_CONNECTION_URL. On failure only an alert
	 * is shown and the player is not resumed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		ConnectionDetector cd = ConnectionDetector.getInstance(this);
		cd.connectToUrl(Infrastructure.TEST_CONNECTION_URL, new ConnectionDetector.ConnectionHandler() {
			@Override
			public void onSuccess() {
				// When the connectivity check succeeds and DateUtils.checkValidSSL passes, the
				// player resumes. When that check fails, the dialog sends the user to the system
				// date settings.
				if (DateUtils.checkValidSSL()) {
					try{
						mPlayer.resume();
					}catch(Exception e){
						e.printStackTrace();
					}
					
				} else {
					AlertDialog alertDialog2 = new AlertDialog.Builder(new ContextThemeWrapper(MediaPlayerLiveFFmpegActivity.this, android.R.style.Theme_Holo)).create();
					alertDialog2.setTitle("");
					alertDialog2.setCancelable(false);
					alertDialog2.setMessage(getString(R.string.error_ssl_invalid));
					alertDialog2.setIcon(R.drawable.connection_fail);
					alertDialog2.setButton2(getString(R.string.error_ssl_invalid_reference), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Infrastructure.isDialogShowing = false;
                            startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
                        }
                    });					

					// The date dialog shares the global one-dialog flag, so it is skipped while
					// another dialog is up.
					if (!Infrastructure.isDialogShowing) {						
						alertDialog2.show();
						Infrastructure.isDialogShowing = true;
					}					

				}			
			}

			@Override
			public void onFail() {
				AlertUtils.showAlertDialog(MediaPlayerLiveFFmpegActivity.this,
						getString(R.string.error_connection_fail_title),
						getString(R.string.error_connection_fail_content), false);
			}

		});
	}

	/**
	 * Reached from the back key, the back button, the prompt's "no", the end of the countdown and
	 * the error dialog. It stops the loop and the player, and clears active so no further error
	 * dialog can show.
	 */
	public void back() {
		enableThread = false;
		mPlayer.stop();
		active = false;
		finish();		 
	}
	

    /**
     * The key "uri" matches the one written in onSaveInstanceState.
     */
    private static String getUri(Bundle bundle) {
        return (bundle != null) ? bundle.getString("uri") : null;
    }

    private static String getUri(Intent intent) {
        return (intent == null) ? null : intent.getStringExtra("uri");
    }


	
	/**
	 * One player for the whole activity; stopped by back() and surfaceDestroyed, released only in
	 * onDestroy.
	 */
	private final MediaPlayer mPlayer = new MediaPlayer();
	private final ErrorHandler mErrorHandler = new ErrorHandler(this);
	
	/**
	 * Registered only while the surface exists. Any matching broadcast shows the error dialog and
	 * finishes the activity, reached through a WeakReference and finished only if still there.
	 */
	public class ErrorHandler extends BroadcastReceiver {
		private final WeakReference<MediaPlayerLiveFFmpegActivity> mActivity;		

		public ErrorHandler(MediaPlayerLiveFFmpegActivity v) {
			mActivity = new WeakReference<MediaPlayerLiveFFmpegActivity>(v);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {	
			showAlertDialog();
			MediaPlayerLiveFFmpegActivity activity = mActivity.get();
			if (activity != null) {
				activity.finish();
			}
		}
	}
	private FrameLayout layoutContainer;
	/**
	 * URI string now playing or waiting for a surface; saved under "uri" and read by the seek
	 * checks and the info dialog.
	 */
	private String mCurrUri;
	private View overlay;
	boolean firstTime = true;
	
	/**
	 * The saved URI lets a recreated screen skip the 1 s changeChannel and restart the same stream
	 * from surfaceChanged.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putString("uri", mCurrUri);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {	
		return false;
	}
	
	/**
	 * Can run more than once; each call reruns startPlayer with the current URI, which sets the
	 * data source again and restarts the stop-prompt timer.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, String.format("Surface[%s] changed", holder.getSurface()));
		mSurface = holder.getSurface();
		startPlayer();
		firstTime = false;
		
		
	}
	
	/**
	 * The error receiver registered here is unregistered in surfaceDestroyed, so the two calls
	 * stay paired.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, String.format("Surface[%s] created", holder.getSurface()));
		holder.setKeepScreenOn(true);
		mSurface = holder.getSurface();	
		registerReceiver(mErrorHandler, new IntentFilter("cz.norviro.movieplayer.service_command.error"));
	}
	
	/**
	 * The surface is cleared first, so startPlayer cannot start again until a new surface arrives.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, String.format("Surface[%s] destroyed", holder.getSurface()));
		holder.setKeepScreenOn(false);
		mSurface = null;		
		unregisterReceiver(mErrorHandler);
		stopPlayer();
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The prompt's timers and an unanswered error dialog go with the screen.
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
		// Released last, after the timers that could call back(), and through it mPlayer.stop(),
		// are cancelled.
		mPlayer.release();
	}
	
	private void stopPlayer() {
		mPlayer.stop();
	}

	@Override
	public boolean canPause() {
		return mPlayer.canPause();
	}

	/**
	 * Reads mCurrUri directly, so it expects a URI to have been set.
	 */
	@Override
	public boolean canSeekBackward() {
		// ".stream" sources are live and cannot seek
		if(mCurrUri.contains(".stream")){
			return false;
		}else{
			return mPlayer.canSeekBackward();
		}		
	}

	@Override
	public boolean canSeekForward() {
		// ".stream" sources are live and cannot seek
		if(mCurrUri.contains(".stream")){
			return false;
		}else
			return mPlayer.canSeekForward();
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

	/**
	 * Refuses a seek in a direction the source cannot go. For example, at 10000 ms a seek to 5000
	 * on a ".stream" URI is ignored; a seek to the current position passes both checks.
	 */
	@Override
	public void seekTo(int pos) {
		int currPos = mPlayer.getCurrentPosition();
        // check ranges
        if ((pos < currPos) && !canSeekBackward())
            return;
        if ((pos > currPos) && !canSeekForward())
            return;

        mPlayer.seekTo(pos);		
	}

	/**
	 * Uses resume rather than a fresh start, so the media controller's play button continues
	 * playback after pause.
	 */
	@Override
	public void start() {
		mPlayer.resume();		
	}

	/**
	 * Lists the current URI and a fixed 0 ms delay in a plain item dialog.
	 */
	@Override
	public void onShowMediaInfo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Info");
        builder.setItems(new CharSequence[] {
                String.format("URL: %s", mCurrUri),
                // This screen sets no video delay, so the player's stays 0.
                String.format("Video delay: %dmsec", 0)
        }, null);
        
        AlertDialog alert = builder.create();
        alert.show();
		
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        // EasyTracker activityStart and activityStop are paired with onStart and onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
    
    /**
     * Runs on the Timer thread, so showing the prompt is posted to the UI thread. It then replaces
     * any running countdown with one that ticks every second from now.
     */
    private class StopTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{
						alertDialogStopStream.show();
					}catch(Exception e){
						e.printStackTrace();
					}
					
				}
			});		
			
			if(timerStopStreaming != null){
				try {
					timerStopStreaming.cancel();					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			timerStopStreaming = new Timer();
			// Reset here, not in the tick, so every prompt counts down in full.
			countDownTime = (int)(Infrastructure.TIME_WAIT_CONFIRM_TO_STOP_STREAM/1000);
			timerStopStreaming.schedule(new TimerTask() {
				@Override
				public void run() {
					try{
						runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								// Shows the current value, then decrements. With 30, the message
								// reads 30 through 1 over ticks 0 to 29, and the tick at about 30
								// s cancels the timer and calls back().
								if(countDownTime > 0){
									alertDialogStopStream.setMessage(getString(R.string.dialog_stop_stream_body, countDownTime--));
								}else{
									// The count is over: this timer has done its work.
									timerStopStreaming.cancel();
									back();
								}
							}
						});	
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}, 0, 1000);
		}
	}
}
