/*
 * Covers the settings screen opened from the main menu. setUp opens main, openSettings selects the
 * settings item and builds BaseSettingActivity from the started intent, and returnToMain finishes
 * settings and delivers its result code and intent to main through receiveResult. Tests cover the
 * account info and the update download, log out, both refresh buttons, the stored main-screen and
 * engine choices, sharing and the site link, and the connection test dialog with its report to the
 * stub server.
 */
package com.milato.main;

import static com.milato.TestSupport.latestDialog;
import static com.milato.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.milato.AppDriver;
import com.milato.TestSupport;
import com.milato.base.Infrastructure;
import com.milato.service.impl.UserService;
import com.milato.storage.Storage;
import com.milato.stub.StubServer;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private StubServer server;
	/**
	 * Opened anew before each test; results from settings are delivered to this instance.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		main = AppDriver.openMain().get();
	}

	private BaseSettingActivity openSettings() throws Exception {
		main.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_settings));
		Intent intent = shadowOf(main).getNextStartedActivity();
		BaseSettingActivity settings = Robolectric.buildActivity(BaseSettingActivity.class, intent).setup().get();
		waitFor(() -> true);
		return settings;
	}

	private void returnToMain(BaseSettingActivity settings) {
		settings.finish();
		// Main must have started settings for a result; the recorded request intent is used to
		// deliver the result to it.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void accountShowsTheUserAndTheUpdateDownloadsTheApk() throws Exception {
		BaseSettingActivity settings = openSettings();
		assertTrue(text(settings, R.id.tv_user_info).contains("Demo Viewer"));
		assertTrue(text(settings, R.id.tv_user_info).contains("December 31, 2099"));
		assertEquals("demo", text(settings, R.id.tv_user_account));
		// The version check answers asynchronously, and the update button shows only once it has.
		waitFor(() -> text(settings, R.id.tv_app_version).contains("Upgrade"));
		View update = settings.findViewById(R.id.tv_version_update);
		waitFor(() -> update.getVisibility() == View.VISIBLE);

		update.performClick();
		waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
		Intent install = shadowOf(settings).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent's data path is the downloaded APK: it is in the download folder of
		// external storage and is 256 * 1024 = 262144 bytes long.
		File apk = new File(install.getData().getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "download"), apk.getParentFile());
		assertEquals(256 * 1024, apk.length());
	}

	@Test
	public void leavingBeforeTheVersionArrivesIsQuiet() throws Exception {
		main.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_settings));
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The server holds its answer (its calls lock it) until the screen is gone.
		synchronized (server) {
			Robolectric.buildActivity(BaseSettingActivity.class, intent).setup().pause().stop().destroy();
		}
		// Waits 1.5 seconds of wall time so the held answer arrives after destroy; the test passes
		// as long as nothing throws in that time.
		long end = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void logOutClearsTheSessionAndReturnsToLogin() throws Exception {
		BaseSettingActivity settings = openSettings();
		settings.findViewById(R.id.btn_log_out).performClick();
		// Log out sets this result code and removes the stored token before returning.
		assertEquals(-991988, shadowOf(settings).getResultCode());
		assertNull(Storage.readValueFrom(settings, "token"));
		// Once main receives the result, it starts login and finishes.
		returnToMain(settings);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void refreshReloadsFromBothScreensAndAnEndedSessionGoesToLogin() throws Exception {
		BaseSettingActivity settings = openSettings();
		settings.findViewById(R.id.setting_refresh_channel_list).performClick();
		waitFor(() -> settings.getString(R.string.load_data_success).equals(ShadowToast.getTextOfLatestToast()));
		// Clears the toast from the first button so the second wait cannot pass on it.
		ShadowToast.reset();
		settings.findViewById(R.id.btn_refresh).performClick();
		waitFor(() -> settings.getString(R.string.load_data_success).equals(ShadowToast.getTextOfLatestToast()));

		// A new login from the test ends the app's session; the next refresh finishes settings and
		// starts login with SESSION_ENDED.
		UserService.login("demo", "demo123");
		settings.findViewById(R.id.btn_refresh).performClick();
		waitFor(() -> settings.isFinishing());
		Intent login = shadowOf(settings).getNextStartedActivity();
		assertEquals(StubServer.SESSION_ENDED, login.getStringExtra("argument_error_message"));
	}

	@Test
	public void mainScreenAndEngineChoicesAreStoredShownAndApplied() throws Exception {
		BaseSettingActivity settings = openSettings();
		settings.findViewById(R.id.btn_main_screen_when_app_loads).performClick();
		AlertDialog chooser = latestDialog();
		// Choosing item 3 stores the string "3" and shows Radio as the current main screen.
		shadowOf(chooser).clickOnItem(3);
		assertEquals("3", Storage.readValueFrom(settings, "key_main_screen_index"));
		assertEquals("Current: Radio", text(settings, R.id.tv_main_screen_when_app_loads));

		ShadowAlertDialog.reset();
		settings.findViewById(R.id.btn_videoview_engine).performClick();
		// Item 1 of the engine chooser is FFmpeg.
		shadowOf(latestDialog()).clickOnItem(1);
		assertEquals("Current: FFmpeg", text(settings, R.id.tv_current_video_engine));

		// Returning applies both choices: the pager moves to page 3, and a TV channel tap starts
		// the FFmpeg live player.
		returnToMain(settings);
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertEquals(3, pager.getCurrentItem());
		pager.setCurrentItem(Infrastructure.TV);
		GridView grid = (GridView) main.listFragment.get(0).getView().findViewById(R.id.channel_list_container);
		grid.performItemClick(null, 0, 0);
		assertEquals(MediaPlayerLiveFFmpegActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tellYourFriendsAndVisitTheSite() throws Exception {
		BaseSettingActivity settings = openSettings();
		settings.findViewById(R.id.tell_your_friends).performClick();
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		// The share intent is wrapped in a chooser and carried in EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(settings.getString(R.string.tell_your_friends_subject_text), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(settings.getString(R.string.tell_your_friends_body_text), share.getStringExtra(Intent.EXTRA_TEXT));

		settings.findViewById(R.id.visit_site).performClick();
		Intent browser = shadowOf(settings).getNextStartedActivity();
		assertEquals(settings.getString(R.string.milato_site_address), browser.getDataString());
	}

	@Test
	public void theConnectionTestRunsEachStepAndSendsTheReport() throws Exception {
		BaseSettingActivity settings = openSettings();
		settings.findViewById(R.id.btn_start_troubleshooting).performClick();
		AlertDialog dialog = latestDialog();
		dialog.findViewById(R.id.btnStartTesting).performClick();
		WebView browser = (WebView) dialog.findViewById(R.id.troubleshoot_browser);
		// Starting the test loads the server's speedtest page into the dialog's WebView.
		waitFor(() -> (server.getBase() + "speedtest").equals(shadowOf(browser).getLastLoadedUrl()));

		// The page's part: Robolectric's WebView runs no JavaScript, so the bridge is called as the
		// speed-test page calls it, once per measurement.
		Object bridge = shadowOf(browser).getJavascriptInterface("native_call");
		// getMethod finds only public methods; setAccessible also allows the call when the bridge
		// class itself is not public.
		Method speedReturned = bridge.getClass().getMethod("speedReturned", String.class, String.class);
		assertTrue(speedReturned.isAnnotationPresent(android.webkit.JavascriptInterface.class));
		speedReturned.setAccessible(true);
		// Two measurements are reported; the report sent to the server carries the later one,
		// 4.10.
		speedReturned.invoke(bridge, "3.50", "1.20");
		speedReturned.invoke(bridge, "4.10", "1.30");

		// Exactly one report is sent, and the status then shows overall success.
		waitFor(() -> server.reports.size() == 1);
		waitFor(() -> text(dialog, R.id.troubleshoot_status).equals(settings.getString(R.string.setting_all_troubleshooting_success)));
		String success = Html.fromHtml(settings.getString(R.string.setting_all_general_result_success)).toString();
		assertEquals(success, text(dialog, R.id.ping_test_box));
		assertEquals(success, text(dialog, R.id.traceroute_test_box));
		// Ping and traceroute run against the local stub host, so their results name 127.0.0.1.
		assertTrue(server.reports.get(0).get("pingtest").toString().contains("127.0.0.1"));
		assertTrue(server.reports.get(0).get("traceroute").toString().contains("127.0.0.1"));
		assertTrue(server.reports.get(0).get("speedtest").toString().contains("4.10"));

		// The time of the test is stored once the server has answered the report.
		waitFor(() -> Storage.getRetestTime(settings) != -1L);
		// Once a test time is stored, pressing start again shows the please-wait status.
		dialog.findViewById(R.id.btnStartTesting).performClick();
		assertEquals(settings.getString(R.string.setting_all_troubleshooting_please_wait), text(dialog, R.id.troubleshoot_status));
	}

	@Test
	public void cancellingStopsTheRunningTest() throws Exception {
		BaseSettingActivity settings = openSettings();
		settings.findViewById(R.id.btn_start_troubleshooting).performClick();
		AlertDialog dialog = latestDialog();
		dialog.findViewById(R.id.btnStartTesting).performClick();
		WebView browser = (WebView) dialog.findViewById(R.id.troubleshoot_browser);
		// A second press while the test runs cancels it: the dialog closes, its WebView is
		// destroyed and removed from the dialog.
		dialog.findViewById(R.id.btnStartTesting).performClick();
		waitFor(() -> !dialog.isShowing());
		assertTrue(shadowOf(browser).wasDestroyCalled());
		assertNull(dialog.findViewById(R.id.troubleshoot_browser));
	}

	/**
	 * Same as the Activity overload but looks the view up in the dialog.
	 */
	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
