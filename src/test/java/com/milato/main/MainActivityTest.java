/*
 * Drives the main screen end to end under Robolectric against a stub server. Each test opens the
 * main activity through AppDriver, reaches one tab's page, then taps, long-presses or picks menu
 * items on it. It checks the intents started, the dialogs shown, and the favourites or messages
 * the server has recorded. setUp fetches the server from TestSupport before every test, so
 * assertions read the same server state the app's calls change. Loads and server calls finish
 * after the tap, so their effects are polled with waitFor instead of asserted at once.
 */
package com.milato.main;

import static com.milato.TestSupport.latestDialog;
import static com.milato.AppDriver.click;
import static com.milato.AppDriver.page;
import static com.milato.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.milato.AppDriver;
import com.milato.TestSupport;
import com.milato.base.Infrastructure;
import com.milato.base.MasterData;
import com.milato.fragment.FavoriteFragment;
import com.milato.fragment.Radio2Fragment;
import com.milato.service.impl.FavoriteService;
import com.milato.service.impl.UserService;
import com.milato.storage.Storage;
import com.milato.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Stub server from TestSupport; the tests read its favourites and messages lists and set its
	 * probe flag.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
	}



	/**
	 * Calls the long-click listener directly, with null as the view and the position doubling as
	 * the id, then presses Yes on the newest dialog. The listener must have shown its confirmation
	 * dialog by the time it returns, because the positive button is pressed straight after.
	 */
	private static void longPressAndConfirm(AdapterView<?> list, int position) throws Exception {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Fails with ClassCastException if the view is not a TextView.
	 */
	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/**
	 * The activity's handler receives only feature id 0 and a RoboMenuItem carrying the id, so it
	 * can branch on nothing but the id.
	 */
	private static void select(MainActivity main, int menuId) {
		main.onMenuItemSelected(0, new RoboMenuItem(menuId));
	}

	@Test
	public void tabsFollowThePagerAndTheChosenMainScreenShowsFirst() throws Exception {
		MainActivity main = AppDriver.openMain().get();
		assertEquals(5, main.getActionBar().getTabCount());
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Checks the link in both directions: moving the pager selects the matching action-bar
		// tab, and selecting a tab moves the pager.
		pager.setCurrentItem(Infrastructure.VOD);
		assertEquals(Infrastructure.VOD, main.getActionBar().getSelectedNavigationIndex());
		main.getActionBar().selectTab(main.getActionBar().getTabAt(Infrastructure.Radio));
		assertEquals(Infrastructure.Radio, pager.getCurrentItem());

		// The stored main-screen index is the string "2". Only a freshly opened main activity
		// reads it at start and opens its pager on page 2; the instance already open is not
		// checked.
		Storage.write(main, "key_main_screen_index", "2");
		MainActivity again = AppDriver.openMain().get();
		assertEquals(2, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void liveTvOpensTheChosenEngineByTapAndByRemoteDigits() throws Exception {
		MainActivity main = AppDriver.openMain().get();
		GridView grid = (GridView) page(main, Infrastructure.TV).findViewById(R.id.channel_list_container);
		assertEquals(3, grid.getAdapter().getCount());
		// Builds row 0 through the adapter with no recycled view, so its name can be read without
		// a layout pass.
		View row = grid.getAdapter().getView(0, null, grid);
		assertEquals("Channel One", text(row.findViewById(R.id.item_name)));

		// With no engine stored yet, tapping the second channel starts the live player and passes
		// the channel name as media_name.
		click(grid, 1);
		Intent player = shadowOf(main).getNextStartedActivity();
		assertEquals(MediaPlayerLiveActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("Channel Two", player.getStringExtra("media_name"));

		// Engine index "1" sends later channel launches to the FFmpeg live player. Remote digits 1
		// then 2 build "12" in the overlay, and channel 12 is started later, so the test waits for
		// the start instead of reading it at once.
		Storage.write(main, "key_engine_index", "1");
		main.onKeyDown(KeyEvent.KEYCODE_1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
		main.onKeyDown(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
		assertEquals("12", text(main.findViewById(R.id.remote_channel_index)));
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		player = shadowOf(main).getNextStartedActivity();
		assertEquals(MediaPlayerLiveFFmpegActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("News 24", player.getStringExtra("media_name"));
	}

	@Test
	public void liveTvLongPressAddsAndRemovesTheFavourite() throws Exception {
		MainActivity main = AppDriver.openMain().get();
		GridView grid = (GridView) page(main, Infrastructure.TV).findViewById(R.id.channel_list_container);
		// A long press on channel 0 plus Yes adds it as a favourite. favorites is the server's own
		// list, so the test polls it until it holds one entry, with content_id 101.
		longPressAndConfirm(grid, 0);
		JsonArray favorites = server.favoritesOf("demo");
		waitFor(() -> favorites.size() == 1);
		assertEquals("101", favorites.get(0).getAsJsonObject().get("content_id").getAsString());
		// The row's favourite mark becomes visible only once the adapter redraws, so a fresh row
		// view is built on each poll.
		waitFor(() -> grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_fav_image).getVisibility() == View.VISIBLE);

		// Clears the recorded dialogs so latestDialog returns the second confirmation and not the
		// first one.
		ShadowAlertDialog.reset();
		// The same long press on a channel that is already a favourite removes it, which empties
		// the server list.
		longPressAndConfirm(grid, 0);
		waitFor(() -> favorites.size() == 0);
	}

	@Test
	public void vodCategoriesFillTheGridAndATapOpensThePlayer() throws Exception {
		MainActivity main = AppDriver.openMain().get();
		View vod = page(main, Infrastructure.VOD);
		ListView categories = (ListView) vod.findViewById(R.id.list_category);
		assertEquals(2, categories.getAdapter().getCount());
		// Tapping the first category loads its subcategories asynchronously; the second
		// subcategory holds a single video.
		click(categories, 0);
		ListView subs = (ListView) vod.findViewById(R.id.list_sub_category);
		waitFor(() -> subs.getAdapter().getCount() == 2);
		click(subs, 1);
		GridView grid = (GridView) vod.findViewById(R.id.channel_list_container);
		assertEquals(1, grid.getAdapter().getCount());
		click(grid, 0);
		Intent player = shadowOf(main).getNextStartedActivity();
		assertEquals(MediaPlayerVODActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("Laugh Lines", player.getStringExtra("media_name"));
	}

	@Test
	public void radioPlaysAStationAndLeavingTheTabStopsIt() throws Exception {
		String stream = server.getBase() + "streams/rockradio.mp3";
		// Registers the stream with ShadowMediaPlayer: 600000 ms long and 0 ms preparation delay,
		// so the shadow player can prepare it when the station is tapped.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(600000, 0));
		MainActivity main = AppDriver.openMain().get();
		View radio = page(main, Infrastructure.Radio);
		ListView categories = (ListView) radio.findViewById(R.id.list_category);
		click(categories, 0);
		GridView grid = (GridView) radio.findViewById(R.id.channel_list_container);
		assertEquals(2, grid.getAdapter().getCount());
		click(grid, 1);
		assertEquals("Rock Radio", text(radio.findViewById(R.id.radio_playing_channel_name)));
		// The progress bar is hidden once playback has started; the icon then shows pause.
		waitFor(() -> radio.findViewById(R.id.progressbarRadioPlay).getVisibility() == View.GONE);
		assertEquals(R.drawable.audio_pause_icon,
				shadowOf(((android.widget.ImageView) radio.findViewById(R.id.audio_play_pause_icon)).getDrawable()).getCreatedFromResId());

		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(Infrastructure.VOD);
		// Moving the pager off the radio tab stops playback, so the same view's icon is back to
		// play.
		assertEquals(R.drawable.audio_play_icon,
				shadowOf(((android.widget.ImageView) radio.findViewById(R.id.audio_play_pause_icon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void favouritesPlayAndRemove() throws Exception {
		// Logs in for a token and stores two favourites on the server before the main screen
		// opens: id 102 with type "1" and id 303 with type "3".
		String token = UserService.login("demo", "demo123").token;
		FavoriteService.setFavorite("demo", token, "102", null, "1");
		FavoriteService.setFavorite("demo", token, "303", null, "3");
		String stream = server.getBase() + "streams/talknews.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(600000, 0));
		MainActivity main = AppDriver.openMain().get();
		// Visits the radio page first so its fragment and view exist; the radio favourite is later
		// checked on that view through listFragment.get(3).
		page(main, Infrastructure.Radio);
		View favorites = page(main, Infrastructure.Favorite);
		GridView tv = (GridView) favorites.findViewById(R.id.livetv_list_container);
		waitFor(() -> tv.getAdapter().getCount() == 1);
		click(tv, 0);
		assertEquals("Channel Two", shadowOf(main).getNextStartedActivity().getStringExtra("media_name"));

		GridView radios = (GridView) favorites.findViewById(R.id.radio_list_container);
		click(radios, 0);
		assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		View radio = main.listFragment.get(3).getView();
		assertEquals("Talk News", text(radio.findViewById(R.id.radio_playing_channel_name)));

		ListView categories = (ListView) favorites.findViewById(R.id.list_category);
		// Finds the category labelled "TV Kanale"; the last match wins, and tvLabel stays -1 if
		// there is none.
		int tvLabel = -1;
		for (int i = 0; i < categories.getAdapter().getCount(); i++) {
			tvLabel = "TV Kanale".equals(categories.getAdapter().getItem(i)) ? i : tvLabel;
		}
		click(categories, tvLabel);
		// Removing the TV favourite leaves the radio one, so the server count drops from 2 to 1
		// and the TV grid empties.
		longPressAndConfirm(tv, 0);
		waitFor(() -> server.favoritesOf("demo").size() == 1);
		waitFor(() -> tv.getAdapter().getCount() == 0);
	}

	@Test
	public void messagesShowUnreadAndOpeningOneMarksItRead() throws Exception {
		MainActivity main = AppDriver.openMain().get();
		ListView news = (ListView) main.findViewById(R.id.news_list);
		waitFor(() -> news.getAdapter().getCount() == 2);
		// The options menu is built into a RoboMenu so the news item's icon can be inspected.
		// After a refresh it should come from the unread-news drawable.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		select(main, R.id.menu_refresh);
		waitFor(() -> menu.findItem(R.id.menu_news).getIcon() != null
				&& shadowOf(menu.findItem(R.id.menu_news).getIcon()).getCreatedFromResId() == R.drawable.ic_menu_news_on);
		select(main, R.id.menu_news);
		assertEquals(View.VISIBLE, main.findViewById(R.id.news_list_container).getVisibility());
		// The server holds its answer (its calls lock it) until the screen has settled, as over a
		// slow network.
		synchronized (server) {
			// The tap opens the message dialog at once, while the server's answer is still held by
			// the lock around this block.
			click(news, 1);
			AlertDialog dialog = latestDialog();
			assertEquals("New channels", text(dialog.findViewById(R.id.tv_news_title)));
			assertEquals(main.getString(R.string.posted_on) + "December 10, 2026", text(dialog.findViewById(R.id.tv_news_date)));
			waitFor(() -> !news.getRootView().isLayoutRequested());
		}
		// After the lock is released, the server records message 1 as read, and message 0 stays
		// unread.
		waitFor(() -> "read".equals(server.messagesOf("demo").get(1).getAsJsonObject().get("status").getAsString()));
		assertEquals("unread", server.messagesOf("demo").get(0).getAsJsonObject().get("status").getAsString());
		// The list redraws the opened row in the read colour.
		waitFor(() -> ((TextView) news.getChildAt(1).findViewById(R.id.news_item_title)).getCurrentTextColor() == 0xFF999999);
	}

	@Test
	public void refreshReloadsAndAnEndedSessionReturnsToLogin() throws Exception {
		MainActivity main = AppDriver.openMain().get();
		// Keeps the old reference; a refresh assigns a new object, so a reference comparison
		// detects the reload.
		Object before = MasterData.allData;
		select(main, R.id.menu_refresh);
		waitFor(() -> MasterData.allData != before);
		GridView grid = (GridView) page(main, Infrastructure.TV).findViewById(R.id.channel_list_container);
		assertEquals(3, grid.getAdapter().getCount());

		// Logging in again from the test ends the session the app holds. The next refresh finishes
		// main and starts login with the server's SESSION_ENDED text.
		UserService.login("demo", "demo123");
		select(main, R.id.menu_refresh);
		waitFor(() -> main.isFinishing());
		Intent login = shadowOf(main).getNextStartedActivity();
		// Skips other started activities until the login one; if none was started, the loop ends
		// in a NullPointerException.
		while (!LoginActivity.class.getName().equals(login.getComponent().getClassName())) {
			login = shadowOf(main).getNextStartedActivity();
		}
		assertEquals(StubServer.SESSION_ENDED, login.getStringExtra("argument_error_message"));
	}

	@Test
	public void aFailedConnectionProbeOnResumeShowsTheAlert() throws Exception {
		MainActivity main = AppDriver.openMain().get();
		// Makes the stub server fail its connection probe; calling onResume directly makes the
		// already-open activity run the probe again.
		server.probeDown = true;
		main.onResume();
		AlertDialog alert = latestDialog();
		assertEquals(main.getString(R.string.error_connection_fail_content), shadowOf(alert).getMessage().toString());
		assertEquals(main.getString(R.string.error_connection_fail_title), shadowOf(alert).getTitle().toString());
	}

	@Test
	public void exitAsksFirstFromMenuAndBackKey() throws Exception {
		MainActivity main = AppDriver.openMain().get();
		// The exit item asks first, and No leaves the activity running.
		select(main, R.id.menu_exit);
		AlertDialog dialog = latestDialog();
		assertEquals(main.getString(R.string.exit_app), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(main.isFinishing());

		ShadowAlertDialog.reset();
		// The back key shows the same question; Yes finishes the activity, which is awaited.
		main.onBackPressed();
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> main.isFinishing());
	}
}
