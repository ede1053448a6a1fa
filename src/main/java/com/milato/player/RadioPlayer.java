/*
 * Displays one radio channel and plays its stream. The constructor inflates the layout and wires a
 * play/pause button. setRadioInfo shows either the channel's logo, name and description or a
 * no-channel warning, and it stores the channel that start will play. start prepares a MediaPlayer
 * in the background and begins playback once it is ready. pause, resume, stop and release then act
 * on that same player, and each button change goes through isPause and decideButton.
 */
package com.milato.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milato.main.R;
import com.milato.model.ContentBase;
import com.handlerexploit.prime.widgets.RemoteImageView;

import org.apache.commons.lang3.StringUtils;

public class RadioPlayer extends LinearLayout {
    private RemoteImageView channelLogoView;
    private TextView channelNameView;
    private TextView channelDescriptionView;
    private LinearLayout channelControlView;
    private RelativeLayout channelInfoView;
    private ImageView btnControl;
    private TextView noChannelWarning;

    /**
     * Decides both what a button click does and which icon is shown; it becomes true after pause
     * or stop and false after resume or a finished prepare.
     */
    private boolean isPause = false;
    /**
     * Null before the first start, after stop and after release; start replaces it on every call.
     */
    private MediaPlayer player;
    /**
     * Assigned only when setRadioInfo gets a channel with a non-blank first URL, so an invalid
     * call leaves the earlier channel here for start.
     */
    private ContentBase data = null;

    public RadioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.radio_player, this, true);
        noChannelWarning = (TextView)findViewById(R.id.no_channel_warning);
        channelInfoView = (RelativeLayout)findViewById(R.id.radio_player_info);
        channelLogoView = (RemoteImageView)channelInfoView.findViewById(R.id.radio_logo);
        channelNameView = (TextView)channelInfoView.findViewById(R.id.radio_channel);
        channelDescriptionView = (TextView)channelInfoView.findViewById(R.id.radio_description);
        channelControlView = (LinearLayout)findViewById(R.id.control_view);
        btnControl = (ImageView)channelControlView.findViewById(R.id.btn_play_pause);
        // A click while not paused calls pause, which acts only if the player is playing, so
        // clicks during async preparation or with no player change nothing.
        btnControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isPause) {
                    pause();
                } else {
                    resume();
                }
            }
        });
        channelControlView = (LinearLayout) findViewById(R.id.control_view);
    }

    /**
     * The icon offers the opposite action: paused shows play, otherwise pause.
     */
    private void decideButton() {
        if (isPause) {
            btnControl.setImageResource(R.drawable.button_play);
        } else {
            btnControl.setImageResource(R.drawable.button_pause);
        }
    }

    public void setRadioInfo(ContentBase radio) {
        // A channel counts as playable only if its first URL is non-blank; start also uses only
        // that first entry.
        if (radio!=null && radio.content_url.size()>0 && StringUtils.isNotBlank(radio.content_url.get(0))) {
            noChannelWarning.setVisibility(GONE);
            channelInfoView.setVisibility(VISIBLE);

            data = radio;

            // Without a logo URL a rounded-rectangle background is shown instead.
            if(StringUtils.isNotBlank(radio.logo_image_url))
                channelLogoView.setImageURL(radio.logo_image_url);
            else
                channelLogoView.setBackgroundResource(R.drawable.rounded_rectangle);

            if(StringUtils.isNotBlank(radio.name))
                channelNameView.setText(radio.name);
            else
                channelNameView.setText("");

            if(StringUtils.isNotBlank(radio.description))
                channelDescriptionView.setText(radio.description);
            else
                channelDescriptionView.setText("");
        } else {
            // The warning replaces the info panel, but data and any running player are left as
            // they were.
            noChannelWarning.setVisibility(VISIBLE);
            channelInfoView.setVisibility(GONE);
        }
    }

    public void clearInfoPlayer() {
        channelLogoView.setBackgroundResource(R.drawable.rounded_rectangle);
        channelNameView.setText("");
        channelDescriptionView.setText("");

        // stop acts only while playing or paused, so the view is cleared even if nothing is
        // stopped.
        stop();

        channelInfoView.setVisibility(GONE);
        noChannelWarning.setVisibility(VISIBLE);
    }

    /**
     * Each call releases the previous player, builds a new MediaPlayer and does nothing if data has no URL. Playback and the
     * button update happen only in onPrepared, not here.
     */
    public void start() {
        // Checks only that a URL exists; its blankness was already checked in setRadioInfo.
        if(data!=null && data.content_url.size()>0) {
            // Releasing first ensures that a repeated start never leaves an older player running
            // alongside the new one.
            release();
            player = new MediaPlayer();
            try {
                player.setDataSource(data.content_url.get(0));
                // prepareAsync returns at once; playback begins later in onPrepared.
                player.prepareAsync();
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (mp != null) {
                            mp.start();
                            // Clearing isPause makes the next click pause and switches the icon to
                            // pause.
                            isPause = false;
                            decideButton();
                        }
                    }
                });
            } catch (Exception e) {
                // If setDataSource or prepareAsync fails, the trace is printed and the unprepared
                // player stays assigned until the next release.
                e.printStackTrace();
            }
        }
    }

    public void pause() {
        if(player!=null && player.isPlaying()) {
            player.pause();
            isPause = true;
            decideButton();
        }
    }

    public void resume() {
        // After stop the player is null, so resume does nothing and start is needed to play again.
        if(player!=null && isPause) {
            player.start();
            isPause = false;
            decideButton();
        }
    }

    /**
     * Acts while playing or paused: the player is stopped, released and dropped.
     */
    public void stop() {
        if(player!=null && (player.isPlaying() || isPause)) {
            player.stop();
            player.release();

            // Marked paused so decideButton shows the play icon for the stopped player.
            isPause = true;
            player = null;
            decideButton();
        }
    }

    /**
     * Releases and drops any player whatever its state, without touching isPause or the button.
     */
    public void release() {
        if(player!=null) {
            player.release();
            player = null;
        }
    }
}
