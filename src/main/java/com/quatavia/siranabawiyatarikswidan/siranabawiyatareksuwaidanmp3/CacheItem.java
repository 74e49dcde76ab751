/*
 * Holds one cache entry as public fields that the cache reads and writes directly. A fresh entry
 * has an empty path, READY, zero progress and downloaded false.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

/**
 * One entry of an AudioCacheMap: where the URI's file is kept and how far its download got.
 */
public class CacheItem {

    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public CacheState state = CacheState.READY;
    public int progress;
    public boolean downloaded;

    /**
     * What a lookup gives for a URI the cache does not know: no file, READY, nothing downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
