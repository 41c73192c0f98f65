/*
 * Adds to TrackInfoResult a note of a stream whose status page failed: the item's uri is stored in
 * the activity's lastBadHtml, and nothing happens once the activity reference is cleared.
 */
package com.mivorio.dev453956.app912160;

/** The result of a live stream's lookup; also remembers a status page that could not be read. */
public class FetchTrackInfoResult extends TrackInfoResult {
  public FetchTrackInfoResult(Podcast35571 activity, AudioItem item) {
    super(activity, item);
  }

  /** May run on the lookup's thread: lastBadHtml is volatile. */
  void onBadHtml() {
    Podcast35571 activity = activityRef.get();
    if (activity != null) {
      activity.lastBadHtml = item.uri;
    }
  }
}
