/*
 * Holds a playlist as plain public fields, with two helpers that produce one. PlaylistStorage
 * reads and writes it as JSON in the app's private storage. PlaylistExpander builds it from
 * parallel arrays. The ten metadata fields travel as a String array in METADATA order, so JSON
 * keys and fields stay paired by index. Both helpers keep a volatile state that another thread can
 * set to cancel.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title and metadata, and its tracks in order.
 */
public class Playlist {
	public String id;
	public String title;
	public String artist;
	public String genre;
	public String album;
	public String artwork;
	public String baseUrl;
	public String imageUrl;
	public String description;
	public String author;
	public final List<AudioItem> tracks = new ArrayList<>();

	/**
	 * Index i names the field at index i of metadata() and setMetadata, so a new field must go at
	 * the same position in all three.
	 */
	private static final String[] METADATA = {"id", "title", "artist", "genre", "album", "artwork", "baseUrl", "imageUrl", "description", "author"};

	private String[] metadata() {
		return new String[]{id, title, artist, genre, album, artwork, baseUrl, imageUrl, description, author};
	}

	/**
	 * Expects at least ten values in METADATA order; a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void setMetadata(String[] values) {
		id = values[0];
		title = values[1];
		artist = values[2];
		genre = values[3];
		album = values[4];
		artwork = values[5];
		baseUrl = values[6];
		imageUrl = values[7];
		description = values[8];
		author = values[9];
	}

	/**
	 * Loads and saves a playlist file in the app's private files. A manager sets mode to
	 * CANCELLED from the main thread; a running load or save checks it between steps.
	 */
	public static class PlaylistStorage {
		public enum StorageMode {
			PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		/**
		 * Starts PENDING. load and save move it to LOADING or SAVING, then to DONE or FAILED.
		 */
		public volatile StorageMode mode = StorageMode.PENDING;
		// When the file was saved, in milliseconds since the epoch.
		public long timestamp;
		/**
		 * Null until given to the constructor or filled by a finished load. A load cancelled
		 * between tracks leaves the previous value.
		 */
		private Playlist playlist;

		public PlaylistStorage() {
		}

		public PlaylistStorage(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return mode == StorageMode.PENDING;
		}

		public boolean isRunning() {
			return isLoading() || isSaving();
		}

		public boolean isLoading() {
			return mode == StorageMode.LOADING;
		}

		public boolean isSaving() {
			return mode == StorageMode.SAVING;
		}

		public boolean isCancelled() {
			return mode == StorageMode.CANCELLED;
		}

		public boolean hasError() {
			return mode == StorageMode.FAILED;
		}

		/**
		 * The playlist that was loaded, or the one given to save.
		 */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Throws FileNotFoundException for a missing file and IOException for one that can't be
		 * read; a cancel stops the load between tracks.
		 */
		public void load(Context context, String name) throws IOException {
			// A cancel made before the call returns quietly with no exception, so callers must
			// check isCancelled rather than wait for a throw.
			if (isCancelled())
				return;
			mode = StorageMode.LOADING;
			try (InputStream in = context.openFileInput(name)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0)
					bytes.write(buffer, 0, count);
				// The whole file is read before parsing. Text that isn't JSON throws
				// JSONException, which the catch below wraps as an IOException.
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				Playlist loaded = new Playlist();
				String[] values = new String[METADATA.length];
				for (int i = 0; i < values.length; i++)
					values[i] = json.optString(METADATA[i], null);
				loaded.setMetadata(values);
				// timestamp and tracks are required; getLong and getJSONArray throw JSONException
				// when either is missing.
				timestamp = json.getLong("timestamp");
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					// Checked before each track. A cancel here returns with mode CANCELLED and
					// playlist unchanged, because loaded is published only after the loop.
					if (isCancelled())
						return;
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem();
					item.title = track.optString("title", null);
					item.path = track.optString("path", null);
					item.description = track.optString("description", null);
					item.type = track.optString("type", null);
					loaded.tracks.add(item);
				}
				// Published even when a cancel lands after the loop; mode then stays CANCELLED
				// rather than DONE.
				playlist = loaded;
				if (!isCancelled())
					mode = StorageMode.DONE;
			} catch (IOException e) {
				mode = StorageMode.FAILED;
				throw e;
			} catch (JSONException e) {
				mode = StorageMode.FAILED;
				throw new IOException("Unreadable playlist " + name, e);
			}
		}

		/**
		 * Writes the playlist with the time of saving; a cancel before the writing leaves the
		 * file as it was and throws an IOException, so the caller does not report it saved.
		 */
		public void save(Context context, String name) throws IOException {
			if (isCancelled())
				throw new IOException("Saving " + name + " was cancelled");
			mode = StorageMode.SAVING;
			try {
				JSONObject json = new JSONObject();
				String[] values = playlist.metadata();
				for (int i = 0; i < values.length; i++)
					json.put(METADATA[i], values[i]);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					tracks.put(new JSONObject()
							.put("title", item.title)
							.put("path", item.path)
							.put("description", item.description)
							.put("type", item.type));
				}
				// The save time in milliseconds; load reads this same value back into timestamp.
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp).put("tracks", tracks);
				// The last cancel check. Once openFileOutput opens the file it is truncated and
				// rewritten, and a later cancel no longer stops the write.
				if (isCancelled())
					throw new IOException("Saving " + name + " was cancelled");
				try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				mode = StorageMode.DONE;
			} catch (IOException e) {
				mode = StorageMode.FAILED;
				throw e;
			} catch (JSONException e) {
				mode = StorageMode.FAILED;
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist with the given id, title and metadata, one track per entry of the four
	 * arrays. cancel() stops it between tracks.
	 */
	public static class PlaylistExpander {
		private enum State {
			PENDING, RUNNING, DONE, CANCELLED
		}

		private volatile State state = State.PENDING;
		/**
		 * Built up in place: expand appends to it and build returns this same object, so repeated
		 * calls keep adding tracks.
		 */
		private final Playlist playlist = new Playlist();
		public String artist;
		public String genre;
		public String album;
		public String artwork;
		public String baseUrl;
		public String imageUrl;
		public String description;
		public String author;

		public PlaylistExpander(String id, String title) {
			playlist.id = id;
			playlist.title = title;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * All four arrays are read at the same index, so each must be at least as long as files.
		 * For example, three files with a cancel after the second track leave two tracks and state
		 * CANCELLED.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Only PENDING moves to RUNNING. A call after DONE still appends its tracks but leaves
			// DONE, and after a cancel the loop adds nothing.
			if (state == State.PENDING)
				state = State.RUNNING;
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem item = new AudioItem();
				item.path = files[i];
				item.title = titles[i];
				item.description = descriptions[i];
				item.type = trackTypes[i];
				playlist.tracks.add(item);
			}
			if (state == State.RUNNING)
				state = State.DONE;
			return this;
		}

		/**
		 * The expanded playlist, with the metadata set on this expander.
		 */
		public Playlist build() {
			// id and title are written back unchanged, so only the eight public fields affect the
			// result. A build before expand gives a playlist with no tracks.
			playlist.setMetadata(new String[]{playlist.id, playlist.title, artist, genre, album, artwork, baseUrl, imageUrl, description, author});
			return playlist;
		}
	}
}
