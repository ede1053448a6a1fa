package com.milato.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.milato.TestSupport;
import com.milato.service.http.PostSupporter;
import com.milato.service.impl.ApkLinkService;
import com.milato.service.impl.ContentService;
import com.milato.service.impl.FavoriteService;
import com.milato.service.impl.VersionService;
import com.milato.stub.StubServer;

import java.net.ServerSocket;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
	}

	@Test
	public void versionAndApkLink() {
		assertEquals(StubServer.LATEST_VERSION, VersionService.getLatestVersion().version);
		assertTrue(ApkLinkService.getApkLink("ffmpeg").startsWith(server.getBase() + "download/"));
	}

	@Test
	public void aBodyThatIsNotJsonCountsAsNoAnswer() throws Exception {
		server.apiGarbled = true;
		assertNull(ApkLinkService.getApkLink("ffmpeg"));
		assertNull(ContentService.getContent(RuntimeEnvironment.getApplication(), "demo", "token"));
		assertNull(FavoriteService.getFavorites("demo", "token"));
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
}
