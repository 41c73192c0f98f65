/*
 * Cleans up a feed's date text, then tries each fixed format in turn and returns the first strict
 * parse that reads the whole string.
 */
package com.mivorio.dev453956.app912160;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads an episode's date text: RFC-822 dates as podcast feeds write them
 * ("Tue, 10 Jun 2003 04:00:00 GMT", "10 Jun 2003 04:00 +0200") and ISO dates
 * ("2003-06-10", "2003-06-10T04:00:00Z"). Dates without a zone are local time; "yy" also reads
 * four-digit years.
 */
public class DateParser {

	/**
	 * Tried in order, and the first pattern that consumes the entire text wins.
	 */
	private static final String[] PATTERNS = {
		"d MMM yy HH:mm:ss z",
		"d MMM yy HH:mm:ss Z",
		"d MMM yy HH:mm z",
		"d MMM yy HH:mm Z",
		"d MMM yy HH:mm:ss",
		"d MMM yy",
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mmXXX",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd'T'HH:mm",
		"yyyy-MM-dd"
	};

	/**
	 * Returns null when the text matches none of the formats.
	 */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		// The day name ("Tue, ") says nothing the date does not.
		int comma = s.indexOf(',');
		// A comma counts only if it falls within the first ten characters and the text starts with
		// a letter. For example, "Tue, 10 Jun 2003" becomes "10 Jun 2003", while a comma later in
		// the text is left alone.
		if (comma > 0 && comma < 10 && Character.isLetter(s.charAt(0))) {
			s = s.substring(comma + 1).trim();
		}
		// A trailing " UT" becomes " UTC" so the zone is read as UTC.
		if (s.endsWith(" UT")) {
			s += "C";
		}
		for (String pattern : PATTERNS) {
			// A new format is made for each pattern on every call, because SimpleDateFormat holds
			// parse state and is not thread-safe.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(s, position);
			// parse with a ParsePosition does not throw and can succeed on a prefix only. The
			// index check rejects leftovers, so "2003-06-10T04:00:00Z" fails "yyyy-MM-dd".
			if (date != null && position.getIndex() == s.length()) {
				return date;
			}
		}
		return null;
	}
}
