/*
 * The interface each player engine implements on top of IPlayer's controls. It adds position and
 * duration queries, frames, media and track info, track and subtitle selection, a drawing surface
 * and event listeners. Every listener is handed the plugin that fired it, so one listener can
 * serve more than one engine.
 */
package cz.norviro.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

/**
 * One player engine behind MediaPlayer: the platform player (HW) or the FFmpeg player (SW).
 */
interface IMediaPlugin extends IPlayer {
	enum Type {
		HW, SW, Unknown
	}

	interface OnPreparedListener {
		void onPrepared(IMediaPlugin plugin);
	}

	interface OnCompletionListener {
		void onCompletion(IMediaPlugin plugin);
	}

	interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(IMediaPlugin plugin, int width, int height);
	}

	interface OnErrorListener {
		boolean onError(IMediaPlugin plugin, int what, int extra);
	}

	interface OnBufferingUpdateListener {
		void onBufferingUpdate(IMediaPlugin plugin, int percent);
	}

	int getAudioSession();

	int getCurrentPosition();

	int getDuration();

	Bitmap getFrameAtTime(long time);

	MediaInfo getMediaInfo();

	/**
	 * Tracks use the platform MediaPlayer.TrackInfo type, the same type that selectTrack takes.
	 */
	MediaPlayer.TrackInfo[] getTracksInfo();

	Type getType();

	boolean isPlaying();

	void prepareAsync();

	void reset();

	void selectTrack(MediaPlayer.TrackInfo track);

	void setAudioStreamType(int streamtype);

	void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

	void setOnCompletionListener(OnCompletionListener listener);

	void setOnErrorListener(OnErrorListener listener);

	void setOnPreparedListener(OnPreparedListener listener);

	void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

	void setSurface(Surface surface);

	void setTimedTextSource(Context context, String path, String mime) throws IOException;

	void setVideoDelay(int milis);
}
