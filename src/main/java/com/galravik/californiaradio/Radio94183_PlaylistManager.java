/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome twice: as a PlaylistStatus committed to shared preferences and as a
 * local broadcast. Load reads a file through PlaylistLoader, can reject it as stale, passes it to
 * AudioService and makes it the static current playlist. Expand builds a new playlist from four
 * string-array resources through PlaylistExpander and can go on to save it; save writes the
 * current playlist through PlaylistLoader. A cancel intent is acted on in onStartCommand on the
 * main thread, which sets the volatile fields that the worker checks between steps.
 */
package com.galravik.californiaradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.galravik.californiaradio.Playlist.PlaylistExpander;
import com.galravik.californiaradio.Playlist.PlaylistLoader;
import com.galravik.californiaradio.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on a worker thread. Status is also persisted
 * to shared preferences so other components can query it through getStatus without binding.
 */
public class Radio94183_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate, so every broadcast helper needs onCreate to have run; broadcasts reach only
	 * receivers in this process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * broadcastError and the not-loaded broadcast read this field, so the matching setStatus call
	 * must come before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel whatever
	 * loader or expander the worker last created.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Only onStartCommand sets this flag and nothing in this class clears it, so it stays true for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelled;

	// will always be referencing the latest (loaded or expanded) playlist
	private static Playlist currentPlaylist;

	/**
	 * Every action and broadcast name starts with this prefix; getPrefix exposes it so receivers
	 * can match the broadcast actions.
	 */
	private static final String actionPrefix = "com.galravik.californiaradio.Radio94183.PlaylistManager.";
	private static final String extraPrefix = "com.galravik.californiaradio.PlaylistManager.extra.";
	private static final String PREFERENCES_NAME = "com.galravik.californiaradio.Radio94183.PlaylistManager";
	private static final String CATEGORY_DEFAULT = Intent.CATEGORY_DEFAULT;

	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	
	/**
	 * Each broadcast carries CATEGORY_DEFAULT, so a receiver's filter must accept that category.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";

	private static final String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";
	private static final String EXTRA_FILENAME = extraPrefix + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = extraPrefix + "STATUS";
	
	public Radio94183_PlaylistManager() {
		super("Radio94183_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. If the extra is missing,
	 * onHandleIntent uses one day instead (24 * 60 * 60 * 1000 = 86400000 ms).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio94183_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed without throwing, no status is set here,
				// so LOADING stays stored and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, with startTime 100000000, timestamp 10000000 and maxAge
					// 86400000, the elapsed time is 90000000, which exceeds the limit, so the
					// result is STALE. A negative value (a timestamp after startTime) also counts
					// as stale.
					long elapsedTime = startTime - loader.timestamp;
					if (maxAgeMillis > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent makes it
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the committed value rather than the field, so it works from any component with a
	 * Context. Preferences persist, so a status left by an interrupted run remains until the next
	 * setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = 
				context.getSharedPreferences(PREFERENCES_NAME, 0);
		if (preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getPrefix() {
		return actionPrefix;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty filename, or a null playlist, gives ERROR_SAVING and an error broadcast
	 * without touching the loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			// invalid playlist or filename
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// save a playlist
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, and the SAVING status set just before makes
			// onDestroy leave this loader running.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (success) {
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} else {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field feeds the EXTRA_STATUS of broadcasts from this instance. The stored copy is what
	 * getStatus and the is* helpers see.
	 */
	private void setStatus(PlaylistStatus status2) {
		status = status2;
		storeStatus("STATUS", status2);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so a later getStatus call sees the new value at once.
	 */
	private void storeStatus(String statusName, PlaylistStatus status) {
    	SharedPreferences preferences = 
    			getSharedPreferences(PREFERENCES_NAME, 0);
    	if (preferences != null) {
	    	SharedPreferences.Editor editor = preferences.edit();
	    	if (editor != null) {
	    		editor.putString(statusName, status.name());
	    		editor.commit();
	    	}
    	}
    }
	
	/**
	 * Both the filename and the id are optional, and each one is added only when it is non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers test the status stored in preferences, not this instance's field.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus theStatus = getStatus(context);
		return theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus theStatus = getStatus(context);
		return theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Saves are exempt, so a write in progress is not marked cancelled when the service is
		// destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		long maxAgeMillis = 86400000L;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before validation, so isLoadingOrExpanding reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The expander checked here may be left over from an earlier expand in this
					// same instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// canceled while loading
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// An exception was caught while loading, or the playlist was stale;
						// either way loadPlaylist returned null.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if the loader failed without an exception.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (Radio94183_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					// A missing id defaults to 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException. Callers must supply
					// all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Radio94183_PlaylistManager.EXTRA_FILENAME);
					// Only an empty filename turns saving off. A null filename with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean shouldSave = !("".equals(filename)) &&
							intent.getBooleanExtra(
									Radio94183_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// The flag is checked only once, before expansion starts. A cancel that
					// arrives later reaches the expander through onStartCommand.
					if (cancelled) {
						// canceled at startup
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
			        	final Resources r = getResources();
			        	if (r != null) {
			        		// The expander is stored in the field before expand runs, so a
			        		// concurrent cancel can reach it.
			        		expander = new PlaylistExpander(playlist.id, playlist.name);
			        		if (expander != null) {
				        		final String[] files = r.getStringArray(filesResId);
				        		final String[] titles = r.getStringArray(titlesResId);
				        		final String[] descriptions = r.getStringArray(descriptionsResId);
				        		final String[] trackTypes = r.getStringArray(trackTypesResId);
				        		expander.description = playlist.description;
				        		expander.author = playlist.author;
				        		expander.category = playlist.category;
				        		expander.title = playlist.title;
				        		expandedPlaylist =
				        				expander.expand(files, titles, descriptions, trackTypes).build();
			        		}
			        	}
					}
					if (expander != null && expander.isCancelled()) {
						// canceled while expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist. currentPlaylist switches to
						// it just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success. After a failure or
							// cancel, the previous playlist stays current.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast and overwrites EXPANDED in
						// preferences, so the stored status ends as SAVED or ERROR_SAVING.
						if (shouldSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (Radio94183_PlaylistManager.ACTION_SAVE.equals(action)) {
				// This saves whatever playlist is current, whether it was loaded or expanded. If
				// there is none, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(Radio94183_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (Radio94183_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without a start id ends the whole service, and onDestroy then cancels
				// any running expander and any loader that is not saving.
				stopSelf();
			}
		}
		// The cancel intent is still queued here, and onHandleIntent ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}

}
