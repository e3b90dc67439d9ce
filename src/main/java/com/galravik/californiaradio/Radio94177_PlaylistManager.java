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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a background
 * thread.
 */
public class Radio94177_PlaylistManager extends IntentService {

/* *************************          Static Members          ********************************* */
	
	// Playlist objects for expanding and loading
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Both fields are volatile because onHandleIntent replaces them on the worker thread, while
	 * onStartCommand and onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// The playlist that was most recently loaded/expanded
	private static Playlist currentPlaylist;
/* *************************          Member Variables        ********************************* */
	
	// This variable is set to true if the loading or expanding process is cancelled.
	private volatile boolean cancelled;
	
	// Local broadcast manager to provide feedback to the application UI
	private LocalBroadcastManager localBroadcastManager;
	
	// Status of the Playlist Manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
/* ************************          Intent Key Names         ********************************* */	
	private static final String EXTRA_KEY_PREFIX = "com.galravik.californiaradio.PlaylistManager.extra.";

	// Playlist manager extras
	public static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "PLAYLIST_ID";
	/**
	 * EXPAND resource array IDs. Each defaults to 0 when absent and is passed unchanged to
	 * Resources.getStringArray, so callers must supply all four.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "DESCRIPTIONS_RES_ID";
	
	// Playlist manager extras for status broadcasts and load requests
	public static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "STATUS";
	/**
	 * Read as a long. When absent, onHandleIntent uses one day; 0 or less turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "MAX_AGE_MILLISECS";
	
	// EXPAND extra: if true, the expanded playlist is saved under the FILENAME extra afterwards.
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX +
															"SAVE_AFTER_EXPANDING";

	public static final String ACTION_LOAD   = "com.galravik.californiaradio." +
											   "Radio94177.PlaylistManager.action." +
											   "LOAD";
	public static final String ACTION_EXPAND = "com.galravik.californiaradio." +
											   "Radio94177.PlaylistManager.action." +
											   "EXPAND";
	public static final String ACTION_SAVE   = "com.galravik.californiaradio." +
											   "Radio94177.PlaylistManager.action." +
											   "SAVE";
	public static final String ACTION_CANCEL = "com.galravik.californiaradio." +
											   "Radio94177.PlaylistManager.action." +
											   "CANCEL";
	
/* ************************          Intent Action Key Names          ********************************* */
	
	private static final String ACTION_BROADCAST_KEY_PREFIX =
			"com.galravik.californiaradio.Radio94177.PlaylistManager.broadcast.";

	public static final String ACTION_PLAYLIST_LOADED     = ACTION_BROADCAST_KEY_PREFIX +
															"PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED   = ACTION_BROADCAST_KEY_PREFIX +
															"PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED      = ACTION_BROADCAST_KEY_PREFIX +
															"PLAYLIST_SAVED";
	
	// Action to broadcast when the playlist was not loaded for any reason.
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_KEY_PREFIX +
															"PLAYLIST_NOT_LOADED";
	
	// Action to broadcast if an error occurred with the operation: ERROR_LOADING, ERROR_EXPANDING,
	// or ERROR_SAVING. The action is also broadcast if the loading or expansion operation was
	// cancelled.
	public static final String ACTION_ERROR				  = ACTION_BROADCAST_KEY_PREFIX +
															"ERROR";

	/**
	 * Name of the SharedPreferences file holding STATUS. getStatus and putStatus must both use
	 * this name with MODE_PRIVATE.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES_KEY = 
			               			"com.galravik.californiaradio."+
			               			"Radio94177.PlaylistManager";

	// Key prefix for preference keys
	private static final String PREF_KEY_PREFIX = PLAYLIST_MANAGER_PREFERENCES_KEY + '.';

	// Preference key to store the current operation's status
	public static final String STATUS = "STATUS";
	
/* *************************          Static Methods          ********************************* */

	/**
	 * Creates an intent to load the specified playlist file. Note that the returned intent must
	 * still be passed to the {@link IntentService}'s start method to begin the loading process.
	 * 
	 * @param ctx Context used to set the "Intent.class" destination for the return value.
	 * @param playlistFilename The filename of the playlist file to load.
	 * @return Returns the intent to use to start the {@link IntentService} to load the playlist.
	 */
	static Intent createLoadIntent(Context ctx, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio94177_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A value of 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent
		// would fall back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Do not automatically expire playlists
		return intent;
	}
	
	/**
	 * Reads the status of the Playlist Manager from the preference value with the
	 * {@link #STATUS} key.
	 * 
	 * @param contextWrapper {@link ContextWrapper} whose {@link SharedPreferences} contains the
	 *                       current status of the Playlist Manager.
	 * @return Returns the status of the Playlist Manager.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned while nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_KEY,
                                                                      MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS)) {
			String statusString = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a string that is no PlaylistStatus name.
			// putStatus stores name(), so renaming a constant breaks values that are already
			// stored.
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	/**
	 * Returns the prefix string applied to the preference keys of all playlist manager
	 * preferences.
	 * @return Returns the preference key prefix string.
	 */
	public static String getPrefix() {
		return PREF_KEY_PREFIX;
	}
	
	/**
	 * Returns true if the Playlist Manager is currently expanding a playlist; false otherwise.
	 * 
	 * @param contextWrapper {@link ContextWrapper} whose {@link SharedPreferences} contains the
	 *                       current status of the Playlist Manager.
	 * @return Returns true if the Playlist Manager is currently expanding a playlist; false
	 *         otherwise.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status rather than a service field, so it reflects the last
		// setStatus call from any component in the app.
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if the Playlist Manager is currently loading or expanding a playlist; 
	 * false otherwise.
	 * 
	 * @param contextWrapper {@link ContextWrapper} whose {@link SharedPreferences} contains the
	 *                       current status of the Playlist Manager.
	 * @return Returns true if the Playlist Manager is currently loading or expanding a playlist; 
	 *         false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) ||
			    (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns true if the Playlist Manager is currently saving or expanding a playlist; 
	 * false otherwise.
	 * 
	 * @param contextWrapper {@link ContextWrapper} whose {@link SharedPreferences} contains the
	 *                       current status of the Playlist Manager.
	 * @return Returns true if the Playlist Manager is currently saving or expanding a playlist; 
	 *         false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) ||
			    (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Keeps track of the most recently loaded/expanded playlist.
	 * 
	 * @param playlist The playlist to keep as the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the playlist outlives the service instance for as long as the process runs.
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns the most recently loaded/expanded playlist.
	 * 
	 * @return Returns the most recently loaded/expanded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
/* *************************          Service Methods          ********************************* */
	
	public Radio94177_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio94177_PlaylistManager");
	}
	
	/**
	 * Loads the playlist with the specified filename.
	 * 
	 * @param playlistFilename Filename of the playlist to load.
	 * @param maxAgeMillisecs Maximum age of the playlist; 0 or less means no limit.
	 * @return Returns the loaded playlist on success and null on failure.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so the age is measured against the request
				// time rather than the end of the I/O.
				long nowMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, playlistFilename);

				// Skip the rest if the loading task was cancelled or failed.
				if (!playlistLoader.isCancelled() &&
				    !playlistLoader.hasFailed()) {

					// Example: now 1,000,000 and timestamp 900,000 give an age of 100,000 ms,
					// which is fresh under a one-day limit. A negative age (timestamp in the
					// future) counts as stale whenever a limit applies.
					long playlistAgeMillisecs = nowMillisecs - playlistLoader.timestamp;
					if ((maxAgeMillisecs > 0) &&
					    ((playlistAgeMillisecs < 0) ||
						 ((playlistAgeMillisecs) > maxAgeMillisecs))) {
						// Playlist expired: forget it!
						setStatus(PlaylistStatus.STALE);
					} else {
						// Build the playlist from the loaded data
						playlist = playlistLoader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this handler must stay
				// before the general one. A missing file reports NOT_FOUND, not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null on stale, cancelled, invalidated, missing or unreadable input. After cancel or
		// invalidate the status is left as LOADING.
		return playlist;
	}
	
	/**
	 * Saves the specified playlist to a file with the specified filename.
	 * 
	 * @param playlist Playlist to be saved. If null, ERROR_SAVING is reported.
	 * @param playlistFilename The filename of the file the playlist is to be saved under. If null
	 *                         or an empty string, ERROR_SAVING is reported.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// If either the playlist or the playlist filename is null or an empty string, abort the
		// save operation and set the status to ERROR_SAVING.
		if ((playlist != null) &&
		    (playlistFilename != null) &&
		    !"".equals(playlistFilename)) {

			// Create the playlist loader, set up its playlist and perform the saving operation
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader. onDestroy does not cancel this one while the status is
			// SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast only after setStatus has committed SAVED, so receivers calling
				// getStatus see the final state.
				broadcastPlaylistSaved(playlistFilename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// An error occurred during saving
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The filename may be null here; broadcastError then omits EXTRA_FILENAME.
		broadcastError(playlistFilename, null);
	}
	
	@Override
	public void onCreate() {
		
		// Create the local broadcast manager
		super.onCreate();
		// Every broadcast goes through this manager, so none may be sent before onCreate.
		// Broadcasts stay inside the app process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// If the service is being destroyed while not saving, cancel the load task if it's
		// still pending or running.
        if ((status != PlaylistStatus.SAVING) &&
        	(playlistLoader != null) &&
    		(playlistLoader.isPending() ||
    		 playlistLoader.isRunning())) {
        	// Marks the loader CANCELLED. loadPlaylist and onHandleIntent check isCancelled after
        	// load returns and skip building and broadcasting.
        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        // Cancel the expander if it is still pending or running.
        if ((playlistExpander != null) &&
            (playlistExpander.isPending() ||
     		 playlistExpander.isRunning())) {
        	playlistExpander.cancel();
        }
        
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename check, so a request without a filename also
				// passes through LOADING on its way to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Default of 86,400,000 ms = 24 × 60 × 60 × 1000, one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						                                   86400000L); // one day
				if ((playlistFilename != null) &&
					!"".equals(playlistFilename)) {
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
					
					// Abort the post-loading operations if the task was cancelled.
					if (cancelled ||
						(((playlistLoader != null) && playlistLoader.isCancelled()) ||
						 ((playlistExpander != null) && playlistExpander.isCancelled()))) {
						// cancelled is set on the main thread by onStartCommand. Checking it
						// together with both objects catches a cancel that arrived at any point
						// during the load.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
						return;
					}
					if (playlist != null) {

						// Set up the intent to broadcast
						if (playlist != null) {
							Intent intent1 = new Intent();
							intent1.setAction(ACTION_PLAYLIST_LOADED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);

							// Updated before the broadcast, so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							
							intent1.putExtra(EXTRA_FILENAME,    playlistFilename);
							intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(intent1);
						}
					} else {
						// Set up the intent to broadcast
						Intent intent1 = new Intent();
						intent1.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);

						// Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// if the loader was invalidated.
						intent1.putExtra(EXTRA_STATUS, status.name());
						intent1.putExtra(EXTRA_FILENAME, playlistFilename);
						localBroadcastManager.sendBroadcast(intent1);
					}
				} else {
					// loading failed because no filename was specified
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expands currentPlaylist, so a successful LOAD must have come first.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					String playlistId = playlist.id;
					int     filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
						                                       0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						                                     0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A missing filename still reads the save flag; savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(playlistFilename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								                                    saveAfterExpanding);
					}
					
					// Abort if an intent to abort came in and cancelled this operation
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
							
						// Fetch the playlist expansion parameter resource arrays
						Resources res = this.getResources();
						if (res != null) {
																
							// Create the expander for the playlist
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
									
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Start with a copy of the previously loaded playlist...
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.title = playlist.title;
								playlistExpander.category = playlist.category;
				
								// ...and add the tracks described by the resource arrays.
								expandedPlaylist =
										playlistExpander.expand(files, 
											titles,
											descriptions,
											trackTypes).build();
							}
						}
					}
					// Also catches a cancel from onStartCommand or onDestroy that arrived during
					// expand.
					if ((playlistExpander != null) &&
						playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						
						// The playlist expanded OK
						setStatus(PlaylistStatus.EXPANDED);	
						
						// Pass the playlist to the audio service
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// Set up the intent to broadcast
						if (expandedPlaylist != null) {
							Intent intent1 = new Intent();
							intent1.setAction(ACTION_PLAYLIST_EXPANDED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast, so receivers and any later SAVE see
							// the expanded playlist.
							currentPlaylist = expandedPlaylist;
							intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							localBroadcastManager.sendBroadcast(intent1);
						}
						// Save the expanded playlist after broadcasting it
						if (saveAfterExpanding) {
							// Runs after the broadcast, so the status moves on from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					} else {
						// The playlist failed to expand
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
				} else {
					// There is no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No playlist exists, so neither a filename nor an id is sent.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment. Null yields ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread, so a cancel takes effect while
			// onHandleIntent is still busy with an earlier request.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel the expanding or loading operation
				cancelled = true;
				
				// Forget the playlist being loaded, if any
	        	if (playlistLoader != null) {
	        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	// Forget the playlist being expanded, if any
	        	if (playlistExpander != null) {
	        		playlistExpander.cancel();
	        	}
				
				// stopSelf leads to onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Keeps the field and the stored preference in step. Broadcasts read the field; getStatus
		// reads the preference.
		putStatus(STATUS, status);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_KEY,
        MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		
		// Send out the error broadcast
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
}
