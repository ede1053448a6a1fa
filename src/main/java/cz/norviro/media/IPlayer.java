/*
 * Basic playback controls shared by the engines and the subtitle player: capability checks, the
 * data source, start, pause, stop, seeking in milliseconds, and release.
 */
package cz.norviro.media;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

/**
 * The playback calls shared by the media plugins and the subtitle player.
 */
interface IPlayer {
	boolean canPause();

	boolean canSeekBackward();

	boolean canSeekForward();

	void pause();

	void release();

	void seekTo(int msec);

	void setDataSource(Context context, Uri uri) throws IOException;

	void start();

	void stop();
}
