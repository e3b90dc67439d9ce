/*
 * Runs a radio screen that lists a playlist in a RecyclerView and controls playback through a
 * bound AudioService, with an AudioCacheService bound for cached files. onStart binds the playback
 * service and registers local broadcast receivers. Their onReceive methods feed state, position,
 * title and error changes into the control bar, and playlist-manager broadcasts swap in a playlist
 * that was loaded or expanded. onStop unbinds and unregisters, so it must stay paired with
 * onStart. Before acting on service state, the activity checks with isSameAs that the service
 * holds its playlist. Shuffle, repeat and list position are kept in shared preferences, and the
 * context menu leads to ringtone setting, sharing, track-info dialogs and cache downloads.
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
 * Handles clicks on the control-bar buttons itself, and receives row clicks and row context-menu
 * requests from PlaylistAdapter through the two listener interfaces, so every user action on the
 * screen ends up in a method of this class.
 */
public class Radio94193
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // Static instance variables
    private static boolean ready = true;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable asks it
     * whether the parent screen can be reached, using the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Instance variables
    private int themeColor;
    /**
     * Starts at -1 for "not chosen yet". onCreate replaces it with StationNames.getDefaultIndex,
     * and the share paths pass it to StationNames.getName when no track text is available.
     */
    int brandId = -1;
    /**
     * Holds the last text passed to setTrackTitle. It is saved under "StatusText" and shown again
     * after re-creation. Receivers compare it with the no_track string to decide whether a stopped
     * player should blank the title.
     */
    private String statusText;
    /**
     * This field and the five below hold what track-info dialog 2 shows. showTrackInfo or the
     * lookup helpers fill them, onPrepareDialog reads them, and onSaveInstanceState keeps them
     * across re-creation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Root view of track-info dialog 2, inflated in onCreateDialog. onPrepareDialog fills its
     * fields, and onSaveInstanceState reads its scroll offset from it.
     */
    private View infoDialogView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is restored by a posted scrollTo in
     * onPrepareDialog and reset to 0 each time new info is shown, so fresh info opens at the top.
     */
    int savedScrollY;
    /**
     * The item whose track info is being looked up. It is set before showDialog(3) and cleared
     * once the lookup finishes or is cancelled. It is saved as a Parcelable so a re-created
     * activity knows a lookup was pending.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, if any. onDestroy and a cancel of progress dialog 3 both call
     * cancel(true) on it and then drop it.
     */
    TrackInfoTask infoTask;
    /**
     * URI checked by hasNewHtml. A live stream whose URI equals this value skips the network
     * lookup and shows empty info. The field is volatile so a write on one thread is seen by reads
     * on any other.
     */
    volatile String lastBadHtml;

    /**
     * The playlist this screen shows. After the service connects it may be swapped for the
     * service's own instance when isSameAs holds, so both then share one object.
     */
    private Playlist playlist;
    /**
     * True when the built-in track list needs runtime expansion. It decides whether onStop saves,
     * and whether onRestart reloads or expands.
     */
    private boolean playlistExpandable;

    /**
     * Asks for track 0 to be played as soon as both the service and the playlist are ready.
     * onCreate sets it only on a fresh launch that did not come from a notification. It is cleared
     * once refreshAdapter or the service connection acts on it.
     */
    private boolean autoPlayPending;

    /**
     * Set to true when a configuration change retains an instance, and set back to false in
     * onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;

    /**
     * The refresh action from the options menu. It is kept only while needRefresh is true and is
     * null otherwise, and the start and stop refresh animation methods expand and collapse it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed.
     * onCreateOptionsMenu starts the animation when it finds this flag set.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh action stays in the options menu. It is saved across re-creation with
     * the other flags.
     */
    private boolean needRefresh;
    /**
     * True while track-info dialog 2 is open. The dialog's OK button and its cancel both set it
     * back to false.
     */
    boolean showingTrackInfo;

    /**
     * Request code of a ringtone permission flow still in progress (1 ringtone, 2 notification, 3
     * alarm), with pendingItemId naming the list index it targets. Both are -1 when no flow is in
     * progress and are reset to -1 at every dead end.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Defaults to STREAM and is read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by the cache connection's callbacks. cacheService itself is only assigned on connect and
     * is not cleared on disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background pass that reconciles cache entries with the playlist. onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioCacheApi ringtoneTask;

    private Toast toast = null;
    /**
     * Tint for the control icons and texts. applyThemeColors replaces it, and onCreate calls that
     * method with -1 so the value comes from the toolbar theme.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true after the playback connection succeeds. serviceBinding is true from the
     * bindService call until onStop. Together they stop onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries in the row context menu
     * and the matching handlers. Only sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Flipped by each blinkTimer tick, so the time text alternates between visible and invisible
     * while playback is paused.
     */
    private boolean timeBlinkOn = false;

    /**
     * Created on the thread that builds the activity, which is the main thread. Track-info results
     * are posted through it so dialog work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate, or -1 if no display was returned.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. When it is 0 or more
     * it wins over autoPlayPending, and it is reset to -1 once handled.
     */
    private int autoPlayTrack = -1;

    // Receivers
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Runs on the main thread for each local broadcast from the playback service and updates
         * the control bar and the list to match.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String errorMessage;

            // Drops every broadcast while the service holds a different playlist, so playback
            // started from another screen cannot change this bar.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            // State changes move the buttons, the time text and the pause blink together. Each
            // case stops or starts blinkTimer so the time is never left hidden.
            if ("com.galravik.californiaradio.broadcast.STATE_CHANGED".equals(action))
            {
                AudioService.PlayerState newState;
                String stateName;

                stateName = intent.getStringExtra("com.galravik.californiaradio.extra.STATE");
                intent.getIntExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is absent, so the sender must always include
                // a valid state name.
                newState = AudioService.PlayerState.valueOf(stateName);

                switch (newState)
                {
                    case Stopped :
                    {
                        // The lookup is repeated here because onStop sets seekBar to null, and it
                        // may still be null if the layout has no seek bar.
                        if (seekBar == null)
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        // Stopping the blink alone could leave the time in its invisible phase, so
                        // the view is forced visible.
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Blanks the title after a stop unless it already shows the no_track text.
                        // For example, a title of "Song A" becomes "", while the no_track string
                        // is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Preparing :
                    {
                        // While preparing, the service's own now-playing text becomes the title.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        break;
                    }

                    case Playing :
                    {
                        // syncPlaybackUi reads the position and, because the service is playing,
                        // restarts the one-second progressTicker.
                        syncPlaybackUi();

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case Paused :
                    {
                        updatePlayPauseButtons(false);

                        // A pause starts blinkTimer, which toggles the time text through
                        // timeBlinkOn.
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }

                        break;
                    }

                    default :
                        break;
                }

                // Rows show per-track play state, so the whole list is redrawn after any state
                // change. recyclerView is set in onCreate, so it is not null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.californiaradio.broadcast.POSITION_CHANGED".equals(action))
            {
                int position;

                if (seekBar != null)
                {
                    // The SEEK_POSITION extra serves both as the seek-bar progress and, through
                    // TimeFormatter, as the time text. With no seek bar, only the text changes.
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
                String nowPlayingText = intent.getStringExtra("com.galravik.californiaradio.extra.NOW_PLAYING_TEXT");

                // An empty or missing text falls back to no_track. A real text is blanked if the
                // player has stopped and the current title is not no_track, so a late title does
                // not appear over a stopped player.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                            audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.galravik.californiaradio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.galravik.californiaradio.broadcast.ERROR".equals(action))
            {
                // The service's error message replaces the title. A missing message leaves the
                // title unchanged.
                errorMessage = intent.getStringExtra("com.galravik.californiaradio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Declared with an empty onReceive, and the activity does not register an instance of it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for RINGTONE_SET and ERROR. Both branches are empty, so these
         * broadcasts change nothing on screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.galravik.californiaradio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to the playlist manager service: a loaded or expanded playlist replaces the
         * screen's one, a missing saved playlist starts an expansion, and an expansion error stops
         * the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String status;

            if ("com.galravik.californiaradio.Radio94193.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced, so it compares the service's playlist
                // with the old one. It is true when the service has no playlist or holds the one
                // this screen showed.
                boolean restartPlayer =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));
                // A playlist from the manager always starts with repeat off, and takes the shuffle
                // mode from getPlaylistMode, which reads the stored preference first.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager passes the result through a static slot rather than through the
                // intent. A null slot leaves the screen unchanged.
                Playlist loaded = Radio94193_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the new playlist to the service and carries over its current track and
                    // player state where the service already holds an equal list.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Save in case the manager hasn't fully completed.
                    savePlaylist();

                    // When the service was on this screen's playlist or on none, it is pointed at
                    // the new instance and given player type 3, the value the other playback paths
                    // use.
                    if (restartPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    // A paused player needs the blink started again, because the paused state was
                    // set before this playlist arrived.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        // Update icons.
                        AudioService.PlayerState newState = audioService.getPlayerState();

                        if (newState == AudioService.PlayerState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.galravik.californiaradio.Radio94193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Since we didn't find a saved playlist, start expanding the built-in one.
                expandPlaylist();
            }
            else if ("com.galravik.californiaradio.Radio94193.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED without savePlaylist, since expandPlaylist asks
                // the manager to save after expanding.
                boolean restartPlayer =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio94193_PlaylistManager.getCurrentPlaylist();

                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (restartPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh progress stops whether or not an expanded playlist was available.
                stopRefreshAnimation();
            }
            else if ("com.galravik.californiaradio.Radio94193.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.galravik.californiaradio.Radio94193.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus constant. An unknown name makes valueOf
                // throw.
                status = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);

                    switch (ps)
                    {
                        // Only an expansion error affects the screen: it stops the refresh
                        // progress. Other statuses are ignored.
                        case ERROR_EXPANDING :
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default :
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings each cache entry into line with the files on
     * disk and the service's playback state. doInBackground returns a Boolean that onPostExecute
     * uses to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist, cacheService and audioService the background pass reads.
         */
        Radio94193 activity;

        @Override
        protected final Object doInBackground(Object[] arg)
        {
            // Set whenever a cache entry is changed, so the list is redrawn only when something
            // changed.
            boolean progressChanged = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean autoPlay;
                // The caching and auto-download preferences are read once per pass, not once per
                // item.
                boolean isKeepCached = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                // With a bound service, playback state is reconciled as well. Without one, the
                // else branch only reconciles flags and DOWNLOADED entries.
                if (activity.audioService != null)
                {
                    // When the service is on another playlist, AudioItem.empty() stands in as the
                    // current item. The play-state updates below also require samePlaylist.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    boolean isPlaying;
                    CacheItem.CacheState listState;
                    String key;

                    // Checks isCancelled on each item, so cancel(true) from onStop ends the loop
                    // at the next item.
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        autoPlay = false;

                        if (item != null)
                        {
                            key = item.uri;
                            // Compared against the service's current item or AudioItem.empty(), so
                            // on another playlist no item counts as playing.
                            isPlaying = item.isSameAs(currentItem);

                            // Items the cache service does not know are skipped for cache
                            // reconciliation, but they can still get a playback state below.
                            if (activity.cacheService.isAvailable(key))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                boolean cacheFound;

                                // First check what the cache task has determined and reconcile it with what we have.
                                if (cacheItem.flagged)
                                {
                                    // A file counts as cached only if caching is enabled, the
                                    // entry has a non-empty file name, and that file exists. For
                                    // example, with caching turned off, every flagged entry loses
                                    // its flag.
                                    cacheFound =
                                            isKeepCached &&
                                                    activity.cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!cacheFound)
                                    {
                                        // The flag is cleared when the file is gone.
                                        // progressChanged is set only in this case, because a flag
                                        // that is still valid needs no redraw.
                                        activity.cacheService.setItemFlag(key, false);
                                        progressChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry either gets flagged, when its file checks
                                    // out, or is reset to NONE. Both outcomes change the entry, so
                                    // progressChanged is set either way.
                                    cacheFound =
                                            isKeepCached &&
                                                    activity.cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (cacheFound)
                                    {
                                        activity.cacheService.setItemFlag(key, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    progressChanged = true;
                                }

                                // Next, reconcile for other states.
                                listState = cacheItem.state;

                                // With auto-download on, a QUEUED entry starts downloading, but
                                // only for downloadable items that are not live streams.
                                if (autoDownload && listState == CacheItem.CacheState.QUEUED)
                                {
                                    autoPlay = item.isDownloadable() && !item.type.isLiveStream();

                                    if (autoPlay)
                                    {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((listState == CacheItem.CacheState.PLAYING || listState == CacheItem.CacheState.STREAMING))
                                {
                                    // An entry marked PLAYING or STREAMING that the service is not
                                    // playing on this playlist is set to STOPPED.
                                    if (!samePlaylist || !isPlaying)
                                    {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        progressChanged = true;
                                    }
                                }
                            }

                            // If this is the cache state for the currently playing item,
                            // update the status.
                            if (samePlaylist && isPlaying)
                            {
                                // The current item's entry takes the service's live state:
                                // STREAMING or PLAYING while it plays, PAUSED while it is paused.
                                // A stopped service leaves the entry as it is.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }

                                    progressChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    progressChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, the same flag and DOWNLOADED checks run, but no playback
                    // states are touched.
                    int itemCount = activity.playlist.size();
                    String key;

                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            key = item.uri;

                            if (activity.cacheService.isAvailable(key))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                boolean cacheFound;

                                // First check what the cache task has determined and reconcile it with what we have.
                                if (cacheItem.flagged)
                                {
                                    cacheFound =
                                            isKeepCached &&
                                                    activity.cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!cacheFound)
                                    {
                                        activity.cacheService.setItemFlag(key, false);
                                        progressChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    cacheFound =
                                            isKeepCached &&
                                                    activity.cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (cacheFound)
                                    {
                                        activity.cacheService.setItemFlag(key, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    progressChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // The primitive is autoboxed to Boolean, which onPostExecute casts back.
            return progressChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread. A cancelled pass never redraws, and a pass that returned
            // false leaves the adapter alone.
            if (!isCancelled())
            {
                if ((Boolean) result)
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
            }
        }
    }

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick alternates the time text between visible and invisible, driven by timeBlinkOn.
        // Ticks do nothing once the view is null.
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (timeBlinkOn)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    // ServiceConnection implementation
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        // Called on the main thread once bindService succeeds. It syncs the bar, shares or hands
        // over the playlist, and then runs any autoplay that onCreate requested.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service that may have been cleared, which is
            // why audioService is checked for null below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Once the audio service is bound, get the current state and update the UI.
            syncPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist())
            {
                // Update icons.
                AudioService.PlayerState newState = audioService.getPlayerState();

                if (newState == AudioService.PlayerState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }

            // Nothing more is done until both a playlist and a service exist. refreshAdapter
            // covers a playlist that arrives later.
            if (playlist != null && audioService != null)
            {
                Playlist current = audioService.getPlaylist();

                // If the service has no playlist yet, just give it ours.
                if (current == null || current.size() == 0)
                {
                    // An empty service takes this screen's playlist with autostart off, so nothing
                    // plays until asked.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // The service already has a playlist...
                else
                {
                    // If the two playlists are the same, reuse the service's one.
                    if (playlist.isSameAs(current))
                    {
                        // Adopting the service's instance means that index and state changes made
                        // by the service show directly in this screen's list.
                        playlist = current;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // Update the UI with the correct playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(current);
                        }
                    }
                }

                // If we requested to start playing as soon as we bound to the service, let's do it,
                // as in refreshList only if the service is stopped, or is paused on a different
                // playlist.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // autoPlayTrack takes priority over autoPlayPending, and both are cleared even
                // when canAutoPlay is false. For example, with autoPlayTrack 4 and a service
                // playing this playlist, nothing starts and both requests are dropped.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is reset. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Every activity shares one cache file. The old per-screen file is merged into it, and
            // mergeAndDelete is then expected to remove the old file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            final String SAVE_FILENAME = "audio_cache.dat";
            cacheService.setActiveFile(SAVE_FILENAME);

            cacheService.mergeAndDelete("Radio94193_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // A lost cache connection drops ringtoneTask along with the bound flag.
            ringtoneTask = null;
        }
    };

    // Start of logic

    @Override
    protected void setContentView()
    {
        // Uses the shared audio_main layout, which holds the control-bar stub, the list and the ad
        // area.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable()
    {
        // Looks up reachability of the parent screen through the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio94193_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The names of the parent activity classes come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate runs first because the base class sets up the layout and toolbar that the
        // lookups below depend on.
        super.onCreate(savedInstanceState);

        Intent intent;
        boolean fromNotification = false;
        boolean trackInfoPending;

        // Kept for onStart and onStop, which register and unregister the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio94193_activity_title);

        // Inflate the radio controls into their stub, hiding it if nothing was inflated.
        ViewStub spinner = (ViewStub) findViewById(R.id.music_controls);
        // Fills the music_controls stub with radio_controls. If inflation returns null the stub is
        // hidden instead.
        if (spinner != null)
        {
            spinner.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID as the inflated id keeps whatever id the root of radio_controls has.
            spinner.setInflatedId(View.NO_ID);
            if (spinner.inflate() == null)
            {
                spinner.setVisibility(View.GONE);
            }
        }

        // The play, pause and stop buttons route their clicks to onClick. A button that the
        // inflated layout lacks is left null.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Get, setup and use the RecyclerView widget.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that the view's size does not depend on the adapter
        // contents, which lets it skip some layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1, so this runs on each new instance.
        if (brandId == -1)
        {
            brandId = StationNames.getDefaultIndex(this);
        }

        // A saved bundle restores the info-dialog fields, status text and menu flags, and notes
        // whether an info lookup or dialog was in progress.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // trackInfoPending is true if the info dialog was showing or a lookup was running. It
            // later chooses a zero max age for the playlist load.
            trackInfoPending = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
                trackInfoPending = true;
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.savedScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored status text is pushed into the title view at once, before the service
            // reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        intent = getIntent();
        if (intent != null)
        {
            // Track to start playing automatically once the service is ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is wanted only on a fresh start that did not come from a notification. A
        // re-created activity or a notification tap never starts playback by itself.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Check to see if we need to load the adapter or if it's already been loaded.
        if (Radio94193_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The playlist manager had already scheduled the playlist to be loaded or expanded, so
            // we don't have to do it again.
            if (savedInstanceState == null)
            {
                // Assume it may be expandable for the refresh icon.
                this.playlistExpandable = this.needRefresh = Playlist.isExpandable(this, R.array.Radio94193_track_types, R.array.Radio94193_track_files);
            }

            // The manager is already expanding, so the refresh progress shows until
            // PLAYLIST_EXPANDED or ERROR arrives.
            if (Radio94193_PlaylistManager.isExpanding(this))
            {
                // Show the refresh progress action and wait for PLAYLIST_EXPANDED from the manager.
                startRefreshAnimation();
            }
        }
        else
        {
            // Check to see if the built-in playlist contains items that require us to expand it.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio94193_track_types, R.array.Radio94193_track_files);

            // An expandable list shows the refresh action and asks the manager for the saved
            // playlist.
            if (this.playlistExpandable)
            {
                // The max age passed with the load is 1000 × 60 × 60 × 24 = 86,400,000 ms, one
                // day. It becomes 0 when the info dialog is showing or a lookup is pending.
                this.needRefresh = true;

                // Tell the playlist manager to start loading the saved playlist. If it doesn't find
                // a saved playlist, it will then tell the activity to start loading the dynamic one.
                schedulePlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? 1000L * 60 * 60 * 24 : 0L);
            }
            else
            {
                // If there are no items in the built-in playlist that need runtime expansion, just load
                // the playlist into the UI.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A plain list is built directly from the four track resource arrays, with the
                // same path, modes and owner that expandPlaylist uses.
                expander.path = "Radio94193/radio_playlist_462573_504518_94193";
                Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Radio94193_track_files, R.array.Radio94193_track_titles, R.array.Radio94193_track_descriptions, R.array.Radio94193_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();

                // Creates or updates the adapter and runs any pending autoplay, if the service is
                // already bound.
                refreshAdapter();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation. A null display leaves rotation at -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            rotation = display.getRotation();

        // -1 asks applyThemeColors to take the text color from the toolbar theme instead of a
        // given value.
        this.applyThemeColors(-1);
    }

    // Bind the AudioService to the activity, and create and register the receivers.
    @Override
    public void onStart()
    {
        // Binds the playback service and registers the receivers. Each step is guarded so a second
        // onStart without onStop does not repeat it.
        super.onStart();

        // Read on every start, so a changed player preference applies the next time the screen
        // becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stays true until onStop, so a bind still in progress is not started
        // again.
        if (!serviceBound && !serviceBinding)
        {
            Intent intent;

            serviceBinding = true;
            // The START action and PLAYER_TYPE 3 ride on the bind intent. BIND_AUTO_CREATE creates
            // the service if it is not running.
            intent = new Intent("com.galravik.californiaradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // onStop sets the receiver fields to null, so each start builds and registers fresh ones.
        if (this.audioReceiver == null)
        {
            IntentFilter intentFilter = null;

            intentFilter = new IntentFilter("com.galravik.californiaradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.californiaradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.californiaradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.californiaradio.broadcast.ERROR");
            // The filter also lists the default category, so broadcasts that carry that category
            // still match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();

            if (this.audioReceiver != null)
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter intentFilter = null;

            intentFilter = new IntentFilter("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.californiaradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
        }

        if (this.playlistReceiver == null)
        {
            IntentFilter intentFilter = null;

            intentFilter = new IntentFilter("com.galravik.californiaradio.Radio94193.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.californiaradio.Radio94193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.californiaradio.Radio94193.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.californiaradio.Radio94193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.californiaradio.Radio94193.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
        }

        // Works only with a service reference left from an earlier connection. On a first start
        // audioService is null and the connection callback syncs the bar instead.
        syncPlaybackUi();
    }

    /**
     * Copies the service's title, position and play state into the bar, and restarts the progress
     * ticker while playing. It does nothing unless the service holds this screen's playlist.
     */
    void syncPlaybackUi()
    {
        int position;

        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                // Update track title and time.
                if (trackTitleView == null)
                {
                    // The title is read again only when trackTitleView is null, which onStop and
                    // playTrack force. Otherwise the broadcast-driven title is kept.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                position = audioService.getPosition();
                // A position of -1 means none is known and shows as 0:00. For example, 75000 is
                // formatted by TimeFormatter.
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // Removing first ensures only one ticker is queued, whatever earlier calls
                        // posted.
                        timeCurrentView.removeCallbacks(progressTicker);
                        timeCurrentView.postDelayed(progressTicker, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            // Update icons.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Unbind the AudioService from the activity, and unregister the receivers.
    @Override
    public void onStop()
    {
        // Undoes onStart: saves the playlist if needed, cancels the cache pass, unbinds,
        // unregisters all three receivers and stops the ticker and refresh progress.
        super.onStop();

        // An expandable playlist is saved here unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Radio94193_PlaylistManager.isSavingOrExpanding(this))
        {
            // Save in case the manager hasn't fully completed.
            savePlaylist();
        }

        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again. audioService keeps its
        // reference.
        if (this.serviceBound)
        {
            unbindService(playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The ticker may be queued on either view, since it re-posts itself on the seek bar when
        // there is one and on the time view otherwise, so both are cleared.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressTicker);
        if (seekBar != null)
            seekBar.removeCallbacks(progressTicker);

        // Cleared so the next start looks the views up again and reads the title from the service.
        trackTitleView = null;
        seekBar = null;
        this.stopRefreshAnimation();
    }

    // Cancel any pending track info request.
    @Override
    public void onDestroy()
    {
        // Cancels any info lookup so its result cannot arrive after destruction, then drops the
        // service reference before super.onDestroy.
        if (this.infoTask != null)
        {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For an expandable playlist, the ad is refreshed and the manager's status decides whether
        // to expand again or reload the saved list.
        if (playlistExpandable)
        {
            AdLoader.refresh();

            PlaylistStatus status = Radio94193_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                // A saved playlist is reloaded with the one-day max age, 86,400,000 ms.
                schedulePlaylistLoad(1000L * 60 * 60 * 24);
            }
        }
    }

    // Capture results from startActivityForResult()
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 comes back from the system write-settings screen opened by
        // requestWriteSettingsPermission.
        switch (requestCode)
        {
            // Write settings permission request.
            case 50 :
            {
                if (canWriteSettings())
                {
                    // With the permission now granted, the ringtone flow resumes with the saved
                    // request code and index. A refusal clears both.
                    if (this.pendingRequestCode != -1 && this.pendingItemId != -1)
                    {
                        requestRingtonePermission(this.pendingRequestCode, this.pendingItemId);
                    }
                }
                else
                {
                    this.pendingRequestCode = -1;
                    this.pendingItemId = -1;
                }
                break;
            }
        }

        // All request codes, 50 included, are also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Chain up to superclass
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share and refresh items are shaped after inflation, and the base class gets the menu
        // last.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is removed when shareMenuVisible is false and otherwise always shown on
        // the toolbar with the share icon.
        if (!this.shareMenuVisible)
            menu.removeItem(R.id.share);
        else
        {
            MenuItem item = menu.findItem(R.id.share);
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
        // Keeps a handle on the refresh item so the progress can show, and starts progress that
        // was requested before the menu existed.
        if (this.needRefresh)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passed to the base class's three-argument overload, which gets the inflater and the
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            // Always shows the no_current_track toast, whatever the player state.
            case R.id.goto_current_track :
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // The list position is saved before the playlist is expanded again, so the scroll
            // point returns once the adapter refreshes.
            case R.id.refresh :
            {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // The three repeat items do nothing, and fall through to super, when there is no
            // playlist.
            case R.id.repeat_mode_all :
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off :
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single :
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            }

            // Builds "listening to" text from the service's track, or from this playlist's current
            // item. For example, with no service track and no current index, msg stays "" and the
            // station name is used.
            case R.id.share :
            {
                String msg = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    // The title counts only if it is non-empty and is not the no_track text. The
                    // item's URI is appended only when it is shareable.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri())
                    {
                        if (msg.length() > 0)
                        {
                            msg = msg + " ";
                        }
                        msg = msg + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    msg = getNowPlayingText(playlist.getCurrentItem());
                }

                String shareText = msg.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, this.brandId))
                        : msg;

                // An ACTION_SEND text intent lets the user choose the app that shares the text.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            // The shuffle items change the mode but leave handled false, so
            // super.onOptionsItemSelected also receives the item.
            case R.id.shuffle_mode_off :
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on :
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            // The stop action is sent to the service as an intent rather than through a direct
            // call.
            case R.id.stop :
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            default :
            {
                handled = false;
                break;
            }
        }

        // The superclass sees only the items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The playlist goes through the manager's static slot before the SAVE intent is sent, so the
     * service finds it when the intent is handled.
     */
    private void savePlaylist()
    {
        final String PLAYLIST_FILENAME = "Radio94193_playlist.json";

        Intent intent = new Intent("com.galravik.californiaradio.Radio94193.PlaylistManager.action.SAVE", null, this, Radio94193_PlaylistManager.class);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio94193_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Remembers the ringtone request, then explains and opens the system write-settings screen.
     * The result returns to onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId)
    {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE :
                            {
                                // Request permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page for this app only.
                                intent.setData(Uri.parse("package:com.galravik.californiaradio"));
                                Radio94193.this.startActivityForResult(intent, 50);
                                break;
                            }

                            // Cancel, and any other button value, ends the flow by clearing the
                            // pending request.
                            case DialogInterface.BUTTON_NEGATIVE :
                            default :
                            {
                                Radio94193.this.pendingRequestCode = -1;
                                Radio94193.this.pendingItemId = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Radio94193.this.pendingRequestCode = -1;
                        Radio94193.this.pendingItemId = -1;
                    }
                }
        );
    }

    @Override
    public void onPause()
    {
        // Saves the list position and the playlist state every time the screen leaves the
        // foreground.
        super.onPause();

        // Save our current state.
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // Saves the info-dialog state, the status text and the menu flags that onCreate restores.
        super.onSaveInstanceState(bundle);

        if (this.pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        bundle.putString("LastBad7Html", this.lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is read only while the info dialog is showing. Otherwise the last
        // savedScrollY is not saved.
        if (this.showingTrackInfo && infoDialogView != null)
        {
            final View scrollView = infoDialogView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                this.savedScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.savedScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that an instance is being retained across a configuration change. onPause clears
        // the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // Dialog 2 shows the track information, dialog 3 is the progress shown while it is fetched.
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 3 :
            {
                // Indeterminate progress shown while track info loads. Cancelling it cancels the
                // lookup and removes the dialog, so the next showDialog(3) builds a new one.
                final ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog1)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }

            case 2 :
            {
                // Inflated without a parent, and kept in infoDialogView so onPrepareDialog can
                // fill it each time the dialog shows.
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).
                        setView(infoDialogView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so a later save does
                                // not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 gets its fields filled. Dialog 3 starts the lookup that will later show dialog
        // 2.
        if (id == 2)
        {
            if (this.showingTrackInfo && infoDialogView != null)
            {
                TextView textView;
                View viewHeading,  viewLine;
                final ScrollView scrollView;

                // An empty or missing title shows the track_has_no_title text.
                textView = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : getString(R.string.track_has_no_title));

                viewHeading = infoDialogView.findViewById(R.id.artist_heading);
                viewLine = infoDialogView.findViewById(R.id.artist_line);
                textView = (TextView)infoDialogView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider line and text only when it is
                // non-empty, and hides all three otherwise. The same pattern repeats for album,
                // year, Shoutcast info and description.
                if (this.trackArtist != null && this.trackArtist.length() > 0)
                {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.VISIBLE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(this.trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.GONE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                viewHeading = infoDialogView.findViewById(R.id.album_heading);
                viewLine = infoDialogView.findViewById(R.id.album_line);
                textView = (TextView)infoDialogView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0)
                {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.VISIBLE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(this.trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.GONE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                viewHeading = infoDialogView.findViewById(R.id.year_heading);
                viewLine = infoDialogView.findViewById(R.id.year_line);
                textView = (TextView)infoDialogView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0)
                {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.VISIBLE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(this.trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.GONE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                viewHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                viewLine = infoDialogView.findViewById(R.id.shoutcast_line);
                textView = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0)
                {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.VISIBLE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(this.trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.GONE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                viewHeading = infoDialogView.findViewById(R.id.description_heading);
                viewLine = infoDialogView.findViewById(R.id.description_line);
                textView = (TextView)infoDialogView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0)
                {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.VISIBLE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(this.trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is restored in a posted Runnable, so it runs after the
                        // dialog's layout gives the ScrollView its height.
                        scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, savedScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.GONE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Copied to a local because the fields may be cleared before the lookup finishes.
            final AudioItem pendingItem = this.pendingItem;

            if (pendingItem != null)
            {
                // Live streams ask the stream for Shoutcast info, unless this URI is the one held
                // in lastBadHtml.
                if (pendingItem.type.isLiveStream())
                {
                    if (hasNewHtml(pendingItem.uri))
                    {
                        this.pendingItem = pendingItem;
                        // Runs in the background and reports to a listener that fills the dialog
                        // fields for this item.
                        StreamInfoTask task = new StreamInfoTask(new Radio94193_ShoutcastInfoListener(this, pendingItem));
                        this.infoTask = task;
                        task.execute(new String[] { pendingItem.uri });
                    }
                    else
                    {
                        // A skipped lookup shows dialog 2 at once with empty Shoutcast info.
                        showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    this.pendingItem = pendingItem;
                    TrackInfoListener listener = new Radio94193_TrackInfoLoadedListener(this, pendingItem);

                    // Bundled assets are read from a file descriptor, and anything else is fetched
                    // with RemoteInfoTask. Both report to the same listener.
                    if (pendingItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.infoTask = task;
                        try
                        {
                            String uri = pendingItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // For example, folder "music" and uri "a.mp3" give "music/a.mp3". A
                            // null or empty folder leaves the uri as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                            // openFd throws IOException if the asset cannot be opened this way,
                            // which leads to the fallback below.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e)
                        {
                            // On failure the dialog opens on the main thread with the item's own
                            // title and description. No task is left running.
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Radio94193_ShowTrackInfoTask(this, pendingItem));
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        this.infoTask = task;
                        task.execute(new String[] { pendingItem.uri });
                    }
                }
            }
            else
            {
                // Dialog 3 shown with no pending item posts the error task instead of starting a
                // lookup.
                if (handler != null)
                {
                    handler.post(new Radio94193_TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Without the item, the
     * request is kept in refreshPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            this.refreshPending = false;
        }
        else
        {
            this.refreshPending = true;
        }
    }

    /**
     * Collapses the progress if the item exists and always drops any pending request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        this.refreshPending = false;
    }

    // Playback
    @Override
    public void onClick(View v)
    {
        // Routes each control-bar button by view id. Play, pause and stop need a service, and prev
        // and next fall back to moving within this screen's playlist.
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play always hands this screen's playlist to the service first, then starts the
                // track at the playlist's current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);

                // Start playing.
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.prev)
        {
            // If the service is playing this playlist, use it to go to the previous track.
            if (isPlayingThisPlaylist())
            {
                // Prev uses the service only when it holds this playlist. Otherwise the activity's
                // own playlist moves back and the list redraws, with nothing played.
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            // If not, go to the previous track using the activity's playlist directly.
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            // If the service is playing this playlist, use it to go to the next track.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            // If not, go to the next track using the activity's playlist directly.
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL becomes
            // SEQUENTIAL.
            Playlist.ShuffleMode mode = getPlaylistMode();
            String toastMessage;

            // Toggle the shuffle mode.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                mode = Playlist.ShuffleMode.SHUFFLE;
                toastMessage = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                toastMessage = getString(R.string.audio_shuffle_is_off);
            }

            setPlaylistMode(mode, toastMessage);
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. With no playlist, the
            // mode starts from OFF, so the first tap picks ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String toastMessage;

            // Toggle the repeat mode.
            switch (mode)
            {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    toastMessage = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    toastMessage = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    toastMessage = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }

            setRepeatMode(mode, toastMessage);
        }
    }

    /**
     * The check used before touching service state. It is true only with a service and a playlist
     * that isSameAs the service's playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return
                audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Looks the time view up on first use. A layout without it makes the call do nothing.
     */
    private void setTimeText(String s)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(s);
        }
    }

    /**
     * statusText is updated even when the view is missing, so it can be saved and shown again
     * later.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * The pause button shows only when the caller says playing and the service holds this
     * playlist. For example, playing another screen's list shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Updates the seek bar and the time once a second while playing.
    private Runnable progressTicker = new Runnable()
    {
        // Copies the service position into the seek bar and time, and posts itself again one
        // second later only while the service is playing.
        @Override
        public void run()
        {
            int position = 0;

            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // The next tick is posted on the same view that exists now, which is why
                    // onStop removes the ticker from both views.
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
                else
                {
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    // Child click list item handlers.
    @Override
    public void onItemClick(int index)
    {
        // Negative indexes, such as RecyclerView's no-position value, are ignored. Any other row
        // starts playing at once.
        if (index < 0)
        {
            return;
        }

        // When an item is clicked, we start playing it.
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist to the index and starts the service on it, but only if the adapter has a
     * track at that index and the service is bound.
     */
    private void playTrack(int index)
    {
        // If there is a current playlist active, then switch to selected track.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // The adapter may or may not exist, but if it does, get the track.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The track is checked through the adapter, so an index the adapter does not have starts
        // nothing, though the playlist index has already moved.
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        // The service gets this playlist with player type 3 and autostart off before the PLAY
        // intent is sent with the index.
        if (track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", index);
            startService(intent);

            // Force the title to be refreshed from the service.
            trackTitleView = null;

            // Bind to the service if it's not already bound.
            if (!serviceBound)
            {
                // The same PLAY intent is used to bind when no connection exists yet, and the
                // connection callback then syncs the bar.
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            // The service is already bound, so just update the UI.
            else
            {
                syncPlaybackUi();
            }
        }
    }

    /**
     * The same listener serves OK and Cancel, and tells them apart by the button value it
     * receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onYes, DialogInterface.OnCancelListener onCancel)
    {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, onYes).
                setNegativeButton(android.R.string.cancel, onYes).
                setOnCancelListener(onCancel).
                create().
                show();
    }

    /**
     * Builds a row's long-press menu. The group id chooses the action, and the item id carries the
     * row index that onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int collectionViewIndex)
    {
        if (this.playlist != null && this.playlist.isValidIndex(collectionViewIndex))
        {
            AudioItem selected = this.playlist.getItem(collectionViewIndex);
            if (selected != null)
            {
                contextMenu.setHeaderTitle(selected.title);
                // Group 6 is the track-info entry, offered only when the row's item exists.
                contextMenu.add(6, collectionViewIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony. Notification, alarm and share depend
            // only on their flags.
            if (ringtoneEnabled && hasTelephony())
            {
                contextMenu.add(Menu.FIRST, collectionViewIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled)
            {
                contextMenu.add(Menu.FIRST + 1, collectionViewIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled)
            {
                contextMenu.add(Menu.FIRST + 2, collectionViewIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled)
            {
                contextMenu.add(Menu.FIRST + 3, collectionViewIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row index. Each group runs its action for that row, and unknown groups go
     * to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem;
        Intent intent;
        Intent loadIntent;
        PendingIntent onDownloadComplete;

        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case Menu.FIRST :
                {
                    // Set as Ringtone
                    if (this.ringtoneEnabled)
                    {
                        // Each sound type goes straight to the storage permission step when
                        // settings can be written, and otherwise asks for write-settings access
                        // first.
                        if (canWriteSettings())
                        {
                            this.requestRingtonePermission(1, index);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }

                case Menu.FIRST + 1 :
                {
                    // Set as Notification Sound
                    if (this.notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            this.requestRingtonePermission(2, index);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }

                case Menu.FIRST + 2 :
                {
                    // Set as Alarm Sound
                    if (this.alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            this.requestRingtonePermission(3, index);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }

                case Menu.FIRST + 3 :
                {
                    // Share Audio
                    if (this.shareEnabled)
                    {
                        AudioItem item1 = null;

                        intent = null;

                        if (this.playlist != null)
                        {
                            if ((item1 = this.playlist.getItem(index)) != null)
                            {
                                // The text uses getNowPlayingText. An empty result falls back to
                                // the station name.
                                String msg1 = getNowPlayingText(item1);

                                if (msg1.length() == 0)
                                {
                                    msg1 = getString(R.string.listening_to,
                                            StationNames.getName(this, this.brandId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg1);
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
                            startActivity(intent);
                    }
                    break;
                }

                case 6 :
                {
                    // Track Information
                    if (this.playlist != null)
                    {
                        audioItem = this.playlist.getItem(index);

                        if (audioItem != null)
                        {
                            this.pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11 :
                {
                    // Download and play track
                    if (this.playlist != null)
                    {
                        audioItem = this.playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Two distinct request codes keep the load and play PendingIntents
                            // from replacing each other.
                            final int requestCode = RequestCodes.next();
                            final Playlist currentPlaylist = this.playlist;
                            final String title = audioItem.title;

                            intent = new Intent("com.galravik.californiaradio.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", index);
                            intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null)
                            {
                                intent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            intent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_MANAGER_PREFIX", Radio94193_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.galravik.californiaradio.extra.TITLE", title);

                            // A PendingIntent for the manager's load action goes with the play
                            // intent, so the service can reload this playlist from its file.
                            loadIntent = Radio94193_PlaylistManager.createLoadIntent(this, "Radio94193_playlist.json");
                            intent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // The play intent is wrapped as the callback fired when the download
                            // completes.
                            onDownloadComplete = PendingIntent.getService(this, requestCode, intent, 0);

                            if (onDownloadComplete != null)
                            {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent starts the service with the same autoplay callback.
                                if (cacheService != null)
                                {
                                    cacheService.downloadItem(audioItem.uri, false, true, onDownloadComplete);
                                }
                                else
                                {
                                    // Add the audio file to the cache.
                                    intent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT", onDownloadComplete);

                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12 :
                {
                    // Download and don't play track
                    if (this.playlist != null)
                    {
                        audioItem = this.playlist.getItem(index);

                        // Add the audio file to the cache.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Download without playback goes through the cache service directly or
                            // through a DOWNLOAD intent with AUTOPLAY false.
                            if (cacheService == null)
                            {
                                intent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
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
                    break;
                }

                case 13 :
                {
                    // Cancel download
                    if (this.playlist != null && cacheService != null)
                    {
                        // Cancelling a download needs a bound cache service. Without one the entry
                        // does nothing.
                        audioItem = this.playlist.getItem(index);

                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Both play groups share the handling of a row click.
                case 14 :
                case 15 :
                {
                    // Play Track
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when the service is on this playlist and the row is its
                // current track.
                case 16 :
                {
                    // Pause
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17 :
                {
                    // Stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // For the current track on this playlist, the service's playback is reset and the
                // cached progress zeroed. For any other row, only the cached progress is zeroed,
                // and only when the cache service is bound.
                case 18 :
                {
                    // Reset bookmark
                    if (audioService != null && playlist != null)
                    {
                        boolean updateUI = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            audioService.resetPlayback();

                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getItemKey(index), 0);

                            updateUI = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getItemKey(index), 0);
                            updateUI = true;
                        }

                        if (updateUI)
                        {
                            // Update UI
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Removes the cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19 :
                {
                    // Remove download
                    if (this.playlist != null)
                    {
                        audioItem = this.playlist.getItem(index);

                        if (audioItem != null)
                        {
                            if (cacheService == null)
                            {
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
                    break;
                }

                // Unknown groups go to the superclass. Every handled group returns true below.
                default :
                {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to load the saved playlist file with the given max age in milliseconds. The
     * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void schedulePlaylistLoad(long waitTimeInMillis)
    {
        final String PLAYLIST_FILENAME = "Radio94193_playlist.json";

        Intent intent = new Intent("com.galravik.californiaradio.Radio94193.PlaylistManager.action.LOAD", null, this, Radio94193_PlaylistManager.class);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", waitTimeInMillis);
        startService(intent);
    }

    /**
     * Starts a fresh expansion of the built-in track list by the manager, which saves afterwards
     * and answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        final String PLAYLIST_FILENAME = "Radio94193_playlist.json";

        Intent intent = new Intent("com.galravik.californiaradio.Radio94193.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94193_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio94193/radio_playlist_462573_504518_94193";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The manager is given a playlist with only path, modes and owner. The track arrays go as
        // resource ids in the intent.
        Radio94193_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94193_track_files);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94193_track_titles);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94193_track_descriptions);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94193_track_types);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The progress shows until a receiver stops it.
        this.startRefreshAnimation();
    }

    // Hands the given playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a new playlist to the service and, where the service holds an equal list, carries
        // over its current track.
        if (audioService != null && newPlaylist != null)
        {
            Playlist other = audioService.getPlaylist();

            if (other != null)
            {
                Playlist.prepare();

                // No index work is done while the service's playlist matches the current one. When
                // it is neither matching nor the same as the new one, the method returns without
                // touching the service.
                if (!other.matches((Object) playlist))
                {
                    if (!other.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int index = other.getCurrentIndex();

                    // The service's own index is kept while its item still equals the current
                    // item. Otherwise the current item is searched in the new playlist, first as
                    // an item and then by URI.
                    if (index == -1 || !AudioItem.areSame(other.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            // Match by item first, then by its URI.
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // A miss leaves index -1, which fails isValidIndex, so the new playlist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Always make sure we have the correct state.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // Reached whenever the service did not hold a list unrelated to both playlists,
            // including when it holds none.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter once, then only swaps its playlist. It restores the scroll point, then
     * runs any pending autoplay if the service is bound.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        PlaylistAdapter adapter;

        if (recyclerView.getAdapter() == null)
        {
            adapter =
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio94193);

            // The activity serves as context and as both the click and context-menu listener.
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the previous first visible item.
        restoreListPosition();

        // When the adapter has been loaded, check to see if we
        // should start playing a track right away.
        if (playlist != null && audioService != null)
        {
            boolean canPlay = false;

            // Specific selection.
            if (autoPlayTrack >= 0)
            {
                // Plays the requested track only if the service is stopped, or paused on another
                // playlist. For example, paused on this playlist, nothing starts and the request
                // is dropped.
                canPlay = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or is paused on a different
                // playlist. A service paused on this playlist, or already playing, is left as it
                // is.
                if (audioService.isStopped() || (audioService.isPaused() && !canPlay))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            // First position.
            else
            {
                // Without a pending request nothing plays, and autoPlayPending is left as it is.
                if (!autoPlayPending)
                {
                    return;
                }

                canPlay = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !canPlay))
                {
                    playTrack(0);
                }
            }
            // Cleared after any check while a service exists, so autoplay happens at most once.
            autoPlayPending = false;
        }
    }

    /**
     * Private preferences file shared by the repeat and shuffle settings.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.galravik.californiaradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the first row saved by saveListPosition, or to 0 when none was saved.
     */
    private void restoreListPosition()
    {
        int index = 0;
        SharedPreferences prefs = null;

        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 stored as 0, plus the playlist's player state
     * and current index. commit writes synchronously.
     */
    private void saveListPosition()
    {
        // Save our current state.
        int index = 0;
        SharedPreferences prefs = null;

        if (layoutManager != null)
        {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE, and
     * shows a toast only when one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Remember the last used mode.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            this.showToast(toastMessage);
        }
    }

    /**
     * Sets shuffle on both playlists, since the service's list may be a separate instance, then
     * stores the name for getPlaylistMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist current = audioService != null ? audioService.getPlaylist() : null;
        if (current != null)
        {
            current.shuffleMode = shuffleMode;
        }

        // Remember the last used mode.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            this.showToast(toastMessage);
        }
    }

    /**
     * True for any non-null URI other than lastBadHtml. For example, a null uri is false and skips
     * the lookup.
     */
    private boolean hasNewHtml(String uri)
    {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Called by the track-info helpers once dialog 3 is gone: the finished lookup is cleared, as
     * showTrackInfo does.
     */
    void clearTrackInfoLookup()
    {
        infoTask = null;
        this.pendingItem = null;
    }

    /**
     * Called by the track-info helpers after they fill the fields: the new info opens at the top.
     */
    void resetTrackInfoScroll()
    {
        savedScrollY = 0;
    }

    /**
     * Clears the lookup, then on the main thread removes dialog 3, fills the info fields and shows
     * dialog 2.
     */
    void showTrackInfo(final AudioItem pendingItem, final ShoutcastInfo info)
    {
        infoTask = null;
        this.pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String shoutcast;
                    String nl = System.getProperty("line.separator");

                    // Compared by reference with the empty instance, so only a real lookup result
                    // adds the listener lines.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        // With a song title, the title reads as the item title, two line breaks,
                        // then the song. For example, "Station\n\nSong".
                        trackTitle = info.getSongTitle().length() > 0 ? pendingItem.title + nl + nl + info.getSongTitle() : pendingItem.title;
                        // A status of 0 shows offline. Any other value shows online.
                        shoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackTitle = pendingItem.title;
                        shoutcast = "";
                    }
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = pendingItem.description;

                    // New info always opens scrolled to the top.
                    savedScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(pendingItem.uri);
                }
            });
        }
    }

    /**
     * Reuses one Toast, so quick repeated messages replace each other instead of queueing.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Builds share text as the title plus an optional "(artist, album, year)" part and the URI
     * when shareable. For example, "Song", "A" and "1999" give "Song (A, 1999)". Without a title
     * the URI is used, and the result is always wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        String trackId;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;

        if (item != null)
        {
            trackId = item.title;

            if (trackId != null && trackId.length() > 0)
            {
                hasArtist = item.artist != null && item.artist.length() > 0;
                hasAlbum = item.album != null && item.album.length() > 0;
                hasYear = item.year != null && item.year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    trackId += " (";
                    if (hasArtist)
                    {
                        trackId += item.artist;
                        if (hasAlbum)
                        {
                            trackId += ", " + item.album;
                        }
                        if (hasYear)
                        {
                            trackId += ", " + item.year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackId += item.album;
                        if (hasYear)
                        {
                            trackId += ", " + item.year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackId += item.year;
                    }
                    trackId += ")";
                }

                if (item.hasShareableUri())
                {
                    nowPlaying = trackId.length() > 0 ? trackId + " " : trackId;
                    nowPlaying += item.uri;
                }
                else
                {
                    nowPlaying = trackId;
                }
            }
            else
            {
                trackId = item.uri;
                if (trackId != null && trackId.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The stored preference wins. Without one, the playlist's mode is used, then the service's,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;

        // The last used mode, as stored by setPlaylistMode.
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (saved != null)
        {
            // valueOf throws if the stored name is not a ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(saved);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Before API 23 (M) there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound.
    private void requestRingtonePermission(final int requestCode, final int index)
    {
        // Records the request so a later permission result knows which sound type and row to set.
        this.pendingRequestCode = requestCode;
        this.pendingItemId = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, a confirm dialog explains first and requests
            // on OK. Otherwise the request goes straight out with the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE :
                                    {
                                        // Request permission
                                        ActivityCompat.requestPermissions(Radio94193.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE :
                                    default :
                                    {
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // With storage permission already granted, the sound is set at once and the pending
            // request is cleared.
            switch (requestCode)
            {
                case 1 :
                {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2 :
                {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3 :
                {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default : break;
            }

            this.pendingRequestCode = -1;
            this.pendingItemId = -1;
        }
    }

    /**
     * Codes 1 to 3 set the matching sound type for pendingItemId once it is granted. The pending
     * pair is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1 :
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2 :
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3 :
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default :
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * Names a sound type for messages. Any value other than the three RingtoneManager types throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String type_name = null;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM :
            {
                type_name = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION :
            {
                type_name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE :
            {
                type_name = getString(R.string.ringtone);
                break;
            }
            default :
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return type_name;
    }

    /**
     * A missing telephony manager counts as telephony. Only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks storage, playlist, index and stream type, then passes the item, folder and type to
     * SetRingtoneService. Each failed check shows a toast instead.
     */
    private void setRingtone(int index, int type)
    {
        if (isExternalStorageMounted())
        {
            if (this.playlist != null)
            {
                AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // A ringtone can only be set on devices with telephony.
                        boolean hasTelephony = hasTelephony();

                        // Devices without telephony may still set notification and alarm sounds,
                        // but not a ringtone.
                        if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.galravik.californiaradio.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Picks the text and accent colors and tints the play, pause and stop icons and the title and
     * time texts. -1 means the color comes from the toolbar theme.
     */
    private void applyThemeColors(int initialColor)
    {
        View view;
        int toolbarTheme;

        if (initialColor == -1)
        {
            // Retrieve the text color from the toolbar theme.
            toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // 0 means the toolbar_theme attribute did not resolve, so the previous text color is
            // kept.
            if (toolbarTheme != 0)
            {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            textColor = initialColor;
        }

        // Default the accent color to the text color.
        accentColor = textColor;

        // Without a toolbar theme, the accent color stays equal to the text color.
        toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        view = findViewById(R.id.play);
        if (view != null)
        {
            ((ImageView)view).setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null)
        {
            ((ImageView)view).setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.track_title);
        if (view != null)
        {
            ((TextView)view).setTextColor(textColor);
        }
        view = findViewById(R.id.time_current);
        if (view != null)
        {
            ((TextView)view).setTextColor(textColor);
        }
        view = findViewById(R.id.stop);
        if (view != null)
        {
            ((ImageView)view).setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * -1 means no toolbar color was found, so the control-bar background is left as it is. The
     * title color is always passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor)
    {
        if (toolbarColor != -1)
        {
            this.themeColor = toolbarColor;

            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null)
            {
                view.setBackgroundColor(themeColor);
            }
        }

        this.applyThemeColors(titleColor);
    }
}
