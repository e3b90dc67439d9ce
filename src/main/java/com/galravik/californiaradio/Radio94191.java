/*
 * Shows this station's playlist in a list with play, pause and stop controls, and drives playback
 * by sending action intents to a bound AudioService. The playlist is either built at once from
 * resource arrays or, when expandable, loaded, expanded and saved by Radio94191_PlaylistManager,
 * whose results come back as local broadcasts handled by PlaylistManagerReceiver. onStart binds
 * the audio service and registers three local receivers, and onStop undoes both, saves an
 * expandable playlist and cancels pending cache and time updates. Long-pressing a row opens a
 * context menu whose group id picks the action: track info (a progress dialog, then an async
 * lookup, then an info dialog), sharing, downloads, or setting a ringtone, notification or alarm
 * sound after permission checks. Shuffle and repeat choices are written to shared preferences and
 * to both the local and the service playlist.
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
import android.content.res.AssetFileDescriptor;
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
 * Plays the radio streams of this station's playlist and shows them in a list.
 */
public class Radio94191 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    // Passed to StationNames when building the default share text
    int accentColor = -1;

    /**
     * Feature switches read by the context and options menus; the ringtone, notification and alarm
     * entries are only added, and only acted on in onContextItemSelected, while their switch is
     * true.
     */
    private boolean shareOptionEnabled = true;
    private boolean ringtoneOptionEnabled = false;
    private boolean notificationOptionEnabled = false;
    private boolean alarmOptionEnabled = false;
    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar with its icon; when
     * false it removes the share item from the menu.
     */
    private boolean shareMenuVisible = true;

    // Components and subcomponents of the UI
    protected RecyclerView recyclerView;
    /**
     * Also used by saveListState and restoreListScroll, which store and restore the first fully
     * visible row in the activity's preferences.
     */
    protected LinearLayoutManager layoutManager;

    // Track info loading
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view; onSaveInstanceState saves it while dialog
     * 2 shows, onPrepareDialog reapplies it, and it is reset to 0 whenever new info is displayed.
     */
    int trackInfoScrollY;
    /**
     * Values shown by dialog 2; setTrackInfo fills them, onSaveInstanceState and onCreate carry
     * them across recreation, and a null or empty value hides the matching section in
     * onPrepareDialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    // True if track info is showing and needs to be handled on config changes
    boolean showingTrackInfo;
    // Not null if task needs to be canceled
    AudioItem pendingItem;
    /**
     * The running info lookup started while preparing dialog 3; it is cancelled when the progress
     * dialog is cancelled or the activity is destroyed, and cleared when the lookup finishes.
     */
    TrackInfoTask pendingTask;
    // Info about the last web page that returned bad info
    volatile String lastBadHtml;
    // Progress indicator status during async operations
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once it finds the item, and the flag survives
     * recreation through the saved state.
     */
    private boolean progressWhenReady;
    /**
     * Null while the options menu has no refresh item, which is why both refresh animation methods
     * check it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Selects the loading path in onCreate: true means the playlist manager loads, expands and
     * saves the list; false means the list is built at once from the resource arrays.
     */
    private boolean playlistExpandable;

    // Enable automatic playback for this activity after it has loaded
    private boolean autoPlayPending;

    /**
     * Looked up lazily in resetProgress and cleared in onStop; the position broadcast and
     * progressUpdater update only the time text while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.galravik.californiaradio.R.string.Radio94191_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lower-cases the fixed type name and appends "_event", so the result is always "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Private preferences file read by resolvePlaybackOrder and written by setPlaybackOrder and
     * setRepeatMode; it holds PLAYLIST_MODE and REPEAT_MODE as enum constant names.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.galravik.californiaradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * One static checker shared by all instances; isParentReachable asks it with this activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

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
    protected boolean isParentReachable() {
        return (Radio94191.parentChecker.isReachable(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.galravik.californiaradio.R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTextColor) {
        // A swatch colour of -1 leaves the controls' background alone; either way the icon and
        // text colours are reapplied, and a text colour of -1 makes applyThemeColor fall back to
        // the toolbar theme.
        if (vibrantColor != -1) {
            // Set the background color of the player controls
            toolbarColor = vibrantColor;
            // Only the inflated controls layout carries this id, so this is null if the stub
            // failed to inflate.
            LinearLayout controls = (LinearLayout) findViewById(com.galravik.californiaradio.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(vibrantTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Milliseconds between the time updates posted by syncPlaybackState and progressUpdater.
     */
    private static final int POSITION_UPDATE_DELAY = 1000;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    // Save a single Toast instance to avoid spurious messages from buildup.
    private Toast toast = null;

    // Running state
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * ARGB values with alpha 0xdf over white; applyThemeColor replaces the icon colour from the
     * toolbar theme or the swatch.
     */
    private int toolbarIconColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarColor;

    // Binding state
    private boolean serviceBound = false;
    /**
     * Guards against binding twice: set just before bindService in onStart and playTrack, and
     * cleared together with serviceBound in onStop after unbinding.
     */
    private boolean serviceBindRequested = false;
    /**
     * Set and cleared only by cacheConnection's callbacks.
     */
    private boolean audioCacheBound;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi serviceSession;

    // Incoming messages from the services
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Coordinates local broadcast messaging
    private LocalBroadcastManager broadcastManager;

    // The text shown as the track title on the control panel
    private String statusText;

    /**
     * The playlist to be shown in this activity.
     */
    private Playlist playlist;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause sets it back to
     * false.
     */
    private boolean retainingInstance;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // UI elements that may need to be accessed frequently
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * The file action waiting on a permission answer (1 ringtone, 2 notification, 3 alarm) and its
     * row; -1 in either means nothing is pending. Set by requestWriteSettingsPermission and
     * runFileActionWithPermission and reset after every answer.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Rotation of the default display read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * An extra that sets the track index to play when the service is ready.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same content layout that onCreate fills.
        AdLoader.load(this, (LinearLayout) findViewById(com.galravik.californiaradio.R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        // audio_main holds the recycler, the music_controls stub and the ad layout looked up by id
        // later.
        setContentView(com.galravik.californiaradio.R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call comes first because it calls setContentView, and every findViewById
        // below depends on that layout.
        super.onCreate(savedInstanceState);

        // Initialize broadcast messaging
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the action bar title
        setToolbarTitle(com.galravik.californiaradio.R.string.Radio94191_activity_title);
        // Inflate player controls
        ViewStub viewStub = (ViewStub) findViewById(com.galravik.californiaradio.R.id.music_controls);
        // The stub is replaced by the radio controls layout; setInflatedId(-1) leaves the inflated
        // root with the id from its own layout rather than assigning a new one.
        if (viewStub != null) {
            viewStub.setLayoutResource(com.galravik.californiaradio.R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            // A null result means nothing was inflated, so the stub is hidden instead of leaving
            // an empty slot.
            if (viewStub.inflate() == null) {
                // Don't display it if it failed to inflate.
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only while still null and then gets this activity as its click
        // listener; onClick tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.galravik.californiaradio.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.galravik.californiaradio.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.galravik.californiaradio.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Get the recycler view instance
        recyclerView = (RecyclerView) findViewById(com.galravik.californiaradio.R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Still -1 on creation, so the default index from StationNames is taken; the share
        // fallbacks later name the station by this index.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultIndex(this);
        }

        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote; the keys here must match the ones used there
        // exactly, or the values silently fall back to null, false or 0.
        if (savedInstanceState != null) {
            // Restore track info display if it was showing before
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was still running when the activity was torn down counts as showing
            // info, so the stored playlist is then loaded with a maximum age of 0 below.
            if (pendingItem != null) {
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
            // Puts the saved title back on the control panel before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        boolean fromNotification;

        if (intent != null) {
            // AutoPlayTrack names a row to play once both the playlist and the service are ready;
            // -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Auto-play is only armed on a fresh start that did not come from a notification, so
        // rotation or a notification tap leaves the player as it was.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is idle the list is loaded now; when it is busy, its broadcast delivers
        // the result to PlaylistManagerReceiver later.
        if (!Radio94191_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.galravik.californiaradio.R.array.Radio94191_track_types,
                    com.galravik.californiaradio.R.array.Radio94191_track_files);
            if (playlistExpandable) {
                // Load the stored playlist, expanding it if needed
                needRefreshAction = true;
                // Passes 86,400,000 ms (one day) as the maximum age on a normal start; when track
                // info is showing or being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // Same path and settings as expandPlaylist uses, so both routes produce lists for
                // the same playlist.
                playlistExpander.path = "Radio94191/radio_playlist_462573_504518_94191";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        com.galravik.californiaradio.R.array.Radio94191_track_files,
                        com.galravik.californiaradio.R.array.Radio94191_track_titles,
                        com.galravik.californiaradio.R.array.Radio94191_track_descriptions,
                        com.galravik.californiaradio.R.array.Radio94191_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from the saved preference when present; repeat always starts OFF.
                resourceExpander.shuffleMode = resolvePlaybackOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                // The playlist is set before refreshPlaylistView so the adapter is created with it
                // and autoplay can see it.
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The playlist manager is still working on the playlist
            if (savedInstanceState == null) {
                // Expandability is only worked out here on a fresh start; after recreation the
                // saved value is kept, and it also decides whether the refresh action is shown.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        com.galravik.californiaradio.R.array.Radio94191_track_types,
                        com.galravik.californiaradio.R.array.Radio94191_track_files);
            }
            // Resumes the refresh animation for an expansion still in progress; it is only
            // remembered until the menu item exists.
            if (Radio94191_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys then adjust music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Configure ad layout
        AdLoader.load(this, (LinearLayout) findViewById(com.galravik.californiaradio.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Recorded for later use; nothing shown here reads it again.
            displayRotation = display.getRotation();
        }

        // Configure the colors of the media controls
        applyThemeColor(-1);
    }

    /**
     * With -1, the icon colour becomes the primary colour of the toolbar theme attribute, or stays
     * unchanged when that attribute resolves to 0; any other value is used as is. The text colour
     * starts as the icon colour and becomes the theme's accent colour when a theme exists. Only
     * toolbarIconColor is applied to the views below. Example: onCreate passes -1, so a theme
     * whose primary colour is white gives white icons and white title and time text.
     */
    private void applyThemeColor(int preferredIconColor) {
        if (preferredIconColor == -1) {
            int theme = ThemeUtils.resolveAttribute(this, com.galravik.californiaradio.R.attr.toolbar_theme);
            if (theme != 0) {
                preferredIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                toolbarIconColor = preferredIconColor;
            }
        } else {
            toolbarIconColor = preferredIconColor;
        }
        toolbarTextColor = toolbarIconColor;
        int theme = ThemeUtils.resolveAttribute(this, com.galravik.californiaradio.R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarIconColor);
        }

        ImageView playIcon = (ImageView) findViewById(com.galravik.californiaradio.R.id.play);
        if (playIcon != null) {
            // SRC_IN keeps each icon's shape and replaces its pixels with the chosen colour.
            playIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(com.galravik.californiaradio.R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(com.galravik.californiaradio.R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(toolbarIconColor);
        }
        TextView timeText = (TextView) findViewById(com.galravik.californiaradio.R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(toolbarIconColor);
        }
        ImageView stopIcon = (ImageView) findViewById(com.galravik.californiaradio.R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the playlist manager service to read Radio94191_playlist.json, passing maxAgeMillisecs
     * through unchanged; PlaylistManagerReceiver handles PLAYLIST_LOADED by adopting the list and
     * PLAYLIST_NOT_LOADED by calling expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.galravik.californiaradio.Radio94191.PlaylistManager.action.LOAD",
                null /* Uri */,
                this /* Context */,
                Radio94191_PlaylistManager.class);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME",
                "Radio94191_playlist.json");
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Builds the two managed dialogs: 2 shows track info in an inflated layout, and 3 is an
     * indeterminate progress shown while the info is fetched. Managed dialogs are kept per id
     * until removeDialog, which is why the lookup code removes dialog 3 when it is done.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(com.galravik.californiaradio.R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                // Progress dialog while the track info is fetched
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(com.galravik.californiaradio.R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the spinner stops the running lookup and forgets the
                                // item; with no task running nothing further is done.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;
            }
            default:
                // Any other id is left to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return (dialog);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist depends on the manager's stored state, so a resource-built
        // list is left alone.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio94191_PlaylistManager.getStatus(this);
            // EXPANDED means expanded but not yet stored, so expansion runs again; SAVED reloads
            // with the one-day maximum age; other statuses change nothing.
            if (status == PlaylistStatus.EXPANDED) {
                // The playlist was expanded but is not stored yet, so expand it again.
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Animate the refresh action button
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            // Expanding the action view shows the refresh item's progress view.
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        // Remembers the request only when the item does not exist yet, so onCreateOptionsMenu can
        // start it.
        progressWhenReady = startWhenReady;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a later menu creation does not restart the
        // animation.
        progressWhenReady = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save track info, if available.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Written even when null; onCreate then reads back null.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only saved while dialog 2 is showing; otherwise onCreate reads the
        // default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.galravik.californiaradio.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Expands the playlist from the resources and saves it afterwards.
     */
    private void expandPlaylist() {
        // Hands the manager an empty playlist built with the current shuffle order and repeat OFF,
        // plus the resource ids of files, titles, descriptions and types, and asks it to save
        // after expanding. The PLAYLIST_EXPANDED handler later takes the result from
        // getCurrentPlaylist and stops the refresh animation started here.
        Intent intent = new Intent(
                "com.galravik.californiaradio.Radio94191.PlaylistManager.action.EXPAND",
                null /* Uri */,
                getApplicationContext(),
                Radio94191_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Radio94191/radio_playlist_462573_504518_94191";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolvePlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The static current playlist is set before the service is started; the receiver later
        // reads the same static slot.
        Radio94191_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID",
                com.galravik.californiaradio.R.array.Radio94191_track_files);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID",
                com.galravik.californiaradio.R.array.Radio94191_track_titles);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.galravik.californiaradio.R.array.Radio94191_track_descriptions);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.galravik.californiaradio.R.array.Radio94191_track_types);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME",
                "Radio94191_playlist.json");
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Started after the request is sent; the animation is only remembered if the menu does not
        // exist yet.
        startRefreshAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row and player state each time the activity leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change before onPause runs and resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Cancelling here keeps a finished lookup from calling back into a destroyed activity's
        // dialogs.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Fills dialog 2 from the trackInfo fields; a null or empty field hides its
                // heading, divider line and text, while a non-empty one shows all three. The title
                // is never hidden and falls back to the no-title string.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleTextView =
                            (TextView) trackInfoView.findViewById(com.galravik.californiaradio.R.id.title_text);
                    if (titleTextView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(com.galravik.californiaradio.R.string.track_has_no_title));
                        }
                    }
                    View group = trackInfoView.findViewById(com.galravik.californiaradio.R.id.artist_heading);
                    View line = trackInfoView.findViewById(com.galravik.californiaradio.R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(com.galravik.californiaradio.R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                        if (group != null) {
                            group.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (group != null) {
                            group.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    group = trackInfoView.findViewById(com.galravik.californiaradio.R.id.album_heading);
                    line = trackInfoView.findViewById(com.galravik.californiaradio.R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(com.galravik.californiaradio.R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                        if (group != null) {
                            group.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (group != null) {
                            group.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    group = trackInfoView.findViewById(com.galravik.californiaradio.R.id.year_heading);
                    line = trackInfoView.findViewById(com.galravik.californiaradio.R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(com.galravik.californiaradio.R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                        if (group != null) {
                            group.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (group != null) {
                            group.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    group = trackInfoView.findViewById(com.galravik.californiaradio.R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(com.galravik.californiaradio.R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(com.galravik.californiaradio.R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                        if (group != null) {
                            group.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (group != null) {
                            group.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    group = trackInfoView.findViewById(com.galravik.californiaradio.R.id.description_heading);
                    line = trackInfoView.findViewById(com.galravik.californiaradio.R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(com.galravik.californiaradio.R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                        if (group != null) {
                            group.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (group != null) {
                            group.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // After redrawing the new text, restore the scroll position
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(com.galravik.californiaradio.R.id.scrollview);
                            // Only this branch restores the scroll, so a dialog without a
                            // description keeps whatever offset its scroll view already had.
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
                break;
            }
            case 3: {
                final AudioItem audioItem = pendingItem;
                // Starts the lookup that matches the pending item: live streams use
                // StreamInfoTask, asset files read an AssetFileDescriptor, and anything else uses
                // RemoteInfoTask with the URI. Each path returns, so exactly one lookup is started
                // per prepare call.
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Get the info for the live stream
                        if (isDifferentFromLastHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio94191_ShoutcastInfoListener(this, audioItem));
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                        return;
                    }
                    // Get the info for the file
                    pendingItem = audioItem;
                    TrackInfoListener trackListener = new Radio94191_TrackInfoLoadedListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackListener);
                        pendingTask = assetInfoTask;
                        try {
                            String fileName = audioItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Asset paths get the playlist folder as prefix when it is non-empty;
                            // for example folder "music" and file "a.mp3" open "music/a.mp3",
                            // while a null or empty folder opens "a.mp3".
                            String fileNameWithFolder = audioFolder != null && !"".equals(audioFolder)
                                    ? audioFolder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileNameWithFolder)});
                            return;
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and a
                            // Radio94191_ShowTrackInfoTask for the item is posted instead.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Radio94191_ShowTrackInfoTask(this, audioItem));
                            }
                            return;
                        }
                    }
                    // Files that are not assets are looked up by their URI.
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackListener);
                    pendingTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{audioItem.uri});
                    return;
                }
                // With no pending item there is nothing to fetch. The progress dialog is removed
                // and the failure told in a posted call, after this prepare call has returned.
                if (uiHandler != null) {
                    // Posted rather than run now, so dialog 3 is not removed while it is still
                    // being prepared.
                    uiHandler.post(new Radio94191_TrackInfoErrorTask(this));
                }
                break;
            }
            default:
                break;
        }
    }

    private boolean isDifferentFromLastHtml(String url) {
        // False for a null URL or one equal to lastBadHtml; for example, with lastBadHtml null
        // every non-null URL gives true.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Called by the track-info helpers once dialog 3 is gone: the finished lookup is cleared, as
     * showTrackInfo does.
     */
    void clearTrackInfoLookup() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Called by the track-info helpers after they fill the fields: the new info opens at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // Show track info using the data returned from the server
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The lookup is cleared at once, then on the UI thread dialog 3 is replaced by dialog 2
        // filled from setTrackInfo. The scroll and showingTrackInfo must be set before
        // showDialog(2), because onPrepareDialog reads both.
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            setTrackInfo(item, info);
                            // Restart at the top of the description
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isDifferentFromLastHtml(item.uri);
                        }
                    }
            );
        }
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastString;
        // Compared by identity, so only the very instance returned by empty() counts as no info.
        if (info != null && info != ShoutcastInfo.empty()) {
            // Describe the stream's status below the title
            String newLine = System.getProperty("line.separator");
            // The current song is added after a blank line; for example title "Station" and song
            // "Tune" give "Station", two line separators, then "Tune". An empty song leaves just
            // the item title.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + info.getSongTitle() : item.title;
            // A status of 0 picks the offline text and any other value the online text; then come
            // listeners, peak, maximum and bitrate, each on its own line.
            shoutcastString = getString(info.status != 0 ?
                    com.galravik.californiaradio.R.string.metadata_status_online :
                    com.galravik.californiaradio.R.string.metadata_status_offline)
                    + newLine
                    + getString(com.galravik.californiaradio.R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                    + newLine
                    + getString(com.galravik.californiaradio.R.string.metadata_peak_listeners, info.peakListeners)
                    + newLine
                    + getString(com.galravik.californiaradio.R.string.metadata_max_listeners, info.maxListeners)
                    + newLine
                    + getString(com.galravik.californiaradio.R.string.metadata_bitrate, info.bitrate);
        } else {
            // With no stream info only the item title is used and the stream section is emptied,
            // which onPrepareDialog hides.
            trackInfoTitle = item.title;
            shoutcastString = "";
        }
        trackInfoShoutcast = shoutcastString;
        // Artist, album and year are emptied here, so their sections are hidden for info filled by
        // this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the row position and the group id selects the action; an id of -1 is
        // passed to the superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 only records the item and shows dialog 3; the lookup itself starts in
        // onPrepareDialog.
        if (groupId == 6) {
            // Show track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
            case 1: // Ringtone
                // Ringtone, notification and alarm share one path: with system-settings write
                // access the file action runs now; otherwise the user is asked first, and
                // onActivityResult resumes the action.
                if (ringtoneOptionEnabled) {
                    if (canWriteSettings()) {
                        runFileActionWithPermission(1, position);
                    } else {
                        // On M and up, must specifically request permission before taking this action
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // Notification
                if (notificationOptionEnabled) {
                    if (canWriteSettings()) {
                        runFileActionWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // Alarm
                if (alarmOptionEnabled) {
                    if (canWriteSettings()) {
                        runFileActionWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: // Share
                // Sends the track description as plain text; if it came back empty, the station
                // name picked by accentColor is used.
                if (shareOptionEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String intro = describeTrack(audioItem);
                            if (intro.length() == 0) {
                                intro = getString(com.galravik.californiaradio.R.string.listening_to,
                                        StationNames.getName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, intro);
                        } else {
                            Toast.makeText(this,
                                    com.galravik.californiaradio.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                com.galravik.californiaradio.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11: {
                // Download the selected item and play it afterwards
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Downloads are offered only for downloadable items that are not live streams;
                    // other rows fall through silently.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the play intent and the nested reload intent do not replace each
                        // other.
                        int requestCode = RequestCodes.next();
                        Playlist playlistRef = playlist;
                        String title = audioItem.title;
                        // The play intent carries the row, the playlist id, the manager prefix, an
                        // optional title and a PendingIntent that reloads the JSON playlist, so
                        // playback can start once the download finishes.
                        Intent playIntent = new Intent("com.galravik.californiaradio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                        if (playlistRef != null) {
                            playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_ID",
                                    playlistRef.id);
                        }
                        playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio94191_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galravik.californiaradio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio94191_PlaylistManager.createLoadIntent(this,
                                "Radio94191_playlist.json");
                        playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, the download is started directly;
                            // otherwise the same request goes out as a DOWNLOAD intent to the
                            // cache service, with the play PendingIntent as its autoplay action.
                            if (audioCacheService != null) {
                                // Start the download
                                audioCacheService.downloadItem(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                // Fall back to the intent service
                                intent = new Intent(
                                        "com.galravik.californiaradio.AudioCache.action.DOWNLOAD",
                                        null /* Uri */,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.galravik.californiaradio.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.galravik.californiaradio.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download the selected item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the download is requested through an
                        // intent with autoplay off.
                        if (audioCacheService == null) {
                            // Fall back to the intent service
                            intent = new Intent(
                                    "com.galravik.californiaradio.AudioCache.action.DOWNLOAD",
                                    null, // Uri
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.galravik.californiaradio.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Stop the current download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Play the selected track from the playlist
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause the player
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(
                            audioService.getPauseAction(),
                            null /* Uri */,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                // Stop the player
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(
                            audioService.getStopAction(),
                            null /* Uri */,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                // Clear the saved playback position of the selected file
                boolean progressChanged = false;
                // Resetting the service's current track also resets the player; any other row only
                // has its stored progress zeroed, which needs the cache service. The list is only
                // redrawn when something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                        }
                        progressChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                        progressChanged = true;
                    }
                    // Update the view
                    if (progressChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Without a bound cache service the delete goes out as an intent instead.
                        if (audioCacheService == null) {
                            // Fall back to the intent service
                            intent = new Intent(
                                    "com.galravik.californiaradio.AudioCache.action.DELETE",
                                    null /* Uri */,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.galravik.californiaradio.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                // Unknown groups go to the superclass; every handled group returns true below.
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    private void showToast(String s) {
        // Null or empty text shows nothing; the single Toast is created on first use with empty
        // text and then has its text replaced on each call.
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and Cancel; callers tell them apart by the which
        // argument, -1 for the positive and -2 for the negative button.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * type is 1 for ringtone, 2 for notification and 4 for alarm, as in getTypeLabel. Checks run
     * in order: external storage mounted, playlist present, valid row, not a live stream, and a
     * phone for ringtones, each failure showing a toast. When all pass, SetRingtoneService gets
     * the item, the playlist folder and the type.
     */
    private void setItemAsType(int position, int type) {
        // Setting a sound requires external storage
        if (isExternalStorageMounted()) {
            if (playlist != null) {

                // An index out of range is treated like a missing item and gets the error toast.
                AudioItem audioItem = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(com.galravik.californiaradio.R.string.unable_to_set_live_stream,
                                        getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs a phone
                    if (!hasPhoneService() && type == 1) {
                        // Only ringtones need telephony; notification and alarm sounds pass this
                        // check on devices without a phone.
                        Toast.makeText(this,
                                com.galravik.californiaradio.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra(
                            "com.galravik.californiaradio.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra(
                            "com.galravik.californiaradio.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.galravik.californiaradio.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            com.galravik.californiaradio.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // There is no playlist
                Toast.makeText(this,
                        com.galravik.californiaradio.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(com.galravik.californiaradio.R.string.unable_to_set_no_external_storage,
                            getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String title) {
        // The text is kept in statusText even when the view is missing, so onSaveInstanceState
        // still saves it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)
                    findViewById(com.galravik.californiaradio.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String message) {
        // Looked up on first use and kept; onStop does not clear this one.
        if (currentTimeView == null) {
            currentTimeView = (TextView)
                    findViewById(com.galravik.californiaradio.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    /**
     * Moves the playlist's current index first, then, if the adapter has an item at that row and
     * the service is connected, hands the playlist to the service and sends its play action with
     * the row index. Without a connected service only the index moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((audioAdapter != null ? (AudioItem) audioAdapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent startIntent = new Intent(
                    audioService.getPlayAction(),
                    null /* Uri */,
                    this,
                    audioService.getClass());
            startIntent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Clearing the cached title view makes syncPlaybackState write the new now-playing
            // text.
            trackTitleView = null;
            // When not yet bound, binds with the same intent and returns; the connection callback
            // then syncs the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackState();
        }
    }

    // This is called when the user selects an item in the list.
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // This is called when the user long clicks an item in the list.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are only added for a valid row; each entry's item id is the row and its group id
        // the action onContextItemSelected switches on. Track info is offered only when the item
        // exists, and the ringtone entry also needs a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6 /* groupId */, position, 0, com.galravik.californiaradio.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.galravik.californiaradio.R.string.audio_context_menu_title);
            }
            if (ringtoneOptionEnabled && hasPhoneService()) {
                menu.add(1, position, 0, com.galravik.californiaradio.R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionEnabled) {
                menu.add(2, position, 0, com.galravik.californiaradio.R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionEnabled) {
                menu.add(3, position, 0, com.galravik.californiaradio.R.string.audio_context_menu_alarm_sound);
            }
            if (shareOptionEnabled) {
                menu.add(4, position, 0, com.galravik.californiaradio.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.galravik.californiaradio.R.menu.radio_list_options_menu, menu);
        // Share is pinned to the toolbar with its icon when visible, otherwise removed from the
        // menu.
        if (shareMenuVisible) {
            final MenuItem item = menu.findItem(com.galravik.californiaradio.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(com.galravik.californiaradio.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.galravik.californiaradio.R.id.share);
        }

        // The refresh item stays only when a refresh action is needed, and an animation requested
        // before the menu existed starts now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.galravik.californiaradio.R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Hide the refresh menu item.
            refreshMenuItem = null;
            menu.removeItem(com.galravik.californiaradio.R.id.refresh);
        }
        // The superclass variant receives the inflater and false as extra arguments.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always reports that there is no current track.
            case com.galravik.californiaradio.R.id.goto_current_track:
                Toast.makeText(this, com.galravik.californiaradio.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.galravik.californiaradio.R.id.refresh:
                // Saves the scroll first, then expands again from resources, which also saves the
                // result.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.galravik.californiaradio.R.id.repeat_mode_all:
                // The repeat items are only handled when a playlist exists; otherwise they go to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.galravik.californiaradio.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.galravik.californiaradio.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.galravik.californiaradio.R.id.share: {
                String shareText = "";
                // Prefers the service's now-playing text, unless it is the no_track text, followed
                // by the current item's shareable URI; for example text "Song" and URI u give the
                // listening_to string for "Song", a space, then u.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(com.galravik.californiaradio.R.string.no_track))) {
                        shareText = getString(com.galravik.californiaradio.R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                // An empty result falls back to the station name picked by accentColor.
                String text = shareText.length() == 0
                        ? getString(com.galravik.californiaradio.R.string.listening_to,
                        StationNames.getName(this, accentColor)) : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // Both shuffle items return false, so the superclass also receives them.
            case com.galravik.californiaradio.R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.galravik.californiaradio.R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.galravik.californiaradio.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items, and handled ones reporting false, go on to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start so a changed preference takes effect.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service so this activity can control playback
        if (!serviceBound && !serviceBindRequested) {
            // Binds once per start; the flag is cleared in onStop after unbinding. The connection
            // callback does the playlist hand-over and autoplay.
            serviceBindRequested = true;
            Intent serviceIntent = new Intent(
                    "com.galravik.californiaradio.audio.action.START",
                    null /* Uri */,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Receive messages from the services
        if (audioServiceReceiver == null) {
            // Each receiver is registered once and unregistered in onStop, so broadcasts only
            // arrive between onStart and onStop.
            IntentFilter serviceFilter =
                    new IntentFilter("com.galravik.californiaradio.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.galravik.californiaradio.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.galravik.californiaradio.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.galravik.californiaradio.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter(
                    "com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET");
            serviceFilter.addAction("com.galravik.californiaradio.SetRingtoneService.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, serviceFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter(
                    "com.galravik.californiaradio.Radio94191.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceFilter.addAction("com.galravik.californiaradio.Radio94191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter.addAction("com.galravik.californiaradio.Radio94191.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceFilter.addAction("com.galravik.californiaradio.Radio94191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter.addAction("com.galravik.californiaradio.Radio94191.PlaylistManager.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, serviceFilter);
            }
        }

        // Syncs the controls in case the service is already connected.
        syncPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop, except while the manager is itself saving or
        // expanding.
        if (playlistExpandable && !Radio94191_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both binding flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // progressUpdater may be queued on either view, so it is removed from both.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Clearing the cached views forces fresh lookups, and lets syncPlaybackState rewrite the
        // title, after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    void syncPlaybackState() {
        // Does nothing unless the service plays this playlist. With a track, the title is written
        // when the view is not cached, the position shows as formatted time or 0:00 when it is -1,
        // and while playing progressUpdater is rescheduled after 1000 ms; removing it first keeps
        // only one update queued.
        if (audioService != null && isPlayingOurPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String positionText = position != -1 ?
                        TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(positionText);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, POSITION_UPDATE_DELAY);
                }
            } else {
                // Reset the display to 0
                setCurrentTimeText("0:00");
            }
            // The buttons follow isPlaying even when the service has no track.
            updateControlButtons(audioService.isPlaying());
        }
    }

    private void updateControlButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause while this playlist plays, play
        // otherwise.
        boolean enableControls = isPlaying && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.galravik.californiaradio.R.id.play);
        }
        if (playButton != null) {
            if (!enableControls) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.galravik.californiaradio.R.id.pause);
        }
        if (pauseButton != null) {
            if (enableControls) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the service is using the same playlist as this list.
     *
     * @return True if playing.
     */
    private boolean isPlayingOurPlaylist() {
        // Sameness is decided by Playlist.isSameAs, not by reference.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isCachedFilePresent(String fileName) {
        // False without the cache service or for a null or empty name; otherwise true only if a
        // file exists at the path the service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Gives the service the newly loaded playlist, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist does not match the local one, the new list replaces it only
        // if isSameAs holds; the current index is carried over, or looked up by item and then by
        // URI when the stored index no longer points at the playing item. The player state is
        // copied too. A service with no playlist gets the new one directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    // For example, if the service's index 2 no longer holds the playing item and
                    // that item sits at 5 in the new list, the new index becomes 5; if it is not
                    // found, -1 leaves the new list's index as it was.
                    if (playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex),
                            audioService.getCurrentItem())) {
                        // Find the playing item in the new playlist
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playlistIndex = newPlaylist.indexOf(audioItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startBlinking() {
        // A no-op while blinker is null.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Makes the time visible again so it does not stay hidden mid-blink; nothing happens until
        // the time view has been cached.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Looked up here on first use; the time text is reset even when no seek bar exists.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.galravik.californiaradio.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Connection to the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds the service through its serviceRef field. The result is cast to
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Updates title, time and buttons as soon as the service is reachable.
            syncPlaybackState();

            // Blink the time if our playlist is paused
            if (audioService != null && isPlayingOurPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                // Starts blinking the time if this playlist is paused in the service.
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy of the playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Same test as refreshPlaylistView: only play when the service is stopped, or
                // paused on a different playlist.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist; a playlist paused in the service is never restarted.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                // Play the track requested by the intent
                if (autoPlayTrack >= 0) {
                    // The intent's track wins over track 0; both flags are cleared whether or not
                    // playback started, so autoplay is tried at most once. refreshPlaylistView
                    // applies the same rule if the playlist arrives after the connection.
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Otherwise start with the first track on a fresh start
                if (autoPlayPending) {
                    // Track 0 is only played on a fresh start that armed autoPlayPending in
                    // onCreate.
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Sets audio_cache.dat as the active file and calls mergeAndDelete with this
            // activity's Radio94191_cache.dat.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio94191_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            // Both the bound flag and the session are cleared on disconnect.
            serviceSession = null;
        }
    };

    // Toggles the visibility of the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time between visible and invisible; blinkVisible starts false, so
        // the first tick hides it.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Tracks the next visibility the blinker applies; stopBlinking does not reset it.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so its posts run there.
     */
    private final Handler uiHandler = new Handler();

    // Updates the current time and seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms only while playing, on the seek bar when cached, else on
        // the time view, so it stops by itself when playback stops; onStop also removes it. A
        // position of -1 shows 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, POSITION_UPDATE_DELAY);
                    }
                    return;
                }
                // No seek bar. Just show the current time
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, POSITION_UPDATE_DELAY);
                }
            }
        }
    };

    private void savePlaylist() {
        // Puts the current playlist in the manager's static slot, then asks the service to write
        // it to Radio94191_playlist.json.
        final Intent service =
                new Intent(
                        "com.galravik.californiaradio.Radio94191.PlaylistManager.action.SAVE",
                        null /* Uri */,
                        this,
                        Radio94191_PlaylistManager.class);
        service.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME",
                "Radio94191_playlist.json");
        Radio94191_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /*
     * Returns the name of a sound type, used as a parameter to string resources.
     */
    private String getTypeLabel(int type) {
        // Maps type 1, 2 and 4 to label strings; the alarm request code 3 is turned into type 4 by
        // callers, and any other value throws IllegalArgumentException.
        int labelId;
        if (type != 4) {
            switch (type) {
                case 1:
                    labelId = com.galravik.californiaradio.R.string.ringtone;
                    break;
                case 2:
                    labelId = com.galravik.californiaradio.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            labelId = com.galravik.californiaradio.R.string.alarm_sound;
        }
        return getString(labelId);
    }

    private boolean canWriteSettings() {
        // Before Android M there is no separate permission for writing system settings, so true is
        // returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        // Remembers the action and row, then on OK opens the system screen for this package's
        // write-settings access with request code 50, which onActivityResult handles. Cancel, back
        // or any other button forgets the pending action.
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        // Ask the user to allow changing system settings
        showConfirmDialog(getString(com.galravik.californiaradio.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            }
                            case -1: {
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.galravik.californiaradio"));
                                Radio94191.this.startActivityForResult(intent, 50);
                                return;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void runFileActionWithPermission(final int requestCode, final int position) {
        // Second gate after write-settings: the action needs WRITE_EXTERNAL_STORAGE, where a
        // result other than 0 means not granted. With a rationale due, the request waits for OK;
        // otherwise it is requested at once with the action code as request code, answered in
        // onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Explain why the permission is needed before asking again
                showConfirmDialog(getString(com.galravik.californiaradio.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case -2: {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        return;
                                    }
                                    case -1: {
                                        // Uses the stored action code, so
                                        // onRequestPermissionsResult can tell which action was
                                        // waiting.
                                        ActivityCompat.requestPermissions(Radio94191.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        return;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        return;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Already granted: the action runs now, with code 3 mapped to type 4, and the pending
        // state is cleared.
        switch (requestCode) {
            case 1:
                setItemAsType(position, 1);
                break;
            case 2:
                setItemAsType(position, 2);
                break;
            case 3:
                setItemAsType(position, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    // Result of asking for permission to write system settings
    @Override
    public void onActivityResult(int requestCode, int result, Intent intent) {
        // Only code 50 is handled here; the result code is not read because the access is checked
        // again. A grant with both pending values set resumes the action, and denial clears them.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    runFileActionWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, result, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Request codes 1 to 3 are the file action codes; a grant, a first result of 0, runs
            // the action for the remembered row, with 3 becoming type 4. Empty result arrays count
            // as a refusal.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsType(pendingItemIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsType(pendingItemIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsType(pendingItemIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared for every code, including ones passed to the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
        // none.
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks if external storage is available for read/write
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or removed storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setPlaybackOrder(Playlist.ShuffleMode mode, String toastMessage) {
        // Applies the mode to the local and the service playlist, saves it as PLAYLIST_MODE so
        // resolvePlaybackOrder and later builds use it, and shows a toast only for a non-empty
        // message.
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
        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service gets the mode through its setter, the local playlist through its field; the
        // mode is saved as REPEAT_MODE and a toast shows only for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Updates the cache states of the playlist's items
    final class CacheSyncTask extends AsyncTask {

        /**
         * Walks the playlist in the background, lining up each item's cache state with the
         * settings and the player, returns whether anything changed, and redraws the list on the
         * main thread if so. activity must be set before execute; cancelling stops the loop
         * between items.
         */
        Radio94191 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {

                boolean keepDownloads = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                // With the service connected, flags, queued downloads and play states are all
                // reconciled; without it only flags and downloaded states are.
                if (activity.audioService != null) {
                    boolean isOurList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, isCurrentAudio compares against
                    // AudioItem.empty().
                    AudioItem currentItem = isOurList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            boolean isCurrentAudio = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isAvailable(fileUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);
                                // A flagged item keeps its flag only if downloads are kept and the
                                // file exists; an unflagged DOWNLOADED item is flagged when kept,
                                // else reset to NONE.
                                if (cacheItem.flagged) {
                                    // Drop the saved flag if the file is not kept
                                    if (!(keepDownloads && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fileUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fileUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Start queued downloads if they are enabled
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isOurList || !isCurrentAudio)) {
                                    activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // If the service is playing this item, set the state accordingly
                            if (isOurList && isCurrentAudio) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(fileUri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            if (activity.audioCacheService.isAvailable(fileUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);
                                if (cacheItem.flagged) {
                                    // Without the service, changed is set for every available item
                                    // not skipped by continue.
                                    if (keepDownloads && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(fileUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownloads && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fileUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The boxed result is redrawn only if the task was not cancelled and something
            // changed.
            Boolean updatedList = (Boolean) o;
            if (!isCancelled() && updatedList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Send button clicks to the audio service
        Intent intent;
        // Play sends the play action with the playlist's current index, or 0 without a playlist;
        // pause and stop send the service's own actions. All of them need a connected service.
        if (view == null) return;
        int id = view.getId();
        if (id == com.galravik.californiaradio.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(
                        audioService.getPlayAction(),
                        null /* Uri */,
                        this,
                        audioService.getClass());
                intent.putExtra(
                        "com.galravik.californiaradio.extra.TRACK_INDEX",
                        playlist != null ?
                                playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == com.galravik.californiaradio.R.id.pause) {
            if (audioService != null) {
                intent = new Intent(
                        audioService.getPauseAction(),
                        null /* Uri */,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == com.galravik.californiaradio.R.id.stop) {
            if (audioService != null) {
                intent = new Intent(
                        audioService.getStopAction(),
                        null /* Uri */,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == com.galravik.californiaradio.R.id.prev) {
            // Prev and next go through the service only when it plays this playlist; otherwise
            // they move the local index and redraw, or show a toast when there is no playlist.
            if (isPlayingOurPlaylist()) {
                intent = new Intent(audioService.getPrevAction(),
                        null, /* Uri */
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        com.galravik.californiaradio.R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == com.galravik.californiaradio.R.id.next) {
            if (isPlayingOurPlaylist()) {
                intent = new Intent(audioService.getNextAction(),
                        null, /* Uri */
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        com.galravik.californiaradio.R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == com.galravik.californiaradio.R.id.indicator_shuffle) {
            // Toggles from the resolved order, so a saved preference takes priority over the
            // playlist's own mode.
            if (resolvePlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.galravik.californiaradio.R.string.audio_shuffle_is_on));
            } else {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.galravik.californiaradio.R.string.audio_shuffle_is_off));
            }
        } else if (id == com.galravik.californiaradio.R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF; no playlist or a null mode counts as
            // OFF.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null && playlist.repeatMode != null) {
                repeatMode = playlist.repeatMode;
            }
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(com.galravik.californiaradio.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.galravik.californiaradio.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(com.galravik.californiaradio.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    //
    // Incoming service message receivers
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED adopts the manager's playlist, hands it to the service, redraws, saves and syncs
         * the controls; NOT_LOADED expands from resources; EXPANDED does the same as LOADED
         * without saving or syncing, then stops the animation; ERROR with status ERROR_EXPANDING
         * stops the animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.californiaradio.Radio94191.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Only hand the playlist to the service if it isn't using another one
                boolean attachToService = true;
                // Decided against the old local playlist, before it is replaced below: false with
                // no service, or when the service holds a playlist that is not the same as ours; a
                // service with no playlist gives true.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = resolvePlaybackOrder();
                Playlist loadedPlaylist = Radio94191_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Use the loaded copy in this activity.
                    playlist = loadedPlaylist;
                    // Repeat is set to OFF and shuffle to the resolved order on every load.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Saved right after loading, so the stored file matches the list in use.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackState();
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.galravik.californiaradio.Radio94191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The playlist is not stored yet, so expand it from the resources.
                expandPlaylist();
                // Expansion then replies with PLAYLIST_EXPANDED.
                return;
            }
            if ("com.galravik.californiaradio.Radio94191.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean attachToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = resolvePlaybackOrder();
                Playlist expandedPlaylist = Radio94191_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // Use the expanded copy in this activity.
                    playlist = expandedPlaylist;
                    // Same settings as after loading.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!"com.galravik.californiaradio.Radio94191.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.galravik.californiaradio.Radio94191.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String playlistStatus = intent.getStringExtra(
                        "com.galravik.californiaradio.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistState = PlaylistStatus.valueOf(playlistStatus);
                    switch (playlistState) {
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

    private void refreshPlaylistView() {
        // Creates the adapter on the first call and afterwards only swaps its playlist, then
        // restores the saved scroll row.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this, this,
                            playlist,
                            com.galravik.californiaradio.R.layout.audio_list_row_radio94191));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the saved list index
        restoreListScroll();

        // Autoplay only runs here when the service is already connected; otherwise the flags are
        // left for onServiceConnected, which uses the same stopped or paused-elsewhere rule.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    // Start the track specified in the intent
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared whether or not it started, so it is tried at most
                // once.
                autoPlayTrack = -1;
            } else {
                // Without a pending fresh-start autoplay, returns before autoPlayPending is
                // touched.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    // Start playing from the first track
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void restoreListScroll() {
        // Reads listIndex from the activity's own preferences; a missing value gives 0, the top
        // row.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no fully visible row and is stored as 0. The player state name and current
            // index are stored too, which needs playlist.playerState to be non-null when a
            // playlist exists.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode resolvePlaybackOrder() {
        // Order of choice: saved PLAYLIST_MODE, else the local playlist's mode, else the
        // service's, else SEQUENTIAL. valueOf throws for a stored name that is not a ShuffleMode
        // constant.
        SharedPreferences settings = getAudioPrefs();
        String savedOrder = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode playbackOrder = savedOrder != null ? Playlist.ShuffleMode.valueOf(savedOrder) : null;
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playbackOrder = audioService.getShuffleMode();
            } else {
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED updates title,
     * buttons, blinking and time for each player state and redraws the list; POSITION_CHANGED
     * shows the seek position; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("com.galravik.californiaradio.broadcast.STATE_CHANGED".equals(action)) {
                // Update the controls to reflect the play state
                String playState = intent.getStringExtra("com.galravik.californiaradio.extra.STATE");
                // A missing or unknown STATE makes valueOf below throw.
                intent.getIntExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(playState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControlButtons(false);
                        stopBlinking();
                        // Clears the title on stop unless it already shows the no_track text.
                        if (statusText != null &&
                                !statusText.equals(getString(com.galravik.californiaradio.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        syncPlaybackState();
                        updateControlButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updateControlButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Redrawn after every state change so rows can show the new play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.galravik.californiaradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int audioPosition = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(audioPosition);
                    setCurrentTimeText(TimeFormatter.format(audioPosition));
                    return;
                }
                // Show elapsed time when there is no seek bar
                int audioPosition = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(audioPosition));
                return;
            }
            if ("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newNowPlayingText =
                        intent.getStringExtra("com.galravik.californiaradio.extra.NOW_PLAYING_TEXT");
                if (newNowPlayingText != null && newNowPlayingText.length() != 0) {
                    // Keep the title empty while stopped
                    if (audioService != null && audioService.getPlayerState() ==
                            AudioService.PlayerState.Stopped && statusText != null &&
                            !statusText.equals(getString(com.galravik.californiaradio.R.string.no_track))) {
                        // While stopped, new text only clears the title unless the title is the
                        // no_track text; empty or missing text becomes no_track.
                        newNowPlayingText = "";
                    }
                } else {
                    newNowPlayingText = getString(com.galravik.californiaradio.R.string.no_track);
                }
                setTrackTitle(newNowPlayingText);
                return;
            }
            if (!"com.galravik.californiaradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galravik.californiaradio.broadcast.ERROR".equals(action)) {
                final String errStatusText =
                        intent.getStringExtra("com.galravik.californiaradio.extra.ERROR_MESSAGE");
                if (errStatusText != null) {
                    // A missing error message leaves the title as it is.
                    setTrackTitle(errStatusText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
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

    /*
     * Returns a description of a track.
     */
    private String describeTrack(AudioItem audioItem) {
        // Builds "title (artist, album, year)" from the non-empty parts, appends the URI when
        // shareable, and wraps the result in listening_to. For example title "T", artist "A" and
        // year "Y" give "T (A, Y)"; with no title, a non-empty URI is used alone; a null item
        // gives an empty description, still wrapped.
        String getDescription = "";
        if (audioItem != null) {
            String describeTitle = audioItem.title;
            if (describeTitle != null && describeTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    describeTitle += " (";
                    if (hasArtist) {
                        describeTitle += artist;
                        if (hasAlbum) {
                            describeTitle += ", " + album;
                        }
                        if (hasYear) {
                            describeTitle +=
                                    ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            describeTitle += album;
                            if (hasYear) {
                                describeTitle +=
                                        ", " + year;
                            }
                        } else if (hasYear) {
                            describeTitle += year;
                        }
                    }
                    describeTitle += ")";
                }
                // A shareable URI is joined with a space, or used alone when the description is
                // empty.
                getDescription = audioItem.hasShareableUri() ? (describeTitle.length() > 0 ? describeTitle + " " :
                        describeTitle) + audioItem.uri : describeTitle;
            } else {
                String itemUri = audioItem.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    getDescription = audioItem.uri;
                }
            }
        }
        return getString(com.galravik.californiaradio.R.string.listening_to, getDescription);
    }
}
