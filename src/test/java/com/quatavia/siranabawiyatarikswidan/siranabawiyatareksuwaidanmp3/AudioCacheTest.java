/*
 * Robolectric tests for the audio cache service and its map, run against a local HTTP server with
 * three files, one of them an HTML page under an .mp3 name. Each test drives the service with
 * start intents, then hands the services it started to Host helpers one at a time, so every step
 * runs in a known order. Results are checked through the service's getters, files on disk and
 * recorded broadcasts. The last tests exercise AudioCacheMap alone: eviction, merging and
 * cancelled or failed loads.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import static com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.Host.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix shared by every action and extra name used here, as in P + "extra.FROM_URI".
     */
    private static final String P = "com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.";

    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private Host.Broadcasts cache;
    /**
     * Incremented on each start so every command gets its own id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Maps a server path to its content type and body. /page.mp3 serves HTML so that the
        // content-type check can refuse it.
        Map<String, String[]> files = new HashMap<>();
        files.put("/one.mp3", new String[]{"audio/mpeg", "first audio"});
        files.put("/two.mp3", new String[]{"audio/mpeg", "second audio"});
        files.put("/page.mp3", new String[]{"text/html", "<html></html>"});
        server = Host.serve(files);
        Host.reset();
        // Records cache broadcasts whose action is the prefix plus one of these names; last(name)
        // gives the latest one.
        cache = new Host.Broadcasts(P + "AudioCache.broadcast.", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "LOADED", "SAVED", "STATUS_CHANGE");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Sends an AudioCache action to the service under test, with at most one string extra.
     */
    private void start(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        if (extra != null)
            intent.putExtra(P + "extra." + extra, value);
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Starts a download of a server path, runs the started downloader, and returns the full URL
     * that keys the cache entry.
     */
    private String download(String path) {
        String url = Host.url(server, path);
        start("DOWNLOAD", "FROM_URI", url);
        Host.runStarted(FileDownloader.class);
        return url;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    /**
     * Two downloads land in the cache intact. Asking again for a cached URI answers
     * ALREADY_IN_CACHE without starting a service. With no active network, download refuses and
     * returns false.
     */
    @Test
    public void downloadFetchesIntoTheCacheOnceAndNotWithoutNetwork() throws Exception {
        String one = download("/one.mp3");
        String two = download("/two.mp3");
        assertEquals("first audio", read(service.getFilePath(one)));
        assertEquals("second audio", read(service.getFilePath(two)));
        assertEquals(CacheState.DOWNLOADED, service.getItem(two).state);
        assertEquals(two, cache.last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // STATUS_CHANGE carries the new state's enum name as a string.
        assertEquals(CacheState.DOWNLOADED.name(), cache.last("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));

        start("DOWNLOAD", "FROM_URI", one);
        assertEquals(one, cache.last("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        // Nothing was started, so the repeated request never reaches a downloader.
        assertEquals(null, shadowOf(app()).peekNextStartedService());

        // No active network is the case NetworkChecker.isAvailable reports as false.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(Host.url(server, "/three.mp3"), false, false, null));
        // Neither leaves the download notification behind.
        assertEquals(0, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    /**
     * A 404 and a refused content type both leave the entry in ERROR. The refused page leaves no
     * file at the cache path, since only the part file was written and then deleted.
     */
    @Test
    public void failedDownloadsEndInError() {
        String missing = download("/missing.mp3");
        assertEquals(CacheState.ERROR, service.getItem(missing).state);
        assertNotNull(cache.last("ERROR"));
        // The cache asks for audio and refuses a page.
        String page = download("/page.mp3");
        assertEquals(CacheState.ERROR, service.getItem(page).state);
        assertFalse(new File(service.getFilePath(page)).exists());
    }

    /**
     * The cached file's deletion is awaited through the DELETED broadcast, which carries the
     * removed path as TO_PATH.
     */
    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String one = download("/one.mp3");
        File file = new File(service.getFilePath(one));
        start("DELETE", "FROM_URI", one);
        Host.waitFor(() -> cache.last("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.hasCacheFile(one));
        assertEquals(file.getPath(), cache.last("DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    /**
     * Entries saved under one cache name survive into a new service, whose load restores progress,
     * state and the downloaded flag.
     */
    @Test
    public void savedCacheLoadsBackIntoANewService() throws Exception {
        service.selectCache("lectures.cache");
        // Selecting a cache starts a loader, which must finish before entries are set.
        Host.runStarted(AudioCacheLoader.class);
        service.setItemState("http://a", 40, CacheState.DOWNLOADING);
        service.setItemFlag("http://b", true);
        start("SAVE_CACHE", null, null);
        Host.runStarted(AudioCacheSaver.class);
        assertEquals("lectures.cache", cache.last("SAVED").getStringExtra(P + "extra.FILENAME"));

        // Clearing the static registry leaves the new service without the old entries in memory,
        // so only the file can supply them.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "registry", null);
        controller.destroy();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // An entry collected before the first selection is merged into the loaded file's.
        service.setItemState("http://c", CacheState.QUEUED);
        start("LOAD_CACHE", "FILENAME", "lectures.cache");
        service.selectCache("lectures.cache");
        Host.runStarted(AudioCacheLoader.class);
        assertEquals("lectures.cache", cache.last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(40, service.getItem("http://a").progress);
        assertEquals(CacheState.DOWNLOADING, service.getItem("http://a").state);
        assertTrue(service.getItem("http://b").downloaded);
        assertEquals(CacheState.QUEUED, service.getItem("http://c").state);
    }

    /**
     * The loader answers ERROR for an empty name and for a missing FILENAME extra, and
     * FILE_NOT_FOUND for a name with no file. Each request gives exactly one broadcast.
     */
    @Test
    public void loaderReportsAnEmptyNameAndAMissingFile() {
        Host.Broadcasts loader = new Host.Broadcasts(P + "AudioCacheLoader.broadcast.", "ERROR", "FILE_NOT_FOUND", "LOADED");
        Host.run(AudioCacheLoader.class, new Intent(app(), AudioCacheLoader.class).putExtra(P + "extra.FILENAME", ""));
        assertNotNull(loader.last("ERROR"));
        Host.run(AudioCacheLoader.class, new Intent(app(), AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "none.cache"));
        assertNotNull(loader.last("FILE_NOT_FOUND"));
        // Exactly one broadcast per request so far.
        assertEquals(2, loader.received.size());
        Host.run(AudioCacheLoader.class, new Intent(app(), AudioCacheLoader.class));
        // The third broadcast, for the request with no FILENAME, is an ERROR.
        assertEquals(P + "AudioCacheLoader.broadcast.ERROR", loader.received.get(2).getAction());
    }

    /**
     * A cancel sent while the loader is blocked in its read ends in a single CANCELLED broadcast,
     * with no LOADED even though valid data arrives later.
     */
    @Test
    public void loaderCancelledWhileLoadingReportsCancelled() throws Exception {
        Host.Broadcasts loader = new Host.Broadcasts(P + "AudioCacheLoader.broadcast.", "CANCELLED", "LOADED", "ERROR");
        // A pipe holds the load in its read until the cancel has stopped the service.
        File pipe = app().getFileStreamPath("held.cache");
        pipe.getParentFile().mkdirs();
        // mkfifo makes a named pipe, whose reader blocks until a writer opens it; exit status 0
        // shows it was created.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        ServiceController<AudioCacheLoader> held = Robolectric.buildService(AudioCacheLoader.class,
                new Intent(app(), AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "held.cache")).create().startCommand(0, 1);
        // Waits for the loader's cancelSignal field to be set before the cancel is sent.
        Host.waitFor(() -> ReflectionHelpers.getField(held.get(), "cancelSignal") != null);
        held.withIntent(new Intent(P + "AudioCacheLoader.action.CANCEL")).startCommand(0, 2);
        held.destroy();
        // Writing a valid, empty cache releases the blocked read, yet the load must still end as
        // cancelled.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write("{\"items\":[]}".getBytes("UTF-8"));
        }
        Host.waitFor(() -> loader.last("CANCELLED") != null);
        // Only CANCELLED arrived, neither LOADED nor ERROR.
        assertEquals(1, loader.received.size());
    }

    /**
     * A download started while first.cache was selected finishes after the switch to second.cache.
     * The result must land in first.cache's file, not in the current cache.
     */
    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        service.selectCache("first.cache");
        Host.runStarted(AudioCacheLoader.class);
        String one = Host.url(server, "/one.mp3");
        start("DOWNLOAD", "FROM_URI", one);
        // The downloader intent is taken off the started queue and held, so it runs only after the
        // switch.
        Intent download = shadowOf(app()).getNextStartedService();
        service.selectCache("second.cache");
        Host.runStarted(AudioCacheSaver.class);
        Host.runStarted(AudioCacheLoader.class);
        Host.run(FileDownloader.class, download);
        Host.runStarted(AudioCacheUpdater.class);
        assertEquals(one, cache.last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));

        // A fresh map loaded straight from the file checks what was written, independently of the
        // service.
        AudioCacheMap first = new AudioCacheMap(10, null);
        first.load(app(), "first.cache", new CancelSignalImpl());
        assertTrue(first.isCached(one));
        assertEquals("first audio", read(first.getPath(one)));
        // The current cache, second.cache, has no file for that URI.
        assertFalse(service.hasCacheFile(one));
    }

    /**
     * Merging another cache file adds its entries, keeps the current ones, deletes that file, and
     * ignores a second merge of the same name.
     */
    @Test
    public void mergeAndDeleteTakesAnotherFilesEntriesAndDeletesIt() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPath("http://old", "/old/path");
        old.setDownloaded("http://old", true);
        old.save(app(), "old.cache", new CancelSignalImpl());
        service.selectCache("current.cache");
        Host.runStarted(AudioCacheLoader.class);
        service.setItemState("http://new", CacheState.QUEUED);

        service.mergeAndDelete("old.cache");
        Host.runStarted(AudioCacheLoader.class);
        assertEquals("old.cache", cache.last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals("/old/path", service.getFilePath("http://old"));
        assertEquals(CacheState.QUEUED, service.getItem("http://new").state);
        // The old file disappears after the merge, so the test polls until it is gone.
        Host.waitFor(() -> !app().getFileStreamPath("old.cache").exists());
        // A merged file is not loaded again.
        service.mergeAndDelete("old.cache");
        assertEquals(null, shadowOf(app()).peekNextStartedService());
    }

    /**
     * The cancel reaches a downloader's startCommand before the held download intent is handled,
     * so the download ends CANCELLED with no file written.
     */
    @Test
    public void cancelStopsAQueuedDownload() {
        String one = Host.url(server, "/one.mp3");
        start("DOWNLOAD", "FROM_URI", one);
        Intent download = shadowOf(app()).getNextStartedService();
        service.cancelDownload(one);
        Intent cancel = shadowOf(app()).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        // Delivered through startCommand, where FileDownloader marks the URI, before
        // onHandleIntent sees the download.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 1).get();
        downloader.onHandleIntent(download);
        Host.idle();
        assertEquals(CacheState.CANCELLED, service.getItem(one).state);
        // A cancel checked before fetching leaves no file at the cache path.
        assertFalse(new File(service.getFilePath(one)).exists());
    }

    /**
     * With room for two entries, a third evicts the oldest, deletes its file and reports the
     * deletion to the listener.
     */
    @Test
    public void mapEvictsTheOldestEntryPastItsSize() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The listener receives uri, path and success; the test records "uri success".
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        File oldest = File.createTempFile("oldest", ".mp3");
        map.setPath("a", oldest.getPath());
        map.setState("b", CacheState.QUEUED);
        assertTrue(map.hasItem("a"));
        map.setState("c", CacheState.QUEUED);
        // The listener is awaited rather than assumed to have run at once.
        Host.waitFor(() -> !deleted.isEmpty());
        assertEquals("a true", deleted.get(0));
        assertFalse(oldest.exists());
        assertFalse(map.hasItem("a"));
        // The two newer entries stay.
        assertTrue(map.hasItem("b") && map.hasItem("c"));
    }

    /**
     * setPath fires nothing on statusListener, while setProgressAndState reports the new state.
     * The merge then lets the other map win on shared URIs and keeps this map's other entries.
     */
    @Test
    public void mapMergeLetsTheOtherMapWinAndReportsStateChanges() {
        List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusListener = (uri, state) -> changes.add(uri + " " + state);
        map.setPath("a", "/mine");
        map.setProgressAndState("b", 5, CacheState.DOWNLOADING);
        // Only the state change on b was reported; setPath on a fired nothing.
        assertArrayEquals(new String[]{"b DOWNLOADING"}, changes.toArray());
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("a", "/theirs");
        other.setState("c", CacheState.ERROR);
        map.mergeFrom(other);
        assertEquals("/theirs", map.getPath("a"));
        assertEquals(5, map.getItem("b").progress);
        assertEquals(CacheState.ERROR, map.getState("c"));
    }

    /**
     * A load with an already cancelled signal adds nothing, and a file that is not a cache throws
     * IOException.
     */
    @Test
    public void mapLoadStopsWhenCancelledAndRefusesAnUnreadableFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setState("a", CacheState.READY);
        map.save(app(), "map.cache", new CancelSignalImpl());
        CancelSignal cancelled = new CancelSignalImpl();
        cancelled.cancel();
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.load(app(), "map.cache", cancelled);
        // The saved entry a was not added, because the signal was cancelled before the load began.
        assertFalse(loaded.hasItem("a"));

        Files.write(app().getFileStreamPath("bad.cache").toPath(), "not a cache".getBytes("UTF-8"));
        // Text that isn't a cache makes load throw IOException rather than yield an empty map.
        org.junit.Assert.assertThrows(java.io.IOException.class, () -> loaded.load(app(), "bad.cache", new CancelSignalImpl()));
    }
}
