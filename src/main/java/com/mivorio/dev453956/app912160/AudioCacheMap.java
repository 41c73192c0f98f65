/*
 * Holds the audio cache's per-episode state in memory: status, downloaded file path, file-present
 * mark and saved playback position, keyed by item URI. Writes are made through obtain, which
 * creates an entry on first use, so any setter adds the key. Status changes reach statusListener
 * after the lock is released. save and load define a versioned binary file format; load restarts
 * interrupted downloads as QUEUED. mergeFrom, getItem and the file methods work on copies or under
 * the lock, so readers on other threads see a whole state.
 */
package com.mivorio.dev453956.app912160;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: a CacheItem per item URI (the key). Used from the main thread, the list's sync
 * task and the saver's worker, so every access is synchronized.
 */
public class AudioCacheMap {

    /**
     * Callback for a removed cache file, given the key, the file path and whether the removal
     * worked.
     */
    public interface FileRemovalListener {
        void onFileRemoved(String key, String path, boolean success);
    }

    /**
     * A shared map with no removal listener; anything written into it is kept like in any other
     * map.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * Written first by save and checked first by load; a file with any other number is rejected
     * with an IOException.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Told of every status change made through setStatus or setFilePresent, on the thread that
     * made it, after the map's lock is released.
     */
    public CacheHandler.StatusListener statusListener;
    public FileRemovalListener deleteListener;

    /**
     * Guarded by this object's monitor; every access below holds it.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(FileRemovalListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Entries of the other map replace those under the same key here.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Merging a map into itself would copy and put back the same entries, so it returns at
        // once, as it does for null.
        if (other == null || other == this) {
            return;
        }
        // The other map's entries are copied under its own lock, then put under this map's lock,
        // so the two locks are never held at once.
        Map<String, CacheItem> copy = new HashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copy.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Callers must hold the lock. A key seen for the first time gets a fresh CacheItem, so reading
     * through obtain also adds the entry.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The status is stored under the lock, but the listener is called after it is released and
     * only when the value really changed; setting DOWNLOADED twice notifies once.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        if (key == null || status == null) {
            return;
        }
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        if (changed) {
            notifyStatus(key, status);
        }
    }

    private void notifyStatus(String key, CacheItem.CacheStatus status) {
        CacheHandler.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * A missing or null key reads as NONE, not as null.
     */
    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * Clearing the mark of a DOWNLOADED entry (its file is gone) makes it NONE again.
     */
    public void setFilePresent(String key, boolean filePresent) {
        if (key == null) {
            return;
        }
        boolean gone;
        synchronized (this) {
            CacheItem item = obtain(key);
            item.filePresent = filePresent;
            // Only a DOWNLOADED entry falls back to NONE; a QUEUED or PLAYING entry keeps its
            // status when its file mark is cleared.
            gone = !filePresent && item.status == CacheItem.CacheStatus.DOWNLOADED;
            if (gone) {
                item.status = CacheItem.CacheStatus.NONE;
            }
        }
        if (gone) {
            notifyStatus(key, CacheItem.CacheStatus.NONE);
        }
    }

    /**
     * The saved position in ms, 0 when none was saved.
     */
    public synchronized int getProgress(String key) {
        // Example: an entry saved at 754000 returns 754000; a key never seen returns 0.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String key, int progress) {
        if (key != null) {
            obtain(key).progress = progress;
        }
    }

    /**
     * Progress is stored before the status, so a status listener that reads the progress sees the
     * new value.
     */
    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * True when the item's file was downloaded and is taken to be present.
     */
    public synchronized boolean isInCache(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // All three must hold: an entry, the file-present mark and a non-empty path. An entry
        // marked present with an empty path is not in cache.
        return item != null && item.filePresent && item.path != null && item.path.length() > 0;
    }

    public synchronized String getPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Never returns null: a missing entry or path gives an empty string.
        return item != null && item.path != null ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        if (key != null) {
            // A null path is stored as an empty string, which isInCache treats as no file.
            obtain(key).path = path != null ? path : "";
        }
    }

    /**
     * A file in getDirectory() named after the key's last path segment, prefixed by the key's hash
     * so that equal names from different URLs do not meet.
     */
    public String makePath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(),
                Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * The app's own folder on external storage.
     */
    public String getDirectory() {
        Context context = ConnectivityChecker.getContext();
        File dir = context != null ? context.getExternalFilesDir("audio_cache") : null;
        // An empty string comes back when there is no context or no external files directory, and
        // makePath then builds a path relative to the current directory.
        return dir != null ? dir.getAbsolutePath() : "";
    }

    /**
     * A copy of the entry, or CacheItem.empty() when the key has none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // The caller gets a copy, so changing it does not change the map.
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * Writes through a temporary file, so a failed save leaves the old file whole.
     */
    void save(File file) throws IOException {
        // The temporary file sits beside the target with ".tmp" added, for example
        // "cache.dat.tmp".
        File tmp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
        try {
            // The lock is held for the whole write so the count and the entries written belong to
            // the same state.
            synchronized (this) {
                out.writeInt(FILE_VERSION);
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    // Field order per entry is key, path, status name, file-present mark,
                    // progress; load reads them in exactly this order, so both methods must change
                    // together.
                    out.writeUTF(item.path != null ? item.path : "");
                    out.writeUTF(item.status.name());
                    out.writeBoolean(item.filePresent);
                    out.writeInt(item.progress);
                }
            }
        }
        finally {
            out.close();
        }
        // The file is only replaced by the rename; when it fails the temporary file is removed and
        // the old file stays as it was.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Unable to write " + file.getName());
        }
    }

    /**
     * Reads a map written by save. A download that was running when it was saved is queued again.
     */
    static AudioCacheMap load(File file) throws IOException {
        // The loaded map has no listeners; none are called for the entries read.
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version");
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                // No download runs after a restart, so a saved DOWNLOADING entry becomes QUEUED.
                if (item.status == CacheItem.CacheStatus.DOWNLOADING) {
                    item.status = CacheItem.CacheStatus.QUEUED;
                }
                item.filePresent = in.readBoolean();
                item.progress = in.readInt();
                // Entries are put straight into items without the lock, because the map is not yet
                // visible to any other thread.
                map.items.put(key, item);
            }
        }
        finally {
            in.close();
        }
        return map;
    }
}
