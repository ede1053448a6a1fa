/*
 * Wraps one media plugin obtained from MediaPluginProvider and drives it through two states:
 * mCurrentState tracks where the plugin is, and mTargetState tracks what the caller last asked
 * for. Callers set a data source, optionally a surface, then call start. start registers a fresh
 * handler as listener, begins asynchronous preparation and records PLAYING as the target. When the
 * plugin reports prepared, the handler replays the target through resume, pause or stop. Playback
 * state, errors and audio effect session open and close are broadcast as intents through the
 * stored context; an SW plugin reporting a height of at least 720 is swapped for an HW plugin
 * after preparation.
 */
package cz.norviro.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import cz.norviro.media.IMediaPlugin.Type;

import java.io.IOException;

public final class MediaPlayer
{
   private static final String TAG = "MediaPlayer";

   public static final String ACTION_PLAY = "cz.norviro.movieplayer.service_command.play";
   public static final String ACTION_STATE = "cz.norviro.movieplayer.service_command.state";
   public static final String ACTION_PAUSE = "cz.norviro.movieplayer.service_command.pause";
   public static final String ACTION_RESUME = "cz.norviro.movieplayer.service_command.resume";
   public static final String ACTION_SEEK = "cz.norviro.movieplayer.service_command.seek";
   public static final String ACTION_TEXT = "cz.norviro.movieplayer.service_command.text";
   public static final String ACTION_ERROR = "cz.norviro.movieplayer.service_command.error";
   /**
    * Broadcast with ACTION_STATE; its value is one of the three EXTRA_STATE_* strings below.
    */
   public static final String EXTRA_STATE = "cz.norviro.movieplayer.service_extra.state";
   public static final String EXTRA_STATE_PLAYING = "cz.norviro.movieplayer.service_extra.state.playing";
   public static final String EXTRA_STATE_PAUSED = "cz.norviro.movieplayer.service_extra.state.paused";
   public static final String EXTRA_STATE_STOPPED = "cz.norviro.movieplayer.service_extra.state.stopped";
   public static final String EXTRA_PACKAGE_NAME = "android.media.extra.PACKAGE_NAME";
   public static final String EXTRA_ERROR_MSG = "cz.norviro.movieplayer.service_extra.error_msg";
   public static final String EXTRA_ERROR_CODE = "cz.norviro.movieplayer.service_extra.error_code";
   public static final String EXTRA_TEXT = "cz.norviro.movieplayer.service_extra.text";
   public static final String EXTRA_AUDIO_SESSION = "android.media.extra.AUDIO_SESSION";
   public static final String EXTRA_CONTENT_TYPE = "android.media.extra.CONTENT_TYPE";
   public static final String ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION = "android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION";
   public static final String ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION = "android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION";
   public static final String ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL = "android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL";
   public static final int CONTENT_TYPE_MUSIC = 0;
   public static final int CONTENT_TYPE_MOVIE = 1;

   /**
    * Calls that arrive before preparation only change the target; the handler applies the target
    * once the plugin reaches PREPARED.
    */
   private enum PlayerState
   {
      ERROR,
      IDLE,
      PREPARING,
      PREPARED,
      PLAYING,
      PAUSED,
      PLAYBACK_COMPLETED
   }

   /**
    * start creates a new instance for each plugin it prepares, so callbacks always write into the
    * enclosing player's fields.
    */
   private final class MediaPlayerHandler implements
      IMediaPlugin.OnErrorListener,
      IMediaPlugin.OnPreparedListener,
      IMediaPlugin.OnCompletionListener,
      IMediaPlugin.OnVideoSizeChangedListener,
      IMediaPlugin.OnBufferingUpdateListener
   {
      /**
       * IDLE, ERROR, PREPARING and PREPARED targets do nothing. Example: pause during preparation
       * sets the target to PAUSED, so on prepare pause runs, finds the plugin not playing, and
       * sends no broadcast.
       */
      private void processTargetState()
      {
         switch (mTargetState) {
            case PLAYING:
               resume();
               break;
            case PAUSED:
               pause();
               break;
            case PLAYBACK_COMPLETED:
               stop();
               break;
         }
      }

      public void onBufferingUpdate(IMediaPlugin plugin, int percent)
      {
         // Replaces the -1 or 100 set by setDataSource.
         mBufferPercentage = percent;
      }

      public void onCompletion(IMediaPlugin plugin)
      {
         mCurrentState = PlayerState.PLAYBACK_COMPLETED;
         // With the usual PLAYING target this calls resume, which calls start on the plugin again.
         processTargetState();
      }

      public boolean onError(IMediaPlugin plugin, int what, int extra)
      {
         // The failed plugin is no longer driven. Listeners receive the plugin's "what" value as
         // the error code.
         mCurrentState = mTargetState = PlayerState.ERROR;
         notifyError(String.format("Media player error[%d] with extra[%d]", what, extra), null, what);
         return false;
      }

      public void onPrepared(IMediaPlugin plugin)
      {
         // mVideoHeight is -1 from start unless onVideoSizeChanged ran before this callback, so
         // the switch needs a size report first.
         mCurrentState = PlayerState.PREPARED;
         // Videos of 720 lines or more are handed over to the hardware player
         if (plugin.getType() == Type.SW && mVideoHeight >= 720) {
            try {
               setDataSource(mContext, mUri, Type.HW);
               setSurface(mSurface);
               start();
            }
            catch (IOException e) {
               Log.e(TAG, "Unable switch to stagefright player!", e);
               processTargetState();
            }
         }
         else {
            processTargetState();
         }
      }

      public void onVideoSizeChanged(IMediaPlugin plugin, int width, int height)
      {
         // Both stay -1 from start until the plugin reports a size.
         mVideoWidth = width;
         mVideoHeight = height;
      }
   }


   /**
    * Set to -1 for http, https and rtp sources until the first buffering update, and to 100 for
    * any other scheme.
    */
   private int mBufferPercentage;
   private Context mContext;
   private PlayerState mCurrentState;
   private IMediaPlugin mPlugin;
   /**
    * Milliseconds stored by seekTo before playback is possible; resume applies it only when
    * greater than zero.
    */
   private int mSeekWhenPrepared;
   /**
    * Remembered so the HW swap in onPrepared can attach the same surface.
    */
   private Surface mSurface;
   private PlayerState mTargetState;
   private Uri mUri;
   private int mVideoHeight;
   private int mVideoWidth;

   /**
    * Sends the package name and the plugin's audio session. A plugin that throws
    * UnsupportedOperationException for its session is only logged. Needs mPlugin to be set, so
    * release calls it before clearing the plugin.
    */
   private void notifyAudioEffect(final boolean open)
   {
      try {
         final Intent intent = new Intent(open
            ? ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION
            : ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
         intent.putExtra(EXTRA_PACKAGE_NAME, mContext.getPackageName());
         intent.putExtra(EXTRA_AUDIO_SESSION, mPlugin.getAudioSession());
         mContext.sendBroadcast(intent);
      }
      catch (UnsupportedOperationException e) {
         Log.e(TAG, "Unable to notify audio effect control!", e);
      }
   }

   private void notifyError(String message, Exception e)
   {
      // Internal failures without a plugin code use 1000.
      notifyError(message, e, 1000);
   }

   /**
    * The exception only goes to the log; receivers get the message and code.
    */
   private void notifyError(String message, Exception e, int code)
   {
      Intent intent = new Intent(ACTION_ERROR);
      intent.putExtra(EXTRA_ERROR_MSG, message);
      intent.putExtra(EXTRA_ERROR_CODE, code);
      mContext.sendBroadcast(intent);
      Log.e(TAG, message, e);
   }

   private void notifyState(String state)
   {
      final Intent intent = new Intent(ACTION_STATE);
      intent.putExtra(EXTRA_STATE, state);
      mContext.sendBroadcast(intent);
   }

   /**
    * Does nothing without a plugin. The public release passes false, so a request such as PLAYING
    * survives a source change.
    */
   private void release(boolean clearTargetState)
   {
      if (mPlugin != null) {
         notifyAudioEffect(false);
         mPlugin.reset();
         mPlugin.release();
         mPlugin = null;
         mCurrentState = PlayerState.IDLE;
         if (clearTargetState) {
            mTargetState = PlayerState.IDLE;
         }
      }
   }

   /**
    * Scheme checks are case sensitive: "http" gives -1 while "HTTP" gives 100.
    */
   private void setDataSource(Context context, Uri uri, Type type) throws IOException
   {
      release(false);
      mPlugin = MediaPluginProvider.getPlugin(context, uri, type);
      mContext = context;
      mUri = uri;
      if ("http".equals(uri.getScheme())
         || "https".equals(uri.getScheme())
         || "rtp".equals(uri.getScheme())) {
         mBufferPercentage = -1;
      }
      else {
         mBufferPercentage = 100;
      }
   }

   private boolean isInPlaybackState()
   {
      // True for PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED.
      return (mPlugin != null
         && mCurrentState != PlayerState.ERROR
         && mCurrentState != PlayerState.IDLE
         && mCurrentState != PlayerState.PREPARING);
   }

   public static int getDefaultStreamType()
   {
      // start applies this only to plugins whose type is not SW.
      return AudioManager.STREAM_MUSIC;
   }

   public boolean canPause()
   {
      return isInPlaybackState() ? mPlugin.canPause() : false;
   }

   public boolean canSeekBackward()
   {
      return isInPlaybackState() ? mPlugin.canSeekBackward() : false;
   }

   public boolean canSeekForward()
   {
      return isInPlaybackState() ? mPlugin.canSeekForward() : false;
   }

   /**
    * Requires a plugin from setDataSource; the call goes straight to it, as in getFrameAtTime,
    * getMediaInfo and getType.
    */
   public int getAudioSessionId() throws UnsupportedOperationException
   {
      return mPlugin.getAudioSession();
   }

   public int getBufferPercentage()
   {
      return mBufferPercentage;
   }

   public int getCurrentPosition()
   {
      return isInPlaybackState() ? mPlugin.getCurrentPosition() : 0;
   }

   public int getDuration()
   {
      return isInPlaybackState() ? mPlugin.getDuration() : 0;
   }

   public Bitmap getFrameAtTime(long timeUs) throws UnsupportedOperationException
   {
      return mPlugin.getFrameAtTime(timeUs);
   }

   public MediaInfo getMediaInfo() throws UnsupportedOperationException
   {
      return mPlugin.getMediaInfo();
   }

   public String getType()
   {
      return mPlugin.getType().toString();
   }

   public void getVideoSize(int[] retArray)
   {
      // Fills index 0 with width and index 1 with height, or -1 for both before a size is
      // reported.
      if (retArray == null || retArray.length < 2) {
         throw new IllegalArgumentException();
      }
      retArray[0] = mVideoWidth;
      retArray[1] = mVideoHeight;
   }

   public boolean isPlaying()
   {
      return isInPlaybackState() ? mPlugin.isPlaying() : false;
   }

   public void pause()
   {
      pause(false);
   }

   public void pause(boolean foreground)
   {
      // Pauses only a plugin that reports playing. The target is set regardless, so a pause
      // requested early is replayed after preparation.
      if (isInPlaybackState()) {
         if (mPlugin.isPlaying()) {
            mPlugin.pause();
            mCurrentState = PlayerState.PAUSED;
            notifyState(EXTRA_STATE_PAUSED);
         }
      }
      mTargetState = PlayerState.PAUSED;
   }

   public void release()
   {
      release(false);
   }

   public void resume()
   {
      // Example: seekTo(5000) before preparation stores 5000. When the handler later calls resume,
      // it seeks to 5000, clears the value, then starts the plugin.
      if (isInPlaybackState()) {
         if (mSeekWhenPrepared > 0) {
            seekTo(mSeekWhenPrepared);
            mSeekWhenPrepared = 0;
         }
         mPlugin.start();
         mCurrentState = PlayerState.PLAYING;
         notifyState(EXTRA_STATE_PLAYING);
      }
      mTargetState = PlayerState.PLAYING;
   }

   public void seekTo(int msec)
   {
      if (isInPlaybackState()) {
         mPlugin.seekTo(msec);
      } else {
         // Kept only until preparation completes; resume applies it then.
         mSeekWhenPrepared = msec;
      }
      // The target becomes PLAYING even when paused, so the next replay of the target state
      // resumes playback. The call itself does not restart the plugin.
      mTargetState = PlayerState.PLAYING;
   }

   public void setDataSource(Context context, Uri uri) throws IOException
   {
      // Public sources always begin on the SW plugin; onPrepared may swap to HW.
      setDataSource(context, uri, Type.SW);
   }

   public void setSurface(Surface surface)
   {
      // A plugin must already exist, so setDataSource has to come first.
      if (mPlugin == null) {
         throw new IllegalStateException();
      }
      mPlugin.setSurface(surface);
      mSurface = surface;
   }

   public void setVideoDelay(int delay)
   {
      if (mPlugin == null) {
         throw new IllegalStateException();
      }
      mPlugin.setVideoDelay(delay);
   }

   /**
    * Listeners are registered before prepareAsync so preparation callbacks reach the handler. The
    * state is set to PREPARING first, so the trailing resume only records PLAYING unless
    * preparation has already finished.
    */
   public void start()
   {
      if (mPlugin == null) {
         throw new IllegalStateException();
      }
      try {
         if (mPlugin.getType() != Type.SW) {
            mPlugin.setAudioStreamType(getDefaultStreamType());
         }
         final MediaPlayerHandler handler = new MediaPlayerHandler();
         mPlugin.setOnPreparedListener(handler);
         mPlugin.setOnCompletionListener(handler);
         mPlugin.setOnVideoSizeChangedListener(handler);
         mPlugin.setOnErrorListener(handler);
         mPlugin.setOnBufferingUpdateListener(handler);

         mCurrentState = PlayerState.PREPARING;
         mVideoHeight = mVideoWidth = -1;
         mPlugin.prepareAsync();
         notifyAudioEffect(true);
      }
      catch (RuntimeException e) {
         // Both states become ERROR and the runtime failure is rethrown wrapped; resume is
         // skipped.
         mTargetState = mCurrentState = PlayerState.ERROR;
         throw new RuntimeException(e);
      }
      resume();
   }

   public void stop()
   {
      // The plugin is stopped but kept. The target is recorded so a replay after preparation stops
      // again.
      if (isInPlaybackState()) {
         mPlugin.stop();
         mCurrentState = PlayerState.PLAYBACK_COMPLETED;
         notifyState(EXTRA_STATE_STOPPED);
      }
      mTargetState = PlayerState.PLAYBACK_COMPLETED;
   }

}
