/*
 * Drives one MediaPlayer through Stopped, Preparing, Playing and Paused for a subclass that maps
 * intents to play, pause, stop, skip and rewind. prepare resets the player, sets the source and
 * prepares it asynchronously. The prepared listener passes the title to onStreamInfo and then
 * calls onPrepared, which the subclass implements. startPlayer takes the audio focus when it isn't
 * held, and pause and stop give it back. updateNotification keeps the service in the foreground,
 * with buttons that send the subclass's actions back to it. skip and rewind move through a
 * playlist shared by all instances, finding the current track by its path.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.List;

/**
 * The playback engine that player services build on: one MediaPlayer, the audio focus, the
 * ongoing notification, and the playlist that the playlist managers told it of. A play intent
 * carries its source as the intent's data and its title in the TITLE extra. A subclass gives its
 * stream and player type, its action strings, its focus handling and the hooks called at each
 * step.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {

	enum State {
		Stopped, Preparing, Playing, Paused
	}

	enum FocusState {
		NO_FOCUS, FOCUSED
	}

	// Set from the playlist managers' worker threads, read on the main thread.
	private static volatile Playlist playlist;

	State state = State.Stopped;
	/**
	 * Whether this service believes it holds the focus, so that startPlayer asks only once and
	 * releaseFocus gives back only a focus that was granted.
	 */
	FocusState focusState = FocusState.NO_FOCUS;
	FocusHelper focusHelper;
	PlayerControls controls;
	private MediaPlayer player;
	private String source;
	private String title;

	static void onPlaylistLoaded(Playlist playlist) {
		// Both hooks just replace the shared playlist, so the latest call wins for every
		// AudioService.
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		AudioService.playlist = playlist;
	}

	/**
	 * An AudioManager stream type, from which the player's audio attributes are made.
	 */
	abstract int getStreamType();

	/**
	 * The kind of player; it is the id of the player's notification, so each kind keeps its own.
	 */
	abstract int getPlayerType();

	/**
	 * Used only on Android 8.0 and later; older versions request the focus with the stream type
	 * and FocusHelper as the listener.
	 */
	abstract AudioFocusRequest getAudioFocusRequest();

	/**
	 * Called when another app takes the audio focus.
	 */
	abstract void pauseForFocus();

	/**
	 * Called when the audio focus comes back.
	 */
	abstract void onFocusGained();

	protected abstract void onSourceChanged(String source);

	protected abstract void onStreamInfo(String name, long bps);

	protected abstract void onPlaybackStart();

	protected abstract void onPlaybackPause();

	protected abstract void onPlaybackStop();

	protected abstract void onPlaybackComplete();

	public abstract String getPlayAction();

	public abstract String getPauseAction();

	public abstract String getStopAction();

	public abstract String getSkipAction();

	public abstract String getRewindAction();

	@Override
	public void onCreate() {
		super.onCreate();
		focusHelper = new FocusHelper();
		player = new MediaPlayer();
		controls = new PlayerControls(player);
		player.setOnPreparedListener(mediaPlayer -> {
			// MediaPlayer reports no bit rate, so 0 stands for unknown.
			onStreamInfo(getCurrentTitle(), 0);
			onPrepared(mediaPlayer);
		});
		player.setOnCompletionListener(mediaPlayer -> {
			onPlaybackComplete();
			// Completion reports first and then stops; the finished source stays, so a later play
			// starts it over.
			stop();
		});
		player.setOnErrorListener((mediaPlayer, what, extra) -> {
			// Returning true marks the error as handled, so MediaPlayer doesn't also call the
			// completion listener.
			stop();
			return true;
		});
		// Notification channels exist only from Android 8.0 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_player",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		// stop comes before release, since stop resets the player and release leaves it unusable.
		stop();
		player.release();
		super.onDestroy();
	}

	void setState(State state) {
		this.state = state;
	}

	String getCurrentTitle() {
		return title != null ? title : source;
	}

	AudioAttributes getAudioAttributes() {
		// Only the legacy stream type is set, so the subclass's getStreamType decides how the
		// system treats the audio.
		return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
	}

	/**
	 * Plays the intent's source. Without one, or with the source already loaded, the current
	 * source goes on: a paused player starts again and a stopped one starts over.
	 */
	void play(Intent intent) {
		String requested = intent.getDataString();
		// A different source is prepared from its start, and the same source falls through to
		// resume or restart. A play for the same source while Preparing matches no branch and does
		// nothing.
		if (requested != null && !requested.equals(source)) {
			prepare(requested, intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.TITLE"));
		} else if (state == State.Paused) {
			// The player is still prepared, so it starts as a freshly prepared one does.
			onPrepared(player);
		} else if (state == State.Stopped && source != null) {
			prepare(source, title);
		}
	}

	/**
	 * Plays the URL the intent carries from its start, whatever is playing.
	 */
	void handleUrl(Intent intent) {
		if (intent.getData() != null)
			prepare(intent.getDataString(), intent.getStringExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.TITLE"));
	}

	private void prepare(String source, String title) {
		// source and title are set before anything can fail, so a failed prepare still leaves them
		// for a later play to retry.
		this.source = source;
		this.title = title;
		try {
			// reset returns the player to its idle state, the only state in which setDataSource is
			// allowed, whatever the player was doing.
			player.reset();
			player.setAudioAttributes(getAudioAttributes());
			player.setDataSource(this, Uri.parse(source));
			// Set before prepareAsync, so that stop, called from the error listener, sees a player
			// that isn't stopped and resets it.
			setState(State.Preparing);
			onSourceChanged(source);
			// onPrepared starts the player once it is ready.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A bad URI or data source ends in stop; the state goes to Stopped only if it wasn't
			// Stopped already.
			stop();
		}
	}

	void startPlayer() {
		if (focusState != FocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? focusHelper.requestFocus(getAudioFocusRequest()) : focusHelper.requestFocus(getStreamType())))
			focusState = FocusState.FOCUSED;
		player.start();
		onPlaybackStart();
	}

	private void releaseFocus() {
		// The focus goes back by the same route it was taken; if the system refuses, focusState
		// stays FOCUSED.
		if (focusState == FocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? focusHelper.abandonFocus(getAudioFocusRequest()) : focusHelper.abandonFocus()))
			focusState = FocusState.NO_FOCUS;
	}

	/**
	 * Pauses a playing player; with abandonFocus the audio focus goes back to other apps.
	 */
	void pause(boolean abandonFocus) {
		if (state == State.Playing) {
			player.pause();
			// The state changes before updateNotification, so the middle button shows play and
			// sends the play action.
			setState(State.Paused);
			updateNotification(getCurrentTitle());
			onPlaybackPause();
		}
		if (abandonFocus)
			releaseFocus();
	}

	void pauseIfPlaying() {
		if (state == State.Playing)
			pause(true);
	}

	void playIfPaused(Intent intent) {
		if (state == State.Paused)
			play(intent);
	}

	/**
	 * Stops playing, gives up the focus and removes the notification; the source stays, so a
	 * later play starts it over.
	 */
	void stop() {
		if (state != State.Stopped) {
			// reset drops the prepared source from the player, so a stopped player can't resume;
			// play has to prepare it again.
			player.reset();
			setState(State.Stopped);
			onPlaybackStop();
		}
		releaseFocus();
		// true also removes the notification; this runs even when the player was already stopped.
		stopForeground(true);
	}

	/**
	 * Plays the playlist's track after the current one, or its first when the current source is
	 * not in it.
	 */
	void skip() {
		// Outside the playlist trackIndex is -1, so this plays track 0. At the last track, index +
		// 1 equals the size and playTrack does nothing.
		playTrack(trackIndex() + 1);
	}

	/**
	 * Plays the playlist's track before the current one; at its first track, or outside it, the
	 * current source starts again from its beginning.
	 */
	void rewind() {
		int index = trackIndex();
		// For example, at track 3 this plays track 2. At track 0 or outside the list, a playing or
		// paused source seeks to 0 and a stopped one stays as it is.
		if (index > 0)
			playTrack(index - 1);
		else if (state == State.Playing || state == State.Paused)
			controls.seekTo(0);
	}

	private int trackIndex() {
		// Read once into a local, since a worker thread may replace the static playlist during the
		// scan.
		Playlist current = playlist;
		if (current != null) {
			List<AudioItem> tracks = current.tracks;
			// The first track whose path equals the current source wins; tracks with null paths
			// are passed over.
			for (int i = 0; i < tracks.size(); i++)
				if (tracks.get(i).path != null && tracks.get(i).path.equals(source))
					return i;
		}
		return -1;
	}

	private void playTrack(int index) {
		Playlist current = playlist;
		if (current != null && index >= 0 && index < current.tracks.size())
			prepare(current.tracks.get(index).path, current.tracks.get(index).title);
	}

	/**
	 * Shows the ongoing notification with the text, and keeps the service in the foreground while
	 * it shows. Its buttons send this service the subclass's actions.
	 */
	void updateNotification(String text) {
		boolean playing = state == State.Playing;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_player")
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(text)
				.setOngoing(true)
				.setShowWhen(false)
				.addAction(android.R.drawable.ic_media_rew, getString(R.string.audio_action_rewind), action(getRewindAction()))
				.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
						getString(playing ? R.string.audio_action_pause : R.string.audio_action_play),
						action(playing ? getPauseAction() : getPlayAction()))
				.addAction(android.R.drawable.ic_media_ff, getString(R.string.audio_action_skip), action(getSkipAction()))
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_action_stop), action(getStopAction()));
		// The player type is the notification id, so repeated calls replace this player's
		// notification instead of adding another.
		startForeground(getPlayerType(), builder.build());
	}

	private PendingIntent action(String action) {
		// Each action uses the hash of its string as the request code, the intent targets the
		// concrete subclass through getClass, and FLAG_IMMUTABLE keeps the intent as it was built.
		return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, getClass()), PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Asks for and gives back the audio focus, and tells the service when it changes.
	 */
	final class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
		/**
		 * Made when onCreate builds FocusHelper, once the service can hand out system services.
		 */
		private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		boolean requestFocus(AudioFocusRequest request) {
			// Only AUDIOFOCUS_REQUEST_GRANTED counts; any other answer gives false, and focusState
			// then stays NO_FOCUS.
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean requestFocus(int streamType) {
			return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus(AudioFocusRequest request) {
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus() {
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			// Gains are positive and losses negative.
			if (focusChange > 0)
				onFocusGained();
			else
				pauseForFocus();
		}
	}
}
