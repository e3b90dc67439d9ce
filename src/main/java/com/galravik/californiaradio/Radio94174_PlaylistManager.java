/*
 * Runs playlist loading, expanding and saving as queued background work in an IntentService, and
 * reports each outcome to in-process receivers through LocalBroadcastManager. Callers send LOAD,
 * EXPAND, SAVE or CANCEL intents. onHandleIntent handles them one at a time on a worker thread,
 * while onStartCommand catches CANCEL on the main thread so it can affect work already running.
 * Every step records a PlaylistStatus both in a field and in private SharedPreferences, so static
 * helpers such as isLoadingOrExpanding can check progress without a service instance. The static
 * currentPlaylist is shared state: a successful load or expansion replaces it, and EXPAND and SAVE
 * read it as their input, so EXPAND needs a prior load or setCurrentPlaylist.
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

public class Radio94174_PlaylistManager extends IntentService {
    private static final String STATUS_PREF = "STATUS";
    private static final String PREFERENCES_NAME
            = "com.galravik.californiaradio.Radio94174.PlaylistManager";

    private static final String ACTION_PREFIX
            = "com.galravik.californiaradio.Radio94174.PlaylistManager.";

    public static final String ACTION_LOAD
            = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND
            = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE
            = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL
            = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_EXPANDED
            = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED
            = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR
            = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME
            = "com.galravik.californiaradio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS
            = "com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID
            = "com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID
            = "com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANSION
            = "com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID
            = "com.galravik.californiaradio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS
            = "com.galravik.californiaradio.PlaylistManager.extra.STATUS";

    /**
     * Shared by every instance and by the static accessors, so it outlives any one service
     * instance. It is replaced only when a load or expansion is broadcast, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change these
     * objects' cancel state while onHandleIntent uses them on the worker thread. The loader slot
     * is reused for saving, which is why onDestroy checks status before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand. onHandleIntent checks it after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;

    public Radio94174_PlaylistManager() {
        super("Radio94174_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for the given file with a max age of 0, which loadPlaylist treats as no
     * age limit, so a stored copy is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio94174_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return(intent);
    }

    /**
     * Reads the status last committed by setStatus, or UNKNOWN when none has been stored. valueOf
     * throws IllegalArgumentException for a string that is not a PlaylistStatus name; putStatus
     * only ever stores name(), which keeps the two in step.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains(STATUS_PREF)) {
                status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return(status);
    }

//-------------------------------------------------------------------------------------------------
// ACCESSORS

    public static String getPrefix() {
        // Every action and broadcast name of this class is built on this prefix, so receivers can
        // match them all by it.
        return(ACTION_PREFIX);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean bExpanding = false;

        // Reads the stored status rather than an instance field, since these static checks have no
        // running service to ask.
        PlaylistStatus storedStatus = getStatus(context);

        if (storedStatus == PlaylistStatus.EXPANDING) {
            bExpanding = true;
        }

        return(bExpanding);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean bLoadingOrExpanding = false;

        PlaylistStatus storedStatus = getStatus(context);

        if (storedStatus == PlaylistStatus.LOADING
                || storedStatus == PlaylistStatus.EXPANDING) {
            bLoadingOrExpanding = true;
        }

        return(bLoadingOrExpanding);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean bSavingOrExpanding = false;

        PlaylistStatus storedStatus = getStatus(context);

        if (storedStatus == PlaylistStatus.SAVING
                || storedStatus == PlaylistStatus.EXPANDING) {
            bSavingOrExpanding = true;
        }

        return(bSavingOrExpanding);
    }

//-------------------------------------------------------------------------------------------------
// ANDROID METHODS

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save reuses the loader slot, so the loader is left alone while status is SAVING and a
        // save in progress is not flagged cancelled as the service stops. A pending or running
        // load is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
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
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // With no extra, the limit is 86,400,000 ms, which is 24 hours. createLoadIntent
                // always passes 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist loadedPlaylist = null;

                // A null or empty name cannot be loaded, so the request ends with ERROR_LOADING
                // and an error broadcast.
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after the load returns, so a CANCEL that arrived during the load takes
                // precedence over any result. A cancelled expander from earlier work on this
                // instance also counts. Otherwise a null playlist is reported with whatever status
                // loadPlaylist left.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    broadcastPlaylistLoaded(loadedPlaylist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion works on the shared current playlist; without one, the request fails
                // with ERROR_EXPANDING.
                final Playlist incompletePlaylist = currentPlaylist;
                final String incompletePlaylistId;

                if (incompletePlaylist != null) {
                    incompletePlaylistId = incompletePlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // All four ids must name string arrays. The 0 default is not a valid resource id,
                // so getStringArray would throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, while a null one leaves it on and lets
                // savePlaylist report the failure. For example, the save flag set to true with a
                // null filename gives save true, then an ERROR_SAVING broadcast after the
                // expansion broadcast.
                final boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false);

                // A CANCEL received before this point stops the work before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, incompletePlaylist.id);
                    return;
                } else if (incompletePlaylist != null) {
                    Resources res = this.getResources();

                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(incompletePlaylist.id,
                                incompletePlaylist.name);

                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // carry the source playlist's settings over to the expander
                            expander.description = incompletePlaylist.description;
                            expander.author = incompletePlaylist.author;
                            expander.title = incompletePlaylist.title;
                            expander.category = incompletePlaylist.category;

                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel that reached the expander during expand discards whatever it built and
                // reports CANCELLED_EXPANDING with the source playlist id.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, incompletePlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // Status becomes EXPANDED before AudioService and receivers are told, so
                    // isExpanding is already false when they react.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist. This happens before
                    // the broadcast swaps currentPlaylist to the expanded one.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    broadcastPlaylistExpanded(expandedPlaylist);

                    // Saving runs after the broadcast on the same worker thread, so receivers may
                    // see EXPANDED followed by SAVING and then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, incompletePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this intent is handled, not when it was
                // sent.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents behind the one being handled, so a CANCEL is acted on here,
        // on the main thread, as soon as it arrives. The flag and the live loader and expander are
        // marked at once, and stopSelf starts shutting the service down. The intent is still
        // passed to super and queued, and onHandleIntent then ignores it.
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

        return(super.onStartCommand(intent, flags, startId));
    }

//-------------------------------------------------------------------------------------------------
// OTHER METHODS

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long lastModified;
                // The time is read before load, so the age does not include the time spent
                // opening.
                long now = System.currentTimeMillis();
                long age;

                loader.load(this, filename);

                // A cancelled or failed load yields no playlist and leaves status unchanged.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    lastModified = loader.timestamp;
                    age = now - lastModified;

                    // A maxAge of 0 or less accepts any age. Otherwise age must fall within
                    // 0..maxAge. With maxAge 86,400,000 and a timestamp 2 hours old, age is
                    // 7,200,000 and the playlist is FRESH. A timestamp 25 hours old, or one later
                    // than now (negative age), gives STALE and no playlist is built.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before the loaded broadcast
                        // replaces currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException exception) {
                // FileNotFoundException is an IOException, so it must be caught first to report
                // NOT_FOUND separately from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(playlist);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or name fails with ERROR_SAVING. This covers a SAVE, or an EXPAND
        // that saves, run before any playlist is current.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again here because on the EXPAND path the status is EXPANDED when saving starts.
        setStatus(PlaylistStatus.SAVING);

        // Replacing the loader field makes the save visible to onDestroy and CANCEL. onDestroy
        // leaves it alone while status is SAVING, but a CANCEL still marks it cancelled.
        loader = new Playlist.PlaylistLoader(playlist);


        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    }

    private void setStatus(PlaylistStatus status) {
        // The field serves this instance's broadcasts; the preference copy serves the static
        // checks.
        this.status = status;
        putStatus(STATUS_PREF, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a static getStatus call sees the new value as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent;

        if (playlist != null) {
            intent = new Intent();

            if (intent != null) {
                intent.setAction(BROADCAST_PLAYLIST_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is swapped before sending, so receivers that call
                // getCurrentPlaylist get the playlist named by the id extra.
                currentPlaylist = playlist;
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(intent);
            }
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

        if (intent != null) {
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers can
            // tell why nothing was loaded.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent;

        if (playlist != null) {
            intent = new Intent();

            if (intent != null) {
                intent.setAction(BROADCAST_EXPANDED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist becomes current here, after AudioService has already
                // received it.
                currentPlaylist = playlist;
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(intent);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent;
        intent = new Intent();

        if (intent != null) {
            intent.setAction(BROADCAST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent;
        intent = new Intent();

        if (intent != null) {
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status names the step that failed, such as ERROR_SAVING or CANCELLED_EXPANDING.
            // Filename and playlist id are added only when known, so receivers must allow for
            // either being absent.
            intent.putExtra(EXTRA_STATUS, status.name());
            if (filename != null) {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
            if (playlistId != null) {
                intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }
            broadcastManager.sendBroadcast(intent);
        }
    }

}
