package cz.norviro.media.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.MediaController;

import cz.norviro.media.MediaInfo;

/**
 * The API between IMediaController and the IMediaView media players. The players
 * would implement the following interface to control own.
 */
public interface IMediaView extends MediaController.MediaPlayerControl {

    /**
     * Implement this to receive notifications when the player starts.
     */
    interface OnIMediaPlayerListener {
        /**
         * The IMediaPlayer has started.
         * 
         * @param v The IMediaPlayer that has started
         */
        void onIMediaPlayerStarted(IMediaView v);
    }

    /**
     * @return the type of the media player
     */
    String getPlayerType();

    /**
     * Associate this IMediaController with the IMediaView view, so that this
     * view can obtain updates from the media player.
     * 
     * @param controller The implemented controller for the view
     */
    void setMediaController(IMediaController controller);

    /**
     * This method is used to get the frame bitmap of the required timestamp from
     * the video clip.
     * 
     * @param timeUs The image timestamp in microseconds
     * 
     * @throws UnsupportedOperationException If the player does not support this operation
     */
    Bitmap getFrameAtTime(long timeUs) throws UnsupportedOperationException;

    /**
     * Set the Uri for the file/stream to be played
     * 
     * @param uri File Uri
     */
    void setURI(Uri uri);

    /**
     * @return the Uri if any associated.
     */
    Uri getURI();

    /**
     * @return the available associated media information
     * @see cz.norviro.media.MediaInfo
     */
    MediaInfo getMediaInfo() throws UnsupportedOperationException;

    /**
     * The media view should allow background of own. The provided background
     * should fit the video and should not fill the whole screen.
     * 
     * @param d The background
     */
    void setBackgroundDrawable(Drawable d);

    /**
     * @param valuesCache The cache with actual video dimension information in
     *            elements [0] width and [1] height
     */
    void getVideoSize(int[] valuesCache);

    /**
     * Register a callback to be invoked when the media player starts.
     * 
     * @param l The callback that will be run
     */
    void setOnIMediaPlayerListener(OnIMediaPlayerListener l);

    /**
     * @see MediaController.MediaPlayerControl
     */
    @Override
    int getAudioSessionId() throws UnsupportedOperationException;
    
}
