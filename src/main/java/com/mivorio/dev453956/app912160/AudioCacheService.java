/*
 * Keeps an in-memory audio cache map for the current cache file, starts downloads into it, and
 * relays progress as the app's own local broadcasts. It also loads, saves and merges that map
 * through separate loader, saver and updater services. Calls arrive through onStartCommand intents
 * or the bound binder. The helper services answer with local broadcasts, which four inner
 * receivers handle; onCreate registers them and onDestroy unregisters them. Maps reach the saver
 * through a static registry keyed by filename. A pending-URI set and the activeDownloads counter
 * decide when the service saves and leaves the foreground, and the change and save timestamps
 * decide whether a save is needed at all.
 */
package com.mivorio.dev453956.app912160;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheHandler by delegating each query and update to cacheMap. When onDestroy has
 * nulled cacheMap, each delegate returns a neutral default instead.
 */
public class AudioCacheService extends Service implements CacheHandler {

    /**
     * Name of the cache file that cacheMap belongs to; empty means none has been chosen yet.
     * startDownload stamps it into every download so the receivers can later tell whether a result
     * belongs to the file that is current now.
     */
    private String currentFilename = "";
    /**
     * When non-empty at the moment a save succeeds, is cancelled or fails, the save receiver loads
     * this file and clears the field; loadFile also clears it when it starts that same file.
     */
    private String queuedFilename = "";

    /**
     * Turns the map's file-removal outcome into a DELETED broadcast on success, or an ERROR
     * broadcast keyed by the entry with a formatted "unable to delete" message.
     */
    private AudioCacheMap.FileRemovalListener deleteListener = new AudioCacheMap.FileRemovalListener() {
        @Override
        public void onFileRemoved(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map of the current file. onCreate replaces it if it is null or the EMPTY_MAP constant
     * and attaches statusListener; onDestroy sets it to null, which is why every delegate checks
     * for null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Static registry from cache filename to map, shared by all instances and created on first
     * putCacheMap. startSaving and the merge paths publish maps here by name, because the service
     * intents carry only the filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Stamped by every status change and by merges; hasPendingChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when a SAVED broadcast for savingFilename arrives. For example, a change at 5000 ms
     * and a save at 4000 ms means a save is still due.
     */
    private long lastSaveTime;
    /**
     * Filename of the save in flight, or empty. startSaving will not start a second save under the
     * same name, and the save receiver ignores outcomes whose filename does not match it.
     */
    private String savingFilename;
    /**
     * Filename of the ordinary load in flight, or empty. loadFile skips a repeat request for it,
     * and the loader receiver's cancel and error branches act only on a matching name.
     */
    private String loadingFilename;
    /**
     * Count of downloads this service started and has not yet seen finish. Each terminal broadcast
     * that matches decrements it and clamps it at zero. Reaching zero triggers saveIfChanged and
     * stopForeground(true).
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Extra status listener, notified after the STATUS_CHANGE broadcast when it is non-null.
     */
    private CacheHandler.StatusListener listener;
    /**
     * Set in onCreate; every broadcast this service sends or receives goes through it, so they
     * stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Attached to whichever map is current. Each status change stamps lastChangeTime, so the next
     * saveIfChanged writes the map, and broadcasts STATUS_CHANGE with the status name and the
     * entry key.
     */
    private CacheHandler.StatusListener statusListener = new CacheHandler.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev453956.app912160.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev453956.app912160.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev453956.app912160.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * With a live service instance, saves it directly if it has changes; otherwise starts the
     * service with SAVE_CACHE and ONLY_IF_CHANGED. A freshly created instance has both timestamps
     * at 0, so 0 > 0 is false and onStartCommand skips the save. A null context does nothing.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (context != null) {
            if (service != null) {
                service.saveIfChanged();
            }
            else {
                Intent intent = new Intent(
                        "com.mivorio.dev453956.app912160.AudioCache.action.SAVE_CACHE", null,
                        context.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev453956.app912160.extra.ONLY_IF_CHANGED", true);
                context.startService(intent);
            }
        }
    }

    /**
     * A null or empty filename is ignored. A null map removes the entry for that name, and a
     * non-null map replaces any earlier map under the same name.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Saves the current map under currentFilename only when lastChangeTime is later than
     * lastSaveTime; startSaving itself drops the request if currentFilename is empty.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Records a "notfound_" plus key flag in the private "AudioCacheService" preferences, which
     * loadIfNotMissing reads to skip that file. apply() writes asynchronously. A null or empty key
     * is skipped.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences sp
                    = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Publishes the map in the static registry under the filename before starting the saver, since
     * the intent carries only the name. A request for the name already being saved is dropped. A
     * different name replaces savingFilename, so from then on only the newer save's outcome is
     * honoured.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null && !filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, map);
                intent.putExtra("com.mivorio.dev453956.app912160.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Wraps this instance in a ServiceBinder so that bound clients can call its public methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel and the map, then registers the four
     * receivers. Registration must come after localBroadcastManager is assigned, because each
     * receiver is registered through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager
                = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The "audio_cache" id created here is the
        // one getNotificationBuilder uses; importance is low, and the channel is hidden on the
        // lock screen with no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A new map replaces the EMPTY_MAP constant, so that status and path updates never land on
        // that static instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Without this listener, status changes in the map would produce no STATUS_CHANGE
        // broadcasts and would not stamp lastChangeTime.
        cacheMap.statusListener = statusListener;
        // Each receiver is registered only when its field is still null. This one covers the five
        // FileDownloader outcomes: downloading, downloaded, progress, cancelled and error.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev453956.app912160.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app912160.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev453956.app912160.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev453956.app912160.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app912160.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev453956.app912160.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev453956.app912160.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app912160.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared so that a save outcome left over from an earlier instance cannot match.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev453956.app912160.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app912160.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev453956.app912160.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app912160.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev453956.app912160.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev453956.app912160.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app912160.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START only gets the service running, and any other action
     * is tested in turn. The intent and its action must be non-null. Returning START_NOT_STICKY
     * means the system does not recreate the service after killing it, so it never gets a null
     * restart intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.mivorio.dev453956.app912160.AudioCache.action.START")) {
            if (action.equals("com.mivorio.dev453956.app912160.AudioCache.action.SAVE_CACHE")) {
                // A missing filename falls back to currentFilename. If both are empty, saveFile
                // reaches startSaving, which ignores the empty name.
                String filename = intent.getStringExtra(
                        "com.mivorio.dev453956.app912160.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }
                // When ONLY_IF_CHANGED is absent it defaults to false, so the save is
                // unconditional.
                boolean onlyIfChanged = intent.getBooleanExtra(
                        "com.mivorio.dev453956.app912160.extra.ONLY_IF_CHANGED", false);
                boolean changed = hasPendingChanges();
                if (!onlyIfChanged || changed) {
                    saveFile(filename);
                }
            }
            if (action.equals("com.mivorio.dev453956.app912160.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra(
                        "com.mivorio.dev453956.app912160.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }
                // loadFile ignores an empty name, and it ignores a name whose load is already in
                // flight.
                loadFile(filename);
            }
            // Unpacks the download extras into startDownload; its boolean result is not reported
            // back to the sender.
            if (action.equals("com.mivorio.dev453956.app912160.AudioCache.action.DOWNLOAD")) {
                startDownload(
                        intent.getStringExtra("com.mivorio.dev453956.app912160.extra.FROM_URI"),
                        intent.getBooleanExtra(
                                "com.mivorio.dev453956.app912160.extra.OVERWRITE", false),
                        intent.getBooleanExtra(
                                "com.mivorio.dev453956.app912160.extra.AUTOPLAY", false),
                        intent.getParcelableExtra(
                                "com.mivorio.dev453956.app912160.extra.AUTOPLAY_INTENT"));
            }
            // The entry to delete is named by its source URI; deleteCache also needs connectivity
            // and an existing cache entry.
            if (action.equals("com.mivorio.dev453956.app912160.AudioCache.action.DELETE")) {
                deleteCache(intent.getStringExtra("com.mivorio.dev453956.app912160.extra.FROM_URI"));
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Unregisters every receiver first, then saves. The save outcome therefore never reaches this
     * instance, and lastSaveTime stays as it was.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            // The map may still sit in the static registry, because startSaving put it there.
            // Detaching both listeners keeps it from calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Handles the saver's outcomes, but only for the file named in savingFilename. Each of the
     * three outcomes clears savingFilename and then starts any queued load. Only SAVED stamps
     * lastSaveTime, which makes hasPendingChanges false until the next change, and relays an
     * AudioCache SAVED broadcast.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app912160.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.mivorio.dev453956.app912160.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev453956.app912160.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.mivorio.dev453956.app912160.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // The queued load starts only after the save outcome has been handled;
                    // loadFile itself also clears queuedFilename when the names match.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev453956.app912160.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.mivorio.dev453956.app912160.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev453956.app912160.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.mivorio.dev453956.app912160.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes. Ordinary loads are accepted only for the current file and for
     * loadingFilename. Merge-and-delete loads, started by loadIfNotMissing, fold another file's
     * entries into the current map and then retire that file.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app912160.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.mivorio.dev453956.app912160.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.dev453956.app912160.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean merged = false;
                    if (filename != null && filename.length() > 0) {
                        if (!filename.equals(currentFilename)) {
                            // Looks up the map registered under the loaded name. If there is none,
                            // nothing is merged and no LOADED broadcast is sent.
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                if (map != cacheMap && cacheMap != null) {
                                    // The loaded map absorbs the current map's entries before it
                                    // takes the current map's place, so nothing recorded so far is
                                    // lost.
                                    map.mergeFrom(cacheMap); // Takes any changes from the current cache
                                }
                                cacheMap = map;
                                // Registers the merged map under the current file's name, so the
                                // next save writes it there. If currentFilename is empty,
                                // putCacheMap ignores the call.
                                putCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs as a background task, and its
                                // result is ignored.
                                File latest = getFileStreamPath(filename);
                                String path = latest.getAbsolutePath();
                                if (latest.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onFileDeleted(boolean success) {
                                                    // Result is not used
                                                }
                                            });
                                    task.execute(path);
                                }
                                // Flags the file as not found and drops it from the registry, so
                                // loadIfNotMissing will not merge it again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                merged = true;
                            }
                        }
                    } // filename not empty
                    if (merged) {
                        // Stamping the change time makes the next saveIfChanged write the merged
                        // map.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } // MERGE_AND_DELETE
                else {
                    // A LOADED for any name other than the current file is ignored. switchToFile
                    // with merge true folds the map that was current until now into the loaded
                    // one, then clears the queued and in-flight names that match.
                    if (filename != null && filename.length() > 0
                            && filename.equals(currentFilename)) {
                        switchToFile(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev453956.app912160.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.mivorio.dev453956.app912160.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev453956.app912160.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.mivorio.dev453956.app912160.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.dev453956.app912160.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev453956.app912160.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.mivorio.dev453956.app912160.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.dev453956.app912160.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped without any broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each downloader broadcast carries the cache filename that was current when the download
     * started. It counts as active when that name equals the current file; otherwise it is handled
     * only if the current map already holds the URI. The actions are tested by separate ifs, and
     * at most one can match.
     */
    @SuppressWarnings("WeakerAccess")
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(
                    "com.mivorio.dev453956.app912160.extra.AUDIO_CACHE_FILENAME");
            boolean active = filename != null
                    && filename.equals(currentFilename);
            if ("com.mivorio.dev453956.app912160.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev453956.app912160.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Marks the entry DOWNLOADING and records the URI as pending; the set ignores
                    // a duplicate. It then relays the event with its target path.
                    if (active || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(
                                "com.mivorio.dev453956.app912160.extra.TO_PATH");
                        cacheMap.setStatus(fromUri,
                                CacheItem.CacheStatus.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev453956.app912160.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory("android.intent.category.DEFAULT");
                        downloadingIntent.putExtra("com.mivorio.dev453956.app912160.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.mivorio.dev453956.app912160.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.mivorio.dev453956.app912160.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev453956.app912160.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (active || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(
                                "com.mivorio.dev453956.app912160.extra.TO_PATH");
                        // The file is marked present before the status change, because the status
                        // listener broadcasts STATUS_CHANGE immediately.
                        cacheMap.setFilePresent(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // Autoplay fires the supplied PendingIntent; if that intent has been
                        // cancelled, the download still counts as done.
                        boolean autoplay = intent.getBooleanExtra(
                                "com.mivorio.dev453956.app912160.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent
                                    = intent.getParcelableExtra(
                                    "com.mivorio.dev453956.app912160.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Whether the URI was pending must be read before removePendingDownload,
                        // because afterwards it would always read false.
                        boolean isPendingDownload = active
                                || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        // For example, with two downloads running, the first completion drops the
                        // counter from 2 to 1 and the service stays in the foreground. The second
                        // reaches 0, saves changes and removes the notification.
                        if (isPendingDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A finish for a file that is no longer current is handed to the updater
                    // service, which records it in that file's saved cache. The downloader's
                    // extras are copied first; then the filename, KEY and PATH are set. If the URI
                    // is also in the current map, the branch above has already updated that map as
                    // well.
                    if (!active && filename != null && filename.length() > 0) {
                        String path = intent.getStringExtra(
                                "com.mivorio.dev453956.app912160.extra.TO_PATH");
                        if (filename != null && filename.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent(
                                    "com.mivorio.dev453956.app912160.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev453956.app912160.extra.AUDIO_CACHE_FILENAME",
                                    filename);
                            updaterIntent.putExtra("com.mivorio.dev453956.app912160.extra.KEY",
                                    fromUri);
                            updaterIntent.putExtra("com.mivorio.dev453956.app912160.extra.PATH",
                                    path);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updaterIntent);
                        }
                    }
                }
            }
            // Updates the ongoing notification with the target file's base name and the byte
            // progress. With TOTAL_BYTES absent, both values default to 0, and setProgress(0, 0,
            // false) shows no progress bar.
            if ("com.mivorio.dev453956.app912160.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev453956.app912160.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (active || cacheMap.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra(
                                "com.mivorio.dev453956.app912160.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra(
                                "com.mivorio.dev453956.app912160.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(
                                "com.mivorio.dev453956.app912160.extra.TO_PATH");
                        String name = toPath != null ? baseName(toPath) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place rather than duplicated.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Marks the entry CANCELLED. The counter is only decremented when the download belongs
            // to the current file or is still pending, so a second cancel for the same URI from
            // another file does not count twice.
            if ("com.mivorio.dev453956.app912160.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev453956.app912160.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (active || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri,
                                CacheItem.CacheStatus.CANCELLED);
                        if (active || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // Marks the entry ERROR and relays the downloader's message when there is one;
            // otherwise it sends the generic error broadcast. Counting then follows the same rule
            // as for a cancel.
            if ("com.mivorio.dev453956.app912160.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev453956.app912160.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (active || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri,
                                CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra(
                                "com.mivorio.dev453956.app912160.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev453956.app912160.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory("android.intent.category.DEFAULT");
                            errorIntent.putExtra("com.mivorio.dev453956.app912160.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (active || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    } // in cache map
                } // fromUri not empty
            } // error
        }
    }

    /**
     * Handles the outcome of an updater run for a file that was not current. SAVED fires the
     * autoplay intent if one was requested and always broadcasts DOWNLOADED. All three outcomes
     * settle the counter only when the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app912160.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(
                            "com.mivorio.dev453956.app912160.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                            "com.mivorio.dev453956.app912160.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.mivorio.dev453956.app912160.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A download started under another file whose URI is missing from the current
                    // map skips counting in the downloader receiver. Its URI is therefore still
                    // pending here, and the counter is decremented here instead.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev453956.app912160.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev453956.app912160.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev453956.app912160.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The comparison is strict, so a change stamped in the same millisecond as the last save
     * counts as already saved.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and then reused, so the text and progress set by one caller persist until the
     * next caller changes them. startDownload resets only the text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(
                            getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(
                                    getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * Reports -1 once onDestroy has cleared the map.
     */
    @Override
    public int getProgress(String key) {
        if (cacheMap != null) {
            return cacheMap.getProgress(key);
        }
        else {
            return -1;
        }
    }

    public void setProgress(String key, int newProgress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, newProgress);
        }
    }

    public void setProgressAndStatus(String key, int newProgress,
                                     CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, newProgress, status);
        }
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Convenience form that keeps a cached file and passes no PendingIntent.
     */
    public boolean download(String fromUri, boolean autoplay) {
        return startDownload(fromUri, false, autoplay, null);
    }

    /**
     * Sets the set back to null once it empties, so the null check in isPendingDownload covers
     * both the "never used" and the "empty" cases.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null
                && pendingDownloads.contains(fromUri);
    }

    /**
     * URIs of downloads started or reported as downloading and not yet finished. It is created
     * lazily and is null whenever it is empty.
     */
    private Set<String> pendingDownloads;

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download was started. Returns false with no map, an empty URI, or no connectivity. For
     * example, a cached URI whose file was deleted falls through and downloads again.
     */
    public boolean startDownload(String fromUri, boolean overwrite,
                                 boolean autoplay, PendingIntent pendingIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cacheMap.isInCache(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                File toFile = new File(path);
                if (toFile.exists()) {
                    // The cached file is reused: the entry is set to READY and ALREADY_IN_CACHE is
                    // sent with its path, and no download is started.
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.mivorio.dev453956.app912160.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory("android.intent.category.DEFAULT");
                    cachedIntent.putExtra("com.mivorio.dev453956.app912160.extra.FROM_URI", fromUri);
                    cachedIntent.putExtra("com.mivorio.dev453956.app912160.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(cachedIntent);
                    return true;
                }
            }
            if (ConnectivityChecker.isConnected()) {
                // Only a download that really starts is counted and shows the notification.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter is raised only for a download that actually starts, and a repeated
                // request returns early through the pending check above, so each URI is counted
                // once.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                // Setting QUEUED triggers a STATUS_CHANGE broadcast through statusListener. The
                // cache directory is then created if needed, and the path is stored before the
                // intent reads it back as TO_PATH.
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                (new File(cacheMap.getDirectory())).mkdirs();
                cacheMap.setPath(fromUri, cacheMap.makePath(fromUri));
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev453956.app912160.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev453956.app912160.extra.TO_PATH",
                        cacheMap.getPath(fromUri));
                intent.putExtra("com.mivorio.dev453956.app912160.extra.ACCEPT_HEADER",
                        "audio/*");
                intent.putExtra("com.mivorio.dev453956.app912160.extra.AUTOPLAY", autoplay);
                // Stamps the current file into the download, which is how the receivers later
                // compute active.
                intent.putExtra(
                        "com.mivorio.dev453956.app912160.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                intent.putExtra("com.mivorio.dev453956.app912160.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra(
                            "com.mivorio.dev453956.app912160.extra.AUTOPLAY_INTENT",
                            pendingIntent);
                }
                intent.putExtra("com.mivorio.dev453956.app912160.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.mivorio.dev453956.app912160.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes);
                startService(intent);
                // The URI is recorded as pending only after the downloader has been started.
                addPendingDownload(fromUri);
                return true;
            } // connected
        }
        return false;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String key) {
        if (cacheMap != null) {
            return cacheMap.getStatus(key);
        }
        else {
            return CacheItem.CacheStatus.NONE;
        }
    }

    public void setFilePresent(String key, boolean filePresent) {
        if (cacheMap != null) {
            cacheMap.setFilePresent(key, filePresent);
        }
    }

    /**
     * Keeps the text after the last separator. A backslash is searched only when there is no
     * forward slash. For example, "a/b/c.mp3" gives "c.mp3", "x\\y.mp3" gives "y.mp3", and null
     * gives "".
     */
    static String baseName(String filename) {
        if (filename == null) {
            return "";
        }
        int pos = filename.lastIndexOf('/');
        if (pos < 0) {
            pos = filename.lastIndexOf('\\');
        }
        if (pos >= 0) {
            filename =  filename.substring(pos + 1);
        }
        return filename;
    }

    private void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * When a map is registered under the name, it is adopted with this service's listeners, and
     * with merge set the old map's entries are folded into it first. Otherwise a fresh empty map
     * is registered and made current at once, and a load of the file is started. Either way,
     * currentFilename becomes the new name.
     */
    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        else {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusListener;
            if (merge && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFilename = filename;
    }

    /**
     * Starts the loader service unless the name is empty or that same load is already in flight.
     * Recording loadingFilename lets the loader receiver's cancel and error branches recognise the
     * reply.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev453956.app912160.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app912160.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev453956.app912160.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app912160.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev453956.app912160.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev453956.app912160.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastErrorFor, this names no entry and carries no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app912160.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev453956.app912160.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app912160.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev453956.app912160.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev453956.app912160.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app912160.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev453956.app912160.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev453956.app912160.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app912160.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev453956.app912160.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Needs a map, a non-empty URI, connectivity and a cache entry. It returns true for any cached
     * entry, even when its path is empty and nothing is done. An existing file is deleted on a
     * background task, and the DELETED broadcast follows only when that task succeeds.
     */
    public boolean deleteCache(String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0
                    && ConnectivityChecker.isConnected()) {
                if (cacheMap.isInCache(fromUri)) {
                    final String path = cacheMap.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The callback runs later and uses this captured map, not the field,
                            // because onDestroy may have set the field to null in the meantime.
                            final AudioCacheMap map = cacheMap;
                            FileDeleteTask task = new FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onFileDeleted(boolean success) {
                                            // This runs later, against the map the file was
                                            // deleted from; onDestroy may have cleared the field.
                                            if (success) {
                                                map.setFilePresent(fromUri, false);
                                                map.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                                broadcastDeleted(fromUri, path);
                                            } else {
                                                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    });
                            task.execute(path);
                        } else {
                            // When the file is already gone, the entry is marked absent and READY
                            // at once, without a DELETED broadcast.
                            cacheMap.setFilePresent(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The delegates below return an empty item, false, or an empty path once onDestroy has cleared
     * the map.
     */
    public CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        else {
            return CacheItem.empty();
        }
    }

    public boolean hasCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        else {
            return false;
        }
    }

    public boolean isInCache(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isInCache(fromUri);
        }
        else {
            return false;
        }
    }

    public String getCachePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        else {
            return "";
        }
    }

    /**
     * The filename must be non-null. Files flagged as not found and the current file are skipped.
     * Otherwise a merge-and-delete load is started, and the loader receiver merges the result into
     * the current map.
     */
    public void loadIfNotMissing(String filename) {
        if (filename.length() > 0) {
            boolean missing = false;
            if (filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences(
                        "AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null) {
                    missing = sp.getBoolean(
                            "notfound_" + filename, false);
                }
            }
            if (!missing) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev453956.app912160.extra.FILENAME", filename);
                    intent.putExtra("com.mivorio.dev453956.app912160.extra.MERGE_AND_DELETE",
                            true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * The filename must be non-null, and choosing the current file again does nothing. Before
     * switching, the old map is stored in the registry and saved under the old name, so its
     * entries stay with that file.
     */
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    putCacheMap(currentFilename, cacheMap);
                    saveFile(currentFilename);
                }
            }
            // Merges only when no file was current. For example, the first call after onCreate,
            // with currentFilename "", carries over the entries made so far, while a switch from
            // file A to file B keeps them apart.
            switchToFile(filename, currentFilename == null
                    || currentFilename.length() == 0);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The CANCEL request goes to the downloader,
     * whose CANCELLED broadcast is then handled by FileDownloaderReceiver.
     */
    public void cancelDownload(String from) {
        if (cacheMap != null) {
            if (from != null && from.length() > 0) {
                CacheItem.CacheStatus status = cacheMap.getStatus(from);
                if (status == CacheItem.CacheStatus.QUEUED
                        || status == CacheItem.CacheStatus.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev453956.app912160.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev453956.app912160.extra.FROM_URI", from);
                    intent.putExtra("com.mivorio.dev453956.app912160.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev453956.app912160.extra.AUDIO_CACHE_FILENAME",
                            currentFilename);
                    startService(intent);
                }
            }
        }
    }

}
