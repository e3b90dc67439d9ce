package com.galravik.californiaradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass that loads, saves and expands playlists
 * on a separate handler thread.
 */
public class Radio94181_PlaylistManager extends IntentService
{	
	/**
	 * Creates an IntentService.
	 */
	public Radio94181_PlaylistManager()
	{
		super("Radio94181_PlaylistManager");
	}// end Radio94181_PlaylistManager()
	
	/**
	 * Builds an explicit load request with a max age of 0, which turns off the staleness check.
	 * Without this extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Radio94181_PlaylistManager.ACTION_LOAD, null, context, Radio94181_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}// end createLoadIntent()
	
	/**
	 * Returns null on cancellation, reader error, stale file, missing file or I/O error. A
	 * cancellation or reader error returns without changing the status, so it stays as the caller
	 * set it (LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo != null)
		{
			PlaylistStatus statusAfterError = PlaylistStatus.ERROR_LOADING;
			
			try {
				// The time is taken before the read, so the age is measured from the start of the
				// request.
				long currMillisecs = System.currentTimeMillis();
				
				playlistIo.load(this, filename);
				if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
					return playlist;
				}
				
				// Example: with maxAge 86400000 and a file changed 90000000 ms ago, the age is
				// larger than the limit and the result is STALE. A negative age (a modification
				// time in the future) is also STALE. A maxAge of 0 or less skips the check.
				long fileAgeMillisecs = currMillisecs - playlistIo.timestamp;
				if ((maxAgeMillisecs > 0) && (fileAgeMillisecs < 0 || (fileAgeMillisecs > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
					
				playlist = playlistIo.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the caller stores loadedPlaylist and broadcasts the
				// load.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException e) {
				statusAfterError = PlaylistStatus.NOT_FOUND;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			
			setStatus(statusAfterError);
		}// end if (playlistIo != null)
		
		return playlist;
	}// end loadPlaylist(String)
	
	/**
	 * Reads the status saved in shared preferences, so it works without a service instance.
	 * Returns UNKNOWN if no status was ever written. valueOf throws if the stored string is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences radioPrefs = context.getSharedPreferences("com.galravik.californiaradio.Radio94181.PlaylistManager", Context.MODE_PRIVATE);
		if (radioPrefs != null) {
			if (radioPrefs.contains("STATUS")) {
				String statusStr = radioPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		
		return status;
	}// end getStatus(ContextWrapper)

	public static String getPrefix()
	{
		return PACKAGE_PREFIX;
	}// end getPrefix()
	
	/**
	 * The static playlist is shared by all instances. ACTION_SAVE saves it and ACTION_EXPAND
	 * expands it.
	 */
	static void setCurrentPlaylist(Playlist playlistIn)
	{
		loadedPlaylist = playlistIn;
	}// end setCurrentPlaylist(Playlist)
	
	/**
	 * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
	 * any file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistIo = new Playlist.PlaylistLoader(playlist);
		if (playlistIo == null) {
			return;
		}
		
		try {
			playlistIo.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filename);
		} 
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}// end savePlaylist(Playlist, String)
	
	/**
	 * Keeps the field and the saved preference in step. sendError reads the field, so the status
	 * must be set before an error is sent.
	 */
	private void setStatus(PlaylistStatus statusIn)
	{
		status = statusIn;
		saveStatus("STATUS", statusIn);
	}// end setStatus(PlaylistStatus)
	
	private void sendPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(Radio94181_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio94181_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}// end sendPlaylistSaved()
	
	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void saveStatus(String key, PlaylistStatus statusIn)
	{
		SharedPreferences radioPrefs = getSharedPreferences("com.galravik.californiaradio.Radio94181.PlaylistManager", Context.MODE_PRIVATE);
		if (radioPrefs != null) {
			SharedPreferences.Editor prefsEditor = radioPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, statusIn.name());
				prefsEditor.commit();
			}
		}
	}// end saveStatus(String, PlaylistStatus)

	/**
	 * This and the two checks below read the saved preference, not the instance field.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}// end isExpanding(Context)
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus statusCurr = getStatus(context);
		return ((statusCurr == PlaylistStatus.LOADING) || (statusCurr == PlaylistStatus.EXPANDING));
 	}// end isLoadingOrExpanding(Context)
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus statusCurr = getStatus(context);
		return ((statusCurr == PlaylistStatus.SAVING) || (statusCurr == PlaylistStatus.EXPANDING));
 	}// end isSavingOrExpanding(Context)
	
	/**
	 * EXTRA_STATUS carries the current status. Filename and playlist id are added only when
	 * non-null.
	 */
	private void sendError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(Radio94181_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio94181_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(Radio94181_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null) {
			intent.putExtra(Radio94181_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}// end sendError()

	static Playlist getCurrentPlaylist()
	{
		return loadedPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager, so it must be created before any intent is
		// handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}// end onCreate()
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. Only a load or write in progress is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistIo != null) && (playlistIo.isPending() || playlistIo.isRunning())) {
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}// end onDestroy()

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the limit is 86400000 ms (24 h). createLoadIntent passes 0 to
				// disable it.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				// Cancellation is checked after the load and takes priority over its result.
				if (this.cancelled || ((playlistIo != null) && playlistIo.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
				}
				else if (playlist == null) {
					Intent messageIntent = new Intent();
					messageIntent.setAction(Radio94181_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					messageIntent.putExtra(Radio94181_PlaylistManager.EXTRA_STATUS, status.name());
					messageIntent.putExtra(Radio94181_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(messageIntent);
				}
				else {
					if (playlist != null) {
						Intent messageIntent = new Intent();
						messageIntent.setAction(Radio94181_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// loadedPlaylist is replaced only on a successful load.
						loadedPlaylist = playlist;
						messageIntent.putExtra(Radio94181_PlaylistManager.EXTRA_FILENAME, filename);
						messageIntent.putExtra(Radio94181_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(messageIntent);
					}
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever loadedPlaylist holds. A null playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Save the currently loaded playlist.
				savePlaylist(Radio94181_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get a playlist from the passed in parameters.
				Playlist subPlaylist = null;
				Playlist parentPlaylist = Radio94181_PlaylistManager.loadedPlaylist;
				if (parentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
				String playlistId = parentPlaylist.id;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = "";
				boolean autoSave = false;
				
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// "".equals(null) is false, so a missing filename can still turn on autoSave.
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					autoSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
					
				// The cancelled flag is set in onStartCommand. Checking it here skips reading the
				// resource arrays.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, parentPlaylist.id);
					return;
				}
				else if (parentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.name);
						if (this.expander != null) {
							// Any resource id extra left out stays 0, and getStringArray throws
							// Resources.NotFoundException for it.
							String[] expandedFilenames = resources.getStringArray(filesResId);
							String[] expandedTitles = resources.getStringArray(titlesResId);
							String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
							String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);
							
							expander.description = parentPlaylist.description;
							expander.author = parentPlaylist.author;
							expander.category = parentPlaylist.category;
							expander.title = parentPlaylist.title;
							
							subPlaylist = expander.expand(expandedFilenames, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
						}
					}
				}
				// The expander may be cancelled from onStartCommand or onDestroy while the tracks
				// are built.
				if ((this.expander != null) && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
				}
				else if (subPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the sub-playlist. loadedPlaylist is then replaced by
					// it, so a later SAVE or EXPAND acts on it.
					AudioService.onPlaylistExpanded(subPlaylist);
					if (subPlaylist != null) {
						Intent messageIntent = new Intent();
						messageIntent.setAction(Radio94181_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = subPlaylist;
						messageIntent.putExtra(Radio94181_PlaylistManager.EXTRA_PLAYLIST_ID, subPlaylist.id);
						broadcastManager.sendBroadcast(messageIntent);
					}
					
					// The save runs after the expanded broadcast and sends its own saved or error
					// broadcast.
					if (autoSave)
						savePlaylist(subPlaylist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
				}
			}
		}// end if (intent != null)
	}// end onHandleIntent()

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread, so a cancel takes effect while
			// onHandleIntent is busy on the worker. The flag is never reset for the rest of this
			// instance's life.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (this.playlistIo != null) {
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call queues the intent for onHandleIntent, where a cancel is a no-op.
		return(super.onStartCommand(intent, flags, startId));
	}// end onStartCommand()
	
    public static final String PACKAGE_PREFIX = "com.galravik.californiaradio.Radio94181.PlaylistManager.";
    /**
     * An intent action for loading a playlist.
     */
    public static final String ACTION_LOAD 		= PACKAGE_PREFIX + "action.LOAD";
    
    /**
     * An intent action for saving a playlist.
     */
    public static final String ACTION_SAVE 		= PACKAGE_PREFIX + "action.SAVE";
    
    /**
     * An intent action for expanding a playlist.
     */
    public static final String ACTION_EXPAND 	= PACKAGE_PREFIX + "action.EXPAND";
    
    /**
     * An intent action for cancelling the loading, saving or expanding of a playlist.
     */
    public static final String ACTION_CANCEL 	= PACKAGE_PREFIX + "action.CANCEL";
    
    /**
     * A broadcast action for a successful playlist save.
     */
    public static final String BROADCAST_PLAYLIST_SAVED 	 = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    /**
     * A broadcast action for a successful playlist load.
     */
    public static final String BROADCAST_PLAYLIST_LOADED 	 = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    /**
     * A broadcast action for an unsuccessful playlist load.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED 	 = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * A broadcast action for a successful playlist expansion.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED 	 = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    /**
     * A broadcast action for a failed or cancelled playlist load, save or expansion.
     */
    public static final String BROADCAST_ERROR 	 = PACKAGE_PREFIX + "broadcast.ERROR";
    
    /**
     * The key for the string extra of the filename (either to save or load).
     */
    public static final String EXTRA_FILENAME 		= "com.galravik.californiaradio.PlaylistManager.extra.FILENAME";
    
    /**
     * The key for the resource id of an array of filenames for an url playlist.
     */
    public static final String EXTRA_FILES_RES_ID 		= "com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID";
    
    /**
     * The key for the resource id of an array of titles for an url playlist.
     */
    public static final String EXTRA_TITLES_RES_ID 		= "com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID";
    
    /**
     * The key for the resource id of an array of descriptions for an url playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID 		= "com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The key for the resource id of an array of track types for an url playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID 		= "com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * The key for the boolean of whether or not to save a playlist after expanding it.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING 		= "com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * The key for the max age limit (in milliseconds) a playlist can be - 0 means no limit, 1 day is the default.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS 		= "com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * The key for the string extra of the playlist's status.
     */
    public static final String EXTRA_STATUS 		= "com.galravik.californiaradio.PlaylistManager.extra.STATUS";
    
    /**
     * The key for the string extra of the playlist's id.
     */
    public static final String EXTRA_PLAYLIST_ID 		= "com.galravik.californiaradio.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Static, so the playlist outlives each service instance.
     */
    private static Playlist loadedPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because these are written on the main thread and read on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled = false;
}
