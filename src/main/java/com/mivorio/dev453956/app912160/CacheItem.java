/*
 * Holds one cache entry's file presence, path, status and saved position, with a status enum whose
 * values each carry a string resource for their display label.
 */
package com.mivorio.dev453956.app912160;

import android.content.Context;

/**
 * One entry of the audio cache, stored under the item's URI.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE(R.string.cache_status_none),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.cache_status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error),
        READY(R.string.cache_status_ready),
        PLAYING(R.string.cache_status_playing),
        STREAMING(R.string.cache_status_streaming),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped);

        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The label comes from the given Context, so it follows that context's language.
         */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /**
     * Every caller of empty() gets this same object, so a write to it would show in all of them;
     * copy() gives an item that can be changed.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * True while the downloaded file is taken to be present at path.
     */
    public boolean filePresent;
    public String path = "";
    public CacheStatus status = CacheStatus.NONE;
    /**
     * Saved playback position in ms.
     */
    int progress;

    /**
     * A shared item with no file and status NONE; callers only read it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * The four fields are a boolean, an int, an immutable String and an enum, so the copy shares
     * nothing that can change with this item.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filePresent = filePresent;
        item.path = path;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
