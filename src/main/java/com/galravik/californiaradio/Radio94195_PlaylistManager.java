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
 * An {@link IntentService} subclass for handling asynchronous playlist requests
 * (loading, expanding and saving) so that they are carried out entirely within
 * the service rather than holding up any GUI-thread activities.
 */
public class Radio94195_PlaylistManager extends IntentService {
    /**
     * Action to load the playlist, passing a filename and maximum validity
     * period in milliseconds.
     */
    static final String ACTION_LOAD = "com.galravik.californiaradio.Radio94195.PlaylistManager.action.LOAD";

    /**
     * Action to expand the shared playlist with tracks taken from string
     * array resources.
     */
    static final String ACTION_EXPAND = "com.galravik.californiaradio.Radio94195.PlaylistManager.action.EXPAND";

    /**
     * Action to save the shared playlist to the given file.
     */
    static final String ACTION_SAVE = "com.galravik.californiaradio.Radio94195.PlaylistManager.action.SAVE";

    /**
     * Action to cancel any ongoing loading and/or expanding.
     */
    static final String ACTION_CANCEL = "com.galravik.californiaradio.Radio94195.PlaylistManager.action.CANCEL";

    /**
     * Notification to listeners that an action failed or was cancelled. It carries EXTRA_STATUS,
     * plus the filename or playlist id when known.
     */
    static final String BROADCAST_ERROR = "com.galravik.californiaradio.Radio94195.PlaylistManager.broadcast.ERROR";

    /**
     * Notification to listeners that a playlist has been loaded.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.galravik.californiaradio.Radio94195.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Notification to listeners that a playlist has NOT been loaded.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galravik.californiaradio.Radio94195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Notification to listeners that a playlist has been expanded.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.galravik.californiaradio.Radio94195.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Notification to listeners that a playlist has been saved.
     */
    static final String BROADCAST_PLAYLIST_SAVED = "com.galravik.californiaradio.Radio94195.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use the prefix "...PlaylistManager.extra", not getPrefix(), so senders must use
     * these constants.
     */
    static final String EXTRA_FILENAME = "com.galravik.californiaradio.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.galravik.californiaradio.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A long value. A value of 0 or less disables the age check. When the extra is absent,
     * ACTION_LOAD uses 86400000 ms, which is 24 hours.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds PlaylistStatus.name(), so receivers can read it back with PlaylistStatus.valueOf.
     */
    static final String EXTRA_STATUS = "com.galravik.californiaradio.PlaylistManager.extra.STATUS";
    /**
     * Ignored when the filename is the empty string. A null filename still passes, and
     * savePlaylist then reports ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ACTION_CANCEL sets this, and nothing here clears it. Later loads and expansions handled
     * by this instance therefore report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value persisted under "STATUS". Change it only through setStatus so the two stay
     * in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives each service instance. IntentService stops itself once its queue is
     * empty.
     */
    private static Playlist sharedPlaylist;
    /**
     * Assigned in onCreate, which always runs before onHandleIntent sends any broadcast.
     */
    private LocalBroadcastManager broadcastManager;
    public Radio94195_PlaylistManager() {
        // Intents are handled one at a time, in arrival order, on a worker thread with this name.
        super("Radio94195_PlaylistManager");
    }

    /**
     *
     * @return the intent with which to attempt a playlist load
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio94195_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // A maximum age of 0 accepts a playlist of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Attempts to load a playlist from the specified file name.
     * @param filename         the file name where the playlist is stored
     * @param maxDbAgeMillis   the maximum age of a database in milliseconds, or 0 for no limit
     */
    private Playlist loadPlaylist(final String filename, final long maxDbAgeMillis) {
        Playlist playlist = null;

        // Load the playlist into memory...
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }

        try {
            // The time is taken before load() so that time spent loading does not count toward the
            // age.
            long currentTimeMillis = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                boolean loadedPlaylist = true;

                // For example, with a limit of 86400000 and a last update 90000000 ms before the
                // start, the age exceeds the limit and the status becomes STALE.
                long dbAgeMillis = currentTimeMillis - playlistLoader.timestamp;
                if (maxDbAgeMillis > 0L) {
                    // A last update in the future gives a negative age. It is treated as stale,
                    // but only when a limit is set.
                    if (dbAgeMillis < 0L || dbAgeMillis > maxDbAgeMillis) {
                        loadedPlaylist = false;
                        setStatus(PlaylistStatus.STALE);
                    }
                }

                if (loadedPlaylist) {
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before onHandleIntent broadcasts
                    // BROADCAST_PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // This catch must stay before the IOException one because FileNotFoundException is its
            // subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Returns null when the load was cancelled, interrupted, stale, not found or failed. A
        // cancel or interrupt leaves the status unchanged.
        return playlist;
    }

    /**
     * Reads the persisted status so any component can query it, even with the service stopped.
     * Returns UNKNOWN if nothing was ever saved. valueOf throws IllegalArgumentException for a
     * stored string that names no constant. The preferences name must match the one in saveStatus.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.galravik.californiaradio.Radio94195.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Includes the trailing dot. It matches the action and broadcast names but not the extra keys.
     */
    public static String getPrefix() {
        return "com.galravik.californiaradio.Radio94195.PlaylistManager.";
    }

    /**
     *
     * @param playlist    a reference to a {@link Playlist} to use for all audio services
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Replaces the playlist that later EXPAND and SAVE actions work on.
        sharedPlaylist = playlist;
    }

    /**
     * Writes out the given playlist to a file on disk.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename fails before any disk access. The error
        // broadcast may carry a null filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        else {
            setStatus(PlaylistStatus.SAVING);
        }

        // Kept in the field so onDestroy sees this loader while the status is SAVING and leaves it
        // running.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);

            // The status is persisted before the broadcast so receivers calling getStatus see
            // SAVED.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Broadcasts a general error of any kind, along with the current status.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final android.content.Intent intent = new android.content.Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so callers must set the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a playlist has been saved.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final android.content.Intent intent = new android.content.Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the service with a new status.
     * Each status change is recorded to a SharedPreferences
     * object in order to enable other activities to know about it.
     */
    private void setStatus(final PlaylistStatus newValue) {
        // The field is updated first, then persisted.
        status = newValue;

        saveStatus("STATUS", newValue);
    }

    private void saveStatus(final String prefsKey, final PlaylistStatus newValue) {
        // Store current status in local preferences in order to enable
        // anyone to query the current status...
        final SharedPreferences sharedPreferences = getSharedPreferences(
                "com.galravik.californiaradio.Radio94195.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(prefsKey, newValue.name());
                // commit() writes synchronously. This runs on the worker thread, so only that
                // thread is blocked.
                sharedPreferencesEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Reports whether this service is currently expanding the track list.
     * @return  true if so, false otherwise
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // These checks use the persisted status, not the field, so they work from any component
        // without binding.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reports whether this service is currently loading or expanding the playlist.
     * @return  true if so, false otherwise
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reports whether this service is currently saving or
     * expanding--both of which mean that it's very busy...
     * @return  true if so, false otherwise
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only loads and expansions are cancelled here.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles intents for loading, saving, and expanding the playlist
     * in an asynchronous fashion.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename check, so isLoadingOrExpanding reports true as
                // soon as handling starts.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sends 0, so this default applies only to other senders.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A filename is required in order to load anything
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after load() returns, so a cancel that arrives mid-load discards even a
                // successful result. A still-cancelled expander from an earlier EXPAND also makes
                // this load report cancellation.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Broadcast an event notification that the playlist has
                // been loaded in order to notify clients, who can update
                // their GUI to represent the event.
                if (playlist != null) {
                    if (playlist != null) {
                        final android.content.Intent broadcastIntent = new android.content.Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                        // The loaded playlist becomes the shared one; only its id is broadcast
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Sent after sharedPlaylist is replaced, so receivers calling
                        // getCurrentPlaylist() get the new playlist.
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    final android.content.Intent broadcastIntent = new android.content.Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                    // Tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // If there is no sharedPlaylist, this is an error due to
                // not having a playlist in memory...
                Playlist playlist = null;
                // The static field is read once so the whole expansion works on one playlist.
                final Playlist pm_sharedPlaylist = sharedPlaylist;
                final String playlistId = pm_sharedPlaylist != null ? pm_sharedPlaylist.id : null;
                String filename;
                boolean savePlaylistAfterExpanding;

                if (pm_sharedPlaylist != null) {
                    // All four ids are needed. A missing extra gives 0, and getStringArray throws
                    // Resources.NotFoundException for an id with no array.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancellation is checked here only once, before expanding. Later cancellation
                    // is detected through playlistExpander.isCancelled().
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (pm_sharedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources == null) {
                            playlist = null;
                        }
                        else {
                            // The expander takes the shared playlist's id and name, and its
                            // metadata is copied below, so the result keeps the same identity.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    pm_sharedPlaylist.id,
                                    pm_sharedPlaylist.name);
                            if (playlistExpander == null) {
                                playlist = null;
                            }
                            else {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = pm_sharedPlaylist.description;
                                playlistExpander.author = pm_sharedPlaylist.author;
                                playlistExpander.title = pm_sharedPlaylist.title;
                                playlistExpander.category = pm_sharedPlaylist.category;

                                playlist = playlistExpander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Checked before the null test so a cancelled expansion reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist.
                        // sharedPlaylist is replaced only afterwards.
                        AudioService.onPlaylistExpanded(playlist);

                        final android.content.Intent broadcastIntent = new android.content.Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                        // The expanded playlist becomes the shared one; only its id is broadcast
                        sharedPlaylist = playlist;
                        if (playlist != null) {
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (savePlaylistAfterExpanding) {
                            // Runs on the same thread after the broadcast. The status goes
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set again inside savePlaylist. A null sharedPlaylist ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(sharedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    } // onHandleIntent(...)

    /**
     * Captures any {@link #ACTION_CANCEL} intents to cancel a data update in
     * an appropriate way, given that the update is a complicated process
     * which needs to stop all of its processing as soon as possible.
     *
     * @return  the result of {@link IntentService#onStartCommand(Intent, int, int)}
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with earlier work. The cancel intent itself then does
        // nothing in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    cancelled = true;
                    if (playlistLoader != null) {
                        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                    if (playlistExpander != null) {
                        playlistExpander.cancel();
                    }
                    // Leads to onDestroy, which also cancels any pending or running expansion.
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand
} // Radio94195_PlaylistManager
