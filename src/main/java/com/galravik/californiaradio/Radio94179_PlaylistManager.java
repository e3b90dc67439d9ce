/*
 * Runs playlist load, expand and save requests as an IntentService: callers send intents carrying
 * one of the action strings, and onHandleIntent handles them one at a time on the worker thread.
 * Each step records a PlaylistStatus in the volatile field and in shared preferences, so the
 * static getters can report progress from any context without binding to the service. Loaded or
 * expanded playlists go into the static currentPlaylist and to AudioService, and are announced
 * through local broadcasts carrying filename, playlist ID or status extras. A cancel action is
 * caught in onStartCommand before it is queued, setting flags that the load and expand branches
 * check.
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

public class Radio94179_PlaylistManager extends IntentService {
    /**
     * The current playlist. Background load and expand tasks store the
     * playlist they produce here so other components can read it.
     */
    private static Playlist currentPlaylist;
    /**
     * A current playlist status used to indicate whether a background task is
     * busy loading, expanding or saving a playlist.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true when a cancel action is received and used to abort any
     * pending load or expand task.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save. Both loadPlaylist and savePlaylist replace it,
     * and onStartCommand and onDestroy mark it cancelled from the main thread, so it is volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created anew for each expand request and cancelled from the main thread by onStartCommand or
     * onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * A local broadcast manager instance used to send playlist status
     * broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Broadcast action names built from getPrefix(). Receivers must register for these exact
     * strings to get results.
     */
    private static final String
        PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED",
        PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
        ERROR = getPrefix() + "broadcast.ERROR",
        PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED",
        PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Request actions. LOAD, EXPAND and SAVE are dispatched in onHandleIntent, while CANCEL takes
     * effect in onStartCommand.
     */
    private static final String
        ACTION_LOAD = getPrefix() + "action.LOAD",
        ACTION_EXPAND = getPrefix() + "action.EXPAND",
        ACTION_SAVE = getPrefix() + "action.SAVE",
        ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /* Extras use a prefix without the "Radio94179." part. */
    private static final String EXTRA_PREFIX = "com.galravik.californiaradio.PlaylistManager.extra.";

    /**
     * Extra keys shared by request intents and outgoing broadcasts. EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID appear in both directions.
     */
    private static final String
        EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
        EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
        EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
        EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
        EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Preferences file where saveStatus writes the status name under PREF_STATUS and getStatus
     * reads it back.
     */
    private static final String PREFS_NAME = "com.galravik.californiaradio.Radio94179.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /* One day. */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;


    /**
     * IntentService needs a public no-argument constructor, and the string names its worker
     * thread.
     */
    public Radio94179_PlaylistManager() {
        super("Radio94179_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast path calls
        // sendBroadcast on this field.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Static so the static final constants above can call it while the class initializes.
     */
    static public String getPrefix() {
        return "com.galravik.californiaradio.Radio94179.PlaylistManager.";
    }

    /**
     * Entry point for loading a playlist.
     */
    static Intent createLoadIntent(Context context, String playlistID) {
        // An explicit component intent, so the request reaches this service, with the action
        // selecting the branch in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio94179_PlaylistManager.class);
        // The ID is stored under EXTRA_FILENAME, which the load branch opens as the file name. The
        // 0L max age makes loadPlaylist skip the age check, whereas an intent lacking the extra
        // would get the one-day default.
        intent.putExtra(EXTRA_FILENAME, playlistID);
        /* default is max age never */
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the last persisted status, so it can be called while the service is not running and
     * may return a finished state such as SAVED. It returns UNKNOWN when nothing was stored.
     * valueOf accepts only constant names, which is what saveStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs;
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                                    PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist manager is busy loading or expanding a
     * playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;

        status = getStatus(context);
        return(status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as well, matching the expand branch, which can end by saving when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;

        status = getStatus(context);
        return(status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
    }

    /**
     * Cancels any running load task (unless a save is in progress) and any
     * running expand task when the service is destroyed.
     */
    @Override public void onDestroy() {
        // The loader field serves both loading and saving, so status decides which one it is, and
        // a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * OnHandleIntent (running on the background thread) does all the
     * processing of the ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE bg tasks.
     */
    @Override protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent when the service is restarted.
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set before reading the file, so isLoadingOrExpanding reports true for the whole
            // load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent. createLoadIntent always
            // sets 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            final Playlist newPlaylist;
            if (filename != null && !"".equals(filename)) {
                newPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation is checked only after loadPlaylist returns. A playlist it produced
                // is then discarded, leaving currentPlaylist unchanged, even though AudioService
                // may already have been given it.
                if (cancelled || loader != null && loader.isCancelled() ||
                        expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so a receiver calling getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = newPlaylist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    // Reached when the load was not cancelled but produced nothing. Status is then
                    // STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or still LOADING if the
                    // loader reported failure without an exception. For example, an old cache file
                    // yields STALE in EXTRA_STATUS.
                    Intent localIntent = new Intent();
                    localIntent.setAction(PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);
                }
            } else {
                // A null or empty filename means there is nothing to open.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final String filename;
            final int filesResID, titlesResID, descriptionsResID, trackTypesResID;
            boolean savePlaylist;
            Playlist oldPlaylist, newPlaylist = null;

            // Expanding works on whatever playlist was loaded or set earlier. The local copy keeps
            // one playlist for the whole expansion even if setCurrentPlaylist runs meanwhile.
            oldPlaylist = currentPlaylist;
            if (oldPlaylist != null) {
                final String playlistID = oldPlaylist.id;

                // All four array resource IDs must be supplied, since a missing extra reads as 0
                // and is passed straight to getStringArray.
                filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename. A null filename passes this test
                // but is rejected by savePlaylist with ERROR_SAVING.
                savePlaylist = intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
                // A cancel that arrived earlier stops the expansion before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        String[] files, titles, descriptions, trackTypes = null;
                        // The expander starts from the old playlist's ID and name and copies its
                        // description, category, author and title. expand then combines the four
                        // parallel resource arrays, and build produces the new playlist.
                        if ((expander = new Playlist.PlaylistExpander(
                                    oldPlaylist.id, oldPlaylist.name)) != null) {
                            files = resources.getStringArray(filesResID);
                            titles = resources.getStringArray(titlesResID);
                            descriptions = resources.getStringArray(descriptionsResID);
                            trackTypes = resources.getStringArray(trackTypesResID);
                            expander.description = oldPlaylist.description;
                            expander.category = oldPlaylist.category;
                            expander.author = oldPlaylist.author;
                            expander.title = oldPlaylist.title;
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else
                            newPlaylist = null;
                    }
                }
                // Checked after expand returns, so a cancel during expansion discards the result
                // and leaves currentPlaylist as it was.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the new playlist, before currentPlaylist is replaced
                    // below.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcastManager.sendBroadcast(localIntent);
                    }
                    // The save runs after the expanded broadcast, so the persisted status moves on
                    // from EXPANDED to SAVED or ERROR_SAVING.
                    if (savePlaylist) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    // Reached when getResources returned null and no playlist was built.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else {
                // Without a current playlist there is nothing to expand, so no playlist ID is
                // reported.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds when the intent is handled. A null playlist
            // gives ERROR_SAVING and an error broadcast.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            /* Cancelling is handled in onStartCommand. */
        }
    }

    /**
     * Handles the cancel action as soon as it arrives, before queued intents
     * are processed on the background thread.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread, so it can flag a load or expansion already running on
                // the worker thread. stopSelf then leads to onDestroy, which repeats the
                // cancellation.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The superclass still queues the intent, so the cancel also reaches onHandleIntent, where
        // that branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxCacheAgeMillis) {
        Playlist playlist = null;

        // Stored in the field rather than a local variable, so onStartCommand and onDestroy can
        // cancel this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before load(), giving the reference point for the age
                // computed below.
                long initialTickCount = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from the time taken before load(), so time spent opening the
                    // file does not count toward it.
                    final long actualCacheAgeMillis = initialTickCount - loader.timestamp;
                    // A max age of zero or less disables the age check. Otherwise the file is read
                    // only if its age is between 0 and maxCacheAgeMillis inclusive. For example,
                    // with a one-day limit (86400000 ms), a file modified 90000000 ms ago is STALE
                    // and is not read. A timestamp later than the start time gives a negative
                    // age, which also counts as STALE.
                    if (maxCacheAgeMillis <= 0L || actualCacheAgeMillis >= 0L && actualCacheAgeMillis <= maxCacheAgeMillis) {
                        // AudioService is told here, before onHandleIntent checks cancellation and
                        // replaces currentPlaylist.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null for stale, missing, failed or cancelled loads. The caller tells these apart through
        // status.
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Each invalid input is reported with ERROR_SAVING and the filename, if any.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the shared loader field, so a cancel action would mark this saving loader as
            // well, while onDestroy leaves it alone during SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // Set only after save returns without an exception, then announced with the
                // filename.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Lets other components install the playlist that a later ACTION_EXPAND or ACTION_SAVE works
     * on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    /**
     * The field feeds the EXTRA_STATUS of broadcasts and the onDestroy check, while the preference
     * serves the static status getters.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void saveStatus(String field, PlaylistStatus value) {
        SharedPreferences prefs;
        prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(field, value.name());
                // commit writes synchronously, so the stored status is already updated when the
                // following broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Tells receivers which file was written. The playlist itself stays available through
     * getCurrentPlaylist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * EXTRA_STATUS carries the status set just before the call, such as CANCELLED_EXPANDING. The
     * filename and ID extras are added only when non-null, so receivers must allow for their
     * absence.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent localIntent = new Intent();
        localIntent.setAction(ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
}
