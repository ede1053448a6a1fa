package cz.norviro.media;

import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

/**
 * Stand-in for the Java face of the native FFmpeg player (library "swmediaplayer"), which can't
 * be had here. It hands playback on to the platform MediaPlayer, with the FFmpeg player's own
 * listener types.
 */
public class FFMediaPlayer {
	public interface OnPreparedListener {
		void onPrepared(FFMediaPlayer player);
	}

	public interface OnCompletionListener {
		void onCompletion(FFMediaPlayer player);
	}

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(FFMediaPlayer player, int width, int height);
	}

	public interface OnErrorListener {
		boolean onError(FFMediaPlayer player, int what, int extra);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(FFMediaPlayer player, int percent);
	}

	private final MediaPlayer mPlayer = new MediaPlayer();

	public void setDataSource(String path) throws IOException {
		mPlayer.setDataSource(path);
	}

	public void prepareAsync() {
		mPlayer.prepareAsync();
	}

	public void start() {
		mPlayer.start();
	}

	public void pause() {
		mPlayer.pause();
	}

	public void stop() {
		mPlayer.stop();
	}

	public void seekTo(int msec) {
		mPlayer.seekTo(msec);
	}

	public void reset() {
		mPlayer.reset();
	}

	public void release() {
		mPlayer.release();
	}

	public boolean isPlaying() {
		return mPlayer.isPlaying();
	}

	public int getCurrentPosition() {
		return mPlayer.getCurrentPosition();
	}

	public int getDuration() {
		return mPlayer.getDuration();
	}

	public void setSurface(Surface surface) {
		mPlayer.setSurface(surface);
	}

	public void setVideoDelay(int milis) {
	}

	public void setOnPreparedListener(final OnPreparedListener listener) {
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				listener.onPrepared(FFMediaPlayer.this);
			}
		});
	}

	public void setOnCompletionListener(final OnCompletionListener listener) {
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				listener.onCompletion(FFMediaPlayer.this);
			}
		});
	}

	public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
		mPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				listener.onVideoSizeChanged(FFMediaPlayer.this, width, height);
			}
		});
	}

	public void setOnErrorListener(final OnErrorListener listener) {
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return listener.onError(FFMediaPlayer.this, what, extra);
			}
		});
	}

	public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
		mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				listener.onBufferingUpdate(FFMediaPlayer.this, percent);
			}
		});
	}
}
