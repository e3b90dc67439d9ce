/*
 * Runs a radio station screen: a track list, play, pause and stop controls, a time readout, and
 * menus for sharing, repeat, shuffle, refresh and per-track actions. onStart binds to AudioService
 * and onStop unbinds; when the connection arrives, the activity either adopts the service's
 * matching playlist or hands over its own, then may auto-play. A playlist is either built directly
 * from resource arrays or, when expandable, loaded and expanded by Radio94184_PlaylistManager,
 * whose results return as local broadcasts. Track info goes through dialog 3, a progress dialog
 * while a task fetches, then dialog 2, which shows the saved fields. Sound-setting actions pass
 * through write-settings and storage permission steps that keep the chosen type and index in the
 * pendingPermission fields.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Implements the click listener for the control buttons and the PlaylistAdapter callbacks, so row
 * taps arrive in onItemClick and long-press menus arrive in onCreateItemContextMenu and
 * onContextItemSelected.
 */
public class Radio94184 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it about
     * the "material" path.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    // Preferences
    private boolean showShareAction = true;
    /**
     * The context menu adds the ringtone, notification and alarm entries only while these flags
     * are true, and onContextItemSelected checks them again before acting. With the values here,
     * only the share entry appears.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Holds -1 until onCreate replaces it with StationNames.getDefaultIndex; the value is then
     * passed to StationNames.getName to build the fallback share text.
     */
    int accentColor = -1;
    /**
     * Both colors start from this fixed value and are overwritten by applyThemeColor whenever a
     * theme or swatch color resolves.
     */
    private int controlColor = -536870913;
    private int controlTintColor = -536870913;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A stream address for which hasNewHtml returns false, so an info request for that address
     * skips the network task and shows empty info. It is kept across recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Obtained in onCreate, which runs before onStart registers the three receivers through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The activity's working playlist. It can be swapped for the service's copy on connect or for
     * the manager's loaded or expanded playlist, so other code should not keep its own reference
     * to it.
     */
    private Playlist playlist;
    /**
     * The last text passed to setTrackTitle, saved in instance state so onCreate can put the title
     * back after recreation.
     */
    private String statusText;

    // Views
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; saveListPosition and restoreListPosition read and set the scroll
     * position through it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set only while the refresh action is kept in the menu; startRefreshAnimation and
     * stopRefreshAnimation act on it when it is non-null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Assigned only by resetProgress and cleared in onStop, so code that reads it must allow for
     * null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Cleared in onStop and playTrack so that the next setTrackTitle or updatePlaybackUi looks the
     * view up again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Service Connections
    private AudioService audioService;
    /**
     * audioBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * audioBinding is set as soon as bindService is called, so onStart does not bind a second time
     * while the connection is still pending.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * Receives the AudioService binding. It syncs the playlist between activity and service and
     * then carries out any auto-play that was deferred because the service was not yet connected.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the null checks below allow for get()
            // returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            // Updates controls straight away, since the service may already be playing this
            // playlist when the activity returns.
            updatePlaybackUi();

            // If we're paused, start blinking
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                // A paused track of this playlist makes the time readout blink until play or stop.
                startBlinking();
            }

            // Now compare the playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both hold the same playlist, the service's object is adopted so the
                    // current index and player state shown here follow the player.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy of this playlist
                        playlist = servicePlaylist;
                        // Player type 3 and auto-start off are set every time this activity
                        // shares its playlist with the service, in the same way as in playTrack
                        // and the context menu actions.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // Replace adapter's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist - give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Auto-play? Never interrupts, as in refreshPlaylistView.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads "stopped, or paused on a different
                // playlist". Paused on this same playlist gives false, so a paused track is never
                // restarted; a playing service also gives false.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                // An explicit index from the "AutoPlayTrack" extra takes precedence over the
                // default first track. Both flags are cleared so that refreshPlaylistView does not
                // start playback a second time.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Set only on a fresh launch that did not come from a notification; in that case
                // track 0 starts.
                if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; the audioService reference stays until onDestroy.
            audioBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheApi serviceHandle;
    /**
     * Receives the cache service binding; audioCacheService stays null until then, and every
     * caller checks it or falls back to starting the service with an intent.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Used for downloads, cached progress and CacheSyncTask's file checks.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Tell cache service which file to use for our cache database
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio94184" + "_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // serviceHandle is dropped together with the flag, so nothing keeps talking to a
            // service that is gone.
            cacheBound = false;
            // Prevent further communication
            serviceHandle = null;
        }
    };

    // Helpers
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Reused by showToast, so each new message replaces the text of the same Toast instead of
     * creating a new one.
     */
    private Toast toast = null;
    /**
     * A no-argument Handler binds to the Looper of the thread that creates the activity, the main
     * thread, so posted dialogs run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Shows the player position once a second. It reposts itself only while the service reports
     * playing, so the loop ends on its own at pause or stop; onStop removes it from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            int seekPosition;
            if (seekBar != null) {
                seekPosition = audioService.getPosition();
                // A position of -1 means the player has none, and the readout then shows "0:00".
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Post again to re-sync
                    seekBar.postDelayed(this, 1000);
                }
            } else {
                seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Post again to re-sync
                    timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * The item whose info is being fetched; non-null while a lookup runs. It is saved in instance
     * state so onCreate can treat a recreated activity as restoring track info.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, a StreamInfoTask, AssetInfoTask or RemoteInfoTask; it is cancelled when
     * dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Type 1, 2 or 3 (ringtone, notification, alarm) and the track index, kept across the
     * asynchronous permission and settings screens. -1 in either means nothing is pending, and
     * both are reset after every outcome.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * starts the spinner then. Saved in instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Each receiver field is non-null exactly while it is registered, between onStart and onStop;
     * the null checks keep it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for the track type and file arrays. When true, the playlist
     * is loaded, expanded and saved through the manager service; when false, it is built directly
     * in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Player
    private int displayRotation = -1;
    /**
     * Content view of dialog 2, made in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The dialog 2 fields, set by fillTrackInfo or by the track info helpers and saved and
     * restored with the instance state. An empty or null field hides its heading, line and text in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; saved so the dialog state
     * survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Last non-(-1) toolbar swatch color, used as the controls' background.
     */
    private int swatchColor;
    /**
     * Each timer tick applies the current flag and then flips it, so the readout alternates
     * visible and invisible from one tick to the next. The timer runs while a track of this
     * playlist is paused.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView == null) {
                return;
            }
            if (blinkVisible) {
                timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                timeCurrentView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });

    // Overrides

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
        // -1 means no swatch color, and the controls' background is left as it is.
        if (toolbarColor != -1) {
            swatchColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        // The primary color is applied even when there is no toolbar swatch.
        applyThemeColor(primaryColor);
    }

    /**
     * Colors the controls. -1 resolves the color from the toolbar theme attribute; if that
     * attribute resolves to 0, controlColor keeps its earlier value. controlTintColor is derived
     * afterwards from the theme's accent, with controlColor as the fallback.
     */
    private void applyThemeColor(int themeColor) {
        // -1 means: take the color from the toolbar theme
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // 0 means the theme attribute did not resolve, so no themed context is built.
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                controlColor = themeColor;
            }
        } else {
            controlColor = themeColor;
        }
        // Tint color for player control buttons
        controlTintColor = controlColor;
        // The tint starts equal to controlColor and is replaced by the themed accent only when the
        // toolbar theme resolves.
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    controlColor);
        }

        // Apply to player controls
        ImageView control = (ImageView) findViewById(R.id.play);
        if (control != null) {
            control.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView) findViewById(R.id.pause);
        if (control != null) {
            control.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        control = (ImageView) findViewById(R.id.stop);
        if (control != null) {
            control.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        // Sets audio_main as the layout; its views (recycler, control stub, ad container) are
        // looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared checker with the "material" path.
        String mdPath = "material";
        boolean isReachable = parentChecker.isReachable(this, mdPath);

        return isReachable;
    }

    @Override
    protected boolean isDetailActivity() {
        // A list screen rather than a detail screen.
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Label reported for this screen type; getAnalyticsEventName lowercases the same word.
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio94184_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Order matters: the player type is read, the audio service is bound, the three local
     * receivers are registered, and then the UI is updated. The update does nothing until the
     * service connects, and onServiceConnected repeats it then.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get player mode
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!audioBound && !audioBinding) {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind twice.
            audioBinding = true;
            Intent serviceIntent = new Intent("com.galravik.californiaradio.audio.action.START", null, this,
                    AudioService.class);
            // Player type 3 is the same value this activity writes to audioService.playerType
            // everywhere.
            serviceIntent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for state, now-playing text, position, track change and error broadcasts from
        // the player.
        if (audioServiceReceiver == null) {
            // Register to receive player status messages
            IntentFilter filter = new IntentFilter("com.galravik.californiaradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.californiaradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.californiaradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.californiaradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Listens for the results of SetRingtoneService, which setRingtone starts.
        if (setRingtoneReceiver == null) {
            // Register to receive ringtone-set results
            IntentFilter filter = new IntentFilter("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.californiaradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts,
        // which is how loadPlaylist, expandPlaylist and savePlaylist report back.
        if (playlistManagerReceiver == null) {
            // Register to receive playlist results
            IntentFilter filter = new IntentFilter(
                    "com.galravik.californiaradio.Radio94184.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.californiaradio.Radio94184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.californiaradio.Radio94184.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.californiaradio.Radio94184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.californiaradio.Radio94184.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update UI
        updatePlaybackUi();
    }

    /**
     * Brings the controls up to date only when the service holds this activity's playlist, whether
     * or not that playlist is playing. The title is rewritten only when trackTitleView is null,
     * which is the case after onStop or playTrack cleared it.
     */
    void updatePlaybackUi() {
        if (audioService == null || !isPlayingPlaylist()) {
            return;
        }

        // Track info
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            // Time
            int seekPosition = audioService.getPosition();
            // -1 from getPosition means no position yet, and "0:00" is shown instead.
            if (seekPosition != -1) {
                setTimeText(TimeFormatter.format(seekPosition));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    // Removing before posting leaves exactly one pending copy of the progress
                    // loop, however often this runs.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }
        // Set initial button states
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Tears down in the reverse order of onStart: saves an expandable playlist, cancels cache
     * sync, unbinds, unregisters the receivers, stops the progress loop and forgets view
     * references that may be stale.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Only expandable playlists are saved, and not while the manager reports it is already
        // saving or expanding.
        if (playlistExpandable && !Radio94184_PlaylistManager.isSavingOrExpanding(this)) {
            // Save current playlist to file
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            // audioBinding is reset only here, together with audioBound.
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Forces fresh findViewById lookups after a restart.
        trackTitleView = null;
        seekBar = null;

        // Get rid of refresh animation - could be stale
        stopRefreshAnimation();
    }

    /**
     * Picks up the manager's result from while the activity was stopped. EXPANDED expands again,
     * which also refreshes the view; SAVED loads the saved file, provided it is no older than one
     * day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Resume/activate playlist
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus loadState = Radio94184_PlaylistManager.getStatus(this);
            if (loadState == PlaylistStatus.EXPANDED) {
                expandPlaylist(); // Refreshes view
                return;
            }
            if (loadState == PlaylistStatus.SAVED) {
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                loadPlaylist(86400000L); // 1 Day Max age
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stored here so that refreshPlaylistView can scroll back to the same row after recreation
        // or a refresh.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set before calling super so the flag is already true while the retained object is
        // produced.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the screen: inflates the control stub, wires the buttons, sets up the list, restores
     * saved fields, reads the launch extras, then either starts a manager load or builds the
     * playlist directly. Ads, rotation and control colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Toolbar title
        setToolbarTitle(R.string.Radio94184_activity_title);

        // Player Controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            // If inflation gives nothing, the stub is hidden so no empty space remains.
            if (inflated == null) {
                // Controls view is missing
                stub.setVisibility(View.GONE);
            }
        }
        // Looked up once and wired to this activity's onClick; updatePlayPauseButtons uses the
        // same fields to switch between play and pause.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own size, which
        // avoids extra layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            // -1 means no station chosen yet, so the default from StationNames is used.
            accentColor = StationNames.getDefaultIndex(this);
        }

        // Defaults
        boolean restoringTrackInfo = false;
        boolean fromNotification = false;

        // Restores everything onSaveInstanceState wrote, using the same keys. restoringTrackInfo
        // becomes true if the info dialog was showing or a fetch was still running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once rather than waiting for the player's next
            // broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 and false are the defaults when the extras are absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play applies only to a fresh launch. A rotation brings back a saved state, which
        // makes this false, so turning the device does not restart playback.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is made here.
        if (!Radio94184_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio94184_track_types, R.array.Radio94184_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist (no age limit when restoring track info)
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L); // 1 Day Max age
            } else {
                // Populate the playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio94184/radio_playlist_462573_504518_94184";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio94184_track_files,
                        R.array.Radio94184_track_titles, R.array.Radio94184_track_descriptions,
                        R.array.Radio94184_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // The service is usually not bound yet at this point, so any auto-play waits for
                // onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // Must set the flag
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed here; on recreation they were already
                // restored from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio94184_track_types, R.array.Radio94184_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Start progress animation if manager is already running
            if (Radio94184_PlaylistManager.isExpanding(this)) {
                // Resumes the spinner for an expansion started before recreation.
                startRefreshAnimation();
            }
        }

        // Set the proper volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Handle ad container
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Store rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // getRotation gives the Surface rotation constant of the default display.
            displayRotation = display.getRotation();
        }

        // Handle theme color for player controls
        applyThemeColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Every key written here is read back in onCreate under the same name, so renaming one side
     * alone loses that value.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save current dialog info
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog shows; otherwise the key is left out and
        // onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save dialog fields
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save refresh animation flag and needRefreshAction
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Other
        outState.putString("StatusText", statusText);
    }

    /**
     * Share becomes an action-bar icon when showShareAction is true. The refresh item is kept only
     * when needRefreshAction is true, and it is animated at once if a refresh was requested before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Show as icon
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Not using share menu item
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Kept so startRefreshAnimation can expand its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            // Without a refresh action the field is null, so the spinner calls become no-ops.
            menu.removeItem(R.id.refresh);
        }

        // The base class also gets to add its items; the false argument is passed through as it
        // stands.
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad container is filled again once the delayed load fires.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so its callback does not arrive after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items set result to true; any item left false, including both shuffle entries, is
     * also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Repeat changes need a playlist; shuffle does not, since setPlaylistMode also stores
            // the preference when there is no playlist.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a start command, built from the service's own action string
                    // and class.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so the refreshed view scrolls back to it.
                saveListPosition();
                expandPlaylist(); // Starts progress spinner, expands playlist, and refreshes view
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The share text is built in this order: the service's now-playing text (unless it is
            // the no-track text) plus a shareable item address; otherwise the playlist's current
            // item; otherwise the station name.
            case R.id.share:
                // First, get current track as string
                String strTrack = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // For example, now-playing "Song A" with a shareable item address U gives the
                    // listening_to text for "Song A", then a space, then U.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        strTrack = getString(R.string.listening_to, nowPlaying);
                    }
                    // Append the item's address if it has one to share
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (strTrack.length() > 0) {
                            strTrack += " ";
                        }
                        strTrack += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no track but this playlist has a current index.
                    strTrack = getTrackTextFromItem(playlist.getCurrentItem());
                }
                // An empty text falls back to the station name looked up with accentColor.
                if (strTrack.length() == 0) {
                    // Use station name
                    strTrack = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, strTrack);
                startActivity(shareIntent);
                result = true;
                break;
        }

        // If not handled here, pass to super for default behavior
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code 50 matches requestWriteSettingsPermission. If the system screen granted the
     * right, the remembered type and index go on to the storage permission step; if not, the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system "modify settings" screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestWriteStoragePermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request codes 1, 2 and 3 are the pending types, turned into the setRingtone codes 1, 2
     * and 4. 0 is PackageManager.PERMISSION_GRANTED. Both pending fields are cleared after any
     * result, including codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingPermissionIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingPermissionIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingPermissionIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Managed dialog ids: 2 shows the fetched track info, and 3 is the progress dialog shown while
     * a fetch runs. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                // Track info dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // saved as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Progress dialog while track info is fetched
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the wait stops the fetch, clears its state and removes dialog 3, so
                // it is built fresh next time.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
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

    /**
     * Runs before each show of a managed dialog. For id 2 it copies the fields into the view; for
     * id 3 it starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Show current track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        } else {
                            textView.setText(trackInfoTitle);
                        }
                    }
                    // For artist, album, year, stream details and description, an empty field
                    // hides its heading, separator line and text together, and a non-empty one
                    // shows all three.
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Set scroll AFTER content is set
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
            break;
            case 3: // Track Info task
                // A local copy is taken, because the code below replaces trackInfoItem and
                // trackInfoTask.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams query the stream address for status and listener counts; the
                    // result comes back through the shoutcast listener.
                    if (item.type.isLiveStream()) {
                        // Stream
                        if (hasNewHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask.AudioListener callback = new Radio94184_ShoutcastInfoListener(this, item);
                            trackInfoTask = new StreamInfoTask(callback);
                            ((StreamInfoTask) trackInfoTask).execute(item.uri);
                        } else {
                            // This address gave no info before
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        // Non-stream items have their tags read, and the dialog shows them with the
                        // item's description.
                        TrackInfoListener callback = new Radio94184_TrackInfoLoadedListener(this, item);
                        // Assets are opened relative to the playlist folder. For example, folder
                        // "music" and uri "a.mp3" open "music/a.mp3"; an empty or null folder uses
                        // the uri alone.
                        if (item.isAsset()) {
                            trackInfoTask = new AssetInfoTask(callback);
                            try {
                                // Get the full path of the asset
                                String filePath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filePath = (folder + "/" + filePath);
                                }
                                ((AssetInfoTask) trackInfoTask).execute(getAssets().openFd(filePath));
                            } catch (IOException ioe) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the dialog shows only the item's own title and description.
                                ioe.printStackTrace();
                                // openFd throws IOException when the asset cannot be opened, and
                                // the fetch state is dropped before the fallback dialog is posted.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // Show the dialog on UI thread
                                if (handler != null) {
                                    // Posted rather than shown directly, so it runs after
                                    // onPrepareDialog has returned.
                                    handler.post(new Radio94184_ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            // Any other item has its tags read from its address by a remote task.
                            trackInfoTask = new RemoteInfoTask(callback);
                            ((RemoteInfoTask) trackInfoTask).execute(item.uri);
                        }
                    }
                } else {
                    // No item to get info for
                    if (handler != null) {
                        // With no item there is nothing to fetch, so an error task is posted to
                        // the handler.
                        handler.post(new Radio94184_TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    // Callback for context menu
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            // Get the item at index to create its menu
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(Menu.FIRST, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(Menu.FIRST + 1, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(Menu.FIRST + 2, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(Menu.FIRST + 3, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index; -1 means no track and goes to super.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            Intent serviceIntent;
            int groupId = item.getGroupId();
            switch (groupId) {
                case Menu.FIRST + 5:
                    // Track info dialog
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            trackInfoItem = trackItem;
                            // showDialog(3) shows the progress dialog, and its onPrepareDialog
                            // starts the fetch for trackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                case Menu.FIRST:
                    // Ringtone
                    if (ringtoneMenuEnabled) {
                        // A missing write-settings right sends the user to the system screen
                        // first; the storage permission step follows in onActivityResult. Types 1,
                        // 2 and 3 select ringtone, notification and alarm.
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case Menu.FIRST + 1:
                    // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case Menu.FIRST + 2:
                    // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case Menu.FIRST + 3:
                    // Share
                    if (shareMenuEnabled) {
                        String strTrack = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                strTrack = getTrackTextFromItem(trackItem);
                                if (strTrack.length() == 0) {
                                    // Use station name
                                    strTrack = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                                }
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, strTrack);
                                startActivity(shareIntent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // The nine download and playback groups share one block. Its inner switch
                // dispatches again on groupId, so refreshView and logEvent are common to all of
                // them and the analytics calls run after any action that sets logEvent.
                case Menu.FIRST + 10:
                    // Download for offline, then play
                case Menu.FIRST + 11:
                    // Download
                case Menu.FIRST + 12:
                    // Cancel download
                case Menu.FIRST + 13:
                case Menu.FIRST + 14:
                    // Play
                case Menu.FIRST + 15:
                    // Pause
                case Menu.FIRST + 16:
                    // Stop
                case Menu.FIRST + 17:
                    // Reset
                case Menu.FIRST + 18:
                    // Delete from cache
                    boolean refreshView = false;
                    boolean logEvent = false;
                    switch (groupId) {
                        case Menu.FIRST + 10:
                            // Download for offline, then play
                            if (playlist != null) {
                                AudioItem trackItem = playlist.getItem(trackIndex);
                                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                    // A separate RequestCodes.next() is used for the load
                                    // PendingIntent below. PendingIntents that differ only in
                                    // extras are treated as the same one, so distinct request
                                    // codes keep the two apart.
                                    int requestCode = RequestCodes.next();
                                    // Build the intent that plays the track once it is downloaded
                                    Playlist playlist = this.playlist;
                                    String title = trackItem.title;
                                    // The play command carries the track index, player type 3, the
                                    // playlist id, the manager prefix, the title if there is one,
                                    // and a PendingIntent that starts the manager's load of
                                    // "Radio94184_playlist.json".
                                    Intent playIntent = new Intent("com.galravik.californiaradio.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    playIntent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", trackIndex);
                                    playIntent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                                    if (playlist != null) {
                                        playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_ID",
                                                playlist.id);
                                    }
                                    playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio94184_PlaylistManager.getPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.galravik.californiaradio.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Radio94184_PlaylistManager.createLoadIntent(this,
                                            "Radio94184_playlist.json");
                                    playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (pendingIntent != null) {
                                        // Use the cache service if it is bound, otherwise start it with a command
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadItem(trackItem.uri, false, true, pendingIntent);
                                        } else {
                                            Intent cacheIntent = new Intent(
                                                    "com.galravik.californiaradio.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI",
                                                    trackItem.uri);
                                            cacheIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);
                                            startService(cacheIntent);
                                        }
                                        logEvent = true;
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        case Menu.FIRST + 11:
                            // Download
                            if (playlist != null) {
                                AudioItem trackItem = playlist.getItem(trackIndex);
                                // Only downloadable items that are not live streams can be fetched
                                // for offline use.
                                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(trackItem.uri);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                                "com.galravik.californiaradio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI",
                                                trackItem.uri);
                                        // AUTOPLAY false downloads the item without playing it
                                        // afterwards.
                                        cacheIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                            break;
                        case Menu.FIRST + 12:
                            // Cancel download
                            if (playlist != null && audioCacheService != null) {
                                AudioItem trackItem = playlist.getItem(trackIndex);
                                if (trackItem != null) {
                                    audioCacheService.cancelDownload(trackItem.uri);
                                }
                            }
                            break;
                        case Menu.FIRST + 13:
                        case Menu.FIRST + 14:
                            // Play track
                            playTrack(trackIndex);
                            logEvent = true;
                            break;
                        case Menu.FIRST + 15:
                            // Pause (only for the current track)
                            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                            break;
                        case Menu.FIRST + 16:
                            // Stop (only for the current track)
                            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                            break;
                        case Menu.FIRST + 17:
                            // Reset
                            if (audioService != null && playlist != null) {
                                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    // Clear the player's position
                                    audioService.resetPlayback();
                                    // Clear the cached position
                                    if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                                    }
                                    refreshView = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                                    refreshView = true;
                                }
                                if (refreshView) {
                                    // Update UI
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case Menu.FIRST + 18:
                            // Delete from cache
                            if (playlist != null) {
                                AudioItem trackItem = playlist.getItem(trackIndex);
                                if (trackItem != null) {
                                    if (audioCacheService != null) {
                                        // With no bound cache service, a DELETE start command with
                                        // the item address does the same work.
                                        audioCacheService.deleteItem(trackItem.uri);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                                "com.galravik.californiaradio.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI",
                                                trackItem.uri);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                            break;
                    }
                    if (logEvent) {
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                default:
                    // Unknown groups go to super without the true return below.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Dispatches the control buttons by view id. Prev and next either command the service or, when
     * it holds another playlist, move this playlist's pointer without playing.
     */
    @Override
    public void onClick(View view) {
        int viewId;

        if (view == null) {
            return;
        }

        viewId = view.getId();
        Intent serviceIntent;
        if (viewId == R.id.play) {
            // The player needs the playlist every time it plays a track
            if (audioService != null) {
                // The playlist is handed over on every play, because the service may hold another
                // screen's playlist. Playback starts at the current index, or at 0 when there is
                // no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.prev) {
            // isPlayingPlaylist only means the service holds this playlist, so prev and next go
            // through the service even when it is paused or stopped.
            if (isPlayingPlaylist()) {
                serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                // Move playlist to previous position without playing
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                // Move playlist to next position without playing
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between the two orders and confirms the new one with a toast.
            Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or a null
            // mode counts as OFF.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null && playlist.repeatMode != null) {
                repeatMode = playlist.repeatMode;
            }
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // A track in the list was selected
    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private static String getAnalyticsEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Builds the share text for a playlist item
    private String getTrackTextFromItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    // Checks the storage permission, then sets the sound (1 = ringtone, 2 = notification, 3 = alarm)
    private void requestWriteStoragePermission(int type, int index) {
        // The pending fields are set first, because the answer arrives later through the rationale
        // dialog or onRequestPermissionsResult.
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        // A result other than 0 (PERMISSION_GRANTED) means the permission is not held. The type
        // doubles as the request code, so onRequestPermissionsResult can tell ringtone,
        // notification and alarm apart.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType equals the type passed in, so the
                                        // request code is the same as in the direct request below.
                                        ActivityCompat.requestPermissions(Radio94184.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionType);
                                        return;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // With the permission already held, the sound is set at once; type 3 (alarm) is passed to
        // setRingtone as 4.
        switch (type) {
            case 1:
                setRingtone(index, 1);
                break;
            case 2:
                setRingtone(index, 2);
                break;
            case 3:
                setRingtone(index, 4);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Remembers the request and asks before opening the system write-settings screen;
     * onActivityResult picks up again with request code 50.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // A "package:" URI opens the settings page of this app alone.
                                intent.setData(Uri.parse("package:com.galravik.californiaradio"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    // type: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.galravik.californiaradio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only the setRingtone codes 1, 2 and 4; any other value, including the menu type 3,
     * throws. For example, the alarm entry's type 3 arrives here as 4 and yields the alarm_sound
     * text.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * Asks the manager to read "Radio94184_playlist.json", accepting it only if it is no older
     * than maxAgeMillis. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.galravik.californiaradio.Radio94184.PlaylistManager.action.LOAD",
                null, this, Radio94184_PlaylistManager.class);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME",
                "Radio94184_playlist.json");
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds an empty seed playlist with the same settings as the direct build in onCreate and
     * stores it in the manager's static slot before starting the service, so the manager finds it.
     * The resource ids tell the manager where the tracks come from, and SAVE_AFTER_EXPANDING
     * writes the result to the JSON file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.californiaradio.Radio94184.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio94184_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio94184/radio_playlist_462573_504518_94184";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio94184_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio94184_track_files);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio94184_track_titles);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio94184_track_descriptions);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio94184_track_types);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME",
                "Radio94184_playlist.json");
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is stopped by the EXPANDED broadcast or an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.californiaradio.Radio94184.PlaylistManager.action.SAVE", null,
                this, Radio94184_PlaylistManager.class);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME",
                "Radio94184_playlist.json");
        // The playlist travels through the manager's static slot, not through the intent, so it is
        // set before startService.
        Radio94184_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Package-visible so the fetch listeners can call it. It clears the fetch state at once and
     * posts the UI work, which removes the progress dialog, fills the fields, resets the scroll
     * and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called by the track info helpers once dialog 3 is gone: the fetch is over, so its state is
     * cleared as showTrackInfo does.
     */
    void clearTrackInfoLookup() {
        // Clears the same two fields that showTrackInfo clears, so a later request starts from a
        // clean state.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Called by the track info helpers after they set the fields: the new text starts scrolled to
     * the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * With real stream info the title gains the song on a third line. For example, item "Station"
     * and song "S" give "Station", a blank line, then "S". The summary lists status, current and
     * unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * cleared, so onPrepareDialog hides their rows.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String summary;
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            summary = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            summary = "";
        }
        trackInfoShoutcast = summary;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null address, or one equal to lastBadHtml, gives false.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty name; the service maps the name to a path, which
     * is then checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands a newly loaded playlist to the service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service is playing something else, so it keeps its own playlist.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while its item is still the one playing.
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by address.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                // Carries the player state over, so the list shows play or pause correctly on the
                // new playlist object.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored; the single Toast is created on first use and reused
     * afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on both the activity's playlist and the service's, which may be different
     * objects, then stores its name under "PLAYLIST_MODE" for getPlaylistOrder. commit writes
     * synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Applies the mode to the player and the activity's playlist and stores its name under
     * "REPEAT_MODE". A playlist loaded later through the manager starts again with repeat OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Exactly one of play and pause is visible. Pause shows only while playing this playlist, so
     * the service playing another playlist still leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks the view up lazily, because onStop clears other view fields and the control stub may
     * fail to inflate.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the saved state still carries the
     * title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves this playlist's current index first, even when nothing can play. Playback starts only
     * if the adapter has an item at the index and the service is bound. If the activity is not yet
     * bound, it binds with the same intent and lets onServiceConnected update the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so that updatePlaybackUi rewrites the title for the new track.
            trackTitleView = null;
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * The first call creates the adapter with the radio row layout; later calls swap its playlist.
     * It then scrolls back to the saved row and runs the same auto-play rule as
     * onServiceConnected. The auto-play flags are cleared only when the service is present;
     * otherwise they wait for the connection.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio94184));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // A named private file, separate from the per-activity getPreferences file that holds the
        // list position.
        return getSharedPreferences("com.galravik.californiaradio.AudioActivity", MODE_PRIVATE);
    }

    // Default is SEQUENTIAL
    private Playlist.ShuffleMode getPlaylistOrder() {
        String storedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to row 0 when nothing was saved.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and 0 is stored instead. The player state name and
            // current index are stored alongside when a playlist exists.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startBlinking() {
        // Starting the timer begins the visibility toggling of the time readout.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stops only when the view exists, and leaves it visible so a blink phase does not leave
        // it hidden.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            // The only place the seek bar field is assigned.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // True if the service is playing this activity's playlist
    private boolean isPlayingPlaylist() {
        // Compares playlists only, so the player may be stopped or paused while this is true.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 the right is granted at install time, so true is returned; from API 23
        // Settings.System.canWrite decides.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null manager counts as having phone service. Devices without telephony report
        // PHONE_TYPE_NONE, which blocks the ringtone entry.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Sound setting requires shared storage to be mounted read-write.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it leaves
     * startProgressWhenReady true so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Menu not created yet - start when it is
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears the pending flag, so a menu created later does not start a spinner that is no
     * longer wanted.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galravik.californiaradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies: LOADED and EXPANDED install the playlist, NOT_LOADED falls
     * back to expanding from resources, and ERROR with ERROR_EXPANDING stops the spinner. SAVED
     * needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.galravik.californiaradio.Radio94184.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist is replaced, comparing against the old one. For
                // example, a service holding another station's playlist is left alone.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Loaded playlists always start with repeat OFF and the stored shuffle order.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist loadedPlaylist = Radio94184_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Saving right away writes the applied modes to the file.
                    savePlaylist();
                    if (updateService) {
                        // updateService can only be true when audioService is non-null, because of
                        // the first check above.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused track of this playlist resumes the readout blink.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.galravik.californiaradio.Radio94184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.galravik.californiaradio.Radio94184.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist loadedPlaylist = Radio94184_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even if the manager produced no playlist.
                stopRefreshAnimation();
                return;
            }
            // Only ERROR passes this check. Its status extra names a PlaylistStatus, and only
            // ERROR_EXPANDING needs a reaction.
            if (!"com.galravik.californiaradio.Radio94184.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.galravik.californiaradio.Radio94184.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist, so another screen's playback
     * does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.galravik.californiaradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.galravik.californiaradio.extra.STATE");
                intent.getIntExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 0);
                // The STATE extra names a PlayerState constant. Preparing resets the progress and
                // shows pause, Stopped resets and clears the title unless it is the no-track text,
                // Playing refreshes everything, and Paused starts the blink.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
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
                    default:
                        break;
                }
                // The list is redrawn after any state change, so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.galravik.californiaradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0 when absent.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.galravik.californiaradio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track text. While stopped, a real text is blanked
                // unless the title already shows no-track; for example, "Song A" after stop shows
                // nothing.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // Only ERROR passes this check, and its message, when present, replaces the title.
            if (!"com.galravik.californiaradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galravik.californiaradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.galravik.californiaradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and list this task reads; doInBackground accesses
         * them from the worker thread.
         */
        Radio94184 activity;

        /**
         * Reconciles each item's cache record with the files on disk and, when the player is
         * bound, with what it is doing. It returns whether any record changed, and onPostExecute
         * redraws the list only in that case. Each loop stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePreferences.isCachingEnabled();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For a playlist the service does not hold, an empty item is used, so the
                    // isSameAs test below does not mark any row as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A flagged record whose file is gone, or whose caching is off,
                                // loses its flag. A DOWNLOADED record without a flag is flagged
                                // when its file exists and reset to NONE when it does not.
                                if (cacheItem.flagged) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when auto-download is on and they
                                // are downloadable non-streams. A PLAYING or STREAMING state left
                                // on a row that is no longer current becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes STREAMING, PLAYING or PAUSED from the player;
                            // a stopped player leaves it unchanged through continue.
                            if (isCurrentPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only the flag and DOWNLOADED checks run. continue skips
                    // rows that needed no change, so they do not set changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * No redraw after cancellation or when nothing changed, so an idle sync does not rebind
         * every row.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
