/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a
 * volatile field and in shared preferences, so the static helpers can tell any component whether
 * work is loading, expanding or saving. A loaded or expanded playlist is kept in a static field
 * that getCurrentPlaylist returns and that EXPAND and SAVE read, so a LOAD or setCurrentPlaylist
 * has to come first. CANCEL is caught in onStartCommand on the main thread, where it sets a flag
 * and cancels the current loader and expander that the worker checks.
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

public class Radio94196_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.galravik.californiaradio.Radio94196.PlaylistManager";

    /**
     * Static so it outlives each service instance. It is replaced only by a successful load or
     * expand, or by setCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Obtained in onCreate, so every send below relies on onCreate having run. The broadcasts stay
     * inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written by the worker thread through setStatus and read on the main thread in onDestroy,
     * hence volatile. sendError and the not-loaded broadcast copy its name, so the status must be
     * set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * so a CANCEL can reach whichever loader or expander is current.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    public Radio94196_PlaylistManager() {
        super(Radio94196_PlaylistManager.class.getSimpleName());
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a saved playlist of any age. An intent built
     * without this extra gets 86400000 ms instead, from the default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.galravik.californiaradio.Radio94196.PlaylistManager.action.LOAD",
                null, context, Radio94196_PlaylistManager.class);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null whenever no playlist is produced, and the status left behind tells why: STALE,
     * NOT_FOUND or ERROR_LOADING. When the loader is cancelled or fails, it returns without
     * touching the status, which stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the time the file took to read does not count toward
                // its age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return null;
                }
                // A non-positive maximum age accepts a saved playlist of any age
                long age = now - playlistLoader.timestamp;
                // Example: maxAge 1000 and a timestamp 1500 ms before now give an age of 1500,
                // which is stale. A timestamp later than now gives a negative age and is also
                // treated as stale.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it in loadedPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by saveStatus, so other components can query it without a
     * reference to the running service. It returns UNKNOWN when nothing has been saved yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Matches the prefix of the action and broadcast names. The extras use a different prefix
     * without the Radio94196 part.
     */
    public static String getPrefix() {
        return "com.galravik.californiaradio.Radio94196.PlaylistManager.";
    }

    /**
     * Lets a caller seed EXPAND or SAVE without a LOAD. Any later successful load or expand
     * replaces this value.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name ends in ERROR_SAVING and an error broadcast, whose
     * filename extra is left out when the name is null.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is built around the playlist to do the writing. Storing it in playlistLoader
        // also lets onDestroy see that a save is running.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(fileName, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void sendPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.californiaradio.Radio94196.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses commit rather than apply, so the status is on disk before the worker goes on and a
     * static getStatus call sees it.
     */
    private void saveStatus(String flag, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(flag, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so each caller sets the failure status first. The ID extra
     * holds whatever value is passed here, which is the playlist id on the expand path.
     */
    private void sendError(String fileName, String playlistTitle) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.californiaradio.Radio94196.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistTitle != null) {
            intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.PLAYLIST_ID", playlistTitle);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader running a save is left alone while the status is SAVING, so a running write is
        // not marked cancelled. A loader running a load in any other status is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread. Intents queued behind this one wait until it returns.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galravik.californiaradio.Radio94196.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the default applies. Intents from createLoadIntent
                // always carry 0, which accepts any age.
                final long maxAge = intent.getLongExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked first, so a cancel that arrives during the load is
                    // reported as CANCELLED_LOADING even when a playlist came back, and that
                    // playlist is dropped.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(fileName, null);
                    } else if (playlist == null) {
                        // Receivers learn the reason from the STATUS extra, which holds the status
                        // loadPlaylist left, such as STALE or NOT_FOUND.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction("com.galravik.californiaradio.Radio94196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS", status.name());
                        notLoaded.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(notLoaded);
                    } else {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction("com.galravik.californiaradio.Radio94196.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting, so receivers calling getCurrentPlaylist
                            // already see the new playlist.
                            loadedPlaylist = playlist;
                            loaded.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", fileName);
                            loaded.putExtra("com.galravik.californiaradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loaded);
                        }
                    }
                }
            } else if ("com.galravik.californiaradio.Radio94196.PlaylistManager.action.EXPAND".equals(action)) {
                // The extras carry resource IDs of string arrays
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist. Without one
                // it reports ERROR_EXPANDING with neither a filename nor an ID.
                Playlist seedPlaylist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                if (seedPlaylist != null) {
                    playlistId = seedPlaylist.id;
                    // A missing resource ID extra arrives as 0 and is passed to getStringArray
                    // unchanged.
                    int filesId = intent.getIntExtra("com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME");
                    // Only an empty name turns saving off here. A null name still lets save go
                    // ahead, and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(fileName)
                            && intent.getBooleanExtra("com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, seedPlaylist.id);
                        return;
                    } else if (seedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander =
                                new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                // Copies the header fields so the expanded playlist keeps the
                                // seed's author, description, title and category.
                                playlistExpander.author = seedPlaylist.author;
                                playlistExpander.description = seedPlaylist.description;
                                playlistExpander.title = seedPlaylist.title;
                                playlistExpander.category = seedPlaylist.category;
                                expandedPlaylist =
                                    playlistExpander
                                        .expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander can be cancelled from the main thread while expand runs. That
                    // result is then reported as cancelled rather than expanded.
                    if (playlistExpander!= null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. loadedPlaylist switches to
                        // the expanded one only below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction("com.galravik.californiaradio.Radio94196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers calling
                            // getCurrentPlaylist already get the expanded playlist.
                            loadedPlaylist = expandedPlaylist;
                            expanded.putExtra("com.galravik.californiaradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expanded);
                        }
                        // Saving after the broadcast moves the status on from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING. On success it also sends
                        // PLAYLIST_SAVED.
                        if (save) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if ("com.galravik.californiaradio.Radio94196.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds when this intent is handled. With no
                // playlist loaded or set, this ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME"));
            } else if ("com.galravik.californiaradio.Radio94196.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.galravik.californiaradio.Radio94196.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service also brings onDestroy, which cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to the superclass and queued. onHandleIntent later
        // takes no action on it.
        return super.onStartCommand(intent, flags, startId);
    }
}
