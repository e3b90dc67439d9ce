/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. Each stage is recorded through setStatus, both in a field and in SharedPreferences, so the
 * static helpers can read the state from any component, and each outcome is sent as a local
 * broadcast. A load reads a file through PlaylistLoader, rejects it if it is older than a maximum
 * age, and publishes it as the static currentPlaylist. An expand builds a new playlist from four
 * string-array resources plus the current playlist's metadata, and can save it afterwards. Cancel
 * is handled in onStartCommand on the main thread, so it can set the volatile flags while the
 * worker is busy.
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

public class Radio94186_PlaylistManager extends IntentService {

    /**
     * Used as the SharedPreferences file name, where only the "STATUS" key is written; getPrefix
     * returns this name followed by a dot.
     */
    public static final String PREFS_NAME = "com.galravik.californiaradio.Radio94186.PlaylistManager";

    // Actions which can be specified with onStartCommand()
    public static final String ACTION_LOAD = "com.galravik.californiaradio.Radio94186.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.galravik.californiaradio.Radio94186.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.galravik.californiaradio.Radio94186.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.galravik.californiaradio.Radio94186.PlaylistManager.action.CANCEL";

    // Types of Intents which can be broadcast to the application.
    public static final String BROADCAST_PLAYLIST_LOADED = "com.galravik.californiaradio.Radio94186.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.galravik.californiaradio.Radio94186.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.galravik.californiaradio.Radio94186.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.galravik.californiaradio.Radio94186.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galravik.californiaradio.Radio94186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Extras which can be added to Intents sent to the application.
    public static final String EXTRA_FILENAME = "com.galravik.californiaradio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.galravik.californiaradio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.galravik.californiaradio.PlaylistManager.extra.STATUS";
    /**
     * A value of 0 turns off the age check in loadPlaylist. If the extra is absent, onHandleIntent
     * uses 24*60*60*1000 = 86,400,000 ms.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance and is kept after the service stops, for as long
     * as the process lives. It is set only after a successful load or expand, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * The max age is 0, so a load started with this intent uses the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;
        intent = new Intent(ACTION_LOAD, null, context, Radio94186_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

        return intent;
    }

    /**
     * Returns null when the file is missing, stale, fails to read, or the loader reports cancelled
     * or failed. In those last two cases the status is left unchanged here, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Time is taken before load(), so the age counts from the start of this request.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(Radio94186_PlaylistManager.this, filename); // throws FileNotFoundException, IOException
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Only load the playlist if it hasn't been saved too long ago.
                    long timeSinceSaved = currentTime - playlistLoader.timestamp;
                    // Example: with a maximum age of 86,400,000 ms and a file saved 90,000,000 ms
                    // before the request, the file is STALE and null is returned. A negative age,
                    // meaning a timestamp later than now, also counts as stale.
                    if (maxAgeMilliSecs > 0 && (timeSinceSaved < 0 || timeSinceSaved > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(Radio94186_PlaylistManager.this); // throws IOException
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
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
     * Reads the persisted status, so it works from any component and returns UNKNOWN when nothing
     * has been stored yet. Enum.valueOf throws IllegalArgumentException if the stored string is
     * not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS"))
                return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            else
                return defaultStatus;
        } else {
            return defaultStatus;
        }
    }


    public static String getPrefix() {
        return PREFS_NAME + ".";
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A null playlist, a null or empty filename, or an IOException all lead to ERROR_SAVING and an
     * error broadcast. On success it returns early, so the error path is skipped.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(Radio94186_PlaylistManager.this, filename); // throws IOException
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }


    /**
     * The field feeds EXTRA_STATUS in the broadcasts. The persisted copy is what getStatus and the
     * is* helpers read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }


    /**
     * Assigned in onCreate. Every broadcast path depends on it, so it must not be used before
     * onCreate has run.
     */
    private LocalBroadcastManager localBroadcastManager;
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the new status is stored before any broadcast
                // that follows.
                editor.commit();
            }
        }
    }

    /**
     * The error kind travels in EXTRA_STATUS from the current status, so setStatus must be called
     * first. The filename and ID extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        localBroadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }




    /**
     * These helpers read the persisted status, not the field, so they can be called without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }


    public Radio94186_PlaylistManager() {
        super(Radio94186_PlaylistManager.class.getSimpleName());
    }



    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * The loader is cancelled unless a save is in progress, so a running save can finish. The
     * expander is cancelled in either case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }




    /**
     * IntentService calls this for each queued intent in turn, so loads, expands and saves never
     * overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so isLoadingOrExpanding reports
                // true as soon as the work starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation is checked after the load because a cancel can arrive while the
                // file is being read. It wins over any result, so a loaded playlist is then
                // neither stored nor broadcast.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    Intent intentStatus = new Intent();
                    intentStatus.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentStatus.addCategory(Intent.CATEGORY_DEFAULT);
                    intentStatus.putExtra(EXTRA_STATUS, status.name());
                    intentStatus.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(intentStatus);
                } else if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is stored before the broadcast, so a receiver that
                    // calls getCurrentPlaylist sees the new playlist.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }

                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // An expand needs a playlist loaded earlier in this process. This local variable
                // hides the static field of the same name.
                Playlist currentPlaylist = Radio94186_PlaylistManager.getCurrentPlaylist();
                String playlistID;

                if (currentPlaylist != null) {
                    playlistID = currentPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The caller must supply all four IDs. The default 0 is not a valid resource ID,
                // and getStringArray throws Resources.NotFoundException for it.
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfter = false;
                // A null filename passes this check because "".equals(null) is false. If saveAfter
                // is then true, savePlaylist rejects the null name and reports ERROR_SAVING.
                if (!"".equals(filename))
                    saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                playlist = null;

                // This checks for a cancel that arrived before the expansion starts. A cancel
                // during expansion is caught through playlistExpander.isCancelled() below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null && currentPlaylist != null) {
                        playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResID);
                            final String[] titles = res.getStringArray(titlesResID);
                            final String[] descriptions = res.getStringArray(descriptionsResID);
                            final String[] trackTypes = res.getStringArray(trackTypesResID);
                            // The id and name come from the constructor. These four fields copy
                            // the remaining metadata, so the expanded playlist keeps the identity
                            // of the current one.
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.title = currentPlaylist.title;
                            playlistExpander.category = currentPlaylist.category;
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expand wins over a built playlist, so the playlist is not
                // published.
                if ((playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistID);
                } else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistID);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told first, then receivers get EXPANDED, and only after that
                    // does the optional save send SAVED or an error.
                    AudioService.onPlaylistExpanded(playlist);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    if (saveAfter)
                        savePlaylist(playlist, filename);
                }

                return;
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, and on an invalid filename it replaces this
                // status with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }



    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy. The cancel intent is still passed to super and queued, where
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Only ever set to true on an instance. Any intent this instance handles later
                // sees it, and an expand then ends as CANCELLED_EXPANDING.
                cancelled = true;

                if (playlistLoader != null)
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
