package cz.norviro.media.widget;

import android.graphics.Canvas;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;

/**
 * The general media controller can be tied with an IMediaView player.
 * 
 * @see cz.norviro.media.widget.IMediaView
 */
public interface IMediaController {

    /**
     * The media controller listener for choosing the next or the previous media
     * file.
     */
    interface OnChangeMediaListener {
        /**
         * Passed as the flags argument of onChangeMedia when the next media file is requested.
         */
        int MODE_NEXT = 0;
        /**
         * Passed as the flags argument of onChangeMedia when the previous media file is requested.
         */
        int MODE_PREV = 1;

        /**
         * Change the media with the corresponding URI.
         * 
         * @param uri The URI of the next/the previous media file
         * @param flags If the previous media is requested, the flags value will
         *            obtain {@link #MODE_PREV}, otherwise the value will be
         *            {@link #MODE_NEXT}.
         */
        void onChangeMedia(Uri uri, int flags);
    }

    /**
     * Callback for switching the controller into or out of view-all media mode. It is registered
     * through setOnToggleViewModeListener.
     */
    interface OnToggleViewModeListener {
        /**
         * Receives the controller that triggered the toggle, so one listener can serve several
         * controllers and tell them apart.
         */
        void onToggleViewMode(IMediaController mediaController);
    }

    /**
     * Show the controller on screen. It will go away automatically after 'timeout'
     * milliseconds of inactivity.
     * 
     * @param timeout The timeout in milliseconds.
     */
    void show(int timeout);

    /**
     * Show the controller on screen.
     */
    void show();

    /**
     * Remove the controller from the screen.
     */
    void hide();

    /**
     * Draw the controller onto the given canvas.
     * 
     * @param canvas The canvas to draw on.
     */
    void draw(Canvas canvas);

    /**
     * Connect the control with playback, using the given media player.
     */
    void setMediaPlayer(IMediaView player);

    /**
     * Set the view that acts as the anchor for the control view.
     * This can for example be a VideoView, or your Activity's main view.
     * 
     * @param view The view to which to anchor the controller when it is visible.
     */
    void setAnchorView(View view);

    /**
     * Set the view which will replace the media controller when the media
     * content is loading.
     * 
     * @param layoutId The use layout resource to be inflated during the loading
     *            phase.
     */
    void setLoadingView(int layoutId);

    /**
     * If set, the menu button will be shown and associated with corresponding
     * action.
     * 
     * @param layoutMenu The menu layout to be shown during extended control.
     * @param actionId The listener invoked for the menu item action.
     */
    void setMenu(int layoutMenu, MenuItem.OnMenuItemClickListener actionId);

    /**
     * The controller can be in view-all media mode. This sets the callback
     * for this toggle action.
     * 
     * @param listener The callback for the toggle action
     */
    void setOnToggleViewModeListener(OnToggleViewModeListener listener);

}
