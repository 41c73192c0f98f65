/*
 * In the background, readStatusPage builds the page URL from the stream URI and fetches a
 * size-capped body, and StreamStats.parse turns that text into figures. An exception or a null
 * parse result falls back to empty stats.
 */
package com.mivorio.dev453956.app912160;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its SHOUTcast server's status page, /7.html on the stream's
 * host and port. A page that cannot be read or understood gives {@link StreamStats#empty()} and is
 * reported as bad, so the stream is not asked again.
 */
public class FetchTrackInfoTask extends TrackInfoTask<String> {
  /**
   * Used for both connecting and reading, so one lookup can wait up to about twenty seconds in
   * all.
   */
  private static final int TIMEOUT_MS = 10000;
  /**
   * Reading stops once this many bytes are buffered. The last read can still add up to 4096 bytes,
   * so a page stays under 20480 bytes.
   */
  private static final int MAX_PAGE_BYTES = 16384;

  public FetchTrackInfoTask(FetchTrackInfoResult result) {
    super(result);
  }

  @Override
  protected StreamStats doInBackground(String... uris) {
    StreamStats stats = null;
    try {
      stats = StreamStats.parse(readStatusPage(uris[0]));
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
    }
    if (stats == null) {
      // A cancelled lookup is not reported as bad, so the stream may be asked again later.
      if (!isCancelled()) {
        ((FetchTrackInfoResult) result).onBadHtml();
      }
      return StreamStats.empty();
    }
    return stats;
  }

  private static String readStatusPage(String streamUri) throws IOException {
    URL stream = new URL(streamUri);
    // Keeps the protocol, host and port. An address with no port gives -1, which URL takes as the
    // protocol's default port.
    URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    HttpURLConnection connection = (HttpURLConnection) page.openConnection();
    try {
      // SHOUTcast sends the page only to browsers; other clients get the stream itself.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      // Any answer other than 200 gives null rather than an exception.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return null;
      }
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int count;
      while ((out.size() < MAX_PAGE_BYTES) && ((count = in.read(buffer)) != -1)) {
        out.write(buffer, 0, count);
      }
      in.close();
      // Always decoded as UTF-8, whatever charset the server names.
      return out.toString("UTF-8");
    } finally {
      connection.disconnect();
    }
  }
}
