/*
 * Robolectric tests that drive SoundboardService only through start intents and then check its
 * playback state, the shadowed MediaPlayer, the foreground notification and the audio focus it
 * holds. setUp gives every source ten seconds of media that prepares at once, clears the static
 * playlist, and creates the service. It also pulls the private player out by reflection so the
 * tests can read the shadow. The start helper sends each command and idles the host, so queued
 * callbacks finish before any assertion runs.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import static com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    /**
     * The prefix is shared by the action names and the title extra key, so start("PLAY", …) sends
     * the action ending in "soundboard.action.PLAY".
     */
    private static final String P = "com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.";
    /**
     * Loopback sources never reach a network here, because setUp's media info provider answers for
     * any source.
     */
    private static final String ONE = "http://127.0.0.1/one.mp3";
    private static final String TWO = "http://127.0.0.1/two.mp3";

    /**
     * Kept across a test so later commands and the bind in the last test reach the same service
     * instance.
     */
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;
    private MediaPlayer mediaPlayer;
    private ShadowMediaPlayer player;
    private ShadowAudioManager audio;

    @Before
    public void setUp() {
        // The host has media for every source: ten seconds, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The playlist is static state on AudioService, so it is cleared before every test; only
        // skipAndRewindNavigateThePlaylist loads one of its own.
        AudioService.onPlaylistLoaded(null);
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
        // The field named "player" is read by reflection; its shadow exposes the data source and
        // whether playback is really running.
        mediaPlayer = ReflectionHelpers.getField(service, "player");
        player = shadowOf(mediaPlayer);
        // The shadow records focus requests and abandons, which the play and stop tests assert on.
        audio = shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE));
    }

    /**
     * A null source leaves the intent without data or title. Otherwise the title is the text after
     * the last slash, for example "one.mp3". Host.idle() runs queued main-looper work so prepare
     * and start have completed before the caller asserts.
     */
    private void start(String action, String source) {
        Intent intent = new Intent(P + "soundboard.action." + action, source == null ? null : Uri.parse(source), app(), SoundboardService.class);
        intent.putExtra(P + "extra.TITLE", source == null ? null : source.substring(source.lastIndexOf('/') + 1));
        controller.withIntent(intent).startCommand(0, 1);
        Host.idle();
    }

    /**
     * The expected value is built the same way the shadow keys its data source, so equality means
     * the same URI was set.
     */
    private void assertSource(String source) {
        assertEquals(DataSource.toDataSource(service, Uri.parse(source)), player.getDataSource());
    }

    /**
     * Throws if no foreground notification was ever posted; the unknown-intent test checks for
     * null directly instead.
     */
    private String notificationTitle() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void playPlaysTheSourceWithItsNotificationAndFocus() {
        start("PLAY", ONE);
        assertEquals(AudioService.State.Playing, service.state);
        assertTrue(player.isReallyPlaying());
        assertSource(ONE);
        // While playing, the title carries a " (Playing)" suffix, and the pause test shows it
        // dropped once paused.
        assertEquals("one.mp3 (Playing)", notificationTitle());
        assertTrue((shadowOf(service).getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(audio.getLastAudioFocusRequest());
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);
    }

    @Test
    public void playAgainWhilePlayingStartsOver() {
        start("PLAY", ONE);
        // Advancing the clock two seconds moves the position past 2000 ms, so the later 0 proves
        // playback restarted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(mediaPlayer.getCurrentPosition() >= 2000);
        start("PLAY", ONE);
        assertEquals(0, mediaPlayer.getCurrentPosition());
        assertTrue(player.isReallyPlaying());
    }

    @Test
    public void pauseResumeAndStop() {
        start("PLAY", ONE);
        start("PAUSE", null);
        assertEquals(AudioService.State.Paused, service.state);
        assertFalse(player.isReallyPlaying());
        assertEquals("one.mp3", notificationTitle());
        start("PLAY_IF_PAUSED", null);
        assertTrue(player.isReallyPlaying());
        // PLAY_IF_PAUSED while already playing ignores its new source, and the title stays on
        // one.mp3.
        start("PLAY_IF_PAUSED", TWO);
        assertEquals("one.mp3 (Playing)", notificationTitle());
        start("PAUSE_IF_PLAYING", null);
        assertEquals(AudioService.State.Paused, service.state);
        // Resuming first means STOP is exercised from the Playing state.
        start("PLAY", null);
        start("STOP", null);
        assertEquals(AudioService.State.Stopped, service.state);
        assertFalse(player.isReallyPlaying());
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void headphonesUnpluggedPauses() {
        start("PLAY", ONE);
        app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.idle();
        assertEquals(AudioService.State.Paused, service.state);
        assertFalse(player.isReallyPlaying());
    }

    @Test
    public void skipAndRewindNavigateThePlaylist() {
        Playlist playlist = new Playlist();
        for (String path : new String[]{ONE, TWO}) {
            AudioItem item = new AudioItem();
            item.path = path;
            // The titles differ from the file names, so the notification title shows it came from
            // the playlist item rather than the intent extra.
            item.title = "Track " + path.substring(path.lastIndexOf('/') + 1);
            playlist.tracks.add(item);
        }
        AudioService.onPlaylistLoaded(playlist);
        start("PLAY", ONE);
        start("SKIP", null);
        assertEquals("Track two.mp3 (Playing)", notificationTitle());
        assertSource(TWO);
        // SKIP on the last track leaves the source on TWO.
        start("SKIP", null);
        assertSource(TWO);
        start("REWIND", null);
        assertSource(ONE);
        // At the first track, REWIND starts it over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        start("REWIND", null);
        assertEquals(0, mediaPlayer.getCurrentPosition());
        assertSource(ONE);
    }

    @Test
    public void urlPlaysTheUrlAndCompletionStops() {
        start("URL", TWO);
        assertTrue(player.isReallyPlaying());
        assertEquals("two.mp3 (Playing)", notificationTitle());
        // Eleven seconds passes the 10000 ms duration, so completion fires and the service stops
        // and leaves the foreground.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(AudioService.State.Stopped, service.state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Calls the helper's listener directly, without going through the shadow audio manager, and
     * reads focusState after each change.
     */
    @Test
    public void focusChangesGoThroughTheFocusHelper() {
        start("PLAY", ONE);
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);
    }

    @Test
    public void nullOrUnknownIntentsChangeNothingAndBindingGivesTheService() {
        // A null intent must not throw or start playback.
        controller.withIntent(null).startCommand(0, 1);
        start("SHUFFLE", ONE);
        assertEquals(AudioService.State.Stopped, service.state);
        assertNull(shadowOf(service).getLastForegroundNotification());
        // onBind is called with an empty intent, and the returned binder must hand back the very
        // service instance.
        AudioCacheBinder<?> binder = (AudioCacheBinder<?>) controller.bind().get().onBind(new Intent());
        assertSame(service, binder.getService());
    }
}
