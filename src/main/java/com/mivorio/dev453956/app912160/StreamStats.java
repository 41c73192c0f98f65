/*
 * Turns the text of a SHOUTcast /7.html reply into listener counts, bitrate and song title. parse
 * returns a new instance or null, and empty() returns one shared placeholder.
 */
package com.mivorio.dev453956.app912160;

import android.text.Html;

/**
 * A SHOUTcast server's figures, as its status page /7.html gives them in one comma-separated line:
 * current listeners, status (1 = source connected), peak, maximum, unique listeners, bitrate, song
 * title. {@link #empty()} is the shared "no figures" instance, told apart by identity.
 */
public class StreamStats {
  private static final StreamStats EMPTY = new StreamStats();

  int currentListeners;
  int status;
  int peakListeners;
  int maxListeners;
  int uniqueListeners;
  int bitrate;
  /**
   * Starts as "", so a line with only six numbers leaves it empty.
   */
  private String streamTitle = "";

  public static StreamStats empty() {
    return EMPTY;
  }

  /** Never null; empty when the server gives no song title. */
  public String getStreamTitle() {
    return streamTitle;
  }

  /**
   * Reads the figures from the text of a /7.html page (tags around the line are skipped). Returns
   * null when the page does not hold at least the six numbers.
   */
  static StreamStats parse(String html) {
    if (html == null) {
      return null;
    }
    String body = html;
    int start = body.toLowerCase().indexOf("<body>");
    if (start >= 0) {
      // Drops everything up to and including the body tag, skipping its six characters; the search
      // ignores case.
      body = body.substring(start + 6);
    }
    // Strips any remaining tags: "<b>12</b>,1,..." becomes "12,1,...".
    body = body.replaceAll("<[^>]*>", "").trim();
    // The song title may hold commas itself, so it takes the rest of the line.
    String[] parts = body.split(",", 7);
    if (parts.length < 6) {
      return null;
    }
    StreamStats stats = new StreamStats();
    try {
      stats.currentListeners = Integer.parseInt(parts[0].trim());
      stats.status = Integer.parseInt(parts[1].trim());
      stats.peakListeners = Integer.parseInt(parts[2].trim());
      stats.maxListeners = Integer.parseInt(parts[3].trim());
      stats.uniqueListeners = Integer.parseInt(parts[4].trim());
      stats.bitrate = Integer.parseInt(parts[5].trim());
    } catch (NumberFormatException e) {
      // A non-numeric figure rejects the whole line rather than leaving a zero.
      return null;
    }
    if (parts.length > 6) {
      // Decodes HTML entities in the title: "Rock &amp; Roll" gives "Rock & Roll". Because the
      // split limit is 7, a title such as "Song, Part 2" stays whole.
      stats.streamTitle = Html.fromHtml(parts[6]).toString().trim();
    }
    return stats;
  }
}
