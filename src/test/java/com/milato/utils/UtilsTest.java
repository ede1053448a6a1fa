package com.milato.utils;

import static com.milato.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.handlerexploit.prime.widgets.RemoteImageView;
import com.milato.TestSupport;
import com.milato.base.Infrastructure;
import com.milato.model.StreamerItem;
import com.milato.stub.StubServer;
import com.milato.troubleshoot.PingTest;
import com.milato.troubleshoot.TracerouteInstaller;
import com.milato.troubleshoot.TracerouteTest;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private StubServer server;
	private Context context;
	private final List<StreamerItem> local = Arrays.asList(new StreamerItem(null, null, "127.0.0.1"));

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		context = RuntimeEnvironment.getApplication();
	}

	private String probe(String url) throws Exception {
		final AtomicReference<String> outcome = new AtomicReference<String>();
		ConnectionDetector.getInstance(context).connectToUrl(url, new ConnectionDetector.ConnectionHandler() {
			public void onSuccess() {
				outcome.set("success");
			}

			public void onFail() {
				outcome.set("fail");
			}
		});
		waitFor(() -> outcome.get() != null);
		return outcome.get();
	}

	@Test
	public void theConnectionProbeSucceedsAndFails() throws Exception {
		assertEquals("success", probe(Infrastructure.TEST_CONNECTION_URL));
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		assertEquals("fail", probe("http://127.0.0.1:" + socket.getLocalPort() + "/"));
	}

	@Test
	public void pingReachesTheLocalServer() throws Exception {
		final AtomicReference<JSONArray> result = new AtomicReference<JSONArray>();
		PingTest.getInstance().startTest(local, new PingTest.PingTestHandler() {
			public void getResult(JSONArray r) {
				result.set(r);
			}

			public void changeServer(int serverId) {
			}
		});
		waitFor(() -> result.get() != null);
		assertEquals(0, result.get().getJSONObject(0).getInt("exit_code"));
		assertTrue(result.get().getJSONObject(0).getString("result").contains("127.0.0.1"));
	}

	@Test
	public void tracerouteRunsTheInstalledExecutable() throws Exception {
		assertTrue(TracerouteInstaller.installExecutable(context));
		assertTrue(TracerouteInstaller.isTracerouteInstalled(context));
		final AtomicReference<JSONArray> result = new AtomicReference<JSONArray>();
		final AtomicReference<Integer> server = new AtomicReference<Integer>();
		TracerouteTest.getInstance(context).startTest(local, new TracerouteTest.TracerouteTestHandler() {
			public void getResult(JSONArray r) {
				result.set(r);
			}

			public void changeServer(int serverId) {
				server.set(serverId);
			}
		});
		waitFor(() -> result.get() != null);
		assertEquals(Integer.valueOf(1), server.get());
		assertEquals(0, result.get().getJSONObject(0).getInt("exit_code"));
		assertTrue(result.get().getJSONObject(0).getString("result").contains("127.0.0.1"));
	}

	@Test
	public void remoteImageViewLoadsAnImage() throws Exception {
		final RemoteImageView view = new RemoteImageView(context);
		view.setImageURL(server.getBase() + "logos/channel1.png");
		waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
		assertEquals(16, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void streamPathIsStableOnReplay() {
		String path = StreamUtils.getStreamPath(" 127.0.0.1/streams/a.ts ");
		assertEquals("http://127.0.0.1/streams/a.ts", path);
		assertEquals(path, StreamUtils.getStreamPath(path));
	}
}
