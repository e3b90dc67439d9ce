/*
 * Runs playlist work off the main thread as an IntentService that handles LOAD, EXPAND and SAVE
 * actions and answers each one with a local broadcast. LOAD reads a playlist file and stores the
 * result in the static loadedPlaylist. EXPAND then builds a larger playlist from string-array
 * resources and can save it afterwards, while SAVE writes loadedPlaylist to a file. Every status
 * change goes to the status field and also to shared preferences, so the static is… helpers can
 * report progress without an instance. A CANCEL intent is caught in onStartCommand, which flags
 * running work as cancelled before the queued intent is ever handled.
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
 * Intents are handled one at a time on the IntentService worker thread, while onStartCommand and
 * onDestroy run on the main thread; this is why the fields those callbacks touch are volatile.
 */
public class Radio94178_PlaylistManager
    extends IntentService

{
    /**
     * Static, so it is shared by every instance of this service and can be read through
     * getCurrentPlaylist. EXPAND and SAVE both work from it, so one of them sees null until a LOAD
     * has succeeded or setCurrentPlaylist has been called.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays set for the lifetime of this
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader for a LOAD and is replaced by a new loader during a save, so onDestroy has
     * to check status before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and PLAYLIST_NOT_LOADED read it,
     * so status must be set before those broadcasts are sent.
     */
    private volatile PlaylistStatus status;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers can
     * use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio94178_PlaylistManager()
    {
        super("Radio94178_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds the intent that starts a LOAD of the named file.
     */
    static Intent createLoadIntent(Context context, String s)
    {
        Intent intent = new Intent("com.galravik.californiaradio.Radio94178.PlaylistManager.action.LOAD", null, context, Radio94178_PlaylistManager.class);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", s);
        // A maximum age of 0 fails the l > 0 test in loadPlaylist, so loads started from this
        // intent skip the age check.
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null if the file is missing, unreadable, stale, cancelled or
     * failed; the first three set a matching status, while the last two leave the LOADING status
     * set by onHandleIntent.
     */
    private Playlist loadPlaylist(String s, long l)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader currentLoader = loader;
        Playlist playlist = null;
        if (currentLoader != null)
        {
            PlaylistStatus failure;
            try
            {
                // Holds the current time here and the file's age after the subtraction; for
                // example, now 1,000,000 and a timestamp of 900,000 give an age of 100,000 ms.
                long l1 = System.currentTimeMillis();
                loader.load(this, s);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    l1 -= loader.timestamp;
                    // a positive maximum age rejects files that are too old or dated in the future
                    if (l > 0L && (l1 < 0L || l1 > l))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // Only reached when the age check passes or is turned off; AudioService is
                    // told about the new playlist before onHandleIntent publishes it and
                    // broadcasts.
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException filenotfoundexception)
            {
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Reads the stored status rather than the instance field, so any component can call it even
     * when no instance of this service exists.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.galravik.californiaradio.Radio94178.PlaylistManager", 0);
        PlaylistStatus result;
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
        {
            // Only setStatus writes this key, and it stores name(), so valueOf gets back a valid
            // constant; any other string would make valueOf throw IllegalArgumentException.
            result = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else
        {
            result = playliststatus;
        }
        return result;
    }

    /**
     * The preference file name here is this prefix without its trailing dot, and the action and
     * broadcast names start with it; the extra keys use a different prefix.
     */
    public static String getPrefix()
    {
        return "com.galravik.californiaradio.Radio94178.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * A null or empty playlist or filename skips the save and falls through to ERROR_SAVING with
     * an error broadcast. An IOException from save does the same after printing its trace.
     */
    private void savePlaylist(Playlist playlist, String s)
    {
        if (playlist != null && s != null && !"".equals(s))
        {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field for the save, which is why onDestroy leaves it alone while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, s);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(s);
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    /**
     * Every state change should go through here so the field and the stored status agree.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        storeStatus("STATUS", playliststatus);
    }

    private void broadcastPlaylistSaved(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.galravik.californiaradio.Radio94178.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", s);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Mode 0 is a private preference file; commit writes synchronously, which is acceptable
     * because this runs on the worker thread.
     */
    private void storeStatus(String s, PlaylistStatus playliststatus)
    {
        SharedPreferences sharedpreferences;
        for (sharedpreferences = getSharedPreferences("com.galravik.californiaradio.Radio94178.PlaylistManager", 0); sharedpreferences == null;)
        {
            return;
        }

        android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
        if (editor != null)
        {
            editor.putString(s, playliststatus.name());
            editor.commit();
            return;
        }
    }

    /**
     * Either the filename or the playlist id may be null; only non-null values are added as
     * extras.
     */
    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.galravik.californiaradio.Radio94178.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
        {
            intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", s);
        }
        if (s1 != null)
        {
            intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.PLAYLIST_ID", s1);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These checks read only the stored status, so they still report LOADING, SAVING or EXPANDING
     * if the process stopped before a later status was written.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        if (playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING)
        {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        if (playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING)
        {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running load is cancelled, but a save that reuses the loader is left to
        // finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action: LOAD and EXPAND finish with one success or failure broadcast each,
     * and SAVE sends PLAYLIST_SAVED or an error from savePlaylist.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String s = intent.getAction();
        if ("com.galravik.californiaradio.Radio94178.PlaylistManager.action.LOAD".equals(s))
        {
            setStatus(PlaylistStatus.LOADING);
            s = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME");
            // maximum age defaults to one day
            long l = intent.getLongExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            // A LOAD with no filename fails at once without reading anything.
            if (s == null || "".equals(s))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(s, null);
                return;
            }
            Playlist playlist = loadPlaylist(s, l);
            // Cancellation is checked after loading, so a file read before the CANCEL arrived is
            // thrown away and reported as CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(s, null);
                return;
            }
            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent intent2 = new Intent();
                    intent2.setAction("com.galravik.californiaradio.Radio94178.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    // The shared playlist is set before the broadcast, so receivers that call
                    // getCurrentPlaylist get the new one.
                    loadedPlaylist = playlist;
                    intent2.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", s);
                    intent2.putExtra("com.galravik.californiaradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(intent2);
                }
                return;
            } else
            {
                // A null result that was not cancelled ends up here, and STATUS tells receivers
                // why, such as STALE, NOT_FOUND or ERROR_LOADING.
                Intent intent1 = new Intent();
                intent1.setAction("com.galravik.californiaradio.Radio94178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent1.addCategory("android.intent.category.DEFAULT");
                intent1.putExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS", status.name());
                intent1.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", s);
                broadcastManager.sendBroadcast(intent1);
                return;
            }
        }
        if ("com.galravik.californiaradio.Radio94178.PlaylistManager.action.EXPAND".equals(s))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works only on an already loaded or set playlist; without one it reports
            // ERROR_EXPANDING with neither filename nor id.
            Playlist current = loadedPlaylist;
            if (current == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist playlist;
            String s1;
            boolean flag;
            s1 = current.id;
            // Each extra is a resource id whose string array supplies one kind of track data for
            // the expander.
            int i = intent.getIntExtra("com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID", 0);
            int j = intent.getIntExtra("com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID", 0);
            int k = intent.getIntExtra("com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int i1 = intent.getIntExtra("com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            s = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME");
            // A null filename also passes this test, because "".equals(null) is false;
            // savePlaylist then rejects it and reports ERROR_SAVING.
            flag = !"".equals(s) && intent.getBooleanExtra("com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                return;
            } else
            if (current == null)
            {
                playlist = null;
            } else
            {
                Resources resources = getResources();
                if (resources == null)
                {
                    playlist = null;
                } else
                {
                    expander = new Playlist.PlaylistExpander(current.id, current.name);
                    if (expander == null)
                    {
                        playlist = null;
                    } else
                    {
                        String[] files = resources.getStringArray(i);
                        String[] titles = resources.getStringArray(j);
                        String[] descriptions = resources.getStringArray(k);
                        String[] trackTypes = resources.getStringArray(i1);
                        // The new expander gets the id and name through its constructor, and these
                        // four fields are copied over so the expanded playlist keeps the source's
                        // metadata.
                        expander.description = current.description;
                        expander.author = current.author;
                        expander.title = current.title;
                        expander.category = current.category;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after building, so a CANCEL that arrives during expansion throws the result
            // away instead of publishing it.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, s1);
                return;
            }
            // Ordering is: store EXPANDED, tell AudioService, replace loadedPlaylist, broadcast,
            // then optionally save. A failing save therefore follows a PLAYLIST_EXPANDED broadcast
            // with an ERROR broadcast.
            if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null)
                {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.galravik.californiaradio.Radio94178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    loadedPlaylist = playlist;
                    intent1.putExtra("com.galravik.californiaradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(intent1);
                }
                if (flag)
                {
                    savePlaylist(playlist, s);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, s1);
            }
            return;
        }
        if ("com.galravik.californiaradio.Radio94178.PlaylistManager.action.SAVE".equals(s))
        {
            // savePlaylist sets SAVING again on a valid request; setting it here first means a
            // rejected request also goes from SAVING to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME"));
            return;
        }
        "com.galravik.californiaradio.Radio94178.PlaylistManager.action.CANCEL".equals(s);
        return;
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while earlier
     * intents are still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        if (intent != null && "com.galravik.californiaradio.Radio94178.PlaylistManager.action.CANCEL".equals(intent.getAction()))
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
            // stopSelf ends the service once its work stops, and onDestroy then cancels anything
            // still pending.
            stopSelf();
        }
        // The CANCEL intent is still queued, but onHandleIntent does nothing for that action.
        return super.onStartCommand(intent, i, j);
    }
}
