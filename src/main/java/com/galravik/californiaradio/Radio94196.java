/*
 * Drives a radio playlist screen: a RecyclerView of tracks, play, pause and stop buttons with a
 * time readout, and a long-press menu on each row for track info, sound settings, sharing and
 * cache actions. The playlist is either built at once from resource arrays or loaded and expanded
 * by Radio94196_PlaylistManager. That manager's local broadcasts replace the playlist field and
 * push it to the bound AudioService through syncServicePlaylist. onCreate must set
 * localBroadcaster before onStart binds AudioService and registers the receivers, and onStop
 * unbinds and unregisters them again. Playback state reaches the screen through
 * AudioServiceReceiver broadcasts and a self-rescheduling progress runnable, while the pending
 * request fields carry a sound-setting request across permission prompts and the trackInfo fields
 * carry the info dialog across instance-state restores.
 */
package com.galravik.californiaradio;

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
 * Implements the three listener interfaces so one instance can handle the control buttons and can
 * also be given to PlaylistAdapter, which refreshList builds by passing this instance three times
 * along with the playlist and the row layout.
 */
public class Radio94196 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so every instance of the screen shares one checker; isParentReachable asks it about
     * this activity with the fixed argument "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Playlist
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only in onCreateOptionsMenu and only when needRefreshAction is true; while it is null,
     * showRefreshAction cannot expand it and records progressStartPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when showRefreshAction ran before the menu existed; onCreateOptionsMenu replays it once
     * refreshMenuItem is found, and hideRefreshAction clears it.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it; onCreate sets it
     * when the playlist is expandable and it survives restores through the instance state.
     */
    private boolean needRefreshAction;

    // Audio track info.
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the description scroll view. onSaveInstanceState reads it from the
     * view, and onPrepareDialog posts a scroll back to it so a rotated dialog reopens where it
     * was.
     */
    int trackInfoScrollY;
    /**
     * Title shown in dialog 2; when null or empty the dialog shows the track_has_no_title string
     * instead.
     */
    String trackInfoTitle;
    /**
     * This and the following text fields feed one section of dialog 2 each; a null or empty value
     * hides that section's heading, line and text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. Non-null means a lookup is pending, so it is stored as
     * the "GettingTrackInfo" parcelable and onCreate uses it to treat track info as showing after
     * a restore.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task for dialog 3; cancelling that dialog or destroying the activity cancels
     * it and clears the field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI by hasNewHtml; when they are equal the Shoutcast lookup is
     * skipped and empty info is shown. Being volatile, a read always sees the latest write from
     * any thread.
     */
    volatile String lastBadHtml;

    private View trackInfoView;
    /**
     * The list this screen shows. onServiceConnected may swap in the service's own instance when
     * both describe the same playlist, and the playlist manager broadcasts replace it with the
     * loaded or expanded one.
     */
    private Playlist playlist;

    private boolean playlistExpandable;  // whether or not the playlist has files that need expanding
    private boolean autoPlayPending;     // true if the first track should play once the playlist and service are ready
    private boolean configChanging;      // whether or not the configuration is changing

    // AudioService
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheApi cacheHelper;
    private AudioService audioService;
    /**
     * serviceBound tracks a live connection while serviceBindRequested blocks a second bindService
     * between the request and the callback; onStop resets both after unbinding so the next onStart
     * binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set from the binder in cacheConnection; each cache action below checks it and falls back to
     * starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    // UI
    private SeekBar seekBar;
    /**
     * The view fields below are looked up lazily by findViewById when null; onStop drops
     * trackTitleView and seekBar so the next use finds them again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Toolbar
    int themeColor = -1;
    /**
     * Background colour applied to the music controls by onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * The sound-setting request that is waiting on a permission or the write-settings screen: type
     * 1, 2 or 3 as used by the context menu groups, and the row position. -1 in both means nothing
     * is pending, and every end of the flow resets both.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColor, which onCreate always calls, and by onToolbarSwatchReady.
     */
    private int iconColor = -536870913;
    private int accentColor = -536870913;

    /**
     * These flags decide which context menu entries are added, and onContextItemSelected checks
     * them again before acting; showShareAction decides whether the toolbar keeps its share item.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Toggled on each blink tick so the current time alternates between visible and invisible.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Each receiver is null while unregistered. onStart creates and registers one only when its
     * field is null and onStop unregisters and nulls it, so none is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in onCreate, which must run before onStart uses it to register receivers.
     */
    private LocalBroadcastManager localBroadcaster;
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * posted runnables run on the UI thread where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display as read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
     * onServiceConnected and refreshList first sees both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Callback for the AudioService binding that onStart and playTrack request; on connect it
     * reconciles the activity's playlist with the service's and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The service comes from the binder's serviceRef, which may yield null; every use
            // below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A service already paused on this playlist resumes the blinking time display that
            // marks the paused state.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, simply takes this screen's playlist
                // and is told not to start on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // Make sure the service and activity have the same playlist
                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Play the track requested by the intent, if any
                // Only when the service is stopped, or paused on another playlist, so playback
                // already in progress is not interrupted.
                final boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 2 while the service is stopped, track 2
                // plays; if the service is playing, nothing starts. Either way both auto-play
                // markers are cleared, so refreshList will not try again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * Callback for a binding to AudioCacheService; on connect it points the service at the shared
     * cache file and folds this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The active file is set before the merge so the entries from "Radio94196_cache.dat"
            // are merged into "audio_cache.dat".
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio94196_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Background pass that reconciles the cache service's records for each playlist item with the
     * files on disk and, when AudioService is known, with the state of the current track. It
     * returns true when any record changed, and onPostExecute then redraws the list on the UI
     * thread.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Outer activity whose playlist and services are read; it must be set before execute,
         * since doInBackground dereferences it immediately.
         */
        Radio94196 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean updated = false;

            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    final AudioCacheService cacheService = activity.audioCacheService;
                }
            } else {
                // Both settings are read once per pass: caching enabled decides whether a cached
                // file counts as existing, and auto-download decides whether queued items are
                // started.
                final boolean autoCache = CachePreferences.isCachingEnabled();
                final boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();

                // Without AudioService only the flagged and downloaded records are checked against
                // the disk; the loop stops early when the task is cancelled.
                if (activity.audioService == null) {
                    // If there's no audio service, make sure the automatically downloaded files are flagged
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (activity.audioCacheService.isAvailable(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A flagged record whose file is gone, or any flagged record while
                                // caching is disabled, loses its flag. Example: with caching off,
                                // exists is false for every item, so every flagged record is
                                // unflagged.
                                if (cacheItem.flagged) {
                                    // Make sure flagged items exist
                                    final boolean exists = autoCache && isCachedFile(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Flag auto-download items with state DOWNLOADED
                                    final boolean exists = autoCache && isCachedFile(cacheItem.fileName);
                                    // A DOWNLOADED record becomes flagged when its file exists and
                                    // is reset to NONE when it does not; both count as an update.
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        // If the file doesn't exist, make sure it's not flagged as downloaded
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // If there's an audio service, sync with the state of the current track
                    final boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist the current item is the empty item,
                    // so no row counts as current and any PLAYING or STREAMING record is reset
                    // below.
                    AudioItem currentItem = isSamePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isAvailable(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    // Make sure flagged items exist
                                    final boolean exists = autoCache && isCachedFile(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Flag auto-download items with state DOWNLOADED
                                    final boolean exists = autoCache && isCachedFile(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        // If the file doesn't exist, make sure it's not flagged as downloaded
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only with auto-download on, and
                                // never for live streams or items that are not downloadable.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record left in PLAYING or STREAMING for a track that is
                                    // not the service's current one is set back to STOPPED.
                                    if (!isSamePlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's record is then written from the live player
                            // state, STREAMING or PLAYING while playing and PAUSED while paused; a
                            // stopped player leaves it as it is.
                            if (isSamePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    final CacheItem.CacheState cacheState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(url, cacheState);
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        /**
         * Returns false for a null or empty name or while no cache service is set; otherwise the
         * name is resolved to a path by the cache service and checked with File.exists.
         */
        private boolean isCachedFile(final String filePath) {
            boolean isCachedFile = false;

            if (activity.audioCacheService != null && filePath != null && filePath.length() > 0) {
                final File file = new File(activity.audioCacheService.getFilePath(filePath));
                isCachedFile = file.exists();
            }

            return isCachedFile;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean updated = (Boolean)result ;
            if (!isCancelled()) {
                if (updated && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Listener for AudioService events.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            final String host = "com.galravik.californiaradio";
            if ((host + ".broadcast.STATE_CHANGED").equals(action)) {
                final String stateName = intent.getStringExtra(host + ".extra.STATE");
                intent.getIntExtra(host + ".extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlayerState constant. A null or
                // unknown name throws.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                // Preparing shows the service's now-playing text, switches to the pause button,
                // stops blinking and puts the seek bar and time back to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                // Stopped resets the seek bar, which may have to be looked up again after onStop
                // dropped it, and blanks the title unless it is the no_track text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                }
                // Update the playlist icons
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ((host + ".broadcast.POSITION_CHANGED").equals(action)) {
                // The seek position extra defaults to 0 and is shown both on the seek bar, when
                // present, and as formatted time.
                if (seekBar != null) {
                    final int pos = intent.getIntExtra(host + ".extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    final int pos = intent.getIntExtra(host + ".extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ((host + ".broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String text = intent.getStringExtra(host + ".extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string; a non-empty text that
                // arrives while the player is stopped is blanked unless the title already shows
                // no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ((host + ".broadcast.TRACK_CHANGED").equals(action)) {

            } else if ((host + ".broadcast.ERROR").equals(action)) {
                // An error broadcast without a message leaves the title unchanged.
                final String message = intent.getStringExtra(host + ".extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String host = "com.galravik.californiaradio";
            if ((host + ".SetRingtoneService.RINGTONE_SET").equals(action)) {

            } else if ((host + ".SetRingtoneService.ERROR").equals(action)) {

            }
        }
    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the field
     * and is pushed to the service, a failed load falls back to expanding, and an expanding error
     * stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String host = "com.galravik.californiaradio";
            if ((host + ".Radio94196.PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the previous one; the loaded playlist is handed to the service
                // when that was the same or the service had none.
                final boolean autoplay = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Repeat is always reset to OFF, while shuffle comes from the saved preference
                // through getPlaylistMode.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playbackOrder = getPlaylistMode();
                final Playlist loadedPlaylist = Radio94196_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    // The service is synced before the list is redrawn so the rows show the
                    // service's current index, and the playlist is then saved back through the
                    // manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ((host + ".Radio94196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // A file that could not be loaded is rebuilt from the resource arrays; the manager
                // then answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ((host + ".Radio94196.PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Same steps as a load but without saving here, since the expand request already
                // asks the manager to save after expanding.
                final boolean autoplay = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playbackOrder = getPlaylistMode();
                final Playlist loadedPlaylist = Radio94196_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ((host + ".Radio94196.PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)) {
            } else if ((host + ".Radio94196.PlaylistManager.broadcast.ERROR").equals(action)) {
                final String status = intent.getStringExtra(host + ".PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // on any other name; only ERROR_EXPANDING has an effect.
                    switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    default:
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the AudioService, keeping the service's current track
     * and playback state when it is playing the same playlist.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // When the service holds a playlist that neither matches the activity's field nor is the
        // same as newPlaylist, the method returns early and the service keeps its own playlist.
        // The callers pass the playlist field itself, so both names refer to one object.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service's index 4 no longer points at its current item, so that
                    // item is looked up in the new playlist by identity and then by URI; if found
                    // at 6, the new playlist's index becomes 6, and an index not valid in the new
                    // playlist is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied so the rows show playing or paused
                // correctly.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds the share text for one item. Example: title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)", followed by a space and the URI when the item has a shareable one;
     * an item without a title uses its URI alone. The result is passed through the listening_to
     * format string.
     */
    private String getNowPlayingText(final AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                String mediaUrl = item.uri;
                if (mediaUrl != null && mediaUrl.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    @Override
    public final void onItemClick(final int position) {
        // A negative position is ignored; any other starts that row through playTrack.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Each entry's group id says which action it is and its item id carries the row position,
        // which onContextItemSelected reads back. Example: long-pressing row 5 with ringtones
        // allowed adds an entry with group 1 and id 5.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, checked through hasPhoneService.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the row position stored when the menu was built; an id of -1 is left to
        // the superclass.
        final int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId) {
        // Stores the item and shows progress dialog 3; onPrepareDialog for that dialog starts the
        // lookup for trackInfoItem.
        case 6:
            // Track info
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        // For the three sound settings the write-settings permission is obtained first; once it is
        // granted the storage permission flow runs and then the sound is set.
        case 1:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(1, itemIndex);
                } else {
                    requestWriteSettingsPermission(1, itemIndex);
                }
            }
            break;
        case 2:
            if (notificationSoundAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(2, itemIndex);
                } else {
                    requestWriteSettingsPermission(2, itemIndex);
                }
            }
            break;
        case 3:
            if (alarmSoundAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(3, itemIndex);
                } else {
                    requestWriteSettingsPermission(3, itemIndex);
                }
            }
            break;
        // Shares the row's now-playing text, falling back to the station name when that text is
        // empty; a missing item or playlist shows a toast and nothing is sent.
        case 4:
            if (shareAllowed) {
                Intent intent = null;
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        final String nowPlaying = getNowPlayingText(audioItem);
                        final String text = nowPlaying.length() == 0 ?
                                getString(R.string.listening_to, StationNames.getName(this, themeColor)) :
                                nowPlaying;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        // Builds a PendingIntent that plays this row in AudioService once the download finishes,
        // carrying the track index, playlist id and manager prefix, plus a second PendingIntent
        // that reloads the playlist file. The cache service receives it directly when bound,
        // otherwise through a DOWNLOAD intent with AUTOPLAY set.
        case 11: {
            // Download the track and play it once it is cached
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // A fresh request code per call keeps this PendingIntent from matching an
                    // earlier one; extras do not count when the system matches PendingIntents, and
                    // with flags 0 a match would keep the old extras.
                    final int requestCode = RequestCodes.next();
                    final Playlist currentPlaylist = playlist;
                    final String title = audioItem.title;
                    final String host = "com.galravik.californiaradio";
                    final Intent playIntent = new Intent(host + ".audio.action.PLAY", null, this,
                            AudioService.class);
                    playIntent.putExtra(host + ".extra.TRACK_INDEX", itemIndex);
                    playIntent.putExtra(host + ".extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra(host + ".extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra(host + ".extra.PLAYLIST_MANAGER_PREFIX",
                            Radio94196_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra(host + ".extra.TITLE", title);
                    }
                    final Intent loadIntent = Radio94196_PlaylistManager.createLoadIntent(this,
                            "Radio94196_playlist.json");
                    playIntent.putExtra(host + ".extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                            playIntent, 0);
                    if (playPendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            final Intent downloadIntent = new Intent(host + ".AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(host + ".extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra(host + ".extra.AUTOPLAY", true);
                            downloadIntent.putExtra(host + ".extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
        // Download without playing: only for downloadable items that are not live streams,
        // directly through the bound cache service or through a DOWNLOAD intent with AUTOPLAY
        // false.
        case 12:
            // Download the track without playing it
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        final String host = "com.galravik.californiaradio";
                        final Intent downloadIntent = new Intent(host + ".AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra(host + ".extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra(host + ".extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else {
                        audioCacheService.startDownload(audioItem.uri);
                    }
                }
            }
            break;
        // Cancelling needs the bound cache service; without it nothing happens.
        case 13:
            if (playlist != null && audioCacheService != null) {
                final AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 14:
        case 15:
            playTrack(itemIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause and the stop below act only when the service plays this playlist and the row is
        // its current track; for any other row they do nothing.
        case 16:
            if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case 17:
            if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        // For the current track, playback is reset and its saved progress set to 0; for other rows
        // only the saved progress is cleared, which needs the cache service. The list is redrawn
        // only when something was cleared.
        case 18:
            if (audioService != null && playlist != null) {
                boolean removed = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.resetPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(itemIndex), 0);
                    }
                    removed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getItemKey(itemIndex), 0);
                    removed = true;
                }
                if (removed) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the cached copy of the row's item, through the bound cache service or through a
        // DELETE intent to AudioCacheService.
        case 19:
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    if (audioCacheService == null) {
                        final String host = "com.galravik.californiaradio";
                        final Intent deleteIntent = new Intent(host + ".AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra(host + ".extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    } else {
                        audioCacheService.deleteItem(audioItem.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Every group handled here reports the selection as consumed, even when its checks stopped
        // it from acting.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio94196_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the fixed "material"
        // argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Shared preferences file holding the saved shuffle and repeat modes; list position and player
     * state live in the activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.galravik.californiaradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the "listIndex" row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        final android.content.SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            final int listPos = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPos);
            }
        }
    }

    /**
     * Saves the first fully visible row, the playlist's player state and current track. Example:
     * when no row is fully visible the position is NO_POSITION and 0 is stored instead; commit
     * writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            listPos = listPos == RecyclerView.NO_POSITION ? 0 : listPos;
            final String listIndex = "listIndex";
            int playIndex = -1;

            final android.content.SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final android.content.SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(listIndex, listPos);
                    if (playlist != null) {
                        String playerState = playlist.playerState.name();
                        playIndex = playlist.getCurrentIndex();
                        editor.putString("playerState", playerState);
                        editor.putInt("currentTrack", playIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Clearing configChanging here undoes the flag set by onRetainCustomNonConfigurationInstance
     * for the next pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * Asks the playlist manager to load the saved playlist file no older than maxAge milliseconds;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(final long maxAge) {
        // Start the intent service to load the file
        final String host = "com.galravik.californiaradio";
        final Intent intent = new Intent(host + ".Radio94196.PlaylistManager.action.LOAD",
            null, this, Radio94196_PlaylistManager.class);
        intent.putExtra(host + ".PlaylistManager.extra.FILENAME", "Radio94196_playlist.json");
        intent.putExtra(host + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        // Start the intent service to process the raw audio files
        final String action = "com.galravik.californiaradio.Radio94196.PlaylistManager.action.EXPAND";
        final Intent intent = new Intent(action, null, getApplicationContext(), Radio94196_PlaylistManager.class);

        // An empty playlist with the current shuffle mode and repeat OFF is registered with the
        // manager before the service starts, so the manager expands into that object using the
        // resource array ids below.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio94196/radio_playlist_462573_504518_94196";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio94196_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        final String host = "com.galravik.californiaradio.PlaylistManager.extra";
        intent.putExtra(host + ".FILES_RES_ID", R.array.Radio94196_track_files);
        intent.putExtra(host + ".TITLES_RES_ID", R.array.Radio94196_track_titles);
        intent.putExtra(host + ".DESCRIPTIONS_RES_ID", R.array.Radio94196_track_descriptions);
        intent.putExtra(host + ".TRACK_TYPES_RES_ID", R.array.Radio94196_track_types);
        intent.putExtra(host + ".FILENAME", "Radio94196_playlist.json");
        intent.putExtra(host + ".SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh progress until PLAYLIST_EXPANDED or an expanding error hides it.
        showRefreshAction();
    }

    private void savePlaylist() {
        // Start the intent service to save the file
        final String host = "com.galravik.californiaradio";
        final Intent intent = new Intent(host + ".Radio94196.PlaylistManager.action.SAVE",
            null, this, Radio94196_PlaylistManager.class);
        intent.putExtra(host + ".PlaylistManager.extra.FILENAME", "Radio94196_playlist.json");
        // The manager saves whatever playlist is registered with it, so the current one is
        // registered before the SAVE request starts.
        Radio94196_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are reloaded: an EXPANDED status expands again, a SAVED status
        // reloads the file with a 24-hour maximum age, and any other status does nothing.
        super.onRestart();

        // Re-load and re-expand the playlist file, if necessary
        if (playlistExpandable) {
            AdLoader.refresh();
            final PlaylistStatus status = Radio94196_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * Maps the RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        final int resId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and a phone radio for ringtones; each failure shows its own toast, and success hands the
     * item, folder and type to SetRingtoneService.
     */
    private void setRingtoneFromItem(final int itemIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(itemIndex) ?
                        playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            final String host = "com.galravik.californiaradio.SetRingtoneService.";
                            intent.putExtra(host + "AUDIO_ITEM", item);
                            intent.putExtra(host + "AUDIO_FOLDER", playlist.folder);
                            intent.putExtra(host + "RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            final String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    private void requestStoragePermissionAndSet(final int requestType, final int itemIndex) {
        // The pending fields are set first because the permission answer arrives later in a
        // callback that only has the request code.
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this,
                permission) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown the request waits for the user's OK in a dialog,
            // whose listener reads pendingRequestType; declining or cancelling clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio94196.this,
                                new String[] { permission }, pendingRequestType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // The request type doubles as the permission request code, so 1, 2 and 3 come back
                // to onRequestPermissionsResult and pick the sound type there.
                ActivityCompat.requestPermissions(this, new String[] { permission }, requestType);
            }
        } else {
            // Already granted: the type is mapped to its RingtoneManager constant, the sound is
            // set at once and the pending request is cleared.
            final int ringtoneType;
            switch (requestType) {
            case 1:
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                setRingtoneFromItem(itemIndex, ringtoneType);
                break;
            case 2:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                setRingtoneFromItem(itemIndex, ringtoneType);
                break;
            case 3:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                setRingtoneFromItem(itemIndex, ringtoneType);
                break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= 23) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * Asks for the write-settings permission through a confirm dialog; OK opens the system
     * settings page for this package with request code 50, and onActivityResult picks up the
     * pending request from there.
     */
    private void requestWriteSettingsPermission(final int requestType, final int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                        final String host = "com.galravik.californiaradio";
                        final String uri = "package:" + host;
                        final Intent intent = new Intent(action);
                        intent.setData(Uri.parse(uri));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Example: back from the settings page with writing allowed and a pending type 2 for row
        // 7, the storage flow runs for a notification sound on row 7; when writing is still denied
        // the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] results) {
        // An empty results array, as when the request is interrupted, counts as not granted; the
        // pending fields are cleared whatever the code.
        switch (requestCode) {
        case 1:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, results);
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * When no TelephonyManager is available the device is treated as having a phone radio.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        final TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhoneService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneService;
    }

    private void showConfirmDialog(final String message,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(final String format) {
        // Null or empty text shows nothing; otherwise the single reused toast gets the new text.
        if (format != null && format.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(format);
                toast.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show the share option?
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show the refresh option?
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Shuffle items and unhandled ids set result to false so the superclass also sees them;
        // repeat items do so only when there is no playlist.
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
            } else {
                result = false;
            }
            break;
        case R.id.share: {
            // The text comes from the service's track when it has one, else from the playlist's
            // current item, else the listening_to format with the station name.
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                final String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                final AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item2.uri;
                }
            } else {
                if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    final AudioItem item2 =
                        playlist.getCurrentItem();
                    text = getNowPlayingText(item2);
                }
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                    StationNames.getName(this, themeColor));
            }
            final Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            startActivity(intent);
            break;
        }
        case R.id.stop:
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            break;
        default:
            result = false;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;

        // Managed dialogs: the activity creates each id once until removeDialog, and calls
        // onPrepareDialog before every show. Id 2 is the info display and id 3 the progress shown
        // while the lookup runs.
        switch (id) {
        case 2:
            // Track info
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case 3:
            // Getting track info
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels a running lookup and removes the dialog so
            // the next showDialog(3) builds a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2: {
            // Fills each section only while track info is meant to show; every section is hidden
            // when its field is null or empty and shown otherwise.
            if (showingTrackInfo &&  trackInfoView != null) {
                final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier would be cut short by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }

        case 3: {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // For a live stream whose URI differs from lastBadHtml a Shoutcast lookup starts;
                // a URI equal to it, or a null URI, shows the title with empty stream info at
                // once.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        final StreamInfoTask task = new StreamInfoTask(new Radio94196_ShoutcastInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    final TrackInfoListener trackInfoListener = new Radio94196_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            // Assets live under the playlist's folder when it has one. Example:
                            // folder "music" and URI "a.mp3" open "music/a.mp3"; a failure to open
                            // clears the lookup and posts a task that shows the item without the
                            // asset info.
                            final String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + '/' + path;
                            }
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio94196_ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        // Items that are not assets have their info read from the URI by a remote
                        // task.
                        final RemoteInfoTask task = new RemoteInfoTask(trackInfoListener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item there is nothing to fetch: once showing has finished, the progress
                // dialog is removed and a toast says no track info came.
                if (handler != null) {
                    handler.post(new Radio94196_TrackInfoErrorTask(this));
                }
            }
            break;
        }

        default:
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml; true otherwise.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, then saves it as
     * PLAYLIST_MODE so getPlaylistMode returns it later; a non-empty message is toasted.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        final SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode through the service and to the activity's playlist, saves it as REPEAT_MODE
     * and toasts a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Called by the track-info helpers right after dialog 3 is removed: the lookup is over, so
     * nothing is left pending and save and cancel no longer see it.
     */
    void clearTrackInfoLookup() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Called by the track-info helpers after they set the fields: the new info starts at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        // The lookup fields are cleared at once, while the dialog work is posted so it runs on the
        // UI thread after the current call returns.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The check uses ==, so only the very object empty() returns counts as empty
                    // info; then only the item title is shown and the stream section is hidden.
                    if (result == null || result == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String newLine = System.getProperty("line.separator");
                        // Example: item "Station" with song "Tune" shows "Station", two line
                        // separators, then "Tune"; an empty song title leaves just the item title.
                        // The stream section lists online or offline status, listeners, peak,
                        // maximum and bitrate.
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                item.title + newLine + newLine + result.getSongTitle() : item.title;
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are cleared so earlier values do not show, and the
                    // scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the pending configuration change; onPause clears it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read at every start so a changed player type preference takes effect.
        streamType = PodcastPreferences.getPlayerType(this);

        // The START action with PLAYER_TYPE 3 is bound with BIND_AUTO_CREATE, which creates the
        // service if it is not running; the request flag stops a second bind before
        // onServiceConnected runs.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // Start and bind to the audio player service
            final String host = "com.galravik.californiaradio";
            final Intent intent = new Intent(host + ".audio.action.START",
                null, this, AudioService.class);
            intent.putExtra(host + ".extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Registration uses the LocalBroadcastManager set in onCreate, and only when the field is
        // null.
        if (audioServiceReceiver == null) {
            final String host = "com.galravik.californiaradio";
            IntentFilter intentFilter = new IntentFilter(host + ".broadcast.STATE_CHANGED");
            intentFilter.addAction(host + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(host + ".broadcast.POSITION_CHANGED");
            intentFilter.addAction(host + ".broadcast.TRACK_CHANGED");
            intentFilter.addAction(host + ".broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcaster.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final String host = "com.galravik.californiaradio";
            IntentFilter intentFilter = new IntentFilter(host + ".SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(host + ".SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcaster.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final String host = "com.galravik.californiaradio.Radio94196.PlaylistManager";
            IntentFilter intentFilter = new IntentFilter(host + ".broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(host + ".broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(host + ".broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(host + ".broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(host + ".broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcaster.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls from an already connected service; a first connection refreshes
        // them again in onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // trackInfoItem is saved only while a lookup is pending, so onCreate can tell a lookup in
        // progress from a finished one.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog shows, since
        // otherwise it is not meaningful.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is still saving or expanding
        // it.
        if (playlistExpandable) {
            if (!Radio94196_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding and clearing both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // progressUpdater may be posted on either the time view or the seek bar, so it is removed
        // from both.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Dropped views are looked up again on next use; because updatePlaybackUi only sets the
        // title when trackTitleView is null, the next start shows the service's text.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(final int simpleSwatch, final int complexSwatch) {
        // A simple swatch of -1 leaves the controls' background unchanged; the complex swatch
        // always goes to applyThemeColor.
        if (simpleSwatch != -1) {
            toolbarColor = simpleSwatch;
            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(complexSwatch);
    }

    private void applyThemeColor(int color) {
        // -1 asks for the toolbar theme's primary colour; if the theme attribute does not resolve,
        // iconColor keeps its previous value. The accent colour starts as the icon colour and is
        // refined from the theme when it resolves.
        if (color == -1) {
            final int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                final Context themeStyle = ThemeUtils.getThemedContext(this, themeAttr);
                color = ThemeUtils.getPrimaryColor(themeStyle);
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        accentColor = iconColor;

        final int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            final Context themeStyle = ThemeUtils.getThemedContext(this, themeAttr);
            accentColor = ThemeUtils.getAccentColor(themeStyle, iconColor);
        }
        // Tints the play, pause and stop icons and colours the title and time text with iconColor.
        final ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }

        final TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }

        final ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else so onStart, which always follows onCreate, can register the
        // receivers.
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio94196_activity_title);

        // Initialize the music player UI
        final ViewStub musicBarView = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the radio controls layout; an inflated id of -1 leaves the
        // inflated view's own ids unchanged so the buttons below can be found.
        if (musicBarView != null) {
            musicBarView.setLayoutResource(R.layout.radio_controls);
            musicBarView.setInflatedId(-1);
            if (musicBarView.inflate() == null) {
                musicBarView.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Initialize the data and controls
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Must succeed before refreshList, playTrack and the receivers, which use recyclerView
        // without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }

        boolean showTrackInfo = false;
        // Restores the track info state; a pending lookup item also counts as track info showing,
        // which changes the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read the track to play automatically and whether we came from a notification
        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            // Auto-play happens only on a fresh start that did not come from a notification.
            // Example: a restore or a notification tap leaves autoPlayPending false, so the first
            // track is not started, though an AutoPlayTrack extra still is.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Load audio track data, expanding it if necessary
        final boolean isLoadingOrExpanding = Radio94196_PlaylistManager
            .isLoadingOrExpanding(this);
        // While the manager is idle an expandable playlist is loaded from its saved file, using a
        // maximum age of 0 instead of 24 hours when track info was showing; otherwise the playlist
        // is built right away from the resource arrays.
        if (!isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio94196_track_types, R.array.Radio94196_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                final long maxAge = showingTrackInfo || showTrackInfo ? 0L : 86400000L;
                loadPlaylistFile(maxAge);
            } else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio94196/radio_playlist_462573_504518_94196";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                    R.array.Radio94196_track_files, R.array.Radio94196_track_titles,
                    R.array.Radio94196_track_descriptions, R.array.Radio94196_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // While the manager is still busy its broadcast will deliver the playlist; the
            // expandable flag is recomputed only on a fresh start, since a restore already brought
            // it back.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio94196_track_types, R.array.Radio94196_track_files);
            }
            if (Radio94196_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set the volume controls to control the music stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        final LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adView);

        // Remember the display rotation
        final Display display = ((WindowManager) getSystemService(
                WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Starts with the theme's primary colour until a toolbar swatch arrives.
        applyThemeColor(-1);
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands this playlist to the service and starts its current index, or 0
                    // when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        final Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                        final int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        final String prefix = "com.galravik.californiaradio.extra";
                        intent.putExtra(prefix + ".TRACK_INDEX", index);
                        intent.putExtra(prefix + ".PLAYER_TYPE", 3);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        final Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // With the service on this playlist the service moves to the previous track;
                    // otherwise only the playlist's own index moves and the rows are redrawn.
                    if (isPlayingThisPlaylist()) {
                        final Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        final Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle: {
                    // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode and toasts
                    // the new state.
                    final Playlist.ShuffleMode mode = getPlaylistMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        final String message = getString(R.string.audio_shuffle_is_on);
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
                    } else {
                        final String message = getString(R.string.audio_shuffle_is_off);
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
                    // playlist or mode as OFF.
                    final Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                    case OFF:
                        final String message1 = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message1);
                        break;
                    case ONE_TRACK:
                        final String message2 = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message2);
                        break;
                    case ALL_TRACKS:
                        final String message3 = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message3);
                        break;
                    }
                    break;
                }
            }
        }
    }

    private void setTrackTitle(final String text) {
        // The text is kept in statusText even when the view cannot be found, so it survives into
        // the saved state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void refreshList() {
        // The adapter is created once and afterwards only given the new playlist; the saved scroll
        // position is then restored.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio94196));
            } else {
                final PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();

            // Auto-play runs here only when the service is already connected; otherwise
            // onServiceConnected does it. With no track requested and auto-play not pending, the
            // method returns without touching the flags.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    if (!autoPlayPending) {
                        return;
                    }
                    final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    private void playTrack(final int index) {
        if (playlist != null) {
            // The index is set on the playlist before the service gets it, so the service starts
            // from the chosen row.
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = playlistAdapter != null ?
            (AudioItem) playlistAdapter.getItem(index) : null;
        // Nothing is sent when the adapter has no item at that index or the service is not
        // connected.
        if (item != null && audioService != null) {
            // Issue an intent to play the selected track
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", index);
            startService(intent);

            // Clear the cached title view
            trackTitleView = null;

            // If the binding was lost the play intent is also used to bind again, and the controls
            // are refreshed when the connection arrives.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void showRefreshAction() {
        // Without a menu item yet, the request is recorded so onCreateOptionsMenu can replay it.
        progressStartPending = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            progressStartPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Update the UI after the AudioService connection is made or the activity starts.
     */
    void updatePlaybackUi() {

        if (audioService != null && isPlayingThisPlaylist()) {
            // The title is set from the service only when trackTitleView is null, and the progress
            // updater is restarted one second later while playing, after removing any earlier
            // posting.
            final boolean isActive = audioService.hasTrack();
            if (isActive) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int pos = audioService.getPosition();
                setCurrentTime(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }

            // Update the UI with the player state
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Updates the playback position every second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private void stopBlinking() {
        // Stopping also forces the time visible so a pause never leaves it hidden.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service is connected, a playlist exists and the service holds the same
        // playlist.
        return audioService != null && playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // The pause button replaces the play button only while the service plays this playlist.
        final boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        final SharedPreferences preferences = getAppPreferences();
        // Uses the saved PLAYLIST_MODE, then the playlist's mode, then the service's, then
        // SEQUENTIAL; a saved name that is not a ShuffleMode constant makes valueOf throw.
        final String saved = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

}
