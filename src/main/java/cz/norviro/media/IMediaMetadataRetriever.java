/*
 * Frame and metadata access to one media source, with release to free it.
 */
package cz.norviro.media;

import android.graphics.Bitmap;

/**
 * Frames and metadata of a media source; keys are those of android.media.MediaMetadataRetriever.
 */
interface IMediaMetadataRetriever {
	Bitmap getFrame(long timeus);

	String extractMetadata(int key);

	void release();
}
