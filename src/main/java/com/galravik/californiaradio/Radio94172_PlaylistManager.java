/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome through local broadcasts. onStartCommand handles cancel requests on the main thread, and
 * onHandleIntent dispatches the other actions. Every status change is kept in a volatile field and
 * also written to SharedPreferences, so other components can query it through the static is/get
 * helpers. The static currentPlaylist is set by a successful load or expansion, and expand and
 * save both read it. An expand or save intent therefore needs an earlier load or a
 * setCurrentPlaylist call to have anything to work on.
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

public class Radio94172_PlaylistManager extends IntentService 
{
	/**
	 * Names the preferences file where the status lives under the STATUS key, and also serves as
	 * the prefix for action and broadcast names.
	 */
	private static final String PREFS_NAME = "com.galravik.californiaradio.Radio94172.PlaylistManager";
	private static final String PREFIX = PREFS_NAME + ".";
	/**
	 * Extras use this separate prefix, so senders and receivers must go through the constants
	 * below rather than build names from PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.galravik.californiaradio.PlaylistManager.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX +"action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX +"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX +"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX +"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX +"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = PREFIX +"broadcast.ERROR";
	public static final String STATUS = "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX +"extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID	= EXTRA_PREFIX +"extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +"extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +"extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX +"extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX +"extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +"extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +"extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +"extra.PLAYLIST_ID";
	/**
	 * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
     * worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static so the static getters and any later service instance see the last loaded or expanded
     * playlist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    
    public Radio94172_PlaylistManager() 
    {
        super("Radio94172_PlaylistManager");
    }
    // Builds an intent that loads the file into a playlist
    static Intent createLoadIntent(Context context, String filename) 
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio94172_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero age disables the freshness check in loadPlaylist, whereas a load intent without
        // this extra defaults to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null whenever no playlist was created. That covers stale, missing or unreadable
     * files and a cancelled or failed loader. A cancelled or failed loader that throws nothing
     * leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) 
    {
        long now = 0;
        Playlist playlist = null;
        PlaylistStatus playlistStatus;

        	loader = new Playlist.PlaylistLoader();
            if(loader != null) {
                try {
                    // The time is taken before loading, so the age is measured from when the load
                    // started.
                    now = System.currentTimeMillis();
                    loader.load(this, filename);
                    if(!loader.isCancelled() && !loader.hasFailed()) {
                        long fileAge = now - loader.timestamp;
                        // For example, a one-day limit of 86400000 and a file stamped two hours
                        // earlier give fileAge 7200000, which is FRESH. A negative age means a
                        // timestamp in the future, and it counts as stale whenever a limit is set.
                        if( (maxAgeMilliSecs <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMilliSecs)) ) {
                            playlist = loader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist); 
                        }
                        else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
                catch(FileNotFoundException fnfe) {
                    // This catch must come before the IOException catch because
                    // FileNotFoundException is a subclass of it.
                    playlistStatus = PlaylistStatus.NOT_FOUND;
                    setStatus(playlistStatus);
                }
                catch(IOException ioe) {
                    ioe.printStackTrace();
                    playlistStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(playlistStatus);              
                }               
            }
          return playlist;
    }
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

    // Save the passed playlist to the file
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// The empty-filename check matters because savePlaylist can receive a null or empty
    	// filename straight from an intent extra.
    	if((playlist == null) || (filename == null) || ("".equals(filename))) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
    	}
        setStatus(PlaylistStatus.SAVING);
    	// Replaces the shared loader, so a cancel arriving now targets the save; onDestroy,
    	// however, skips cancelling while the status is SAVING.
    	loader = new Playlist.PlaylistLoader(playlist);        
        if(loader != null) {
            try {
            	loader.save(this, filename);
            	setStatus(PlaylistStatus.SAVED);
            	broadcastPlaylistSaved(filename);
            }
            catch(IOException ioe) {
            	ioe.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);               	
            }
        }
    }
	
	/**
	 * Reads the persisted value rather than the field, so callers outside this service instance
	 * see the latest status. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if((sharedPreferences != null) && sharedPreferences.contains(STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
  		
	static boolean isSavingOrExpanding(ContextWrapper wrapper) 
	{
		PlaylistStatus status = getStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	public static String getPrefix()
	{
		return PREFIX;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) 
	{
		PlaylistStatus status = getStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper wrapper) 
	{
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
			
    /**
     * Every state change goes through here so that the field and the stored preference stay in
     * step.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
    	status = playlistStatus;
    	saveStatus(STATUS, playlistStatus);    	
    }
    
    private void saveStatus(String statusKey, PlaylistStatus playlistStatus)
    {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString(statusKey, playlistStatus.name());
				// commit writes synchronously, so a receiver calling getStatus after the broadcast
				// that follows sees the new value.
				editor.commit();
			}
		}    	
    }
    
    private void broadcastPlaylistSaved(String filename)
    {   	
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
    }
    
    /**
     * Carries the current status name so receivers can tell which operation failed or was
     * cancelled.
     */
    private void broadcastError(String filename, String playlistId)
    {    	
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(localIntent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
		// Needed before any broadcast helper runs, since they all send through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Unless a save is underway, stop loader or expander work still in progress
    	if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  
    	if((expander != null) && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
        super.onDestroy();
    }
     
    @Override
    protected void onHandleIntent(Intent intent) 
    {
    	// This is called on a thread other than the UI thread, so don't touch the UI
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The one-day default applies only when the caller omits the extra.
            	long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 86400000 milliseconds per day
	            if((filename != null) && !"".equals(filename)) {            	
	    			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
	                // Treats the run as cancelled if the cancel flag is set or if either worker
	                // object reports cancellation.
	                if( !cancelled && ((loader == null) || (!loader.isCancelled())) && ( (expander == null) || (!expander.isCancelled())) ) {
		                if(playlist != null) {
		        			if(playlist != null) {
		        				Intent localIntent = new Intent();
		        				localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		        				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        				// Set before the broadcast so a receiver calling
		        				// getCurrentPlaylist gets this playlist.
		        				currentPlaylist = playlist;
		        				localIntent.putExtra(EXTRA_FILENAME, filename);
		        				localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        				broadcastManager.sendBroadcast(localIntent);
		        			}
		                }
		                else {
		                	Intent localIntent = new Intent();
		    				localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				// The status lets receivers tell STALE from NOT_FOUND or
		    				// ERROR_LOADING, all of which reach this branch with a null playlist.
		    				localIntent.putExtra(EXTRA_STATUS, status.name());
		    				localIntent.putExtra(EXTRA_FILENAME, filename);
		    				broadcastManager.sendBroadcast(localIntent);
		                }
	                }
	                else {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                }
	            }
	            else {
	            	// A null or empty filename is reported as a load error without touching the
	            	// loader.
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Works on a snapshot so that replacing currentPlaylist later does not change the
            	// source mid-expansion.
            	Playlist sourcePlaylist = currentPlaylist;
            	Playlist expandedPlaylist = null;
            	if(sourcePlaylist != null) {
	    			String sourcePId = sourcePlaylist.id;
        			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				String filename = intent.getStringExtra(EXTRA_FILENAME);
    				// A null filename passes this test when the flag is set; savePlaylist then
    				// rejects it with ERROR_SAVING.
    				boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    				// A cancel that arrived before this point stops the expansion before any
    				// resources are read.
    				if(cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, sourcePlaylist.id);
    					return;
    				}
    				else if (sourcePlaylist != null){   					
    					Resources resources = getResources();
    					if(resources != null) {    	
    						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
    						if(expander != null) {
            					String[] files = resources.getStringArray(filesResId);
            					String[] titles = resources.getStringArray(titlesResId);
            					String[] descriptions = resources.getStringArray(descriptionsResId);
            					String[] trackTypes = resources.getStringArray(trackTypesResId);
            					// The expanded playlist keeps the source's metadata and id, while
            					// its tracks come from the four resource arrays.
            					expander.description = sourcePlaylist.description;
            					expander.author = sourcePlaylist.author;
            					expander.title = sourcePlaylist.title;
            					expander.category = sourcePlaylist.category;
            					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
    						}
    					}  	            					
    				}
    				// Cancellation is checked before success so that a cancelled expansion is
    				// never published, even if it built a playlist.
    				if( (expander != null) && expander.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, sourcePId);
    				}
            		else if(expandedPlaylist != null) { 
            			setStatus(PlaylistStatus.EXPANDED);
            			// AudioService is told first, so it already holds the expanded playlist
            			// when receivers react to the broadcast.
            			AudioService.onPlaylistExpanded(expandedPlaylist);
            			if(expandedPlaylist != null) {
            				Intent localIntent = new Intent();
            				localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				currentPlaylist = expandedPlaylist;
            				localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            				broadcastManager.sendBroadcast(localIntent);
            			}
            			// Saving runs on the same worker thread after the broadcast, so the status
            			// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            			if(doSave) {
            				savePlaylist(expandedPlaylist, filename);
            			}
            		}
            		else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, sourcePId);
            		}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again itself; this earlier call covers the moment
            	// before it starts.
            	setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Handled in onStartCommand
            }
        }
    }
        
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind queued work.
        if(intent != null) {
	        String action = intent.getAction();
	        if(ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if(loader != null)
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	if(expander != null)
	        		expander.cancel();
	            // Stopping the service leads to onDestroy, which cancels any loader or expander
	            // that is still pending or running.
	            stopSelf();
	        }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
