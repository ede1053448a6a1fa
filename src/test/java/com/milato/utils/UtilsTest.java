package com.milato.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Test
	public void streamPathIsStableOnReplay() {
		String path = StreamUtils.getStreamPath(" 127.0.0.1/streams/a.ts ");
		assertEquals("http://127.0.0.1/streams/a.ts", path);
		assertEquals(path, StreamUtils.getStreamPath(path));
	}
}
