/*
 * Shows the playlist as a list and plays or describes its tracks. At start it registers for the
 * playlist manager's local broadcasts and asks the manager to load the saved playlist. A failed
 * load leads to an expand from the app's arrays, and a load or an expand fills the list from the
 * manager's current playlist. A tap resolves the track's path with MediaResolver and starts
 * SoundboardService with the first result. A long press reads the track's tags on a background
 * thread, racing a five-second timeout; pendingInfo and infoTimeout let only one of the answer,
 * the timeout or an error reach the screen.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio player screen, the app's launcher. It lists the playlist's tracks, loaded from its
 * file or, when that can't be loaded, expanded from the app's arrays and saved. A tap plays a
 * track through SoundboardService once its media is resolved; a long press shows its details.
 */
public class Audioplayer_1606406437_5a6b666fca extends ListActivity
{
	/**
	 * Name of the playlist file that the manager loads and that an expand saves.
	 */
	private static final String PLAYLIST_FILE = "Audioplayer_1606406437_5a6b666fca.playlist";
	// How long the details wait for the tags before they show without them.
	private static final long TRACK_INFO_TIMEOUT_MILLIS = 5000;

	String lastErrorMessage;
	/**
	 * The details dialog's fields, set just before dialog 2 is built again.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;
	/**
	 * False from a long press until a details dialog has been set up.
	 */
	boolean infoReady;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Kept in step with adapter: both are cleared and filled together, so a list position indexes
	 * the track it shows.
	 */
	private final List<AudioItem> tracks = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	// The tag lookup whose answer is awaited, and what shows the details without it.
	private TrackInfoListener pendingInfo;
	private Runnable infoTimeout;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// PLAYLIST_LOADED and PLAYLIST_EXPANDED both refill the list from the manager's
			// current playlist.
			if ("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.Audioplayer_1606406437_5a6b666fca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction()))
				expandPlaylist();
			else
				showPlaylist();
		}
	};

	/**
	 * Plays the resolved tracks' first URI under the item's title.
	 */
	static void playResolved(Audioplayer_1606406437_5a6b666fca activity, AudioItem item, MediaResult result)
	{
		Intent intent = new Intent("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.soundboard.action.PLAY",
				Uri.parse(result.tracks.get(0)), activity, SoundboardService.class);
		intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.extra.TITLE", item.title);
		activity.startService(intent);
	}

	/**
	 * Drops the details dialog built before, so that showDialog(2) builds it from the new fields.
	 */
	static void removeDetailsDialog(Audioplayer_1606406437_5a6b666fca activity)
	{
		activity.removeDialog(2);
	}

	/**
	 * Stops the wait for the tags, so the details don't show a second time without them.
	 */
	static void stopInfoTimeout(Audioplayer_1606406437_5a6b666fca activity)
	{
		activity.handler.removeCallbacks(activity.infoTimeout);
	}

	/**
	 * Forgets the pending tag lookup, so its answer, if it still comes, is dropped.
	 */
	static void forgetPendingInfo(Audioplayer_1606406437_5a6b666fca activity)
	{
		activity.pendingInfo = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		setListAdapter(adapter);
		getListView().setOnItemLongClickListener((parent, view, position, id) -> {
			showTrackInfo(tracks.get(position));
			return true;
		});
		IntentFilter filter = new IntentFilter("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.Audioplayer_1606406437_5a6b666fca.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.Audioplayer_1606406437_5a6b666fca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.Audioplayer_1606406437_5a6b666fca.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		// An intent that carries CATEGORY_DEFAULT matches this filter only because the category is
		// listed here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load starts, so the manager's first broadcast can't be missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1606406437_5a6b666fca_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		// Drops a pending timeout and any tag answer already queued, so neither touches the
		// dialogs of a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Sets the app's reference playlist and has the manager expand it from the app's arrays, then
	 * save it for the next start.
	 */
	private void expandPlaylist()
	{
		Playlist reference = new Playlist();
		reference.id = "Audioplayer_1606406437_5a6b666fca";
		reference.title = getString(R.string.app_name);
		Audioplayer_1606406437_5a6b666fca_PlaylistManager.setCurrentPlaylist(reference);
		Intent intent = new Intent("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.Audioplayer_1606406437_5a6b666fca.PlaylistManager.action.EXPAND",
				null, this, Audioplayer_1606406437_5a6b666fca_PlaylistManager.class);
		intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.PlaylistManager.extra.FILES_RES_ID", R.array.audioplayer_1606406437_5a6b666fca_files);
		intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.audioplayer_1606406437_5a6b666fca_titles);
		intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.audioplayer_1606406437_5a6b666fca_descriptions);
		intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.audioplayer_1606406437_5a6b666fca_track_types);
		intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showPlaylist()
	{
		Playlist playlist = Audioplayer_1606406437_5a6b666fca_PlaylistManager.getCurrentPlaylist();
		tracks.clear();
		adapter.clear();
		// A null current playlist leaves the list empty.
		if (playlist != null)
		{
			for (AudioItem item : playlist.tracks)
			{
				tracks.add(item);
				adapter.add(item.title);
			}
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		AudioItem item = tracks.get(position);
		// Playback starts only from the resolver's callback, and nothing plays on an error.
		new MediaResolver(this).resolve(item.path, new PlayWhenResolved(this, item));
	}

	/**
	 * Shows a progress dialog while the track's tags are read off the main thread, then the
	 * details: with the tags, without them when the reading takes too long, or a toast when they
	 * can't be read.
	 */
	private void showTrackInfo(final AudioItem item)
	{
		// A new long press cancels the previous timeout and disowns the previous lookup before
		// starting its own, so only the newest track's details appear.
		stopInfoTimeout(this);
		forgetPendingInfo(this);
		infoReady = false;
		// Dialog 3, the spinner, stays until the answer, the timeout or the error removes it.
		showDialog(3);
		final TrackInfoListener listener = new ShowDetails(this, item);
		pendingInfo = listener;
		infoTimeout = new ShowDetailsWithoutTags(this, item);
		// For example, tags that arrive after 2 s show in the dialog and cancel this. If they take
		// 6 s, this fires at 5 s, shows the dialog without tags and clears pendingInfo, so the
		// late answer is dropped.
		handler.postDelayed(infoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
		new Thread(() -> {
			TrackInfo info = null;
			boolean failed = false;
			try
			{
				// Runs off the main thread. Only a RuntimeException counts as unreadable; a null
				// result still shows the dialog, with blank tags.
				info = TrackInfo.read(this, item.path);
			} catch (RuntimeException e)
			{
				failed = true;
			}
			final TrackInfo tags = info;
			final boolean unreadable = failed;
			// Back on the main thread, where pendingInfo is read and written, so the identity
			// check can't race the timeout.
			handler.post(() -> {
				// A listener that is no longer pending means the timeout already ran or a newer
				// long press replaced it.
				if (pendingInfo != listener)
					return;
				if (unreadable)
				{
					stopInfoTimeout(this);
					forgetPendingInfo(this);
					new ReportUnreadableTrack(this).run();
				} else
					listener.onTrackInfo(tags);
			});
		}).start();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// showDialog builds this once and reuses it until removeDialog(2) drops it, which is why
		// every path that fills the fields removes it first.
		if (id == 2)
			return new AlertDialog.Builder(this)
					.setTitle(infoTitle)
					.setMessage(getString(R.string.track_details, infoArtist, infoAlbum, infoGenre, infoComment, infoPath))
					.setPositiveButton(android.R.string.ok, null)
					.create();
		if (id == 3)
		{
			// Indeterminate, because reading the tags reports no progress.
			ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			return progress;
		}
		return super.onCreateDialog(id);
	}

	private static final class PlayWhenResolved implements MediaResolver.Callback {
		final Audioplayer_1606406437_5a6b666fca activity;
		final AudioItem item;

		PlayWhenResolved(Audioplayer_1606406437_5a6b666fca activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onResult(MediaResult result)
		{
			playResolved(activity, item, result);
		}

		@Override
		public final void onError(String message, int code)
		{
			// Only error codes -3 and -1 record the message; any other code leaves lastErrorMessage
			// unchanged.
			if (code == -3 || code == -1)
			{
				activity.lastErrorMessage = message;
			}
		}
	}

	private static final class ShowDetails implements TrackInfoListener {
		final Audioplayer_1606406437_5a6b666fca activity;
		final AudioItem item;

		ShowDetails(Audioplayer_1606406437_5a6b666fca activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			// Dialog 3 is removed before dialog 2 opens with the details. A null info blanks artist,
			// album and genre, while title and path always come from the item.
			activity.removeDialog(3);
			stopInfoTimeout(activity);
			activity.infoTitle = item.title;
			if (info != null)
			{
				activity.infoArtist = info.artist;
				activity.infoAlbum = info.album;
				activity.infoGenre = info.genre;
			} else
			{
				activity.infoArtist = "";
				activity.infoAlbum = "";
				activity.infoGenre = "";
			}
			activity.infoComment = "";
			activity.infoPath = item.path;
			removeDetailsDialog(activity);
			activity.infoReady = true;
			forgetPendingInfo(activity);
			activity.showDialog(2);
		}
	}

	private static final class ShowDetailsWithoutTags implements Runnable {
		final Audioplayer_1606406437_5a6b666fca activity;
		final AudioItem item;

		ShowDetailsWithoutTags(Audioplayer_1606406437_5a6b666fca activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// Same field set as the track-info listener but with no details, and here
			// forgetPendingInfo runs before infoReady is set.
			activity.removeDialog(3);
			stopInfoTimeout(activity);
			forgetPendingInfo(activity);
			activity.infoTitle = item.title;
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
			activity.infoComment = "";
			activity.infoPath = item.path;
			removeDetailsDialog(activity);
			activity.infoReady = true;
			activity.showDialog(2);
		}
	}

	private static final class ReportUnreadableTrack implements Runnable {
		final Audioplayer_1606406437_5a6b666fca activity;

		ReportUnreadableTrack(Audioplayer_1606406437_5a6b666fca activity)
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			// Only the spinner goes; no details dialog is shown for an unreadable track.
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
