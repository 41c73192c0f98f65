package com.mivorio.dev453956.app912160;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Runs one queued download at a time on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the caller's extras. Cancel requests arrive through
 * onStartCommand on the main thread.
 */
public class FileDownloader
        extends IntentService
{
    /**
     * This class is used to report download progress while the file is downloading.
     */
    private final class ProgressReporter implements HttpUtils.ProgressListener
    {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        /**
         * Set by the service to stop the download. onProgress returns it to the copy loop.
         * Volatile because the main thread sets it while the worker copies.
         */
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent)
        {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Example: a 100 MB total gives 5 MB chunks. A 10 MB total gives 0.5 MB, which is raised
         * to the 2 MB floor, as is an unset total of 0. The int cast caps totals above about 42.9
         * GB at Integer.MAX_VALUE.
         */
        @Override
        public final int getChunkSize()
        {
            // 5% of the total size, but at least 2 MB.
            return Math.max((int)(totalBytes * 0.05d), (1024 * 1024 * 2));
        }

        @Override
        public final boolean onProgress(long totalBytesCopied)
        {
            // After cancellation no further progress broadcasts are sent.
            if (!cancelled)
            {
                broadcastProgressUpdate(fromUri, totalBytesCopied, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand reads
     * them on the main thread.
     */
    private volatile boolean cancelled;
    /** Set, before cancelled, by a cancel request that broadcasts CANCELLED itself. */
    private volatile boolean cancelBroadcastSent;
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;

    volatile ProgressReporter progressListener;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Synchronously download a file from a specified URL to a specific directory or filename.
     * @param fromUri Uri of the file to download.
     * @param toPath The folder or file to download to. Can be either file or directory, if directory, a filename will be guessed from the URL.
     * @param acceptHeader The HTTP Accept header to include in the request.
     * @param unacceptableMimeTypes This method will abort if the content type of the response is one of these.
     * @param overwrite Specifies whether or not to overwrite an existing target file.
     * @param originalIntent The original Intent Object that the operation was called with, where applicable.
     * @return Returns the downloaded file. If null is returned, download was aborted for some reason.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite,
                          Intent originalIntent)
    {
        // Returns without any broadcast. onHandleIntent checks the same fields first.
        if (fromUri == null || toPath == null)
        {
            // Fail immediately if required params are missing
            return null;
        }

        File toFile = new File(toPath);
        if (toFile.isDirectory())
        {
            String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
            if (guessedFileName == null)
            {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            toFile = new File(toFile, guessedFileName);
        }

        // An existing file counts as done, and the caller still broadcasts DOWNLOADED for it.
        // overwrite defaults to true.
        if (!overwrite && toFile.exists())
        {
            return toFile;
        }

        // Keep Wi-Fi awake during the download
        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "AppMaker-FileDownloader");

        try
        {
            if (wifiLock != null)
            {
                // Not reference counted, so the single release in finally frees it however often
                // it was acquired.
                wifiLock.setReferenceCounted(false);
                try
                {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException ex)
                {
                    // Continue the download without the lock.
                    ex.printStackTrace();
                }
            }

            // notify that we're starting the download
            String toPathAbs = toFile.getAbsolutePath();
            broadcastDownloadUpdateStatus(fromUri, toPathAbs, originalIntent);

            progressListener = new ProgressReporter(fromUri, new Intent(originalIntent));
            ProgressReporter listener = progressListener;
            if (fromUri == null)
            {
                throw new IllegalArgumentException("spec cannot be null");
            }

            HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            // With no connection nothing is written, yet toFile is still returned as a success.
            if (connection != null)
            {
                if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes))
                {
                    // FileNotFoundException is an IOException, so this takes the catch below and
                    // is reported as an ERROR broadcast.
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

                HttpUtils.downloadToFile(connection, toFile, listener);
            }
        }
        catch (IOException ex)
        {
            // Only IOException is handled here. The IllegalArgumentException for an unguessable
            // file name leaves download uncaught. Returning null suppresses the completion
            // broadcast.
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage(), originalIntent);
            return null;
        }
        finally
        {
            // The lock is held only if acquire succeeded, so this also covers the
            // UnsupportedOperationException path.
            if (wifiLock != null && wifiLock.isHeld())
            {
                wifiLock.release();
            }
        }

        return toFile;
    }

    /**
     * Call to broadcast to the whole application that the hosted file is currently downloading on behalf of this Service instance.
     * @param fromUri The Uri of the file expected to be downloaded.
     * @param toPath The local destination path where the file will be downloaded to.
     * @param originalIntent The original Intent Object that the operation was called with, where applicable.
     */
    private void broadcastDownloadUpdateStatus(String fromUri, String toPath, Intent originalIntent)
    {
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.mivorio.dev453956.app912160.FileDownloader.broadcast.DOWNLOADING");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Caller extras go in first, so the operation details added below replace any same-named
        // keys.
        if (originalIntent != null)
        {
            progressIntent.putExtras(originalIntent.getExtras());
        }

        // Add details of the current operation
        progressIntent.putExtra("com.mivorio.dev453956.app912160.extra.FROM_URI", fromUri);
        progressIntent.putExtra("com.mivorio.dev453956.app912160.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(progressIntent);
    }

    /**
     * Call to broadcast to the whole application that the hosted file download has been cancelled on behalf of this Service instance.
     * @param fromUri The Uri of the file expected to be downloaded.
     * @param originalIntent The original Intent Object that the operation was called with, where applicable.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent)
    {
        Intent cancelBroadcast = new Intent();
        cancelBroadcast.setAction("com.mivorio.dev453956.app912160.FileDownloader.broadcast.CANCELLED");
        cancelBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel request may come without extras.
        if (originalIntent != null && originalIntent.getExtras() != null)
        {
            cancelBroadcast.putExtras(originalIntent.getExtras());
        }

        // Add details of the current operation
        cancelBroadcast.putExtra("com.mivorio.dev453956.app912160.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(cancelBroadcast);
    }

    /**
     * Call to broadcast to the whole application that an error occurred while downloading a hosted file on behalf of this Service instance.
     * @param fromUri The Uri of the file expected to be downloaded.
     * @param errorMessage The text or cause of the error.
     * @param originalIntent The original Intent Object that the operation was called with, where applicable.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent)
    {
        Intent alertBroadcast = new Intent();
        alertBroadcast.setAction("com.mivorio.dev453956.app912160.FileDownloader.broadcast.ERROR");
        alertBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        {
            alertBroadcast.putExtras(originalIntent.getExtras());
        }

        // Add details of the current operation
        alertBroadcast.putExtra("com.mivorio.dev453956.app912160.extra.FROM_URI", fromUri);
        alertBroadcast.putExtra("com.mivorio.dev453956.app912160.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(alertBroadcast);
    }

    /**
     * Call to broadcast to the whole application that we are making progress with the currently downloading hosted file on behalf of this Service instance.
     * @param fromUri The Uri of the file currently downloading.
     * @param progressBytes The number of bytes downloaded so far, out of a given total of totalBytes.
     * @param totalBytes The total byte size of the hosted file being downloaded.
     * @param originalIntent The original Intent Object that the operation was called with, where applicable.
     */
    private void broadcastProgressUpdate(String fromUri, long progressBytes, long totalBytes, Intent originalIntent)
    {
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.mivorio.dev453956.app912160.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        {
            progressIntent.putExtras(originalIntent.getExtras());
        }

        // Add details of the current operation
        progressIntent.putExtra("com.mivorio.dev453956.app912160.extra.FROM_URI", fromUri);
        progressIntent.putExtra("com.mivorio.dev453956.app912160.extra.PROGRESS_BYTES", progressBytes);
        progressIntent.putExtra("com.mivorio.dev453956.app912160.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(progressIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast method uses this manager, so nothing may broadcast before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        if (progressListener != null)
        {
            // tell the running download to stop
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ("com.mivorio.dev453956.app912160.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            return;
        }
        // A cancel applies to one download only. Cleared before fromUri names the new download.
        cancelled = false;
        cancelBroadcastSent = false;
        fromUri = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.FROM_URI");
        // 0 when absent, which lets any cancel request match this download.
        timestamp = intent.getLongExtra("com.mivorio.dev453956.app912160.extra.TIMESTAMP", 0);

        String toPath = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev453956.app912160.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev453956.app912160.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null)
        {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancelled download reports the cancellation instead of its result, unless the cancel
        // request reported it already.
        if (cancelled)
        {
            if (!cancelBroadcastSent)
            {
                broadcastCancelled(fromUri, intent);
            }
            return;
        }

        // Null means the error was already broadcast.
        if (toFile != null)
        {
            // notify that we've succeeded
            String toPathAbs = toFile.getAbsolutePath();
            broadcastDownloadComplete(fromUri, toPathAbs, intent);
        }
    }

    /**
     * Call to broadcast to the whole application that the hosted file was downloaded successfully on behalf of this Service instance.
     * @param fromUri The Uri of the file that was read on behalf of this instance.
     * @param toPath The local path where the downloaded file was read into.
     * @param originalIntent The original Intent Object that the operation was called with, where applicable.
     */
    private void broadcastDownloadComplete(String fromUri, String toPath, Intent originalIntent)
    {
        Intent successIntent = new Intent();
        successIntent.setAction("com.mivorio.dev453956.app912160.FileDownloader.broadcast.DOWNLOADED");
        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        {
            successIntent.putExtras(originalIntent.getExtras());
        }

        // Add details of the current operation
        successIntent.putExtra("com.mivorio.dev453956.app912160.extra.FROM_URI", fromUri);
        successIntent.putExtra("com.mivorio.dev453956.app912160.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(successIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent skips the cancel check and is still passed to super.
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev453956.app912160.FileDownloader.action.CANCEL"))
            {
                String cancelFromUri = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev453956.app912160.extra.TIMESTAMP", 0);

                // A zero timestamp matches any download; a cancel older than the current download is ignored
                boolean canCancel = (cancelTimestamp == 0 || timestamp == 0) || (cancelTimestamp >= timestamp);

                // Example: a cancel stamped 1000 against a download stamped 2000 is ignored, and
                // one stamped 3000 cancels it. A null URI cancels regardless of URL and timestamp.
                // An empty one never matches.
                if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(this.fromUri) && canCancel))
                {
                    cancelBroadcastSent = true;
                    cancelled = true;
                    if (progressListener != null)
                    {
                        // tell the running download to stop
                        progressListener.cancelled = true;
                    }

                    // fromUri here is the field, so the broadcast names the running download and
                    // carries the cancel intent's extras.
                    broadcastCancelled(fromUri, intent);
                }
            }
        }

        // Cancel intents are queued as well, so the service stops on the start id of the last
        // intent; onHandleIntent skips them, and the downloads queued behind still run.
        return super.onStartCommand(intent, flags, startId);
    }
}
