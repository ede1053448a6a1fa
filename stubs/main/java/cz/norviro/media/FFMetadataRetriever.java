package cz.norviro.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/**
 * Stand-in for the Java face of the native FFmpeg metadata retriever, which can't be had here.
 * It hands on to the platform MediaMetadataRetriever.
 */
public class FFMetadataRetriever {
	private final MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();

	public void setDataSource(String path) {
		mRetriever.setDataSource(path);
	}

	public Bitmap getFrameAtTime(long timeUs) {
		return timeUs < 0 ? mRetriever.getFrameAtTime() : mRetriever.getFrameAtTime(timeUs);
	}

	public void release() {
		try {
			mRetriever.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
