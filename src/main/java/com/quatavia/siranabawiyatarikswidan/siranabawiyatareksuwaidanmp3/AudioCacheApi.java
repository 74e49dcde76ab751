/*
 * Declares only the listener type through which the audio cache reports each entry's new state,
 * keyed by URI.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheApi {

    /**
     * Told of every state change of a cache entry, on the thread that made the change.
     */
    interface AudioCacheStatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState newState);
    }
}
