package cz.norviro.media;

import static com.milato.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {
	private static final String STREAM = "http://127.0.0.1/streams/film.mp4";
	private Context context;
	private android.media.MediaPlayer host;
	private ShadowMediaPlayer hostShadow;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The host's part: Robolectric plays only sources that it was told about.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((mp, s) -> {
			host = mp;
			hostShadow = s;
		});
	}

	/** Starts the stream; the host's part is the video size that the engine reports before it is prepared. */
	private MediaPlayer play(int width, int height) throws Exception {
		final MediaPlayer player = new MediaPlayer();
		player.setDataSource(context, Uri.parse(STREAM));
		player.start();
		android.media.MediaPlayer.OnVideoSizeChangedListener size = ReflectionHelpers.getField(host, "mOnVideoSizeChangedListener");
		size.onVideoSizeChanged(host, width, height);
		waitFor(() -> player.isPlaying());
		return player;
	}

	@Test
	public void playsThroughTheSoftwarePlugin() throws Exception {
		final MediaPlayer player = play(1024, 576);
		assertEquals("SW", player.getType());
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
		final AtomicReference<Intent> error = new AtomicReference<Intent>();
		context.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) {
				error.set(intent);
			}
		}, new IntentFilter(MediaPlayer.ACTION_ERROR));

		play(1024, 576);
		hostShadow.invokeErrorListener(100, 7);
		waitFor(() -> error.get() != null);
		assertEquals(100, error.get().getIntExtra(MediaPlayer.EXTRA_ERROR_CODE, 0));
	}

	@Test
	public void videoOf720LinesIsHandedOverToTheHardwarePlugin() throws Exception {
		MediaPlayer player = play(1280, 720);
		assertEquals("HW", player.getType());
		assertEquals(60000, player.getDuration());
		player.pause();
		assertFalse(player.isPlaying());
	}
}
