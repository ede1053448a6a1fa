/*
 * Plays SubRip subtitles in step with a media player. Public calls only post messages to an
 * AsyncProcessQueue, and handleMessage does the work, with this object as the queue's callback.
 * setDataSource queues a TextSRTSource that is started on the queue. start and seekTo queue a seek
 * that reads the cue at a position and schedules its text for the cue's start and a clear for its
 * end, both timed against the player's current position. Delivered text is broadcast as an Intent
 * and triggers the next read, while the generation counter lets pause and seek void subtitles
 * already scheduled.
 */
package cz.norviro.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

final class TextPlayer implements IPlayer, Handler.Callback {

    private static final boolean D = false;
    private static final String TAG = TextPlayer.class.getSimpleName();

    private static final int kWhatSeek = 1;
    private static final int kWhatPause = 2;
    private static final int kWhatSetSource = 3;
    private static final int kWhatSendSubtitle = 4;

    /**
     * Runs handleMessage for every message posted here; it is created and started in the
     * constructor and quit by release().
     */
    private final AsyncProcessQueue mQueue;
    /**
     * Sent in arg1 of every kWhatSendSubtitle message. pause() and every seek increment it, so
     * subtitles queued before them are dropped when they arrive.
     */
    private int mSendSubtitleGeneration;
    /**
     * Replaced only after the new source's start() succeeds; doRead reads from it.
     */
    private ITextSource mSource;
    private final IMediaPlugin mPlayer;
    private final Context mContext;

    public TextPlayer(Context context, IMediaPlugin player) {
        mPlayer = player;
        mContext = context;
        mQueue = new AsyncProcessQueue(TextPlayer.class.getName(), this);
        mQueue.start();
    }

    /**
     * Reads at the player's current position.
     */
    private void doRead() {
        doRead(-1);
    }

    /**
     * time is in microseconds; a negative value means the player's current position in
     * milliseconds times 1000. A null event or an IOException from the source is broadcast as an
     * error instead of being thrown.
     */
    private void doRead(long time) {
        try {
            if (mSource != null) {
                long ts = (time < 0) ? (long) mPlayer.getCurrentPosition() * 1000 : time;
                ITextSource.TextEvent event = mSource.read(ts);
                if (event == null) {
                    throw new IOException("Unable to fetch text event!");
                }
                postTextEvent(event.text, event.startTimeUs);
                // A cue whose end is 0 or less gets no clearing event.
                if (event.endTimeUs > 0) {
                    postTextEvent(null, event.endTimeUs);
                }
            }
        } catch (IOException e) {
            notifyError(e, 0);
        }
    }

    /**
     * Failures go out as a broadcast carrying the exception message and the given code, which
     * every caller here passes as 0.
     */
    private void notifyError(final Exception e, final int extra) {
        Intent intent = new Intent("cz.example.movieplayer.service_command.error");
        intent.putExtra("cz.example.movieplayer.service_extra.error_msg", e.getMessage());
        intent.putExtra("cz.example.movieplayer.service_extra.error_code", extra);
        mContext.sendBroadcast(intent);
    }

    private void notifyText(String str) {
        Intent intent = new Intent("cz.example.movieplayer.service_command.text");
        intent.putExtra("cz.example.movieplayer.service_extra.text", str);
        mContext.sendBroadcast(intent);
    }

    /**
     * The message carries the current generation in arg1 and the wait until the cue in
     * milliseconds, or 0 if the cue is already due. With the player at 5000 ms and a cue at
     * 7,500,000 µs, the wait is (7,500,000 - 5,000,000) / 1000 = 2500.
     */
    private void postTextEvent(String text, long timeUs) {
        long time = (long) mPlayer.getCurrentPosition() * 1000;
        mQueue.post(kWhatSendSubtitle, mSendSubtitleGeneration, text, (timeUs <= time) ? 0 : (timeUs - time) / 1000L);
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
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case kWhatSetSource: {
                // The previous source is stopped before the new one starts, so its index is
                // cleared whether or not the new start succeeds.
                if (msg.obj != null && msg.obj instanceof ITextSource) {
                    if (mSource != null) {
                        mSource.stop();
                    }
                    ITextSource source = (ITextSource) msg.obj;
                    try {
                        source.start();
                        mSource = source;
                    } catch (IOException e) {
                        notifyError(e, 0);
                    }
                }
                break;
            }
            case kWhatPause: {
                mSendSubtitleGeneration++;
                break;
            }
            case kWhatSendSubtitle: {
                if (msg.arg1 == mSendSubtitleGeneration) {
                    // Text is shown and the next cue is read; a null payload is a clear event and
                    // reads nothing further.
                    if (msg.obj != null && msg.obj instanceof String) {
                        notifyText((String) msg.obj);
                        doRead();
                    } else {
                        notifyText(null);
                    }
                }
                break;
            }
            case kWhatSeek:
                // Subtitles queued for the old position are stale now.
                mSendSubtitleGeneration++;
                // -1 makes doRead use the player's current position, which is what start() asks
                // for.
                long time = -1;
                if (msg.obj != null && msg.obj instanceof Long) {
                    time = (Long) msg.obj;
                }
                // Clean current text!
                postTextEvent(null, 0);
                // Seek to target position!
                doRead(time);
                break;
        }
        return true;
    }

    @Override
    public void pause() {
        mQueue.post(kWhatPause, null);
    }

    @Override
    public void release() {
        mQueue.quit();
    }

    @Override
    public void seekTo(int msec) {
        mQueue.post(kWhatSeek, Long.valueOf((long) msec * 1000));
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        // TextSRTSource's constructor runs here on the caller and throws IOException for a
        // non-file uri; the file itself is read later on the queue.
        mQueue.post(kWhatSetSource, new TextSRTSource(uri));
    }

    @Override
    public void start() {
        // Starting is a seek to the player's current position.
        mQueue.post(kWhatSeek, Long.valueOf(-1));
    }

    @Override
    public void stop() {
        // Pending seek, source and subtitle messages are cancelled; pause messages are left in the
        // queue.
        mQueue.pause();
        mQueue.cancel(kWhatSeek);
        mQueue.cancel(kWhatSetSource);
        mQueue.cancel(kWhatSendSubtitle);
    }

}
