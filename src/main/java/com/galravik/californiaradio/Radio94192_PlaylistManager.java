/*
 * Runs load, expand, save and cancel requests for a playlist on the IntentService worker thread,
 * one intent at a time. Each request sets a status that is kept both in a volatile field and in
 * private SharedPreferences, so other components can read it through the static getStatus helpers
 * without a service instance. Each request ends with a local broadcast: loaded, not loaded,
 * expanded, saved or error. Loaded and expanded playlists go into a static field, and expand and
 * save read their input from that field, so a load (or setCurrentPlaylist) must come first. Cancel
 * is acted on in onStartCommand before the intent is queued, so it can flag the loader or expander
 * that the worker is still running.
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
 * Service for loading Playlist data from a file, expanding it to include extra data
 * from resource files and saving it.
 * <p>
 * Intent actions for this service are built with {@link Radio94192_PlaylistManager#getPrefix}.
 */
public class Radio94192_PlaylistManager extends IntentService {

    /*** INTENT ACTIONS ***/
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    /**
     * Expand takes its input from currentPlaylist, not from a file, and reads its resource arrays
     * from the int extras below.
     */
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    /**
     * Acted on in onStartCommand; by the time onHandleIntent sees it there is nothing left to do.
     */
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /*** EXTRAS ***/
    /** Extras use their own prefix, not the action prefix. */
    private static final String EXTRA_PREFIX = "com.galravik.californiaradio.PlaylistManager.";

    /**
     * Expected String extra for intents with actions {@link #ACTION_LOAD}, {@link #ACTION_EXPAND},
     * and {@link #ACTION_SAVE}.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Expected int extra for intents with action {@link #ACTION_EXPAND}.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * Expected int extra for intents with action {@link #ACTION_EXPAND}.
     */
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * Expected int extra for intents with action {@link #ACTION_EXPAND}.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Expected int extra for intents with action {@link #ACTION_EXPAND}.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /** Used with intents with action {@link #ACTION_EXPAND}. */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * String extra holding Playlist.id in loaded, expanded and error broadcasts.
     */
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /** Used with intents with action {@link #ACTION_LOAD}. */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /*** BROADCASTS ***/
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading finished uncancelled but gave no playlist; its EXTRA_STATUS can be STALE,
     * NOT_FOUND or ERROR_LOADING, or still LOADING when the loader reports failure without
     * throwing.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries only EXTRA_PLAYLIST_ID, no filename.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Carries EXTRA_FILENAME of the written file.
     */
    static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    /** Broadcast sent if a process running in this service failed or was cancelled. */
    static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * String extra holding a PlaylistStatus name(), which PlaylistStatus.valueOf turns back into
     * the constant.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Preference file shared with getStatus, so the last status outlives this service instance and
     * its process.
     */
    private static final String SHARED_PREF = "com.galravik.californiaradio.Radio94192.PlaylistManager";

    private static final String SHARED_PREF_STATUS_KEY = "STATUS";

    /** The state of the process currently run by this service. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it stays readable after the IntentService stops itself on an empty queue; written
     * by the worker on load and expand and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread to cancel what the
     * worker is running; savePlaylist also replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Volatile for the same reason as loader; set only by an expand request.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Will be true if a loading or expanding process is in progress and the user has tried to cancel it.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Radio94192_PlaylistManager() {
        super("Radio94192_PlaylistManager");
    }

    /**
     * Create an intent that makes this service load the playlist from the given file.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent intent =
                new Intent(ACTION_LOAD, null, ctx, Radio94192_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero turns off the age check in loadPlaylist, unlike the one-day default onHandleIntent
        // uses when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
        return intent;
    }

    /**
     * Get the action prefix for the {@code Radio94192_PlaylistManager}, used to create action strings
     * for intents sent to the service or received from it.
     */
    public static String getPrefix() {
        return "com.galravik.californiaradio.Radio94192.PlaylistManager.";
    }

    /**
     * Get the status of the current playlist.
     */
    static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = ctxWrapper.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        if(sharedPref != null && sharedPref.contains(SHARED_PREF_STATUS_KEY)) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // here only saveStatus writes this key, always with name().
            status = PlaylistStatus.valueOf(sharedPref.getString(SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Get the currently loaded playlist. It will return null if the playlist has not
     * been loaded or if the the playlist completed loading but was not available.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*package*/ static void setCurrentPlaylist(Playlist pl) {
        // Lets a caller supply the playlist that a later ACTION_EXPAND or ACTION_SAVE works on,
        // without a load.
        currentPlaylist = pl;
    }

    /**
     * These helpers read the stored status, not the instance field, so they work from any Context.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = getStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    };

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = getStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we're saving, then don't cancel the loader.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Skipped while saving because savePlaylist puts its own saving loader in this field,
            // not a loading one.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Only a pending or running expander is cancelled; a finished one is left alone.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the extras are read so getStatus reports LOADING for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day

                // A missing or empty name skips loading and reports ERROR_LOADING through the else
                // branch.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist pl = loadPlaylist(fileName, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a playlist returned by a
                    // cancelled run is dropped; a cancelled expander also counts here.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) { // Was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (pl != null) {
                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = pl;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // status is whatever loadPlaylist left, which tells receivers why no
                        // playlist came back.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy keeps the input fixed even if setCurrentPlaylist runs during the
                // expand.
                final Playlist unexpandedPlaylist = currentPlaylist;

                String playlistId = null;
                Playlist pl = null;
                if (unexpandedPlaylist != null) {
                    playlistId = unexpandedPlaylist.id;

                    // A missing extra gives 0, and getStringArray throws
                    // Resources.NotFoundException for id 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String unexpandedFile = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off; a null name passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(unexpandedFile) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that came before expansion returns early without building anything.
                    if (cancelled) {
                        pl = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copy metadata from the loaded playlist so expansion keeps
                                // its description, author, title and category.
                                expander.description = unexpandedPlaylist.description;
                                expander.author = unexpandedPlaylist.author;
                                expander.title = unexpandedPlaylist.title;
                                expander.category = unexpandedPlaylist.category;

                                // expand(...).build() yields the new Playlist that replaces the
                                // loaded one on success.
                                pl = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after building, so a cancel that arrives during expansion throws the
                    // result away.
                    if ((expander != null) && expander.isCancelled()) { // Was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(pl);

                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving runs inside the same request, so the status goes EXPANDED,
                            // then SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(pl, unexpandedFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no loaded playlist, playlistId is still null, so the error broadcast
                    // has neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing file name ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel the loading/expanding process if there's one running.
            if (ACTION_CANCEL.equals(action)) {
                // The flag stays set for the rest of this service instance's life, and
                // onHandleIntent checks it.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service, and onDestroy then runs its own
                // cancel checks.
                stopSelf();
            }
        }
        // super queues every intent, this one included; onHandleIntent ignores cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist pl = null;
        // Stored in the field before load starts so a cancel from the main thread can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load, so the time spent loading does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // Use the playlist only if loading wasn't cancelled or failed and it isn't too old.
                if (loader.isCancelled() || loader.hasFailed()) {
                } else {
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give an
                    // age over the limit, so STALE and a null result; a timestamp in the future
                    // gives a negative age and is STALE too; maxAge 0 skips the check.
                    long loadedPlaylistAgeMillisecs = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 &&
                            (loadedPlaylistAgeMillisecs < 0 ||
                                    loadedPlaylistAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set only after createPlaylist returns, and AudioService hears
                        // of the playlist before the loaded broadcast.
                        pl = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * The field feeds EXTRA_STATUS in broadcasts; the preference feeds getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREF_STATUS_KEY, status);
    }

    private void saveStatus(String sharedPrefKey, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(sharedPrefKey, status.name());
                // commit() writes synchronously on this worker thread, so a getStatus call right
                // after sees the new value.
                editor.commit();
            }
        }
    }


    private void savePlaylist(Playlist playlist, String fileName) {
        // Bad input is reported at once with only the file name, which may be null.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one wrapping the playlist; this is why onDestroy skips
        // cancelling it during SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, fileName);
                // SAVED is set only when save returns without an exception.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so the broadcast carries the status from the most recent setStatus
        // call.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Extras are added only when non-null, so receivers can test them with hasExtra.
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
