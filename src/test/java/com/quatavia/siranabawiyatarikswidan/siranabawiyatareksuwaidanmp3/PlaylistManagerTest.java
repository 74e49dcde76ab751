/*
 * Runs the same load, expand, save and cancel jobs against both playlist manager services, with
 * one test-class instance per parameter row. Each row supplies what the two managers name
 * differently: the service class, the status reader, the static current-playlist getter and
 * setter, and the private field holding the running storage. A single ServiceController per test
 * keeps one service alive across several start commands with rising start ids, so a CANCEL reaches
 * the same instance as the SAVE before it. Broadcasts are recorded under the manager's own prefix
 * and read back with Host.Broadcasts.last.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import static com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.Host.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Each job of both playlist managers, run as Android runs an IntentService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The extras prefix is the same for both managers, unlike the action and broadcast prefix,
     * which includes the manager's name.
     */
    private static final String EXTRA = "com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row matches the constructor's parameters in order; the first value names the run
        // through "{0}".
        return Arrays.asList(new Object[][]{
                {"1606406434_46c28210a4", Audioplayer_1606406434_46c28210a4_PlaylistManager.class,
                        (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1606406434_46c28210a4_PlaylistManager::getStatus,
                        (Supplier<Playlist>) Audioplayer_1606406434_46c28210a4_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Audioplayer_1606406434_46c28210a4_PlaylistManager::setCurrentPlaylist, "fileTask"},
                {"1606406437_5a6b666fca", Audioplayer_1606406437_5a6b666fca_PlaylistManager.class,
                        (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1606406437_5a6b666fca_PlaylistManager::readStatus,
                        (Supplier<Playlist>) Audioplayer_1606406437_5a6b666fca_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Audioplayer_1606406437_5a6b666fca_PlaylistManager::setCurrentPlaylist, "playlistLoader"},
        });
    }

    private final String prefix;
    private final Class<? extends IntentService> type;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final String storageField;
    /**
     * Created once per test in setUp; every start goes to this one service.
     */
    private ServiceController<? extends IntentService> controller;
    private Host.Broadcasts broadcasts;
    /**
     * Raised before every start so each start command gets a new id, as Android gives them.
     */
    private int startId;

    public PlaylistManagerTest(String name, Class<? extends IntentService> type, Function<ContextWrapper, PlaylistStatus> status,
                               Supplier<Playlist> current, Consumer<Playlist> setCurrent, String storageField) {
        this.prefix = "com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.Audioplayer_" + name + ".PlaylistManager.";
        this.type = type;
        this.status = status;
        this.current = current;
        this.setCurrent = setCurrent;
        this.storageField = storageField;
    }

    @Before
    public void setUp() {
        Host.reset();
        setCurrent.accept(null);
        // Registered after reset, so the recorder listens on the fresh broadcast manager.
        broadcasts = new Host.Broadcasts(prefix + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
        controller = Robolectric.buildService(type).create();
    }

    private Intent intent(String action) {
        // An explicit intent: the prefixed action plus the service class as its component, with no
        // data.
        return new Intent(prefix + "action." + action, null, app(), type);
    }

    /** Starts the running manager with the intent and waits until its worker is done. */
    private void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        Host.idle();
    }

    /** The storage of the manager's running load or save. */
    private Playlist.PlaylistStorage storage() {
        // Read by reflection under the field name from the parameter row.
        return ReflectionHelpers.getField(controller.get(), storageField);
    }

    private void load(String file, long maxAge) {
        // In these tests a maximum age of 0 loads a saved file as FRESH, while 1 after a 5 ms wait
        // reports STALE.
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private static Playlist reference() {
        Playlist playlist = new Playlist();
        playlist.id = "lectures";
        playlist.title = "Lectures";
        playlist.artist = "An artist";
        playlist.album = "An album";
        playlist.description = "A description";
        playlist.author = "An author";
        return playlist;
    }

    private void expand(String file) {
        // Both managers expand from the same resource arrays; SAVE_AFTER_EXPANDING adds the save
        // that sends PLAYLIST_SAVED.
        start(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_1606406437_5a6b666fca_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_1606406437_5a6b666fca_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1606406437_5a6b666fca_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_1606406437_5a6b666fca_track_types)
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void assertLikeReference(Playlist playlist) {
        assertEquals("lectures", playlist.id);
        assertEquals("Lectures", playlist.title);
        assertEquals(2, playlist.tracks.size());
        assertEquals("Lecture 2", playlist.tracks.get(1).title);
        assertEquals(app().getResources().getStringArray(R.array.audioplayer_1606406437_5a6b666fca_files)[1], playlist.tracks.get(1).path);
        // The "resource" type comes from the track types array.
        assertEquals("resource", playlist.tracks.get(1).type);
        // The artist belongs to one manager's metadata, the author to the other's.
        boolean first = type == Audioplayer_1606406434_46c28210a4_PlaylistManager.class;
        assertEquals(first ? "An artist" : "An author", first ? playlist.artist : playlist.author);
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        // A file that was never written leads to PLAYLIST_NOT_LOADED with status NOT_FOUND.
        load("missing.playlist", 0);
        Intent notLoaded = broadcasts.last("PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status.apply(app()));
    }

    @Test
    public void expandBuildsFromTheArraysAndSaves() {
        // The expand keeps the reference's id and metadata and adds the two tracks from the
        // arrays.
        setCurrent.accept(reference());
        expand("lectures.playlist");
        assertEquals("lectures", broadcasts.last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("lectures.playlist", broadcasts.last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status.apply(app()));
        assertLikeReference(current.get());
    }

    @Test
    public void loadOfASavedFileIsFreshAndTellsAudioService() throws Exception {
        setCurrent.accept(reference());
        expand("lectures.playlist");
        // Cleared so the load has to build the playlist from the file.
        setCurrent.accept(null);
        load("lectures.playlist", 0);
        assertEquals("lectures", broadcasts.last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status.apply(app()));
        Playlist loaded = current.get();
        assertLikeReference(loaded);
        assertEquals("Placeholder audio for the first lecture", loaded.tracks.get(0).description);
        // The loaded playlist is also handed to AudioService's static field as the very same
        // object.
        assertSame(loaded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

        // Waiting 5 ms makes the file older than the 1 ms maximum age passed next.
        Thread.sleep(5);
        load("lectures.playlist", 1);
        assertEquals("STALE", broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, status.apply(app()));
    }

    @Test
    public void failuresAndCancelAreReported() throws Exception {
        // An EXPAND without any resource ids fails with an ERROR broadcast of ERROR_EXPANDING.
        start(intent("EXPAND"));
        assertEquals("ERROR_EXPANDING", broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));

        setCurrent.accept(reference());
        // An empty file name cannot be saved, so the status becomes ERROR_SAVING.
        start(intent("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(PlaylistStatus.ERROR_SAVING, status.apply(app()));

        // A file holding only an opening brace cannot be loaded and gives ERROR_LOADING.
        java.nio.file.Files.write(app().getFileStreamPath("broken.playlist").toPath(), "{".getBytes("UTF-8"));
        load("broken.playlist", 0);
        assertEquals("ERROR_LOADING", broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A cancel that reaches a save while it writes the tracks leaves the older file.
        start(intent("SAVE").putExtra(EXTRA + "FILENAME", "lectures.playlist"));
        // The first save succeeded; its bytes are kept to prove the cancelled save leaves them
        // alone.
        java.nio.file.Path file = app().getFileStreamPath("lectures.playlist").toPath();
        byte[] older = java.nio.file.Files.readAllBytes(file);
        // The only track blocks in get until the storage reports a cancel, for at most 5000 waits
        // of 1 ms, so the save is mid-write when CANCEL arrives.
        ReflectionHelpers.setField(current.get(), "tracks", new java.util.AbstractList<AudioItem>() {
            @Override
            public AudioItem get(int index) {
                // The save reads its track only once the cancel has reached it.
                for (int i = 0; i < 5000 && !storage().isCancelled(); i++)
                    java.util.concurrent.locks.LockSupport.parkNanos(1000000);
                return new AudioItem();
            }

            @Override
            public int size() {
                return 1;
            }
        });
        // Cleared so last sees only the broadcasts of this save.
        broadcasts.received.clear();
        // Started without idling the worker, so the save runs on its own thread and the test waits
        // only until it is writing.
        controller.withIntent(intent("SAVE").putExtra(EXTRA + "FILENAME", "lectures.playlist")).startCommand(0, ++startId);
        Host.waitFor(() -> storage().isSaving());
        start(intent("CANCEL"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status.apply(app()));
        assertEquals("ERROR_SAVING", broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(broadcasts.last("PLAYLIST_SAVED"));
        // The file still holds the earlier save's exact bytes.
        assertArrayEquals(older, java.nio.file.Files.readAllBytes(file));

        // The same broken file now reports CANCELLED_LOADING instead of ERROR_LOADING, and the
        // current playlist stays set.
        load("broken.playlist", 0);
        assertEquals("CANCELLED_LOADING", broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply(app()));
        assertNull(broadcasts.last("PLAYLIST_LOADED"));
        assertNotNull(current.get());
    }
}
