/*
 * Indexes a SubRip subtitle file and serves the cue in effect at a given time. start() scans the
 * file once and records each cue's start and end in microseconds, along with the byte offset and
 * length of its text. read(time) binary-searches that list by start time and reads only the chosen
 * cue's bytes back from the file. stop() empties the list. read() needs a non-empty list from
 * start(), since LinkedList's getFirst and getLast throw on an empty one.
 */
package cz.norviro.media;

import android.net.Uri;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.LinkedList;

final class TextSRTSource implements ITextSource {

    private static final String TAG = TextSRTSource.class.getSimpleName();

    /**
     * Parses an SRT timestamp of the form hours:minutes:seconds,millis into milliseconds; for
     * example, "00:01:02,500" gives 60000 + 2000 + 500 = 62500. Text without those fields throws
     * NumberFormatException or ArrayIndexOutOfBoundsException.
     */
    private static long parseTime(String str) {
        String[] parts = str.split(":");

        // Hours
        long hh = Long.parseLong(parts[0].trim());
        // Minutes
        long mm = Long.parseLong(parts[1].trim());
        // Seconds
        long ss = Long.parseLong(parts[2].split(",")[0].trim());
        // MSeconds
        long nn = Long.parseLong(parts[2].split(",")[1].trim());
        // Convert to miliseconds
        return ((hh * 60 * 60 * 1000) + (mm * 60 * 1000) + (ss * 1000) + nn);
    }

    private final String mPath;
    private final LinkedList<TextInfo> mData;
    /**
     * Set by start() and used by read() to decode cue bytes.
     */
    private String mEncoding;

    public TextSRTSource(Uri uri) throws IOException {
        final String str = uri.toString();
        if (!str.startsWith("file://")) {
            throw new IOException("Unsupported uri!");
        }
        mPath = Uri.decode(str.replace("file://", ""));
        mData = new LinkedList<TextInfo>();
    }

    @Override
    public TextEvent read(long time) throws IOException {
        TextInfo info;
        RandomAccessFile raf = null;
        String text;

        long maxTime = mData.getLast().endTimeUs;
        long minTime = mData.getFirst().startTimeUs;
        // Times are in microseconds, the unit that start() stores.
        if (time < 0 || time > maxTime) {
            throw new IOException("Out of range!");
        }

        // centerIdx stays 0 when time falls before the first cue, so the first cue is returned in
        // that case.
        int leftIdx, rigthIdx, centerIdx = 0;

        // Binary search only when target is not below min
        if (time >= minTime) {
            long keyValue;

            leftIdx = 0;
            rigthIdx = mData.size() - 1;

            // Stops at an exact start match or at the last cue starting before time. With starts
            // of 1 s, 4 s and 9 s and a time of 5 s, the first probe is index 1, whose start is
            // below 5 s while the next cue starts after it, so index 1 is chosen.
            while (leftIdx <= rigthIdx) {
                centerIdx = leftIdx + ((rigthIdx - leftIdx) / 2);
                keyValue = mData.get(centerIdx).startTimeUs;

                if ((keyValue - time) == 0) {
                    // Exact match
                    break;
                } else if ((keyValue - time) < 0 && (centerIdx == mData.size() - 1
                        || time < mData.get(centerIdx + 1).startTimeUs)) {
                    // The latest cue that starts before the time
                    break;
                } else if ((keyValue - time) < 0) {
                    leftIdx = centerIdx + 1;
                } else if (centerIdx < 1) {
                    // Only one element!
                    break;
                } else {
                    rigthIdx = centerIdx - 1;
                }
            }
        }

        if (centerIdx >= mData.size()) {
            throw new IOException("End of stream!");
        }
        info = mData.get(centerIdx);

        try {
            // The file is reopened for each read, so nothing stays open between calls.
            raf = new RandomAccessFile(mPath, "r");
            raf.seek(info.offset);
            // The span runs from the first text line through the blank line that ends the cue, so
            // the string keeps those line breaks.
            byte[] buffer = new byte[info.textLen];
            raf.readFully(buffer);
            // Read the range defined by [offset, textLen] in the file encoding
            text = new String(buffer, mEncoding);
        } finally {
            if (raf != null) {
                raf.close();
            }
        }
        return new TextEvent(info.startTimeUs, info.endTimeUs, text);
    }

    @Override
    public void start() throws IOException {
        // The file is opened before the try, so a missing file is thrown to the caller, while
        // later read errors are only logged.
        RandomAccessFile raf = new RandomAccessFile(mPath, "r");
        long originalPos, time1, time2;
        InputStreamReader is = null;
        try {
            try {
                // Use input stream reader to get encoding!
                is = new InputStreamReader(new FileInputStream(raf.getFD()));
                // A reader built without a charset uses the platform default, so this names that
                // default rather than anything found in the file.
                mEncoding = is.getEncoding();
            } finally {
                if (is != null) {
                    is.close();
                }
            }

            for (;;) {

                // Skip all lines to next meaningfull text
                String line;
                // The first non-blank line read is the cue number, which is dropped.
                // RandomAccessFile.readLine maps each byte to one char, which is enough for the
                // number and time lines; the cue text is only measured here and is decoded later
                // in read().
                do {
                    line = raf.readLine();
                } while (line != null && line.trim().length() == 0);

                // Read time
                String timeLine = raf.readLine();
                // End of file
                if (timeLine == null) {
                    return;
                }
                String[] timeString = timeLine.split("-->");
                // Both sides are parsed to milliseconds and scaled by 1000 to microseconds.
                time1 = parseTime(timeString[0]) * 1000;
                time2 = parseTime(timeString[1]) * 1000;

                // Remember original position
                originalPos = raf.getFilePointer();

                // Malformed timing ends the scan through the catch below, keeping the cues added
                // before it.
                if (time2 <= time1) {
                    throw new IOException("Malformed time!");
                }

                // Loop until we reach the end of paragraph
                do {
                    line = raf.readLine();
                } while (line != null && line.trim().length() != 0);

                // Add new info to our list
                mData.add(new TextInfo(time1, time2, originalPos,
                        (int) (raf.getFilePointer() - originalPos)));

            }

        } catch (IOException e) {
            // Scan errors are logged, not thrown, so start() returns with whatever cues were
            // indexed before the error.
            Log.e(TAG, "Unable to read SubRip file!", e);
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    // Don't care!
                }
            }
        }

    }

    @Override
    public void stop() {
        // Only the index is cleared; mEncoding and mPath stay as they are.
        mData.clear();
    }

    /**
     * One cue: its timing in microseconds, the byte offset of its text, and that text's length in
     * bytes including the closing blank line.
     */
    private static final class TextInfo {

        public final long startTimeUs;
        public final long endTimeUs;
        public final long offset;
        public final int textLen;

        public TextInfo(long startTimeUs, long endTimeUs, long offset,
                int textLen) {
            this.startTimeUs = startTimeUs;
            this.endTimeUs = endTimeUs;
            this.offset = offset;
            this.textLen = textLen;
        }

    }

}
