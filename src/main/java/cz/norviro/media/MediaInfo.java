/*
 * An immutable value built from metadata strings, turning the duration and the video flag into
 * typed fields.
 */
package cz.norviro.media;

/**
 * What the metadata retriever tells of a source: title, artist, album, duration in ms and whether
 * it has video.
 */
public class MediaInfo {
	public final String title;
	public final String artist;
	public final String album;
	public final long duration;
	public final boolean hasVideo;

	public MediaInfo(String title, String artist, String album, String duration, String hasVideo) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		// A null duration gives 0; text that is not a whole number throws NumberFormatException.
		this.duration = duration == null ? 0 : Long.parseLong(duration);
		// Only the exact string "yes" means video; null gives false.
		this.hasVideo = "yes".equals(hasVideo);
	}
}
