/*
 * Loads a named file into an AudioCacheMap on the IntentService worker thread and reports the
 * result through local broadcasts: LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. When a load
 * succeeds, the map is registered with AudioCacheService before LOADED is sent. A CANCEL action is
 * caught in onStartCommand on the main thread and trips the signal of the running load, and
 * onDestroy does the same. Most broadcasts copy the request's extras, so receivers can tell which
 * request they answer.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
    /**
     * Shared between the main thread (onStartCommand, onDestroy) and the worker; it holds the
     * signal of the most recent load.
     */
    private CancelSignal cancelSignal;
    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Set in onCreate, before the worker handles any intent, because every outcome of
        // onHandleIntent is a broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        if(cancelSignal!=null){
            cancelSignal.cancel();
            cancelSignal = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts true, so every path that does not return early ends in the ERROR broadcast: a
        // missing or empty filename, or an IOException other than FileNotFoundException.
        boolean errorOccured=true;

        String filename = intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FILENAME");
        if(filename!=null && filename.length()>0){
            //save
            // The worker keeps its own reference, because onDestroy clears the field on the main
            // thread while a load can still be running.
            CancelSignal signal = cancelSignal = new CancelSignalImpl();
            try {
                AudioCacheMap map = new AudioCacheMap(
                        AudioCacheService.defaultCacheSize(), null);

                map.load(this,
                        filename,
                        signal);

                // The load can return normally after a cancel, so the signal is checked here,
                // which keeps a cancelled map from ever being registered.
                if(signal.isCancelled()){ //if cancelled
                    Intent bIntent = new Intent();
                    bIntent.setAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheLoader.broadcast.CANCELLED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    if(intent!=null)
                        bIntent.putExtras(intent.getExtras());
                    bIntent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(bIntent);
                    return;
                }

                // Registration comes before the broadcast, so a receiver of LOADED can already
                // find the map under this filename.
                AudioCacheService.registerCache(filename, map);
                errorOccured = false;
                //broadcast
                Intent bIntent = new Intent();
                bIntent.setAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheLoader.broadcast.LOADED");
                bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if(intent!=null)
                    bIntent.putExtras(intent.getExtras());
                localBroadcastManager.sendBroadcast(bIntent);
                return;
            } catch (FileNotFoundException e) {
                //file not found
                Intent bIntent = new Intent();
                // FileNotFoundException is a subclass of IOException, so its catch must come
                // before the general one to get its own broadcast.
                bIntent.setAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if(intent!=null)
                    bIntent.putExtras(intent.getExtras());
                localBroadcastManager.sendBroadcast(bIntent);
                return;
            } catch (IOException e) {
                // Any other I/O failure falls through to the ERROR broadcast below.
                e.printStackTrace();
            }

        }
        if(errorOccured){
            //if error, broadcast too
            Intent bIntent = new Intent();
            bIntent.setAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheLoader.broadcast.ERROR");
            bIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // putExtras(Intent) copies nothing from an intent without extras.
            if(intent!=null)
                bIntent.putExtras(intent);
            localBroadcastManager.sendBroadcast(bIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //check if there is the action "CANCEL"
        if(intent!=null){
            String action = intent.getAction();
            // Handled here on the main thread, because onHandleIntent runs requests one at a time
            // and would see this only after the load it targets. It is not queued for the worker,
            // which would find no filename in it.
            if(action!=null && action.equals("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.AudioCacheLoader.action.CANCEL")){
                if(cancelSignal!=null){
                    cancelSignal.cancel();
                }
                // stopSelf without a start id stops the service even when other requests are
                // queued, and onDestroy then cancels again.
                stopSelf();
                // START_NOT_STICKY keeps the system from restarting the service for this request.
                return START_NOT_STICKY;
            }
        }
        // All other intents go to the superclass, which queues them for onHandleIntent on the
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
