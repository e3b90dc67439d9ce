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
 * An {@link IntentService} able to load and expand a playlist, as well as save the current 
 * (expanded) playlist to a file.
 * 
 * Use the {@link #createLoadIntent(Context, String)} method to create an intent that loads a
 * playlist and pass it to your context's {@link Context#startService(Intent)} method.
 * 
 * Results are sent out as local broadcasts with a category of {@link Intent#CATEGORY_DEFAULT}.
 */
public class Radio94176_PlaylistManager extends IntentService {
	
	/**
	 * EXTRA_PREFIX names the actions, the broadcasts and the status preferences file. Extra keys
	 * use EXTRA_KEY_PREFIX instead, so receivers must read extras through these exact constants.
	 */
	private static final String EXTRA_PREFIX = 
			"com.galravik.californiaradio.Radio94176.PlaylistManager";
	
	// Prefix of the keys of the extras attached to intents:
	private static final String EXTRA_KEY_PREFIX = 
			"com.galravik.californiaradio.PlaylistManager";
	
	/**
	 * Callers outside the service can rebuild these names from getPrefix(), which appends the
	 * separating dot.
	 */
	protected static final String loadAction = EXTRA_PREFIX + ".action.LOAD";
	private static final String saveAction = EXTRA_PREFIX + ".action.SAVE";
	private static final String expandAction = EXTRA_PREFIX + ".action.EXPAND";
	private static final String cancelAction = EXTRA_PREFIX + ".action.CANCEL";

	private static final String savePlaylistBroadcast = EXTRA_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String errorBroadcast = EXTRA_PREFIX + ".broadcast.ERROR";
	private static final String loadPlaylistBroadcast = EXTRA_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String unloadPlaylistBroadcast = 
			EXTRA_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String expandPlaylistBroadcast = 
			EXTRA_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	
	private static final String filenameExtra = EXTRA_KEY_PREFIX + ".extra.FILENAME";
	private static final String statusExtra = EXTRA_KEY_PREFIX + ".extra.STATUS";
	private static final String maxAgeMilliSecsExtra = EXTRA_KEY_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String playlistIdExtra = EXTRA_KEY_PREFIX + ".extra.PLAYLIST_ID";
	private static final String saveAfterExpandingExtra = 
			EXTRA_KEY_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Status is stored in preferences so the static isLoadingOrExpanding/isSavingOrExpanding/isExpanding queries can
	 * read it without a service instance.
	 */
	private static final String statusPreference = EXTRA_PREFIX;
	
	private static final String statusKey = "STATUS";
	
	// Extras holding the resource ids of the files, titles, descriptions and track types arrays
	// used to expand a playlist:
	private static final String filesResIdExtra = EXTRA_KEY_PREFIX + ".extra.FILES_RES_ID";
	private static final String titlesResIdExtra = EXTRA_KEY_PREFIX + ".extra.TITLES_RES_ID";
	private static final String descriptionsResIdExtra = 
			EXTRA_KEY_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String trackTypesResIdExtra = EXTRA_KEY_PREFIX + ".extra.TRACK_TYPES_RES_ID";

	// The default maximum age in milliseconds before a saved playlist is considered stale:
	private static final long maxAgeMilliSecs = 24 * 60 * 60 * 1000l;
	
	// The playlist that is currently loaded:
	private static Playlist currentPlaylist;
	
	/**
	 * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
	 * thread. These fields are volatile so a cancel written on one thread is seen by the other.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	public Radio94176_PlaylistManager() {
		super("Radio94176_PlaylistManager");
	}

	/**
	 * Creates an {@link Intent} with an action of {@link #loadAction} and a filename 
	 * extra of {@code filename} which can be passed to {@link Context#startService(Intent)} to 
	 * load a playlist of any age on a background thread.
	 * When the intent has been handled one of these local broadcasts is sent:<br>
	 * <ul><li>If the loading succeeds, a broadcast with an action of 
	 * {@link #loadPlaylistBroadcast} and extras with the filename and the playlist's id;</li>
	 * <li>If loading was cancelled or the filename is blank, a broadcast with an action of
	 * {@link #errorBroadcast} and extras with the status and the filename;</li>
	 * <li>If no playlist could be loaded for any other reason, a broadcast with an 
	 * action of {@link #unloadPlaylistBroadcast} and extras with the status and the 
	 * filename.</li></ul>
	 * All of them have a category of {@link Intent#CATEGORY_DEFAULT}.
	 * @param context - the {@link Context} the Intent is being created on behalf of.
	 * @param filename - the name of the file to load a playlist from.
	 * @return the {@link Intent} to pass to {@link Context#startService(Intent)}.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(loadAction, null, context, Radio94176_PlaylistManager.class);
		result.putExtra(filenameExtra, filename);
		// A max age of 0 accepts a file of any age, so a load started from this intent never ends
		// as STALE.
		result.putExtra(maxAgeMilliSecsExtra, (long)0l);
		
		return result;
	}
	
	/**
	 * Loads a playlist from {@code filename} if it is no more than {@code maxAgeMilliSecs} old
	 * (or if {@code maxAgeMilliSecs} is not positive if it is any age). This method is blocking so
	 * should only be called from a background thread.
	 * @param filename - the name of the local file to load the playlist from.
	 * @param maxAgeMilliSecs - the maximum age the file can be to be loaded in milliseconds.
	 * If it is any age this parameter should be passed in as zero.
	 * @return {@code null} if {@code filename} is stale, doesn't exist or couldn't be loaded for 
	 * some other reason, otherwise the newly loaded instance of {@link Playlist}.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		
		// Create the loader that reads the playlist from the file:
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {
			try {
				// The time is read before loading, so time spent reading the file does not add to
				// its age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A cancelled or failed load leaves the status unchanged here and returns null.
				// The caller chooses which broadcast to send.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// With the 24 h default (86,400,000 ms), a file modified 25 h earlier has an
					// age of 90,000,000 and is STALE. A negative age, meaning a file dated in the
					// future, is also STALE. Neither case applies when the max age is 0.
					long fileAge = now - loader.timestamp;
					
					// Only extract the playlist if the file isn't stale:
					if(maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.createPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					}
				}
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException, its superclass, or the
				// code will not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been saved. valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = 
				contextWrapper.getSharedPreferences(statusPreference, Context.MODE_PRIVATE);
		
		if(settings != null && settings.contains(statusKey)) {
			result = PlaylistStatus.valueOf(
					settings.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	public static String getPrefix() {
		return EXTRA_PREFIX + ".";
	}
	
	/**
	 * currentPlaylist is static, so it is shared by every caller and outlives the service
	 * instance.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING. On success it
	 * returns early, so exactly one broadcast is sent either way.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			// Set the state of the service to saving:
			setStatus(PlaylistStatus.SAVING);
			
			// Object to save the playlist to the file system:
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 	
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Broadcast the type of error encountered:
		broadcastError(filename, null);

	}

	/**
	 * broadcastError reads the in-memory field, and the static queries read the saved copy. Call
	 * this before any broadcast that reports the status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		saveStatus(statusKey, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(savePlaylistBroadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(filenameExtra, filename);
		
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		// Save the status to disk:
		SharedPreferences settings = 
				getSharedPreferences(statusPreference, Context.MODE_PRIVATE);
		
		if(settings != null) {
			SharedPreferences.Editor edit = settings.edit();
			
			if(edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously, so the status is on disk before the next broadcast
				// goes out.
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(errorBroadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(statusExtra, status.name());
		
		if(filename != null) {
			intent.putExtra(filenameExtra, filename);
		}
		
		if(playlistId != null) {
			intent.putExtra(playlistIdExtra, playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast helper uses broadcaster, so none of them may run before onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * An active loader is cancelled unless the status is SAVING. An active expander is always
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		// If loading a playlist is in progress then cancel it:
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (loadAction.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(filenameExtra);
				// A missing extra falls back to the 24 h default.
				final long maxAgeMilliSecs =
						intent.getLongExtra(maxAgeMilliSecsExtra, 
								Radio94176_PlaylistManager.maxAgeMilliSecs);
				
				
				if(filename != null && !"".equals(filename)) {
					 Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					 
					 // Cancellation is checked first: a cancelled load also returns null and would
					 // otherwise be reported as not loaded.
					 if(cancelled || 
							 ((loader != null && loader.isCancelled()) || 
									 (expander != null && expander.isCancelled()))) {
						 setStatus(PlaylistStatus.CANCELLED_LOADING);
						 
						 // Broadcast the type of error encountered:
						 broadcastError(filename, null);
					 } else if (newPlaylist != null) {
						// If the playlist loaded fine, 
						// then broadcast it and set the current 
						 // playlist to it:
						 if (newPlaylist != null) {
							 // Broadcast the loaded playlist:
							Intent mIntent = new Intent();
							mIntent.setAction(loadPlaylistBroadcast);
							mIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set this class's current playlist to the loaded playlist:
							currentPlaylist = newPlaylist;
							
							mIntent.putExtra(filenameExtra, filename);
							
							// Set the id of the playlist as an Intent extra:
							mIntent.putExtra(playlistIdExtra, newPlaylist.id);
							
							broadcaster.sendBroadcast(mIntent);
						 }
						 
					 } else {
						 Intent mIntent = new Intent();
						 mIntent.setAction(unloadPlaylistBroadcast);
						 mIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
						// Here status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a
						// failed load.
						mIntent.putExtra(statusExtra, status.name());
						mIntent.putExtra(filenameExtra, filename);
						
						broadcaster.sendBroadcast(mIntent);
					 }
				} else {
					// If the filename is missing or blank then set the status to that:
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					// Broadcast the type of error encountered:
					broadcastError(filename, null);
				}
			} else if(expandAction.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Work against a local snapshot because currentPlaylist is static and can be
				// replaced from elsewhere.
				Playlist basePlaylist = currentPlaylist;
				
				if(basePlaylist != null) {
					String basePlaylistId = basePlaylist.id;
					
					Playlist newPlaylist = null;
					
					final String filename;
					
					int filesResId = 
							intent.getIntExtra(filesResIdExtra, 0);
					int titlesResId = 
							intent.getIntExtra(titlesResIdExtra, 0);
					int descriptionsResId = 
							intent.getIntExtra(descriptionsResIdExtra, 0);
					int trackTypesResId = 
							intent.getIntExtra(trackTypesResIdExtra, 0);
					
					boolean saveAfterExpanding = false;
					
					filename = intent.getStringExtra(filenameExtra);
					
					// An empty filename disables saving. A null filename still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					if(!"".equals(filename)) {
						saveAfterExpanding = 
						intent.getBooleanExtra(saveAfterExpandingExtra, false);
					}
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						 
						// Broadcast the type of error encountered:
						broadcastError(null, basePlaylistId);
						return;
					} else if(basePlaylist != null) {	
						Resources resources = getResources();
						
						if(resources != null) {
							// Instantiate a new playlist expander passing in the current
							// playlist's id
							// and name:
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							
							if(expander != null) {
								// All four resource ids must be supplied. The default of 0 makes
								// getStringArray throw Resources.NotFoundException.
								String[] newFiles = resources.getStringArray(filesResId);
								String[] newTitles = resources.getStringArray(titlesResId);
								String[] newDescriptions = resources.getStringArray(descriptionsResId);
								String[] newTrackTypes = resources.getStringArray(trackTypesResId);
								
								// Set the expander's details to match the current playlist,
								// then add in the new tracks:
								expander.title = basePlaylist.title;
								expander.category = basePlaylist.category;
								expander.description = basePlaylist.description;
								expander.author = basePlaylist.author;
									
								newPlaylist =
										expander.
											expand(newFiles,
												newTitles, 
												newDescriptions,
												newTrackTypes).build();
							}
						}	
					}
					
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						 
						// Broadcast the type of error encountered:
						broadcastError(null, basePlaylistId);
					} else if (newPlaylist != null) {
						// If a new playlist was successfully created, 
						// then set the service's status to reflect that:
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the new playlist, and is notified before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(newPlaylist);
						
						 // Broadcast the expanded playlist:
						if (newPlaylist != null) {
							Intent mIntent = new Intent();
							mIntent.setAction(expandPlaylistBroadcast);
							mIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
							// Set this class's current playlist to the expanded playlist:
							currentPlaylist = newPlaylist;
								
							// Set the id of the playlist as an Intent extra:
							mIntent.putExtra(playlistIdExtra, newPlaylist.id);
							
							broadcaster.sendBroadcast(mIntent);
						 }
						
						// Saving happens after the expanded broadcast, so listeners get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if(saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						// Broadcast an error if a new playlist was not created:
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}	
				} else {
					// There is no playlist to expand:
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if(saveAction.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(filenameExtra);
				
				savePlaylist(playlist, filename);
			} else if(cancelAction.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because onHandleIntent would only reach it
		// after the current intent finishes. cancelled is never reset, so later load and expand
		// intents for this instance report cancellation.
		if(intent != null && cancelAction.equals(intent.getAction())) {
			cancelled = true;
			// Interrupt the loader and the expander in case either is currently working:
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if(expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		// super still queues the cancel intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
