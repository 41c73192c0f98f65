/*
 * Chooses how to open the address: web URLs through the headers overload, file: URIs by their
 * path, and anything else as a plain path. Failures are logged, the retriever is always released,
 * and empty stats are returned.
 */
package com.mivorio.dev453956.app912160;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import java.util.HashMap;

/**
 * Opens an episode's file or web address with MediaMetadataRetriever, which reads its tags. The
 * dialog shows the item's own title and description (Podcast35571 clears artist, album and year),
 * so the lookup hands on no tags and no stream figures.
 */
public class LoadTrackInfoTask extends TrackInfoTask<String> {
  public LoadTrackInfoTask(TrackInfoResult result) {
    super(result);
  }

  @Override
  protected StreamStats doInBackground(String... uris) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      String uri = uris[0];
      if (uri.startsWith("http:") || uri.startsWith("https:")) {
        // The empty map adds no request headers.
        retriever.setDataSource(uri, new HashMap<String, String>());
      } else {
        retriever.setDataSource(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
    } finally {
      release(retriever);
    }
    return StreamStats.empty();
  }

  /**
   * Shared with LoadAssetTask. Any exception from release is swallowed, so it can be called from
   * finally blocks without hiding the real outcome.
   */
  static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    } catch (Exception e) {
      // Nothing left to free.
    }
  }
}
