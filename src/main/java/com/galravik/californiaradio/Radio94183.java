/*
 * Shows one station's playlist in a RecyclerView and drives a bound AudioService that plays it,
 * keeping the rows, title, time text and play/pause buttons in step with the service. The playlist
 * is either built on the spot from array resources or, when expandable, loaded or expanded by the
 * Radio94183_PlaylistManager service, whose local broadcasts reach PlaylistManagerReceiver and
 * replace the playlist field. onStart binds the player and registers three local receivers, and
 * onStop saves, unbinds and unregisters them. Row context-menu entries lead to track info dialogs,
 * a permission chain for setting sounds, sharing and cache actions.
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
 * Acts as the click listener for the control buttons wired in onCreate and as both listeners
 * handed to the PlaylistAdapter in refreshPlaylistAdapter, so row taps and row context menus
 * arrive at onItemClick and onCreateItemContextMenu.
 */
public class Radio94183 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Station name index used by both share paths as fallback text; -1 until onCreate fills it
     * from StationNames.getDefaultIndex, and the check there keeps a value that is already set.
     */
    int appNameIndex = -1;

    // buffered track title, shown once the view is available
    private String statusText;

    /**
     * Sound request type and track index carried across the confirm dialog, the system
     * write-settings screen and the runtime permission prompt; -1 means nothing is pending, and
     * each cancel, refusal or finished request puts both back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Last swatch other than -1 from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * Set at the start of onCreate; onStart and onStop use it to register and unregister the three
     * receivers, so it must exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;

    // list state restoration
    protected RecyclerView recyclerView;
    /**
     * Lets saveListState read the first fully visible row and restoreListIndex scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    // background service to play audio
    private AudioService audioService;
    /**
     * Non-null only while registered; onStart checks it so a second onStart does not register a
     * duplicate receiver, and onStop nulls it after unregistering.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // audio cache service
    private AudioCacheService cacheService;
    /**
     * Mirrors the connect and disconnect callbacks of cacheConnection.
     */
    private boolean cacheServiceBound;

    /**
     * Created and registered in onStart and unregistered and nulled in onStop, following the same
     * null-check pattern as audioServiceReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // track info dialog
    private View trackInfoView;
    int trackInfoScrollY;       // store scroll position so we can restore after orientation changes
    /**
     * Text for the sections of track info dialog 2; onPrepareDialog hides a section whose string
     * is null or empty, and onSaveInstanceState stores each one so the dialog can be refilled
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress; non-null means a lookup is pending. It is saved under
     * "GettingTrackInfo" only when non-null, and its presence on restore makes onCreate ask for
     * the saved playlist with a maximum age of 0 instead of 24 hours.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared once results are shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by differsFromLastFailed: a live stream whose URL equals it skips the network
     * lookup and gets an info dialog with empty statistics. Declared volatile so a write from
     * another thread is seen by the UI thread; in this class it is set only from the saved bundle.
     */
    volatile String lastFailedUrl;
    /**
     * True while dialog 2 is open; set before showDialog(2) and cleared by its OK button or by
     * cancelling. onPrepareDialog fills the dialog only when it is set, and onCreate passes a
     * maximum age of 0 when it was saved as true.
     */
    boolean showingTrackInfo;

    // custom playlist info
    private Playlist playlist;
    /**
     * True when the track resources must be expanded by the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it, and it is kept in
     * the saved bundle.
     */
    private boolean playlistExpandable;

    // auto-play settings
    private boolean autoPlayOnStart;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheApi cacheLoadTask;

    // views showing playing status and controls
    private ImageButton playButton;
    /**
     * Control views are looked up lazily and looked up again when null; onStop nulls
     * trackTitleView and seekBar so the next lookup uses the current layout. seekBar is looked up
     * only when a Stopped broadcast arrives, so progress code has to cope with it being null.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    // the requested player mode from shared preferences
    private PlayerType playerMode = PlayerType.STREAM;

    // toast for short-lived messages
    private Toast toast = null;

    // permission request codes
    private static final int READ_WRITE_SETTINGS_PERMISSIONS_REQUEST = 50;
    /**
     * Each code serves twice: as the runtime permission request code and as pendingRequestType.
     * FILE_SAVE maps to a ringtone, NOTIFICATION_SOUND to a notification sound and ALARM_SOUND to
     * an alarm sound, while the write-settings code of 50 stays apart so onActivityResult can tell
     * the settings screen's return from these.
     */
    private static final int FILE_SAVE_PERMISSIONS_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_PERMISSIONS_REQUEST = 2;
    private static final int ALARM_SOUND_PERMISSIONS_REQUEST = 3;

    // Current accent color and accent-adjusted version for larger content
    private int themeColor = -536870913;
    /**
     * Both start at the same fixed value and are replaced by applyThemeColors; themeAccentColor is
     * derived from themeColor through the toolbar theme.
     */
    private int themeAccentColor = -536870913;

    // player binding
    private boolean playerBound = false;
    /**
     * Set as soon as bindService is called so a second onStart does not bind again while the
     * connection is pending; onStop resets it together with playerBound, but only once the player
     * was bound.
     */
    private boolean playerBindRequested = false;

    /**
     * These flags gate both the context-menu entries and their handlers in onContextItemSelected;
     * as initialised, only the share entry is offered.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * Set by onCreateOptionsMenu when the refresh action is kept and null otherwise, in which case
     * animation requests only update startProgressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
     * it once the item is found. It is kept in the saved bundle so an expansion still running
     * across a rotation keeps its indicator.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and kept in
     * the saved bundle.
     */
    private boolean needRefreshAction;

    /**
     * When true the share item is pinned to the toolbar with an icon; when false it is removed
     * from the menu.
     */
    private boolean shareActionEnabled = true;

    // timer blinking
    private boolean timeBlinkOn = false;
    /**
     * Each tick flips the time view between visible and invisible. Paused starts it, and Preparing,
     * Playing and Stopped broadcasts stop it.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Skips the tick until the time view has been found; each tick applies the current
            // flag and then flips it, so the text alternates between shown and hidden once per
            // tick.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Reschedules itself each second only while the service reports playing, so the chain ends by
     * itself after a pause or stop. It posts on the seek bar when one exists, otherwise on the
     * time view; stopProgressUpdates and onStop remove it from both views so two chains do not
     * tick at once.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // read millisecond position from the service and pass it to the seek bar:
                    int currentPositionMillisecs = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is still handed -1
                    // while the text falls back to "0:00".
                    if (currentPositionMillisecs != -1) {
                        seekBar.setProgress(currentPositionMillisecs);
                        String timeText = TimeFormatter.format(currentPositionMillisecs);
                        setTimeText(timeText);
                    }
                    else {
                        seekBar.setProgress(currentPositionMillisecs);
                        setTimeText("0:00");
                    }

                    // repeat every second if playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int currentPositionMillisecs = audioService.getPosition();
                    if (currentPositionMillisecs != -1) {
                        String timeText = TimeFormatter.format(currentPositionMillisecs);
                        setTimeText(timeText);
                    }
                    else {
                        setTimeText("0:00");
                    }

                    // repeat every second if playing
                    if (audioService.isPlaying()) {
                        // Reached only when seekBar is null; setTimeText has just looked up
                        // timeCurrentView, so the next tick is posted on the time view.
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created during construction on the main thread, so runnables posted to it by
     * showTrackInfoDialog and the track info reset and toast helpers run on the UI thread where
     * dialogs may be shown.
     */
    final private Handler handler = new Handler();

    /**
     * Track index from the "AutoPlayTrack" extra, or -1; consumed once by refreshPlaylistAdapter
     * or onServiceConnected, whichever first finds both a playlist and a service, and reset to -1
     * there.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Display rotation captured in onCreate; stays -1 when no display was returned.
     */
    private int displayRotation = -1;

    @Override
    protected void setContentView() {
        // Layout hook for the base activity; the controls stub and the recycler looked up in
        // onCreate come from this layout.
        setContentView(R.layout.audio_main);
    }

    // initialize our control buttons
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // receive broadcasts from the background audio service:
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio94183_activity_title);

        // inflate the radio controls in place of the controls stub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the radio controls layout; with an inflated id of NO_ID the
        // inflated root keeps the id from its own layout. If inflation yields nothing the stub is
        // hidden.
        if (stub != null) {

            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already set and wired only if found, so a layout
        // lacking one of them still works.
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

        // recyclerView is used here and in playTrack without a null check, so the layout must
        // provide R.id.recycler. A fixed size lets the list skip re-measuring itself when its rows
        // change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameIndex == -1) {
            appNameIndex = StationNames.getDefaultIndex(this);
        }

        // Set when a track info lookup was pending at save time; together with showingTrackInfo it
        // picks the maximum age asked of the playlist manager below.
        boolean restoreRequired = false;
        if (savedInstanceState != null) {
            // The keys read here are exactly those written by onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoreRequired = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // The default of 0 covers a save made while the dialog was closed, when no scroll
            // position is written.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // buffer the track title if the view is null
            statusText = savedInstanceState.getString("StatusText");
            // Stores and shows the title at once; if the title view isn't in the layout yet, the
            // text is still kept in statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the extra is absent.
            autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh launch that did not come from the notification may start playback by
        // itself; a rotation brings a bundle and turns this off, as does tapping the notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is not already working on this playlist, the activity decides how to
        // obtain it; otherwise it only re-derives the flags and, if an expansion is running, shows
        // the refresh animation.
        if (!Radio94183_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio94183_track_types, R.array.Radio94183_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;

                // 24 * 3600 * 1000 is 86,400,000 ms, one day. The one-day limit is used only on a
                // plain start; with a dialog open or a lookup pending, 0 is sent instead.
                long maxSavedMillisecs = 0;
                if (!showingTrackInfo && !restoreRequired) {
                    maxSavedMillisecs = 24 * 3600 * 1000;
                }

                loadPlaylistIfStale(maxSavedMillisecs);
            }
            else {

                // for non-expandable playlists, build the playlist directly:
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Builds the playlist synchronously from the four resource arrays under this path,
                // with shuffle from getPlaylistMode and repeat off, so no manager broadcast is
                // needed before the list appears.
                expander.path = "Radio94183/radio_playlist_462573_504518_94183";
                expander = expander.withResources(
                        this,
                        R.array.Radio94183_track_files,
                        R.array.Radio94183_track_titles,
                        R.array.Radio94183_track_descriptions,
                        R.array.Radio94183_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        }
        else {

            // Only a fresh start re-derives the flags; after recreation they were read from the
            // bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio94183_track_types, R.array.Radio94183_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio94183_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // let the hardware/onscreen volume control the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ad layout, for activities that show ads:
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the primary color from the toolbar theme;
        // onToolbarSwatchReady calls it again later with a palette color.
        applyThemeColors(-1);
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * playback state off the main thread, returning true when any record changed. The activity
     * field must be set before execute, and the loops check isCancelled per item so onStop's
     * cancel ends them early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio94183 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            // no playlist or cache service: we're done here
            boolean changed = false;
            // With no playlist or no cache service nothing is checked and false comes back.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                return changed;
            }

            // Read once up front, so a preference change during the loop takes effect on the next
            // run.
            boolean keepFiles = CachePreferences.isCachingEnabled();
            boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
            boolean sameAsService;
            AudioItem currentItem;

            if (activity.audioService != null) {
                // When the service plays another playlist, currentItem becomes AudioItem.empty(),
                // so no item of ours counts as the current track.
                sameAsService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                currentItem = sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                final int trackCount = activity.playlist.size();
                for (int k = 0; k < trackCount && !isCancelled(); k++) {
                    final AudioItem item = activity.playlist.getItem(k);
                    if (item != null) {
                        final String url = item.uri;

                        boolean sameTrack = item.isSameAs(currentItem);

                        // no db item: ignore
                        if (activity.cacheService.isAvailable(url)) {
                            final CacheItem itemStatus = activity.cacheService.getItem(url);

                            // A flagged item keeps its flag only while caching is on and its file
                            // exists; otherwise the flag is cleared. An unflagged DOWNLOADED item
                            // is flagged when its file is kept, or reset to NONE when it is not,
                            // for example after caching was turned off.
                            if (itemStatus.flagged) {
                                if (!(keepFiles && activity.cacheFileExists(itemStatus.fileName))) {
                                    activity.cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (itemStatus.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepFiles && activity.cacheFileExists(itemStatus.fileName)) {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // state comes from the snapshot fetched before the updates above, so
                            // an item just reset from DOWNLOADED to NONE is still seen here as
                            // DOWNLOADED.
                            CacheItem.CacheState state = itemStatus.state;

                            // start queued items if downloads enabled
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                // Queued items start downloading only when auto-download is on and
                                // the item is a downloadable, non-live track.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            }
                            // flag streaming and playing items as stopped unless they're the current track
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAsService || !sameTrack)) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current track takes its state from the player: STREAMING
                        // or PLAYING while playing, PAUSED while paused; a current track in
                        // neither state keeps whatever was set above.
                        if (sameAsService && sameTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a bound player only the flag and DOWNLOADED rules apply; PLAYING and
                // STREAMING records stay as they are.
                final int trackCount = activity.playlist.size();
                for (int k = 0; k < trackCount && !isCancelled(); k++) {
                    final AudioItem item = activity.playlist.getItem(k);
                    if (item != null) {
                        final String url = item.uri;
                        // no db item: ignore
                        if (activity.cacheService.isAvailable(url)) {
                            final CacheItem itemStatus = activity.cacheService.getItem(url);

                            if (itemStatus.flagged) {
                                if (keepFiles && activity.cacheFileExists(itemStatus.fileName)) {
                                    // The flag stays, and nothing more is done for this item.
                                    continue;
                                }

                                activity.cacheService.setItemFlag(url, false);
                                changed = true;
                            }
                            else if (itemStatus.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepFiles && activity.cacheFileExists(itemStatus.fileName)) {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object act) {
            // doInBackground returns a Boolean boxed as the raw Object result; a change redraws
            // every row so the cache indicators update.
            Boolean changed = (Boolean) act;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * False when there is no cache service or the name is null or empty; otherwise the service
     * maps the name to a path and the file is checked on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    // show the current track's title, time and play/pause state if the service is playing our playlist
    void updatePlaybackUi() {

        // Nothing is updated unless the bound service is playing this activity's playlist, so
        // another playlist's state does not leak into these controls.
        if (audioService != null && isPlayingCurrentPlaylist()) {

            if (audioService.hasTrack()) {

                // The title is written only when the view reference is null, which happens after
                // playTrack or onStop clears it; setTrackTitle then looks the view up again.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // find time position if possible and show it:
                int currentPositionMillisecs = audioService.getPosition();
                String timeText;
                if (currentPositionMillisecs != -1) {
                    timeText = TimeFormatter.format(currentPositionMillisecs);
                }
                else {
                    timeText = "0:00";
                }
                setTimeText(timeText);

                // keep the progress updating while playing:
                if (audioService.isPlaying()) {
                    // Removing before posting keeps a single one-second chain even when this runs
                    // repeatedly, for example on each Playing broadcast.
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000); // update in 1 second
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            // Play and pause are shown one at a time.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing and while the service holds our playlist; in every other
        // case play shows. Example: a service playing another station's playlist with playing true
        // still shows play here.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    // ask the playlist manager to load the saved playlist unless it's older than the given age
    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        // The manager answers with PLAYLIST_LOADED, whose playlist is fetched through
        // Radio94183_PlaylistManager.getCurrentPlaylist, or with PLAYLIST_NOT_LOADED, which leads
        // to expandPlaylist; both go to PlaylistManagerReceiver while it is registered.
        Intent loadIntent = new Intent("com.galravik.californiaradio.Radio94183.PlaylistManager.action.LOAD", null, this, Radio94183_PlaylistManager.class);
        loadIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94183_playlist.json");
        loadIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        // expand the playlist on a background service; the result is received by our PlaylistManagerReceiver:
        Intent expandIntent = new Intent("com.galravik.californiaradio.Radio94183.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94183_PlaylistManager.class);
        // The playlist built here carries the path and modes but not the resource arrays; it is
        // handed to the manager through its static setter before the service starts, and the
        // resource ids below say what to expand into it. SAVE_AFTER_EXPANDING asks the manager to
        // write the result to the JSON file that loadPlaylistIfStale reads.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio94183/radio_playlist_462573_504518_94183";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        Radio94183_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94183_track_files);
        expandIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94183_track_titles);
        expandIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94183_track_descriptions);
        expandIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94183_track_types);
        expandIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94183_playlist.json");
        expandIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Stopped again by a PLAYLIST_EXPANDED broadcast or by an ERROR with status
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    // update the playlist adapter whenever the playlist changes:
    private void refreshPlaylistAdapter() {

        // Without the list there is nothing to show or restore, and auto-play is left to
        // onServiceConnected.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its item click and context menu
        // listener; later calls only swap the playlist, so the adapter stays in place.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio94183);
            recyclerView.setAdapter(playlistAdapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the last list position and fire up the player if we're supposed to have one:
        restoreListIndex();
        // Auto-play needs both a playlist and a bound service; with either missing the flags stay
        // set for onServiceConnected. Example: launched with AutoPlayTrack 2 and a stopped
        // service, track 2 plays and the index resets to -1; with the service already playing, the
        // index still resets and nothing starts.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or is paused on a
                // different playlist; a service that is already playing is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayOnStart) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            }
            else {
                // Neither auto-play request is pending, so there is nothing to clear.
                return;
            }

            // Reached after either attempt, so a later playlist reload does not start playback
            // again.
            autoPlayOnStart = false;
        }
    }

    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo result) {
        // Clearing these first marks the lookup as finished, so a rotation from here on saves no
        // pending item.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Drops progress dialog 3 before dialog 2 is shown.
                    removeDialog(3);

                    StringBuilder shoutcastBuilder = new StringBuilder();
                    // The result is compared by reference with ShoutcastInfo.empty(); null and
                    // that empty value skip the stream statistics.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // A non-empty song title goes below the track title after a blank
                            // line.
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online; the
                        // listener counts and the bitrate follow, one per line.
                        shoutcastBuilder.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcastBuilder.append(newLine);
                        shoutcastBuilder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        shoutcastBuilder.append(newLine);
                        shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        shoutcastBuilder.append(newLine);
                        shoutcastBuilder.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        shoutcastBuilder.append(newLine);
                        shoutcastBuilder.append(getString(R.string.metadata_bitrate, result.bitrate));
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastBuilder.toString();

                    // Empty strings hide the artist, album and year sections in onPrepareDialog;
                    // the stream statistics go into the shoutcast section.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastFailed(item.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs 2 and 3 are managed: the platform creates each one here once, reuses it on later
        // showDialog calls until removeDialog, and calls onPrepareDialog before each show.
        Dialog dialog = null;
        switch (id) {

            // track info dialog
            case 2: {
                // Kept in a field so onPrepareDialog can fill the sections and onSaveInstanceState
                // can read the scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                // Cancelling the progress dialog, for example with Back, stops the lookup and
                // forgets the item, so a rotation afterwards does not start it again.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * True only for a non-null URL different from lastFailedUrl. Example: when lastFailedUrl holds
     * a stream's own URL, that URL gives false and the lookup is skipped; a null URL also gives
     * false.
     */
    private boolean differsFromLastFailed(String url) {

        if (url != null && !url.equals(lastFailedUrl)) {
            return true;
        }

        return false;
    }

    // fill in the track info dialog, or start retrieving the track info for the progress dialog:
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called before each show of a managed dialog; for dialog 2 it refreshes the text from the
        // fields, and for dialog 3 it starts the lookup.
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2: {
                // Fills nothing unless showingTrackInfo is set and the view was inflated by
                // onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View nameHeading;
                    View nameLine;
                    TextView infoText;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    nameHeading = trackInfoView.findViewById(R.id.artist_heading);
                    nameLine = trackInfoView.findViewById(R.id.artist_line);
                    infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section is a heading, a line view and a text view shown or hidden
                    // together; the same pattern repeats for album, year, shoutcast and
                    // description, and any child view missing from the layout is skipped.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (nameHeading != null) {
                            nameHeading.setVisibility(View.VISIBLE);
                        }
                        if (nameLine != null) {
                            nameLine.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoArtist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (nameHeading != null) {
                            nameHeading.setVisibility(View.GONE);
                        }
                        if (nameLine != null) {
                            nameLine.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    nameHeading = trackInfoView.findViewById(R.id.album_heading);
                    nameLine = trackInfoView.findViewById(R.id.album_line);
                    infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (nameHeading != null) {
                            nameHeading.setVisibility(View.VISIBLE);
                        }
                        if (nameLine != null) {
                            nameLine.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoAlbum);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (nameHeading != null) {
                            nameHeading.setVisibility(View.GONE);
                        }
                        if (nameLine != null) {
                            nameLine.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    nameHeading = trackInfoView.findViewById(R.id.year_heading);
                    nameLine = trackInfoView.findViewById(R.id.year_line);
                    infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (nameHeading != null) {
                            nameHeading.setVisibility(View.VISIBLE);
                        }
                        if (nameLine != null) {
                            nameLine.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoYear);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (nameHeading != null) {
                            nameHeading.setVisibility(View.GONE);
                        }
                        if (nameLine != null) {
                            nameLine.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    nameHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    nameLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (nameHeading != null) {
                            nameHeading.setVisibility(View.VISIBLE);
                        }
                        if (nameLine != null) {
                            nameLine.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (nameHeading != null) {
                            nameHeading.setVisibility(View.GONE);
                        }
                        if (nameLine != null) {
                            nameLine.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    nameHeading = trackInfoView.findViewById(R.id.description_heading);
                    nameLine = trackInfoView.findViewById(R.id.description_line);
                    infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (nameHeading != null) {
                            nameHeading.setVisibility(View.VISIBLE);
                        }
                        if (nameLine != null) {
                            nameLine.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoDescription);
                            infoText.setVisibility(View.VISIBLE);
                            // Posting defers the scroll until the text has been laid out;
                            // trackInfoScrollY is 0 for new info and the saved position after a
                            // rotation.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (nameHeading != null) {
                            nameHeading.setVisibility(View.GONE);
                        }
                        if (nameLine != null) {
                            nameLine.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                // start retrieving track info if we've got an item to get data for
                final AudioItem itemToGetTrackInfoFor = trackInfoItem;
                if (itemToGetTrackInfoFor != null) {
                    // Live streams are queried for stream statistics, unless the URL matches
                    // lastFailedUrl, in which case dialog 2 opens at once with empty statistics.
                    if (itemToGetTrackInfoFor.type.isLiveStream()) {
                        if (differsFromLastFailed(itemToGetTrackInfoFor.uri)) {
                            trackInfoItem = itemToGetTrackInfoFor;
                            StreamInfoTask loadTask = new StreamInfoTask(new AudioInfoListener(this, itemToGetTrackInfoFor));
                            trackInfoTask = loadTask;
                            loadTask.execute(itemToGetTrackInfoFor.uri);
                        }
                        else {
                            showTrackInfoDialog(itemToGetTrackInfoFor, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        trackInfoItem = itemToGetTrackInfoFor;
                        // Other tracks are read for their tags: assets through a file descriptor
                        // from the asset manager, anything else through its URI.
                        TrackInfoListener callback = new Radio94183_TrackInfoCallback(this, itemToGetTrackInfoFor);

                        if (itemToGetTrackInfoFor.isAsset()) {
                            AssetInfoTask loadTask = new AssetInfoTask(callback);
                            trackInfoTask = loadTask;
                            AssetFileDescriptor fd;
                            try {
                                String filePath = itemToGetTrackInfoFor.uri;
                                // Asset paths are relative to the playlist's folder when
                                // one is set. For example, folder "audio" and uri "a.mp3" give
                                // "audio/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    filePath = playlist.folder + "/" + filePath;
                                }

                                // openFd throws IOException when the path cannot be opened as an
                                // uncompressed asset; the catch then clears the pending lookup and
                                // posts a TrackInfoReset.
                                fd = getAssets().openFd(filePath);
                                loadTask.execute(fd);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoReset(this, itemToGetTrackInfoFor));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask loadTask = new RemoteInfoTask(callback);
                            trackInfoTask = loadTask;
                            loadTask.execute(itemToGetTrackInfoFor.uri);
                        }
                    }
                }
                else {
                    // With no item to look up, for example after the lookup was cancelled, the
                    // progress dialog is dropped and a toast says the track info is unavailable.
                    if (handler != null) {
                        handler.post(new TrackInfoFailedToast(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Called by the track info helpers after dialog 3 is removed, so a progress chain still
     * running from before is not doubled when startProgressUpdates posts a new one.
     */
    void stopProgressUpdates() {
        // Both views are cleared because the chain may have been posted on either one.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
    }

    /**
     * Called by the track info helpers once the fields are set. The lookup is over, so it is no
     * longer saved as pending, and the new info starts at the top of dialog 2.
     */
    void updateTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Called by the track info helpers before dialog 2 is shown; restarts the once-a-second
     * progress updates while this playlist is playing.
     */
    void startProgressUpdates() {
        updatePlaybackUi();
    }

    void showDefaultTrackInfoDialog(AudioItem trackInfoItem) {

        // A null item shows the no-title text and no description; the tag sections stay hidden
        // because their strings are empty.
        trackInfoTitle = trackInfoItem != null ? trackInfoItem.title : null;
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = trackInfoItem != null ? trackInfoItem.description : null;
        trackInfoScrollY = 0;

        showingTrackInfo = true;
        // Same show path as showTrackInfoDialog, but without stream statistics or any network
        // result.
        showDialog(2);

        differsFromLastFailed(trackInfoItem != null ? trackInfoItem.uri : null);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the button constant it
        // receives; dismissing with Back goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {

        // on Marshmallow and later, check for WRITE_SETTINGS permission first
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                return true;
            }
            return false;
        }

        // Below API level M there is no runtime write-settings grant to check, so this reports
        // true.
        return true;
    }

    private void requestWriteSettingsAndSetSound(final int requestType, int trackIndex) {

        // Stored before the dialog so the settings screen's result can resume the same request in
        // onActivityResult.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE: {
                                // open the system screen to grant the write settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the write-settings screen for this app's package; its
                                // return arrives with request code 50.
                                intent.setData(Uri.parse("package:com.galravik.californiaradio"));
                                startActivityForResult(intent, READ_WRITE_SETTINGS_PERMISSIONS_REQUEST);
                                break;
                            }

                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // request the storage permission as needed before setting a sound. after requesting permission,
    // onRequestPermissionsResult below applies the sound; if permission is already granted,
    // this function applies it immediately.
    private void applySoundWithPermission(int requestType, int trackIndex) {

        // Saved first so both the rationale dialog and onRequestPermissionsResult know which sound
        // and track to apply.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog appears when the platform asks for an explanation, typically
            // after an earlier refusal; otherwise the system prompt is shown directly, with the
            // request type as its code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        return;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio94183.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestType);
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        }
        else {

            // Permission is already held: the sound is applied at once and the pending values
            // cleared; an unknown type does nothing here.
            switch (pendingRequestType) {
                case FILE_SAVE_PERMISSIONS_REQUEST:
                    setSoundFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND_PERMISSIONS_REQUEST:
                    setSoundFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND_PERMISSIONS_REQUEST:
                    setSoundFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so a new message replaces the text of one still
            // showing instead of queuing behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean isPhoneAvailable() {
        // A null manager counts as a phone; only PHONE_TYPE_NONE, as on a device without
        // telephony, reports false.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // apply the given accent color, or the one from the current toolbar theme if it's -1,
    // to the player controls
    private void applyThemeColors(int paletteAccentColor) {
        // With -1 the color comes from the toolbar theme's primary color; if that theme attribute
        // doesn't resolve, themeColor keeps its previous value.
        if (paletteAccentColor == -1) {
            final int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        }
        else {
            themeColor = paletteAccentColor;
        }

        // The accent is derived from the same toolbar theme with themeColor as its base, and stays
        // equal to themeColor when the theme doesn't resolve.
        themeAccentColor = themeColor;
        final int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), themeColor);
        }

        ImageView buttonImage = (ImageView)findViewById(R.id.play);
        if (buttonImage != null) {
            // SRC_IN replaces the icon's colors with themeColor while keeping its shape and
            // transparency; the play, pause and stop icons and both texts all take themeColor.
            buttonImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView)findViewById(R.id.pause);
        if (buttonImage != null) {
            buttonImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        buttonImage = (ImageView)findViewById(R.id.stop);
        if (buttonImage != null) {
            buttonImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // apply the pending sound once the WRITE_EXTERNAL_STORAGE permission has been granted
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results come back keyed by the request type passed in applySoundWithPermission; an empty
        // result array means the prompt was dismissed. Codes not handled here go to the base
        // class.
        switch (requestCode) {
            case FILE_SAVE_PERMISSIONS_REQUEST: {
                // if request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_SOUND_PERMISSIONS_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_SOUND_PERMISSIONS_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared on every path, granted or not, so a stale track index cannot be applied by a
        // later request.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen the storage permission step runs with the saved
        // request, which may prompt again; if writing is still not allowed, the request is
        // dropped.
        if (requestCode == READ_WRITE_SETTINGS_PERMISSIONS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    applySoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setSoundFromPlaylist(int trackIndex, int soundType) {

        // Checks run in order: external storage mounted, playlist present, index valid, not a live
        // stream, and for ringtones a phone; each failure shows a long toast and sends nothing.
        if (isExternalStorageMounted()) {
            // find the playlist item the user selected and send it off to SetRingtoneService to do the work
            if (playlist != null) {

                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {

                    // can't do live streams
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, the playlist folder and the sound
                    // type; its RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.galravik.californiaradio.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(ringtoneIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        int labelResId;
        // Only the three RingtoneManager types map to a label; any other value throws
        // IllegalArgumentException, so callers must pass one of those.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(labelResId);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // put the player controls on the toolbar color:
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int paletteAccentColor) {

        // -1 means no swatch: the controls' background stays as it was, but the colors below are
        // still applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(paletteAccentColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio94183_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from an array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the toolbar with an icon; with the flag off it is removed
        // entirely.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {

                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set; a refresh that began before
        // the menu existed now expands its action view.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload finishes the menu with the inflater and a false flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        boolean result = super.onPrepareOptionsMenu(optionsMenu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            // Answers with the no_current_track toast and changes nothing.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // save the current list position to return to it after the refresh
                saveListState();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // Repeat items count as handled only when a playlist exists; otherwise the base class
            // is offered them too.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Shuffle items leave handled false, so the base class is also offered them after the
            // mode is saved.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // send a stop request to the service
                    Intent nextIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                handled = true;
                break;
            }

            case R.id.share: {
                // The text comes from the service's current track if it has one, else from our
                // playlist's current item, else from the station name. Example: now playing "Night
                // Show" with an item whose hasShareableUri() is false gives listening_to filled
                // with "Night Show".
                String text = "";

                // if the service has a track, share the service's current track
                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared, so it leaves the text empty.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // The URL is appended, after a space, only for items whose hasShareableUri() is true.
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                // An empty result falls back to the station name looked up with appNameIndex.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, appNameIndex));
                }

                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(send);
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys written here are the ones onCreate reads back.
        super.onSaveInstanceState(savedInstanceState);

        // Written only when a lookup is pending, so its presence on restore tells onCreate that a
        // lookup was under way.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while dialog 2 is showing; otherwise
        // no key is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both exist and isSameAs reports the service's playlist as the same as
        // ours.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // make sure the list and player are on the same page:
    private void playTrack(int index) {

        // Starts one row: the index is set on our playlist and the item is taken from the adapter;
        // if the item or the service is missing, nothing is sent.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem itemToStart = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (itemToStart != null && audioService != null) {

            // The service gets our playlist and player type 3, with auto-start off, before the
            // PLAY request, so the requested index refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playTrackIntent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", index);

            startService(playTrackIntent);

            // fill in new track state and start binding to the player:
            trackTitleView = null;

            // Clearing the title view makes updatePlaybackUi rewrite the title. When not yet
            // bound, the bind reuses the PLAY intent and the connection callback refreshes the
            // controls; when bound, they are refreshed now.
            if (!playerBound) {
                playerBindRequested = true;
                bindService(playTrackIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    // connect the player when available:
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder exposes the service through serviceRef; its get() may return null, which
            // the checks below and in updatePlaybackUi allow for.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            playerBound = true;

            updatePlaybackUi();

            // A paused player's time display blinks.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // Three cases: the service holds an equal non-empty playlist, which is adopted so its
            // current index and state show; it holds none or an empty one, and ours is given to
            // it; or it holds a different playlist, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist != null && playingPlaylist.size() != 0) {
                    if (playlist.isSameAs(playingPlaylist)) {

                        // use the service's copy of the same playlist to keep its state
                        playlist = playingPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                }
                else {
                    // the service has no playlist yet: give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An explicit track index wins over plain auto-play, and both are cleared after
                // one attempt. As in refreshPlaylistAdapter, playback starts only when the service
                // is stopped, or is paused on a different playlist.
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                // Example: service stopped and autoPlayTrackIndex 3 gives track 3 playing. Service
                // paused on the same playlist gives mayAutoPlay false and nothing starts, yet both
                // requests are still cleared.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistsMatch);
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                    return;
                }

                if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is reset; audioService keeps its last reference until onDestroy.
            playerBound = false;
        }
    };

    // connect the cache when available:
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Points the cache service at the shared "audio_cache.dat" file and hands it this
            // activity's own "Radio94183_cache.dat" to merge and delete.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            cacheService.setActiveFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio94183_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheLoadTask = null;
        }
    };

    // listen for broadcasts indicating that the background player has changed state:
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for five actions; TRACK_CHANGED is accepted but changes
            // nothing.
            String action = intent.getAction();

            // if the service's playlist isn't the one we're currently showing, ignore the broadcast:
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // when the state changes, update the title, time text and buttons:
            if ("com.galravik.californiaradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galravik.californiaradio.extra.STATE");
                intent.getIntExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 0);

                // The state extra must name an AudioService.PlayerState constant; valueOf throws
                // for null or unknown names.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                switch (playerState) {
                    case Preparing: {

                        // Preparing shows the pause button before playback begins, stops any pause
                        // blink and resets the bar and time to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        // updatePlaybackUi refreshes the time and restarts the one-second progress
                        // chain.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Paused: {
                        // The paused time starts blinking; Preparing, Playing and Stopped stop it
                        // and leave the text visible.
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }

                    case Stopped: {
                        // reset the seek bar and time
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared on stop unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Each state change redraws all rows so the per-row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.californiaradio.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPositionMillisecs = 0;
                if (seekBar != null) {
                    // Default 0 when the extra is missing; the bar and text jump to the new
                    // position at once rather than waiting for the next tick.
                    seekPositionMillisecs = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPositionMillisecs);
                    setTimeText(TimeFormatter.format(seekPositionMillisecs));
                }
                else {
                    seekPositionMillisecs = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPositionMillisecs));
                }
            }
            else if ("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.galravik.californiaradio.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes no_track; a non-empty one is blanked when the
                // service has already stopped and the title isn't no_track, so the title stays
                // cleared after a stop.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // once stopped, clear the title unless it already shows "no track"
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.galravik.californiaradio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.galravik.californiaradio.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.galravik.californiaradio.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    // A null message leaves the title as it is.
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // remember the status text and show it once the view is available:
    private void setTrackTitle(String trackTitle) {
        // Stored even when the view is missing, so onSaveInstanceState can keep it and the Stopped
        // and NOW_PLAYING_TEXT_CHANGED handlers can compare against it.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    // put the timer's value, whenever the timerView is available:
    private void setTimeText(String timeText) {

        // Looked up on first use; nothing happens if the layout has no time view.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.galravik.californiaradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {

        // Resolution order: the saved PLAYLIST_MODE preference, then our playlist's mode, then the
        // service's, then SEQUENTIAL. valueOf throws if the saved name matches no ShuffleMode
        // constant. Example: no preference, no playlist and a service in SHUFFLE gives SHUFFLE.
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode != null) {
            return shuffleMode;
        }

        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        }
        else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        }

        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        // A named file, so the shuffle and repeat modes stored here are shared with any code
        // opening the same name; list state instead uses getPreferences, which is private to this
        // activity class.
        return getSharedPreferences("com.galravik.californiaradio.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListIndex() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {

            // Defaults to the top row when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {

        if (layoutManager != null) {
            // save the position of the first completely visible list element
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or no row fully visible, is stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The playlist's player state name and current index are stored too; commit
                    // writes synchronously before returning.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // carry the service's current track and state over to a newly loaded copy of its playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Gives the service a freshly loaded copy without losing its place. When the service's
        // playlist matches the playlist field, which both receiver callers have already set to the
        // new copy, only the player state is copied; otherwise it must be the same as the new copy
        // or nothing changes, and the current index is taken over as worked out below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when its item is the service's
                    // current item; otherwise that item is searched in the new copy, first as an
                    // item, then by URI. Example: service index 4 not matching the playing item,
                    // found at 6 in the new copy, gives 6.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service has a playlist, so the rows start from the service's
                // real state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // The service also gets the new copy when it had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // For PLAYLIST_LOADED and PLAYLIST_EXPANDED the new playlist is read from the
            // manager's static getter, not from the intent.
            if ("com.galravik.californiaradio.Radio94183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean sendBackToAudioService = true;
                // Decided before the playlist field changes: the copy goes back to the service
                // only if it exists and holds no playlist or one the same as the old playlist, so
                // another station in the service is left alone.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    sendBackToAudioService = false;
                }

                // transfer shuffle/repeat modes to the new playlist:
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode runs before the field is replaced, so without a saved preference
                // the old playlist's shuffle mode carries over; repeat is set to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist savedPlaylist = Radio94183_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {

                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // The loaded playlist is saved back through the manager right after it is
                    // adopted.
                    savePlaylist();

                    if (sendBackToAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused player's time blinks here, as in onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.galravik.californiaradio.Radio94183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // the playlist hasn't been loaded: expand it from resources
                expandPlaylist();
            }
            else if ("com.galravik.californiaradio.Radio94183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same adoption as for PLAYLIST_LOADED but without the save, since the expand
                // request already asked the manager to save; the refresh animation stops even when
                // no playlist came back.
                boolean sendBackToAudioService = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    sendBackToAudioService = false;
                }

                // transfer shuffle/repeat modes to the new playlist:
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist savedPlaylist = Radio94183_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {

                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (sendBackToAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.galravik.californiaradio.Radio94183.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.galravik.californiaradio.Radio94183.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING ends the refresh animation; other statuses are ignored, and
                // valueOf throws for unknown names.
                String statusName = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    private static String getEventPrefix() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Each entry's item id is the row position and its group id the action;
        // onContextItemSelected decodes both. Track info (group 6) is offered only when the row
        // has an item, and the ringtone entry only on a device with a phone.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // fill in the header title with the track title if there is one
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && isPhoneAvailable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set when the menu was built; -1 goes straight to
        // the base class.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {

                // Sound entries first make sure writing system settings is allowed, sending the
                // user to the settings screen if needed, and then pass through the storage
                // permission step.
                case 1: {
                    // set ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(FILE_SAVE_PERMISSIONS_REQUEST, trackIndex);
                        }
                        else {
                            requestWriteSettingsAndSetSound(FILE_SAVE_PERMISSIONS_REQUEST, trackIndex);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(NOTIFICATION_SOUND_PERMISSIONS_REQUEST, trackIndex);
                        }
                        else {
                            requestWriteSettingsAndSetSound(NOTIFICATION_SOUND_PERMISSIONS_REQUEST, trackIndex);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(ALARM_SOUND_PERMISSIONS_REQUEST, trackIndex);
                        }
                        else {
                            requestWriteSettingsAndSetSound(ALARM_SOUND_PERMISSIONS_REQUEST, trackIndex);
                        }
                    }
                    break;
                }

                case 4: {
                    // share track
                    Intent send = null;

                    // Share builds the listening text for that row, falling back to the station
                    // name, and shows a toast when the row or the playlist is missing.
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(trackIndex);
                            if (shareItem != null) {
                                String text = buildListeningText(shareItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationNames.getName(this, appNameIndex));
                                }

                                send = new Intent(Intent.ACTION_SEND);
                                send.setType("text/plain");
                                send.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (send != null) {
                            startActivity(send);
                        }
                    }
                    break;
                }

                case 6: {
                    // Storing the item before showDialog(3) is what makes onPrepareDialog start
                    // the lookup for it.
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(trackIndex);
                        if (infoItem != null) {
                            this.trackInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11: {
                    // download and play when done
                    if (playlist != null) {
                        // Only downloadable non-live tracks are handled. The PLAY intent carries
                        // index, player type, playlist id, manager prefix, title and a
                        // PendingIntent that loads the saved playlist, and is wrapped as the
                        // download request's autoplay PendingIntent; the two RequestCodes.next()
                        // values keep the two PendingIntents distinct.
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent serviceIntent = new Intent("com.galravik.californiaradio.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                serviceIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_ID", playlist.id);
                            }
                            serviceIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_MANAGER_PREFIX", Radio94183_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.galravik.californiaradio.extra.TITLE", title);
                            }

                            Intent playlistIntent = Radio94183_PlaylistManager.createLoadIntent(this, "Radio94183_playlist.json");
                            serviceIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (autoplayIntent != null) {
                                // use the bound cache service if there is one, else start it with the request
                                if (cacheService != null) {
                                    cacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheIntent);
                                }

                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Uses the bound cache service directly, otherwise starts it with a
                            // DOWNLOAD intent with autoplay off.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it nothing is sent.
                case 13: {
                    // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both start the row's track.
                case 14:
                case 15: {
                    // start playing the selected track
                    playTrack(trackIndex);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: {
                    // pause the current track
                    if (audioService != null && playlist != null) {
                        // Pause, stop and reset act on the player only when this row is the
                        // current track of the service's playlist.
                        boolean thisPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (thisPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }

                case 17: {
                    // stop the current track
                    if (audioService != null && playlist != null) {
                        boolean thisPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (thisPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }

                case 18: {
                    // reset the track's progress
                    if (audioService != null && playlist != null) {
                        boolean thisPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        boolean updateAdapter = false;
                        if (thisPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            // The stored progress under the playlist's item key is set to 0 as
                            // well; for a row that isn't playing, only that stored progress is
                            // reset when the cache service is bound, and the rows then redraw.
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                            }
                            updateAdapter = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                            updateAdapter = true;
                        }

                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    // delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deletes through the bound cache service, or starts it with a DELETE
                            // intent for the item's URI.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                    // Unhandled groups go to the base class; each handled group returns true even
                    // when its guard did nothing.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    // build a standardized listening message:
    private String buildListeningText(AudioItem item) {

        // For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)",
        // and hasShareableUri() adds the URL after a space. An empty title shares the URL alone. The
        // result is always wrapped in the listening_to string.
        String title = "";
        String text = "";
        if (item != null) {
            title = item.title;
            if (title == null || title.length() == 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
            else {
                // Empty strings count as missing, so only present parts are joined with ", ".
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += item.artist;
                        if (hasAlbum) {
                            text += ", " + item.album;
                        }
                        if (hasYear) {
                            text += ", " + item.year;
                        }
                    }
                    else if (hasAlbum) {
                        text += item.album;
                        if (hasYear) {
                            text += ", " + item.year;
                        }
                    }
                    else if (hasYear) {
                        text += item.year;
                    }

                    text += ")";
                }
                else {
                    text = title;
                }

                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
        }

        // A null item gives listening_to filled with an empty string.
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onStart() {
        super.onStart();

        // find the requested player mode
        playerMode = PodcastPreferences.getPlayerType(this);

        // bind to audio service if it's not already bound
        if (!playerBound && !playerBindRequested) {
            // Bound with a START intent and player type 3; the connection callback then adopts the
            // service's playlist and performs any pending auto-play.
            playerBindRequested = true;
            Intent playerIntent = new Intent("com.galravik.californiaradio.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);

            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // receive state changes from the background audio service:
        if (audioServiceReceiver == null) {
            // The filter lists the five actions AudioServiceReceiver handles; the receivers here
            // are registered locally, so only broadcasts sent through LocalBroadcastManager in
            // this process reach them.
            IntentFilter trackChangedFilter = new IntentFilter("com.galravik.californiaradio.broadcast.STATE_CHANGED");
            trackChangedFilter.addAction("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            trackChangedFilter.addAction("com.galravik.californiaradio.broadcast.POSITION_CHANGED");
            trackChangedFilter.addAction("com.galravik.californiaradio.broadcast.TRACK_CHANGED");
            trackChangedFilter.addAction("com.galravik.californiaradio.broadcast.ERROR");
            trackChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        trackChangedFilter);
            }
        }

        // our callback will be called whenever the ringtone's been set:
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneSetFilter = new IntentFilter("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET");
            ringtoneSetFilter.addAction("com.galravik.californiaradio.SetRingtoneService.ERROR");
            ringtoneSetFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver, ringtoneSetFilter);
            }
        }

        // we'll get a broadcast intent when the playlist's been loaded:
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.galravik.californiaradio.Radio94183.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.galravik.californiaradio.Radio94183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.galravik.californiaradio.Radio94183.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.galravik.californiaradio.Radio94183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.galravik.californiaradio.Radio94183.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistReceiver, playlistFilter);
            }
        }

        // Refreshes the controls at once in case the service is still bound; after a fresh bind
        // the connection callback does the same.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio94183_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding and the reset of both bind flags happen only once the connection has been
        // made.
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // The views are dropped so the next start looks them up again; a null title view also
        // makes updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressPending, so a menu created later doesn't restart the animation.
        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on each pause so restoreListIndex can return to it after a
        // refresh or restart.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // Cancels the lookup so its result is not delivered to a destroyed activity; the service
        // reference is dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    // reload or re-expand an expandable playlist when coming back to the activity
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: status EXPANDED re-expands from
        // resources, SAVED reloads the file when older than a day, and other statuses change
        // nothing.
        if (playlistExpandable) {

            AdLoader.refresh();

            PlaylistStatus playlistStatus = Radio94183_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {

                loadPlaylistIfStale(24 * 3600 * 1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {

        // The mode goes to our playlist, the service's playlist and the PLAYLIST_MODE preference
        // that getPlaylistMode reads first; a message is toasted only when non-empty.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // The service is told through setRepeatMode, our playlist through its field, and the mode
        // is stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // save the current playlist through the playlist manager service in the background:
    private void savePlaylist() {
        Intent expandIntent = new Intent("com.galravik.californiaradio.Radio94183.PlaylistManager.action.SAVE", null, this, Radio94183_PlaylistManager.class);
        expandIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94183_playlist.json");
        // The manager reads the playlist from its static setter, so it must be set before the SAVE
        // request starts the service.
        Radio94183_PlaylistManager.setCurrentPlaylist(playlist);
        startService(expandIntent);
    }

    // start the refresh menu item's progress, or remember to do so once the item exists
    private void startRefreshAnimation() {
        // With the item present its action view is expanded and the pending flag cleared;
        // otherwise the request waits for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else {
            // refresh button not there yet - operation will start once it is:
            startProgressPending = true;
        }
    }

    // reverse of the above:
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play: {

                // Play gives the service our playlist again and asks for its current index, or 0
                // without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);

                    startService(playIntent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    // send a pause request to the service
                    Intent nextIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // send a stop request to the service
                    Intent nextIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                break;
            }

            case R.id.next: {
                // Next and previous go through the service when it holds our playlist; otherwise
                // they move our playlist's current index and redraw the rows without playing
                // anything.
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.indicator_shuffle: {
                // Toggles from the resolved mode, so a saved preference decides the starting
                // state.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // A missing playlist or repeat mode counts as OFF; setRepeatMode then saves the
                // next mode and shows its toast.
                if (playlist != null && playlist.repeatMode != null) {
                    repeatMode = playlist.repeatMode;
                }
                switch (repeatMode) {

                    case OFF:
                        // if off, change to repeat current song
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // if repeating song, change to repeat all
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:

                        // if repeating all, change to off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
