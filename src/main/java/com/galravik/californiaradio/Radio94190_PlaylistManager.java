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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread
 */
public class Radio94190_PlaylistManager extends IntentService {	
	// Values for Broadcasted messages
	private static final String PREFIX = "com.galravik.californiaradio.Radio94190.PlaylistManager.";
	/**
	 * Actions and broadcast actions share PREFIX, which getPrefix() returns so receivers can
	 * match these broadcast action strings.
	 */
	private static final String ACTION_PREFIX = PREFIX + "action.";
	private static final String ACTION_BROADCAST_PREFIX = PREFIX + "broadcast.";
	/**
	 * Status is kept in this preferences file so static helpers can read it with only a
	 * ContextWrapper, even after the service instance is gone.
	 */
	private static final String PREFS_NAME = "com.galravik.californiaradio.Radio94190.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// IntentService can perform, e.g. ACTION_LOAD
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	/**
	 * Extras use their own prefix, not PREFIX; senders and receivers must use these exact keys.
	 */
	private static final String EXTRA_FILENAME = "com.galravik.californiaradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_ARRAY_RES = "com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_ARRAY_RES = "com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_ARRAY_RES = "com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_ARRAY_RES = "com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.galravik.californiaradio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.galravik.californiaradio.PlaylistManager.extra.PLAYLIST_ID";

	// allows us to communicate with code in other tasks
	private LocalBroadcastManager broadcastManager;	

	// allows the service to be cancelled
	private volatile boolean cancelled;
	/**
	 * Holds the loader or the writer, whichever ran last. It is volatile because onStartCommand
	 * and onDestroy read it on the main thread while onHandleIntent sets it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expander;
	
	// keeps track of what it is doing
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service, which stops itself once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Radio94190_PlaylistManager() {
		super("Radio94190_PlaylistManager");
	}

	/**
	 * Creates intent that can be processed by {@link #onHandleIntent}
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio94190_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so any readable file is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}
	
	// Load playlist data from file
	// Return the playlist if successful; otherwise, return null
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		// create the fileTask because it can be cancelled
		fileTask = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (fileTask != null) {	
			try {
				// The time is taken before reading, so time spent reading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();				
				fileTask.load(this, filename);
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {

					long date = fileTask.timestamp;
					long age = now - date;
					// Example: maxAge 86,400,000 (one day) and a file written 2 hours ago gives
					// age 7,200,000, so it is FRESH. A file dated in the future has a negative age
					// and is STALE unless maxAge <= 0.
					if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
						// we got something so create a new playlist from its content
						playlist = fileTask.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch(FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e2) {
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Remember the playlist that is currently available
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Missing key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * @return true if PlaylistManager is expanding its playlist
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true if PlaylistManager is loading or expanding its playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true if PlaylistManager is saving or expanding its playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	

	@Override
	public void onCreate() {	
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	};

	@Override
	public void onDestroy() {
		// if loader or expander is running, cancel it
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null && (fileTask.isPending() || fileTask.isRunning()))
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// look for cancel command
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileTask != null)
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/** The intent is handled inside of the onHandleIntent() method. 
	 * Most commands for this app are handled here. 
	 * The service stops itself when done.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Defaults to one day (1000*60*60*24 = 86,400,000 ms) only when the extra is
				// absent. createLoadIntent always sets 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				if (filename != null && !"".equals(filename)) 
				{
					Playlist pl = loadPlaylist(filename, maxAge);

					// if not cancelled, broadcast results
					if (!cancelled && (fileTask == null || !fileTask.isCancelled()) && (expander == null || !expander.isCancelled())) {						
						if (pl != null) {
							if (pl != null) {					
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Set before the broadcast so receivers can fetch it with
								// getCurrentPlaylist().
								setCurrentPlaylist(pl);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else {
							// tell others there was a problem loading
							Intent error = new Intent();
							error.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
							error.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason set in loadPlaylist, such as NOT_FOUND, STALE or
							// ERROR_LOADING.
							error.putExtra(EXTRA_STATUS, status.name());
							error.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(error);
						}
					}
					else {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;
				String playlistId  = "";
				boolean saveExpanded = false;
				String filename = "";
				// Works on a local copy because setCurrentPlaylist can replace the static field
				// from another thread.
				Playlist current = currentPlaylist;

				if (current != null) {	
					playlistId = current.id;
						
					// Each of these extras must name a string-array resource.
					int filesResourceID = intent.getIntExtra(EXTRA_FILES_ARRAY_RES, 0);
					int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_ARRAY_RES, 0);
					int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY_RES, 0);
					int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY_RES, 0);
					 
					filename = intent.getStringExtra(EXTRA_FILENAME);		
					
					// Saves only when asked to and the filename is not empty.
					saveExpanded = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
					//create the expander if we haven't been told to stop
					//and there are arrays that can be used
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else {
						if (current != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(current.id, current.name);
								if (expander != null) {
	
									String[] filesArray = resources.getStringArray(filesResourceID);
									String[] titlesArray = resources.getStringArray(titlesResourceID);
									String[] descriptionsArray = resources.getStringArray(descriptionsResourceID);
									String[] trackTypesArray = resources.getStringArray(trackTypesResourceID);
								
									expander.description = current.description;
									expander.author = current.author;
									expander.category = current.category;
									expander.title = current.title;									
									
									//process the arrays
									pl = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								}
							}
						}
					}

					// if not cancelled, broadcast playlist
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);	
						// AudioService gets the expanded playlist before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(pl);
						
						if (pl != null) {					
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							setCurrentPlaylist(pl);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);					
							broadcastManager.sendBroadcast(broadcast);
						}	
						// Saving comes after the broadcast, so status goes EXPANDED, then SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveExpanded)
							savePlaylist(pl, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; a null playlist or empty filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * broadcastError reads this field, so set the status before any broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	// puts in preferences file
	private void saveStatus(String name, PlaylistStatus status) {

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit() writes synchronously, so getStatus sees the new value at once.
				editor.commit();
			}
		}
	}

	// tell any listeners that an operation on a playlist failed or was cancelled
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(ACTION_BROADCAST_PREFIX + "ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			error.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(error);
	}

	// tell any listeners that a playlist has been saved to file
	private void broadcastPlaylistSaved(String filename) {
		Intent saved = new Intent();
		saved.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saved);
	}
	
	/**
	 * Every path that does not write the file, including a null playlist or empty filename, ends
	 * in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success  = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// create the fileTask because it can be cancelled
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask == null) 
				return;
			try {
				//now save to file
				fileTask.save(this, filename);
				success = true;
				// SAVED is set before the broadcast, so listeners that read the status see it.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch(IOException e2) {
				e2.printStackTrace();
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}	
	}

}
