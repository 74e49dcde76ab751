/*
 * Drives the audio player activity end to end under Robolectric. Each test launches the app's
 * launcher activity and runs the playlist manager starts it makes through Host. It then checks the
 * track list, the play intent sent to SoundboardService, the details dialog or toast of a long
 * press, or what MediaResolver answers for a URL. setUp clears shared static state and serves
 * three playlist bodies from a local HTTP server, which tearDown stops. The number passed to
 * launch must match the manager starts the launch makes, since each run consumes one queued start
 * and fails when none is there.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import static com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    /**
     * Started anew in every setUp on a free loopback port, so tests build their URLs with Host.url
     * rather than a fixed port.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // The current playlist is static and outlives a test, so each test starts with none.
        Audioplayer_1606406437_5a6b666fca_PlaylistManager.setCurrentPlaylist(null);
        Map<String, String[]> files = new HashMap<>();
        // One entry is relative and one absolute; the m3u test expects the relative first.mp3 to
        // be resolved against the server, giving Host.url(server, "/first.mp3").
        files.put("/lectures.m3u", new String[]{"audio/x-mpegurl", "#EXTM3U\n#EXTINF:10,First\nfirst.mp3\nhttp://127.0.0.1/second.mp3\n"});
        // Its single relative entry is expected back from the resolver as the server's /a.mp3.
        files.put("/lectures.pls", new String[]{"audio/x-scpls", "[playlist]\nFile1=a.mp3\nTitle1=A\nNumberOfEntries=1\n"});
        // Holds only the header line, so there is no track; the resolver answers with error code
        // -3.
        files.put("/empty.m3u", new String[]{"audio/x-mpegurl", "#EXTM3U\n"});
        server = Host.serve(files);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Launches the app's launcher and runs the playlist manager for each request it makes. */
    private static Audioplayer_1606406437_5a6b666fca launch(int managerRuns) throws Exception {
        // The activity class is looked up from the launch intent, so the test follows the
        // manifest's launcher declaration; the cast then fails if that is not the player.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends android.app.Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(android.app.Activity.class);
        Audioplayer_1606406437_5a6b666fca activity = (Audioplayer_1606406437_5a6b666fca)
                Robolectric.buildActivity(type, launcher).setup().get();
        // A first launch with no saved file makes two starts (expand, then load); a launch that
        // finds a saved playlist makes one.
        for (int i = 0; i < managerRuns; i++)
            Host.runStarted(Audioplayer_1606406437_5a6b666fca_PlaylistManager.class);
        return activity;
    }

    private static ListView list(Audioplayer_1606406437_5a6b666fca activity) {
        ListView list = activity.getListView();
        // Creates the row views so that item clicks can be performed on the list.
        shadowOf(list).populateItems();
        return list;
    }

    private static String title(ListView list, int position) {
        return (String) list.getAdapter().getItem(position);
    }

    @Test
    public void launchListsThePlaylistExpandedThenLoaded() throws Exception {
        // Two runs: the playlist is built from the resource arrays, saved to the file checked
        // below, and listed as two lectures.
        ListView list = list(launch(2));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Lecture 1", title(list, 0));
        assertTrue(app().getFileStreamPath("Audioplayer_1606406437_5a6b666fca.playlist").exists());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1606406437_5a6b666fca_PlaylistManager.readStatus(app()));

        // With the static playlist cleared, the next launch reads the saved file, so only one
        // manager run happens and the status is FRESH instead of SAVED.
        Audioplayer_1606406437_5a6b666fca_PlaylistManager.setCurrentPlaylist(null);
        list = list(launch(1));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1606406437_5a6b666fca_PlaylistManager.readStatus(app()));
        assertEquals("Lecture 2", title(list, 1));
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        ListView list = list(launch(2));
        shadowOf(list).performItemClick(1);
        // Peeking leaves the intent queued, so the next line still receives it.
        Host.waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        Intent play = shadowOf(app()).getNextStartedService();
        assertEquals("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.soundboard.action.PLAY", play.getAction());
        assertEquals(SoundboardService.class.getName(), play.getComponent().getClassName());
        // The data is the second path of the files array and the title extra its matching title,
        // so the row position maps straight to the array index.
        assertEquals(app().getResources().getStringArray(R.array.audioplayer_1606406437_5a6b666fca_files)[1], play.getDataString());
        assertEquals("Lecture 2", play.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.TITLE"));
    }

    private static String details(Audioplayer_1606406437_5a6b666fca activity, int position) throws Exception {
        ListView list = list(activity);
        // The listener is called directly, with no row view and the position doubling as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        // The activity sets infoReady once the details are gathered; waitFor delivers its
        // main-thread posts meanwhile.
        Host.waitFor(() -> activity.infoReady);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title line and the message are joined so each case compares as one string.
        return shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage();
    }

    @Test
    public void longPressShowsTheTrackDetails() throws Exception {
        String[] files = app().getResources().getStringArray(R.array.audioplayer_1606406437_5a6b666fca_files);
        // Tags are registered for the data source of the same URI the activity reads, so only the
        // first track has them and the second shows empty fields.
        DataSource first = DataSource.toDataSource(app(), Uri.parse(files[0]));
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The lecturer");
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The lectures");
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_GENRE, "Speech");
        Audioplayer_1606406437_5a6b666fca activity = launch(2);
        assertEquals("Lecture 1\nArtist: The lecturer\nAlbum: The lectures\nGenre: Speech\nComment: \nPath: " + files[0],
                details(activity, 0));
        assertEquals("Lecture 2\nArtist: \nAlbum: \nGenre: \nComment: \nPath: " + files[1], details(activity, 1));
    }

    @Test
    public void unreadableTagsShowTheToast() throws Exception {
        String[] files = app().getResources().getStringArray(R.array.audioplayer_1606406437_5a6b666fca_files);
        // Reading the first track's tags throws, which the activity reports with a toast and
        // without setting infoReady.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app(), Uri.parse(files[0])), new IllegalArgumentException());
        Audioplayer_1606406437_5a6b666fca activity = launch(2);
        ListView list = list(activity);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.infoReady);
    }

    /** Saves a playlist of one track at the path, as the app would have, and launches with it. */
    private Audioplayer_1606406437_5a6b666fca launchWithTrack(String path) throws Exception {
        // The file name is the one the manager loads at launch, so a single manager run loads this
        // one-track playlist.
        Playlist playlist = new Playlist();
        AudioItem item = new AudioItem();
        item.title = "Remote lectures";
        item.path = path;
        playlist.tracks.add(item);
        new Playlist.PlaylistStorage(playlist).save(app(), "Audioplayer_1606406437_5a6b666fca.playlist");
        return launch(1);
    }

    @Test
    public void anM3uPlaysItsFirstEntryAndA404IsKept() throws Exception {
        String m3u = Host.url(server, "/lectures.m3u");
        // The track's path is an m3u URL, so a tap has it resolved and plays its first entry
        // instead of the m3u itself.
        Audioplayer_1606406437_5a6b666fca activity = launchWithTrack(m3u);
        shadowOf(list(activity)).performItemClick(0);
        Host.waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        assertEquals(Host.url(server, "/first.mp3"), shadowOf(app()).getNextStartedService().getDataString());

        // The server has no /missing.m3u and answers 404.
        activity = launchWithTrack(Host.url(server, "/missing.m3u"));
        shadowOf(list(activity)).performItemClick(0);
        // Copied into an unchanging local so the lambda can read it.
        Audioplayer_1606406437_5a6b666fca missing = activity;
        Host.waitFor(() -> missing.lastErrorMessage != null);
        assertTrue(missing.lastErrorMessage.contains("404"));
        assertNull(shadowOf(app()).peekNextStartedService());
    }

    @Test
    public void resolverReadsPlsAndReportsNothingToPlay() throws Exception {
        List<String> answers = new ArrayList<>();
        // Collects one answer per resolve: the track URLs joined by spaces on success, the code on
        // error. Each resolve waits for its answer, so the list order matches the calls.
        MediaResolver.Callback callback = new MediaResolver.Callback() {
            @Override
            public void onResult(MediaResult result) {
                answers.add(String.join(" ", result.tracks));
            }

            @Override
            public void onError(String message, int code) {
                answers.add(String.valueOf(code));
            }
        };
        MediaResolver resolver = new MediaResolver(app());
        resolver.resolve(Host.url(server, "/lectures.pls"), callback);
        Host.waitFor(() -> answers.size() == 1);
        resolver.resolve(Host.url(server, "/empty.m3u"), callback);
        Host.waitFor(() -> answers.size() == 2);
        // A plain mp3 URL comes back as its own single track.
        resolver.resolve("http://127.0.0.1/lecture.mp3", callback);
        Host.waitFor(() -> answers.size() == 3);
        assertEquals(Host.url(server, "/a.mp3"), answers.get(0));
        assertEquals("-3", answers.get(1));
        assertEquals("http://127.0.0.1/lecture.mp3", answers.get(2));
    }
}
