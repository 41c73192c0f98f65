/*
 * An IntentService that, on its worker thread, reads a saved audio cache file from the app's
 * private files into an AudioCacheMap. It registers the map with AudioCacheService under the
 * file's name and reports the outcome as a local broadcast. The broadcast's action ends in LOADED,
 * FILE_NOT_FOUND or ERROR. The MERGE_AND_DELETE flag is not acted on here; it is only passed back,
 * so the receiver decides what to do with the loaded map.
 */
package com.mivorio.dev453956.app912160;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's file named by the FILENAME extra, registers the map with
 * AudioCacheService.putCacheMap and answers with LOADED, FILE_NOT_FOUND or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra(
                "com.mivorio.dev453956.app912160.extra.MERGE_AND_DELETE", false);
        String result = "LOADED";
        // A null or empty name never reaches getFileStreamPath and counts as a missing file, so a
        // request without FILENAME answers FILE_NOT_FOUND.
        File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
        if (file == null || !file.exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            try {
                // The map is registered only when the whole file parsed; a failed read registers
                // nothing and answers ERROR.
                AudioCacheService.putCacheMap(filename, AudioCacheMap.load(file));
            }
            catch (IOException ex) {
                ex.printStackTrace();
                result = "ERROR";
            }
        }
        // The outcome is the last part of the action name, so a receiver subscribes to one action
        // per outcome, for example the prefix plus "LOADED".
        Intent broadcast = new Intent("com.mivorio.dev453956.app912160.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev453956.app912160.extra.FILENAME", filename);
        broadcast.putExtra("com.mivorio.dev453956.app912160.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
