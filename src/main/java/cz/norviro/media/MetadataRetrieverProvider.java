/*
 * Creates the frame and metadata reader that matches a plugin's type: the platform
 * MediaMetadataRetriever for HW and the native FFMetadataRetriever for SW. Each reader can be
 * opened on a URI or a path. Any exception while choosing or opening one yields a
 * DummyMetadataRetriever instead, so neither factory returns null, and callers see a failure only
 * when they use the reader.
 */
package cz.norviro.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

final class MetadataRetrieverProvider {
	private static final String TAG="MetadataRetrieverProvider";
	public static IMediaMetadataRetriever getRetriever(IMediaPlugin source, Context context, Uri uri) {
		IMediaMetadataRetriever ret;
		try {
			switch (source.getType()) {
			case HW:
				ret = new HWMetadataRetriever(context, uri);
				break;
			case SW:
				ret = new SWMetadataRetriever(context, uri);
				break;
			default:
				throw new RuntimeException("MediaMetadataRetriever of type: "+source.getType()+" not implemented!");
			}
		} catch (Exception ex) {
			// For example, a URI the retriever cannot open lands here, and the dummy's getFrame
			// and extractMetadata then throw UnsupportedOperationException.
			ret = new DummyMetadataRetriever();
		}
		return ret;
	}
	
	public static IMediaMetadataRetriever getRetriever(IMediaPlugin source, String path) {
		IMediaMetadataRetriever ret;
		try {
			switch (source.getType()) {
			case HW:
				ret = new HWMetadataRetriever(path);
				break;
			case SW:
				ret = new SWMetadataRetriever(path);
				break;
			default:
				throw new RuntimeException("MediaMetadataRetriever of type: "+source.getType()+" not implemented!");
			}
		} catch (Exception ex) {
			ret = new DummyMetadataRetriever();
		}
		return ret;
	}
	
	private static final class SWMetadataRetriever extends FFMetadataRetriever implements IMediaMetadataRetriever {
		public SWMetadataRetriever(Context context, Uri uri) {
			// The native retriever opens paths, so the URI is resolved through
			// MediaPluginProvider.getUriPath.
			this(MediaPluginProvider.getUriPath(context, uri));
		}
		
		public SWMetadataRetriever(String path) {
			setDataSource(path);
		}
		
		@Override
		public Bitmap getFrame(long timeus) {
			return super.getFrameAtTime(timeus);
		}
		
		@Override
		public String extractMetadata(int key) {
			// Returns null for every key, so no metadata is available from this reader.
			return null;
		}
	}
	
	private static final class HWMetadataRetriever extends MediaMetadataRetriever implements IMediaMetadataRetriever {
		public HWMetadataRetriever(Context context, Uri uri) {
			setDataSource(context, uri);
		}
		
		public HWMetadataRetriever(String path) {
			setDataSource(path);
		}
		
		@Override
		public Bitmap getFrame(long timeus) {
			try {
				// A negative time calls the no-argument getFrameAtTime; otherwise Reflection
				// matches the boxed Long to a long parameter. Any failure returns null.
				if (timeus < 0) {
					return (Bitmap)Reflection.callMethod(this, "getFrameAtTime");
				} else {
					return (Bitmap)Reflection.callMethod(this, "getFrameAtTime", timeus);
				}
			} catch (NoSuchMethodException ex) {
				return null;
			}
		}

		@Override
		public void release() {
			try {
				// A failing base release is only logged, so release never passes the IOException
				// on.
				super.release();
			} catch (java.io.IOException ex) {
				Log.e(TAG, "Unable to release MediaMetadataRetriever!", ex);
			}
		}
	}
	
	private static final class DummyMetadataRetriever implements IMediaMetadataRetriever {
		public DummyMetadataRetriever() {
			Log.e(TAG, "Using dummy MediaMetadataRetriever!");
		}
		
		@Override
		public Bitmap getFrame(long timeus) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public String extractMetadata(int key) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void release() {
			// Do nothing
		}
	}
}
