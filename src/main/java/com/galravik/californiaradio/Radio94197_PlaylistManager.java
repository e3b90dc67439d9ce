/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and builds the playlist if its timestamp is within the allowed age. An
 * expand rebuilds the held playlist from four string-array resources via
 * Playlist.PlaylistExpander, and a save writes the held playlist back through a loader. The
 * current playlist lives in a static field, so expand and save act on whatever the last load or
 * expand left there. Every status change is also written to shared preferences, so the static
 * query methods work without a service instance, while cancel requests are acted on in
 * onStartCommand.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Radio94197_PlaylistManager extends IntentService {
	/**
	 * Preferences file where setStatus persists the status under STATUS_PREF; getStatus opens the
	 * same name, so both must stay in step.
	 */
	static final String PREFS_FILE = "com.galravik.californiaradio.Radio94197.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	
	/**
	 * Qualified with the class name because actionPrefix is declared further down; as a
	 * compile-time constant it already has its value when these fields initialise.
	 */
	private static final String ACTION_LOAD = Radio94197_PlaylistManager.actionPrefix + "action.LOAD";
    private static final String ACTION_EXPAND = Radio94197_PlaylistManager.actionPrefix + "action.EXPAND";
    private static final String ACTION_SAVE = Radio94197_PlaylistManager.actionPrefix + "action.SAVE";
    private static final String ACTION_CANCEL = Radio94197_PlaylistManager.actionPrefix + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = Radio94197_PlaylistManager.actionPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio94197_PlaylistManager.actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = Radio94197_PlaylistManager.actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = Radio94197_PlaylistManager.actionPrefix + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = Radio94197_PlaylistManager.actionPrefix + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.galravik.californiaradio.PlaylistManager.extra.FILENAME";
    /**
     * Long value; 0 or less disables the age check in loadPlaylist, and an absent extra means one
     * day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ids of string-array resources, read with a default of 0; the four arrays are handed together
     * to the expander.
     */
    public static final String EXTRA_FILES_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; see the save flag in
     * onHandleIntent.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.galravik.californiaradio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.galravik.californiaradio.PlaylistManager.extra.PLAYLIST_ID";

    private LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread. status mirrors the value persisted by setStatus and is what broadcasts
     * report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Used for both loading and saving, so onDestroy checks status to avoid cancelling a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives this service instance and is shared with every caller of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Radio94197_PlaylistManager() {
        super("Radio94197_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which makes loadPlaylist accept the file however old its timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
	    final Intent intent = new Intent(Radio94197_PlaylistManager.ACTION_LOAD, null, context, Radio94197_PlaylistManager.class);
	    intent.putExtra(Radio94197_PlaylistManager.EXTRA_FILENAME, filename);
	    intent.putExtra(Radio94197_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
    }

	/**
	 * Returns the built playlist only when loading was neither cancelled nor failed and the file
	 * is fresh enough. Otherwise it returns null, with status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left unchanged when the loader was cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from the start of the request
				// rather than from when reading ended.
				final long st = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled while loading
				} else {
					final long mt = loader.timestamp;
					final long age = st - mt;
					// Example: with maxAgeMillis 86400000, a timestamp 3600000 ms before st gives
					// age 3600000 and is accepted, while 90000000 gives STALE. A timestamp later
					// than st gives a negative age, which is STALE unless maxAgeMillis <= 0
					// disables the check.
					if (maxAgeMillis <= 0 || (age >= 0l && age <= maxAgeMillis)) {				
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// loadedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;		
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any component
	 * with no service running, and returns UNKNOWN when nothing was saved. valueOf throws
	 * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper app) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    final SharedPreferences prefs = app.getSharedPreferences(Radio94197_PlaylistManager.PREFS_FILE, Context.MODE_PRIVATE);			    
	    if (prefs != null) {
		    if (prefs.contains(Radio94197_PlaylistManager.STATUS_PREF)) {
			    final String statusName = prefs.getString(Radio94197_PlaylistManager.STATUS_PREF, PlaylistStatus.UNKNOWN.name());
			    status = PlaylistStatus.valueOf(statusName);
		    }
	    }
	    return status;
	}

    public static String getPrefix() {
		return actionPrefix;
	}

	/**
	 * Replaces the shared playlist that later ACTION_EXPAND and ACTION_SAVE requests act on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Radio94197_PlaylistManager.loadedPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. Otherwise, or when save throws
	 * IOException, status becomes ERROR_SAVING and an error broadcast carries the filename, which
	 * may be null.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !Radio94197_PlaylistManager.EMPTY.equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the field rather than a local so onStartCommand can reach it; onDestroy
			// leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returns here so the error path below runs only for invalid input or a failed
				// write.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates both the in-memory value used for broadcasts and the persisted copy read by the
	 * static queries; each status change in this class goes through here.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(Radio94197_PlaylistManager.STATUS_PREF, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(Radio94197_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio94197_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(final String key, final PlaylistStatus status) {
	    final SharedPreferences prefs = getSharedPreferences(Radio94197_PlaylistManager.PREFS_FILE, Context.MODE_PRIVATE);			    
	    if (prefs != null) {
		    final SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		    	editor.putString(key, status.name());
		    	// commit writes synchronously on the worker thread, so getStatus called after this
		    	// returns already sees the new value.
		    	editor.commit();
		    }
	    }
	}
	
	/**
	 * Always carries the current status name; filename and playlist id are added only when
	 * non-null, so receivers must handle either being absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Radio94197_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio94197_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Radio94197_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Radio94197_PlaylistManager.EXTRA_PLAYLIST_ID,  playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null before any successful load or after setCurrentPlaylist(null).
	 */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These read the persisted status, so they report the last state written by any instance, not
	 * only a running one.
	 */
	static boolean isExpanding(final ContextWrapper app) {
		return PlaylistStatus.EXPANDING == Radio94197_PlaylistManager.getStatus(app);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper app) {
		final PlaylistStatus status = Radio94197_PlaylistManager.getStatus(app);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(final ContextWrapper app) {
		final PlaylistStatus status = Radio94197_PlaylistManager.getStatus(app);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	
	private static final String actionPrefix = "com.galravik.californiaradio.Radio94197.PlaylistManager.";
    private static final String EMPTY = "";
    
    @Override
    public void onCreate() { 
    	// broadcastManager is set up before any intent is handled, so every broadcast helper can
    	// use it.
    	super.onCreate();
    	
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
    	// A running save is not cancelled, so the file write can finish. The loader is cancelled
    	// by setting its state directly, as in onStartCommand.
    	if (status != PlaylistStatus.SAVING && loader != null) {
    	    if (loader.isPending() || loader.isRunning()) {
    	    	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	    }
    	}
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
	}
    
    /**
     * Runs on the worker thread one intent at a time, so loads, expands and saves never overlap.
     * Each branch sets a starting status first, so the static queries see the work in progress.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio94197_PlaylistManager.ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Radio94197_PlaylistManager.EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(Radio94197_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !EMPTY.equals(filename)) {
                	final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                	// Cancellation wins over any result: even a playlist that loaded is dropped
                	// and CANCELLED_LOADING is reported.
                	if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                		// Cancelled while loading or expanding playlist
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                	} else if (playlist != null) {
                		if (playlist != null) {
            		    	final Intent broadcastIntent = new Intent();
            		    	broadcastIntent.setAction(Radio94197_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            		    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		    	// Stored before the broadcast, so receivers calling getCurrentPlaylist
            		    	// get this playlist.
            		    	Radio94197_PlaylistManager.loadedPlaylist = playlist;
            	    		broadcastIntent.putExtra(Radio94197_PlaylistManager.EXTRA_FILENAME, filename);
            	    		broadcastIntent.putExtra(Radio94197_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    		broadcastManager.sendBroadcast(broadcastIntent);
                    	}
                	} else {
        		    	// Status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or
        		    	// still LOADING if the loader failed without throwing.
        		    	final Intent broadcastIntent = new Intent();
        		    	broadcastIntent.setAction(Radio94197_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        		    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		    	broadcastIntent.putExtra(Radio94197_PlaylistManager.EXTRA_STATUS, status.name());
        	    		broadcastIntent.putExtra(Radio94197_PlaylistManager.EXTRA_FILENAME, filename);
                		broadcastManager.sendBroadcast(broadcastIntent);
                	}
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (Radio94197_PlaylistManager.ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			// Expansion works on the shared playlist, so a load or setCurrentPlaylist must
    			// come first; with no playlist, ERROR_EXPANDING is broadcast with no id.
    			final Playlist unexpandedPlaylist = Radio94197_PlaylistManager.loadedPlaylist;
    			if (unexpandedPlaylist != null) {
    				// Captured from the unexpanded playlist so error broadcasts name the playlist
    				// the request started with.
    				final String playlistId = unexpandedPlaylist.id;
    				Playlist expandedPlaylist = null;
    				// All four ids must name string-array resources. A missing extra leaves 0,
    				// which no resource has, so getStringArray throws Resources.NotFoundException.
    				final int filesResId = intent.getIntExtra(Radio94197_PlaylistManager.EXTRA_FILES_RES_ID, 0);
    				final int titlesResId = intent.getIntExtra(Radio94197_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
    				final int descriptionsResId = intent.getIntExtra(Radio94197_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
    				final int trackTypesResId = intent.getIntExtra(Radio94197_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
    				final String filename = intent.getStringExtra(Radio94197_PlaylistManager.EXTRA_FILENAME);
    				// A null filename counts as not empty here, so with the save extra set,
    				// savePlaylist is still reached and reports ERROR_SAVING.
    				final boolean save = !EMPTY.equals(filename) && intent.getBooleanExtra(Radio94197_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
    	        	// Checked before any work, since onStartCommand may have set the flag while an
    	        	// earlier intent was running.
    	        	if (cancelled) {
    		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		        	broadcastError(null, unexpandedPlaylist.id);
    		        	return;
    	        	} else if (unexpandedPlaylist != null) {
    	        		final Resources resources = getResources();
    	        		if (resources != null) {
    	        			expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
        					if (expander != null) {
                				final String[] fileArray = resources.getStringArray(filesResId);
                				final String[] titleArray = resources.getStringArray(titlesResId);
                				final String[] descriptionArray = resources.getStringArray(descriptionsResId);
                				final String[] trackTypeArray = resources.getStringArray(trackTypesResId);
                				
                				// Header fields are copied from the unexpanded playlist so the
                				// expanded one keeps them.
                				expander.title = unexpandedPlaylist.title;
        						expander.author = unexpandedPlaylist.author;
        						expander.description = unexpandedPlaylist.description;
        						expander.category = unexpandedPlaylist.category;
    	        				expandedPlaylist = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
    	        			}
    	        		}
    	        	}
    	        	// Checked after expand returns, so a cancel during expansion discards the
    	        	// result.
    	        	if (expander != null && expander.isCancelled()) {
    		        	// Cancelled while expanding playlist
    		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		        	broadcastError(null, playlistId);
    	        	} else if (expandedPlaylist != null) {
    	            	setStatus(PlaylistStatus.EXPANDED);
    	            	// AudioService receives the expanded playlist. Receivers of the
    	            	// broadcast get the expanded one's id.
    	            	AudioService.onPlaylistExpanded(expandedPlaylist);
        		    	if (expandedPlaylist != null) {
                    		final Intent broadcastIntent = new Intent();
                    		broadcastIntent.setAction(Radio94197_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Replacing the shared playlist means a later ACTION_SAVE writes the
                    		// expanded version.
                    		Radio94197_PlaylistManager.loadedPlaylist = expandedPlaylist;
                    		broadcastIntent.putExtra(Radio94197_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    		broadcastManager.sendBroadcast(broadcastIntent);
        		    	}
    		    		// Saving happens after the EXPANDED broadcast, so receivers hear of the
    		    		// expansion before the save outcome.
    		    		if (save) {
    		    			savePlaylist(expandedPlaylist, filename);
    		    		}
        		    } else {
        		    	setStatus(PlaylistStatus.ERROR_EXPANDING);
        		    	broadcastError(null, playlistId);
        		    }
    			} else {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
    			}
            } else if (Radio94197_PlaylistManager.ACTION_SAVE.equals(action)) {
            	// Saves whatever playlist is currently shared; if there is none, savePlaylist
            	// reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	final Playlist playlist = Radio94197_PlaylistManager.loadedPlaylist;
        		final String filename = intent.getStringExtra(Radio94197_PlaylistManager.EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } else if (Radio94197_PlaylistManager.ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }

	/**
	 * Runs on the main thread as each request arrives, before it is queued, so a cancel reaches a
	 * running load or expand at once instead of waiting behind it. The cancel intent is still
	 * passed to super and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
	        if (Radio94197_PlaylistManager.ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if (loader != null) {
	            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	// stopSelf with no id ends the service even if other intents are queued, and
	        	// onDestroy then repeats the cancellation of loader and expander.
	        	stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
