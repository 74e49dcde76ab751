package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import android.app.Service;

/**
 * The playback engine that player services build on.
 */
public abstract class AudioService extends Service {

	// Set from the playlist managers' worker threads, read on the main thread.
	private static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist playlist) {
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		AudioService.playlist = playlist;
	}
}
