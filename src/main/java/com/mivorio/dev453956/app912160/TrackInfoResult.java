/*
 * Carries a finished lookup back to the list screen, holding the screen only weakly so that a
 * pending lookup does not keep a closed screen in memory.
 */
package com.mivorio.dev453956.app912160;

import java.lang.ref.WeakReference;

/** Takes a lookup's outcome for one item to the list screen's track-info dialog. */
public class TrackInfoResult {
  protected final WeakReference<Podcast35571> activityRef;
  protected final AudioItem item;

  public TrackInfoResult(Podcast35571 activity, AudioItem item) {
    this.activityRef = new WeakReference<Podcast35571>(activity);
    this.item = item;
  }

  /** Runs on the main thread. */
  void onResult(StreamStats stats) {
    Podcast35571 activity = activityRef.get();
    // A screen that is already collected drops the result silently.
    if (activity != null) {
      activity.showTrackInfo(item, stats);
    }
  }
}
