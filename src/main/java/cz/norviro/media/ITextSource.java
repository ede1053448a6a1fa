/*
 * Subtitle reader: start and stop bracket the reading, and read returns the cue for a time as an
 * immutable TextEvent whose start and end are in microseconds.
 */
package cz.norviro.media;

import java.io.IOException;

/**
 * A subtitle source read by TextPlayer; times are in microseconds.
 */
interface ITextSource {
	final class TextEvent {
		public final long startTimeUs;
		public final long endTimeUs;
		public final String text;

		public TextEvent(long startTimeUs, long endTimeUs, String text) {
			this.startTimeUs = startTimeUs;
			this.endTimeUs = endTimeUs;
			this.text = text;
		}
	}

	/** The cue shown at the given time, or the next one after it. */
	TextEvent read(long timeUs) throws IOException;

	void start() throws IOException;

	void stop();
}
