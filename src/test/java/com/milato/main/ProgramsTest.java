/*
 * Tests the Programs tab, whose categories list channels whose uploads play in
 * YoutubePlayerActivity and can be made favourites. It also covers YouTube favourites on the
 * Favourite tab, the refresh of the channel lists, and how YoutubePlayerActivity hands a video to
 * an installed app or shows a toast when none resolves. Each test opens main through AppDriver and
 * reads results from the stub server, the started intents and ShadowToast.
 */
package com.milato.main;

import static com.milato.TestSupport.latestDialog;
import static com.milato.AppDriver.click;
import static com.milato.AppDriver.page;
import static com.milato.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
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
import com.milato.service.impl.FavoriteService;
import com.milato.service.impl.UserService;
import com.milato.stub.StubServer;
import com.milato.support.youtube.YoutubePlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProgramsTest {
	/**
	 * Stub server from TestSupport; favoritesOf reads what the app has stored.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
	}



	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void aChannelListsItsUploadsWhichPlayAndBecomeFavourites() throws Exception {
		MainActivity main = AppDriver.openMain().get();
		View programs = page(main, Infrastructure.Programs);
		ListView categories = (ListView) programs.findViewById(R.id.list_category);
		// The second category has one channel; its two uploads load asynchronously after the
		// channel is tapped.
		click(categories, 1);
		ListView channels = (ListView) programs.findViewById(R.id.list_sub_category);
		waitFor(() -> channels.getAdapter().getCount() == 1);
		click(channels, 0);
		GridView grid = (GridView) programs.findViewById(R.id.channel_list_container);
		waitFor(() -> grid.getAdapter().getCount() == 2);
		View row = grid.getAdapter().getView(0, null, grid);
		assertEquals("The Red Kite", text(row, R.id.item_name));
		// The time line is the posted_on string followed by the formatted upload date.
		assertEquals(main.getString(R.string.posted_on) + "March 02, 2014", text(row, R.id.item_time));

		// Tapping the second upload starts YoutubePlayerActivity with the video id as the videoID
		// extra.
		click(grid, 1);
		Intent player = shadowOf(main).getNextStartedActivity();
		assertEquals(YoutubePlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("vidCartoon2", player.getStringExtra("videoID"));

		// A long press on the first upload plus Yes stores a favourite that the server keys by
		// video_id.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JsonArray favorites = server.favoritesOf("demo");
		waitFor(() -> favorites.size() == 1);
		assertEquals("vidCartoon1", favorites.get(0).getAsJsonObject().get("video_id").getAsString());
	}

	@Test
	public void youtubeFavouritesPlayAndLeaveWhenRemoved() throws Exception {
		String token = UserService.login("demo", "demo123").token;
		// A favourite with no content id, video id vidLab1 and type "4", stored before the main
		// screen opens.
		FavoriteService.setFavorite("demo", token, null, "vidLab1", "4");
		MainActivity main = AppDriver.openMain().get();
		View favorites = page(main, Infrastructure.Favorite);
		GridView grid = (GridView) favorites.findViewById(R.id.programs_list_container);
		waitFor(() -> grid.getAdapter().getCount() == 1);
		assertEquals("Why the Sky is Blue", text(grid.getAdapter().getView(0, null, grid), R.id.item_name));
		click(grid, 0);
		assertEquals("vidLab1", shadowOf(main).getNextStartedActivity().getStringExtra("videoID"));

		// Removing it empties both the server list and the grid.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> server.favoritesOf("demo").size() == 0);
		waitFor(() -> grid.getAdapter().getCount() == 0);
	}

	@Test
	public void refreshShowsTheProgramsOfEveryCategory() throws Exception {
		MainActivity main = AppDriver.openMain().get();
		View programs = page(main, Infrastructure.Programs);
		click((ListView) programs.findViewById(R.id.list_category), 0);
		ListView channels = (ListView) programs.findViewById(R.id.list_sub_category);
		// Before the refresh, the first category shows one channel; afterwards the list must
		// reload with two.
		waitFor(() -> channels.getAdapter().getCount() == 1);
		Object before = MasterData.allData;
		main.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_refresh));
		waitFor(() -> MasterData.allData != before && channels.getAdapter().getCount() == 2);
	}

	@Test
	public void thePlayerHandsTheVideoOnOrSaysThereIsNone() {
		// No activity yet handles the YouTube view intent, so the player shows the not-found
		// toast.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), YoutubePlayerActivity.class).putExtra("videoID", "vidLab1");
		YoutubePlayerActivity activity = Robolectric.buildActivity(YoutubePlayerActivity.class, intent).setup().get();
		assertEquals(activity.getString(R.string.youtube_player_not_found), ShadowToast.getTextOfLatestToast());

		// Registers an activity in the YouTube package with a filter for ACTION_VIEW, the
		// vnd.youtube scheme and the default category; without the default category, implicit
		// intents would not resolve to it.
		ComponentName youtube = new ComponentName(Infrastructure.YOUTUBE_PACKAGE, Infrastructure.YOUTUBE_PACKAGE + ".Player");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(youtube);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("vnd.youtube");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(youtube, filter);
		activity = Robolectric.buildActivity(YoutubePlayerActivity.class, intent).setup().get();
		// The rebuilt player now starts a view intent whose data is the scheme plus the video id.
		assertEquals("vnd.youtube:vidLab1", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
