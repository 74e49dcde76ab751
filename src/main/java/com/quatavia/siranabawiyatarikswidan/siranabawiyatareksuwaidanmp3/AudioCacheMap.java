/*
 * Keeps cache entries per URI in insertion order, limits how many there are, and persists them as
 * JSON. Every setter goes through item, which makes a missing entry and evicts the oldest ones
 * past maxSize; an evicted entry's file is deleted through FileDeleteTask and the outcome goes to
 * deleteCallback. setState and setProgressAndState also tell statusListener. The map's own monitor
 * guards the entries, and listeners run outside it. save writes each entry as an object in an
 * "items" array and load reads that array back, so a saved map reloads in the same order.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import android.content.Context;

import com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by URI, oldest first. Past maxSize entries the oldest one is dropped and its
 * file deleted. The map is saved to, and loaded from, a file in the app's private files.
 */
public class AudioCacheMap {

    /**
     * Receives the outcome of deleting an evicted entry's file; success is what FileDeleteTask
     * reported.
     */
    public interface CacheDeleteCallback {
        void onDelete(String uri, String path, boolean success);
    }

    /**
     * Stands for a map not made yet. Its size is 0, so it keeps nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Set from outside after construction and read at each change, so a new listener takes effect
     * on the next change; null means no one is told.
     */
    AudioCacheApi.AudioCacheStatusListener statusListener;
    /**
     * Read when a deletion finishes, not when it starts, so a callback swapped in meanwhile is the
     * one told.
     */
    CacheDeleteCallback deleteCallback;

    private final int maxSize;
    /**
     * Insertion-ordered, not access-ordered: reading or updating an entry never moves it, so
     * oldest means first made. With maxSize 2, making a and b, touching a, then making c evicts a.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, CacheDeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    /**
     * The entry for the URI, made when missing. A new entry can push the oldest one out.
     */
    private synchronized CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            // Runs under this map's lock, so no other thread sees the map above maxSize.
            evict();
        }
        return item;
    }

    private void evict() {
        // Removes from the first-inserted entry until the size fits. With maxSize 0 the entry just
        // made is removed too, though item still returns it, so writes to it are lost.
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > maxSize && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            String uri = entry.getKey();
            String path = entry.getValue().path;
            // Only a file that is there is deleted, and its callback told.
            if (path.length() > 0 && new File(path).exists()) {
                // The lambda captures uri and path, so the callback names the entry that was
                // evicted even after the loop moves on.
                new FileDeleteTask(success -> {
                    if (deleteCallback != null)
                        deleteCallback.onDelete(uri, path, success);
                }).execute(path);
            }
        }
    }

    private void changed(String uri, CacheState state) {
        // Copied to a local so that a listener cleared by another thread between the check and the
        // call can't cause a NullPointerException; the listener runs without the map's lock.
        AudioCacheApi.AudioCacheStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, state);
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * True when the URI's file was downloaded; whether it is still on disk is the caller's check.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // An entry marked downloaded but with an empty path counts as not cached.
        return item != null && item.downloaded && item.path.length() > 0;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing URI gives CacheItem.empty() and makes no entry, so reading never evicts
        // anything.
        return item != null ? item : CacheItem.empty();
    }

    public String getPath(String uri) {
        return getItem(uri).path;
    }

    public void setPath(String uri, String path) {
        item(uri).path = path;
    }

    /**
     * A new path in the cache directory for the URI's file, named after the URI and the time, so
     * that a new download never lands on an older file.
     */
    public String createPath(String uri) {
        // Keeps the text after the last slash and turns every character other than a letter,
        // digit, dot, underscore or hyphen into an underscore: "x/Song (1).mp3" gives
        // "Song__1_.mp3", and a URI ending in a slash gives an empty name.
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The directory is only named here, never made.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "-" + System.currentTimeMillis() + "-" + name).getPath();
    }

    /**
     * The file name of the URI's cached file, or "" when it has none.
     */
    public String getName(String uri) {
        return new File(getPath(uri)).getName();
    }

    /**
     * Android points java.io.tmpdir at the app's cache directory when it starts the app.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public void setState(String uri, CacheState state) {
        // Unlike setDownloaded and setProgress, a state change is reported to statusListener on
        // the calling thread.
        item(uri).state = state;
        changed(uri, state);
    }

    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setProgressAndState(String uri, int progress, CacheState state) {
        CacheItem item = item(uri);
        item.progress = progress;
        item.state = state;
        changed(uri, state);
    }

    /**
     * Copies every entry of the other map into this one; an entry of the other map wins over
     * this map's entry for the same URI.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Only the other map's lock is held, and only for the copy. It is released before item
        // takes this map's lock, so the two locks are never held together.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            CacheItem from = entry.getValue();
            // URIs new to this map are appended in the other map's order and may evict this map's
            // oldest entries; URIs already here keep their place.
            CacheItem item = item(entry.getKey());
            item.path = from.path;
            item.downloaded = from.downloaded;
            item.progress = from.progress;
            item.state = from.state;
        }
    }

    /**
     * Reads the entries that save wrote to the file. A cancelled signal stops the reading between
     * entries, with those read so far kept.
     */
    public void load(Context context, String fileName, CancelSignal signal) throws IOException {
        String text;
        // A missing file surfaces as FileNotFoundException, an IOException that callers can catch
        // on its own.
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0)
                bytes.write(buffer, 0, count);
            text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
        try {
            JSONArray entries = new JSONObject(text).getJSONArray("items");
            // The signal is checked before each entry, so the entries already put stay when it is
            // cancelled.
            for (int i = 0; i < entries.length() && !signal.isCancelled(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = entry.getString("path");
                // valueOf throws IllegalArgumentException for a name that is not in CacheState;
                // the catch below turns it into an IOException, just like malformed JSON.
                item.state = CacheState.valueOf(entry.getString("state"));
                item.progress = entry.getInt("progress");
                item.downloaded = entry.getBoolean("downloaded");
                synchronized (this) {
                    // Entries are put directly, not through item, so no eviction runs during load
                    // and a file with more than maxSize entries loads whole. A URI already present
                    // is overwritten but keeps its place.
                    items.put(entry.getString("uri"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + fileName, e);
        }
    }

    /**
     * Writes the entries to the file; a signal cancelled before the writing leaves the file as
     * it was.
     */
    public void save(Context context, String fileName, CancelSignal signal) throws IOException {
        JSONArray entries = new JSONArray();
        try {
            // The JSON is built under the lock and the file is written after the lock is released,
            // so slow I/O never blocks the setters.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    entries.put(new JSONObject()
                            .put("uri", entry.getKey())
                            .put("path", item.path)
                            .put("state", item.state.name())
                            .put("progress", item.progress)
                            .put("downloaded", item.downloaded));
                }
            }
            // The only check of the signal: a cancel after this point does not stop the write.
            if (signal.isCancelled())
                return;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(new JSONObject().put("items", entries).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
