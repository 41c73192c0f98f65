/*
 * Lets list rows look up an item's cache status and saved playback position by key, and defines
 * the listener told when a key's status changes.
 */
package com.mivorio.dev453956.app912160;

/**
 * Read access to the audio cache for the list and its rows.
 */
public interface CacheHandler {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    /**
     * The saved playback position of the item in ms.
     */
    int getProgress(String key);

    CacheItem.CacheStatus getStatus(String key);
}
