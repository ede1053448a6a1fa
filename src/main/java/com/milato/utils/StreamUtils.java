/*
 * Turns a content address into one a player can open.
 */
package com.milato.utils;

public class StreamUtils {

	/**
	 * The address a player opens for a content_url entry: trimmed, and http:// where no scheme is
	 * given. A resolved path comes back unchanged, so it can be passed in again on replay.
	 */
	public static String getStreamPath(String path) {
		if (path == null) {
			return null;
		}
		String trimmed = path.trim();
		return trimmed.contains("://") ? trimmed : "http://" + trimmed;
	}
}
