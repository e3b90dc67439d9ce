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
 * An {@link IntentService} subclass for handling asynchronous playlist loading, expansion and
 * saving requests and sending back status updates as local broadcasts.
 */

public class Radio94198_PlaylistManager extends IntentService {

	/**
	 * Load a playlist file and send a PLAYLIST_LOADED broadcast if the load succeeded, a
	 * PLAYLIST_NOT_LOADED broadcast if not, or an ERROR broadcast if it was cancelled or no
	 * filename was given.
	 */
	private static final String LOAD_ACTION =
			"com.galravik.californiaradio.Radio94198.PlaylistManager.action.LOAD";

	/**
	 * Expand the current playlist with the string arrays given by the *_RES_ID extras and send a
	 * PLAYLIST_EXPANDED broadcast if the expansion succeeded, or an ERROR broadcast if not.
	 * Optionally saves the expanded playlist to FILENAME afterwards.
	 */
	private static final String EXPAND_ACTION =
			"com.galravik.californiaradio.Radio94198.PlaylistManager.action.EXPAND";

	/**
	 * Save the current playlist to FILENAME and send a PLAYLIST_SAVED broadcast if the save
	 * succeeded, or an ERROR broadcast if not.
	 */
	private static final String SAVE_ACTION =
			"com.galravik.californiaradio.Radio94198.PlaylistManager.action.SAVE";

	/**
	 * Cancel an in-progress playlist loading or expansion.
	 */
	private static final String CANCEL_ACTION =
			"com.galravik.californiaradio.Radio94198.PlaylistManager.action.CANCEL";
	
	/**
	 * Loading succeeded.
	 */
	private static final String PLAYLIST_LOADED_ACTION =
			getPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Loading failed.
	 */
	private static final String PLAYLIST_NOT_LOADED_ACTION =
			getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Save succeeded.
	 */
	private static final String PLAYLIST_SAVED_ACTION =
			getPrefix() + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Expansion succeeded.
	 */
	private static final String PLAYLIST_EXPANDED_ACTION =
			getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Loading, saving or expansion failed or was cancelled.
	 */
	private static final String ERROR_ACTION =
			getPrefix() + "broadcast.ERROR";

	/**
	 * The id of the playlist concerned, if any.
	 */
	private static final String EXTRA_PLAYLIST_ID =
			"com.galravik.californiaradio.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The current status, given as the name of a PlaylistStatus. Sent back with ERROR and
	 * PLAYLIST_NOT_LOADED broadcasts.
	 */
	private static final String EXTRA_STATUS =
			"com.galravik.californiaradio.PlaylistManager.extra.STATUS";

	/**
	 * The filename of a playlist to load or save.
	 */
	private static final String EXTRA_FILENAME =
			"com.galravik.californiaradio.PlaylistManager.extra.FILENAME";

	/**
	 * The maximum age in milliseconds of a stored playlist that is accepted when loading.
	 * A value of 0 or less disables the age check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Resource id of the string array of filenames used for expansion.
	 */
	private static final String EXTRA_FILES_RES_ID =
			"com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Resource id of the string array of titles used for expansion.
	 */
	private static final String EXTRA_TITLES_RES_ID =
			"com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Resource id of the string array of descriptions used for expansion.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Resource id of the string array of track types used for expansion.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Save the expanded playlist to FILENAME afterwards, then send a PLAYLIST_SAVED (or ERROR)
	 * broadcast.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Key under which the status name is stored in the shared preferences; writeStatus and
	 * getStatus must use the same key and the same preferences file name.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * The last status set by this service. It is also stored in the shared preferences;
	 * use getStatus() to query it from elsewhere.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Default for getIntExtra when a *_RES_ID extra is absent.
	 */
	private static final int NO_RES_ID = 0;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives a single intent and service instance within the process;
	 * EXPAND and SAVE both work on it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread. Once true, it stays true for this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The name given to super is used for the worker thread that runs onHandleIntent.
	 */
	public Radio94198_PlaylistManager() {
		super("Radio94198_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the given playlist file without an age check.
	 * 
	 * @param context The context the intent is created for.
	 * @param filename The playlist filename to load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadintent = new Intent(LOAD_ACTION, null, context,
				Radio94198_PlaylistManager.class);
		loadintent.putExtra(EXTRA_FILENAME, filename);		
		// 0 turns the age check off; without this extra, onHandleIntent falls back to 24 hours.
		loadintent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadintent;
	}

	/**
	 * Loads a playlist file.
	 * 
	 * @param filename A playlist filename to load.
	 * @param maxAgeMillis The maximum accepted age of the stored playlist, or 0 or less to
	 *    accept any age.
	 * @return The playlist, or null if loading failed, was cancelled or the playlist is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (this.loader == null) return null;
		try {
			final long currentMillis = System.currentTimeMillis();
			final Playlist playlist;
			this.loader.load(this, filename);
			// A loader that reports cancelled or failed after load yields null here and leaves the
			// status as the caller set it (LOADING).
			if (this.loader.isCancelled() || this.loader.hasFailed()) {
				return null;
			}

			// Example: currentMillis 10,000 and timestamp 4,000 give age 6,000, which is STALE
			// for a maxAgeMillis of 5,000. A negative age (file time in the future) is also STALE.
			final long age = currentMillis - this.loader.timestamp;
			if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = this.loader.createPlaylist(this);
			// FRESH is set only after createPlaylist returns; an IOException from it ends as
			// ERROR_LOADING.
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException fnfex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioex) {
			ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return null;
	}

	/**
	 * Lets other components query the status persisted by writeStatus; gives UNKNOWN if nothing is
	 * stored. A stored name that is not a PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.galravik.californiaradio.Radio94198.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Static and instance-free because the static broadcast action fields call it during class
	 * initialisation; receivers must use the same prefix.
	 */
	public static String getPrefix() {
		return "com.galravik.californiaradio.Radio94198.PlaylistManager.";
	}

	/**
	 * Replaces the playlist that later EXPAND and SAVE requests use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to the given file. Whether or not saving succeeded is sent back as a
	 * local broadcast.
	 * 
	 * @param playlist A playlist to save.
	 * @param filename The filename to save it to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips writing and ends as ERROR_SAVING with
		// an ERROR broadcast, the same as a failed write.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				return;
			} catch (IOException ioex) {
				ioex.printStackTrace();
				// fall through
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	/**
	 * The status is also persisted so getStatus in other components sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS, status);
	}

	private void sendPlaylistSaved(String filename) {
		Intent saved = new Intent();
		saved.setAction(PLAYLIST_SAVED_ACTION);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saved);
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(
				"com.galravik.californiaradio.Radio94198.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so a getStatus right after sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status, so callers set the status before calling this.
	 */
	private void sendError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(ERROR_ACTION);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Is an expansion currently running, according to the stored status?
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is a loading or expansion currently running, according to the stored status?
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is a save or expansion currently running, according to the stored status?
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any broadcast is sent; onCreate runs before onStartCommand and
		// onHandleIntent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while the status is SAVING, so destroying the service
		// does not abort a running save.
		if (this.status != PlaylistStatus.SAVING && this.loader != null &&
				(this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Handle the load, expand and save actions. Results are sent back as local broadcasts.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// An IntentService can be handed a null intent, which is ignored here.
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// LOADING is stored before the filename is checked, so it is briefly visible even
				// for a request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 h = 86,400,000 ms; this applies only when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24L * 60L * 60L * 1000L); // 24 hours
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancelled load is reported as an error, even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else if (playlist != null) {
						final Intent loaded = new Intent();
						loaded.setAction(PLAYLIST_LOADED_ACTION);
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only on success; failed or cancelled loads keep the previous
						// playlist.
						currentPlaylist = playlist;
						loaded.putExtra(EXTRA_FILENAME, filename);
						loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loaded);
					} else {
						final Intent loaderror = new Intent();
						loaderror.setAction(PLAYLIST_NOT_LOADED_ACTION);
						loaderror.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
						// the loader returned null without setting a status.
						loaderror.putExtra(EXTRA_STATUS, this.status.name());
						loaderror.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loaderror);
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final String playlistId;
				final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				final String filename;
				final boolean shouldSave;
				final Resources resources;
				final Playlist loadedPlaylist;
				Playlist expandedPlaylist = null;

				// Expansion needs a playlist from an earlier load or setCurrentPlaylist; without
				// one the ERROR broadcast carries no playlist id.
				loadedPlaylist = getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;

					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, NO_RES_ID);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, NO_RES_ID);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, NO_RES_ID);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, NO_RES_ID);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still counts as non-empty here; savePlaylist then reports
					// ERROR_SAVING.
					shouldSave = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this point skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
						return;
					} else if ((resources = getResources()) != null &&
							(this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
							loadedPlaylist.name)) != null) {
						// Expansion runs in the current thread and blocks until it is done.
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The expanded playlist inherits the metadata of the loaded one; id and
						// name come from the constructor.
						this.expander.title = loadedPlaylist.title;
						this.expander.description = loadedPlaylist.description;
						this.expander.author = loadedPlaylist.author;
						this.expander.category = loadedPlaylist.category;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
								.build();
					}
					// Expansion may have been cancelled while it was running.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						final Intent expanded = new Intent();
						expanded.setAction(PLAYLIST_EXPANDED_ACTION);
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist see the
						// expanded playlist.
						currentPlaylist = expandedPlaylist;
						expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expanded);
						// The save runs after the EXPANDED broadcast, so a failed save only adds
						// an ERROR broadcast and the expansion stands.
						if (shouldSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				// savePlaylist sets SAVING again itself; with no current playlist it ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (CANCEL_ACTION.equals(action)) {
				// Do this in onStartCommand(), not onHandleIntent().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel ongoing loading or expansion immediately.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			// onStartCommand runs on the main thread, so cancelling here takes effect while
			// onHandleIntent is still busy on the worker thread.
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Ends the service, which also cancels through onDestroy; requests queued behind the
			// current one are not handled.
			stopSelf();
		}
		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
