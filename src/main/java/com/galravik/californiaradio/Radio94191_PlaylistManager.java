/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * through local broadcasts and persisting a status enum to shared preferences so other components
 * can poll progress through the static helpers. onHandleIntent dispatches on the intent action:
 * LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds a new playlist from
 * the static current playlist plus four string-array resources and may then save it, and SAVE
 * writes the current playlist. CANCEL is intercepted in onStartCommand on the main thread, which
 * sets a flag and cancels the active loader or expander without waiting behind queued work. The
 * static currentPlaylist is shared by these steps and replaced whenever a load or expand is
 * broadcast.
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

/**
 * Handles one intent at a time on the worker thread; the volatile fields are also read and written
 * from the main thread by onStartCommand and onDestroy.
 */
public class Radio94191_PlaylistManager extends IntentService {

	// Broadcasts that clients of this service can listen for
	public static final String ACTION_PLAYLIST_LOADED = "com.galravik.californiaradio.Radio94191.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.galravik.californiaradio.Radio94191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String ACTION_PLAYLIST_EXPANDED = "com.galravik.californiaradio.Radio94191.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String ACTION_PLAYLIST_SAVED = "com.galravik.californiaradio.Radio94191.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String ACTION_PLAYLIST_MANAGER_ERROR = "com.galravik.californiaradio.Radio94191.PlaylistManager.broadcast.ERROR";
	
	// Actions that can be sent to this service to be carried out
	public static final String ACTION_CANCEL = "com.galravik.californiaradio.Radio94191.PlaylistManager.action.CANCEL"; 
	public static final String ACTION_LOAD = "com.galravik.californiaradio.Radio94191.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.galravik.californiaradio.Radio94191.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.galravik.californiaradio.Radio94191.PlaylistManager.action.EXPAND";
	
	// Extra key names used in Intents to pass data into and out of this service
	public static final String EXTRA_STATUS = "com.galravik.californiaradio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.galravik.californiaradio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.galravik.californiaradio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Equals 86,400,000 ms and applies only when a LOAD intent lacks the max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L * 1L; // 1 day
	
	// Shared preferences file and key used to record status info about the current playlist
	private static final String PREFS_NAME = "com.galravik.californiaradio.Radio94191.PlaylistManager";
	/**
	 * The stored value is the enum constant's name, which getStatus turns back into an enum with
	 * valueOf.
	 */
	private static final String STATUS_PREF_KEY = "STATUS";
	
	// Keep track of current state of playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Hold reference to the loader and expander instances that can be cancelled
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Each new load, save or expand replaces these handles, so a cancel or onDestroy reaches only
	 * the most recent worker.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// Variable to indicate when a cancel request has been received
	private volatile boolean cancelled;
	
	// Current playlist
	private static Playlist currentPlaylist;
	
	// Local broadcaster
	private LocalBroadcastManager localBroadcaster;
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// Prepare local broadcaster
		localBroadcaster = LocalBroadcastManager.getInstance(this);		
	}
	
	/**
	 * Matches the start of the action and broadcast names, but not the extra keys, which lack the
	 * Radio94191 segment.
	 */
	public static String getPrefix()
	{
		return "com.galravik.californiaradio.Radio94191.PlaylistManager.";
	}
	
	@Override
	public void onDestroy() {
		// It can happen that the OS will kill off this service while either 
		// the loader or expander are still working. If the service was in the 
		// process of saving the playlist then leave the loader alone and let it 
		// finish saving, otherwise cancel it. The expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				// Only a loader that has not finished is marked, so a completed loader keeps its
				// final state.
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age, so intents built here
	 * never produce a STALE result.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio94191_PlaylistManager.ACTION_LOAD, null, context, Radio94191_PlaylistManager.class);
		intent.putExtra(Radio94191_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio94191_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the file loads without cancellation or failure and is fresh
	 * enough; if the loader reports cancellation or failure without throwing, the status stays as
	 * the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// Taken before the load, so time spent reading the file does not add to the
				// computed age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// With maxAge 86,400,000 and a timestamp one hour old, age is 3,600,000, which
					// gives FRESH; an age of 90,000,000 gives STALE, and so does a timestamp in
					// the future (negative age) unless maxAge is 0 or less.
					long age = now - playlistLoader.timestamp;
					// A max age of zero or less means the saved playlist never goes stale
					if((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = playlistLoader.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent makes it
						// current in broadcastPlaylistLoaded.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND without a stack trace, kept apart from
				// other read errors.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (Radio94191_PlaylistManager.ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Radio94191_PlaylistManager.EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(Radio94191_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename fails at once, without creating a loader.
				if ((filename == null) || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over a loaded playlist: the result is then neither
					// broadcast nor made current. The flag from onStartCommand is checked along
					// with each worker's own cancelled state.
					if ((cancelled) || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// The status extra tells receivers why nothing was loaded, for example
						// STALE, NOT_FOUND or ERROR_LOADING.
						Intent loadFailedIntent = new Intent();
						loadFailedIntent.setAction(Radio94191_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
						loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadFailedIntent.putExtra(Radio94191_PlaylistManager.EXTRA_STATUS, status.name());
						loadFailedIntent.putExtra(Radio94191_PlaylistManager.EXTRA_FILENAME, filename);
						localBroadcaster.sendBroadcast(loadFailedIntent);
					}
				}
			} else if (Radio94191_PlaylistManager.ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a later change to the static field cannot swap the
				// source partway through.
				Playlist source = currentPlaylist;
				String playlistId = null;
				Playlist expanded = null;
				if (source != null) {
					playlistId = source.id;
					boolean save = false;
					// Each id defaults to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all four.
					int filesResId = intent.getIntExtra(Radio94191_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Radio94191_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Radio94191_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Radio94191_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Radio94191_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(Radio94191_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)) {
						save = true;
					}
					// A cancel that arrived before this point returns before any resources are
					// read.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copies the source metadata so the expanded playlist keeps its
								// title, author, description and category.
								playlistExpander.title = source.title;
								playlistExpander.author = source.author;
								playlistExpander.description = source.description;
								playlistExpander.category = source.category;
								expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}					
						}
					}
					// Cancellation during expansion takes precedence over a playlist that was
					// still built.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which also becomes
						// current in broadcastPlaylistExpanded.
						AudioService.onPlaylistExpanded(expanded);
						broadcastPlaylistExpanded(playlistId, expanded);
						// Saving happens after the EXPANDED broadcast, so receivers see that
						// first. The status then moves through SAVING to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Radio94191_PlaylistManager.ACTION_SAVE.equals(action)) {
				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(Radio94191_PlaylistManager.EXTRA_FILENAME));
			} else if (Radio94191_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Do nothing here: cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent is delivered, before it is queued for
	 * onHandleIntent, so a running load or expand can be stopped mid-work. The flag is never
	 * reset, so every later LOAD or EXPAND handled by this instance reports cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && Radio94191_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * The playlist becomes current before the broadcast is sent, so receivers that call
	 * getCurrentPlaylist see the new one.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(Radio94191_PlaylistManager.ACTION_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist; // set current playlist
			loadedIntent.putExtra(Radio94191_PlaylistManager.EXTRA_FILENAME, filename);
			loadedIntent.putExtra(Radio94191_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcaster.sendBroadcast(loadedIntent);			
		}
	}
	
	/**
	 * Makes the expanded playlist current; the broadcast carries its id rather than the id passed
	 * in.
	 */
	private void broadcastPlaylistExpanded(String currentPlaylistId, Playlist playlist)
	{
		if (playlist != null) {
			Intent expandedIntent = new Intent();
			expandedIntent.setAction(Radio94191_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist; // set current playlist
			expandedIntent.putExtra(Radio94191_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcaster.sendBroadcast(expandedIntent);			
		}
	}
	
	/**
	 * Reads the persisted value, so any context can query it, even when no service instance
	 * exists; it is UNKNOWN when nothing has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(STATUS_PREF_KEY)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void putStatus(String prefKey, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {				
				editor.putString(prefKey, status.name());	
				// commit writes synchronously, so the new status is stored before the following
				// broadcast or step runs.
				editor.commit();
			}
		}
	}
	
	/**
	 * Keeps the field and the stored preference in step; the field supplies the status extra on
	 * broadcasts.
	 */
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(STATUS_PREF_KEY, this.status);
	}
	
	/**
	 * Wraps the playlist in a new loader that replaces the load handle. Because the status is
	 * SAVING, onDestroy leaves this save running. An invalid argument or an IOException ends in
	 * ERROR_SAVING and an error broadcast that carries the filename, if there is one.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean errorSaving = ((playlist == null) || (filename == null) || "".equals(filename));
		if (!errorSaving) {
			updateStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			errorSaving = (playlistLoader == null);
			if (!errorSaving) {
				try {
					playlistLoader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					errorSaving = true;
				}
			}
		}
		if (errorSaving) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The status extra reports whatever status was set just before, such as CANCELLED_LOADING or
	 * ERROR_EXPANDING.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(Radio94191_PlaylistManager.ACTION_PLAYLIST_MANAGER_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Radio94191_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(Radio94191_PlaylistManager.EXTRA_FILENAME, filename);				
		}
		if (playlistId != null) {
			errorIntent.putExtra(Radio94191_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);				
		}
		localBroadcaster.sendBroadcast(errorIntent);			
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent savedIntent = new Intent();
		savedIntent.setAction(Radio94191_PlaylistManager.ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(Radio94191_PlaylistManager.EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(savedIntent);		
	}
	
	/**
	 * Reflects the last persisted status, so a service killed mid-expand still reads as EXPANDING
	 * until a new status is written.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Lets callers see whether a load or expand is in progress with a single preference read.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = Radio94191_PlaylistManager.getStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING) ||
			(playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = Radio94191_PlaylistManager.getStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING) ||
			(playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio94191_PlaylistManager() {
		super("Radio94191_PlaylistManager");
	}

}
