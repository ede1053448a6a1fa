package com.milato.service;

import static com.milato.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.Video;
import com.milato.TestSupport;
import com.milato.base.Infrastructure;
import com.milato.base.MasterData;
import com.milato.exception.ServiceException;
import com.milato.model.FavoriteCode;
import com.milato.model.FavoriteResult;
import com.milato.model.Message;
import com.milato.model.Report;
import com.milato.model.StreamerItem;
import com.milato.model.SuperContent;
import com.milato.model.UserInfo;
import com.milato.service.http.PostSupporter;
import com.milato.service.impl.ApkLinkService;
import com.milato.service.impl.ContentService;
import com.milato.service.impl.FavoriteService;
import com.milato.service.impl.MessageService;
import com.milato.service.impl.TSBootstrapService;
import com.milato.service.impl.TSReportService;
import com.milato.service.impl.UserService;
import com.milato.service.impl.VersionService;
import com.milato.service.logistic.Logistic;
import com.milato.service.logistic.LogisticHandler;
import com.milato.storage.Storage;
import com.milato.stub.StubServer;
import com.milato.support.youtube.SearchVideos;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private StubServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		context = RuntimeEnvironment.getApplication();
	}

	private UserInfo login() throws Exception {
		return UserService.login("demo", "demo123");
	}

	@Test
	public void loginHandsOutATokenAndRefusesWrongPasswordAndExpiredAccount() throws Exception {
		UserInfo info = login();
		assertEquals("Demo Viewer", info.full_name);
		assertTrue(info.token.length() > 10);
		try {
			UserService.login("demo", "wrong");
			fail();
		} catch (ServiceException e) {
			assertEquals("Wrong username or password.", e.message);
		}
		try {
			UserService.login("expired", "old");
			fail();
		} catch (ServiceException e) {
			assertTrue(e.message.contains("expired"));
		}
	}

	@Test
	public void contentIsParsedAndAStaleTokenGivesCode15() throws Exception {
		UserInfo first = login();
		SuperContent content = ContentService.getContent(context, "demo", first.token);
		content.parseContent();
		assertEquals(3, content.getListTV().size());
		assertEquals(2, content.getListBy("VOD", "Movies").size());
		assertTrue(content.getListTV().get(0).content_url.get(0).startsWith(server.getBase()));

		login();
		try {
			ContentService.getContent(context, "demo", first.token);
			fail();
		} catch (ServiceException e) {
			assertEquals(15, e.code);
			assertEquals(StubServer.SESSION_ENDED, e.message);
		}
	}

	@Test
	public void logisticFetchesParsesAndCachesContent() throws Exception {
		MasterData.userInfo = login();
		MasterData.allData = null;
		final AtomicReference<String> outcome = new AtomicReference<String>();
		new Logistic().getContent(context, "demo", MasterData.userInfo.token, new LogisticHandler() {
			public void loadSuccess() {
				outcome.set("success");
			}

			public void loadFail(Exception e) {
				outcome.set("fail");
			}

			public void loadFinal() {
			}
		});
		waitFor(() -> outcome.get() != null);
		assertEquals("success", outcome.get());

		MasterData.allData = null;
		assertEquals(Infrastructure.CACHE_STATE_VALID, Storage.readToGlobal(context));
		assertEquals(3, MasterData.allData.getListRadio().size());
	}

	@Test
	public void favoritesAreSetListedAndDeleted() throws Exception {
		String token = login().token;
		FavoriteCode added = FavoriteService.setFavorite("demo", token, "101", null, "1");
		assertEquals("1", added.response);
		FavoriteResult favorites = FavoriteService.getFavorites("demo", token);
		assertEquals(1, favorites.favoriteList.size());
		assertEquals("101", favorites.favoriteList.get(0).content_id);

		assertEquals("1", FavoriteService.deleteFavorite("demo", token, added.favorite_id).response);
		assertTrue(FavoriteService.getFavorites("demo", token).favoriteList.isEmpty());
	}

	@Test
	public void messagesAreListedAndMarkedRead() throws Exception {
		String token = login().token;
		List<Message> messages = MessageService.getMessages("demo", token);
		assertEquals(2, messages.size());
		assertEquals("unread", messages.get(0).status);
		assertEquals("1", MessageService.markMessage("demo", token, messages.get(0).id, "read").response);
		assertEquals("read", MessageService.getMessages("demo", token).get(0).status);
	}

	@Test
	public void connectionTestBootstrapAndReport() throws Exception {
		String token = login().token;
		List<StreamerItem> streamers = TSBootstrapService.getStreamers("demo", token);
		assertEquals("127.0.0.1", streamers.get(0).server_ip);

		Report report = new Report();
		report.username = "demo";
		report.token = token;
		report.user_device = "test device";
		assertTrue(TSReportService.sendReport(context, report));
		assertEquals("test device", server.reports.get(0).get("user_device").getAsString());
	}

	@Test
	public void versionAndApkLink() {
		assertEquals(StubServer.LATEST_VERSION, VersionService.getLatestVersion().version);
		assertTrue(ApkLinkService.getApkLink("ffmpeg").startsWith(server.getBase() + "download/"));
	}

	@Test
	public void soapLoginReturnsTheAccountAsJson() throws Exception {
		JSONObject reply = new JSONObject(com.milato.service.soap.UserService.getLogin("demo", "demo123"));
		assertEquals("demo", reply.getString("username"));
		assertEquals("", com.milato.service.soap.UserService.getLogin("demo", "wrong").replaceAll(".*\"response\":\"0\".*", ""));
	}

	@Test
	public void aRefusedConnectionThrowsHttpHostConnectException() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		try {
			PostSupporter.call("http://127.0.0.1:" + port + "/api/userLogin", new JSONObject());
			fail();
		} catch (HttpHostConnectException expected) {
		}
	}

	@Test
	public void youtubeUploadsAndVideosNeedTheKey() {
		List<PlaylistItem> uploads = SearchVideos.usingChannelList(context, "cartooncorner");
		assertEquals(2, uploads.size());
		assertEquals("vidCartoon1", uploads.get(0).getSnippet().getResourceId().getVideoId());
		List<Video> videos = SearchVideos.getVideosFromID(context, Arrays.asList("vidLab1", "vidCartoon2"));
		assertEquals("Why the Sky is Blue", videos.get(0).getSnippet().getTitle());
		assertNull(SearchVideos.usingChannelList(context, "nobody"));
		assertFalse(uploads.get(0).getSnippet().getPublishedAt() == null);
		assertNotNull(videos.get(1).getSnippet().getThumbnails().getDefault().getUrl());
	}
}
