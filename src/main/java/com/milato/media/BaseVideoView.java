/*
 * Declares the playback contract for a SurfaceView-based video view: position and duration
 * queries, pause, resume, seek and stop controls, a path setter, and one setter per nested
 * callback interface. FFmpegVideoView supplies a concrete player behind it, so callers can depend
 * on this type alone. The nested listener interfaces pass plain ints or nothing at all rather than
 * a player object, which keeps callbacks free of any particular media library.
 */
package com.milato.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public abstract class BaseVideoView extends SurfaceView {
	public BaseVideoView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public BaseVideoView(Context context) 
	{
		super(context);
	}

	public abstract int getCurrentPosition();
	public abstract int getDuration();
	public abstract boolean isPlaying();
	public abstract void pause();
	public abstract void resume();
	public abstract void seekTo(int pos);
	public abstract void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);
	public abstract void setOnCompletionListener(OnCompletionListener listener);
	public abstract void setOnErrorListener(OnErrorListener listener);
	public abstract void setOnInfoListener(OnInfoListener listener);
	public abstract void setOnPreparedListener(OnPreparedListener listener);
	public abstract void setOnSeekCompleteListener(OnSeekCompleteListener listener);
	public abstract void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);
	public abstract void setVideoPath(String path);
	/**
	 * startPlayer begins playback of the set path, whereas resume continues after pause;
	 * FFmpegVideoView keeps these two paths separate.
	 */
	public abstract void startPlayer();
	public abstract void stopPlayback();

	
	public interface OnBufferingUpdateListener
	{
		void onBufferingUpdate(int percent);
	}

	public interface OnCompletionListener
	{
		void onCompletion();
	}

	public interface OnErrorListener
	{
		boolean onError(int what, int extra);
	}

	public interface OnInfoListener
	{
		boolean onInfo(int what, int extra);
	}

	public interface OnPreparedListener
	{
		void onPrepared();
	}
	
	/**
	 * Unlike the other listeners, this one has no setter here; FFmpegVideoView implements it
	 * itself to show its info dialog.
	 */
	public interface MediaInfoListener
	{
		void onShowMediaInfo();
	}
	public interface OnSeekCompleteListener {
		void onSeekComplete();
	}
	
	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(int width, int height);
	}
}
