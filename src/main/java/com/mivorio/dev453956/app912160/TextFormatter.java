/*
 * Turns play positions and byte counts into display text. Millisecond and second counts become
 * clock-style times. Byte counts become localized sizes placed into caller-given templates, or
 * shrink to kilobytes for progress bars.
 */
package com.mivorio.dev453956.app912160;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download sizes.
 */
public final class TextFormatter {
	private TextFormatter() {
	}

	/** Milliseconds as "m:ss", or "h:mm:ss" from one hour on; a negative time is "0:00". */
	public static String formatTime(int millis) {
		// Clamps first, then truncates to whole seconds, so 1999 ms shows as "0:01" and -5 ms as
		// "0:00".
		return formatDuration(Math.max(millis, 0) / 1000);
	}

	/** Seconds as "m:ss", or "h:mm:ss" from one hour on. */
	public static String formatDuration(int seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		int hours = seconds / 3600;
		// Minutes wrap at 60 only below the hour part: 3725 s gives 1 h, 2 min and 5 s, shown as
		// "1:02:05", while 125 s shows as "2:05".
		int minutes = (seconds / 60) % 60;
		int secs = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}

	/** The template with the done and total sizes (%1$s, %2$s), e.g. "Downloading 1.2 MB of 3.4 MB". */
	public static String formatProgress(Context context, long done, long total, String template) {
		return String.format(template, Formatter.formatShortFileSize(context, done),
				Formatter.formatShortFileSize(context, total));
	}

	/** The template with the done size (%1$s). */
	public static String formatProgress(Context context, long done, String template) {
		return String.format(template, Formatter.formatShortFileSize(context, done));
	}

	/** A byte count in kilobytes, small enough for a ProgressBar's int range. */
	public static int toKilobytes(long bytes) {
		// A byte count of 2 TiB or more caps at Integer.MAX_VALUE instead of wrapping.
		return (int) Math.min(bytes / 1024, Integer.MAX_VALUE);
	}
}
