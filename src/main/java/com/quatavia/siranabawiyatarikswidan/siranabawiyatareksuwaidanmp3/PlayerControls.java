/*
 * Wraps one MediaPlayer and allows seeking only when the current source reports a positive
 * duration.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import android.media.MediaPlayer;

/**
 * What can be done to the playing source, over the service's MediaPlayer.
 */
class PlayerControls {

	enum Action {
		SEEK_TO
	}

	private final MediaPlayer player;

	PlayerControls(MediaPlayer player) {
		this.player = player;
	}

	/**
	 * A source can seek when it has a length; a live stream has none.
	 */
	boolean supports(Action action) {
		// SEEK_TO is the only action; getDuration gives -1 when no length is known.
		return action == Action.SEEK_TO && player.getDuration() > 0;
	}

	void seekTo(int position) {
		player.seekTo(position);
	}
}
