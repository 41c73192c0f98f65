/*
 * A foreground IntentService that marks one episode as downloaded in a given cache file and writes
 * that file. For the SET_DOWNLOADED action it takes the file name, the item key and the downloaded
 * file's path. It changes the map registered under that name when there is one, so a loaded copy
 * and the file stay the same; otherwise it works on the file's contents or a new map. The outcome
 * is sent as a local broadcast. On SAVED the autoplay extras of the request are passed on, so the
 * receiver can start playback of the new file.
 */
package com.mivorio.dev453956.app912160;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file named by
 * AUDIO_CACHE_FILENAME, which is not the service's current file. The map registered under that
 * name is updated if there is one, else the file is read. Answers with SAVED (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT), CANCELLED (missing extras) or ERROR (KEY).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service, so it must show its notification at once.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (!"com.mivorio.dev453956.app912160.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.PATH");
        String result = "SAVED";
        // All three extras must be non-empty; a missing one gives CANCELLED and no file is
        // touched.
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            result = "CANCELLED";
        }
        else {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    // A missing file starts an empty map, so the first recorded download creates
                    // the cache file.
                    map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
                }
                // The path and the file mark are set before the status, so isInCache is already
                // true when the status listener hears DOWNLOADED. setFilePresent(true) never
                // changes the status by itself.
                map.setPath(key, path);
                map.setFilePresent(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // Written back to the same file, whether the map was registered, read from the
                // file or new.
                map.save(file);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev453956.app912160.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY goes with every outcome; on CANCELLED it can be null.
        broadcast.putExtra("com.mivorio.dev453956.app912160.extra.KEY", key);
        // PATH and the autoplay extras go only with SAVED, because only then is the file recorded.
        if ("SAVED".equals(result)) {
            broadcast.putExtra("com.mivorio.dev453956.app912160.extra.PATH", path);
            broadcast.putExtra("com.mivorio.dev453956.app912160.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.mivorio.dev453956.app912160.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.mivorio.dev453956.app912160.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                broadcast.putExtra("com.mivorio.dev453956.app912160.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
