/*
 * Drives an on-screen control panel for a player reached through
 * MediaController.MediaPlayerControl. The panel holds a play/pause button, a seekbar in whole
 * seconds, played and total time labels, and the video's title, description and thumbnail. Callers
 * attach the player with setMediaPlayer, pass metadata and the host activity to setVideoInfo, then
 * call setTime once the duration is known; setTime sizes the seekbar and starts a thread that
 * pushes the position to the UI every 400 ms while playing. Dragging the bar pauses playback and
 * raises isSeeking, which holds the updater off until enableTimeTicker clears it. Seek and prepare
 * completion are found by polling threads that call the registered listeners.
 */
package com.milato.player;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milato.main.MediaPlayerVODFFmpegActivity;
import com.milato.main.R;
import com.handlerexploit.prime.widgets.RemoteImageView;

import java.util.Formatter;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

// Control for controlling the FFmpeg player
public class DiasMediaControllerFFmpeg extends FrameLayout {

    /**
     * Registered through setMediaInfoListener and kept in mInfoListener.
     */
    public interface MediaInfoListener {
        void onShowMediaInfo();
    }

    /**
     * Called on the background polling thread of traceVideoSeekCompleted, not the UI thread, so
     * implementations that touch views must post to the UI thread.
     */
    public interface OnSeekCompleteListener {
        void onSeekComplete(DiasMediaControllerFFmpeg mp);
    }

    /**
     * Called on the background polling thread of traceVideoPrepared, not the UI thread, the first
     * time the player reports playing after that call.
     */
    public interface OnPreparedListener {
        void onPreparedComplete(DiasMediaControllerFFmpeg mp);
    }

    /**
     * Playback states held in state. STATE_STOP makes the next play() ask the host activity to
     * replay instead of resuming the player, and decideButton picks the button icon from state.
     */
    private int STATE_PLAY = 1;
    private int STATE_STOP = 0;
    private int STATE_PAUSE = -1;
    private int state = STATE_PAUSE;
    /**
     * Total length in milliseconds, read in setTime. Until then it is 0, so every shown or sought
     * position clamps to 0.
     */
    private int videoDuration = 0;
    private MediaController.MediaPlayerControl mPlayerStub;
    private OnSeekCompleteListener mOnSeekCompleteListener = null;
    private OnPreparedListener mOnPreparedCompleteListener = null;

    // Information listener for the player
    private MediaInfoListener mInfoListener;
    /**
     * Raised when a drag starts or addProgress moves the bar; while true, the updater leaves the
     * bar alone. Only enableTimeTicker clears it.
     */
    private boolean isSeeking;
    /**
     * Stages written to seekStatus by traceVideoSeekCompleted.
     */
    private static final int NO_SEEKING = 0;
    private static final int SEEKING = 1;
    private static final int SEEK_COMPLETED = 2;
    private int seekStatus = NO_SEEKING;

    /**
     * Stages written to prepareStatus by traceVideoPrepared.
     */
    private static final int NOT_STARTED = 0;
    private static final int STARTED = 1;
    private int prepareStatus = NOT_STARTED;

    // Whether the seekbar updater keeps running
    private volatile boolean enableUpdateSeekbar;

    // Controls the seekbar
    public Thread updateSeekBar = new Thread(new Runnable() {
        // Loops every 400 ms until enableUpdateSeekbar is cleared. When a player is attached, no
        // seek is active and it is playing, it posts the update to the UI thread, where views may
        // be touched. The posted task rechecks isSeeking and isPlaying because either can change
        // before it runs. parentActivity must be set by setVideoInfo first.
        public void run() {
            try {
                while (enableUpdateSeekbar) {
                    if (mPlayerStub != null && !isSeeking) {
                        if(mPlayerStub.isPlaying()){
                            parentActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Milliseconds are truncated to whole seconds to match the
                                    // seekbar scale; e.g. 83,900 ms becomes progress 83.
                                    double allTime = mPlayerStub.getCurrentPosition();
                                    allTime = allTime / 1000; // seconds
                                    if (!isSeeking && mPlayerStub.isPlaying()) {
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
    private Button btnStop;
    /**
     * Progress and max are in seconds; conversions multiply or divide by 1000.
     */
    private SeekBar seekBar;
    private TextView tvPlayedTime;
    private TextView tvFullTime;

    private TextView tvVodName;
    private TextView tvVodDescription;
    private RemoteImageView tvVodThumbnail;
    private RelativeLayout container;
    private ProgressBar progressBarThumbnail;
    private LinearLayout llThumbnailContainer;

    /**
     * Set only by setVideoInfo. It is used to post UI updates and, after a stop, is cast to
     * MediaPlayerVODFFmpegActivity to replay.
     */
    private Activity parentActivity;
    private Context currentContext;

    /**
     * Inflates the controller layout into this view and wires the seekbar and button listeners;
     * the player arrives later through setMediaPlayer.
     */
    public DiasMediaControllerFFmpeg(final Context context, AttributeSet attrs) {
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
                // Pausing and raising isSeeking keeps the updater from moving the thumb under the
                // user's finger.
                pause();
                isSeeking = true;
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows the time under the thumb as it moves, capped at the duration; e.g.
                // progress 90 on a 60,000 ms video shows 01:00. It also fires for programmatic
                // changes.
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
        // Because the flag is volatile, the updater thread sees the change and exits after its
        // current sleep.
        enableUpdateSeekbar = false;
    }

    public void setMediaInfoListener(MediaInfoListener infoListener) {
        mInfoListener = infoListener;
    }

    public final void setMediaPlayer(MediaController.MediaPlayerControl player) {
        mPlayerStub = player;
    }

    public void seekMPBasedProgress() {

        // Converts the bar's seconds to milliseconds, clamps the result into 0..videoDuration,
        // then compares it with the player position. Example: progress 30 (30,000 ms) against a
        // position of 27,500 ms differs by 2,500 ms, so playback just resumes. Progress 60 instead
        // seeks to 60,000 ms and starts seek tracking.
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
        if(Math.abs(afterTime - (mPlayerStub.getCurrentPosition()))<= 5000){
            play();
            // play() here leaves the icon unchanged, so it is refreshed explicitly.
            decideButton();
        } else {
            mPlayerStub.seekTo((int) afterTime);
            traceVideoSeekCompleted();
        }
    }

    private void traceVideoSeekCompleted() {
        // Marks a seek as active, then polls every 400 ms until seekStatus is SEEKING and the
        // player reports playing. It then records SEEK_COMPLETED and notifies the listener on that
        // thread.
        seekStatus = SEEKING;
        new Thread(new Runnable() {
            public void run() {
                try {

                    while (seekStatus != SEEKING || !mPlayerStub.isPlaying()) {
                        Thread.sleep(400);
                    }
                    seekStatus = SEEK_COMPLETED;
                    if (mOnSeekCompleteListener != null)
                        mOnSeekCompleteListener.onSeekComplete(DiasMediaControllerFFmpeg.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("DiasMediaControllerFFmpeg", "go out of Seek Trace");
                }
            }
        }).start();
    }

    /**
     * Tracing video onPrepared listener
     */
    public void traceVideoPrepared() {
        // Resets prepareStatus and starts a new polling thread on each call. The thread waits, 400
        // ms at a time, until the player reports playing, then sets STARTED and calls the listener
        // on that thread. If no player is attached, the exception is only logged and the thread
        // ends.
        prepareStatus = NOT_STARTED;
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (prepareStatus!= NOT_STARTED || !mPlayerStub.isPlaying()) {
                        Thread.sleep(400);
                    }
                    prepareStatus = STARTED;

                    if (mOnPreparedCompleteListener != null)
                        mOnPreparedCompleteListener.onPreparedComplete(DiasMediaControllerFFmpeg.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("DiasMediaControllerFFmpeg", "Bug: go out of Prepared"); // To debug whether apk successfully goes inside this trace
                }
            }
        }).start();
    }

    /**
     * Add Video Playback Progress
     * @param nextPlayTimeByDefault seconds to move the progress by
     * @return the gap in seconds between the new progress and the current position
     */
    public int addProgress(int nextPlayTimeByDefault) {
        // Moves only the bar and label; the player is not sought. isSeeking stays raised until
        // enableTimeTicker, so the updater keeps the new thumb position.
        isSeeking = true;
        final Integer allTime = videoDuration;//get player totalTime
        Integer afterTime = mPlayerStub.getCurrentPosition();
        if (afterTime < 0) afterTime = 0;
        // Example: duration 600,000, position 590,000 and a step of +30 give 620,000. That clamps
        // to 600,000, the bar moves to 600, and 10 is returned.
        afterTime = afterTime + 1000 * (nextPlayTimeByDefault);
        if(afterTime <= 0){
            afterTime = 0;
        }
        else if (afterTime >= allTime)
            afterTime = allTime;
        final Integer seekPos = afterTime / 1000;
        setProgress(seekPos);
        return (afterTime - mPlayerStub.getCurrentPosition()) / 1000;
    }

    /**
     * Sets the video information
     * @param channelTitle
     * @param channelDescription
     * @param thumbnailURL
     */
    public void setVideoInfo(final String channelTitle, final String channelDescription, final String thumbnailURL, final Activity activity) {

        // Run this before setTime, because the updater thread and play() use parentActivity, which
        // is assigned at the end.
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
            // INVISIBLE rather than GONE keeps the panel's layout space reserved.
            container.setVisibility(View.INVISIBLE);
    }

    /**
     * From STATE_STOP the player is not resumed; the host activity is asked to replay, and a
     * failure is only logged. Either way state becomes STATE_PLAY, but the icon is left to the
     * caller.
     */
    public void play() {
        if (state == STATE_STOP) {
            try {
                ((MediaPlayerVODFFmpegActivity) parentActivity).replayVideo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mPlayerStub.start();
        }
        state = STATE_PLAY;
    }

    public void pause() {
        // Also called when a drag starts, so grabbing the thumb always pauses playback.
        mPlayerStub.pause();
        state = STATE_PAUSE;
        decideButton();
    }

    public void togglePlay() {
        // A stopped player goes through play() and so triggers a replay; the icon is then
        // refreshed here.
        if (state == STATE_PLAY) {
            pause();
        } else if (state == STATE_PAUSE || state == STATE_STOP) {
            play();
        }
        decideButton();
    }

    public void stop() {
        // Only pauses the player and records STATE_STOP, so the next play() replays rather than
        // resumes. Does nothing if no player is attached.
        if (mPlayerStub != null) {
            mPlayerStub.pause();
            state = STATE_STOP;
            decideButton();
        }
    }

    private void decideButton() {
        // The icon follows state, and nothing changes until a player is attached.
        if (mPlayerStub != null) {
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
        videoDuration = mPlayerStub.getDuration();
        String fullTime = stringForTime(videoDuration);
        String playedTime = stringForTime(mPlayerStub.getCurrentPosition());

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
        // Truncates to whole seconds and formats mm:ss below an hour, h:mm:ss from an hour; e.g.
        // 3,725,000 ms gives 1:02:05 and 65,000 ms gives 01:05. Digits follow the default locale.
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

        // Moves the thumb in seconds and writes the matching label, capped at the duration.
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
        // The only place isSeeking is cleared, so the updater stays held off after a drag or
        // addProgress until this is called.
        isSeeking = false;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedCompleteListener = listener;
    }
}
