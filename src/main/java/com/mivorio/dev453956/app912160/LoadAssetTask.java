/*
 * Points a MediaMetadataRetriever at the asset's byte range, then always releases the retriever
 * and closes the descriptor, whatever happened. The result is always empty stats.
 */
package com.mivorio.dev453956.app912160;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** As {@link LoadTrackInfoTask}, for an episode kept in the app's assets. Closes the descriptor. */
public class LoadAssetTask extends TrackInfoTask<AssetFileDescriptor> {
  public LoadAssetTask(TrackInfoResult result) {
    super(result);
  }

  @Override
  protected StreamStats doInBackground(AssetFileDescriptor... files) {
    AssetFileDescriptor afd = files[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // The offset and length are needed because an asset descriptor covers only a slice of a
      // larger file.
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    } catch (RuntimeException e) {
      e.printStackTrace();
    } finally {
      LoadTrackInfoTask.release(retriever);
      try {
        afd.close();
      } catch (IOException | RuntimeException e) {
        e.printStackTrace();
      }
    }
    return StreamStats.empty();
  }
}
