/*
 * Exercises the four player screens: live and VOD, each with the VideoView engine ("0") and the
 * FFmpeg engine ("1"). openFromTab stores the engine choice, taps a channel or video on a fresh
 * main screen, and returns the started intent. The test hands that intent to
 * Robolectric.buildActivity. Robolectric creates no surfaces, prepares nothing and runs no timers,
 * so the test does the host's part itself: it registers media info, fires surface callbacks and
 * prepared listeners, and runs the stop timer's task. Playback state is polled with waitFor,
 * because the FFmpeg players start asynchronously.
 */
package com.milato.main;

import static com.milato.AppDriver.click;
import static com.milato.AppDriver.page;
import static com.milato.TestSupport.latestDialog;
import static com.milato.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.milato.AppDriver;
import com.milato.TestSupport;
import com.milato.base.Infrastructure;
import com.milato.media.VideoView;
import com.milato.storage.Storage;
import com.milato.stub.StubServer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.TimerTask;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
	/**
	 * Stub server from TestSupport; its base address builds the stream URLs the players are
	 * expected to open.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
	}

	/** Taps the first channel (tab 0) or the first video of "Movies|Action" (tab 1), as a user does. */
	private Intent openFromTab(String engine, int tab) throws Exception {
		// Opens a new main activity on each call, so the engine stored below applies to this tap
		// only.
		MainActivity main = AppDriver.openMain().get();
		Storage.write(main, "key_engine_index", engine);
		View page = page(main, tab);
		// Tab 1 needs a category and then a subcategory chosen before its grid has videos; the
		// subcategory list loads asynchronously.
		if (tab == 1) {
			click((ListView) page.findViewById(R.id.list_category), 0);
			ListView subs = (ListView) page.findViewById(R.id.list_sub_category);
			waitFor(() -> subs.getAdapter().getCount() == 2);
			click(subs, 0);
		}
		click((GridView) page.findViewById(R.id.channel_list_container), 0);
		// Returns null if the tap started nothing.
		return shadowOf(main).getNextStartedActivity();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static KeyEvent key(int code) {
		// A key-down event with the given code; the tests pass it straight to onKeyDown, so no
		// view dispatch takes place.
		return new KeyEvent(KeyEvent.ACTION_DOWN, code);
	}

	/** The host's part: Robolectric creates no surface, so the surface callbacks are called here. */
	private static void createSurface(Activity activity) {
		// The container's first child must be the engine's SurfaceView, or the cast fails.
		ViewGroup box = (ViewGroup) activity.findViewById(R.id.ffmpeg_container);
		SurfaceView surface = (SurfaceView) box.getChildAt(0);
		// A real Surface over a detached SurfaceTexture. The proxy holder returns it from
		// getSurface and null from every other method, so a holder method with a primitive return
		// type would fail on unboxing.
		final Surface real = new Surface(new SurfaceTexture(false));
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> "getSurface".equals(method.getName()) ? real : null);
		// Every callback registered on the fake holder gets surfaceCreated and then surfaceChanged
		// at 1280x720 with format 0.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 1280, 720);
		}
	}

	private static void tellHost(String url, int duration) {
		// Zero preparation delay; this must run before the player opens the URL so the shadow
		// player knows its duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 0));
	}

	@Test
	public void googleLiveFallsBackThroughTheAddressesThenSaysItCantPlay() throws Exception {
		// The first path is the channel's main stream. The first error falls back to the backup
		// stream, and an error on the backup shows the cannot-play dialog.
		Intent intent = openFromTab("0", 0);
		MediaPlayerLiveActivity live = Robolectric.buildActivity(MediaPlayerLiveActivity.class, intent).setup().get();
		ShadowVideoView video = shadowOf((VideoView) live.findViewById(R.id.google_video_view));
		assertEquals(server.getBase() + "streams/channel1-main.ts", video.getVideoPath());
		assertEquals("Channel One", text(live, R.id.channel_info_name));

		video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(server.getBase() + "streams/channel1-backup.ts", video.getVideoPath());
		video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(live.getString(R.string.error_player_cant_play_message), shadowOf(latestDialog()).getMessage().toString());
	}

	@Test
	public void googleLiveChannelListAndDigitsSwitchTheChannel() throws Exception {
		Intent intent = openFromTab("0", 0);
		MediaPlayerLiveActivity live = Robolectric.buildActivity(MediaPlayerLiveActivity.class, intent).setup().get();
		View panel = live.findViewById(R.id.righ_panel);
		// MENU toggles the right panel. Its starting state is not fixed, so a second press is made
		// if the first one hid it.
		int before = panel.getVisibility();
		live.onKeyDown(KeyEvent.KEYCODE_MENU, key(KeyEvent.KEYCODE_MENU));
		assertTrue(before != panel.getVisibility());
		if (panel.getVisibility() != View.VISIBLE) {
			live.onKeyDown(KeyEvent.KEYCODE_MENU, key(KeyEvent.KEYCODE_MENU));
		}
		GridView list = (GridView) live.findViewById(R.id.item_list_instant_container);
		assertTrue(list.isShown());
		assertEquals(3, list.getAdapter().getCount());
		// Clicks the second channel with a null view; the name changes asynchronously.
		list.performItemClick(null, 1, 1);
		waitFor(() -> "Channel Two".equals(text(live, R.id.channel_info_name)));

		// Digits 1 then 2 switch to channel 12, News 24, and change the video path as well.
		live.onKeyDown(KeyEvent.KEYCODE_1, key(KeyEvent.KEYCODE_1));
		live.onKeyDown(KeyEvent.KEYCODE_2, key(KeyEvent.KEYCODE_2));
		waitFor(() -> "News 24".equals(text(live, R.id.channel_info_name)));
		assertEquals(server.getBase() + "streams/news24.ts",
				shadowOf((VideoView) live.findViewById(R.id.google_video_view)).getVideoPath());

		live.onBackPressed();
		assertTrue(live.isFinishing());
	}

	@Test
	public void googleVodPlaysPausesWithEnterAndLeavesAtTheEnd() throws Exception {
		Intent intent = openFromTab("0", 1);
		MediaPlayerVODActivity vod = Robolectric.buildActivity(MediaPlayerVODActivity.class, intent).setup().get();
		VideoView view = (VideoView) vod.findViewById(R.id.video_view);
		ShadowVideoView video = shadowOf(view);
		assertEquals(server.getBase() + "streams/fastchase.mp4", video.getVideoPath());
		assertEquals("Fast Chase", text(vod, R.id.dias_media_vod_name));
		// Starts playback and hides the controller, so the next Enter is read as a pause.
		view.start();
		View controller = vod.findViewById(R.id.media_controller);
		controller.setVisibility(View.GONE);

		// Enter with the controller hidden pauses and shows it; Enter with it shown resumes and
		// hides it.
		vod.onKeyDown(KeyEvent.KEYCODE_ENTER, key(KeyEvent.KEYCODE_ENTER));
		assertEquals(View.VISIBLE, controller.getVisibility());
		assertFalse(view.isPlaying());
		// With the controller on screen, a seek key and leaving the screen keep it paused.
		vod.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, key(KeyEvent.KEYCODE_DPAD_LEFT));
		assertFalse(view.isPlaying());
		vod.onPause();
		assertFalse(view.isPlaying());
		vod.onKeyDown(KeyEvent.KEYCODE_ENTER, key(KeyEvent.KEYCODE_ENTER));
		assertEquals(View.GONE, controller.getVisibility());
		assertTrue(view.isPlaying());

		// Completion finishes the screen; the listener is called with a null player.
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(vod.isFinishing());
	}

	@Test
	public void ffmpegLivePlaysAndTheEngineErrorEndsInTheDialog() throws Exception {
		Intent intent = openFromTab("1", 0);
		assertEquals(MediaPlayerLiveFFmpegActivity.class.getName(), intent.getComponent().getClassName());
		// One hour of media registered for the main stream before the activity opens it.
		tellHost(server.getBase() + "streams/channel1-main.ts", 3600000);
		// The engine plays through the host's player; its error comes from there.
		AtomicReference<ShadowMediaPlayer> engine = new AtomicReference<ShadowMediaPlayer>();
		// The create listener overwrites the reference for each MediaPlayer made from here on, so
		// it holds the shadow of the last player created, through which the engine plays.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> engine.set(shadow));
		MediaPlayerLiveFFmpegActivity live = Robolectric.buildActivity(MediaPlayerLiveFFmpegActivity.class, intent).setup().get();
		// Playback does not start until the surface exists.
		createSurface(live);
		waitFor(() -> live.isPlaying());
		assertEquals("Channel One", text(live, R.id.channel_info_name));
		live.onShowMediaInfo();
		// The second line of the media-info dialog reports the video delay.
		assertEquals("Video delay: 0msec", shadowOf(latestDialog()).getItems()[1].toString());
		live.pause();
		assertFalse(live.isPlaying());
		live.onResume();
		waitFor(() -> live.isPlaying());

		// An error raised on the engine's player ends in the same cannot-play dialog as the
		// VideoView engine.
		engine.get().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(live.getString(R.string.error_player_cant_play_message), shadowOf(latestDialog()).getMessage().toString());
	}

	@Test
	public void ffmpegLiveSourceThatCantBeOpenedEndsInTheDialog() throws Exception {
		Intent intent = openFromTab("1", 0);
		// setDataSource for this URL now throws IOException, so the player fails to open the
		// source as soon as the surface is created.
		ShadowMediaPlayer.addException(DataSource.toDataSource(server.getBase() + "streams/channel1-main.ts"), new IOException("unreachable"));
		ActivityController<MediaPlayerLiveFFmpegActivity> screen = Robolectric.buildActivity(MediaPlayerLiveFFmpegActivity.class, intent).setup();
		MediaPlayerLiveFFmpegActivity live = screen.get();
		createSurface(live);
		assertEquals(live.getString(R.string.error_player_cant_play_message), shadowOf(latestDialog()).getMessage().toString());
		assertTrue(live.isFinishing());
		// The screen goes unanswered; later screens may still show their own error dialogs.
		screen.destroy();
		// isDialogShowing is static state shared by all screens; destroying this one must leave it
		// false.
		assertFalse(Infrastructure.isDialogShowing);
	}

	@Test
	public void ffmpegVodShowsItsTimesPausesWithEnterAndKeepsPlayingOnResume() throws Exception {
		Intent intent = openFromTab("1", 1);
		assertEquals(MediaPlayerVODFFmpegActivity.class.getName(), intent.getComponent().getClassName());
		// 5400000 ms is 90 minutes, shown as 1:30:00, which is why the full time is checked to
		// contain "30:00".
		tellHost(server.getBase() + "streams/fastchase.mp4", 5400000);
		MediaPlayerVODFFmpegActivity vod = Robolectric.buildActivity(MediaPlayerVODFFmpegActivity.class, intent).setup().get();
		createSurface(vod);
		waitFor(() -> vod.isPlaying());
		waitFor(() -> text(vod, R.id.full_time).contains("30:00"));
		assertEquals("Fast Chase", text(vod, R.id.dias_media_vod_name));
		vod.onShowMediaInfo();
		assertEquals("Video delay: 0msec", shadowOf(latestDialog()).getItems()[1].toString());

		View controller = vod.findViewById(R.id.media_controller);
		controller.setVisibility(View.GONE);
		// With the controller hidden, Enter pauses and a second Enter resumes asynchronously.
		vod.onKeyDown(KeyEvent.KEYCODE_ENTER, key(KeyEvent.KEYCODE_ENTER));
		assertFalse(vod.isPlaying());
		vod.onKeyDown(KeyEvent.KEYCODE_ENTER, key(KeyEvent.KEYCODE_ENTER));
		waitFor(() -> vod.isPlaying());

		vod.onKeyDown(KeyEvent.KEYCODE_ENTER, key(KeyEvent.KEYCODE_ENTER));
		assertFalse(vod.isPlaying());
		// Leaving with the controller on screen keeps it paused.
		vod.onPause();
		assertFalse(vod.isPlaying());
		vod.onResume();
		waitFor(() -> vod.isPlaying());
	}

	/**
	 * The clock's part: the task that the four-hour timer would run is run now. The dialog then
	 * counts down; Yes keeps playing, No leaves.
	 */
	private static void stillWatching(Activity player) throws Exception {
		// StopTask is looked up by its nested binary name. Its constructor takes the enclosing
		// player, so the player instance is passed to newInstance.
		Class<?> task = Class.forName(player.getClass().getName() + "$StopTask");
		Constructor<?> constructor = task.getDeclaredConstructor(player.getClass());
		constructor.setAccessible(true);
		((TimerTask) constructor.newInstance(player)).run();
		AlertDialog dialog = latestDialog();
		// The expected text is the dialog body formatted with 59; polling for it shows the
		// countdown has written its message.
		String countdown = player.getString(R.string.dialog_stop_stream_body, 59);
		waitFor(() -> countdown.equals(shadowOf(dialog).getMessage().toString()));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !dialog.isShowing());
		assertFalse(player.isFinishing());

		// Clears the first dialog so latestDialog finds the one from the second run, where No
		// finishes the player.
		ShadowAlertDialog.reset();
		((TimerTask) constructor.newInstance(player)).run();
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> player.isFinishing());
	}

	@Test
	public void googleLiveAsksWhetherSomeoneIsStillWatching() throws Exception {
		Intent intent = openFromTab("0", 0);
		// Built from a real tap with engine "0".
		MediaPlayerLiveActivity live = Robolectric.buildActivity(MediaPlayerLiveActivity.class, intent).setup().get();
		// The host's part: Robolectric's VideoView prepares nothing by itself.
		shadowOf((VideoView) live.findViewById(R.id.google_video_view)).getOnPreparedListener().onPrepared(new MediaPlayer());
		stillWatching(live);
	}

	@Test
	public void ffmpegVodAsksWhetherSomeoneIsStillWatching() throws Exception {
		Intent intent = openFromTab("1", 1);
		// Media info, surface and playing state are all required before the task runs, as in the
		// other FFmpeg VOD test.
		tellHost(server.getBase() + "streams/fastchase.mp4", 5400000);
		MediaPlayerVODFFmpegActivity vod = Robolectric.buildActivity(MediaPlayerVODFFmpegActivity.class, intent).setup().get();
		createSurface(vod);
		waitFor(() -> vod.isPlaying());
		stillWatching(vod);
	}
}
