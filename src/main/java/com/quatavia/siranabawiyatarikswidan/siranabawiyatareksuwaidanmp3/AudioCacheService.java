/*
 * Runs an Android service that keeps an AudioCacheMap of audio downloads keyed by source URI, ties
 * that map to a named file, and reports every change to the rest of the app as local broadcasts.
 * Commands arrive as start intents through onStartCommand or as direct calls through the binder,
 * and the real work is handed to separate downloader, loader, saver and updater services. Their
 * result broadcasts come back to four inner receivers registered in onCreate, which update the
 * current map, the pending-URI set and the activeCount that keeps a foreground notification up.
 * When that count drains to zero, the receivers save the map if it changed and remove the
 * notification. Only one save and one load are tracked at a time through savingFile and
 * loadingFile, and onCreate must run before any receiver or broadcast helper because it sets
 * broadcastManager and installs the status listener.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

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

import com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi so callers holding the binder and callers sending start intents reach
 * the same map and state.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration dereferences it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Number of downloads started through startForegroundNotification that have not yet reported a
     * terminal broadcast; each terminal path decrements it, clamps it at zero and, on reaching
     * zero, saves if changed and drops the foreground notification.
     */
    private int activeCount;
    /**
     * Name of the file the active map belongs to; empty means no file has been selected yet. It is
     * the fallback name for SAVE_CACHE and LOAD_CACHE and is attached to each download request so
     * results can be matched back to this map.
     */
    private String currentFile = "";
    /**
     * Null until onCreate registers the loader receiver and sets it to empty; while it holds a
     * name, startLoad refuses a second load of that same name.
     */
    private String loadingFile;
    /**
     * Null until onCreate registers the saver receiver and sets it to empty; while it holds a
     * name, startSaver refuses a second save of that same name.
     */
    private String savingFile;
    /**
     * When non-empty, the saver receiver starts a load for this name once the running save ends,
     * whether it succeeded, was cancelled or failed; startLoad clears it when it starts that name.
     */
    private String queuedFile = "";
    /**
     * Wall-clock millis of the last confirmed save; only the saver's SAVED result sets it.
     */
    private long lastSaveTime;
    /**
     * Wall-clock millis of the last change to the map. Example: a change stamped 5000 after a save
     * stamped 4000 makes hasChangedSinceSave true until a later save stamps a time of at least
     * 5000.
     */
    private long lastChangeTime;

    // Cache maps by file name
    private static Map<String, AudioCacheMap> registry;

    /**
     * Optional listener that receives each status change after the local broadcast has been sent.
     */
    private AudioCacheApi.AudioCacheStatusListener externalListener;

    /**
     * Handed to every map this service adopts, so deletions performed by the map are reported as a
     * DELETED broadcast on success or an ERROR broadcast carrying the path on failure.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = (uri, path, success) -> {
        if (success) {
            broadcastDeleted(uri, path);
        } else {
            broadcastError(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built when the instance is constructed so the field is never null before onCreate; onCreate
     * rebuilds it only if it is null or the shared EMPTY map.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Stamps lastChangeTime first, so the next save-if-changed check writes the map, then
     * broadcasts the new state and forwards it to the external listener if one is set.
     */
    private AudioCacheApi.AudioCacheStatusListener internalListener = (uri, newState) -> {

        lastChangeTime = System.currentTimeMillis();
        broadcastStatusChange(uri, newState);
        if (externalListener != null) {
            externalListener.onStatusChanged(uri, newState);
        }
    };

    /**
     * A null map removes the entry for the name, and a null or empty name is ignored. The registry
     * is static, so it is shared by every instance of this service and outlives any single one; it
     * is created on first use as a ConcurrentHashMap.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (registry == null)
                registry = new ConcurrentHashMap<>();
            if (registry != null) {
                if (cache != null)
                    registry.put(fileName, cache);
                else
                    registry.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap findCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && registry != null)
            return registry.get(fileName);
        return null;
    }

    /**
     * Records in private preferences that the named file should not be loaded again;
     * mergeAndDelete reads the same "notfound_" key and skips the load when it is set. apply
     * writes in the background and does not report failure.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each receiver is non-null exactly while it is registered with broadcastManager; onCreate
     * creates it only when null and onDestroy unregisters and clears it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs whose download this service has started or seen begin. It is set back to null whenever
     * it becomes empty, so every reader must allow for null.
     */
    private Set<String> pendingUrls;

    /**
     * ArraySet ignores duplicates, so the DOWNLOADING broadcast re-adding a URI already added by
     * download leaves a single entry.
     */
    private void addPending(String key) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(key);
    }

    /**
     * False for a null key or while no set exists, which is how an empty set is represented.
     */
    final boolean isPending(String key) {
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    /**
     * The state is sent as its enum name, so receivers must convert it back by name.
     */
    private void broadcastStatusChange(String file, CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.STATUS", state.name());
        intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each call raises activeCount by one and calls startForeground with the same notification id,
     * so repeated downloads update one notification rather than stacking new ones.
     */
    private void startForegroundNotification(Notification notification) {
        activeCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Preference file name shared by markNotFound and mergeAndDelete; both must use it for the
     * "notfound_" flags to be seen.
     */
    private static final String SHARED_PREFS = "AudioCacheService";

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this same service instance.
        return new AudioCacheBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; the id "audio_cache" must match the
        // channel id used in getNotificationBuilder or the notification has no channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Hidden on the lock screen, low importance, and no badge, lights or vibration, so the
            // progress notification stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Also covers a map that was set to the shared EMPTY instance, which must not be written
        // to.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        // Without this listener, state changes in the map would neither stamp lastChangeTime nor
        // produce broadcasts.
        cache.statusListener = internalListener;

        // One filter per producer, each listing the result actions handled by the matching inner
        // receiver; the null guards keep a receiver from being registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the name here lets the first startSaver call proceed.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Clearing the name here lets the first startLoad call proceed.
                loadingFile = "";
            }
        }
        // Results from the updater service, which records downloads that finished for a file other
        // than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        // No memory is released here; the map stays in memory.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; START and SET_ITEM fall through with no work beyond keeping
        // the service started, and an unknown action does nothing.
        String action = intent.getAction();
        if (action.equals("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCache.action.START")) {
        } else if (action.equals("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FILENAME");
            // An empty or missing file name falls back to the current file; with no current file
            // either, the empty name makes startSaver do nothing.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.ONLY_IF_CHANGED",
                    false);
            // With onlyIfChanged set, the save is skipped unless a change was stamped after the
            // last confirmed save.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCurrent(fileName);
            }
        } else if (action.equals("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FILENAME");
            // Same fallback as SAVE_CACHE; an empty result makes startLoad do nothing.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            startLoad(fileName);
        } else if (action.equals("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCache.action.DOWNLOAD")) {
            // The download's boolean result is dropped here; results reach callers only through
            // the broadcasts.
            download(
                    intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FROM_URI"),
                    intent.getBooleanExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCache.action.DELETE")) {
            // The deletion result is likewise dropped; callers learn the outcome from the DELETED
            // or ERROR broadcast.
            deleteItem(intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FROM_URI"));
        }
        // The system does not recreate this service after killing it, so pending work tracked in
        // memory is lost in that case.
        return START_NOT_STICKY;
    }

    private boolean hasChangedSinceSave() {
        // Equal stamps count as unchanged, so a change stamped in the same millisecond as a save
        // is not saved again.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Used when the last active download ends and on destroy; it always saves under currentFile,
     * which startSaver ignores when empty.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Built once and reused; each progress update mutates and rebuilds this same builder, so text
     * and progress carry over between updates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    // This attempts to make the notification non-cancellable
                    .setOngoing(true)
                    // Hides the time associated with the notification item
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFile when a caller
     * passes a name.
     */
    private void saveCurrent(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * The map is registered under the name before the saver starts, because the intent carries
     * only the name and findCache is how the map is reached by name. savingFile is set before the
     * start, so a repeat request for the same file is refused until a result arrives; a request
     * for another file replaces savingFile, and results for the earlier file then no longer match.
     */
    private void startSaver(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0 && cache != null && !file.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(file, cache);
            intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FILENAME", file);
            savingFile = file;
            // ContextCompat starts it as a foreground service on Android O and later and as a
            // plain service before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A repeat call for the name already loading is ignored. Clearing queuedFile when it names
     * this file keeps the saver receiver from starting the same load a second time.
     */
    final void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(intent);
            if (fileName.equals(queuedFile))
                queuedFile = "";
        }
    }

    /**
     * Handles results for downloads recorded by the updater for another file. These URIs are
     * counted in activeCount only if they are still pending here, so only pending ones decrement
     * it, and SAVED is always rebroadcast as DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String filePath = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // The autoplay PendingIntent is fired before the DOWNLOADED broadcast; a
                        // cancelled PendingIntent is ignored and the rest of the handling still
                        // runs.
                        PendingIntent pending = intent.getParcelableExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.AUTOPLAY_INTENT");
                        if (pending != null)
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                    }
                    if (isPending(fromUri)) {
                        // Emptying the set turns it back to null, matching how isPending treats a
                        // missing set.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, filePath);
                        activeCount--;
                        // Clamped at zero so a stray extra decrement cannot push the count
                        // negative; the save runs before stopForeground(true), which also removes
                        // the notification.
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(fromUri, filePath);
                }
            } else if ("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update produces no broadcast of its own; it only releases
                // the pending entry and the foreground count.
                String fromUri = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent after a normal load of the current file and after a merge-and-delete load; the FILENAME
     * extra names the file that was loaded.
     */
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles loader results in two modes chosen by MERGE_AND_DELETE: merging another file's map
     * into the live one and deleting that file, or installing a freshly loaded map for the current
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // A merge of the current file into itself is refused, since its map is
                        // already the live one.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
                            AudioCacheMap loaded = findCache(fileName);
                            if (loaded != null) {
                                if (loaded != null) {
                                    // The loaded map takes over this service's callbacks, the
                                    // entries of the live map are merged into it, and it becomes
                                    // the live map registered under currentFile, not under the
                                    // loaded file's name.
                                    loaded.deleteCallback = deleteCallback;
                                    loaded.statusListener = internalListener;
                                    if (loaded != cache && cache != null)
                                        loaded.mergeFrom(cache);
                                    cache = loaded;
                                    registerCache(currentFile, cache);
                                }
                                // The loaded file is looked up in the app's private files
                                // directory; if it exists it is deleted in the background and the
                                // result is ignored.
                                File file = getFileStreamPath(fileName);
                                String filePath = file.getAbsolutePath();
                                if (file.exists())
                                    new FileDeleteTask(success -> {
                                    }).execute(filePath);
                                // Marking the file and dropping its registry entry keeps
                                // mergeAndDelete from loading it again, even when the file could
                                // not be deleted.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && registry != null)
                                    registry.remove(fileName);
                                merged = true;
                            }
                        }
                        // The change stamp makes the next save-if-changed write the merged map
                        // under the current file.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFile)) {
                        // switchCache with merge true takes the map now registered under this name
                        // and, when it is a different object from the live map, merges the live
                        // map's entries into it before making it current.
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFile))
                            queuedFile = "";
                        // Stamping a change makes the loaded and merged map count as unsaved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }
            } else if ("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FILENAME");
                // Only the load this service is tracking is reported; a cancel for any other name
                // is ignored.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only marked so it is not tried again, and no
                // error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    // In normal mode a missing file for the tracked load is reported as a generic
                    // error and releases the load slot.
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastGenericError();
                        loadingFile = "";
                    }
                }
            } else if ("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.MERGE_AND_DELETE", false);
                // In merge mode a load error is dropped with no broadcast and no flag, so a later
                // mergeAndDelete will try the same file again.
                if (mergeAndDelete) {
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastGenericError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Every outcome for the tracked file clears savingFile and starts the queued load. Only SAVED
     * stamps lastSaveTime, so after a cancel or error the map still counts as changed and the next
     * save-if-changed tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastGenericError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    private void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles downloader results. switched is true when the download was requested for the current
     * file; otherwise an event is applied only if the live map already knows the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.AUDIO_CACHE_FILENAME");
            boolean switched = fileName != null && fileName.equals(currentFile);
            if ("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The URI is added to the pending set here as well, so downloads started
                    // elsewhere for the current file are tracked until their terminal broadcast.
                    if (switched || cache.hasItem(fromUri)) {
                        String filePath = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.TO_PATH");
                        cache.setState(fromUri, CacheState.DOWNLOADING);
                        addPending(fromUri);
                        broadcastDownloading(fromUri, filePath);
                    }
                }
            }
            // The check is independent of the DOWNLOADING check above, but an intent carries one
            // action, so at most one of them matches.
            if ("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Worked out before the pending entry is removed below, because the removal
                    // would make isPending false.
                    boolean decrement = switched || isPending(fromUri);
                    if (switched || cache.hasItem(fromUri)) {
                        String filePath = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.TO_PATH");
                        // The downloaded flag is set before the state so that listeners reacting
                        // to DOWNLOADED already see the item as downloaded.
                        cache.setDownloaded(fromUri, true);
                        cache.setState(fromUri, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pending = intent.getParcelableExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.AUTOPLAY_INTENT");
                            if (pending != null)
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, filePath);
                        // Example: with two downloads started, activeCount is 2; the first
                        // DOWNLOADED takes it to 1 and keeps the notification, the second takes it
                        // to 0, saves if changed and removes the notification.
                        if (decrement) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file are recorded by the updater service
                    if (!switched) {
                        // For another file, the completed download is handed to the updater,
                        // provided the file name, URI and path are all present; a result missing
                        // any of them is not recorded.
                        String path = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent update = new Intent("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copy all extras
                            if (intent != null)
                                update.putExtras(intent.getExtras());
                            // All downloader extras, including autoplay, are copied first, then
                            // the name, key and path are set under the keys the updater receiver
                            // reads back.
                            update.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.AUDIO_CACHE_FILENAME", fileName);
                            update.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.KEY", fromUri);
                            update.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
            } else if ("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (switched || cache.hasItem(fromUri)) {
                        // Missing byte counts default to zero.
                        long bytesDownloaded = intent.getLongExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.TO_PATH");
                        // Shows only the last path segment, trying '/' first and then '\'.
                        // Example: "/data/files/audio/track.mp3" shows "track.mp3"; a path with
                        // neither separator is shown whole.
                        String displayName = "";
                        if (filePath != null) {
                            displayName = filePath;
                            int index = displayName.lastIndexOf('/');
                            if (index < 0)
                                index = displayName.lastIndexOf('\\');
                            if (index >= 0)
                                displayName = displayName.substring(index + 1);
                        }
                        // Byte counts are narrowed to int for setProgress, so counts above
                        // Integer.MAX_VALUE do not keep their value.
                        Notification notification = getNotificationBuilder().setContentText(displayName).setProgress((int) totalBytes, (int) bytesDownloaded, false).build();
                        // Uses the same id as startForeground, so progress updates replace the
                        // foreground notification rather than adding one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (switched || cache.hasItem(fromUri)) {
                        // The state is set even when the download is not counted, but only counted
                        // ones release the pending entry and the foreground count.
                        cache.setState(fromUri, CacheState.CANCELLED);
                        if (switched || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (switched || cache.hasItem(fromUri)) {
                        // A message from the downloader is passed on with the URI in FILE; without
                        // one a generic error with an empty FILE is sent.
                        cache.setState(fromUri, CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent error = new Intent();
                            error.setAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.ERROR_MESSAGE", errorMessage);
                            error.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(error);
                        } else
                            broadcastGenericError();
                        if (switched || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each broadcast helper builds a new intent with the DEFAULT category so the filters of local
     * receivers registered with that category match it.
     */
    final void broadcastDownloading(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download instead of starting a transfer when the file for the URI is already on
     * disk.
     */
    private void broadcastAlreadyCached(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE marks an error not tied to any particular URI or cache file.
        intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true when the URI is already pending, when its file is already cached and present,
     * or when a new download was started; returns false for a null or empty URI, a null map, or no
     * available network. The pending check comes first, so repeating a request for a URI in flight
     * adds no second transfer and no extra foreground count.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri))
            return true;
        if (cache != null && uri != null && uri.length() > 0) {
            // The cache entry counts only if its file still exists on disk; an entry whose file is
            // gone falls through and is downloaded again.
            if (!overwrite && cache.isCached(uri)) {
                String filePath = cache.getPath(uri);
                File file = new File(filePath);
                if (file.exists()) {
                    cache.setState(uri, CacheState.READY);
                    broadcastAlreadyCached(uri, filePath);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                // Only a download that is started counts, since only it ends in a terminal
                // broadcast.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                // The state is set to QUEUED and the directory created before the target path is
                // chosen and stored, so the path sent to the downloader is the one the map holds.
                cache.setState(uri, CacheState.QUEUED);
                new File(cache.getDirectory()).mkdirs();
                String filePath = cache.createPath(uri);
                cache.setPath(uri, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FROM_URI", uri);
                intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.AUTOPLAY", autoplay);
                // Carrying currentFile lets the receiver decide later whether the result belongs
                // to the live map or must go to the updater.
                intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.OVERWRITE", false);
                ArrayList<String> alts = new ArrayList<>();
                alts.add("text/html");
                intent.putStringArrayListExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.UNACCEPTABLE_MIME_TYPES", alts);
                startService(intent);
                // Added after startService, so isPending answers true for this URI from now until
                // a terminal broadcast removes it.
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    public final boolean enqueue(String uri) {
        // Queues a plain download with no overwrite and no autoplay.
        return download(uri, false, false, null);
    }

    /**
     * A cancel is sent only for QUEUED or DOWNLOADING items; pending and count cleanup happens
     * later, when the downloader's CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheState state = cache.getState(uri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    private void switchCache(String newFile, boolean merge) {
        // With no registered map for the name, an empty one is installed and registered at once,
        // then filled by an asynchronous load. A merge keeps the current map, with the entries
        // collected so far, in its place.
        AudioCacheMap registered = findCache(newFile);
        if (registered == null) {
            if (!merge || cache == null)
                cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            // The live map always gets the internal listener, including a reused one when merging.
            cache.statusListener = internalListener;
            registerCache(newFile, cache);
            startLoad(newFile);
        } else {
            // An already registered map takes over this service's callbacks before it replaces the
            // live map.
            registered.deleteCallback = deleteCallback;
            registered.statusListener = internalListener;
            if (merge && cache != null && registered != cache)
                registered.mergeFrom(cache);
            cache = registered;
        }
        // Set last, after the map swap, so the receivers never see the new name paired with the
        // old map.
        currentFile = newFile;
    }

    /**
     * Selecting the current file again does nothing. With no file selected yet, the live map is
     * merged into the new one so entries gathered before any selection are kept. Otherwise the
     * current map is registered, saved under its own name, and the new file's map replaces it
     * without merging. Example: on "a", selecting "b" saves "a" and then installs the map
     * registered for "b" or loads it.
     */
    public final void selectCache(String newFile) {
        if (newFile.length() > 0) {
            if (cache != null) {
                if (newFile.equals(currentFile))
                    return;
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(newFile, true);
                    return;
                }
                registerCache(currentFile, cache);
                saveCurrent(currentFile);
            }
            // Also reached when cache is null, which happens after onDestroy; switchCache then
            // creates a fresh map.
            switchCache(newFile, false);
        }
    }

    /**
     * Starts a loader in merge mode for another file, unless that file was marked not found
     * earlier or is the current file; the merge itself happens when the loader's LOADED result
     * arrives.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
            if (!notFound && !fileName.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FILENAME", fileName);
                intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * The accessors below return "", false or an empty item when the map is null, which is the
     * case after onDestroy.
     */
    public final String getFilePath(String uri) {
        if (cache != null)
            return cache.getPath(uri);
        return "";
    }

    public final String getCacheName(String uri) {
        if (cache != null)
            return cache.getName(uri);
        return "";
    }

    /**
     * Reports whether the live map has an entry for the URI, through hasItem.
     */
    public final boolean isDownloaded(String uri) {
        if (cache != null)
            return cache.hasItem(uri);
        return false;
    }

    public final boolean hasCacheFile(String uri) {
        if (cache != null)
            return cache.isCached(uri);
        return false;
    }

    public final CacheItem getItem(String uri) {
        if (cache != null)
            return cache.getItem(uri);
        return CacheItem.empty();
    }

    /**
     * Sets the position and the state in a single call on the map.
     */
    public final void setItemState(String uri, int position, CacheState state) {
        if (cache != null)
            cache.setProgressAndState(uri, position, state);
    }

    public final void setItemState(String uri, CacheState state) {
        if (cache != null)
            cache.setState(uri, state);
    }

    public final void setItemFlag(String uri, boolean flag) {
        if (cache != null)
            cache.setDownloaded(uri, flag);
    }

    public final void updateProgress(String uri, int progress) {
        if (cache != null)
            cache.setProgress(uri, progress);
    }

    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    /**
     * Returns true once a delete has been started or the entry has been reset, before a background
     * delete finishes, and false when the map is null, the URI is empty, no network is reported,
     * or the URI is not cached. When the file is already gone, the entry is reset to not
     * downloaded and READY with no broadcast.
     */
    public final boolean deleteItem(String uri) {
        if (cache != null && uri != null && uri.length() > 0 && NetworkChecker.isAvailable() && cache.isCached(uri)) {
            String path = cache.getPath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists())
                    new FileDeleteTask(success -> {
                        if (success) {
                            cache.setDownloaded(uri, false);
                            cache.setState(uri, CacheState.READY);
                            broadcastDeleted(uri, path);
                        } else
                            broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                    }).execute(path);
                else {
                    cache.setDownloaded(uri, false);
                    cache.setState(uri, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind on later binds rather than onBind.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first so no late result changes the map while the service is torn
     * down; the names of any save or load in flight are cleared along with them.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Service destroyed cache save (only if changed)
        saveIfChanged();
        if (cache != null) {
            // Detaching the listeners keeps changes made later to a map still held in the static
            // registry from calling into this destroyed service.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

}
