/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a saved playlist and keeps it in the
 * static currentPlaylist if it is new enough. An expand builds a new playlist from that current
 * one and four string-array resources, and can save it afterwards. A save writes currentPlaylist
 * to a file. Each step records its PlaylistStatus in SharedPreferences, so other components can
 * read progress through the static getters without binding to the service.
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

public class Radio94182_PlaylistManager extends IntentService {
	// definitions for Intent users
	public static String getPrefix() {
		return "com.galravik.californiaradio.Radio94182.PlaylistManager.";
	}
	private static String getActionPrefix() {
		return getPrefix() + "action.";
	}

	/**
	 * Clients start the service with these actions; receivers match on the BROADCAST_ constants
	 * below, which share the same class prefix.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "CANCEL";
	private static String getBroadcastPrefix() {
		return getPrefix() + "broadcast.";
	}
	public static final String BROADCAST_PLAYLIST_LOADED = getBroadcastPrefix() + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getBroadcastPrefix() + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getBroadcastPrefix() + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getBroadcastPrefix() + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getBroadcastPrefix() + "ERROR";
	// extras use a prefix without the "Radio94182." part
	private static String getExtraPrefix() {
		return "com.galravik.californiaradio.PlaylistManager.extra.";
	}
	public static final String EXTRA_FILENAME = getExtraPrefix() + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = getExtraPrefix() + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix() + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = getExtraPrefix() + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = getExtraPrefix() + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix() + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix() + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = getExtraPrefix() + "STATUS";

	/**
	 * Name of the SharedPreferences file that holds the last status; getStatus reads the same
	 * file, so both must keep this name.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.galravik.californiaradio.Radio94182.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";

	// instance variables
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set from the main thread by a cancel request and checked by the load and expand branches
	 * after their work returns.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcaster;
	
	// static variables
	private static Playlist currentPlaylist;
	
	public Radio94182_PlaylistManager() {
		super("Radio94182_PlaylistManager");
	}

	// populate the Intent used by the client and this Service to load a playlist
	static Intent createLoadIntent(Context context, String playlistFilename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started with
		// this intent accepts a saved playlist of any age.
		Intent intent = new Intent(Radio94182_PlaylistManager.ACTION_LOAD,
									null, context, Radio94182_PlaylistManager.class);
		intent.putExtra(Radio94182_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		intent.putExtra(Radio94182_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the loader and expander while an earlier request is still running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// signal to helper methods that they should stop
				cancelled = true;

				// tell any Runnables/Threads that should be stopped that they should stop
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}
		
		// Cancel intents are still passed to super and queued; onHandleIntent treats them as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written, so it is left running instead
		// of being cancelled on destroy.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long playlistMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000 /* 24 hours */);
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					// load the playlist unless it is older than the maximum age
					Playlist newPlaylist = loadPlaylist(playlistFilename, playlistMaxAge);
					// abort if the loading or expansion processes were cancelled
					if (cancelled || (loader != null && loader.isCancelled())
									 || (expander != null && expander.isCancelled())) {
						// Cancellation is checked before the result, so a playlist that finished
						// loading just as a cancel arrived is still reported as CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
						return;
					} else if (newPlaylist != null) {
						// if loading was successful, broadcast intent to let UI know
						if (newPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is replaced only on success, so a failed or stale
							// load keeps the previous playlist available to expand and save.
							currentPlaylist = newPlaylist; 
							loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcaster.sendBroadcast(loadedIntent);
						}
						return;
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist (for example STALE or NOT_FOUND) goes in
						// the extra, so the UI can tell why nothing was loaded.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						localBroadcaster.sendBroadcast(notLoadedIntent);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the playlist left by the last successful load or by
				// setCurrentPlaylist; with none, ERROR_EXPANDING is broadcast.
				Playlist newPlaylist = currentPlaylist;
				String oldPlaylistId = null;
				if (newPlaylist != null) {
					oldPlaylistId = newPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// get the resources to use to expand playlist
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// A missing filename gives null, and !"".equals(null) is true, so the save still
				// runs; savePlaylist then rejects the null name and broadcasts ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(intent.getStringExtra(EXTRA_FILENAME))
												   && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// now expand the playlist
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, newPlaylist.id);
					return;
				} else if (newPlaylist != null) {
					// expand the playlist from the resource arrays
					Resources res = getResources();
					if (res != null) {
						// A new expander is created for each request, so the cancel check below
						// only sees a cancel of this run.
						expander = new Playlist.PlaylistExpander(newPlaylist.id, newPlaylist.name);
						newPlaylist = expandPlaylist(res, filesResId, titlesResId, descriptionsResId,
													 trackTypesResId, newPlaylist);
					} else {
						newPlaylist = null;
					}
				}
				
				// notify UI if cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}

				if (newPlaylist != null) {
					// if expansion was successful, broadcast intent to let UI know
					setStatus(PlaylistStatus.EXPANDED);
					// This runs before currentPlaylist is replaced below, so AudioService is given
					// the newly expanded playlist directly.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist; 
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						localBroadcaster.sendBroadcast(loadedIntent);
					}
					// save the expanded playlist if requested
					if (saveAfterExpanding) {
						// The filename is read again here because only its emptiness was kept in
						// saveAfterExpanding.
						final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
						savePlaylist(newPlaylist, playlistFilename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist newPlaylist = currentPlaylist;
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the playlist from the last load or expand; if there is none, savePlaylist
				// broadcasts ERROR_SAVING.
				savePlaylist(newPlaylist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing since onStartCommand picks up this request
			}
		}
	} // onHandleIntent()

	// NOTE: intents must use EXTRA_FILENAME to specify output filename
	private void savePlaylist(Playlist newPlaylist, String playlistFilename) {
		// A null playlist, null filename or empty filename skips the save and falls through to the
		// ERROR_SAVING broadcast at the end.
		if (newPlaylist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigning the field lets onDestroy see this loader, which it leaves running while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(newPlaylist);
			if (loader == null)
				return;
			try {
				loader.save(this, playlistFilename);
				// if saving was successful, broadcast intent to let UI know
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFilename);
				return;
			} catch (IOException e) {
				// An IOException also falls through to the ERROR_SAVING status and broadcast after
				// the if block.
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	// NOTE: intents must use EXTRA_FILENAME to specify output filename
	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(savedIntent);
	}

	// NOTE: intents must pass the filename in EXTRA_FILENAME if it is relevant
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes in every error so receivers can tell which stage failed, such as
		// CANCELLED_EXPANDING or ERROR_SAVING.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcaster.sendBroadcast(errorIntent);
	}
	
	/* === Helper methods for running loaders or expanders on the background thread === */

	private Playlist expandPlaylist(Resources res, int filesResId, int titlesResId,
			int descriptionsResId,int trackTypesResId,	Playlist newPlaylist) {
		final String[] files = res.getStringArray(filesResId);
		final String[] titles = res.getStringArray(titlesResId);
		final String[] descriptions = res.getStringArray(descriptionsResId);
		final String[] trackTypes = res.getStringArray(trackTypesResId);

		// The expander copies the source playlist's metadata, then adds the files, titles,
		// descriptions and track types taken in parallel from the arrays before build returns the
		// new playlist.
		if (expander != null) {
			expander.author = newPlaylist.author; // set author
			expander.category = newPlaylist.category; // set category
			expander.title = newPlaylist.title; // set title
			expander.description = newPlaylist.description; // set description
			
		    return expander.expand(files, titles, descriptions, trackTypes).build();
		} else {
			return null;
		}
	}

	private Playlist loadPlaylist(String playlistFilename, long playlistMaxAge) {
		Playlist newPlaylist = null;
		
		// Assigned to the field before loading so a cancel from onStartCommand can mark this
		// loader as cancelled.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before load(), so the time spent opening does not add to the
				// age.
				long then = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// A cancelled or failed load leaves the status unchanged and returns null.
				if (loader.isCancelled() || loader.hasFailed()) {
					// if loader's status has been set to cancelled or error,
					// then don't do anything
				} else {
					// time since playlist last updated is
					// difference between now and when it was saved previously
					long lastSaved = loader.timestamp;
					long age = then - lastSaved;
					// Example with maxAge 86,400,000: a playlist saved 90,000,000 ms earlier has
					// age 90,000,000, which is over the limit, so the result is STALE and null. A
					// negative age, from a save time later than now, also counts as stale. A
					// maxAge of 0 or less accepts any age.
					if (playlistMaxAge > 0 && (age < 0 || age > playlistMaxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						newPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// Checked before IOException because FileNotFoundException is its subclass; a
				// missing file gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);							
			}
		}
		
		return newPlaylist;
	}

	private void setStatus(PlaylistStatus newStatus) {
		// Kept in memory for broadcasts and onDestroy, and stored in preferences so the static
		// getters can read it from other components.
		status = newStatus;
		saveStatus(STATUS_PREF_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step runs
				// on the worker thread.
				editor.commit();
			}
		}
	}
	
	/* === Resource-management/getter methods === */

	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned until a status has been stored. Stored values come only from
		// saveStatus via name(), so valueOf maps them back to the same constants.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, 0);
		if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
			final String statusStr = prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// check for playlists that are currently being loaded or expanded
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while saving or expanding, since an expand can end with a save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

}
