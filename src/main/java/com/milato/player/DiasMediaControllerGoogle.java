/*
 * Drives an on-screen control panel for a VideoView: a play/pause button, a seekbar in whole
 * seconds, played and total time labels, and the video's title, description and thumbnail.
 * setVideoView attaches the view, fills in the metadata and stores the host activity. setTime,
 * called once the duration is known, sizes the bar and starts a thread that pushes the position to
 * the UI every 400 ms while playing. Dragging pauses playback and raises isSeeking until
 * enableTimeTicker clears it; releasing either resumes or seeks. stop() calls stopPlayback, after
 * which play asks the host activity to replay.
 */
package com.milato.player;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milato.main.MediaPlayerVODActivity;
import com.milato.main.R;
import com.milato.media.VideoView;
import com.handlerexploit.prime.widgets.RemoteImageView;

import java.util.Formatter;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

// Control for controlling google player
public class DiasMediaControllerGoogle extends FrameLayout {

    /**
     * Playback states held in state. STATE_STOP makes the next play() ask the host activity to
     * replay instead of starting the view, and decideButton picks the icon from state.
     */
    private int STATE_PLAY = 1;
    private int STATE_STOP = 0;
    private int STATE_PAUSE = -1;
    private int state = STATE_PAUSE;
    /**
     * Total length in milliseconds from setTime. Until then it is 0, so every shown or sought
     * position clamps to 0.
     */
    private int videoDuration = 0;
    private VideoView videoView;

    // Whether the seekbar updater keeps running
    private boolean isSeeking;
    /**
     * Volatile so the clear done by onDetachedFromWindow on the UI thread is seen by the updater
     * thread.
     */
    private volatile boolean enableUpdateSeekbar;

    // Controls the seekbar
    public Thread updateSeekBar = new Thread(new Runnable() {
        // Loops every 400 ms until enableUpdateSeekbar is cleared. While a view is attached, no
        // seek is active and it is playing, it posts the update to the UI thread, rechecking
        // isSeeking and isPlaying there. parentActivity must already be set by setVideoView.
        public void run() {
            try {
                while (enableUpdateSeekbar) {
                    if (videoView != null && !isSeeking) {
                        if(videoView.isPlaying()){
                            parentActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    double allTime = videoView.getCurrentPosition();
                                    // Truncated to whole seconds to match the bar; e.g. 83,900 ms
                                    // becomes 83.
                                    allTime = allTime / 1000; // seconds
                                    if (!isSeeking && videoView.isPlaying()) {
                                        setProgress((int)allTime);
                                    }
                                }
                            });
                        }
                    }
                    Thread.sleep(400);
                }
            } catch (Exception e) {
                // Any exception, including an interrupt during sleep, ends the loop and the
                // thread.
                e.printStackTrace();
            }
        }
    });

    // VOD information
    private Formatter mFormatter;
    private Button btnPP;
    private SeekBar seekBar;
    private TextView tvPlayedTime;
    private TextView tvFullTime;

    private TextView tvVodName;
    private TextView tvVodDescription;
    private RemoteImageView tvVodThumbnail;
    private RelativeLayout container;
    private ProgressBar progressBarThumbnail;
    private LinearLayout llThumbnailContainer;

    private Activity parentActivity;
    private Context currentContext;

    /**
     * Inflates the controller layout and wires the listeners; the VideoView arrives later through
     * setVideoView.
     */
    public DiasMediaControllerGoogle(final Context context, AttributeSet attrs) {
        super(context, attrs);

        currentContext = context;

        LayoutInflater.from(context).inflate(R.layout.dias_media_controller, this, true);

        progressBarThumbnail = (ProgressBar) findViewById(R.id.progressbar_loading_channel_thumbnail);
        container = (RelativeLayout) findViewById(R.id.dias_media_container);
        seekBar = (SeekBar) findViewById(R.id.dias_media_controller_seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
                seekMPBasedProgress();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing and raising isSeeking stops the updater from fighting the user's drag.
                pause();
                isSeeking = true;
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows the time under the thumb, capped at the duration; e.g. progress 90 on a
                // 60,000 ms video shows 01:00.
                double allTime = videoDuration; //get player totalTime
                if (allTime <= 0)
                    allTime = 0;
                double afterTime = (progress * 1000);
                if (afterTime > allTime)
                    afterTime = allTime;
                tvPlayedTime.setText(stringForTime((int) afterTime)); // a temp time for display
            }
        });

        btnPP = (Button) findViewById(R.id.dias_controller_btnpp);
        btnPP.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                togglePlay();
            }
        });

        tvPlayedTime = (TextView) findViewById(R.id.played_time);
        tvFullTime = (TextView) findViewById(R.id.full_time);

        tvVodName = (TextView) findViewById(R.id.dias_media_vod_name);
        tvVodDescription = (TextView) findViewById(R.id.dias_media_vod_description);
        tvVodThumbnail = (RemoteImageView) findViewById(R.id.dias_media_vod_thumbnail);
        llThumbnailContainer = (LinearLayout) findViewById(R.id.linearlayout_thumbnail_container);
    }

    /**
     * The screen is gone: the seekbar updater ends.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The updater exits after its current 400 ms sleep.
        enableUpdateSeekbar = false;
    }

    public void seekMPBasedProgress() {

        // Converts the bar's seconds to milliseconds clamped into 0..videoDuration. Example:
        // progress 30 against a position of 27,500 ms is within 5,000 ms, so playback resumes;
        // progress 60 seeks to 60,000 ms instead.
        double allTime = videoDuration; //get player totalTime
        if (allTime <= 0) {
            allTime = 0;
        }
        double afterTime = (seekBar.getProgress() * 1000);
        if (afterTime > allTime) {
            afterTime = allTime;
        } else if (afterTime < 0) {
            afterTime = 0;
        }

        // Small jumps just resume playback instead of seeking
        if(Math.abs(afterTime - (videoView.getCurrentPosition()))<= 5000){
            play();
        } else {
            // Seeking leaves state and the icon unchanged.
            videoView.seekTo((int) afterTime);
        }
    }

    /**
     * Add Video Playback Progress
     * @param nextPlayTimeByDefault seconds to move the progress by
     * @return the gap in seconds between the new progress and the current position
     */
    public int addProgress(int nextPlayTimeByDefault) {
        // Moves only the bar and label, not the video. Example: duration 600,000, position 590,000
        // and a step of +30 clamp to 600,000, the bar moves to 600, and 10 is returned.
        isSeeking = true;
        final Integer allTime = videoDuration;//get player totalTime
        Integer afterTime = videoView.getCurrentPosition();
        if (afterTime < 0) afterTime = 0;
        afterTime = afterTime + 1000 * (nextPlayTimeByDefault);
        if(afterTime <= 0){
            afterTime = 0;
        }
        else if (afterTime >= allTime)
            afterTime = allTime;
        final Integer seekPos = afterTime / 1000;
        setProgress(seekPos);
        return (afterTime - videoView.getCurrentPosition()) / 1000;
    }

    /**
     * Sets the video information
     * @param videoPlayer
     * @param channelTitle
     * @param channelDescription
     * @param thumbnailURL
     */
    public void setVideoView(final VideoView videoPlayer, final String channelTitle, final String channelDescription, final String thumbnailURL, final Activity activity) {
        // Every playback call uses this view, and parentActivity, set last, is needed by the
        // updater and by play() after a stop.
        this.videoView = videoPlayer;

        tvVodName.setText(channelTitle);

        if (StringUtils.isNotEmpty(channelDescription)){
            tvVodDescription.setText(channelDescription);
            tvVodDescription.setVisibility(View.VISIBLE);
        } else {
            tvVodDescription.setVisibility(View.GONE);
        }

        // Remove current background to ensure setting an image actually works.
        tvVodThumbnail.setBackgroundResource(0);
        tvVodThumbnail.setBackgroundColor(0);
        tvVodThumbnail.setImageResource(android.R.color.transparent);

        if(StringUtils.isNotEmpty(thumbnailURL)){
            llThumbnailContainer.setVisibility(View.VISIBLE);
            progressBarThumbnail.setVisibility(View.VISIBLE);
            tvVodThumbnail.setImageURL(thumbnailURL);
        } else {
            llThumbnailContainer.setVisibility(View.GONE);
        }

        parentActivity = activity;
    }

    public void show(){
        container.setVisibility(View.VISIBLE);
    }

    public void hide(){
        container.setVisibility(View.INVISIBLE);
    }

    /**
     * From STATE_STOP, asks the host, which must be a MediaPlayerVODActivity, to replay, and a
     * failure is only logged. Otherwise it starts the view. The icon is refreshed in both cases.
     */
    public void play() {
        if (state == STATE_STOP) {
            try {
                ((MediaPlayerVODActivity) parentActivity).replayVideo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            videoView.start();
        }
        state = STATE_PLAY;
        decideButton();
    }

    public void pause() {
        videoView.pause();
        state = STATE_PAUSE;
        decideButton();
    }

    public void togglePlay() {
        if (state == STATE_PLAY) {
            pause();
        } else if (state == STATE_PAUSE || state == STATE_STOP) {
            play();
            // Only when starting playback does it also hide the navigation bar through the root
            // view's system UI flags.
            getRootView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        decideButton();
    }

    public void stop() {
        // After stopPlayback, the next play() replays through the host rather than calling start.
        if (videoView != null) {
            videoView.stopPlayback();
            state = STATE_STOP;
            decideButton();
        }
    }

    private void decideButton() {
        // The icon follows state and stays unchanged until a view is attached.
        if (videoView != null) {
            if (state == STATE_PLAY) {
                btnPP.setBackgroundResource(R.drawable.audio_pause_icon);
            } else if (state == STATE_PAUSE || state == STATE_STOP) {
                btnPP.setBackgroundResource(R.drawable.audio_play_icon);
            }
        }
    }

    /**
     * Request the control focus
     */
    public void setFocusController(){
        btnPP.requestFocus();
    }

    public void setTime() {
        // Set full time
        videoDuration = videoView.getDuration();
        String fullTime = stringForTime(videoDuration);
        String playedTime = stringForTime(videoView.getCurrentPosition());

        tvFullTime.setText(fullTime);
        tvPlayedTime.setText(playedTime);

        enableUpdateSeekbar = true;
        seekBar.setMax(videoDuration / 1000); // use Seconds

        state = STATE_PLAY;
        decideButton();

        try {
            if (!updateSeekBar.isAlive() || updateSeekBar.isInterrupted()){
                updateSeekBar.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String stringForTime(int timeMs) {
        // Formats mm:ss below an hour and h:mm:ss from an hour; e.g. 3,725,000 ms gives 1:02:05.
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        StringBuilder mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    private void setProgress(int in) {

        // Sets the thumb in seconds and writes the matching label, capped at the duration.
        seekBar.setProgress(in);
        double allTime = videoDuration; //get player totalTime
        if (allTime <= 0) {
            allTime = 0;
        }
        double afterTime = (in * 1000);
        if (afterTime > allTime)
            afterTime = allTime;
        tvPlayedTime.setText(stringForTime((int) afterTime)); // a temp time for display
    }

    public void enableTimeTicker(){
        // The only place isSeeking is cleared, resuming the updater after a drag or addProgress.
        isSeeking = false;
    }
}
