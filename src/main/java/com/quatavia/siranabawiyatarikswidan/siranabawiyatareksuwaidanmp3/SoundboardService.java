/*
 * Plays soundboard audio on top of AudioService. onStartCommand routes each action string (play,
 * pause, skip, stop, rewind, URL and the conditional pause and play) to an inherited method. The
 * action getters return the same strings that onStartCommand compares against, so the two must
 * change together. A receiver registered in onCreate and removed in onDestroy turns the
 * becoming-noisy broadcast into a pause intent for this service. Audio focus uses a cached
 * AudioFocusRequest on API 26 and above and a STREAM_MUSIC request below that, and focusState
 * records whether focus is held.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	protected AudioFocusRequest focusRequest = null;

	/**
	 * On the becoming-noisy broadcast (for example, headphones unplugged) this builds a PAUSE
	 * intent with IGNORE_PAUSE_IF_STOPPED set and calls onStartCommand directly, so this same
	 * service instance handles it without a trip through the system.
	 */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				Intent i = new Intent("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.soundboard.action.PAUSE",
						null, context, AudioService.class);
				i.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(i, 0, 0);
			}
		}
	};

	@Override
	final void play(Intent playIntent) {
		// If a clip is already playing and the controls can seek, playback is moved back to
		// position 0 before the base play receives the new intent.
		if (state == State.Playing && controls != null) {
			if (controls.supports(PlayerControls.Action.SEEK_TO)) {
				controls.seekTo(0);
			}
		}
		super.play(playIntent);
	}

	@Override
	final int getStreamType() {
		return 1;
	}

	@Override
	final int getPlayerType() {
		return 2;
	}

	/***************************************************************************
	 * AudioService Methods
	 **************************************************************************/

	@Override
	protected final void onSourceChanged(String source) {
		// nothing
	}

	@Override
	protected final void onStreamInfo(String name, long bps) {
		// nothing
	}

	@Override
	public final String getPlayAction() {
		return "com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.soundboard.action.REWIND";
	}

	@Override
	protected final void onPlaybackStart() {
		// nothing
	}

	@Override
	protected final void onPlaybackPause() {
		// nothing
	}

	@Override
	protected final void onPlaybackStop() {
		// nothing
	}

	@Override
	protected final void onPlaybackComplete() {
		// nothing
	}

	@Override
	final AudioFocusRequest getAudioFocusRequest() {
		// Built once and cached, so requestFocus and abandonFocus receive the same request object.
		// It asks for transient focus that lets others duck, accepts delayed gain, and asks for
		// focus-change callbacks instead of automatic ducking.
		if (focusRequest == null) {
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusHelper)
					.build();
		}
		return focusRequest;
	}

	@Override
	final void pauseForFocus() {
		// Requests focus only when it is not already FOCUSED and a helper exists. The state
		// becomes FOCUSED only if the request succeeds, so a failed request can be retried on a
		// later call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusState != FocusState.FOCUSED &&
					focusHelper != null &&
					focusHelper.requestFocus(getAudioFocusRequest())) {
				focusState = FocusState.FOCUSED;
			}
		} else { // SDK < 26
			if (focusState != FocusState.FOCUSED &&
					focusHelper != null &&
					focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
				focusState = FocusState.FOCUSED;
			}
		}
	}

	@Override
	final void onFocusGained() {
		// Releases focus only if it is held. The state resets to NO_FOCUS only when the abandon
		// succeeds; otherwise it stays FOCUSED.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusState == FocusState.FOCUSED &&
					focusHelper != null &&
					focusHelper.abandonFocus(getAudioFocusRequest())) {
				focusState = FocusState.NO_FOCUS;
			}
		} else { // SDK < 26
			if (focusState == FocusState.FOCUSED &&
					focusHelper != null &&
					focusHelper.abandonFocus()) {
				focusState = FocusState.NO_FOCUS;
			}
		}
	}

	/***************************************************************************
	 * System Methods
	 **************************************************************************/

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this service.
		return new AudioCacheBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Registered on the application context. A failure is swallowed, so the service still
		// starts, just without the noisy pause.
		try {
			IntentFilter noisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			getApplicationContext().registerReceiver(noisyReceiver, noisyIntentFilter);
		} catch (Exception ex) {
			// noisy receiver registration failed...
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// Must use the same application context as the registration. Android throws if the
			// receiver was never registered, so that case is swallowed here.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch (Exception ex) {
			// noisy receiver unregistration failed...
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// The state becomes Playing and the notification shows the title with the localized
		// playing label before the player starts.
		setState(State.Playing);
		updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is ignored, and so is an action that matches none of the strings below.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.soundboard.action.PLAY".equals(action)) {
				play(intent);

			} else if ("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.soundboard.action.PAUSE".equals(action)) {
				pause(true);

			} else if ("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.soundboard.action.SKIP".equals(action)) {
				skip();

			} else if ("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.soundboard.action.STOP".equals(action)) {
				stop();

			} else if ("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.soundboard.action.REWIND".equals(action)) {
				rewind();

			} else if ("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.soundboard.action.URL".equals(action)) {
				handleUrl(intent);

			} else if ("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();

			} else if ("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}

		// START_NOT_STICKY: if the system kills the service, it is not recreated unless new start
		// intents are pending.
		return START_NOT_STICKY;
	}
}
