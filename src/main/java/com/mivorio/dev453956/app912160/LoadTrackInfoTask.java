package com.mivorio.dev453956.app912160;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import java.util.HashMap;

/**
 * Reads the metadata of an episode's file or web address. The dialog shows the item's own title and
 * description (artist, album and year are not shown), so the lookup yields no stream figures.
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
        retriever.setDataSource(uri, new HashMap<String, String>());
      } else {
        retriever.setDataSource(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
      }
      readMetadata(retriever);
    } catch (RuntimeException e) {
      e.printStackTrace();
    } finally {
      release(retriever);
    }
    return StreamStats.empty();
  }

  static void readMetadata(MediaMetadataRetriever retriever) {
    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
  }

  static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    } catch (Exception e) {
      // Nothing left to free.
    }
  }
}
