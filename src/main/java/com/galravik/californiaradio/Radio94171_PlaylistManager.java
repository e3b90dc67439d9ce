/*
 * Runs playlist work (loading from a file, expanding from string-array resources, saving to a
 * file) on an IntentService worker thread, one intent at a time, and reports each outcome as a
 * local broadcast. A LOAD intent reads a file through a Playlist.PlaylistLoader, rejects it as
 * stale when it is older than a maximum age, and publishes the result in the static
 * currentPlaylist. An EXPAND intent builds a new playlist from currentPlaylist and four parallel
 * resource arrays with a Playlist.PlaylistExpander, replaces currentPlaylist and can save it; a
 * SAVE intent writes currentPlaylist. Every step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so other components can poll it through the static getStatus helpers.
 * A CANCEL intent is caught in onStartCommand on the main thread, where it flags the running
 * loader or expander and stops the service.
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

public class Radio94171_PlaylistManager extends IntentService {
    /**
     * Every ACTION_ and BROADCAST_ name below begins with this prefix, so getPrefix lets receivers
     * recognise them; the EXTRA_ keys do not share it.
     */
    private static final String ACTION_PREFIX = "com.galravik.californiaradio.Radio94171.PlaylistManager.";
    /**
     * Name of the private SharedPreferences file whose only key, STATUS, holds the persisted
     * PlaylistStatus name.
     */
    private static final String SHARED_PREFS_FILENAME = "com.galravik.californiaradio.Radio94171.PlaylistManager";

    private static final String ACTION_LOAD = "com.galravik.californiaradio.Radio94171.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.galravik.californiaradio.Radio94171.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galravik.californiaradio.Radio94171.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.galravik.californiaradio.Radio94171.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.galravik.californiaradio.Radio94171.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galravik.californiaradio.Radio94171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galravik.californiaradio.Radio94171.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.galravik.californiaradio.Radio94171.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.galravik.californiaradio.Radio94171.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.galravik.californiaradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.galravik.californiaradio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.galravik.californiaradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 hours (24 × 60 × 60 × 1000). It is used only when a LOAD intent carries no max-age extra,
     * and createLoadIntent always supplies one.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private static final String STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is read directly by callers through
     * getCurrentPlaylist; LOAD and EXPAND replace it, and SAVE writes it to disk.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read or changed
     * on the main thread in onStartCommand and onDestroy, so each side must see the other's latest
     * value.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand sets this, when it receives a CANCEL intent; nothing in this class
     * clears it.
     */
    private volatile boolean cancelled;

    public Radio94171_PlaylistManager() {
        super("Radio94171_PlaylistManager");
    }

    public static String getPrefix() { return ACTION_PREFIX; }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio94171_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted copy, so it works from any component without a service instance. valueOf
     * succeeds because updateStatus is the only writer and stores enum names. An absent key yields
     * UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The in-memory copy feeds the EXTRA_STATUS of broadcasts. The persisted copy is what
     * getStatus sees from other components.
     */
    private void updateStatus(PlaylistStatus status) {
        // The field is set first, so a broadcast built right after this call carries the new
        // status in EXTRA_STATUS.
        this.status = status;
        saveStatus(STATUS, status);

    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so a getStatus call made after this returns already
                // sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All results go through this manager, so only receivers inside the same process get them.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, the loader is the object writing the file, so it is not marked
        // cancelled. A pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers queued intents here one after another on a single worker thread,
        // so loads, expansions and saves never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns. If any of the three
                    // flags is set, a loaded playlist is discarded and an error broadcast is sent
                    // instead.
                    if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get the new playlist.
                            currentPlaylist = result;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached for a null or empty filename, before any loader is created.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap the
                // playlist midway through the expansion.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four ids must be supplied; a missing extra yields 0, which
                    // getStringArray rejects with Resources.NotFoundException, and nothing here
                    // catches it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. With the flag set,
                    // savePlaylist then rejects it, so the status ends at ERROR_SAVING after
                    // EXPANDED.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist result;
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so a CANCEL
                            // handled on the main thread can call cancel on it during the work.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                this.expander.title = playlist.title;
                                this.expander.description = playlist.description;
                                this.expander.author = playlist.author;
                                this.expander.category = playlist.category;
                                // The four arrays are passed as parallel lists, one entry per
                                // track, and the expander's build produces the new playlist
                                // carrying the metadata copied above.
                                result = this.expander.expand(fileNames, titles, descriptions, types).build();
                            } else {
                                result = null;
                            }
                        } else {
                            result = null;
                        }
                    } else {
                        result = null;
                    }

                    // A cancel that arrives during expand is detected here, and the built result
                    // is dropped.
                    if (this.expander != null && this.expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (result != null) {
                        // EXPANDED is persisted before AudioService is called, so any status query
                        // made from that callback already sees it.
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        // currentPlaylist is replaced with the result only afterwards.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, currentPlaylist is replaced before receivers hear
                            // of it.
                            currentPlaylist = result;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs on this same worker thread, so the status moves EXPANDED
                        // to SAVING to SAVED or ERROR_SAVING, and an expanded broadcast is
                        // followed by a saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // If nothing is loaded yet, savePlaylist receives null and reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, rather than after the queued
        // work, so a long load or expansion in progress can be interrupted. super still queues the
        // CANCEL intent, and onHandleIntent takes no action on it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The max age is 0, and loadPlaylist checks age only when it is greater than 0, so a file
     * loaded through this intent is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio94171_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on stale data, cancellation, loader failure or an I/O error, leaving the reason
     * in status. The new loader is stored in the field so it can be cancelled from the main
     * thread.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before the load starts. Example: with a max age of 86400000
                // and a file timestamp 25 hours old, age is 90000000, which exceeds the limit, so
                // the status becomes STALE and null is returned. A timestamp in the future gives a
                // negative age and is also stale.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = currentTimeMillis - this.loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = this.loader.createPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller assigns currentPlaylist or
                    // broadcasts.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Success returns early after the SAVED broadcast. Every other path falls through to
     * ERROR_SAVING: a null playlist, a null or empty filename, or an IOException. The wrapping
     * loader is stored in the field, where onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * EXTRA_STATUS comes from the field, so callers must call updateStatus before this. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The filename extra identifies which file was written; savePlaylist calls this only after
     * SAVED has been stored.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
}
