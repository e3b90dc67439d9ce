/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService and reports each outcome as a local broadcast whose action begins with
 * ACTION_PREFIX. Every step records a PlaylistStatus through setStatus, both in a volatile field
 * and in SharedPreferences, so the static getStatus helpers can answer from any component. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which later expand and save
 * requests read, so one of those must come after a load or setCurrentPlaylist. A cancel request is
 * handled in onStartCommand on the main thread, marking the running loader or expander cancelled
 * while onHandleIntent is still busy.
 */
package com.galravik.californiaradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio94194_PlaylistManager extends IntentService
{
	private static final String
	ACTION_PREFIX = "com.galravik.californiaradio.Radio94194.PlaylistManager.";
	private static final String
	PREFS_NAME = "com.galravik.californiaradio.Radio94194.PlaylistManager";

	private static final String
		ACTION_LOAD					= "action.LOAD",
		ACTION_EXPAND				= "action.EXPAND",
		ACTION_SAVE					= "action.SAVE",
		ACTION_CANCEL				= "action.CANCEL",
		ACTION_PLAYLIST_LOADED		= "broadcast.PLAYLIST_LOADED",
		ACTION_PLAYLIST_NOT_LOADED	= "broadcast.PLAYLIST_NOT_LOADED",
		ACTION_PLAYLIST_EXPANDED	= "broadcast.PLAYLIST_EXPANDED",
		ACTION_PLAYLIST_SAVED		= "broadcast.PLAYLIST_SAVED",
		ACTION_ERROR				= "broadcast.ERROR";

	private static final String
		EXTRA_FILENAME				= "com.galravik.californiaradio.PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS		= "com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_STATUS				= "com.galravik.californiaradio.PlaylistManager.extra.STATUS",
		EXTRA_PLAYLIST_ID			= "com.galravik.californiaradio.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_FILES_RES_ID			= "com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID			= "com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID	= "com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID	= "com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE					= "com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 * 60 * 60 * 1000, so one day; used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static so it outlives this service instance between requests and can be reached through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader pls;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio94194_PlaylistManager ()
	{
		super ("Radio94194_PlaylistManager");
	}

	/**
	 * Returns the loaded playlist. Returns null when the file is missing, stale or unreadable, or
	 * when the loader stops after load; in that last case the status stays LOADING.
	 */
	private Playlist loadPlaylist (String path, long maxAge)
	{
		Playlist result = null;
		pls = new Playlist.PlaylistLoader ();
		if (pls != null)
		{
			try
			{
				long now = System.currentTimeMillis ();
				pls.load (this, path);
				if (!pls.isCancelled () && !pls.hasFailed ())
				{
					// now was taken before load started, so the age is measured against the start
					// of the load.
					long age = now - pls.timestamp;
					// A maxAge of 0 or less turns off the age check. A timestamp in the future
					// gives a negative age and counts as stale. Example: with maxAge 86400000 and
					// a file written two hours earlier, age is 7200000 and the playlist loads as
					// FRESH.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						Playlist playlist = pls.createPlaylist (this);
						result = playlist;
						setStatus (PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded (playlist);
					}
					else
						setStatus (PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace ();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	/**
	 * Reads the status that writeStatus stored, so callers outside this service need no binding;
	 * UNKNOWN is returned when no status has been written yet.
	 */
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences (PREFS_NAME, MODE_PRIVATE);
		if (pref != null && pref.contains ("STATUS"))
		{
			String s = pref.getString ("STATUS", PlaylistStatus.UNKNOWN.name ());
			result = PlaylistStatus.valueOf (s);
		}
		return result;
	}
	/**
	 * Every action and broadcast action in this service is this prefix plus a suffix, so receivers
	 * need it to match them.
	 */
	public static String getPrefix ()
	{
		return ACTION_PREFIX;
	}
	/**
	 * Sets max age to 0, which turns off the age check in loadPlaylist, so a playlist started this
	 * way loads whatever its timestamp.
	 */
	static Intent createLoadIntent (Context context, String path)
	{
		Intent i = new Intent (ACTION_PREFIX + ACTION_LOAD, null, context, Radio94194_PlaylistManager.class);
		i.putExtra (EXTRA_FILENAME, path);
		i.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	/**
	 * A null playlist, or a null or empty path, skips the write and ends in ERROR_SAVING plus an
	 * error broadcast, the same as an IOException from save.
	 */
	private void savePlaylist (Playlist playlist, String path)
	{
		boolean success = false;
		if (playlist != null && path != null && !"".equals (path))
		{
			setStatus (PlaylistStatus.SAVING);
			pls = new Playlist.PlaylistLoader (playlist);
			if (pls != null)
			{
				try
				{
					pls.save (this, path);
					setStatus (PlaylistStatus.SAVED);
					broadcastPlaylistSaved (path);
					success = true;
				}
				catch (IOException e)
				{
					e.printStackTrace ();
				}
			}
		}
		if (!success)
		{
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (path, null);
		}
	}
	/**
	 * commit writes synchronously, so getStatus called elsewhere sees the new value once this
	 * returns.
	 */
	private void setStatus (PlaylistStatus status)
	{
		this.status = status;
		writeStatus ("STATUS", status);
	}
	/**
	 * setStatus always passes the key "STATUS", the one getStatus reads.
	 */
	private void writeStatus (String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences (PREFS_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit ();
			if (editor != null)
			{
				editor.putString (key, status.name ());
				editor.commit ();
			}
		}
	}
	private void broadcastPlaylistSaved (String path)
	{
		Intent intent = new Intent ();
		intent.setAction (ACTION_PREFIX + ACTION_PLAYLIST_SAVED);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_FILENAME, path);
		broadcastManager.sendBroadcast (intent);
	}
	/**
	 * The current status name is attached so receivers can tell which kind of failure or cancel
	 * occurred.
	 */
	private void broadcastError (String path, String id)
	{
		Intent intent = new Intent ();
		intent.setAction (ACTION_PREFIX + ACTION_ERROR);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_STATUS, status.name ());
		if (path != null)
			intent.putExtra (EXTRA_FILENAME, path);
		if (id != null)
			intent.putExtra (EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast (intent);
	}
	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}
	static boolean isExpanding (ContextWrapper context)
	{
		return getStatus (context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus ps = getStatus (context);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus ps = getStatus (context);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING; // expanding may be followed by saving
	}
	@Override
	public void onCreate ()
	{
		super.onCreate ();
		// Set here because onCreate runs before any intent is delivered, so every broadcast helper
		// can rely on it.
		broadcastManager = LocalBroadcastManager.getInstance (this);
	}
	@Override
	public void onDestroy ()
	{
		// everything but a save in progress is cancelled
		if (status != PlaylistStatus.SAVING)
		{
			if (pls != null && (pls.isPending () || pls.isRunning ()))
				pls.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled whatever the status.
		if (expander != null && (expander.isRunning () || expander.isPending ()))
		{
			expander.cancel ();
		}
		super.onDestroy ();
	}
	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction ();
			if ((ACTION_PREFIX + ACTION_LOAD).equals (action))
			{
				// Set first so isLoadingOrExpanding reports true for the whole request, including the path
				// check.
				setStatus (PlaylistStatus.LOADING);
				final String path = intent.getStringExtra (EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (path == null || "".equals (path))
				{
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (path, null);
				}
				else
				{
					Playlist playlist = loadPlaylist (path, maxAge);
					// The expander field keeps the expander from an earlier expand request, so a
					// cancelled one left there also makes this load report CANCELLED_LOADING, even
					// if a playlist was loaded.
					if (cancelled || (pls != null && pls.isCancelled ()) || (expander != null && expander.isCancelled ()))
					{
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (path, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent ();
							broadcastIntent.setAction (ACTION_PREFIX + ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra (EXTRA_FILENAME, path);
							broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast (broadcastIntent);
						}
					}
					else
					{
						// The status sent here is what loadPlaylist left: NOT_FOUND, STALE,
						// ERROR_LOADING, or LOADING when the loader stopped without failing.
						Intent broadcastIntent = new Intent ();
						broadcastIntent.setAction (ACTION_PREFIX + ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra (EXTRA_STATUS, status.name ());
						broadcastIntent.putExtra (EXTRA_FILENAME, path);
						broadcastManager.sendBroadcast (broadcastIntent);
					}
				}
			}
			else if ((ACTION_PREFIX + ACTION_EXPAND).equals (action))
			{
				setStatus (PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null)
				{
					String sourcePlaylistId = sourcePlaylist.id;
					// The default 0 names no resource, so a request needs all four array ids for
					// getStringArray below.
					int filesId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
					
					Playlist playlist = null;
					final String path = intent.getStringExtra (EXTRA_FILENAME);
					// Saving needs both the extra and a path other than ""; a missing path still
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean save = (!"".equals (path) && (intent.getBooleanExtra (EXTRA_SAVE, false)));
					// A cancel that arrived before this point stops the request before any
					// resources are read.
					if (cancelled)
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources res = getResources ();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander (sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null)
							{
								String[] files = res.getStringArray (filesId);
								String[] titles = res.getStringArray (titlesId);
								String[] descriptions = res.getStringArray (descriptionsId);
								String[] trackTypes = res.getStringArray (typesId);
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								expander.title = sourcePlaylist.title;
								expander.category = sourcePlaylist.category;
								playlist = expander.expand (files, titles, descriptions, trackTypes).build ();
							}
						}
					}
					if (expander != null && expander.isCancelled ())
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, sourcePlaylistId);
					}
					else if (playlist == null)
					{
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, sourcePlaylistId);
					}
					else // playlist != null
					{
						setStatus (PlaylistStatus.EXPANDED);
						// currentPlaylist is replaced with the expanded playlist below, so a later
						// SAVE request writes the expanded version.
						AudioService.onPlaylistExpanded (playlist);
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent ();
							broadcastIntent.setAction (ACTION_PREFIX + ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast (broadcastIntent);
						}
						// The status then moves from EXPANDED through SAVING to SAVED or
						// ERROR_SAVING, after the expanded broadcast has gone out.
						if (save)
						{
							savePlaylist (playlist, path);
						}
					}
				}
				else
				{
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			}
			else if ((ACTION_PREFIX + ACTION_SAVE).equals (action))
			{
				// Set here as well so the status reads SAVING even when savePlaylist rejects its
				// arguments before setting it.
				setStatus (PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String path = intent.getStringExtra (EXTRA_FILENAME);
				savePlaylist (playlist, path);
			}
			else if ((ACTION_PREFIX + ACTION_CANCEL).equals (action))
			{
				// no action necessary here
			}
		}
	}
	/**
	 * Intents pass through here on the main thread before being queued, so a cancel takes effect
	 * at once instead of waiting behind the running request. The cancel intent is still queued by
	 * super and ignored in onHandleIntent; stopSelf then stops the service, and onDestroy cancels
	 * what is still pending.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction ();
			if ((ACTION_PREFIX + ACTION_CANCEL).equals (action))
			{
				cancelled = true;
				if (pls != null)
					pls.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel ();
				stopSelf ();
			}
		}
		return super.onStartCommand (intent, flags, startId);
	}
}
