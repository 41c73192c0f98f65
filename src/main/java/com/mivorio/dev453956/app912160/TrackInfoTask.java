/*
 * Base for background track-info lookups: subclasses compute the StreamStats, and the main-thread
 * completion step passes them to the shared result holder, which forwards them to the screen if it
 * still exists.
 */
package com.mivorio.dev453956.app912160;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups of the list screen. A task hands its stream figures (or
 * {@link StreamStats#empty()}) to its result; a cancelled task (AsyncTask skips onPostExecute) hands
 * nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamStats> {
  protected final TrackInfoResult result;

  protected TrackInfoTask(TrackInfoResult result) {
    this.result = result;
  }

  @Override
  protected void onPostExecute(StreamStats stats) {
    result.onResult(stats);
  }
}
