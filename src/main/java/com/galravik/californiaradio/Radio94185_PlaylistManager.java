/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every step writes its progress both to a
 * volatile field and to a private SharedPreferences entry, so static helpers such as getStatus can
 * answer from any component without a service instance. A loaded or expanded playlist is kept in a
 * static field that a later expand or save reads, so those actions need an earlier successful load
 * or a setCurrentPlaylist call. Cancel intents are handled in onStartCommand on the main thread,
 * which flags the loader and expander that onHandleIntent checks once its work returns.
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

public class Radio94185_PlaylistManager extends IntentService
{
   /**
    * Written on the worker thread but read by onStartCommand and onDestroy on the main thread;
    * volatile makes the newest instance visible there, so cancellation reaches the one actually
    * running.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;

   /**
    * Set by a cancel intent; checked after a load and before an expand starts.
    */
   private volatile boolean cancelled;

   /**
    * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
    * so callers set it before broadcasting.
    */
   private volatile PlaylistStatus status;

   /**
    * Assigned in onCreate, which the platform runs before any onHandleIntent call that broadcasts.
    */
   private LocalBroadcastManager broadcastManager;

   public Radio94185_PlaylistManager()
   {
      super("Radio94185_PlaylistManager");

      // Only the instance field starts as UNKNOWN; the value stored in preferences is left as it
      // was.
      status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Builds a load request whose max age of 0 makes loadPlaylist accept a file of any age.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Radio94185_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // disables expiry
      return intent;
   }

   /**
    * onHandleIntent and onStartCommand compare incoming actions against these exact strings.
    */
   private static final String ACTION_LOAD = "com.galravik.californiaradio.Radio94185.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.galravik.californiaradio.Radio94185.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "com.galravik.californiaradio.Radio94185.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.galravik.californiaradio.Radio94185.PlaylistManager.action.CANCEL";

   private static final String EXTRA_FILENAME = "com.galravik.californiaradio.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_FILES_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

   /**
    * Extras attached to outgoing broadcasts rather than read from requests.
    */
   private static final String EXTRA_STATUS = "com.galravik.californiaradio.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID = "com.galravik.californiaradio.PlaylistManager.extra.PLAYLIST_ID";

   private static final String BROADCAST_CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

   private static final String BROADCAST_PLAYLIST_LOADED = "com.galravik.californiaradio.Radio94185.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galravik.californiaradio.Radio94185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galravik.californiaradio.Radio94185.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.galravik.californiaradio.Radio94185.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = "com.galravik.californiaradio.Radio94185.PlaylistManager.broadcast.ERROR";

   /**
    * Used only when a load intent has no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000 ms.
    */
   private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L; // one day

   /**
    * Shared by setStatus, which writes, and getStatus, which reads, so status survives the service
    * stopping.
    */
   private static final String PREFERENCE_FILENAME = "com.galravik.californiaradio.Radio94185.PlaylistManager";
   private static final String STATUS = "STATUS";

   /**
    * Static so the playlist outlives this service instance, which stops once its queue is empty.
    */
   private static Playlist lastPlaylist;

   /**
    * Reads the persisted status, so it works from any ContextWrapper whether or not the service is
    * running.
    */
   static boolean isExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   /**
    * EXPANDING counts here because an expand can end by saving its result.
    */
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   /**
    * @return The status value saved in preferences, or if none is found, PlaylistStatus.UNKNOWN.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      // The contains check returns UNKNOWN for a missing key; Enum.valueOf throws
      // IllegalArgumentException if the stored text is not a constant name.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILENAME, MODE_PRIVATE);
      if (preferences != null)
         if (preferences.contains(STATUS))
            status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
      return status;
   }

   /**
    * Matches the start of the action and broadcast names, not the extras, which use a shorter
    * prefix.
    */
   public static String getPrefix()
   {
      return "com.galravik.californiaradio.Radio94185.PlaylistManager.";
   }

   static Playlist getCurrentPlaylist()
   {
      return lastPlaylist;
   }

   /**
    * The next expand or save request works from this playlist.
    */
   static void setCurrentPlaylist(Playlist value)
   {
      lastPlaylist = value;
   }

   /**
    * A null playlist or a null or empty filename skips straight to ERROR_SAVING; an IOException
    * falls through to the same path, while success returns early after broadcasting SAVED.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         // Saving goes through the loader field, which is why onDestroy leaves a running save
         // alone.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null)
            return;
         try
         {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      // The error broadcast carries ERROR_SAVING, as broadcastError reads the status field just
      // set.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * Updates memory first, then preferences, so broadcasts and getStatus callers agree.
    */
   private void setStatus(PlaylistStatus value)
   {
      status = value;
      saveStatus(STATUS, value);
   }

   private void saveStatus(String key, PlaylistStatus value)
   {
      SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILENAME, MODE_PRIVATE);
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString(key, value.name());
            // commit writes synchronously, so the value is on disk before the next step on this
            // worker thread; its boolean result is ignored.
            editor.commit();
         }
      }
   }

   /**
    * Returns a playlist only for a fresh file; stale, missing, unreadable, cancelled or failed
    * loads return null. A cancelled or failed load without an exception leaves the status as the
    * caller set it, LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist playlist = null;

      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            // Taken before loading, so age is measured from when the request started.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed())
            {
               // Example: max age 86,400,000 and a timestamp 90,000,000 ms before now gives STALE;
               // a timestamp in the future gives a negative age, also STALE unless max age is 0 or
               // less.
               long rssAgeMillisecs = now - loader.timestamp;
               if (maxAgeMillisecs <= 0 || (rssAgeMillisecs >= 0 && rssAgeMillisecs <= maxAgeMillisecs)) // not stale
               {
                  playlist = loader.createPlaylist(this);

                  setStatus(PlaylistStatus.FRESH);
                  // AudioService hears about the playlist before onHandleIntent broadcasts it.
                  AudioService.onPlaylistLoaded(playlist);
               }
               else // stale
                  setStatus(PlaylistStatus.STALE);
            }
         }
         catch (FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   private void broadcastSaved(String filename)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(BROADCAST_CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Status is always sent; filename and playlist id are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(BROADCAST_CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         intent.putExtra(EXTRA_FILENAME, filename);

      if (playlistId != null)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

      broadcastManager.sendBroadcast(intent);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Local broadcasts reach only receivers registered in this process.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   // Cancels a running load or expand; a running save is left to finish.
   @Override
   public void onDestroy()
   {
      if (status != PlaylistStatus.SAVING) // do not stop saving
      {
         if (loader != null)
            if (loader.isPending() || loader.isRunning())
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      // An expander is cancelled whatever the status, unlike the loader above.
      if (expander != null)
         if (expander.isPending() || expander.isRunning())
            expander.cancel();

      super.onDestroy();
   }

   @Override
   // Handles the incoming intent according to the action specified in the
   // intent:
   // ACTION_LOAD - loads a playlist file.
   // ACTION_EXPAND - expands the last loaded Playlist with tracks from
   // string-array resources.
   // ACTION_SAVE - saves the last Playlist to the specified file.
   // ACTION_CANCEL - cancels a running load or expand (see
   // onStartCommand()).
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            String filename;
            // Set before the filename check, so the error branch below replaces it.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to one day; createLoadIntent always passes 0.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
            if (filename != null && !"".equals(filename))
            {
               Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
               // Checked before the result, so a cancel flag set at any point discards even a
               // successfully loaded playlist.
               if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     Intent intentLoaded = new Intent();
                     intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                     intentLoaded.addCategory(BROADCAST_CATEGORY_DEFAULT);
                     // Stored before broadcasting, so a receiver calling getCurrentPlaylist sees
                     // the new playlist.
                     lastPlaylist = playlist;
                     intentLoaded.putExtra(EXTRA_FILENAME, filename);
                     intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(intentLoaded);
                  }
               }
               else
               {
                  // The status here can be STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                  // loader failed without throwing.
                  Intent intentNotLoaded = new Intent();
                  intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  intentNotLoaded.addCategory(BROADCAST_CATEGORY_DEFAULT);
                  intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                  intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(intentNotLoaded);
               }
            }
            else
            {
               // Reached for a missing or empty filename, which loadPlaylist is never given.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Local copy, so a setCurrentPlaylist call during the expand does not change the source
            // mid-way.
            final Playlist playlist = lastPlaylist;
            Playlist newPlaylist = null;
            if (playlist != null)
            {
               String playlistId = playlist.id;
               // Absent extras default to resource id 0, for which getStringArray throws
               // Resources.NotFoundException.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes this empty-string test, so a save is attempted and
               // savePlaylist then reports ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               // A cancel that arrived before this point stops the expand before any resources are
               // read.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               }
               else if (playlist != null)
               {
                  Resources resources = getResources();
                  if (resources != null)
                  {
                     // Kept in the field before expand runs so onStartCommand can cancel it
                     // mid-way.
                     expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                     if (expander != null)
                     {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expanded playlist takes its metadata from the source playlist.
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.title = playlist.title;
                        expander.category = playlist.category;
                        newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // A cancel during expand wins over any result it returned.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (newPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is told before lastPlaylist is replaced and the broadcast goes
                  // out.
                  AudioService.onPlaylistExpanded(newPlaylist);
                  if (newPlaylist != null)
                  {
                     Intent intentExpanded = new Intent();
                     intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     intentExpanded.addCategory(BROADCAST_CATEGORY_DEFAULT);
                     // Later save and expand requests now work from the expanded playlist.
                     lastPlaylist = newPlaylist;
                     intentExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                     broadcastManager.sendBroadcast(intentExpanded);
                  }

                  // if requested, and filename is not empty, save the expanded playlist into a new file
                  if (saveAfterExpanding)
                     savePlaylist(newPlaylist, filename);
               }
               else
               {
                  // Reached when getResources returned null and newPlaylist stayed null.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               // No playlist has been loaded or set, so there is nothing to expand.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // savePlaylist sets SAVING again; this earlier call covers the time before it runs.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // cancelling is done in onStartCommand()
         }
      }
   }

   /**
    * Runs on the main thread as each intent arrives, so a cancel acts at once instead of queueing
    * behind the work it should stop.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
         if (ACTION_CANCEL.equals(intent.getAction()))
         {
            cancelled = true;

            if (loader != null)
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
               expander.cancel();

            // Asks the service to stop, which leads to onDestroy cancelling whatever is still
            // pending or running.
            stopSelf();
         }
      // The cancel intent is still queued as usual; its branch in onHandleIntent does nothing.
      return super.onStartCommand(intent, flags, startId);
   }
}
