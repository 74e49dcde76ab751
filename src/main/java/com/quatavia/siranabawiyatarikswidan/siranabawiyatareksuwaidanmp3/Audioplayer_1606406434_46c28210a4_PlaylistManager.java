/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager broadcasts. Progress is kept as a
 * PlaylistStatus, both in a field and in private SharedPreferences, so the static helpers can
 * query it from any ContextWrapper. The static current playlist is shared across service
 * instances: a successful load or expand replaces it, and expand and save read it. Cancel intents
 * are caught in onStartCommand on the main thread. That method flags the running storage or
 * expander task and sets a volatile flag that the worker checks.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1606406434_46c28210a4_PlaylistManager extends IntentService {
	private static final String PACKAGE = "com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3";
	private static final String CLASS = "PlaylistManager";

	/**
	 * The same name is used by getStatus and saveStatus, so the static queries read exactly what
	 * setStatus wrote.
	 */
	private static final String PREFS_FILENAME = PACKAGE + ".Audioplayer_1606406434_46c28210a4." + CLASS;

	/**
	 * Static so it outlives each service instance, which IntentService stops once its queue is
	 * empty; a later expand or save relies on what an earlier load left here.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the latest storage task, whether loading or saving, so the main thread can mark it
	 * CANCELLED while the worker is inside load or save.
	 */
	private volatile Playlist.PlaylistStorage fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Never reset once set, so any later load or expand handled by this same instance also reports
	 * as cancelled.
	 */
	private volatile boolean cancelled;       // default value is false

	private LocalBroadcastManager broadcaster;

	public Audioplayer_1606406434_46c28210a4_PlaylistManager() {
		super("Audioplayer_1606406434_46c28210a4_PlaylistManager");
	}

	/**
	 * Reads the last status persisted by setStatus, possibly by another instance, and falls back
	 * to UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}  // end getStatus
	
	/**
	 * For example the load action becomes PACKAGE +
	 * ".Audioplayer_1606406434_46c28210a4.PlaylistManager.action.LOAD".
	 */
	public static String getActionPrefix() {
		return PACKAGE + ".Audioplayer_1606406434_46c28210a4." + CLASS + ".";
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return Audioplayer_1606406434_46c28210a4_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1606406434_46c28210a4_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Targets this service explicitly; onHandleIntent rejects a null or empty filename with
	 * ERROR_LOADING.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent retval = new Intent(PlaylistManagerIntentFilter.ACTION_LOAD, null, context, Audioplayer_1606406434_46c28210a4_PlaylistManager.class);
		// Pass filename
		retval.putExtra(PlaylistManagerIntentFilter.EXTRA_FILENAME, filename);
		// Pass a value of 0 for max age, which skips the staleness check
		retval.putExtra(PlaylistManagerIntentFilter.EXTRA_MAX_AGE_MILLISECS, 0L);

		return retval;
	}  // end createLoadIntent

	/**
	 * Action names use the action prefix, while extra names use PACKAGE + "." + CLASS without the
	 * numbered segment. Being private, these constants can only be named from inside this class.
	 */
	private static class PlaylistManagerIntentFilter {
		private PlaylistManagerIntentFilter() {
			// prevent class instantiation
		}

		public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
		public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
		public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
		public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

		public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
		public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
		public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
		public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
		public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

		public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + "." + CLASS + ".extra.DESCRIPTIONS_RES_ID";
		public static final String EXTRA_FILENAME = PACKAGE + "." + CLASS + ".extra.FILENAME";
		public static final String EXTRA_FILES_RES_ID = PACKAGE + "." + CLASS + ".extra.FILES_RES_ID";
		public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + "." + CLASS + ".extra.MAX_AGE_MILLISECS";
		public static final String EXTRA_PLAYLIST_ID = PACKAGE + "." + CLASS + ".extra.PLAYLIST_ID";
		public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + "." + CLASS + ".extra.SAVE_AFTER_EXPANDING";
		public static final String EXTRA_STATUS = PACKAGE + "." + CLASS + ".extra.STATUS";
		public static final String EXTRA_TITLES_RES_ID = PACKAGE + "." + CLASS + ".extra.TITLES_RES_ID";
		public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + "." + CLASS + ".extra.TRACK_TYPES_RES_ID";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must be set before any broadcast; onCreate runs before the first onHandleIntent.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}  // end onCreate

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here rather than in onHandleIntent because that method runs queued
		// intents serially, so a cancel queued behind a running load would only be seen after the
		// load finished.
		if (intent != null) {
			final String action = intent.getAction();
			if (PlaylistManagerIntentFilter.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;  // signal that the task should be cancelled

				if (this.fileTask != null) {
					this.fileTask.mode = Playlist.PlaylistStorage.StorageMode.CANCELLED;
				}

				if (this.expandTask != null) {
					this.expandTask.cancel();
				}

				// Stops the service; onDestroy then cancels whichever task is still pending or
				// running.
				this.stopSelf();
			}  // end if

		}

		// The super call enqueues every intent, including cancels, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; any other pending or running storage task is
		// marked cancelled, and so is a live expander.
		if ((this.status != PlaylistStatus.SAVING)
			&& (this.fileTask != null)
			&& (this.fileTask.isPending() || this.fileTask.isRunning())) {
			this.fileTask.mode = Playlist.PlaylistStorage.StorageMode.CANCELLED;
		}  // end if

		if ((this.expandTask != null) && (this.expandTask.isPending() || this.expandTask.isRunning())) {
			this.expandTask.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PlaylistManagerIntentFilter.ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(PlaylistManagerIntentFilter.EXTRA_FILENAME);
				// Without the extra the limit defaults to one day, 24*60*60*1000 = 86,400,000 ms;
				// createLoadIntent always passes 0 instead.
				long maxAgeMilliseconds = intent.getLongExtra(PlaylistManagerIntentFilter.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}  // end if

				Playlist localPlaylist = this.loadPlaylist(filename, maxAgeMilliseconds);
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING rather than NOT_LOADED. expandTask may still be the task of an
				// earlier expand in this instance.
				if (this.cancelled || (this.fileTask != null && this.fileTask.isCancelled()) || (this.expandTask != null && this.expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				} else if (localPlaylist != null) {
					setCurrentPlaylist(localPlaylist);

					Intent localIntent = new Intent();
					localIntent.setAction(PlaylistManagerIntentFilter.ACTION_PLAYLIST_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(PlaylistManagerIntentFilter.EXTRA_FILENAME, filename);
					localIntent.putExtra(PlaylistManagerIntentFilter.EXTRA_PLAYLIST_ID, localPlaylist.id);
					this.broadcaster.sendBroadcast(localIntent);
				} else {
					// The status name carries the reason loadPlaylist recorded, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent localIntent = new Intent();
					localIntent.setAction(PlaylistManagerIntentFilter.ACTION_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(PlaylistManagerIntentFilter.EXTRA_STATUS, this.status.name());
					localIntent.putExtra(PlaylistManagerIntentFilter.EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(localIntent);
				}  // end if...else
			} else if (PlaylistManagerIntentFilter.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist refPlaylist = getCurrentPlaylist();
				int filesId;
				int titlesId;
				int descriptionsId;
				int trackTypesId;
				String filename;
				boolean save = false;
				String refPlaylistId = null;

				if (refPlaylist != null) {
					refPlaylistId = refPlaylist.id;

					// The four ids name string-array resources, read below as parallel arrays for
					// the expander.
					filesId = intent.getIntExtra(PlaylistManagerIntentFilter.EXTRA_FILES_RES_ID, 0);
					titlesId = intent.getIntExtra(PlaylistManagerIntentFilter.EXTRA_TITLES_RES_ID, 0);
					descriptionsId = intent.getIntExtra(PlaylistManagerIntentFilter.EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesId = intent.getIntExtra(PlaylistManagerIntentFilter.EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(PlaylistManagerIntentFilter.EXTRA_FILENAME);
					// A null filename passes the empty-string test, so the save is attempted and
					// savePlaylist then reports ERROR_SAVING.
					save = (!"".equals(filename)) && intent.getBooleanExtra(PlaylistManagerIntentFilter.EXTRA_SAVE_AFTER_EXPANDING, false);
				} else {
					// don't try to expand if there is no reference playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, refPlaylistId);
					return;
				}  // end if...else

				Playlist expandedPlaylist;
				// Covers a cancel that arrived before this intent was dequeued, since the flag is
				// never cleared.
				if (this.cancelled) {
					expandedPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, refPlaylist.id);
					return;
				} else if (refPlaylist != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						expandedPlaylist = null;

						// The expander takes the reference playlist's id and title, and copies its
						// artist, genre, album and artwork before building the expanded playlist.
						this.expandTask = new Playlist.PlaylistExpander(refPlaylist.id, refPlaylist.title);
						if (this.expandTask != null) {
							final String[] files = resources.getStringArray(filesId);
							final String[] titles = resources.getStringArray(titlesId);
							final String[] descriptions = resources.getStringArray(descriptionsId);
							final String[] trackTypes = resources.getStringArray(trackTypesId);
							this.expandTask.artist = refPlaylist.artist;
							this.expandTask.genre = refPlaylist.genre;
							this.expandTask.album = refPlaylist.album;
							this.expandTask.artwork = refPlaylist.artwork;
							expandedPlaylist = this.expandTask.expand(files, titles, descriptions, trackTypes).build();
						} else {
							expandedPlaylist = null;
						}  // end if...else
					} else {
						expandedPlaylist = null;
					}  // end if
				} else {
					expandedPlaylist = null;
				}  // end if...else if...else

				// Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING
				// even if expand returned a playlist.
				if ((this.expandTask != null) && this.expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, refPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the reference playlist, before the current playlist is
					// replaced below.
					AudioService.onPlaylistExpanded(refPlaylist);

					if (expandedPlaylist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(PlaylistManagerIntentFilter.ACTION_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						localIntent.putExtra(PlaylistManagerIntentFilter.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcaster.sendBroadcast(localIntent);
					}  // end if

					// Saving runs after the expanded broadcast; savePlaylist moves the status on
					// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, refPlaylistId);
				}  // end if...else if...else
			} else if (PlaylistManagerIntentFilter.ACTION_SAVE.equals(action)) {
				// The status becomes SAVING before any validation; savePlaylist may then replace
				// it with ERROR_SAVING if the playlist or filename is missing.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(PlaylistManagerIntentFilter.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (PlaylistManagerIntentFilter.ACTION_CANCEL.equals(action)) {
				// do nothing; handled in onStartCommand
			}  // end if...else if...else if...else
		}  // end if
	}  // end onHandleIntent

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or reported an error;
	 * the status records the reason except for a cancel, which the caller records.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist localPlaylist = null;

		this.fileTask = new Playlist.PlaylistStorage();
		if (this.fileTask != null) {
			try {
				// The time is captured before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				final long currentTimeMilliseconds = System.currentTimeMillis();

				this.fileTask.load(this, filename);
				if (!this.fileTask.isCancelled() && !this.fileTask.hasError()) {
					// Example: with a limit of 86,400,000 ms and a file timestamp 90,000,000 ms
					// old, the file is stale. A negative age, meaning a timestamp in the future,
					// is also stale. A limit of 0 or less never makes a file stale.
					long age = currentTimeMilliseconds - this.fileTask.timestamp;
					final boolean isStale = (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds));

					if (!isStale) {
						localPlaylist = this.fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told only about a fresh playlist; a stale one is dropped
						// without notice.
						AudioService.onPlaylistLoaded(localPlaylist);
					} else {
						// playlist file is too old
						setStatus(PlaylistStatus.STALE);

						localPlaylist = null;
					}
				} else if (this.fileTask.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}  // end if
			} catch (FileNotFoundException localFileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
				localPlaylist = null;
			} catch (IOException localIOException) {
				localIOException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				localPlaylist = null;
			}
		} else {
			localPlaylist = null;
		}  // end if...else

		return localPlaylist;
	}  // end loadPlaylist

	private void savePlaylist(Playlist playlist, String filename) {
		// Each rejected case records ERROR_SAVING and broadcasts an error carrying the filename,
		// which may be null.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}  // end if

		this.setStatus(PlaylistStatus.SAVING);

		// Each save gets its own storage task wrapping the playlist, replacing any earlier load
		// task in the field.
		this.fileTask = new Playlist.PlaylistStorage(playlist);

		if (this.fileTask != null) {
			try {
				// Only an IOException from save is caught. On success the status becomes SAVED and
				// a saved broadcast carries the filename.
				this.fileTask.save(this, filename);

				this.setStatus(PlaylistStatus.SAVED);

				// broadcast saved intent
				this.broadcastSaved(filename);
			} catch (IOException localIOException) {
				localIOException.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
	}

	/**
	 * The status name is always included, so receivers can tell the failure kinds apart; the
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String refPlaylistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(PlaylistManagerIntentFilter.ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(PlaylistManagerIntentFilter.EXTRA_STATUS, this.status.name());

		if (filename != null) {
			localIntent.putExtra(PlaylistManagerIntentFilter.EXTRA_FILENAME, filename);
		}  // end if

		if (refPlaylistId != null) {
			localIntent.putExtra(PlaylistManagerIntentFilter.EXTRA_PLAYLIST_ID, refPlaylistId);
		}

		broadcaster.sendBroadcast(localIntent);
	}

	private void broadcastSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(PlaylistManagerIntentFilter.ACTION_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(PlaylistManagerIntentFilter.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Updates the field and the persisted copy together, so the in-memory and stored statuses stay
	 * in step.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		this.saveStatus("STATUS", playlistStatus);
	}

	private void saveStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously, so a getStatus call made right after setStatus
				// returns sees the new value.
				editor.commit();
			}  // end if
		}  // end if
	}  // end saveStatus
}
