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

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread, in arrival
 * order. Each step's status is persisted, so other components can query it through the static
 * helpers without binding to the service.
 */
public class Radio94199_PlaylistManager extends IntentService {
	private static final String BROADCAST_NAME_PREFIX = "com.galravik.californiaradio.Radio94199.PlaylistManager.";
	private static final String EXTRA_NAME_PREFIX = "com.galravik.californiaradio.PlaylistManager.";

	/**
	 * An action to tell the service to cancel the current operation.
	 */
	private static final String ACTION_CANCEL = BROADCAST_NAME_PREFIX + "action.CANCEL";
	/**
	 * An action to tell the service to load the playlist.
	 */
	private static final String ACTION_LOAD = BROADCAST_NAME_PREFIX + "action.LOAD";
	/**
	 * An action to tell the service to save the playlist.
	 */
	private static final String ACTION_SAVE = BROADCAST_NAME_PREFIX + "action.SAVE";
	/**
	 * An action to tell the service to expand the playlist.
	 */
	private static final String ACTION_EXPAND = BROADCAST_NAME_PREFIX + "action.EXPAND";
	/**
	 * A broadcast to notify listeners that the playlist has been loaded.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_NAME_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * A broadcast to notify listeners that the playlist has been expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_NAME_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * A broadcast to notify listeners that the playlist has been saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_NAME_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * A broadcast to notify listeners that the playlist could not be loaded.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_NAME_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * A broadcast to notify listeners that there was an error loading,
	 * expanding, or saving the playlist.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_NAME_PREFIX + "broadcast.ERROR";
	/**
	 * The filename of the playlist.
	 */
	private static final String EXTRA_FILENAME = EXTRA_NAME_PREFIX + "extra.FILENAME";
	/**
	 * The ID of the playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_NAME_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * The maximum age of the saved playlist file.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NAME_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * A flag indicating whether to save the playlist after expanding it.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAME_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * The resource ID for the files to expand.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_NAME_PREFIX + "extra.FILES_RES_ID";
	/**
	 * The resource ID for the titles to expand.
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_NAME_PREFIX + "extra.TITLES_RES_ID";
	/**
	 * The resource ID for the descriptions to expand.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAME_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	/**
	 * The resource ID for the track types to expand.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAME_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * The current status of the manager.
	 */
	private static final String EXTRA_STATUS = EXTRA_NAME_PREFIX + "extra.STATUS";

	/**
	 * The prefix ends with ".", so dropping the last character gives the preferences file name
	 * "com.galravik.californiaradio.Radio94199.PlaylistManager".
	 */
	private static final String PREFS_NAME = BROADCAST_NAME_PREFIX.substring(0, BROADCAST_NAME_PREFIX.length()-1);
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty. Every LOAD, EXPAND and SAVE reads or replaces this one shared playlist.
	 */
	private static Playlist loadedPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Constructor needing just an instance name for the manager worker thread.
	 */
	public Radio94199_PlaylistManager() {
		super("Radio94199_PlaylistManager");
	}

	/**
	 * Reads the persisted value rather than the field, so it works when the service is not
	 * running. Returns UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Keeps the field and the preference in step. sendErrorBroadcast reports the field, so the
	 * status must be set before that call.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	private void saveStatus(String preference, PlaylistStatus e) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(preference, e.name());
				// commit writes synchronously, so getStatus in another component sees the new
				// status as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		Radio94199_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio94199_PlaylistManager.class);
		intent.putExtra(Radio94199_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any saved file is
		// accepted however old it is.
		intent.putExtra(Radio94199_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getPrefix() {
		return BROADCAST_NAME_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get a reference to the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel is handled here, as the intent arrives, because onHandleIntent only sees it after the
	 * running operation finishes.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 86,400,000 ms, which is 24 hours.
				// createLoadIntent always sets the extra to 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				// A missing or empty filename reports ERROR_LOADING without reading storage.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast so receivers calling
							// getCurrentPlaylist already see it.
							loadedPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, filename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
					}
					else {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING
						// when storage reports cancellation or failure without throwing.
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent2);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				Playlist loadedPlaylist = getCurrentPlaylist();
				if (loadedPlaylist != null) {
					final String playlistId = loadedPlaylist.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename still passes this check,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, loadedPlaylist.id);
						return;
					}
					// We're doing an expand
					else {
						if (loadedPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
								if (expander != null) {
									// All four resource IDs must be supplied, because the extras
									// default to 0 and 0 is never a valid resource ID.
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.title = loadedPlaylist.title;
									expander.author = loadedPlaylist.author;
									expander.description = loadedPlaylist.description;
									expander.category = loadedPlaylist.category;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel that arrives during the build reports CANCELLED_EXPANDING even when
					// build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one, so a later SAVE
							// writes the expanded tracks.
							Radio94199_PlaylistManager.loadedPlaylist = expandedPlaylist;
							intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(intent2);
						}
						// The save runs after the expanded broadcast, and its outcome is broadcast
						// separately as saved or error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is currently shared. If it is null, or the filename is
				// null or empty, the result is ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing
			}
		}
	}

	/**
	 * Loads a playlist from a file.
	 * @param filename The filename of the playlist.
	 * @param maxAgeMillis The maximum age of the saved file in milli-seconds.
	 * @return Loaded playlist, or null if it could not be used.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so time spent reading does not count toward
				// the file's age.
				long t = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = t - loader.timestamp;
					// If we won't use the loaded playlist because it's too old, return null
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass and would otherwise be caught there.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the playlist.
	 * @param playlist Playlist to save.
	 * @param filename Filename of the saved playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Returning here skips the error path below, which is reached on invalid arguments
				// or an IOException.
				sendSavedBroadcast(filename);
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Broadcast that playlist has been saved.
	 */
	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast error.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is the one set just before this call.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// While saving, the storage is not marked cancelled when the service is destroyed. Only a
		// pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
