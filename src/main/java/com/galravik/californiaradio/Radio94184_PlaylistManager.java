/*
 * Runs the app's single playlist as a background service: intents ask it to load a playlist file,
 * to expand the current playlist from four string-array resources, or to save it, and it reports
 * each outcome through local broadcasts. onHandleIntent dispatches on the action, and all three
 * steps share the static currentPlaylist, so an expand or save acts on whatever the last
 * successful load or expand left there, or on what setCurrentPlaylist stored. Progress is kept in
 * a status value that setStatus mirrors into shared preferences, which the static query helpers
 * read back. Cancellation flags are set from onStartCommand and checked by the worker after each
 * long step.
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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Cancel is
 * taken on the main thread in onStartCommand so it can reach work already running. Each status
 * change is also written to shared preferences so other components can read it through getStatus.
 */
public class Radio94184_PlaylistManager extends IntentService {

    /**
     * Written on the main thread by a cancel request and read on the worker thread; volatile makes
     * the write visible across the two.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the active loader, whether it is loading or saving, so cancel and onDestroy can reach
     * it from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Last status set on this instance; error and not-loaded broadcasts send its name. It starts
     * as UNKNOWN, the same value getStatus returns when nothing is stored.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives a single service instance, letting a later expand or save
     * request find the playlist an earlier load produced.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Radio94184_PlaylistManager() {
        super("Radio94184_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below goes through this manager, and onCreate runs before any intent
        // reaches onHandleIntent, so it is always set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistLoader holds the writer created in savePlaylist, so it is not
        // marked cancelled; a pending or running load is. The expander is cancelled in either
        // case.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Sets a maximum age of 0, which loadPlaylist treats as no age limit, so any readable file is
     * accepted; the one-day default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio94184_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread one intent at a time, so a load, an expand and a
        // save never overlap; only the cancel fields are touched from another thread.
        if (intent != null) {
            final String action = intent.getAction();

            Playlist playlist;

            if (ACTION_LOAD.equals(action)) {

                String filename;
                long maxAgeMs;

                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // An absent or empty name fails at once with ERROR_LOADING; when the name was
                // null, the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMs);
                // Cancellation is tested after the load returns and can come from the cancel flag,
                // from the loader itself, or from an expander cancelled earlier.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is assigned before the broadcast is sent, so a receiver
                        // that calls getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra tells receivers why nothing was loaded, such as STALE,
                    // NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist sourcePlaylist = currentPlaylist;

                // Expansion needs a current playlist from a prior load or setCurrentPlaylist;
                // without one it fails with ERROR_EXPANDING and an error broadcast with no
                // filename or id.
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept here so the broadcasts after expansion can name the source playlist.
                String playlistId = sourcePlaylist.id;

                // Each extra names a string-array resource, and all four are read with
                // getStringArray; a missing extra defaults to 0, so callers must supply all four
                // ids.
                int filesResId = intent.getIntExtra(Radio94184_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Radio94184_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Radio94184_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Radio94184_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(Radio94184_PlaylistManager.EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // Saving afterwards needs both the flag and a filename other than the empty
                // string.
                if (!"".equals(filename) && intent.getBooleanExtra(Radio94184_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }

                playlist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    Resources resources = this.getResources();

                    if (resources != null) {
                        // Stored in the field before expanding, so a cancel arriving on the main
                        // thread can call cancel on it while expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            Playlist.PlaylistExpander expander = playlistExpander;
                            // The source metadata is copied onto the expander so the expanded
                            // playlist keeps it; the id and name go in through the constructor.
                            expander.author = sourcePlaylist.author;
                            expander.description = sourcePlaylist.description;
                            expander.title = sourcePlaylist.title;
                            expander.category = sourcePlaylist.category;

                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expansion is reported as CANCELLED_EXPANDING even if expand
                // returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the playlist before the broadcast, and currentPlaylist
                    // is then replaced by the expanded playlist, so a later save request writes
                    // the expanded one.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // The save runs on this same thread after the broadcast, so the status goes
                    // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever is current; savePlaylist reports ERROR_SAVING when that is null
                // or the filename is missing.
                playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which is why cancel is handled
        // here: the worker may be busy with a long load or expand and would reach a queued cancel
        // only after finishing.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf leads to onDestroy, which repeats the cancellation for pending work;
                // the super call below still queues the cancel intent, which onHandleIntent
                // ignores.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;

        // Stored in the field before load starts so a cancel can set its state while it runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long startTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Age runs from the timestamp the loader reports to the start of this call.
                    // With maxAgeMs 86400000 and ageMs 90000000 the result is STALE and no
                    // playlist is returned; ageMs -5000, a timestamp after the start, is STALE
                    // too; maxAgeMs 0 skips the test.
                    long ageMs = startTime - playlistLoader.timestamp;
                    if (maxAgeMs > 0L && (ageMs < 0L || ageMs > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Keeps the in-memory field used by broadcasts and the stored copy used by getStatus in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously on the worker thread, so getStatus elsewhere sees each
        // change as soon as setStatus returns.
        writeStatus(KEY_STATUS, status);
    }

    private void writeStatus(final String key, PlaylistStatus status) {
        final SharedPreferences sharedPrefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                // The enum name is stored so getStatus can turn it back with valueOf.
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException all fall through to
        // ERROR_SAVING; only a successful save returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The wrapper is stored in playlistLoader, where onDestroy, seeing status SAVING,
            // leaves it uncancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always sent so receivers can tell, for example, ERROR_EXPANDING from
        // CANCELLED_EXPANDING; filename and id are added only when non-null.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components seed the playlist that the next expand or save request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the stored status, so it works from any component with a context even when the service
     * is not running, and returns UNKNOWN when nothing is stored. The stored string must be a
     * PlaylistStatus name, or valueOf throws.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPrefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers reflect the last status written, not whether the service is currently alive.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Request actions are matched in onHandleIntent and onStartCommand; the broadcast actions are
     * the ones receivers listen for.
     */
    private static final String ACTION_LOAD = "com.galravik.californiaradio.Radio94184.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.galravik.californiaradio.Radio94184.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galravik.californiaradio.Radio94184.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.galravik.californiaradio.Radio94184.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.galravik.californiaradio.Radio94184.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.galravik.californiaradio.Radio94184.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.galravik.californiaradio.Radio94184.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.galravik.californiaradio.Radio94184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = "com.galravik.californiaradio.Radio94184.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and broadcasts; EXTRA_STATUS carries a PlaylistStatus
     * name.
     */
    private static final String EXTRA_FILENAME = "com.galravik.californiaradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.galravik.californiaradio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.galravik.californiaradio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preference key under which writeStatus stores the status and getStatus reads it.
     */
    private static final String KEY_STATUS = "STATUS";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.galravik.californiaradio.Radio94184.PlaylistManager";
    /**
     * Both constants name the same preferences file.
     */
    private static final String PLAYLIST_MANAGER_PREFS = PLAYLIST_MANAGER_SHARED_PREFS;

    /**
     * Returns the preferences file name followed by a dot.
     */
    public static String getPrefix() {
        return PLAYLIST_MANAGER_SHARED_PREFS + ".";
    }

}
