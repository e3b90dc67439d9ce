/*
 * Radio station screen that shows one playlist in a RecyclerView, drives the bound AudioService
 * with play, pause, stop, next and previous intents, and mirrors the player's state back through
 * local broadcasts. The playlist is built straight from resource arrays in onCreate or, when its
 * items can be expanded, comes from Radio94182_PlaylistManager, which loads or expands it in a
 * service and answers by broadcast to PlaylistManagerReceiver. Once both exist, the activity and
 * the service share one Playlist instance, so the current index and modes agree. Row context menus
 * start set-as actions behind permission prompts, sharing, cache downloads and a track info flow
 * that uses dialog 3 while fetching and dialog 2 for the result. The player binding and the three
 * receivers live between onStart and onStop, which also stops the position polling.
 */
package com.galravik.californiaradio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own PlaylistAdapter listener: refreshList passes this activity to the adapter
 * three times, so row taps arrive in onItemClick and long presses in onCreateItemContextMenu,
 * whose choices come back to onContextItemSelected.
 */
public class Radio94182 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // start of inner class
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // no action needed
            return;
        }
    }
    // end of inner class

    // start of inner class
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Mirrors the player's local broadcasts onto the screen. STATE_CHANGED drives the buttons,
         * the blink timer, the seek bar and the title, POSITION_CHANGED moves the time, and the
         * text and error broadcasts replace the title. Every branch writes views of this activity,
         * so it relies on being registered only between onStart and onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AudioService.PlayerState state;
            String action = intent.getAction();
            String text;

            // Broadcasts from the player are ignored unless it is playing this activity's
            // playlist, so another playlist's playback never drives this UI.
            if (!isPlayingCurrent())
            {
                return;
            }

            // The action strings here must match the filter built in onStart; an action not listed
            // there never reaches this method.
            if ("com.galravik.californiaradio.broadcast.STATE_CHANGED".equals(action))
            {
                // The state travels as the enum constant's name, for example "Paused", and is
                // turned back into AudioService.PlayerState below.
                text = intent.getStringExtra("com.galravik.californiaradio.extra.STATE");
                intent.getIntExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter;

                // valueOf throws when the extra is missing or is not a PlayerState name, so the
                // state must always be sent as a constant name.
                state = AudioService.PlayerState.valueOf(text);

                // Each case sets the controls for one state; any other state leaves them as they
                // are, and the rows are still redrawn after the switch.
                switch (state)
                {
                    // Paused brings back the play button and starts the time text blinking.
                    case Paused:
                    {
                        // With false, Play is shown and Pause hidden, whichever playlist the
                        // service holds.
                        updatePlayButtons(false);

                        // blink
                        if (blinkTimer != null)
                        {
                            // Each tick of the blink timer flips the time view, so the paused
                            // position flashes until a Preparing, Playing or Stopped broadcast
                            // stops it.
                            blinkTimer.start();
                        }
                    }
                    break;

                    // Preparing shows the new title and resets the progress to 0:00 before any
                    // position arrives.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            // The title comes from the service's now playing text, since this
                            // broadcast carries only the state and player type.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // update the buttons
                        updatePlayButtons(true);

                        // stop blinking
                        if (blinkTimer != null && timeView != null)
                        {
                            // The blink may have left the time hidden, so it is forced visible
                            // whenever blinking stops.
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // reset the progress UI
                        if (seekBar != null)
                        {
                            // Zeroing here keeps the seek bar from showing the previous track's
                            // position while the new one loads.
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                    }
                    break;

                    case Playing:
                    {
                        // sync the UI
                        syncPlayerUi();

                        // update the buttons
                        updatePlayButtons(true);

                        // stop blinking
                        if (blinkTimer != null && timeView != null)
                        {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    case Stopped:
                    {
                        // seekBar is cleared in onStop, so it is looked up again here.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        text = "0:00";
                        setTimeText(text);

                        // update the buttons
                        updatePlayButtons(false);

                        // stop blinking
                        if (blinkTimer != null && timeView != null)
                        {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // clear the title unless it shows the "no track" string
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            // A "no track" title is kept; any other title is blanked because
                            // nothing is playing.
                            text = "";
                            setTrackTitle(text);
                        }
                    }
                    break;
                }

                // refresh the list
                adapter = recyclerView.getAdapter();

                // Every state change redraws the rows, since each row's play state depends on it.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.californiaradio.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing SEEK_POSITION extra counts as position 0. The same value feeds the
                // seek bar and TimeFormatter, so both stay in step.
                int position;

                // The time text is updated even when the layout has no seek bar.
                if (seekBar != null)
                {
                    position = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    position = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                text = intent.getStringExtra("com.galravik.californiaradio.extra.NOW_PLAYING_TEXT");

                // Missing or empty text shows the "no track" string.
                if (text == null || text.length() == 0)
                {
                    // The fallback keeps the title line from going blank when the service reports
                    // no text.
                    text = getString(R.string.no_track);
                }
                else
                {
                    // clear the text if the player is stopped and the title is not the "no track" string
                    if (audioService != null &&
                            audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        // While the player is stopped, an incoming title is blanked unless the
                        // shown title is the "no track" string.
                        text = "";
                    }
                }

                // setTrackTitle also records the text in statusText, so a later Stopped broadcast
                // runs its no_track check against it.
                setTrackTitle(text);
            }
            else if ("com.galravik.californiaradio.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            }
            else if ("com.galravik.californiaradio.broadcast.ERROR".equals(action))
            {
                text = intent.getStringExtra("com.galravik.californiaradio.extra.ERROR_MESSAGE");

                // An error without a message leaves the title unchanged.
                if (text != null)
                {
                    setTrackTitle(text);
                }
            }

            return;
        }
    }
    // end of inner class

    // start of inner class
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles Radio94182_PlaylistManager broadcasts. A loaded or expanded playlist replaces
         * ours, keeps the saved shuffle mode and is passed to the service when it plays this list;
         * a missing saved file starts an expansion; a failed expansion stops the spinner. The
         * playlist itself is not in the intent; it is read from the manager's static
         * getCurrentPlaylist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // PLAYLIST_LOADED answers loadPlaylist, which onCreate and onRestart send.
            if ("com.galravik.californiaradio.Radio94182.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist loaded;
                // Computed before playlist is replaced below, so it compares the service against
                // the playlist this activity showed until now. It is true when a service exists
                // and either holds no playlist or holds one that is the same as ours; only then is
                // the loaded copy handed to the service further down.
                boolean playing = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Radio94182.this.playlist));

                // restore the repeat and shuffle mode after retrieving the playlist from storage
                repeatMode = Playlist.RepeatMode.OFF;
                // Repeat always restarts as OFF after a load; only the shuffle mode is carried
                // over onto the loaded playlist.
                shuffleMode = getShuffleMode();

                // get access to the loaded playlist
                loaded = Radio94182_PlaylistManager.getCurrentPlaylist();

                // getCurrentPlaylist returns what the manager holds; a null there leaves our
                // playlist and the service untouched and nothing is saved.
                if (loaded != null)
                {
                    playlist = loaded;
                    // These assignments override whatever repeat and shuffle modes came stored in
                    // the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current index and player state onto the loaded
                    // playlist before the list is redrawn from it.
                    syncServicePlaylist(playlist);

                    // refreshList points the adapter at the new playlist, scrolls back to the
                    // saved row and may start the first track or a notification's track.
                    refreshList();

                    // save the initialized playlist
                    savePlaylist();

                    // activate the playlist if the player is playing something in it
                    if (playing)
                    {
                        // For example, with the service bound but holding no playlist, playing is
                        // true and the loaded list becomes the service's playlist; with a
                        // different non-empty list in the service, playing is false and that list
                        // stays.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // sync the UI with the player
                    syncPlayerUi();

                    // make sure the item is blinking
                    if (audioService != null && isPlayingCurrent() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.galravik.californiaradio.Radio94182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // build the playlist
                expandPlaylist();
            }
            else if ("com.galravik.californiaradio.Radio94182.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // PLAYLIST_EXPANDED answers expandPlaylist, whether it came from a missing saved
                // file, the refresh item or onRestart.
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist loaded;
                // Same test as for PLAYLIST_LOADED, taken before playlist is replaced.
                boolean playing = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Radio94182.this.playlist));

                // restore the repeat and shuffle mode after retrieving the playlist from storage
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();

                // get access to the expanded playlist
                loaded = Radio94182_PlaylistManager.getCurrentPlaylist();

                // Unlike the loaded case, nothing is saved here, because expandPlaylist() asks the
                // manager to save after expanding. The spinner stops even when no playlist came
                // back.
                if (loaded != null)
                {
                    // Like a load, the expanded list gets repeat OFF and the saved shuffle mode
                    // before anything else reads it.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // activate the playlist if the player is playing something in it
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // stop refreshing
                stopRefreshing();
            }
            else if ("com.galravik.californiaradio.Radio94182.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do
            }
            else if ("com.galravik.californiaradio.Radio94182.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // ERROR carries a PlaylistStatus name in the STATUS extra; a missing extra is
                // ignored, and every status but ERROR_EXPANDING falls to the empty default.
                PlaylistStatus status;
                // Only ERROR_EXPANDING needs handling: it stops the refresh spinner started by
                // expandPlaylist(). A status text that is not a PlaylistStatus constant name makes
                // valueOf throw.
                String text = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS");

                if (text != null)
                {
                    status = PlaylistStatus.valueOf(text);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            // stopRefreshing collapses the refresh action and clears
                            // progressPending, so a menu created later does not restart the
                            // spinner.
                            stopRefreshing();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }

            return;
        }
    }
    // end of inner class

    // start of inner class
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // no action needed for either result
            if (!"com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.galravik.californiaradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    // end of inner class

    // start of inner class
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Background pass that reconciles the cache service's per-item keep flags and states with
         * the playlist. doInBackground returns a Boolean telling onPostExecute whether any row
         * changed and needs redrawing.
         */
        Radio94182 radio;

        /**
         * Runs off the main thread and reads radio.playlist and radio.cacheService on each use
         * rather than copies, so it sees whatever the activity holds at that moment. Every write
         * goes through the cache service, keyed by item URI.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist current = radio.playlist;
            boolean updatedList = false;
            int i;
            int size;

            // Nothing runs without both a playlist and a bound cache service; the result is then
            // false.
            if (current != null && radio.cacheService != null)
            {
                // keep decides whether finished downloads are flagged to stay; download decides
                // whether QUEUED items may start. Both are read once per pass.
                boolean keep = CachePreferences.isCachingEnabled();
                boolean download = CachePreferences.isAutoDownloadEnabled();
                String uri;
                CacheItem cacheItem;
                CacheItem.CacheState state;

                // With a player bound, the pass also fixes play states against the service's
                // current item; the else branch below reconciles keep flags alone.
                if (radio.audioService != null)
                {
                    // When another playlist is playing, currentItem is AudioItem.empty(), so no
                    // item in this pass counts as current.
                    boolean playingCurrent = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // Taken once before the loop, so a track change while the pass runs is only
                    // seen by the next pass.
                    AudioItem currentItem = (playingCurrent) ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    boolean sameAsCurrentItem;

                    // size is read once; items added while the pass runs are not visited, and a
                    // null item from getItem is skipped.
                    size = radio.playlist.size();

                    // bail if we are cancelled
                    for (i = 0; i < size && !isCancelled(); i++)
                    {
                        // isCancelled() is checked on every pass of the loop, so cancel(true) from
                        // onStop ends it early.
                        AudioItem item = radio.playlist.getItem(i);

                        if (item != null)
                        {
                            uri = item.uri;
                            sameAsCurrentItem = item.isSameAs(currentItem);

                            // Items the cache service does not know skip the flag and queue
                            // handling, but can still get the current item's play state further
                            // down.
                            if (radio.cacheService.isAvailable(uri))
                            {
                                // isAvailable is taken to mean that getItem has an entry for this
                                // URI; the result is used without a null check.
                                cacheItem = radio.cacheService.getItem(uri);

                                // A kept item loses its keep flag when keeping is off or its file
                                // is gone.
                                if (cacheItem.flagged)
                                {
                                    // drop the flag unless the kept file still exists
                                    if (!(keep && radio.cachedFileExists(cacheItem.fileName)))
                                    {
                                        radio.cacheService.setItemFlag(uri, false);

                                        // Every write sets updatedList, which decides whether
                                        // onPostExecute redraws the rows.
                                        updatedList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download is flagged to stay only while keeping is
                                    // on and its file exists; otherwise its state drops to NONE.
                                    if (keep && radio.cachedFileExists(cacheItem.fileName))
                                    {
                                        // For example, with caching on and the file present, a
                                        // DOWNLOADED item is flagged to stay; with caching off it
                                        // drops to NONE instead.
                                        radio.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        // there is no file to save
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updatedList = true;
                                }

                                state = cacheItem.state;

                                // download items queued for download
                                if (download && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Live streams and items that cannot be downloaded stay
                                    // QUEUED.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        // Starting a download does not set updatedList, so no
                                        // redraw follows from it alone.
                                        radio.cacheService.startDownload(item.uri);
                                    }
                                }
                                // items that are no longer playing become STOPPED
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrent || !sameAsCurrentItem))
                                {
                                    // A PLAYING or STREAMING mark on any item other than the one
                                    // now playing from this playlist becomes STOPPED.
                                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updatedList = true;
                                }
                            }

                            // set the state of the current item
                            if (playingCurrent && sameAsCurrentItem)
                            {
                                // The item now playing is marked STREAMING or PLAYING by the
                                // player's mode, or PAUSED; a stopped player leaves its state
                                // untouched.
                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                    {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    updatedList = true;
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

                                    updatedList = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the keep flags are reconciled; play states are left as
                    // they are.
                    size = radio.playlist.size();

                    // bail if we are cancelled
                    for (i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);

                        if (item != null)
                        {
                            uri = item.uri;

                            if (radio.cacheService.isAvailable(uri))
                            {
                                cacheItem = radio.cacheService.getItem(uri);

                                // Same keep-flag rules as the player branch, written as early
                                // continues, so only items that really changed set updatedList.
                                if (cacheItem.flagged)
                                {
                                    if (keep && radio.cachedFileExists(cacheItem.fileName))
                                    {
                                        // Kept items whose file still exists need no change and do
                                        // not count as an update.
                                        continue;
                                    }

                                    // A flagged item whose file is gone, or whose keeping is off,
                                    // just loses the flag; its state is left alone.
                                    radio.cacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // Items that are not DOWNLOADED need no change here.
                                        continue;
                                    }

                                    if (keep && radio.cachedFileExists(cacheItem.fileName))
                                    {
                                        radio.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        // there is no file to save
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only after a flag or status write for this item.
                                updatedList = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService service = radio.cacheService;
            }

            // The boolean is boxed to a Boolean, which onPostExecute casts back; a cancelled pass
            // still returns what it changed so far.
            return updatedList;
        }

        @Override
        protected final void onCancelled()
        {
            return;
        }

        /**
         * Runs on the main thread, as AsyncTask guarantees, so the adapter may be touched here.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled pass never touches the list; result is the Boolean from doInBackground.
            if (!isCancelled() && (Boolean) result && radio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            return;
        }
    }
    // end of inner class

    private static final String LIST_INDEX = "listIndex";

    /**
     * Keys in the activity's own getPreferences() file, written by saveScroll().
     */
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    private static boolean enabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last swatch color from onToolbarSwatchReady, also used as the music controls background.
     */
    private int toolbarColor;

    /**
     * Last title passed to setTrackTitle, kept even when no view exists. It is saved as StatusText
     * and compared with the no_track string before a title is blanked.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and set back to null only in onDestroy, so every use checks it for
     * null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheApi cacheApi;
    /**
     * Null until cacheConnection connects. While null, download and delete requests go to
     * AudioCacheService as started-service intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private boolean cacheBound;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop; playTrack
     * binds again while it is false.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The list shown by the adapter. After onServiceConnected it may be the very instance the
     * service holds, so changing its index or modes here also changes the player's.
     */
    private Playlist playlist;

    /**
     * Obtained in onCreate; all three receivers register and unregister through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The menu's refresh action, kept only when refreshNeeded. It is null before
     * onCreateOptionsMenu runs, which startRefreshing handles through progressPending.
     */
    private MenuItem refreshItem;

    /**
     * Content of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState; null until that dialog is first created.
     */
    private View infoView;

    /**
     * Set in onCreate from R.id.recycler; methods such as playTrack and onClick use it without a
     * null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 until onCreate picks the default station.
     */
    int stationId = -1;

    /**
     * Tints the play, pause and stop buttons and the title and time text; applyColors replaces it
     * from the swatch or the toolbar theme.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Derived from accentColor through the toolbar theme in applyColors.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * One Toast, created on first use by showToast.
     */
    private Toast toast = null;

    /**
     * Cached title view. playTrack and onStop set it to null, which both makes setTrackTitle look
     * it up again and tells syncPlayerUi to rewrite the title.
     */
    private TextView titleView;
    /**
     * pendingType and pendingIndex hold a set-as action that is waiting on a permission; -1 in
     * either means none. Every decline, cancel or completed attempt resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;
    /**
     * True when a refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * starts it then. Saved across recreation as StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh action; set true for expandable playlists and
     * saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;

    /**
     * True when Playlist.isExpandable accepts the track type and file arrays. Such playlists go
     * through the manager service, are refreshed on restart and saved on stop.
     */
    private boolean playlistExpandable;
    /**
     * Vertical scroll offset of dialog 2's content, saved with the bundle and applied by a posted
     * scrollTo when the dialog is prepared.
     */
    int infoScrollY;
    /**
     * trackTitle through trackDescription hold dialog 2's text. They are set before showDialog(2),
     * read in onPrepareDialog and saved with the bundle; a null or empty value hides its section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. Set when track info is chosen and before each lookup
     * starts, cleared by the result handlers, a cancel of dialog 3, a failed asset open or
     * onDestroy, and saved as GettingTrackInfo while set.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so cancelling dialog 3 or onDestroy can stop it with
     * cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * Text kept from the last failed stream lookup and saved across recreation; volatile, so a
     * write from another thread is seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be shown. Its OK button and cancel clear it, and after recreation
     * it makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * True on a fresh start that did not come from a notification. The first track then plays once
     * both the list and the service are ready, in refreshList or onServiceConnected, whichever
     * runs with both in place.
     */
    private boolean playFirstOnStart;
    private boolean retainingInstance;
    /**
     * Track index from a notification intent; -1 means none. It takes precedence over
     * playFirstOnStart and is cleared once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Background cache pass; onStop cancels it and drops the reference.
     */
    private Radio94182.PlaylistCacheTask cacheTask;

    // player UI
    private TextView timeView;
    /**
     * Cleared in onStop and looked up again by the Stopped broadcast handling.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * canSetRingtone, canSetNotification and canSetAlarm gate both the context menu entries and
     * their handling in onContextItemSelected; all three start false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Gates the share entry of the row context menu and its handling.
     */
    private boolean canShare = true;
    /**
     * Read in onCreateOptionsMenu to keep the share action in the toolbar or remove it.
     */
    private boolean showShareAction = true;
    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so runnables posted to it run there after
     * the current call returns.
     */
    private final Handler handler = new Handler();

    /**
     * Connection to AudioService. On connect it adopts or hands over the playlist, syncs the
     * controls and may start a track once.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs after bindService connects and is the only place serviceBound becomes true.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // sync the UI with the player
            syncPlayerUi();

            // make sure the item is blinking
            if (audioService != null && isPlayingCurrent() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // With no playlist yet, the hand-over and autoplay wait for the playlist receiver,
            // whose syncServicePlaylist and refreshList do both once the list arrives.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // use the service's copy of the same playlist
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // The service already holds this playlist, so its instance is adopted and
                        // shared with the adapter; both then see the same current index and modes.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // A service with no playlist, or an empty one, is given ours. A non-empty,
                    // different playlist in the service is left in place.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A track named by a notification wins over playing the first track. Both are
                // cleared so the start happens only once, and, as in refreshList, it happens only
                // when the service is stopped or paused on another playlist.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);

                // autoPlayTrack comes from the notification intent read in onCreate.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        // playTrack hands the playlist to the service again and starts the row
                        // with a play intent.
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    playFirstOnStart = false;

                    return;
                }

                if (playFirstOnStart)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }

                    // Cleared whether or not playback started, so a later reconnect of this
                    // instance does not autoplay.
                    playFirstOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // audioService keeps its last value; only serviceBound changes, so playTrack binds
            // again next time.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Both cache files are opened as soon as the service connects, before any item is
            // queried.
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio94182_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Each tick flips the time view; blinkVisible holds the visibility the next tick applies.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // toggle the time text so it blinks
            if (timeView != null)
            {
                // For example, starting from blinkVisible false, the first tick hides the time and
                // the next shows it again.
                if (blinkVisible)
                {
                    timeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the position once a second and re-posts itself only while playing, so polling ends by
     * itself on pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                int position;

                // With a seek bar, both it and the time text follow the position and the next tick
                // is posted on the seek bar; without one only the time text changes and the tick
                // goes on timeView.
                if (seekBar != null)
                {
                    position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // The seek bar receives -1 as it is, while the time text reads 0:00.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // update it again in a second
                    if (audioService.isPlaying())
                    {
                        // No repost once playing stops; syncPlayerUi starts polling again on the
                        // next Playing state.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }

                    return;
                }

                position = audioService.getPosition();

                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }

                // update it again in a second
                if (audioService.isPlaying())
                {
                    // timeView was looked up by setTimeText just above, which this post relies on.
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. With a title, it is the title, then the non-empty artist,
     * album and year in parentheses, then the URI if shareable; for example title "Song", artist
     * "A" and year "1999" give "Song (A, 1999)". Without a title the URI is used, and the result
     * is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";
        String source = "";
        String title;
        String artist;
        String album;
        String year;
        boolean isArtist;
        boolean isAlbum;
        boolean isYear;

        // A null item goes straight to the wrapper with empty text.
        if (item != null)
        {
            title = item.title;

            // A title of length 0 counts as missing, the same as null.
            if (title != null && title.length() > 0)
            {
                artist = item.artist;
                album = item.album;
                year = item.year;
                isArtist = (artist != null && artist.length() > 0);
                isAlbum = (album != null && album.length() > 0);
                isYear = (year != null && year.length() > 0);

                // Parts are joined with ", " in the order artist, album, year; for example only
                // album "B" and year "2001" give "Song (B, 2001)".
                if (isArtist || isAlbum || isYear)
                {
                    title = title + " (";

                    if (isArtist)
                    {
                        title = title + artist;

                        if (isAlbum)
                        {
                            title = title + ", " + album;
                        }

                        if (isYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (isAlbum)
                    {
                        title = title + album;

                        if (isYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (isYear)
                    {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // add the URI
                if (item.hasShareableUri())
                {
                    // The title is never empty on this path, so the URI always follows a space, as
                    // in "Song (A)" then a space and the URI.
                    if (title.length() > 0)
                    {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                text = title;
            }
            else
            {
                // use the url
                source = item.uri;

                // An item with neither a title nor a URI leaves the inner text empty.
                if (source != null && source.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        // Even an empty inner text is wrapped, so an item with no title and no URI still yields
        // the bare listening_to text.
        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Runs a set-as action once storage write permission is held. Without it, the permission is
     * requested with the type as request code; a rationale dialog comes first when the system asks
     * for one.
     */
    private void requestSetAs(int type, int position)
    {
        // Stored first, so the rationale dialog's button and onRequestPermissionsResult can pick
        // the action up after the user answers.
        pendingType = type;
        pendingIndex = position;

        // Storage write permission is needed before any set-as action; system settings access is
        // checked earlier by onContextItemSelected.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // permission has not been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // explain that we need the permission to save the file
                showConfirm(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // The request code is pendingType as it stands when the button
                                    // is pressed, which onRequestPermissionsResult matches against
                                    // 1 to 3.
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // try again
                                        ActivityCompat.requestPermissions(Radio94182.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                    }
                                    break;

                                    // Cancel and any other button drop the pending action, so no
                                    // later result can run it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingType = -1;
                                        pendingIndex = -1;
                                    }
                                    break;
                                }

                                return;
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingIndex = -1;

                                return;
                            }
                        }
                );

                // The permission request goes out only after the user confirms the rationale
                // dialog.
                return;
            }

            // show the permissions dialog
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);

            // we will get a call to onRequestPermissionsResult() after the user selects an option
            return;
        }

        // it has already been granted - execute the action
        switch (type)
        {
            // Types map to RingtoneManager kinds: 1 ringtone, 2 notification, 3 alarm. The same
            // numbers are the context menu groups and the permission request codes, so
            // onRequestPermissionsResult can match them. Any other type does nothing here.
            case 1:
            {
                setAsMedia(position, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case 2:
            {
                setAsMedia(position, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case 3:
            {
                setAsMedia(position, RingtoneManager.TYPE_ALARM);
            }
            break;

            default:
                break;
        }

        // clear the pending info
        pendingType = -1;
        pendingIndex = -1;

        return;
    }

    /**
     * Asks the playlist manager service to load the stored JSON file; PlaylistManagerReceiver
     * handles the result. maxAgeMillisecs is passed through; 86400000 is 24 × 60 × 60 × 1000 ms,
     * one day.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        // The manager runs as a started service and reports back with one of the broadcasts
        // PlaylistManagerReceiver listens for.
        Intent intent = new Intent("com.galravik.californiaradio.Radio94182.PlaylistManager.action.LOAD", null, this, Radio94182_PlaylistManager.class);

        // The same file name is used by savePlaylist, expandPlaylist and the download load intent,
        // so all of them work on one stored playlist.
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94182_playlist.json");
        // A max age of 0 is passed when track info was showing or being fetched at recreation.
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);

        return;
    }

    /**
     * Called by the track info helpers once dialog 3 is gone: the wait for the info is over, so the
     * fetch state is cleared as showTrackInfo does.
     */
    void clearTrackInfoLookup()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Called by the track info helpers after they set the fields: the dialog opens with the title
     * at the top.
     */
    void resetTrackInfoScroll()
    {
        infoScrollY = 0;
    }

    /**
     * Shows the info dialog for a live stream. The work is posted to the handler created with the
     * activity, so the dialog changes run on the main thread after the current call returns.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // clear the task
        trackInfoTask = null;
        // Cleared at once on the calling thread, before the posted work runs, so a state save in
        // between records no pending lookup.
        trackInfoItem = null;

        if (handler != null)
        {
            // hide the "getting track info" dialog
            // show the track info dialog
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dialog 3, the progress dialog, is removed before dialog 2, the track info,
                    // is shown.
                    removeDialog(3);

                    String shoutcast;

                    // ShoutcastInfo.empty() marks no stream data; then only the item title is used
                    // and the stream text stays empty, which hides its section.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        // The platform line separator joins every line of the title and of the
                        // stream section.
                        String separator = System.getProperty("line.separator");

                        // Title and station name are separated by a blank line: the title, two
                        // line separators, then the name.
                        if (info.getSongTitle().length() > 0)
                        {
                            trackTitle = item.title + separator + separator + info.getSongTitle();
                        }
                        else
                        {
                            trackTitle = item.title;
                        }

                        // Any nonzero status counts as online.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        // Without stream data the dialog shows only the item's title and
                        // description.
                        trackTitle = item.title;

                        shoutcast = "";
                    }

                    // The stream section holds five lines: online status, current and unique
                    // listeners, peak, maximum and bitrate, each from its own string resource.
                    trackShoutcast = shoutcast;
                    // Streams carry no artist, album or year; empty strings hide those sections in
                    // onPrepareDialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // force the scroll to the top when the dialog opens
                    infoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the views; it gates all of
                    // case 2 there.
                    showingTrackInfo = true;

                    // The track info dialog is filled in onPrepareDialog from the fields set
                    // above.
                    showDialog(2);

                    isDifferentFromLastBad(item.uri);

                    return;
                }
            });
        }

        return;
    }

    /**
     * Writes the mode to our playlist, the service's playlist and the PLAYLIST_MODE preference;
     * commit() writes synchronously. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Starts null, so without a service only our playlist and the preference change.
        Playlist audioPlaylist = null;

        // alter our playlist if needed
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        // alter the audio service playlist if needed
        if (audioService != null)
        {
            // The service's playlist may be the same instance as ours after onServiceConnected;
            // the second write then sets the same value again.
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        // save a default playlist mode
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // Stored as the enum name, which getShuffleMode turns back with valueOf;
                // getShuffleMode prefers this value over the playlist's own mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }

        return;
    }

    /**
     * The service's copy is changed through setRepeatMode rather than the playlist field; the mode
     * is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // alter the audio service playlist if needed
        if (audioService != null)
        {
            // Goes through the service's setter rather than its playlist field, unlike
            // setShuffleMode.
            audioService.setRepeatMode(repeatMode);
        }

        // alter our playlist if needed
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // save a default repeat mode
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // Saved for later, yet loading, expanding and building from resources all start
                // with repeat OFF.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }

        return;
    }

    /**
     * Callers tell the buttons apart by the which argument and clear pending state in the cancel
     * listener.
     */
    private void showConfirm(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // Both buttons share onClickListener; a back press or outside touch goes to
        // onCancelListener instead.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();

        return;
    }

    /**
     * Pause is shown only when the player is playing this activity's playlist; otherwise Play is
     * shown. The buttons are looked up on first use.
     */
    private  void updatePlayButtons(boolean playing)
    {
        // For example, playing true while the service plays another playlist still shows Play.
        boolean playingCurrent = (playing && isPlayingCurrent());

        // show the current buttons
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playingCurrent)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playingCurrent)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }

        return;
    }

    // checks whether a file from the audio cache exists on disk
    private boolean cachedFileExists(String fileName)
    {
        // False when no cache service is bound or the name is null or empty.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL counts as not different.
     */
    private boolean isDifferentFromLastBad(String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Asks the user to allow changing system settings. The settings screen is opened with request
     * code 50, which onActivityResult uses to retry the pending action.
     */
    private void requestWriteSettings(int type, int position)
    {
        // Kept so onActivityResult can retry the action after the settings screen closes.
        pendingType = type;
        pendingIndex = position;

        // ask the user to grant us permission to modify system settings
        showConfirm(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // show the system settings window
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI points the settings screen at this app.
                                intent.setData(Uri.parse("package:com.galravik.californiaradio"));
                                // onActivityResult gets code 50 whatever the user chose there, so
                                // it checks canWriteSettings again.
                                startActivityForResult(intent, 50);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                            break;
                        }

                        return;
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;

                        return;
                    }
                }
        );

        // we will get a call to onActivityResult() after the user selects an option
        return;
    }

    // aligns the given playlist with the playlist the audio service holds
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service and a new playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            // When the service has no playlist, the new one is handed over without any index or
            // state carried across.
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // The index is carried over only when the service's playlist no longer matches
                // ours but is the same list as the new one. If the service holds a different list,
                // this returns early and the service keeps its own playlist.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // getCurrentIndex may return -1, which the check below treats as untrusted.
                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if it points at the item actually
                    // playing. Otherwise the playing item is looked up in the new playlist, first
                    // as an item and then by URI; -1 means not found and leaves the new playlist's
                    // index alone.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        // For example, if the service's index is 3 but its current item sits at 5
                        // in the new list, indexOf gives 5 and the new playlist is set to 5.
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);

                            if (index == -1)
                            {
                                // Falls back to matching by URI when indexOf finds no item.
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied even when the index is not.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // Unless the early return fired, the service always ends up holding newPlaylist with
            // player type 3.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }

        return;
    }

    /**
     * One Toast is reused, so quick messages replace each other instead of queuing. Empty text is
     * ignored.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                // Created with empty text and LENGTH_SHORT; setText below changes the message each
                // time.
                toast = Toast.makeText(Radio94182.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }

        return;
    }

    /**
     * swatchRgb -1 means use the toolbar theme's primary color; if that theme attribute cannot be
     * resolved, accentColor keeps its previous value. The secondary color is derived from
     * accentColor by the same theme.
     */
    @SuppressWarnings("deprecation")
    private void applyColors(int swatchRgb)
    {
        ImageView play;
        ImageView pause;
        TextView track;
        TextView time;
        ImageView stop;

        // -1 comes from onCreate and from onToolbarSwatchReady whenever its dark color is -1.
        if (swatchRgb == -1)
        {
            // get the primary color
            final int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (themeResId != 0)
            {
                // The primary color of the toolbar theme becomes the accent, replacing the
                // default.
                swatchRgb = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));

                // set the default accent colors
                accentColor = swatchRgb;
            }
        }
        else
        {
            // use the given color
            accentColor = swatchRgb;
        }

        // Starts as accentColor, so the secondary color has a value even when the toolbar theme
        // cannot be resolved.
        secondaryColor = accentColor;

        // get the secondary color
        final int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (themeResId != 0)
        {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        // set the button colors
        play = (ImageView) findViewById(R.id.play);

        if (play != null)
        {
            // SRC_IN paints the icon's opaque pixels in the accent color and keeps its shape.
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        pause = (ImageView) findViewById(R.id.pause);

        if (pause != null)
        {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // track title
        track = (TextView) findViewById(R.id.track_title);

        if (track != null)
        {
            // set the track title text color
            track.setTextColor(accentColor);
        }

        // track time
        time = (TextView) findViewById(R.id.time_current);

        if (time != null)
        {
            // set the track time text color
            time.setTextColor(accentColor);
        }

        // stop button
        stop = (ImageView) findViewById(R.id.stop);

        if (stop != null)
        {
            // set the button colors
            stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        return;
    }

    /**
     * Hands the item to SetRingtoneService after checking, in order: external storage mounted,
     * playlist present, valid index, item not live, and for ringtones a phone device. Each failed
     * check shows its own toast.
     */
    private void setAsMedia(int position, int type)
    {
        // item stays null for an invalid position, which gives the could-not-get-item toast below.
        AudioItem item = null;

        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        // Only the ringtone needs telephony; notification and alarm sounds are
                        // allowed on any device.
                        if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            // set the ringtone in an async service
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            // The service receives the item itself, the playlist folder it lives
                            // under and the RingtoneManager type.
                            intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.galravik.californiaradio.SetRingtoneService.RINGTONE_TYPE", type);

                            // SetRingtoneReceiver, registered in onStart, listens for this
                            // service's RINGTONE_SET and ERROR broadcasts.
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // typeName puts the kind into the message; for example TYPE_ALARM inserts
                        // the alarm_sound string.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
        }

        return;
    }

    /**
     * Looks the time view up on first use, since onCreate does not, and skips the write when the
     * layout has none.
     */
    private void setTimeText(String value)
    {
        // reference the view
        if (timeView == null)
        {
            timeView = (TextView)findViewById(R.id.time_current);
        }

        // update it
        if (timeView != null)
        {
            timeView.setText(value);
        }

        return;
    }

    /**
     * Selects position in our playlist, hands the playlist to the service and starts it with a
     * play intent. If the adapter has no item at that position, only the index changes.
     */
    private void playTrack(int position)
    {
        Intent intent;

        // set the current track in the shared playlist
        if (playlist != null)
        {
            // The index is set even when no item or service follows, so the selection still moves.
            playlist.setCurrentIndex(position);
        }

        // make sure we have the selected track
        AudioItem item = null;
        // The item is checked through the adapter, which shows the same playlist; a null item
        // means nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(position);
        }

        // Nothing plays without a service reference; the index change above still shows in the
        // list.
        if (item != null && audioService != null)
        {
            // select it in the service and play it
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // The action comes from the service, and TRACK_INDEX names the row to start.
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", position);
            startService(intent);

            // force syncPlayerUi() to set the title
            titleView = null;

            // An unbound service is bound with the same intent and its connection callback syncs
            // the UI, so syncPlayerUi runs directly only when already bound.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                syncPlayerUi();
            }
        }

        return;
    }

    /**
     * statusText keeps the title for state saving and the "no track" checks, even when the view is
     * missing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }

        return;
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws
     * IllegalArgumentException.
     */
    private String typeName(int ringtoneType)
    {
        String typeName;

        typeName = null;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                // use the ringtone name
                typeName = getString(R.string.ringtone);
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                // use the notification name
                typeName = getString(R.string.notification_sound);
            }
            break;

            case RingtoneManager.TYPE_ALARM:
            {
                // use the alarm name
                typeName = getString(R.string.alarm_sound);
            }
            break;

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return typeName;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio94182_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // returns the event category for analytics
    private static String eventName()
    {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the playlist from the track resource arrays in the manager service. The empty
     * template goes into the manager's shared slot before the service starts, as savePlaylist()
     * does, so the manager finds it there. SAVE_AFTER_EXPANDING has the manager save the result
     * itself. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.galravik.californiaradio.Radio94182.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94182_PlaylistManager.class);

        // describe the playlist to be expanded
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same id as the playlist built from resources in onCreate.
        builder.path = "Radio94182/radio_playlist_462573_504518_94182";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle follows the saved preference and repeat starts OFF, the same as after a load.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio94182_PlaylistManager.setCurrentPlaylist(builder.build());

        // The track arrays go by resource id; the manager reads their contents itself.
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94182_track_files);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94182_track_titles);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94182_track_descriptions);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94182_track_types);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94182_playlist.json");
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshing();

        return;
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist. Autoplay starts only if
     * the service is stopped, or paused on another playlist, so a playing player, or one paused on
     * this playlist, is not interrupted. playFirstOnStart is cleared here even when nothing was started.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            // Without the list view nothing can be shown, and the autoplay checks below are
            // skipped too.
            return;
        }
        else if (recyclerView.getAdapter() == null)
        {
            // create the adapter for the list
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio94182));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the last scroll index
        restoreScroll();

        // Without a service both autoplay requests stay pending, and onServiceConnected handles
        // them when it connects.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // see if the audio service playlist is the same as this playlist
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    // For example, with the service stopped, autoPlayTrack 4 plays row 4; with it
                    // playing, the request is simply dropped.
                    playTrack(autoPlayTrack);
                }

                // clear the autoPlayTrack variable
                autoPlayTrack = -1;
            }
            else if (playFirstOnStart)
            {
                // see if the audio service playlist is the same as this playlist
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }

            // Cleared only inside this check, so a call made before the service connects leaves
            // playFirstOnStart for onServiceConnected.
            playFirstOnStart = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file for the shuffle and repeat defaults, separate from the
        // getPreferences() file used for the scroll position.
        SharedPreferences prefs = getSharedPreferences("com.galravik.californiaradio.AudioActivity", MODE_PRIVATE);

        return (prefs);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        // A missing key gives null and falls through to the sources below.
        String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws if the stored text is not a ShuffleMode name; setShuffleMode only writes
        // names.
        Playlist.ShuffleMode shuffleMode = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;

        // see if we have one
        if (shuffleMode == null)
        {
            // see if we can get one
            if (playlist != null)
            {
                // Fallbacks in order: our playlist's mode, then the service's, then SEQUENTIAL.
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                // get a default
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (shuffleMode);
    }

    /**
     * Scrolls to the saved first row, or to row 0 when nothing was saved.
     */
    private void restoreScroll()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            // 0 when nothing was saved, so a first start shows the top of the list.
            int index = prefs.getInt(LIST_INDEX, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        return;
    }

    /**
     * NO_POSITION, meaning no row is fully visible, saves 0. The player state and current index
     * are stored too; commit() writes synchronously.
     */
    private void saveScroll()
    {
        if (layoutManager != null)
        {
            // The first completely visible row is saved, so a half-hidden top row is skipped;
            // restoreScroll brings that row back to the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, index);

                    // save the playlist's state
                    if (playlist != null)
                    {
                        // PLAYER_STATE and CURRENT_TRACK are written beside the scroll position in
                        // the same commit.
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

        return;
    }

    private boolean isPlayingCurrent()
    {
        // True only when the service holds a playlist that is the same as ours.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        boolean can;

        // Settings.System.canWrite exists only from API 23; older versions are treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // canWrite reports whether the user allowed this app to modify system settings.
            can = Settings.System.canWrite(this);
        }
        else
        {
            can = true;
        }

        return (can);
    }

    private boolean isPhoneDevice()
    {
        boolean isPhoneDevice = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Without a TelephonyManager the device is treated as a phone.
        if (manager != null)
        {
            // PHONE_TYPE_NONE means no telephony, so the ringtone entry and action are refused.
            isPhoneDevice = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        else
        {
            isPhoneDevice = true;
        }

        return (isPhoneDevice);
    }

    private static boolean isExternalStorageMounted()
    {
        boolean isMounted;
        String state;

        state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; media mounted read-only give another state and fail the
        // check.
        isMounted = Environment.MEDIA_MOUNTED.equals(state);

        return isMounted;
    }

    /**
     * If the menu does not exist yet, progressPending has onCreateOptionsMenu start the spinner
     * later.
     */
    private void startRefreshing()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            // Cleared once the spinner actually starts, so onCreateOptionsMenu does not start it
            // again.
            progressPending = false;
        }
        else
        {
            // try again when the menu exists
            progressPending = true;
        }

        return;
    }

    private void stopRefreshing()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        // Cleared even without a menu, so a menu created later does not restart a finished
        // spinner.
        progressPending = false;

        return;
    }

    // syncs the player UI with the audio player's actions
    void syncPlayerUi()
    {
        // Does nothing unless the service is playing this playlist.
        if (audioService != null && isPlayingCurrent())
        {
            int position;

            // Without a track the time shows 0:00 and no polling starts.
            if (audioService.hasTrack())
            {
                // The title is set only while titleView is null, which playTrack and onStop force,
                // so a new track gets its title here.
                if (titleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 from getPosition shows as 0:00.
                position = audioService.getPosition();

                // set the time position
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }

                // kick off a timer to update it
                if (audioService.isPlaying())
                {
                    // Starts the once-a-second polling; progressRunnable keeps re-posting itself
                    // while playing.
                    if (timeView != null)
                    {
                        // Removing first leaves one pending tick, so repeated syncs do not stack
                        // pollers.
                        timeView.removeCallbacks(progressRunnable);
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            // The buttons follow isPlaying, so a paused player shows Play.
            updatePlayButtons(audioService.isPlaying());
        }

        return;
    }

    private void savePlaylist()
    {
        // Saves through the manager service under the same file name loadPlaylist reads.
        Intent intent = new Intent("com.galravik.californiaradio.Radio94182.PlaylistManager.action.SAVE", null, Radio94182.this, Radio94182_PlaylistManager.class);

        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94182_playlist.json");

        // store this so the manager can save it
        Radio94182_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);

        return;
    }

    @Override
    public final void onItemClick(int position)
    {
        // make sure we have a selection
        if (position < 0)
        {
            // Negative positions mean no selection and are ignored.
            return;
        }

        // playTrack moves the selection, hands the playlist to the service and starts that row.
        playTrack(position);

        // analytics values
        eventName();
        getActivityTitleForAnalytics();

        return;
    }

    /**
     * Each menu item's id is the row position and its group is the action, both read back in
     * onContextItemSelected. Track info needs a non-null item, and the ringtone also needs a phone
     * device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Nothing is added for an invalid position or without a playlist, so the menu gets no
        // entries.
        AudioItem item = null;

        // make sure we got a valid playlist
        if (playlist != null && playlist.isValidIndex(position))
        {
            // get the item
            item = playlist.getItem(position);

            // set the title
            if (item != null)
            {
                // The header uses the item title; a null item gets the generic title and no track
                // info entry.
                menu.setHeaderTitle(item.title);

                // group 6: track info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // add the menu items
            if (canSetRingtone)
            {
                // The ringtone entry needs both canSetRingtone and a phone; notification and alarm
                // need only their flags.
                if (isPhoneDevice())
                {
                    // group 1: ringtone
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (canSetNotification)
            {
                // group 2: notification sound
                menu.add(2, position, 0,R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarm)
            {
                // group 3: alarm sound
                menu.add(3, position, 0,R.string.audio_context_menu_alarm_sound);
            }

            if (canShare)
            {
                // group 4: share
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

        return;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettings. With permission, the pending action goes
     * through requestSetAs, which still checks the storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // see if we need to verify the write settings permission
        if (requestCode == 50)
        {
            // check to see if we now have permission to change system settings
            if (canWriteSettings())
            {
                // we have permission to change system settings - repeat the action
                if (pendingType != -1 && pendingIndex != -1)
                {
                    // requestSetAs stores the pair again, checks storage permission and clears it
                    // once the action has run.
                    requestSetAs(pendingType, pendingIndex);
                }
            }
            else
            {
                // clear the pending information
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        // The superclass sees every result, this one included.
        super.onActivityResult(requestCode, resultCode, data);

        return;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        return;
    }

    /**
     * Handles the player bar: play, pause, stop, prev, next and the shuffle and repeat indicators,
     * told apart by view id.
     */
    @Override
    public void onClick(View v)
    {
        Intent intent;
        RecyclerView.Adapter adapter;

        // check for null
        if (v == null)
        {
            return;
        }

        // get the view id
        int id = v.getId();

        // Play starts at the playlist's current index, or at 0 without a playlist.
        if (id == R.id.play)
        {
            // This is the Play button
            if (audioService != null)
            {
                // start playing it in the audio service
                audioService.setPlaylist(playlist);
                // Play always hands our playlist to the service first, so it replaces whatever the
                // service was playing.
                audioService.playerType = 3;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                // Unlike playTrack, Play does not bind; it needs audioService from an earlier
                // connection and does nothing without it.
                intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                startService(intent);

                // analytics values
                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // This is the Pause button
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                // Pause and Stop go straight to the service, whichever playlist it is playing.
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            // This is the Stop button
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // This is the Prev button
            if (isPlayingCurrent())
            {
                // Prev and Next go to the service only while it plays this playlist; otherwise
                // they just move our playlist's selection and redraw the rows.
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                // move back to the previous item in the list
                if (playlist != null)
                {
                    playlist.previous();

                    adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrent())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                // manually advance to the next playable item
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // toggle the shuffle setting
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                // turn on shuffle play
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                // turn off shuffle play
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // toggle the repeat setting
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist or mode the
            // cycle starts from OFF, so the first press turns on ONE_TRACK.
            if (playlist != null && playlist.repeatMode != null)
            {
                repeatMode = playlist.repeatMode;
            }

            switch (repeatMode)
            {
                case ONE_TRACK:
                {
                    // turn on repeat all tracks
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                }
                break;

                case ALL_TRACKS:
                {
                    // turn off repeat altogether
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                break;

                case OFF:
                {
                    // turn on repeat single track
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                }
                break;

                default:
                    break;
            }
        }

        return;
    }

    /**
     * Runs the row action picked from the context menu, chosen by the menu item's group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        String description;
        AudioItem audioItem;
        // The item id is the row position set in onCreateItemContextMenu; -1 goes to the superclass.
        int position = item.getItemId();

        if (position != -1)
        {
            // Groups 1, 2, 3, 4 and 6 are added by onCreateItemContextMenu; groups 11 to 19 handle
            // download, play, pause, stop, progress reset and cached file actions for a row.
            switch (item.getGroupId())
            {
                // ringtone
                case 1:
                {
                    // Ringtone, notification and alarm first go through requestWriteSettings when
                    // system settings cannot be written; the group number is the set-as type.
                    if (canSetRingtone)
                    {
                        // see if we have authorization to set the ringtone
                        if (canWriteSettings())
                        {
                            // For example, with settings access already granted, ringtone on row 2
                            // becomes requestSetAs(1, 2); otherwise the settings screen comes
                            // first.
                            requestSetAs(1, position);
                        }
                        else
                        {
                            // requestWriteSettings stores the action, asks to open the settings
                            // screen and lets onActivityResult rerun it through requestSetAs.
                            requestWriteSettings(1, position);
                        }
                    }
                }
                break;

                // notification sound
                case 2:
                {
                    if (canSetNotification)
                    {
                        if (canWriteSettings())
                        {
                            requestSetAs(2, position);
                        }
                        else
                        {
                            requestWriteSettings(2, position);
                        }
                    }
                }
                break;

                // alarm sound
                case 3:
                {
                    if (canSetAlarm)
                    {
                        if (canWriteSettings())
                        {
                            requestSetAs(3, position);
                        }
                        else
                        {
                            requestWriteSettings(3, position);
                        }
                    }
                }
                break;

                // share
                case 4:
                {
                    if (canShare)
                    {
                        // intent stays null when anything is missing, and only a built intent is
                        // started.
                        Intent intent = null;

                        // make sure we know what to share
                        if (playlist != null)
                        {
                            // get the item
                            audioItem = playlist.getItem(position);

                            // check for null
                            if (audioItem != null)
                            {
                                // get the item description
                                description = describeItem(audioItem);

                                // if not, list the station name
                                if (description.length() == 0)
                                {
                                    description = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }

                                // share the description
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            // ACTION_SEND with text/plain lets the user pick any app that accepts
                            // shared text.
                            startActivity(intent);
                        }
                    }
                }
                break;

                // track info
                case 6:
                {
                    if (playlist != null)
                    {
                        // get the item
                        audioItem = playlist.getItem(position);

                        // set the data feed for the info dialog
                        if (audioItem != null)
                        {
                            // trackInfoItem must be set before showDialog(3), since
                            // onPrepareDialog reads it to start the lookup; with it null that
                            // dialog only shows the error toast.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;

                // download and play when done
                case 11:
                {
                    String title;

                    if (playlist != null)
                    {
                        // get the item
                        audioItem = playlist.getItem(position);

                        // see if we can queue it for download
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Fresh request codes keep each download's PendingIntents apart.
                            // Extras do not count when intents are compared, so reusing a code
                            // with flags 0 would return an earlier PendingIntent still carrying
                            // its old track index and title.
                            int requestCode = RequestCodes.next();

                            Playlist currentPlaylist = playlist;
                            title = audioItem.title;
                            // The play intent names AudioService by class and carries the row as
                            // TRACK_INDEX with player type 3.
                            Intent intent = new Intent("com.galravik.californiaradio.audio.action.PLAY", null, this, AudioService.class);

                            intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", position);
                            intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null)
                            {
                                intent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            // The intent also carries the manager prefix and, below, a
                            // PendingIntent for loading this playlist's saved file.
                            intent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_MANAGER_PREFIX", Radio94182_PlaylistManager.getPrefix());

                            // add the optional title
                            if (title != null && !title.isEmpty())
                            {
                                intent.putExtra("com.galravik.californiaradio.extra.TITLE", title);
                            }

                            // attach the load intent
                            Intent loadIntent = Radio94182_PlaylistManager.createLoadIntent(this, "Radio94182_playlist.json");

                            // This load PendingIntent takes a fresh request code as well, kept
                            // apart from the play one.
                            intent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // the intent that starts playing once the download completes
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            // If no PendingIntent comes back, nothing is queued and a toast
                            // reports it.
                            if (pendingIntent != null)
                            {
                                // A bound cache service queues the download directly with the play
                                // PendingIntent.
                                if (cacheService != null)
                                {
                                    cacheService.downloadItem
                                            (
                                                    audioItem.uri,
                                                    false,
                                                    true,
                                                    pendingIntent
                                            );
                                }
                                else
                                {
                                    // start the cache service with the download request
                                    intent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    // Without a bound cache service, the service is started with
                                    // the download request, carrying the autoplay flag and the
                                    // pending play intent.
                                    intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                // analytics values
                                eventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                // we were not able to get a pending intent
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                // download
                case 12:
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);

                        // Same rules as download-and-play: the item must be downloadable and not a
                        // live stream, and nothing is reported otherwise.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService == null)
                            {
                                // start the cache service with the download request
                                Intent intent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                cacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                }
                break;

                // cancel download
                case 13:
                {
                    // Cancelling needs a bound cache service; without one the choice does nothing.
                    if (playlist != null && cacheService != null)
                    {
                        // get the item
                        audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

                // play
                case 14:
                // Groups 14 and 15 both play the row through playTrack.
                case 15:
                {
                    // play the item
                    playTrack(position);

                    // analytics values
                    eventName();
                    getActivityTitleForAnalytics();
                }
                break;

                // pause
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

                        // Pause and stop act only on the row that is current in the playlist the
                        // service is playing.
                        if (isSameList && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                // stop
                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

                        if (isSameList && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                // reset progress
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean resetCurrent = false;
                        boolean isSameList = false;

                        // For example, resetting row 2 while row 2 plays from this list also calls
                        // resetPlayback; resetting row 5 only zeroes its stored progress.
                        isSameList = playlist.isSameAs(audioService.getPlaylist());

                        // For the current item the player is reset as well; other items only have
                        // their stored progress zeroed, and only with a cache service.
                        if (isSameList && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPlayback();

                            if (cacheService != null)
                            {
                                // Progress is keyed by the playlist's item key rather than the
                                // URI.
                                cacheService.setItemProgress(playlist.getItemKey(position), 0);
                            }

                            resetCurrent = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getItemKey(position), 0);
                            resetCurrent = true;
                        }

                        // Rows are redrawn only when some progress was reset.
                        if (resetCurrent)
                        {
                            // update the UI
                            RecyclerView.Adapter adapter2 = recyclerView.getAdapter();

                            if (adapter2 != null)
                            {
                                adapter2.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // delete cached file
                case 19:
                {
                    Intent intent;

                    if (playlist != null)
                    {
                        // get the item
                        audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            // Without a bound cache service the delete is sent as a DELETE intent,
                            // which starts the service.
                            if (cacheService == null)
                            {
                                // start the cache service with the delete request
                                intent = new Intent("com.galravik.californiaradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                }
                break;

                default:
                {
                    // Unknown groups with a real position go to the superclass too.
                    return super.onContextItemSelected(item);
                }
            }

            // Every handled group reports the choice as consumed, even when its checks let nothing
            // happen.
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    // called when the activity is first created
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // set some instance references
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set the localized title
        setToolbarTitle(R.string.Radio94182_activity_title);

        // turn on the music controls
        ViewStub music = (ViewStub) findViewById(R.id.music_controls);

        // The player bar is a ViewStub inflated into radio_controls here, so the play, pause and
        // stop buttons exist only after this step.
        if (music != null)
        {
            music.setLayoutResource(R.layout.radio_controls);
            // With -1, View.NO_ID, the inflated view keeps the id set in its own layout.
            music.setInflatedId(-1);

            if (music.inflate() == null)
            {
                // make it disappear
                music.setVisibility(View.GONE);
            }
        }

        // make sure we have the views for the player UI
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            // All three buttons route to onClick, which tells them apart by view id.
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // make sure we get the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without null checks elsewhere, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // get the station ID
        if (stationId == -1)
        {
            // StationNames picks the index, which names the station in share text when nothing
            // else can be described.
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean gettingTrackInfo;
        boolean fromNotification = false;

        // The keys read here must match those written in onSaveInstanceState, including
        // "LastBad7Html".
        if (savedInstanceState != null)
        {
            // read and store these
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open dialog 2 counts as getting track info too, which makes the load below use a
            // max age of 0.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved trackInfoItem means a lookup was still running, so it counts as getting
            // track info.
            if (trackInfoItem != null)
            {
                gettingTrackInfo = true;
            }

            // Track fields may come back null after a restore; onPrepareDialog treats null like
            // empty.
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            // 0 when no offset was saved, which happens whenever dialog 2 was not showing at save
            // time.
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                // The saved title is put back before any broadcast can arrive, so the bar shows
                // text at once.
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();

        // A notification intent can name a track to play and marks the start as coming from a
        // notification.
        if (intent != null)
        {
            // see if the user clicked on a notification
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // playFirstOnStart is set just below from these values: for example a rotation brings
            // a bundle and a notification tap brings fromNotification, so neither plays the first
            // track.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // play the first track when starting fresh
        playFirstOnStart = (savedInstanceState == null && !fromNotification);

        // While the manager is already loading or expanding, no new request is made; its broadcast
        // reaches the receiver registered in onStart.
        if (!Radio94182_PlaylistManager.isLoadingOrExpanding(this))
        {
            // see if the items in the playlist array can be expanded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio94182_track_types,
                    R.array.Radio94182_track_files);

            // Expandable playlists come from storage with a max age of 86400000 ms (24 hours), or
            // 0 while track info is shown or being fetched.
            if (playlistExpandable)
            {
                // note that the list needs to be refreshed
                refreshNeeded = true;

                // load the playlist from storage
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // build the list from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio94182/radio_playlist_462573_504518_94182";

                // withResources reads the four track arrays into the builder before the modes and
                // owner are set.
                Playlist.PlaylistExpander tracks = builder.withResources
                        (
                                this,
                                R.array.Radio94182_track_files,
                                R.array.Radio94182_track_titles,
                                R.array.Radio94182_track_descriptions,
                                R.array.Radio94182_track_types
                        );

                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // ownerClassName records this activity's class on the playlist.
                tracks.ownerClassName = getClass().getName();

                // A playlist that cannot be expanded is built synchronously from the resources, so
                // the list shows at once.
                playlist = tracks.build();

                // playlist is set first because refreshList gives it to the adapter; autoplay
                // waits for onServiceConnected when the service is not bound yet.
                refreshList();
            }
        }
        else
        {
            // After recreation the flags come from the bundle; only a fresh start recomputes them.
            if (savedInstanceState == null)
            {
                // see if the items in the playlist array can be expanded
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio94182_track_types, R.array.Radio94182_track_files);
            }

            // If the manager is still expanding, the spinner starts now; the PLAYLIST_EXPANDED
            // broadcast stops it.
            if (Radio94182_PlaylistManager.isExpanding(this))
            {
                // start the refresh animation
                startRefreshing();
            }
        }

        // setup the volume control to control the music when the activity has focus
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load an ad
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // get the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            // rotation stays -1 if no display is returned.
            rotation = display.getRotation();
        }

        // set the default colors
        applyColors(-1);

        return;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog ids: 3 is the "getting track info" progress, 2 the track info. Their contents are
        // filled in onPrepareDialog each time they are shown.
        switch (id)
        {
            // "getting track info" progress dialog
            case 3:
            {
                // A plain indeterminate ProgressDialog; onPrepareDialog case 3 starts the actual
                // lookup each time it is shown.
                ProgressDialog dlg = new ProgressDialog(this);

                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);

                dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // cancel the task
                        if (trackInfoTask != null)
                        {
                            // cancel(true) also interrupts the running lookup; the item is cleared
                            // so it is not saved as a pending lookup.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }

                        return;
                    }
                });

                return dlg;
            }

            // track info dialog
            case 2:
            {
                LayoutInflater inflater;
                final AlertDialog.Builder builder;

                inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                // build the dialog
                builder = new AlertDialog.Builder(this)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Either button or a cancel marks the dialog as closed, so it is
                                // not restored after recreation.
                                showingTrackInfo = false;

                                return;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;

                                return;
                            }
                        });

                // Only an OK button is set, so the dialog closes through it or a cancel.
                return builder.create();
            }

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Builds the options menu; share and refresh are kept or removed by showShareAction and
     * refreshNeeded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem item;
        MenuInflater inflater;

        // inflate the menu items
        inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // show or remove the share action
        if  (showShareAction)
        {
            // The share item is kept as an always-visible action with the share icon.
            item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // get the refresh item
        if (refreshNeeded)
        {
            // refreshItem exists only when the playlist can be refreshed; a spinner requested
            // before the menu existed starts now.
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending)
            {
                startRefreshing();
            }
        }
        else
        {
            // not available
            refreshItem = null;
            // Removing the item means no refresh action exists at all for a playlist built from
            // resources.
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // load an ad
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // The lookup task is cancelled so its listener does not show dialogs after the activity is
        // destroyed.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // The item is cleared even when no task ran, so nothing is left to save as a pending
        // lookup.
        trackInfoItem = null;
        // Later callbacks then skip service work through their null checks.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar items; processed decides whether the superclass also gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        String description;
        boolean processed = false;
        Playlist.ShuffleMode newShuffleMode;
        Playlist.RepeatMode newRepeatMode;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // goto_current_track only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                processed = true;
            }
            break;

            // The scroll position is saved first, since refreshList scrolls the rebuilt list back
            // to it.
            case R.id.refresh:
            {
                // save the scroll position
                saveScroll();

                // build the playlist
                expandPlaylist();

                // analytics values
                eventName();
                getActivityTitleForAnalytics();

                processed = true;
            }
            break;

            case R.id.repeat_mode_all:
            {
                // Repeat items need a playlist; without one processed stays false and the
                // superclass gets the item.
                if (playlist != null)
                {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    // A null message shows no toast, unlike the repeat indicator in onClick.
                    setRepeatMode(newRepeatMode, null);

                    processed = true;
                }
            }
            break;

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);

                    processed = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);

                    processed = true;
                }
            }
            break;

            case R.id.share:
            {
                // description stays empty unless one of the sources below fills it.
                description = "";

                // get the current item
                if (audioService != null && audioService.hasTrack())
                {
                    // use the current now playing title
                    description = audioService.getNowPlayingText();

                    // The "no track" string is never shared as a title; the item URI is appended
                    // when shareable.
                    if (description != null && description.length() > 0 && !description.equals(getString(R.string.no_track)))
                    {
                        // For example, now playing text "Song" gives the listening_to string
                        // around "Song", then a space and the URI when shareable.
                        description = getString(R.string.listening_to, description);
                    }
                    else
                    {
                        description = "";
                    }

                    // The current item is asked even when the title was dropped, so a shareable
                    // URI can stand alone.
                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUri())
                    {
                        if (description.length() > 0)
                        {
                            description = description + " ";
                        }

                        description = description + audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // describe the selected track of the playlist
                    description = describeItem(playlist.getCurrentItem());
                }

                // if we did not find anything, list the station name
                if (description.length() == 0)
                {
                    // Last resort: the station name for stationId.
                    description = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                // The share sheet opens even when only the station name could be found.
                startActivity(intent);

                processed = true;
            }
            break;

            // The shuffle items leave processed false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
            {
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                // A null message means the menu change shows no toast.
                setShuffleMode(newShuffleMode, null);
            }
            break;

            case R.id.shuffle_mode_on:
            {
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Stop goes to the service whichever playlist it plays, like the Stop button.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                processed = true;
            }
            break;

            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position on every pause, so restoreScroll finds the same row after a
     * rotation or a return.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // save the current scroll location
        saveScroll();

        // we are not retaining the instance
        retainingInstance = false;

        return;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // super runs first; case 2 then fills dialog 2's views from the track fields and case 3
        // starts the lookup.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            // track info dialog
            case 2:
            {
                // Each optional section (artist, album, year, stream info, description) is shown
                // only when its text is non-empty; its heading and line follow the text.
                if (showingTrackInfo && infoView != null)
                {
                    TextView titleText;
                    View artistHeading;
                    View artistLine;
                    TextView artistText;
                    View albumHeading;
                    View albumLine;
                    TextView albumText;
                    View yearHeading;
                    View yearLine;
                    TextView yearText;
                    View shoutcastHeading;
                    View shoutcastLine;
                    TextView shoutcastText;
                    View descriptionHeading;
                    View descriptionLine;
                    TextView descriptionText;

                    // Every view lookup is null-checked, so a layout missing any section still
                    // shows the rest.
                    titleText = (TextView) infoView.findViewById(R.id.title_text);

                    if (titleText != null)
                    {
                        titleText.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    artistHeading = infoView.findViewById(R.id.artist_heading);
                    artistLine = infoView.findViewById(R.id.artist_line);
                    artistText = (TextView) infoView.findViewById(R.id.artist_text);

                    // For example, artist "A" with an empty album shows the artist block and hides
                    // the album block.
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null)
                        {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    albumHeading = infoView.findViewById(R.id.album_heading);
                    albumLine = infoView.findViewById(R.id.album_line);
                    albumText = (TextView) infoView.findViewById(R.id.album_text);

                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null)
                        {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    yearHeading = infoView.findViewById(R.id.year_heading);
                    yearLine = infoView.findViewById(R.id.year_line);
                    yearText = (TextView) infoView.findViewById(R.id.year_text);

                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null)
                        {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);

                    // In this class trackShoutcast is written only by showTrackInfo and the bundle
                    // restore.
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    descriptionHeading = infoView.findViewById(R.id.description_heading);
                    descriptionLine = infoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) infoView.findViewById(R.id.description_text);

                    // The saved scroll offset is applied only inside this branch, so a dialog
                    // without a description opens at the top.
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // restore the scroll position once the contents are laid out
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);

                            // The scroll is posted so it runs after layout, when the restored
                            // offset can take effect.
                            if (scrollView != null)
                            {
                                // infoScrollY is read when the post runs, not when it is queued.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        // restore the scroll position
                                        scrollView.scrollTo(0, infoScrollY);

                                        return;
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            // "getting track info" progress dialog
            case 3:
            {
                // Read once into a local; the field is set again below for each lookup that
                // actually starts.
                final AudioItem item = trackInfoItem;

                // Files use AssetInfoTask or RemoteInfoTask and live streams use StreamInfoTask.
                // The task is kept in trackInfoTask so cancelling the progress dialog can stop it.
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        trackInfoItem = item;

                        TrackInfoListener listener = new Radio94182_TrackInfoLoadedListener(this, item);

                        // Assets are opened through getAssets().openFd and read by AssetInfoTask;
                        // any other file is looked up by URI in RemoteInfoTask.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;

                            try
                            {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset path; folder
                                // "music" and uri "a.mp3" give "music/a.mp3".
                                String assetName = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;

                                // openFd runs here on the main thread; only reading the tags
                                // happens in the task.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the dialog still shows the item's
                                // own title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    // hide the "getting track info" dialog
                                    // show the track info dialog
                                    handler.post(new Radio94182_ShowTrackInfoTask(this, item));
                                }
                            }
                        }
                        else
                        {
                            // RemoteInfoTask receives the item URI and reports through the same
                            // listener as the asset path.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);

                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                    else
                    {
                        StreamInfoTask.AudioListener listener;

                        // see if the data is different from the last bad data
                        if (isDifferentFromLastBad(item.uri))
                        {
                            // A stream URL equal to lastBadHtml is not fetched again; the dialog
                            // then opens at once without stream info.
                            trackInfoItem = item;

                            listener = new Radio94182_ShoutcastInfoListener(this, item);

                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);

                            // associate the task with the dialog so we can cancel it on demand
                            trackInfoTask = streamInfoTask;
                            // The stream URL is the only input the task gets.
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            // show the track info dialog immediately
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                }
                else
                {
                    // With no item, the progress dialog is removed, with a toast, after this call
                    // returns, since it is being prepared right now.
                    if (handler != null)
                    {
                        handler.post(new Radio94182_TrackInfoErrorTask(this));
                    }
                }
            }
            break;

            default:
                break;
        }

        return;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes are the set-as types from requestSetAs. A denied or empty result does
        // nothing, and the pending action is cleared either way, unknown codes included.
        switch (requestCode)
        {
            case 1:
            {
                // set the ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // pendingIndex was stored by requestSetAs before the request went out.
                    setAsMedia(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                // set the notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsMedia(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                // set the alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsMedia(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // clear the pending info
        pendingType = -1;
        pendingIndex = -1;

        return;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: EXPANDED is rebuilt and SAVED is
        // reloaded with a max age of one day; other statuses are left alone.
        if (playlistExpandable)
        {
            AdLoader.refresh();

            // see what state the playlist file is in
            PlaylistStatus status = Radio94182_PlaylistManager.getStatus(this);

            // For example, after a return with status SAVED, the stored file is loaded with a max
            // age of one day.
            if (status == PlaylistStatus.EXPANDED)
            {
                // build the playlist
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }

        return;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        return;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        return;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // we are retaining the instance
        retainingInstance = true;

        // retainingInstance is set here for a configuration change and reset in onPause.
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a lookup still in progress is saved; onCreate then treats it as getting track info.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // save the last bad html page
        outState.putString("LastBad7Html", lastBadHtml);

        // see if we are showing the track info
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // if we are showing it, store the scroll position
        if (showingTrackInfo && infoView != null)
        {
            // The scroll position is saved only while the info dialog is shown; otherwise nothing
            // is written and onCreate falls back to 0.
            View scrollView = infoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                // save the scroll position
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // remember how we left off
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // StatusText lets onCreate put the title back before the service reports.
        outState.putString("StatusText", statusText);

        return;
    }

    /**
     * Binds to the player, registers the three local receivers and refreshes the controls; onStop
     * undoes each of these.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // get the current player type
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the player service if it is not already bound
        if (!serviceBound && !bindRequested)
        {
            // bindRequested stops onStart from binding again while the first bind is pending;
            // onStop clears it after unbinding.
            bindRequested = true;

            // The START action with BIND_AUTO_CREATE creates the service if needed;
            // onServiceConnected does the rest.
            Intent intent = new Intent("com.galravik.californiaradio.audio.action.START", null, this, AudioService.class);
            // 3 is the player type this activity passes on every play intent, bind and hand-over
            // of its playlist.
            intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // listen to the player
        if (audioReceiver == null)
        {
            // Receivers are registered with the local broadcast manager and unregistered in
            // onStop, so broadcasts only reach a started activity. The null checks keep each
            // receiver from being registered twice.
            IntentFilter audioFilter = new IntentFilter("com.galravik.californiaradio.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.galravik.californiaradio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.galravik.californiaradio.broadcast.TRACK_CHANGED");
            // This ERROR is the player's broadcast; the manager's ERROR has its own action in the
            // playlist filter.
            audioFilter.addAction("com.galravik.californiaradio.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // setup the receiver
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.galravik.californiaradio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            // setup the playlist receiver so we can get the playlist status
            IntentFilter playlistFilter = new IntentFilter("com.galravik.californiaradio.Radio94182.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.galravik.californiaradio.Radio94182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.galravik.californiaradio.Radio94182.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.galravik.californiaradio.Radio94182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.galravik.californiaradio.Radio94182.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // update the player UI because it may have been outdated while stopped
        syncPlayerUi();

        return;
    }

    /**
     * Saves an expandable playlist, cancels the cache pass, unbinds the player, unregisters the
     * receivers and stops polling, so no callback reaches the views while stopped.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, and expanding saves on its own.
        if (playlistExpandable && !Radio94182_PlaylistManager.isSavingOrExpanding(this))
        {
            // store the playlist
            savePlaylist();
        }

        // stop updating the cache files
        if (cacheTask != null)
        {
            // cancel(true) ends the background pass, and onPostExecute then skips the redraw.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind the player
        if (serviceBound)
        {
            // Only a connected service is unbound; both flags reset so onStart binds again.
            unbindService(playerConnection);

            serviceBound = false;
            bindRequested = false;
        }

        // unregister the receivers
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeView != null)
        {
            // Both views are cleared of pending ticks, since progressRunnable may have been posted
            // on either.
            timeView.removeCallbacks(progressRunnable);
        }

        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressRunnable);
        }

        // clear the current player UI
        titleView = null;
        // Cleared so they are looked up again and the title is set afresh after a restart.
        seekBar = null;

        // stop refreshing
        stopRefreshing();

        return;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int primaryDarkRgb)
    {
        LinearLayout playbar;

        // -1 means no swatch: the play bar keeps its background. The dark color still goes to
        // applyColors, where -1 selects the theme color.
        if (swatchRgb != -1)
        {
            // get the toolbar color
            toolbarColor = swatchRgb;

            // color the music controls
            playbar = (LinearLayout)findViewById(R.id.music_controls);

            if (playbar != null)
            {
                playbar.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(primaryDarkRgb);

        return;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
