/*
 * Handles playlist intents in a background service: onHandleIntent takes each queued load, expand
 * or save request in turn, and onStartCommand handles cancel on the main thread as soon as it
 * arrives. Loading reads a saved playlist, checks its age and keeps it only if it is fresh.
 * Expanding builds a larger playlist from four string-array resources and can save the result.
 * Each step records its status through setStatus and reports the outcome with a local broadcast.
 * The static CurrentPlaylist is set by the loaded and expanded broadcasts and read by the expand
 * and save actions, so one of those two must have succeeded before expand or save can work.
 */
package com.galravik.californiaradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.galravik.californiaradio.Playlist.PlaylistExpander;
import com.galravik.californiaradio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests on one worker thread, one intent at a time. Each status
 * change is also written to shared preferences so other components can query it through getStatus
 * without holding this service.
 */
public class Radio94187_PlaylistManager extends IntentService {

    public static String getPrefix() { return "com.galravik.californiaradio.Radio94187.PlaylistManager."; }

    private static final String ACTION_LOAD_PLAYLIST   = getPrefix() + "action.LOAD";
    private static final String ACTION_CANCEL_PLAYLIST = getPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND_PLAYLIST = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST   = getPrefix() + "action.SAVE";

    private static final String EMPTY_STRING = "";

    /**
     * Applies only to load intents that lack the max-age extra; createLoadIntent always supplies
     * one.
     */
    private static final long  DEFAULT_MAX_PLAYLIST_AGE_MILLISECS      = 1000L * 60L * 60L * 24L; // milliseconds * seconds * minutes * hours; = 86400000
    /**
     * Any max age of zero or below turns the age check in loadPlaylist off, because that check
     * needs a value greater than this.
     */
    private static final long  UNLIMITED_MAX_PLAYLIST_AGE_MILLISECS    = 0L;

    // Extras use a prefix without the "Radio94187" part
    private static final String EXTRA_PREFIX_ = "com.galravik.californiaradio.PlaylistManager.";

    private static final String
        EXTRA_FILENAME                 = EXTRA_PREFIX_ + "extra.FILENAME",
        EXTRA_PLAYLIST_ID              = EXTRA_PREFIX_ + "extra.PLAYLIST_ID",
        EXTRA_MAX_PLAYLIST_AGE         = EXTRA_PREFIX_ + "extra.MAX_AGE_MILLISECS",
        EXTRA_FILES_RES_ID             = EXTRA_PREFIX_ + "extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID            = EXTRA_PREFIX_ + "extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID      = EXTRA_PREFIX_ + "extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID       = EXTRA_PREFIX_ + "extra.TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING     = EXTRA_PREFIX_ + "extra.SAVE_AFTER_EXPANDING",
        EXTRA_PLAYLIST_STATUS          = EXTRA_PREFIX_ + "extra.STATUS";

    private static final String
        BROADCAST_PLAYLIST_LOADED      = Radio94187_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED  = Radio94187_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_EXPANDED    = Radio94187_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED",
        BROADCAST_PLAYLIST_SAVED       = Radio94187_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED",
        BROADCAST_ERROR                = Radio94187_PlaylistManager.getPrefix() + "broadcast.ERROR";

    private static final String STATUS_PREFS_NAME_ = "com.galravik.californiaradio.Radio94187.PlaylistManager";
    private static final String STATUS_PREF_KEY_   = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread. status_ holds the last status for
     * broadcasts, while other components read the stored preference instead.
     */
    private volatile PlaylistStatus status_ = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager_;

    /**
     * Static, so it outlives a single service instance. Both success broadcasts set it, and the
     * expand and save actions read it.
     */
    private static Playlist CurrentPlaylist = null;

    static void setCurrentPlaylist(final Playlist pl) { CurrentPlaylist = pl; }
    static Playlist getCurrentPlaylist() { return CurrentPlaylist; }

    public Radio94187_PlaylistManager() { super(Radio94187_PlaylistManager.class.getSimpleName()); }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager_ = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here rather than in onHandleIntent because the worker runs intents
            // one at a time, so a queued cancel would run only after the current job ended. Each
            // flag set here is checked by the worker after its step returns.
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued, but its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the saver, so it is left running while an expander
        // is still cancelled.
        if (status_ != PlaylistStatus.SAVING) {
            if (loader != null)
                if (loader.isPending() || loader.isRunning()) loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null)
            if (expander.isPending() || expander.isRunning()) expander.cancel();

        super.onDestroy();
    }

    /**
     * These helpers read the stored preference, not status_, so any component with a context gets
     * the last value written, even when this service is not running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio94187_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // With an unlimited age, a saved playlist is accepted whatever its timestamp.
        intent.putExtra(EXTRA_MAX_PLAYLIST_AGE, UNLIMITED_MAX_PLAYLIST_AGE_MILLISECS);
        return intent;
    }

    /**
     * Returns a playlist only when the file loads and is fresh. A stale file, a missing file, an
     * I/O error, cancellation or failure all give null, and the first three also set a status.
     * Example: with the default max age of 86400000 ms and a timestamp 90000000 ms before now, age
     * > max and the result is STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds) {
        Playlist playlist = null;
        PlaylistStatus status;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;

                final long age = now - loader.timestamp;
                // A negative age means the stored timestamp is in the future; it is treated as
                // stale too.
                if ((maxAgeInMilliseconds > UNLIMITED_MAX_PLAYLIST_AGE_MILLISECS) &&
                    ((age < 0) || (age > maxAgeInMilliseconds))) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the loaded broadcast and
                    // sets CurrentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException fileNotFoundException) { status = PlaylistStatus.NOT_FOUND; }
            catch (IOException ioException) {
                ioException.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(status);
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = true;
        // A null or empty filename or a null playlist skips the write and goes straight to
        // ERROR_SAVING and the error broadcast.
        if ((filename == null) || EMPTY_STRING.equals(filename) || (playlist == null)) success = false;
        else {
            // SAVING is set here as well as in onHandleIntent so that the save after expanding
            // also records it, which keeps onDestroy from cancelling the saver.
            setStatus(PlaylistStatus.SAVING);
            // The saver replaces the loader field, so a later cancel or onDestroy acts on this
            // object.
            loader = new PlaylistLoader(playlist);
            if (loader != null)
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                if ((filename == null) || EMPTY_STRING.equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                // The expander is checked too because the field keeps the one from an earlier
                // expand in this instance; any of the three cancel signals ends the load as
                // CANCELLED_LOADING.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // For null, the broadcast carries the status loadPlaylist left behind: STALE,
                // NOT_FOUND, ERROR_LOADING, or still LOADING after a cancelled or failed load.
                if (playlist != null)
                    broadcastPlaylistLoaded(filename, playlist);
                else {
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status_.name());
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager_.sendBroadcast(bcastIntent);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever was last loaded or expanded; with none, the outer else reports
                // ERROR_EXPANDING with no id.
                Playlist playlist = CurrentPlaylist;

                if (playlist != null) {
                    final String loadedPlaylistId = playlist.id;
                    Playlist expandedPlaylist = null;

                    // All four ids must be supplied; a missing extra reads as 0, which is not a
                    // valid resource id for getStringArray.
                    final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename forces false. A null filename with the flag set still
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = EMPTY_STRING.equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the id, name and metadata of the loaded
                            // playlist, so the expanded playlist keeps its identity.
                            expander = new PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.title = playlist.title;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // expander.cancel() may run on the main thread while expand() is working, so
                    // cancellation is checked after the build and wins over a result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Order: AudioService first, then the broadcast, which makes the expanded
                        // playlist current, then the optional save, whose status replaces
                        // EXPANDED.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current. If nothing is, savePlaylist reports ERROR_SAVING.
                savePlaylist(CurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // onStartCommand() does the cancel work...
            }
        }
    }

    /**
     * The field feeds the broadcasts and the preference feeds getStatus. commit() writes before
     * returning, so the new value is stored before the next step.
     */
    private void setStatus(final PlaylistStatus status) {
        status_ = status;
        putStatus(STATUS_PREF_KEY_, status);
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so receivers that call
            // getCurrentPlaylist see the new one.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager_.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager_.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager_.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the kind of error apart by this status name. The filename and id are
        // added only when known.
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status_.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager_.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREFS_NAME_, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key has never been written. Only putStatus writes the key, with an
     * enum name(), so valueOf gets a valid constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(STATUS_PREFS_NAME_, MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains(STATUS_PREF_KEY_))
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREF_KEY_, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

}
