/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome is reported two ways: through local broadcasts, and through a PlaylistStatus that
 * is persisted in private shared preferences. A load reads a file with Playlist.PlaylistLoader,
 * rejects it if it is older than the requested maximum age, and publishes it as the shared current
 * playlist. An expand builds a new playlist from four string-array resources plus the current
 * playlist's id, name and metadata, replaces the current playlist with it, and may then save it.
 * Cancel requests are acted on in onStartCommand as they arrive, so the worker's checks end the
 * running task with a CANCELLED status.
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
public class Radio94189_PlaylistManager extends IntentService {

    /**
     * Each action string selects one branch of onHandleIntent; the cancel action is also checked
     * in onStartCommand on the main thread.
     */
    static final String ACTION_LOAD =
            "com.galravik.californiaradio.Radio94189.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.galravik.californiaradio.Radio94189.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.galravik.californiaradio.Radio94189.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.galravik.californiaradio.Radio94189.PlaylistManager.action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager with CATEGORY_DEFAULT. The loaded broadcast
     * carries filename and playlist id, the expanded one carries the id, the saved one carries the
     * filename, and the not-loaded and error ones carry the status name.
     */
    public static final String PLAYLIST_LOADED_BROADCAST =
        "com.galravik.californiaradio.Radio94189.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST =
            "com.galravik.californiaradio.Radio94189.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST =
            "com.galravik.californiaradio.Radio94189.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
            "com.galravik.californiaradio.Radio94189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ERROR_BROADCAST =
            "com.galravik.californiaradio.Radio94189.PlaylistManager.broadcast.ERROR";

    /**
     * These extra keys lack the "Radio94189." segment that the action, broadcast and preference
     * names share. When an extra is absent, resource ids fall back to 0 and the maximum age falls
     * back to 86400000 ms.
     */
    private static final String EXTRA_FILENAME =
            "com.galravik.californiaradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.galravik.californiaradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.galravik.californiaradio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the last loaded or expanded playlist outlives this service instance and is shared
     * with every caller of getCurrentPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Mirrors the persisted status for this instance; volatile because onDestroy runs on the main
     * thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only in onStartCommand on the main thread and never reset, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * These hold the task in progress so that onStartCommand and onDestroy, running on the main
     * thread, can cancel it while the worker thread is inside load, save or expand.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio94189_PlaylistManager() {
        super("Radio94189_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component means only this service receives the intent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio94189_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0); // expiration date not enforced here
        return intent;
    }

    /**
     * Shared-preferences file and key under which the status is stored as its enum name.
     */
    private static final String PREFERENCES =
            "com.galravik.californiaradio.Radio94189.PlaylistManager";
    private static final String PLAYLIST_STATUS = "STATUS";

    /**
     * Returns the prefix shared by the action, broadcast and preference names, but not by the
     * extra keys.
     */
    public static String getPrefix() {
        return "com.galravik.californiaradio.Radio94189.PlaylistManager.";
    }

    /**
     * Returns the loaded playlist, or null when the load was cancelled, failed, was stale or hit
     * an IOException. On cancel or failure reported by the loader, the status is left as the
     * caller set it.
     */
    private Playlist loadPlaylist(String filename, long lifetime) {

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) return null;
        Playlist playlist = null;
        try {
            // The current time is taken before loading, so the time spent reading the file does
            // not add to the computed age.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled() || this.loader.hasFailed()) return null;
            long age = now - this.loader.timestamp;
            // A lifetime of 0 or less turns off the age check. A negative age, meaning timestamp is
            // later than now, also counts as stale. For example, with a lifetime of 86400000 ms
            // (24 h) and a file loaded 25 h ago, age is 90000000, which exceeds the lifetime, so
            // the result is STALE and null.
            if (lifetime > 0 && (age < 0 || age > lifetime)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before onHandleIntent stores it in loadedPlaylist
            // and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so callers need only a context, not the service instance. It
     * returns UNKNOWN when the key was never written. saveStatus only ever stores enum names,
     * which valueOf parses back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Replaces the shared playlist that the expand and save branches read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast
     * carrying that filename, if it is non-null. Otherwise the playlist is wrapped in a new loader
     * kept in this.loader; because the status is SAVING, onDestroy does not cancel it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) return;
        try {
            this.loader.save(this, filename);
            // The status is committed before the broadcast, so a receiver querying getStatus
            // already sees SAVED.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status is kept in the volatile field for this instance and committed to shared
     * preferences, so the static getStatus helpers can see it without a service instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYLIST_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent loaded = new Intent();
        loaded.setAction(PLAYLIST_SAVED_BROADCAST);
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(loaded);
    }

    /**
     * commit writes synchronously, so the value is stored before any broadcast that follows
     * setStatus.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(key, value.name());
        editor.commit();
    }

    /**
     * The status extra comes from the current field, so callers set the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent loaded = new Intent();
        loaded.setAction(ERROR_BROADCAST);
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) loaded.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) loaded.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(loaded);
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they reflect the last
     * value any instance committed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so every broadcast helper finds
        // the manager set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a loader that is still pending or running
        // is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null &&
            (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, leaving the status unchanged.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, a 24-hour limit applies; createLoadIntent passes 0
            // instead, which disables the age check.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation can come from the flag, from the loader, or from an expander left by an
            // earlier expand request in this instance. Any of these overrides the loaded result.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                Intent loaded = new Intent();
                loaded.setAction(PLAYLIST_LOADED_BROADCAST);
                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                // This is set before the broadcast so receivers can read it through
                // getCurrentPlaylist.
                loadedPlaylist = playlist;
                loaded.putExtra(EXTRA_FILENAME, filename);
                loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loaded);
            } else {
                // The status extra tells receivers why nothing was loaded, for example STALE,
                // NOT_FOUND or ERROR_LOADING.
                Intent loaded = new Intent();
                loaded.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                loaded.putExtra(EXTRA_STATUS, status.name());
                loaded.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(loaded);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The shared static field is read once into a local, so a concurrent
            // setCurrentPlaylist cannot change the source halfway through expansion.
            final Playlist loaded = loadedPlaylist;
            String playlistId = null;
            if (loaded != null) {
                playlistId = loaded.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // Every resource id is passed to getStringArray, and 0 is not a valid resource id, so
            // callers must supply all four.
            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty string blocks saving. A null filename with the save flag true still
            // sets doSave, and savePlaylist then fails with ERROR_SAVING.
            boolean doSave = (!"".equals(filename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expanded = null;
            // A cancel that arrived before expansion starts stops the work before any resources
            // are read.
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loaded.id);
                return;
            } else if (loaded != null) {
                Resources res = getResources();
                if (res != null) {
                    this.expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
                    if (this.expander != null) {
                        String[] files = res.getStringArray(filesId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = this.expander;
                        // The expander takes the loaded playlist's metadata, so the
                        // result keeps it.
                        expander.author = loaded.author;
                        expander.title = loaded.title;
                        expander.description = loaded.description;
                        expander.category = loaded.category;
                        // expand returns a builder; build produces the new Playlist that replaces
                        // the loaded one.
                        expanded = expander
                                .expand(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // A cancel during expansion discards the result, and the current playlist stays as it
            // was.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                // The order is: status EXPANDED, AudioService notified, shared playlist replaced,
                // broadcast sent. Only then does the optional save move the status on to SAVING
                // and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent i = new Intent();
                    i.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = expanded;
                    i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(i);
                }

                if (doSave) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // If no playlist is loaded, savePlaylist turns this SAVING into ERROR_SAVING and
            // broadcasts an error.
            setStatus(PlaylistStatus.SAVING);
            final Playlist active = loadedPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(active, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * This runs on the main thread for each startService call, before the intent is queued, so a
     * cancel takes effect while the worker is busy. stopSelf leads to onDestroy. The cancel intent
     * is still passed to super, and if it reaches onHandleIntent its branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
