/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a field
 * and in a private preferences file, so other components can poll it through readStatus,
 * isLoading, isSaving and isExpanding without binding to the service. A loaded or expanded
 * playlist is kept in the static currentPlaylist. Expand reads it as its source and save writes it
 * out, so both need an earlier load or setCurrentPlaylist. Cancel requests are acted on in
 * onStartCommand before queueing, flagging the storage or expander object the worker thread is
 * using.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1606406437_5a6b666fca_PlaylistManager
		extends
		IntentService
{
	/**
	 * Action strings that onHandleIntent and onStartCommand dispatch on; callers build request
	 * intents with these, as createLoadIntent does.
	 */
	private static final String LOAD_ACTION					="com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.Audioplayer_1606406437_5a6b666fca.PlaylistManager.action.LOAD";
	private static final String SAVE_ACTION					="com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.Audioplayer_1606406437_5a6b666fca.PlaylistManager.action.SAVE";
	private static final String EXPAND_ACTION				="com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.Audioplayer_1606406437_5a6b666fca.PlaylistManager.action.EXPAND";
	private static final String CANCEL_ACTION				="com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.Audioplayer_1606406437_5a6b666fca.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app's
	 * process get them.
	 */
	private static final String PLAYLIST_LOADED_BROADCAST	="com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.Audioplayer_1606406437_5a6b666fca.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST="com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.Audioplayer_1606406437_5a6b666fca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_BROADCAST		="com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.Audioplayer_1606406437_5a6b666fca.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_BROADCAST	="com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.Audioplayer_1606406437_5a6b666fca.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR_BROADCAST				="com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.Audioplayer_1606406437_5a6b666fca.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys shared by the request intents and the broadcasts; STATUS_EXTRA carries a
	 * PlaylistStatus name.
	 */
	private static final String FILENAME_EXTRA				="com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_ID_EXTRA			="com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS_EXTRA					="com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.PlaylistManager.extra.STATUS";
	private static final String MAX_AGE_MILLISECS_EXTRA		="com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID_EXTRA			="com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA			="com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA	="com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA	="com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA	="com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// The global playlist
	private static Playlist currentPlaylist;

	/**
	 * Ends with a dot; readStatus and writeStatus drop that last character to get the preferences
	 * file name.
	 */
	public static String getPrefix()
	{
		return "com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3.Audioplayer_1606406437_5a6b666fca.PlaylistManager.";
	}

	// Preferences key under which the status is stored
	private static final String STATUS="STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these on the worker thread.
	 */
	private volatile Playlist.PlaylistStorage playlistLoader=null;
	private volatile Playlist.PlaylistExpander playlistExpander=null;
	private volatile boolean cancelled=false;
	/**
	 * Mirrors the value last written to preferences; broadcastError and the not-loaded broadcast
	 * read it.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN; 

	// Sends the status broadcasts within the app
	private LocalBroadcastManager localBroadcastManager;


	public Audioplayer_1606406437_5a6b666fca_PlaylistManager()
	{
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audioplayer_1606406437_5a6b666fca_PlaylistManager");
	}

	/**
	 * Creates an Intent to load a playlist using the specified file name
	 *
	 * @param context The context to attach to the Intent
	 * @param filename The name of the file which stores the playlist
	 *
	 * @return The Intent to load a playlist using the specified file name
	 */
	static Intent createLoadIntent(final Context context,final String filename)
	{
		Intent intent=new Intent(LOAD_ACTION,null,context,Audioplayer_1606406437_5a6b666fca_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA,filename);
		// A max age of 0 skips the age test in loadPlaylist, so a stored playlist is accepted
		// however old it is.
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA,(long)0);
		return intent;
	}    

	/**
	 * Returns the playlist only when it loaded, was not cancelled and passed the age test;
	 * otherwise null, with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename ,long maxAgeMillis)
	{
		Playlist playlist=null;
		// Stored in the field before loading so a cancel request or onDestroy can mark this same
		// object cancelled.
		playlistLoader=new Playlist.PlaylistStorage();

		if(playlistLoader!=null)
		{
			try
			{
				// Taken before load so the age is measured from when the request started.
				long now=System.currentTimeMillis();
				playlistLoader.load(this,filename );
				// A load that was cancelled leaves the status unchanged and returns null; one that
				// failed without throwing is an ERROR_LOADING.
				if(!(playlistLoader.isCancelled()) && !(playlistLoader.hasError()))
				{
					// Example: now 10,000 and timestamp 4,000 give an age of 6,000; with a max age
					// of 5,000 the playlist is STALE, with 0 it is FRESH. A negative age, from a
					// timestamp later than now, is also STALE.
					long age =now-playlistLoader.timestamp;
					if(maxAgeMillis<=0 || !(age<0 || age>maxAgeMillis))
					{
						playlist=playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only fresh playlists reach AudioService; stale ones are dropped and
						// loadPlaylist returns null.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if(playlistLoader.hasError())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException e)
			{ setStatus(PlaylistStatus.NOT_FOUND); }
			catch(IOException e)
			{	e.printStackTrace();
				// Other I/O failures; FileNotFoundException is a subclass of IOException, so its
				// catch has to come first.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		// Reads the same file writeStatus writes; with no STATUS key stored yet the result is
		// UNKNOWN.
		SharedPreferences prefs=contextWrapper.getSharedPreferences(getPrefix().substring(0,getPrefix().length()-1),MODE_PRIVATE);
		if(prefs==null)
			return status;
		else if(prefs.contains(STATUS))
			status=PlaylistStatus.valueOf(prefs.getString(STATUS,PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static Playlist getCurrentPlaylist()
	{	return currentPlaylist;	}
	static void setCurrentPlaylist(Playlist playlist)
	{	currentPlaylist=playlist;	}
	static boolean isExpanding(ContextWrapper contextWrapper)
	{	return readStatus(contextWrapper)==PlaylistStatus.EXPANDING;	}
	static boolean isLoading (ContextWrapper contextWrapper)
	{ PlaylistStatus s =readStatus(contextWrapper);
		// EXPANDING counts as both loading and saving, since an expand may end in a save.
		return s ==PlaylistStatus.LOADING|| s ==PlaylistStatus.EXPANDING;
	}
	static boolean isSaving (ContextWrapper contextWrapper)
	{ PlaylistStatus s =readStatus(contextWrapper);
		return s ==PlaylistStatus.SAVING|| s ==PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager=LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the storage object is left alone so the save under way is not marked
		// cancelled; load work is.
		if(status!=PlaylistStatus.SAVING)
			if(playlistLoader!=null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
				playlistLoader.mode=Playlist.PlaylistStorage.StorageMode.CANCELLED;


		if(playlistExpander!=null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();

	}

	/**
	 * IntentService delivers intents here one at a time on its worker thread, so a new request
	 * waits for the previous one to finish.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{

		if(intent!=


				null)
		{
			String action=intent.getAction();
			if(LOAD_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename=intent.getStringExtra(FILENAME_EXTRA);

				// The one-day default applies only when the extra is missing; createLoadIntent
				// always sets it to 0.
				long maxAgeMillis=intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);


				// A null or empty name fails at once with ERROR_LOADING, without touching storage.
				if(filename==null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError( filename,null); }
				else
				{	Playlist playlist=loadPlaylist( filename, maxAgeMillis);
					// Any of the three cancel signals counts, and it takes precedence over a
					// playlist that did load.
					if(cancelled || (playlistLoader!=null && playlistLoader.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError( filename,null); }
					else
					{	if(playlist!=null)
					{
						Intent broadcast=new Intent();
						broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending so receivers that call getCurrentPlaylist see the new
						// playlist.
						currentPlaylist=playlist;
						broadcast.putExtra(FILENAME_EXTRA, filename );
						broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
						else
					{
						{
							Intent broadcast=new Intent();
							broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name lets receivers tell STALE, NOT_FOUND and
							// ERROR_LOADING apart.
							broadcast.putExtra(STATUS_EXTRA ,status.name());
							broadcast.putExtra(FILENAME_EXTRA, filename );
							localBroadcastManager.sendBroadcast(broadcast);
						}

					}

					}
				}
			}
			else if(EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever playlist the last load, expand or
				// setCurrentPlaylist left here.
				Playlist onlineplaylist=currentPlaylist;
				String playlistId=null;
				String filename =null;
				boolean saveAfterExpanding=false;
				Playlist localPlaylist=null;
				if(onlineplaylist== null)
				{	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,  null );
					return; }
				else
				{ playlistId=onlineplaylist.id;
					// Four parallel string-array resources; the caller must pass all four ids, as
					// 0 names no resource and getStringArray would throw.
					int filesResId=intent.getIntExtra(FILES_RES_ID_EXTRA,0);
					int titlesResId=intent.getIntExtra(TITLES_RES_ID_EXTRA,0);
					int descriptionsResId=intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA,0);
					int trackTypesResId=intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA,0);
					filename =intent.getStringExtra(FILENAME_EXTRA);

					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					if(!"".equals( filename )&&
							intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA,false))
					{ saveAfterExpanding=true; }

					// A cancel that arrived earlier ends the request here, before any resources
					// are read.
					if(cancelled)
					{
						{	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, onlineplaylist.id);
							return;
						}
					}
					else if(onlineplaylist!=null)
					{ Resources res=getResources();
						if(res!=null)
						{ playlistExpander=new Playlist.PlaylistExpander(onlineplaylist.id, onlineplaylist.title);

							if(playlistExpander!=null)
							{
								String files[]=
										res.getStringArray(filesResId);
								String titles[]=
										res.getStringArray(titlesResId);
								String descriptions[]=
										res.getStringArray(descriptionsResId);
								String[]trackTypes=
										res.getStringArray(trackTypesResId);
								// Copies the source playlist's metadata onto the expander so the
								// built playlist keeps it.
								playlistExpander.baseUrl= onlineplaylist.baseUrl; 
								playlistExpander.imageUrl= onlineplaylist.imageUrl; 
								playlistExpander.description= onlineplaylist.description; 
								playlistExpander.author= onlineplaylist.author; 
								// Combines the four arrays into tracks and builds the local
								// playlist; a cancel during expansion is checked just below.
								localPlaylist= playlistExpander.expand(files,titles,descriptions,trackTypes).build();
							}
						}
					}
				}
				if(playlistExpander!=null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,  playlistId );
				}
				else
				{ if(localPlaylist!=null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the source playlist before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(onlineplaylist);
					if(localPlaylist!=null)
					{	Intent broadcast=new Intent();
						broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the source as the global one, so a later
						// SAVE writes this version.
						currentPlaylist=localPlaylist;
						broadcast.putExtra(PLAYLIST_ID_EXTRA,localPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
					// Saving moves the stored status on to SAVING and then SAVED or ERROR_SAVING,
					// so EXPANDED does not remain the final status.
					if(saveAfterExpanding)
					{savePlaylist( localPlaylist, filename );
					}
				}
				else
				{setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				}
			}
			else if(SAVE_ACTION.equals(action))
			{
				// Saves the global playlist; if none is set yet, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename =intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(currentPlaylist, filename );
			}

			else if(CANCEL_ACTION.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Shared by SAVE and by expand-then-save; it reports the outcome itself through broadcastSaved
	 * or broadcastError.
	 */
	private void savePlaylist(Playlist playlist,String filename)
	{
		if(playlist==null || filename ==null || "".equals( filename
		))
		{ setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier loader so cancel and onDestroy act on the save under way.
		playlistLoader=new Playlist.PlaylistStorage(playlist);

		if(playlistLoader!=null)
		{
			try
			{
				playlistLoader.save(this ,filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch(IOException e)
			{	e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename,null);
			}
		}
	}
	/**
	 * Keeps the field and the preferences in step; every status change goes through here.
	 */
	private void setStatus(PlaylistStatus status)
	{	this.status=status;
		writeStatus(STATUS, status);	}

	private void broadcastError(String filename ,final String playlistId)
	{
		Intent broadcast=new Intent();
		broadcast.setAction(ERROR_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers read the status name to learn which step failed and why.
		broadcast.putExtra(STATUS_EXTRA,status.name());
		if(filename !=null)
			broadcast.putExtra(FILENAME_EXTRA,filename );
		if(playlistId!=null)
			broadcast.putExtra(PLAYLIST_ID_EXTRA,playlistId);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	private void broadcastSaved(String filename )
	{
		Intent broadcast=new Intent();
		broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FILENAME_EXTRA, filename );
		localBroadcastManager.sendBroadcast(broadcast);
	}
	private void writeStatus(final String key,final PlaylistStatus status)
	{
		SharedPreferences prefs=getSharedPreferences(getPrefix()
				.substring(0,getPrefix().length()-1),MODE_PRIVATE);
		if(prefs!=null)
		{
			SharedPreferences.Editor editor=prefs.edit();
			if(editor!=null)
			{
				editor.putString(key,status.name());
				// commit writes synchronously; it is reached from onHandleIntent on the worker
				// thread, so the UI thread does not wait on it.
				editor.commit();
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{


		if(intent!=null)
		{
			String action=intent.getAction();

			if(CANCEL_ACTION.equals(action))
			{
				// The flag is never cleared, so later load and expand requests handled by this
				// instance also report cancellation.
				cancelled=true;
				if (null != playlistLoader)
					playlistLoader.mode = Playlist.PlaylistStorage.StorageMode.CANCELLED;
				if (null != playlistExpander)
					playlistExpander.cancel();
				stopSelf();
			}
		}

		// The cancel intent is still queued here and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
