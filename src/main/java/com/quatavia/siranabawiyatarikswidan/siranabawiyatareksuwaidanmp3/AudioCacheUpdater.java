/*
 * Applies a finished download to a cache file on the IntentService worker thread. It takes the map
 * that AudioCacheService has registered for the file, or else loads one from the file with the
 * default cache size. It then marks the key's entry downloaded at the given path and saves the
 * file. One cancel signal covers both the load and the save, and the result is broadcast locally
 * with all the request's extras copied back.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the active one: marks KEY downloaded at
 * PATH in AUDIO_CACHE_FILENAME and saves that file, then reports SAVED, CANCELLED or ERROR with
 * the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private CancelSignal cancelSignal;
    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Started through startForegroundService, like AudioCacheSaver.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public void onDestroy() {
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is ignored and gets no broadcast.
        if (!"com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.KEY");
        String path = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.PATH");
        String result = "ERROR";
        cancelSignal = new CancelSignalImpl();
        try {
            // The map registered for the file is the newest; without one, the file is read.
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                // A map made here has no listener and no delete callback, so its evictions delete
                // files without telling anyone.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    map.load(this, filename, cancelSignal);
                } catch (FileNotFoundException e) {
                    // A file never saved starts as an empty map.
                }
            }
            // The path is set first, then downloaded, then the state. setState is the step that
            // notifies, so a registered map's listener, called here on the worker thread, sees an
            // entry that isCached already accepts.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setState(key, CacheState.DOWNLOADED);
            // If the signal was cancelled during load, save writes nothing, so a partly read map
            // never replaces the file.
            map.save(this, filename, cancelSignal);
            result = cancelSignal.isCancelled() ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent bIntent = new Intent("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheUpdater.broadcast." + result);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY, PATH and AUDIO_CACHE_FILENAME come back in the broadcast, so a receiver can match
        // it to its request.
        bIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(bIntent);
    }
}
