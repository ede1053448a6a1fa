/*
 * Plays a video path on this SurfaceView through an external MediaPlayer and exposes it both as a
 * BaseVideoView and as an Android MediaController control. Playback follows the surface lifecycle.
 * surfaceCreated stores the Surface and registers ErrorHandler for an error broadcast,
 * surfaceChanged starts an idle, unpaused player, and surfaceDestroyed unregisters the receiver
 * and stops the player. setVideoPath starts playback at once only when a surface already exists;
 * otherwise the next surfaceChanged starts it. Errors reach the OnErrorListener only through that
 * broadcast.
 */
package com.milato.media;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.MediaController;

import cz.norviro.media.MediaPlayer;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class FFmpegVideoView extends BaseVideoView implements MediaController.MediaPlayerControl, BaseVideoView.MediaInfoListener {
	private final static String TAG = "FFmpegVideoView";
	private MediaPlayer mPlayer;
	private Context mContext;
	private int mVideoDelay;
	private String mCurrUri = "";
	private Surface mSurface;
	private ErrorHandler mErrorHandler;
	private OnPreparedListener mOnPreparedListener;
	private OnCompletionListener mOnCompletionListener;
	private OnErrorListener mOnErrorListener;
	private String videoPath;
	/** Set by pause() and cleared by every start, resume and stop. */
	private boolean mPaused;

	SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d(TAG, String.format("Surface[%s] destroyed", holder.getSurface()));
			holder.setKeepScreenOn(false);
			mSurface = null;
			// Pairs with the registration in surfaceCreated, so the error receiver is registered
			// only while a surface exists.
			mContext.unregisterReceiver(mErrorHandler);
			stopPlayer();
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.d(TAG, String.format("Surface[%s] created", holder.getSurface()));
			holder.setKeepScreenOn(true);
			mSurface = holder.getSurface();
			mContext.registerReceiver(mErrorHandler, new IntentFilter("cz.norviro.movieplayer.service_command.error"));
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			Log.d(TAG, String.format("Surface[%s] changed", holder.getSurface()));
			// surfaceChanged follows surfaceCreated, so an idle player is started here; one that the
			// user paused keeps its place. onPrepared is reported from this view, after startPlayer,
			// not by the player.
			mSurface = holder.getSurface();
			if (mPlayer!= null && !mPlayer.isPlaying() && !mPaused) {
				startPlayer();
				if(mOnPreparedListener != null) mOnPreparedListener.onPrepared();
			}
		}
	};

	public FFmpegVideoView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mContext = context;
		// Each constructor builds the player and the error receiver before initVideoView attaches
		// the surface callback, because those callbacks use both.
		mPlayer = new MediaPlayer();
		mErrorHandler = new ErrorHandler(mContext);
		initVideoView();
	}

	public FFmpegVideoView(Context context) {
		super(context);
		mContext = context;
		mPlayer = new MediaPlayer();
		mErrorHandler = new ErrorHandler(mContext);
		initVideoView();
	}

	public FFmpegVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs, 0);
		mContext = context;
		mPlayer = new MediaPlayer();
		mErrorHandler = new ErrorHandler(mContext);
		initVideoView();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Takes the size part of each spec whatever its mode, so the view fills the space it is
		// offered; the video's own dimensions play no part.
		setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
	}

	/**
	 * Example with desiredSize 640 and a spec size of 480: AT_MOST gives min(640, 480) = 480,
	 * EXACTLY gives 480, and UNSPECIFIED or any other mode gives 640.
	 */
	public int resolveAdjustedSize(int desiredSize, int measureSpec) {
		int result = desiredSize;
		int specMode = View.MeasureSpec.getMode(measureSpec);
		int specSize = View.MeasureSpec.getSize(measureSpec);
		switch (specMode) {
		case MeasureSpec.AT_MOST:
			result = Math.min(desiredSize, specSize);
			break;
		case MeasureSpec.UNSPECIFIED:
			result = desiredSize;
			break;
		case MeasureSpec.EXACTLY:
			result = specSize;
			break;
		default:
			result = desiredSize;
			break;
		}
		return result;
	}

	private void initVideoView() {
		getHolder().addCallback(mSHCallback);
		getHolder().setType(3);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	@Override
	public void setVideoPath(String path) {
		// videoPath drives startPlayer, while mCurrUri is what the seek checks and the info dialog
		// read.
		videoPath = path;
		mCurrUri = path;
		if(mSurface != null) {
			startPlayer();
		}
	}
	
	@Override
	public void setOnPreparedListener(OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	@Override
	public void setOnErrorListener(OnErrorListener l) {
		mOnErrorListener = l;
	}

	@Override
	public void startPlayer() {
		// Does nothing unless there is both a surface and a non-blank path; every call that passes
		// this check sets the data source again before starting.
		if(mSurface != null && videoPath != null && videoPath.trim().length() > 0) {
			try {
				mPlayer.setDataSource(mContext, Uri.parse(videoPath));
			}
			catch (IOException e) {
				// An IOException from setDataSource becomes an unchecked RuntimeException, which
				// reaches the caller of setVideoPath or surfaceChanged uncaught.
				throw new RuntimeException(e);
			}
			mPaused = false;
			mPlayer.setSurface(mSurface);
			mPlayer.start();
		}
	}

	private void stopPlayer() {
		mPaused = false;
		mPlayer.stop();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning false leaves every touch unconsumed, so it passes on to the parent view.
		return false;
	}

	protected void release() {
		mPlayer.release();
	}

	@Override
	public boolean canPause() {
		return mPlayer.canPause();
	}

	@Override
	public boolean canSeekBackward() {
		return mCurrUri.contains(".stream")?false:mPlayer.canSeekBackward();
	}

	@Override
	public boolean canSeekForward() {
		return mCurrUri.contains(".stream")?false:mPlayer.canSeekForward();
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
		mPaused = true;
		mPlayer.pause();
	}

	@Override
	public void seekTo(int pos) {
		int currPos = mPlayer.getCurrentPosition();
		// Example: at position 30000, seekTo(10000) on a ".stream" URI returns without seeking. A
		// target equal to the current position goes to the player without either check.
		if ((pos < currPos && !canSeekBackward()) || (pos > currPos && !canSeekForward())) {
			return;
		}
		mPlayer.seekTo(pos);
	}

	@Override
	public void start() {
		// MediaController's start resumes rather than calling startPlayer, so the data source is
		// not set again.
		mPaused = false;
		mPlayer.resume();
	}
	@Override
	public void onShowMediaInfo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Info");
		// The items have no click listener, so the dialog only displays the URL and the video
		// delay.
		CharSequence items[] = new CharSequence[] { String.format("URL: %s", mCurrUri), String.format("Video delay: %dmsec", mVideoDelay) };
		builder.setItems(items, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	public class ErrorHandler extends BroadcastReceiver {
		public ErrorHandler(Context activity) {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any matching broadcast becomes onError(0, 0), and the listener's return value is
			// ignored.
			if(mOnErrorListener != null) mOnErrorListener.onError(0,0);
		}
	}
	@Override
	public void stopPlayback() {
		// Goes through stopPlayer, so mPaused is cleared and a later surfaceChanged may start
		// playback again.
		stopPlayer();
	}
	@Override
	public void resume() {
		mPaused = false;
		mPlayer.resume();
	}
	
	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
		
	}
	@Override
	public void setOnInfoListener(OnInfoListener l) {
		
	}
	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
	}
	@Override
	public void setOnVideoSizeChangedListener(
			OnVideoSizeChangedListener listener) {
	}
}
