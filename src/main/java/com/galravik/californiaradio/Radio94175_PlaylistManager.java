/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a file and checks its age,
 * EXPAND builds a new playlist from string-array resources based on the current one, and SAVE
 * writes the current playlist to a file. Each step records its status both in a volatile field and
 * in private shared preferences through setStatus, so other components can poll it with the static
 * getStatus helpers, and each outcome is announced with a local broadcast. The static
 * currentPlaylist is replaced when a load or expansion succeeds, and EXPAND and SAVE both read it,
 * so a successful LOAD or a setCurrentPlaylist call must come before them. CANCEL is intercepted
 * in onStartCommand on the main thread, which flags the running loader or expander so the worker
 * reports a cancelled status.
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

public class Radio94175_PlaylistManager extends IntentService
{
    /**
     * Replaced by each load and save and read from the main thread by onStartCommand and onDestroy
     * to cancel it, so it is volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled; // Set when a CANCEL intent arrives.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives a service instance; other components reach it through
     * getCurrentPlaylist and setCurrentPlaylist, and EXPAND and SAVE read it as their source.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, and every broadcast method sends through it, so no intent handling may
     * run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    
    public Radio94175_PlaylistManager()
    {
        super("Radio94175_PlaylistManager");
    }
    
    /**
     * Builds an explicit LOAD intent for this service. The age extra of 0 turns off the staleness
     * check in loadPlaylist; an intent without that extra would get the 24-hour default in
     * onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(actionPrefix + "action.LOAD",
                                   null,
                                   context,
                                   Radio94175_PlaylistManager.class);
        intent.putExtra(extraPrefix + "FILENAME", filename);
        intent.putExtra(extraPrefix + "MAX_AGE_MILLISECS", 0L); // 0 = no age limit.
        return intent;
    }
    
    // Loads a playlist file and records the load status.
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The clock is read before loading, so the age is measured from the moment the
                // load started, not from when it finished.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load, or one that reports failure without throwing, leaves the
                // status at LOADING and returns null; onHandleIntent then chooses between the
                // cancelled and the not-loaded broadcast.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Stale if older than the maximum age or created after the current device time.
                    long elapsedMilliseconds = currentTime - loader.timestamp;
                    // Example: with a limit of 86400000, a timestamp 1000 ms ahead of the clock
                    // gives elapsed -1000, which counts as STALE.
                    if (maxAgeMilliseconds <= 0L || ((elapsedMilliseconds >= 0L) && (elapsedMilliseconds <= maxAgeMilliseconds)))
                    {
                        // A playlist is built and AudioService notified only on this path; a stale
                        // file is read but yields null.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fileNotFoundException)
            {
                // A missing file gets its own NOT_FOUND status, separate from other I/O errors;
                // the caller then broadcasts PLAYLIST_NOT_LOADED carrying it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status, so callers need no reference to the running service. It returns
     * UNKNOWN when nothing has been stored yet, and valueOf throws if the stored string is not an
     * enum constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name must match the one saveStatus writes to, or this would always
        // return UNKNOWN.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(actionPrefix.substring(0, actionPrefix.length() - 1), Context.MODE_PRIVATE); // Remove trailing dot.
        if ((prefs != null) && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Action strings and the preferences name are built from this prefix, while extras use
     * extraPrefix, which is a different string; senders must use both exactly as written here.
     */
    private static final String actionPrefix = "com.galravik.californiaradio.Radio94175.PlaylistManager.";
    private static final String extraPrefix = "com.galravik.californiaradio.PlaylistManager.extra.";
    
    public static String getPrefix() { return actionPrefix; }
    
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    
    private void savePlaylist(Playlist playlist, String savePlaylistFileName)
    {
        // A null playlist, or a null or empty name, skips the save and falls through to
        // ERROR_SAVING and an error broadcast.
        if ((playlist != null) && (savePlaylistFileName != null) && !"".equals(savePlaylistFileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved, so a CANCEL arriving during the
            // save marks this save loader, while onDestroy leaves it alone as long as the status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
        
            if (loader != null)
            {
                try
                {
                    loader.save(this, savePlaylistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(savePlaylistFileName);
                    // Returning here keeps a successful save from reaching the error path below.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Reached on bad input or an IOException; broadcastError omits the FILENAME extra when the
        // name is null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(savePlaylistFileName, null);
    }
    
    /**
     * Keeps the in-memory copy, which onDestroy and the STATUS extras read, and the persisted copy
     * that getStatus uses in sync.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }
    
    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraPrefix + "FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Stores the enum name, which getStatus parses back with valueOf.
     */
    private void saveStatus(String key, PlaylistStatus status_)
    {
        SharedPreferences prefs = getSharedPreferences(actionPrefix.substring(0, actionPrefix.length() - 1), Context.MODE_PRIVATE); // Remove trailing dot.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status_.name());
                // commit writes synchronously, so a getStatus right after this sees the new
                // value.
                editor.commit();
            }
        }
    }
    
    /**
     * Carries the current status so receivers can tell which operation failed or was cancelled;
     * the file name and playlist id are added only when they are not null.
     */
    private void broadcastError(String playlistFileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(actionPrefix + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraPrefix + "STATUS", status.name());
        if (playlistFileName != null)
            intent.putExtra(extraPrefix + "FILENAME", playlistFileName);
        if (playlistId != null)
            intent.putExtra(extraPrefix + "PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    /**
     * These helpers read the persisted status rather than the field, so they reflect the most
     * recent setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) { return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING); }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here because the service context is not yet usable in the constructor.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING) // A save in progress is not cancelled.
        {
            if ((loader != null) && (loader.isPending() || loader.isRunning()))
            {
                // Marks a pending or running loader CANCELLED when the service is destroyed, just
                // as onStartCommand does for CANCEL intents.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is, including during a save.
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist = null;
        
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((actionPrefix + "action.LOAD").equals(action))
            {
                // LOADING is persisted first so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                
                String playlistFileName = intent.getStringExtra(extraPrefix + "FILENAME");
                // createLoadIntent always sets this extra to 0, so only other senders get the
                // default.
                long maxAgeMilliseconds = intent.getLongExtra(extraPrefix + "MAX_AGE_MILLISECS", 86400000L); // 24 hours.
                // A missing or empty name ends with ERROR_LOADING and an error broadcast before
                // any loader is created.
                if ((playlistFileName == null) || "".equals(playlistFileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                
                playlist = loadPlaylist(playlistFileName, maxAgeMilliseconds);
                // Cancellation wins over the load result: even a playlist already passed to
                // AudioService in loadPlaylist is then neither broadcast nor made current.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                }
                else if (playlist != null)
                {
                    broadcastPlaylistLoaded(playlist, playlistFileName);
                }
                else
                {
                    broadcastPlaylistNotLoaded(playlistFileName);
                }
            }
            else if ((actionPrefix + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Takes the static into a local, so the rest of the expansion uses one source
                // playlist even if setCurrentPlaylist is called meanwhile.
                Playlist unexpanded = currentPlaylist;
                String playlistId = null;
                if (unexpanded != null)
                {
                    playlistId = unexpanded.id;
                    // All four resource ids must be supplied, since getStringArray with the
                    // default 0 throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(extraPrefix + "FILES_RES_ID",
                                                        0);
                    int titlesResId = intent.getIntExtra(extraPrefix + "TITLES_RES_ID",
                                                         0);
                    int descResId = intent.getIntExtra(extraPrefix + "DESCRIPTIONS_RES_ID",
                                                       0);
                    int typesResId = intent.getIntExtra(extraPrefix + "TRACK_TYPES_RES_ID",
                                                        0);
                    String expandedPlaylist = intent.getStringExtra(extraPrefix + "FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING set to true and a name that is not empty;
                    // a null name passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean savePlaylist = !"".equals(expandedPlaylist) && intent.getBooleanExtra(extraPrefix + "SAVE_AFTER_EXPANDING", false);
                    
                    // A CANCEL that arrived before the arrays are read stops the expansion here
                    // with CANCELLED_EXPANDING.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    }
                    else if (unexpanded != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] typesStr = resources.getStringArray(typesResId);

                                // The expanded playlist keeps the original's author,
                                // category, description and title.
                                expander.author = unexpanded.author;
                                expander.category = unexpanded.category;
                                expander.description = unexpanded.description;
                                expander.title = unexpanded.title;
                                playlist = expander.expand(files, titles, descriptions, typesStr).build();
                            }
                        }
                    }
                    
                    // A null expander counts as not cancelled, so when Resources is null the null
                    // playlist leads to ERROR_EXPANDING.
                    if ((expander == null) || !expander.isCancelled())
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Gets the expanded playlist; broadcastPlaylistExpanded then makes
                            // it current.
                            AudioService.onPlaylistExpanded(playlist);
                            // From here on, SAVE intents and getCurrentPlaylist work with the
                            // expanded playlist.
                            broadcastPlaylistExpanded(playlist);
                            if (savePlaylist)
                            {
                                // Runs after the EXPANDED broadcast, so receivers learn of the
                                // playlist before the SAVED or error broadcast for the file.
                                savePlaylist(playlist, expandedPlaylist);
                            }
                        }
                        else // Expansion failed/error.
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else // Expansion cancelled.
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else // No playlist to expand.
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((actionPrefix + "action.SAVE").equals(action))
            {
                // SAVE writes whatever currentPlaylist holds; with none set, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(extraPrefix + "FILENAME"));
            }
            else if ((actionPrefix + "action.CANCEL").equals(action))
            {
                // Handled in onStartCommand.
            }
        }
    }
    
    /**
     * Runs on the main thread for each start request before the intent is queued. onHandleIntent
     * takes intents one at a time, so a queued CANCEL would only be seen after the work it is
     * meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((actionPrefix + "action.CANCEL").equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String playlistFileName)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist sees the new
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra(extraPrefix + "FILENAME", playlistFileName);
            intent.putExtra(extraPrefix + "PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastPlaylistNotLoaded(String playlistFileName)
    {
        Intent intent = new Intent();
        intent.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra gives the reason: NOT_FOUND, STALE or ERROR_LOADING, or LOADING when
        // the loader reported failure without throwing.
        intent.putExtra(extraPrefix + "STATUS", status.name());
        intent.putExtra(extraPrefix + "FILENAME", playlistFileName);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(extraPrefix + "PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
