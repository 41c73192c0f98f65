/*
 * A foreground IntentService that writes the AudioCacheMap registered under a file name to the
 * app's private file of that name, using AudioCacheMap.save. It looks the map up through
 * AudioCacheService.getCacheMap when the intent is handled, so it writes whatever that map holds
 * at that moment. The outcome goes out as a local broadcast whose action ends in SAVED, CANCELLED
 * or ERROR. While it runs, the notification built by foregroundNotification is shown;
 * AudioCacheUpdater shows the same one.
 */
package com.mivorio.dev453956.app912160;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under the FILENAME extra (AudioCacheService.getCacheMap) to the app's
 * file of that name, and answers with SAVED, CANCELLED (no map to save) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service, so it must show its notification at once.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    }

    /** The notice that the cache's foreground services show while they write a cache file. */
    static Notification foregroundNotification(Context context) {
        // Built on the "audio_cache" channel with the application context. It is ongoing and shows
        // no time, so it stays in place until stopForeground removes it.
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        // No registered map under the name, including a null name, means there is nothing to
        // write, so the answer is CANCELLED.
        if (map == null) {
            result = "CANCELLED";
        }
        else {
            try {
                // save writes through a temporary file, so an ERROR answer leaves the previous
                // file in place.
                map.save(getFileStreamPath(filename));
            }
            catch (IOException ex) {
                ex.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev453956.app912160.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev453956.app912160.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Passing true removes the notification as well as leaving the foreground state.
        // IntentService stops itself once its queue is empty, which brings this call.
        stopForeground(true);
        super.onDestroy();
    }
}
