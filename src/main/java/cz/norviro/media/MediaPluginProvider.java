/*
 * Builds a playable IMediaPlugin for a URI and attaches a sidecar .srt subtitle file named after
 * the media. Unless a type is forced, it tries the platform MediaPlayer wrapper first and the
 * native FFMediaPlayer wrapper second. Each wrapper takes its data source and then opens a
 * metadata retriever for the same URI through MetadataRetrieverProvider, which frame and info
 * queries read. Subtitles go either to the platform's timed-text support or to a TextPlayer that
 * the wrapper drives on start, pause, seekTo and stop. Each wrapper owns one InternalListener,
 * which stores the caller's IMediaPlugin listeners and relays base-player callbacks to them with
 * the wrapper as the source.
 */
package cz.norviro.media;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

final class MediaPluginProvider {
	private static final String TAG="MediaPluginProvider";
	
	/**
	 * Passes no forced type, so HW is tried first and SW is the fallback.
	 */
	public static IMediaPlugin getPlugin(Context context, Uri uri) throws IOException {
		return getPlugin(context, uri, null);
	}
	
	public static IMediaPlugin getPlugin(Context context, Uri uri, IMediaPlugin.Type type) throws IOException {
		// With no type given, two attempts are allowed (HW, then SW); a forced type gets exactly
		// one attempt.
		int trys = ((type == null) ? 2 : 1);
		type = ( (type == null) ? IMediaPlugin.Type.HW : type );
		IOException ex = null;
		for (int i=0;i < trys;i++) {
			Log.i(TAG, "Trying player: "+type+" for uri: "+uri);
			IMediaPlugin player = null;
			try {
				switch(type) {
				case HW:
					player = new HWMediaPlugin();
					break;
				case SW:
					player = new SWMediaPlugin();
					break;
				default:
					throw new RuntimeException("Player of type: "+type+" not implemented!");
				}
				// Subtitles are attached only after setDataSource succeeded; a failure in either
				// step lands in the catch below.
				player.setDataSource(context, uri);
				loadSubtitles(player, context, uri);
				return player;
			} catch (Throwable ex2) {
				// Throwable is caught so that Errors also count as a failed attempt, such as a
				// failed native library load in SWMediaPlugin's static block.
				Log.e(TAG, "Unable to select player: "+type, ex2);
				// The half-built player is released so a failed attempt keeps no player alive.
				if (player != null) {
					player.release();
				}
				// Only the last failure is kept: when HW and then SW both fail, the thrown
				// IOException wraps the SW cause.
				ex = new IOException(ex2);
				// Steps to the next type by number: HW (0) becomes SW (1), and SW (1) plus one
				// gives 2, which toType maps to Unknown; with one forced attempt the loop ends
				// before that type is used.
				type = toType(toInt(type)+1);
			}
		}
		throw ex;
	}
	
	/**
	 * Resolves a URI to something the native player and the subtitle lookup can open. For content
	 * URIs this is the MediaStore DATA column of the first row, and for file URIs the path part.
	 * Any other scheme returns the whole URI string, so an http URI comes back unchanged. A
	 * content query with no cursor or no rows also falls back to the URI string.
	 */
	public static String getUriPath(Context context, Uri uri) {
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Video.VideoColumns.DATA }, null, null, null);
				if (cursor != null && cursor.moveToFirst()){
					return cursor.getString(0);
				}
			} finally {
				// Runs even when the row was returned from inside the try, so the cursor is closed
				// on every path.
				if (cursor != null) {
					cursor.close();
				}
			}
		} else if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		return uri.toString();
	}
	
	/**
	 * Swaps the media path's extension for .srt, so /sdcard/film.mkv gives /sdcard/film.srt. Any
	 * exception is logged and swallowed, including the StringIndexOutOfBoundsException from
	 * substring(0, -1) when the path has no dot. Missing subtitles therefore never fail player
	 * selection.
	 */
	private static void loadSubtitles(IMediaPlugin player, Context context, Uri uri) {
		String filePath = getUriPath(context, uri);
		try {
			player.setTimedTextSource(context, filePath.substring(0, filePath.lastIndexOf('.')).concat(".srt"), "application/x-subrip");
		} catch (Exception ex) {
			Log.e(TAG, "Unable to load subtitles for["+filePath+"]!", ex);
		}
	}
	
	/**
	 * Inverse of toType for HW (0) and SW (1); any other type maps to -1.
	 */
	public static int toInt(IMediaPlugin.Type type) {
		int ret;
		switch(type) {
		case HW:
			ret = 0;
			break;
		case SW:
			ret = 1;
			break;
		default:
			ret = -1;
			break;
		}
		return ret;
	}
	
	/**
	 * getPlugin calls this with toInt(type)+1; any int other than 0 or 1 yields Unknown.
	 */
	public static IMediaPlugin.Type toType(int type) {
		IMediaPlugin.Type ret;
		switch(type) {
		case 0:
			ret = IMediaPlugin.Type.HW;
			break;
		case 1:
			ret = IMediaPlugin.Type.SW;
			break;
		default:
			ret = IMediaPlugin.Type.Unknown;
			break;
		}
		return ret;
	}
	
	/**
	 * Wraps the native FFMediaPlayer, which is given a path string rather than a URI.
	 * getAudioSession, getMediaInfo, getTracksInfo, selectTrack and setAudioStreamType throw
	 * UnsupportedOperationException.
	 */
	private static class SWMediaPlugin extends FFMediaPlayer implements IMediaPlugin {
		static {
			// Runs once, when getPlugin first calls new SWMediaPlugin(); a load failure is thrown
			// there as an Error.
			System.loadLibrary("swmediaplayer");
		}
		private final InternalListener mListener;
		/**
		 * Created lazily by setTimedTextSource; null means no subtitles, and every transport
		 * method checks it.
		 */
		private IPlayer mTextPlayer;
		/**
		 * Set by setDataSource; getFrameAtTime dereferences it, so a data source must be set
		 * first.
		 */
		private IMediaMetadataRetriever mRetriever;
		
		public SWMediaPlugin() {
			mListener = new InternalListener(this);
		}
		
		@Override
		public boolean canPause() {
			return true;
		}
		
		@Override
		public boolean canSeekBackward() {
			return true;
		}
		
		@Override
		public boolean canSeekForward() {
			return true;
		}
		
		@Override
		public int getAudioSession() {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public Bitmap getFrameAtTime(long time) {
			return mRetriever.getFrame(time);
		}
		
		@Override
		public MediaInfo getMediaInfo() {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public MediaPlayer.TrackInfo[] getTracksInfo() {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public IMediaPlugin.Type getType() {
			return IMediaPlugin.Type.SW;
		}
		
		@Override
		public void pause() throws IllegalStateException {
			// The base player acts first and the text player follows, keeping subtitles in step
			// with the video; start, seekTo and stop use the same order.
			super.pause();
			if (mTextPlayer != null) {
				mTextPlayer.pause();
			}
		}
		
		@Override
		public void release() {
			if (mTextPlayer != null) {
				mTextPlayer.release();
			}
			// Nulling the retriever stops a later setDataSource from releasing it again.
			if (mRetriever != null) {
				mRetriever.release();
				mRetriever = null;
			}
			super.release();
		}
		
		@Override
		public void seekTo(int msec) throws IllegalStateException {
			super.seekTo(msec);
			if (mTextPlayer != null) {
				mTextPlayer.seekTo(msec);
			}
		}
		
		@Override
		public void selectTrack(MediaPlayer.TrackInfo track) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void setAudioStreamType(int streamtype) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void setDataSource(Context context, Uri uri) throws IOException {
			// The native player opens paths, so content URIs are first resolved through
			// getUriPath.
			super.setDataSource(MediaPluginProvider.getUriPath(context, uri));
			// The previous retriever is released before it is replaced, so repeated setDataSource
			// calls hold only one.
			if (mRetriever != null) {
				mRetriever.release();
			}
			// getRetriever falls back to a dummy that throws on use, so mRetriever is non-null
			// after this line.
			mRetriever = MetadataRetrieverProvider.getRetriever(this, context, uri);
		}
		
		@Override
		public void setOnBufferingUpdateListener(IMediaPlugin.OnBufferingUpdateListener listener) {
			// The caller's listener is stored first, then the shared InternalListener is
			// registered with the base player. It relays each callback with this plugin as the
			// source; the other setters follow the same pattern.
			mListener.setOnBufferingUpdateListener(listener);
			super.setOnBufferingUpdateListener(mListener);
		}
		
		@Override
		public void setOnCompletionListener(IMediaPlugin.OnCompletionListener listener) {
			mListener.setOnCompletionListener(listener);
			super.setOnCompletionListener(mListener);
		}
		
		@Override
		public void setOnErrorListener(IMediaPlugin.OnErrorListener listener) {
			mListener.setOnErrorListener(listener);
			super.setOnErrorListener(mListener);
		}
		
		@Override
		public void setOnPreparedListener(IMediaPlugin.OnPreparedListener listener) {
			mListener.setOnPreparedListener(listener);
			super.setOnPreparedListener(mListener);
		}
		
		@Override
		public void setOnVideoSizeChangedListener(IMediaPlugin.OnVideoSizeChangedListener listener) {
			mListener.setOnVideoSizeChangedListener(listener);
			super.setOnVideoSizeChangedListener(mListener);
		}

		@Override
		public void setTimedTextSource(Context context, String path, String mime) throws IOException {
			// One TextPlayer is reused across calls, and each call only gives it a new source.
			if (mTextPlayer == null) {
				mTextPlayer = new TextPlayer(context, this);
			}
			mTextPlayer.setDataSource(context, Uri.parse(path));
		}
		
		@Override
		public void start() throws IllegalStateException {
			super.start();
			if (mTextPlayer != null) {
				mTextPlayer.start();
			}
		}
		
		@Override
		public void stop() throws IllegalStateException {
			super.stop();
			if (mTextPlayer != null) {
				mTextPlayer.stop();
			}
		}
	}
	
	/**
	 * Wraps the platform MediaPlayer and reaches audio session, track info, track selection and
	 * timed text through Reflection. A method the running platform lacks becomes an
	 * UnsupportedOperationException or a fallback.
	 */
	private static class HWMediaPlugin extends MediaPlayer implements IMediaPlugin {
		private final InternalListener mListener;
		private IPlayer mTextPlayer;
		private IMediaMetadataRetriever mRetriever;
		/** The list that getTracksInfo last returned; a track's place in it is its index. */
		private MediaPlayer.TrackInfo[] mTracks;
		
		public HWMediaPlugin() {
			mListener = new InternalListener(this);
		}
		
		@Override
		public boolean canPause() {
			return true;
		}
		
		@Override
		public boolean canSeekBackward() {
			return true;
		}
		
		@Override
		public boolean canSeekForward() {
			return true;
		}
		
		@Override
		public int getAudioSession() {
			try {
				// Reflection reports any failure as NoSuchMethodException, including a method
				// absent on this platform.
				return ((Integer)Reflection.callMethod(this, "getAudioSessionId")).intValue();
			} catch (NoSuchMethodException ex) {
				throw new UnsupportedOperationException(ex);
			}
		}
		
		@Override
		public Bitmap getFrameAtTime(long time) {
			return mRetriever.getFrame(time);
		}
		
		@Override
		public MediaInfo getMediaInfo() {
			// Reads five metadata keys for the MediaInfo fields; with the dummy retriever this
			// throws UnsupportedOperationException.
			return new MediaInfo(mRetriever.extractMetadata(7),
					mRetriever.extractMetadata(2),
					mRetriever.extractMetadata(1),
					mRetriever.extractMetadata(9),
					mRetriever.extractMetadata(17));
		}
		
		@Override
		public MediaPlayer.TrackInfo[] getTracksInfo() {
			try {
				// The array is kept so that selectTrack can turn a TrackInfo back into the index
				// the platform expects.
				return mTracks = (MediaPlayer.TrackInfo[])Reflection.callMethod(this, "getTrackInfo");
			} catch (NoSuchMethodException ex) {
				throw new UnsupportedOperationException(ex);
			}
		}
		
		@Override
		public IMediaPlugin.Type getType() {
			return IMediaPlugin.Type.HW;
		}

		@Override
		public void pause() throws IllegalStateException {
			super.pause();
			if (mTextPlayer != null) {
				mTextPlayer.pause();
			}
		}
		
		@Override
		public void release() {
			// Text player and retriever are released and nulled before the base player, so neither
			// outlives it.
			if (mTextPlayer != null) {
				mTextPlayer.release();
				mTextPlayer = null;
			}
			if (mRetriever != null) {
				mRetriever.release();
				mRetriever = null;
			}
			super.release();
		}
		
		@Override
		public void seekTo(int msec) throws IllegalStateException {
			super.seekTo(msec);
			if (mTextPlayer != null) {
				mTextPlayer.seekTo(msec);
			}
		}
		
		@Override
		public void selectTrack(MediaPlayer.TrackInfo trackInfo) {
			try {
				// The boxed Integer is matched to an int parameter by Reflection.getTypes. The index is
				// the track's place in the list from getTracksInfo.
				Reflection.callMethod(this, "selectTrack", Arrays.asList(mTracks).indexOf(trackInfo));
			} catch (NoSuchMethodException ex) {
				throw new UnsupportedOperationException(ex);
			}
		}
		
		@Override
		public void setDataSource(Context context, Uri uri) throws IOException,
				IllegalArgumentException, SecurityException,
				IllegalStateException {
			// If the base player rejects the source, the exception leaves before the old retriever
			// is touched.
			super.setDataSource(context, uri);
			if (mRetriever != null) {
				mRetriever.release();
			}
			mRetriever = MetadataRetrieverProvider.getRetriever(this, context, uri);
		}

		@Override
		public void setOnBufferingUpdateListener(IMediaPlugin.OnBufferingUpdateListener listener) {
			mListener.setOnBufferingUpdateListener(listener);
			super.setOnBufferingUpdateListener(mListener);
		}
		
		@Override
		public void setOnCompletionListener(IMediaPlugin.OnCompletionListener listener) {
			mListener.setOnCompletionListener(listener);
			super.setOnCompletionListener(mListener);
		}
		
		@Override
		public void setOnErrorListener(IMediaPlugin.OnErrorListener listener) {
			mListener.setOnErrorListener(listener);
			super.setOnErrorListener(mListener);
		}
		
		@Override
		public void setOnPreparedListener(IMediaPlugin.OnPreparedListener listener) {
			mListener.setOnPreparedListener(listener);
			super.setOnPreparedListener(mListener);
		}
		
		@Override
		public void setOnVideoSizeChangedListener(IMediaPlugin.OnVideoSizeChangedListener listener) {
			mListener.setOnVideoSizeChangedListener(listener);
			super.setOnVideoSizeChangedListener(mListener);
		}
		
		@Override
		public void setSurface(Surface surface) {
			// Hands the surface to MediaPlayer's internal _setVideoSurface. Up to SDK 10 that
			// method takes no argument and reads the private mSurface field, so the field is set
			// first. Later levels take the surface as an argument. Any reflection failure is
			// rethrown unchecked.
			try {
				if (Build.VERSION.SDK_INT <= 10) { /* Gingerbread 2.3.3 and older */
					Field mSurface = getPlayerClass().getDeclaredField("mSurface");
					mSurface.setAccessible(true);
					mSurface.set(this, surface);
					Method method = getPlayerClass().getDeclaredMethod("_setVideoSurface");
					method.setAccessible(true);
					method.invoke(this);
				} else {
					Method method = getPlayerClass().getDeclaredMethod("_setVideoSurface", Surface.class);
					method.setAccessible(true);
					method.invoke(this, surface);
				}
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}

		@Override
		public void setTimedTextSource(Context context, String path, String mime) throws IOException {
			try {
				// Reflection reports every failure as NoSuchMethodException, so a missing
				// addTimedTextSource and a failed load both fall back to a TextPlayer.
				Reflection.callMethod(this, "addTimedTextSource", path, mime);
			} catch (NoSuchMethodException ex) {
				if (mTextPlayer == null) {
					mTextPlayer = new TextPlayer(context, this);
				}
				mTextPlayer.setDataSource(context, Uri.parse(path));
			}
		}
		
		@Override
		public void setVideoDelay(int milis) {
		}
		
		@Override
		public void start() throws IllegalStateException {
			super.start();
			if (mTextPlayer != null) {
				mTextPlayer.start();
			}
		}
		
		@Override
		public void stop() throws IllegalStateException {
			super.stop();
			if (mTextPlayer != null) {
				mTextPlayer.stop();
			}
		}
		
		/**
		 * The private members are declared on MediaPlayer itself; getClass() would give
		 * HWMediaPlugin, whose declared members do not include them.
		 */
		private static Class<?> getPlayerClass() {
			return MediaPlayer.class;
		}
	}

	/**
	 * Implements both the platform and the native callback interfaces and forwards each callback
	 * to the stored IMediaPlugin listener. The base player gets this listener only after the
	 * matching setter has stored the caller's listener, so the forwarding methods rely on that
	 * listener being set.
	 */
	private static class InternalListener implements FFMediaPlayer.OnPreparedListener, FFMediaPlayer.OnCompletionListener, FFMediaPlayer.OnVideoSizeChangedListener,
	FFMediaPlayer.OnErrorListener, FFMediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
	MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {
		/**
		 * Handed to the caller's listeners in place of the raw player argument.
		 */
		private final IMediaPlugin mPlayer;
		private IMediaPlugin.OnPreparedListener mPreparedListener;
		private IMediaPlugin.OnCompletionListener mCompletionListener;
		private IMediaPlugin.OnVideoSizeChangedListener mVideoSizeChangedListener;
		private IMediaPlugin.OnErrorListener mErrorListener;
		private IMediaPlugin.OnBufferingUpdateListener mBufferingListener;
		
		public InternalListener(IMediaPlugin player) {
			mPlayer = player;
		}

		@Override
		public void onPrepared(MediaPlayer player) {
			mPreparedListener.onPrepared(mPlayer);
		}

		@Override
		public void onCompletion(MediaPlayer player) {
			mCompletionListener.onCompletion(mPlayer);
		}

		@Override
		public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
			mVideoSizeChangedListener.onVideoSizeChanged(mPlayer, width, height);
		}

		@Override
		public boolean onError(MediaPlayer player, int what, int extra) {
			return mErrorListener.onError(mPlayer, what, extra);
		}

		@Override
		public void onBufferingUpdate(MediaPlayer player, int percent) {
			mBufferingListener.onBufferingUpdate(mPlayer, percent);
		}
		
		@Override
		public void onBufferingUpdate(FFMediaPlayer player, int percent) {
			mBufferingListener.onBufferingUpdate(mPlayer, percent);
		}

		@Override
		public void onCompletion(FFMediaPlayer player) {
			mCompletionListener.onCompletion(mPlayer);
		}

		@Override
		public boolean onError(FFMediaPlayer player, int what, int extra) {
			return mErrorListener.onError(mPlayer, what, extra);
		}

		@Override
		public void onPrepared(FFMediaPlayer player) {
			mPreparedListener.onPrepared(mPlayer);
		}

		@Override
		public void onVideoSizeChanged(FFMediaPlayer player, int width, int height) {
			mVideoSizeChangedListener.onVideoSizeChanged(mPlayer, width, height);
		}
		
		public void setOnBufferingUpdateListener(IMediaPlugin.OnBufferingUpdateListener listener) {
			mBufferingListener = listener;
		}
		
		public void setOnCompletionListener(IMediaPlugin.OnCompletionListener listener) {
			mCompletionListener = listener;
		}
		
		public void setOnErrorListener(IMediaPlugin.OnErrorListener listener) {
			mErrorListener = listener;
		}
		
		public void setOnPreparedListener(IMediaPlugin.OnPreparedListener listener) {
			mPreparedListener = listener;
		}
		
		public void setOnVideoSizeChangedListener(IMediaPlugin.OnVideoSizeChangedListener listener) {
			mVideoSizeChangedListener = listener;
		}
	}
}
