/*
 * Runs each save request on the IntentService worker thread, one request at a time. It looks up
 * the in-memory map that AudioCacheService registered under the file name, saves it with a fresh
 * cancel signal, and sends the result as a local broadcast that carries the file name. When no map
 * is registered the result is ERROR and the file is not touched. onDestroy runs on the main thread
 * and cancels the signal of any save still in progress.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME into that file on a worker thread and reports the
 * outcome as a local broadcast: SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private CancelSignal cancelSignal;
    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Started through startForegroundService, so Android requires the service in the
        // foreground, on the channel that AudioCacheService made.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public void onDestroy() {
        // Stops any save still running when the service goes away.
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FILENAME");
        String result = "ERROR";
        // findCache gives null when no map is registered under that name, and the result then
        // stays ERROR.
        AudioCacheMap map = AudioCacheService.findCache(filename);
        if (map != null) {
            // A new signal for each request, kept in the field so that onDestroy can reach it.
            cancelSignal = new CancelSignalImpl();
            try {
                map.save(this, filename, cancelSignal);
                // The signal is read after save returns, so a cancel at any point during the call
                // reports CANCELLED.
                result = cancelSignal.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                // An I/O failure leaves the result at ERROR, and the broadcast below is still
                // sent.
                e.printStackTrace();
            }
        }
        Intent bIntent = new Intent("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheSaver.broadcast." + result);
        // A receiver's filter must list CATEGORY_DEFAULT for this intent to match it.
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name goes along so that a receiver can tell which save finished.
        bIntent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(bIntent);
    }
}
