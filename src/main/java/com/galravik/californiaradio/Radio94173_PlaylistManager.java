/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the shared current playlist in a static field and reporting each outcome as a local
 * broadcast. Each phase change goes through setStatus, which stores the status in a volatile field
 * and in private SharedPreferences, so other components can read it through the static getStatus
 * helpers. A load reads a file through a PlaylistLoader and rejects it as stale by its timestamp.
 * An expand builds a larger playlist from the current one plus string-array resources, and may
 * save it afterwards. Cancel requests are caught in onStartCommand on the main thread, which marks
 * the active loader or expander cancelled so the worker sees it.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio94173_PlaylistManager extends IntentService {

    /**
     * Last status set by this instance; the not-loaded and error broadcasts copy its name, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by a cancel request and read on the worker thread; nothing resets
     * it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save; volatile because onStartCommand and onDestroy
     * touch it from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives service instances; each successful load or expand broadcast replaces
     * it, and expand and save read it as their input.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Names the SharedPreferences file holding the status, and its prefix forms the action and
     * broadcast names.
     */
    private static final String PREFS_NAME = "com.galravik.californiaradio.Radio94173.PlaylistManager";
    private static final String PREFIX = PREFS_NAME + ".";
    // Extras use a prefix without the station name
    private static final String EXTRA_PREFIX = "com.galravik.californiaradio.PlaylistManager.";

    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Every broadcast adds this category, so receivers filtering on the default category match.
     */
    private static final String CATEGORY_DEFAULT = android.content.Intent.CATEGORY_DEFAULT;

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Creates an intent that makes this service load the playlist from the
     * given file, whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes the intent reach this service whatever its action string.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio94173_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // the limit is positive, so the file is accepted at any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio94173_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Radio94173_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, so every broadcast helper can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so destroying the service does not
        // mark a save in progress as cancelled, but a pending or running load is.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms, one day, when the extra is absent; intents from
                // createLoadIntent carry 0 instead.
                final long stalePlaylistAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L
                );
                // A null or empty filename ends the load at once with ERROR_LOADING; a null name
                // also leaves the filename extra out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename,
                                                     stalePlaylistAgeMillisecs);
                    // Checked after the load returns, so a cancel that arrives mid-load reports
                    // CANCELLED_LOADING even if a playlist was read; the expander may be one left
                    // over from an earlier expand in this instance.
                    if (cancelled || ((loader != null && loader.isCancelled()) ||
                                      (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist , filename);
                    } else {
                        // The broadcast carries the status loadPlaylist left, such as STALE or
                        // NOT_FOUND, or LOADING when the loader reported failure without throwing.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    boolean saveAfterExpanding = false;
                    String expandedPlaylistFilename = null;
                    // Captured before expanding so error broadcasts can name the source playlist.
                    String playlistId = playlist.id;
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    Playlist expandedPlaylist = null;
                    // A cancel received before this request started stops it before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        expandedPlaylistFilename = filename;
                        // Saving is requested only when the flag is true and the name is not
                        // empty; a null name passes this test, but savePlaylist then reports
                        // ERROR_SAVING.
                        if (!"".equals(expandedPlaylistFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                            saveAfterExpanding = true;
                        }
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // The four arrays are passed to expand together, looked up by the
                                // resource ids from the intent.
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // The expander starts from the current playlist's metadata, and
                                // expand adds the resource arrays to it.
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.title = playlist.title;
                                expander.category = playlist.category;
                                expandedPlaylist = expander.expand(
                                    files, titles, descriptions, trackTypes
                                ).build();
                            }
                        }
                    }
                    // Cancellation during expand wins over a built result, giving
                    // CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and broadcastPlaylistExpanded
                        // makes the expanded playlist the current one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }
                        if (saveAfterExpanding) {
                            // Saving moves the status on from EXPANDED to SAVING and then SAVED or
                            // ERROR_SAVING, so the stored status ends as the save result.
                            savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist through a new loader, turning an IOException into ERROR_SAVING plus an
     * error broadcast, and success into SAVED plus a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can see it; onDestroy skips it because the status
            // is SAVING here.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }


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
                // Requests that the service stop, which leads to onDestroy once it ends.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Reads the persisted status, giving UNKNOWN when none was ever stored; Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                          settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())
                      );
        }
        return status;
    }

    /**
     * Based on the persisted value, so a status like LOADING stays reported until a later
     * setStatus overwrites it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, getStatus in another
                // component sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns the loaded playlist only when the load succeeds, is not cancelled and is fresh
     * enough; every other path returns null with the reason left in the status.
     */
    private Playlist loadPlaylist(String filename, long stalePlaylistAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long playlistTimestamp = loader.timestamp;
                    final long playlistAgeMillisecs = now - playlistTimestamp;
                    // With a limit of 86400000 and a file stamped 90000000 ms before now, the age
                    // exceeds the limit and the result is STALE with no playlist; a timestamp in
                    // the future gives a negative age and is stale too, while a limit of 0 accepts
                    // any age.
                    if (stalePlaylistAgeMillisecs > 0 &&
                        (playlistAgeMillisecs < 0 ||
                         playlistAgeMillisecs > stalePlaylistAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is an IOException subclass, so it must be caught first to
                // report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(CATEGORY_DEFAULT);
        // The current playlist is replaced before sending, so receivers calling getCurrentPlaylist
        // see the new one.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(CATEGORY_DEFAULT);
        // Receivers learn why nothing was loaded from this status name.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id extras are added only when non-null, so receivers must handle their
     * absence.
     */
    private void broadcastError(String filename, String id) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
