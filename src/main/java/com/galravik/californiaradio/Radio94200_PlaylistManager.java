/*
 * Runs playlist load, expand and save requests and reports each outcome through
 * LocalBroadcastManager. A load reads a file through Playlist.PlaylistLoader, can reject it by
 * age, and puts the result in a static field. Expand rebuilds that shared playlist from four
 * string-array resources and may save it straight away; save writes whatever the field holds. Each
 * step records a PlaylistStatus before broadcasting, and error broadcasts copy that status, so the
 * status must be set before the broadcast is sent. Cancel intents are caught in onStartCommand,
 * which sets flags the worker checks around loading and expanding.
 */
package com.galravik.californiaradio;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.galravik.californiaradio.PlaylistStatus.*;

/**
 * Intents are handled one at a time on a worker thread. Status is persisted to shared preferences
 * so other components can read it through getStatus without binding to the service.
 */
public class Radio94200_PlaylistManager extends IntentService {

    private static final String IPREFIX = "com.galravik.californiaradio";
    private static final String AAPREFIX = "com.galravik.californiaradio.Radio94200";
    private static final String PM = ".PlaylistManager";
    /**
     * Serves as the prefix of every action and broadcast name, and also as the name of the
     * shared-preferences file that holds the status.
     */
    private static final String PLAYLISTMANAGER = AAPREFIX + PM;
    private final static String ACTIONS__= ".action.";
    private static final String STATUS = "STATUS";
    private static final String ACTION_LOAD = PLAYLISTMANAGER + ACTIONS__ + "LOAD";
    private static final String ACTION_EXPAND = PLAYLISTMANAGER + ACTIONS__ + "EXPAND";
    private static final String ACTION_SAVE = PLAYLISTMANAGER + ACTIONS__ + "SAVE";
    private static final String ACTION_CANCEL = PLAYLISTMANAGER + ACTIONS__ + "CANCEL";
    private static final String PARAMS = ".extra.";
    /**
     * Extra keys start with IPREFIX, not AAPREFIX. EXTRA_FILENAME is
     * "com.galravik.californiaradio.PlaylistManager.extra.FILENAME", while ACTION_LOAD is
     * "com.galravik.californiaradio.Radio94200.PlaylistManager.action.LOAD", so senders must use
     * these constants.
     */
    private static final String EXTRA_STATUS = IPREFIX + PM + PARAMS + "STATUS";
    private static final String EXTRA_FILENAME = IPREFIX + PM + PARAMS + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = IPREFIX + PM + PARAMS + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = IPREFIX + PM + PARAMS + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = IPREFIX + PM + PARAMS + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = IPREFIX + PM + PARAMS + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = IPREFIX + PM + PARAMS + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = IPREFIX + PM + PARAMS + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = IPREFIX + PM + PARAMS + "PLAYLIST_ID";
    private static final String BPREFIX = ".broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLISTMANAGER + BPREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ERROR = PLAYLISTMANAGER + BPREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLISTMANAGER + BPREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PLAYLISTMANAGER + BPREFIX + "PLAYLIST_SAVED";
    private static final String NOT_LOADED = PLAYLISTMANAGER + BPREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Last status set by the worker. It is volatile because onDestroy reads it on the main thread
     * to tell whether a save is running.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    /**
     * Set on the main thread by a cancel intent and read by the worker. No shown code resets it,
     * so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader loader;

    /**
     * Kept after its expand call finishes, so its cancelled state is still seen by the cancel
     * check of a later load.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance within the process. A successful load or
     * setCurrentPlaylist sets it, a successful expand replaces it, and save and getCurrentPlaylist
     * read it.
     */
    private static Playlist playlist;

    public Radio94200_PlaylistManager() {
        super("Radio94200_PlaylistManager");
    }

    /**
     * A max age of 0 turns the staleness check off. An intent without this extra falls back to one
     * day in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio94200_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, or the loader ended cancelled or
     * failed; the status records which. The current time is taken before load, so time spent
     * loading does not count toward the age.
     */
    private Playlist loadPlaylist(String filename, long max_age) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader sets no status here, so the LOADING status set by
                // onHandleIntent stays in place.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, now = 100_000_000 and timestamp = 20_000_000 give an age of
                    // 80_000_000 ms. That is under the one-day default of 86_400_000, so the file
                    // counts as fresh.
                    long age_ms = now - loader.timestamp;
                    // a positive max age rejects files that are too old or dated in the future
                    if (max_age > 0 && (age_ms < 0 || age_ms > max_age)) {
                        setStatus(STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException. Catching it first reports a
                // missing file as NOT_FOUND, while any other read error becomes ERROR_LOADING.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value, not an instance field, so it works from any component even when
     * no service instance exists. A missing key gives UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PLAYLISTMANAGER, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS)) {
            result = PlaylistStatus.valueOf(sp.getString(STATUS, UNKNOWN.name()));
        }
        return result;
    }

    public static String getPrefix() {
        return PLAYLISTMANAGER + ".";
    }

    static void setCurrentPlaylist(Playlist playlist_) {
        playlist = playlist_;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a new loader, which replaces the loader field, and written through
     * it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated before it is persisted. broadcastError reads this field, so callers
     * must set the status before sending.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is updated before the
     * broadcast that follows.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PLAYLISTMANAGER, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                spe.commit();
            }
        }
    }

    /**
     * One action covers every failure, and receivers tell the cases apart by EXTRA_STATUS. A null
     * filename or playlist id is left out of the intent.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone. The loader is cancelled only when the status is not SAVING
        // and the loader is pending or running, by setting its state directly.
        if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // One day is the fallback when the extra is missing. createLoadIntent always sends
                // 0.
                final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, max_age);

                // Cancellation takes precedence over a result. The flag, this loader, or an
                // expander left from an earlier expand can each turn the outcome into
                // CANCELLED_LOADING, and the shared playlist then stays unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {

                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist changes only on success, so a stale, missing or
                        // cancelled load keeps the previous one.
                        Radio94200_PlaylistManager.playlist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }


                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING when the loader failed without throwing.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);

                if (playlist == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlist_id = playlist.id;

                final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename that is not empty. A null filename passes
                // this check and then fails in savePlaylist with ERROR_SAVING.
                final boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded_playlist = null;

                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(files_res_id);
                            String[] titles = res.getStringArray(titles_res_id);
                            String[] descriptions = res.getStringArray(descriptions_res_id);
                            String[] track_types_and_flags = res.getStringArray(track_types_res_id);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.title = playlist.title;
                            expander.category = playlist.category;
                            expanded_playlist = expander.expand(files, titles, descriptions, track_types_and_flags).build();
                        }
                    }
                }

                // Checked again after expanding, because a cancel can arrive on the main thread
                // while expand runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                } else if (expanded_playlist != null) {
                    setStatus(EXPANDED);

                    // AudioService gets the expanded playlist; the static field is replaced with
                    // the expanded one below.
                    AudioService.onPlaylistExpanded(expanded_playlist);

                    if (expanded_playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        playlist = expanded_playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Saves to the filename from this intent. The save sends its own SAVED or
                    // error broadcast after the expanded broadcast.
                    if (save_after_expanding) {
                        savePlaylist(expanded_playlist, filename);
                    }

                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int start_id) {
        // Runs on the main thread before super queues the intent, so a cancel reaches a loader or
        // expander the worker is still busy with. The queued cancel intent then does nothing in
        // onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null ) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, start_id);
    }

}
