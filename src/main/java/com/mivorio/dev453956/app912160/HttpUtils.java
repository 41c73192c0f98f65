/*
 * Provides the steps of a GET download. openConnection connects and rejects error statuses,
 * hasUnacceptableContentType screens the answer's media type, and downloadToFile streams the body
 * to disk, reporting progress and letting the listener stop it. The connection opened by the first
 * is the one the others read, and downloadToFile always disconnects it, whether it succeeds or
 * fails.
 */
package com.mivorio.dev453956.app912160;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Plain HTTP over HttpURLConnection.
 */
public class HttpUtils {

    /**
     * downloadToFile calls setTotalBytes first, then onProgress roughly every getChunkSize bytes,
     * and once more with the final total.
     */
    public interface ProgressListener {
        /**
         * Bytes to copy between two onProgress calls.
         */
        int getChunkSize();

        /**
         * Returns true to stop the copy.
         */
        boolean onProgress(long totalBytesCopied);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Opens and connects a GET request. An answer of 400 or more throws an IOException that names
     * the status.
     */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (accept != null && accept.length() > 0) {
            connection.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // getResponseCode sends the request and waits for the status, so on return the connection
        // is already made.
        int code = connection.getResponseCode();
        // Only 400 and above fail. A redirect that HttpURLConnection does not follow, such as http
        // to https, comes back to the caller as a 3xx connection.
        if (code >= 400) {
            String message = connection.getResponseMessage();
            connection.disconnect();
            // For example "HTTP 404 Not Found". The connection is closed first, so the caller has
            // nothing left to release.
            throw new IOException("HTTP " + code + (message != null ? " " + message : ""));
        }
        return connection;
    }

    /**
     * True when the answer's media type (without parameters) is one of the given types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        // An answer with no Content-Type header counts as acceptable.
        if (contentType == null) {
            return false;
        }
        // For example "Text/HTML; charset=utf-8" becomes "text/html" before the comparison.
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String type : types) {
            // Null entries in types are skipped.
            if (type != null && type.toLowerCase(Locale.US).equals(contentType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the answer into a ".part" file beside toFile and renames it when complete. A stop
     * asked by the listener or a failure removes the part file, so nothing half-written stays.
     */
    public static void downloadToFile(HttpURLConnection connection, File toFile, ProgressListener listener)
            throws IOException {
        // For example, a toFile of /x/ep.mp3 is written as /x/ep.mp3.part until the copy is
        // complete.
        File partFile = new File(toFile.getPath() + ".part");
        File dir = toFile.getParentFile();
        if (dir != null) {
            // The result is ignored; if the folder cannot be made, the FileOutputStream below
            // throws.
            dir.mkdirs();
        }
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            if (listener != null) {
                // An unknown length (-1) is reported as 0.
                listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            }
            in = new BufferedInputStream(connection.getInputStream());
            out = new FileOutputStream(partFile);
            byte[] buffer = new byte[16 * 1024];
            long copied = 0;
            // With no listener the threshold is never reached, so the loop never touches the null
            // listener.
            long nextReport = listener != null ? listener.getChunkSize() : Long.MAX_VALUE;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                copied += count;
                // Reports happen only at read boundaries. With a chunk of 100000 and full
                // 16384-byte reads, the first report comes at 114688 bytes.
                if (copied >= nextReport) {
                    if (listener.onProgress(copied)) {
                        // complete is still false here, so the finally block deletes the part
                        // file.
                        return;
                    }
                    // The next threshold is measured from the actual count, not the old threshold,
                    // so a late report pushes the following one back too.
                    nextReport = copied + listener.getChunkSize();
                }
            }
            // Closed before the rename so all bytes are flushed to the file. Setting out to null
            // keeps finally from closing it a second time.
            out.close();
            out = null;
            // The last report carries the final total, and the listener can still turn the file
            // down at this point.
            if (listener != null && listener.onProgress(copied)) {
                return;
            }
            if (toFile.exists()) {
                // Any older copy is removed first, because renameTo may fail onto an existing
                // file.
                toFile.delete();
            }
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile.getName());
            }
            complete = true;
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException ignored) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException ignored) {
                }
            }
            connection.disconnect();
            // This covers a listener stop, a failed rename and any exception alike. After a
            // successful rename, the part file no longer exists anyway.
            if (!complete) {
                partFile.delete();
            }
        }
    }
}
