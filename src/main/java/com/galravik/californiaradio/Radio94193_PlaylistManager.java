/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus through
 * setStatus, which keeps it in a volatile field and in private SharedPreferences, so the static
 * helpers can read it from any ContextWrapper. LOAD reads a file through a PlaylistLoader and
 * publishes the result as the static current playlist. EXPAND needs that playlist, builds a larger
 * one from resource arrays and may save it, and SAVE writes the current playlist. CANCEL is caught
 * in onStartCommand, which runs on the main thread, so it can flag work that the worker thread is
 * already doing.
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

public class Radio94193_PlaylistManager extends IntentService {
	/**
	 * Actions are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
	 * "action.CANCEL"; getPrefix returns it so callers can build the same strings.
	 */
	private static final String ACTION_PREFIX = "com.galravik.californiaradio.Radio94193.PlaylistManager.";
	private static final String PREFS_NAME = "com.galravik.californiaradio.Radio94193" +
												".PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
    /**
     * These fields are written on the worker thread and read or changed from onStartCommand and
     * onDestroy on the main thread, so volatile makes each write visible across threads.
     * playlistIo holds whichever loader ran last, whether it was loading or saving.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL and not cleared anywhere in this class, so every later LOAD or EXPAND on
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared with the rest of the package and outlives a destroyed service
	 * instance; a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;

	public Radio94193_PlaylistManager() {
		super("Radio94193_PlaylistManager");
	}
	
	public static String getPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status, not the field, so they work without a service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper con) {
		PlaylistStatus status = getStatus(con);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper con) {
		PlaylistStatus status = getStatus(con);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper con) {
		PlaylistStatus status = getStatus(con);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper con) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = con.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			String name = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}

		return status;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * falls back to 86400000 ms, which is one day.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, ctx, Radio94193_PlaylistManager.class);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish so the file write is not cut off, while a pending or
		// running load is marked cancelled. An expander is cancelled in either case.
		if(status != PlaylistStatus.SAVING) {
			if(playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning())) {
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if((ACTION_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A null or empty name fails before any loader is created, so playlistIo may still
				// hold an older loader.
				if(fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				
				// A cancel during loadPlaylist discards even a playlist that was returned, and no
				// PLAYLIST_LOADED broadcast is sent.
				if(cancelled || (playlistIo != null && playlistIo.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if(playlist != null) {
					if(playlist != null) {
						Intent returnIntent = new Intent();
						returnIntent.setAction("com.galravik.californiaradio.Radio94193.PlaylistManager.broadcast.PLAYLIST_LOADED");
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						returnIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", fileName);
						returnIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						localBroadcastManager.sendBroadcast(returnIntent);
					}
					return;
				}

				// The playlist is null but nothing was cancelled, so STATUS carries what
				// loadPlaylist recorded, such as STALE, NOT_FOUND or ERROR_LOADING. Receivers can
				// use it to tell an old file from a missing one.
				Intent returnIntent = new Intent();
				returnIntent.setAction("com.galravik.californiaradio.Radio94193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
				returnIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS", status.name());
				returnIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", fileName);
				localBroadcastManager.sendBroadcast(returnIntent);
			}
			else if((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so the checks and the expansion below all use the same playlist
				// even if the static field changes meanwhile.
				Playlist oldPlaylist = currentPlaylist;

				if(oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String oldPlaylistId = oldPlaylist.id;
				// Each id defaults to 0, so callers must supply all four ids for getStringArray to
				// find the arrays.
				int fileResId = intent.getIntExtra("com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID", 0);
				int titleResId = intent.getIntExtra("com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descrResId = intent.getIntExtra("com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypeResId = intent.getIntExtra("com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fileName = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME");
				// The flag needs a non-empty name. A null name still passes this test, but
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(fileName)
					&& intent.getBooleanExtra("com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				Playlist newPlaylist = null;

				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else if(oldPlaylist != null) {
					Resources res = getResources();
					if(res != null) {
						playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						if(playlistExpander != null) {
							String[] files = res.getStringArray(fileResId);
							String[] titles = res.getStringArray(titleResId);
							String[] descrs = res.getStringArray(descrResId);
							String[] trackTypes = res.getStringArray(trackTypeResId);
							// Carry the old playlist's metadata over to the expanded one
							playlistExpander.author = oldPlaylist.author;
							playlistExpander.description = oldPlaylist.description;
							playlistExpander.title = oldPlaylist.title;
							playlistExpander.category = oldPlaylist.category;
							newPlaylist = playlistExpander.expand(files, titles, descrs, trackTypes).build(); 
						}
					}
				}

				// A cancel that arrives during expand keeps currentPlaylist unchanged and reports
				// the id of the old playlist.
				if(playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}

				if(newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the new playlist before currentPlaylist is switched to
					// it.
					AudioService.onPlaylistExpanded(newPlaylist);

					if(newPlaylist != null) {
						Intent returnIntent = new Intent();
						returnIntent.setAction("com.galravik.californiaradio.Radio94193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						returnIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						localBroadcastManager.sendBroadcast(returnIntent);
					}
					// savePlaylist moves the status on from EXPANDED to SAVING and then to SAVED
					// or ERROR_SAVING, and sends its own broadcast.
					if(saveAfterExpanding) {
						savePlaylist(newPlaylist, fileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			}
			else if((ACTION_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			}
			else if((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// This runs when the intent is delivered, ahead of the queued work, so it can flag the
			// loader and expander that the worker thread is using. stopSelf leads to onDestroy,
			// which repeats the cancellation, and super still queues this intent, which
			// onHandleIntent ignores.
			if((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;

				if(playlistIo != null) {
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		playlistIo = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(playlistIo != null) {
			try {
				// The time is taken before loading, so age is measured from the request. With
				// maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age 90000000
				// exceeds the limit, the status becomes STALE and null is returned.
				long now = System.currentTimeMillis();
				playlistIo.load(this, fileName);
				// A cancelled or failed load returns null without changing the status.
				if(playlistIo.isCancelled() || playlistIo.hasFailed()) {
					return (playlist);
				}
				long ageMillis = now - playlistIo.timestamp;
				// A negative age means a timestamp in the future, which also counts as STALE. With
				// maxAgeMillis 0 the playlist is always built.
				if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = playlistIo.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}

		return(playlist);
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if(playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// This replaces playlistIo with a loader for the save. onDestroy then sees status SAVING
		// and leaves it running.
		playlistIo = new Playlist.PlaylistLoader(playlist);
		if(playlistIo == null) {
		    return;
		}
		
		try {
			playlistIo.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * The field feeds broadcasts in this process, and the stored copy serves getStatus. commit
	 * writes synchronously, so a getStatus call right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}
	
	private void storeStatus(String name, PlaylistStatus status) {
		SharedPreferences state = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(state != null) {
			SharedPreferences.Editor editor = state.edit();
			if(editor != null) {
				editor.putString(name, status.name());
				// commit writes at once instead of in the background, so a getStatus call made
				// right after sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent returnIntent = new Intent();
		returnIntent.setAction("com.galravik.californiaradio.Radio94193.PlaylistManager.broadcast.PLAYLIST_SAVED");
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		returnIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(returnIntent);
	}
	
	/**
	 * STATUS comes from the field, so callers call setStatus first. The file name and playlist id
	 * are added only when they are not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent returnIntent = new Intent();
		returnIntent.setAction("com.galravik.californiaradio.Radio94193.PlaylistManager.broadcast.ERROR");
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		returnIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS", status.name());
		if(fileName != null) {
			returnIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", fileName);
		}
		if(playlistId != null) {
			returnIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(returnIntent);
	}
}
