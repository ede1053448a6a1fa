package cz.norviro.media;

import static com.milato.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.milato.media.VideoView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {
	private static final String STREAM = "http://127.0.0.1/streams/film.mp4";
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The host's part: Robolectric plays only sources that it was told about.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@Test
	public void playsThroughTheSoftwarePlugin() throws Exception {
		final MediaPlayer player = new MediaPlayer();
		player.setDataSource(context, Uri.parse(STREAM));
		assertEquals("SW", player.getType());
		player.start();
		waitFor(() -> player.isPlaying());
		assertEquals(60000, player.getDuration());
		assertEquals(-1, player.getBufferPercentage());

		player.pause();
		assertFalse(player.isPlaying());
		player.seekTo(30000);
		waitFor(() -> player.getCurrentPosition() == 30000);
		player.resume();
		assertTrue(player.isPlaying());
		player.stop();
		assertFalse(player.isPlaying());
		player.release();
	}

	@Test
	public void anEngineErrorIsBroadcast() throws Exception {
		final AtomicReference<ShadowMediaPlayer> shadow = new AtomicReference<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((mp, s) -> shadow.set(s));
		final AtomicReference<Intent> error = new AtomicReference<Intent>();
		context.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) {
				error.set(intent);
			}
		}, new IntentFilter(MediaPlayer.ACTION_ERROR));

		final MediaPlayer player = new MediaPlayer();
		player.setDataSource(context, Uri.parse(STREAM));
		player.start();
		waitFor(() -> player.isPlaying());
		shadow.get().invokeErrorListener(100, 7);
		waitFor(() -> error.get() != null);
		assertEquals(100, error.get().getIntExtra(MediaPlayer.EXTRA_ERROR_CODE, 0));
	}

	@Test
	public void videoViewPlaysAPath() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		VideoView view = new VideoView(activity);
		final AtomicBoolean prepared = new AtomicBoolean();
		view.setOnPreparedListener(mp -> prepared.set(true));
		view.setVideoPath(STREAM);
		view.start();
		// The host's part: Robolectric's VideoView prepares nothing by itself.
		shadowOf(view).getOnPreparedListener().onPrepared(null);
		assertTrue(prepared.get());
		assertEquals(STREAM, shadowOf(view).getVideoPath());
		assertTrue(view.isPlaying());
	}
}
