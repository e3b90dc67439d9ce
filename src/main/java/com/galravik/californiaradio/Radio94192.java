/*
 * Shows a radio playlist in a RecyclerView and drives playback through AudioService, which it
 * binds in onStart and unbinds in onStop. Cache actions go to AudioCacheService, directly when
 * cacheService is set and otherwise through intents. The playlist comes from one of two places:
 * for an expandable playlist, the playlist manager service loads or expands a JSON file and
 * answers with local broadcasts that PlaylistManagerReceiver turns into the shown and queued
 * playlist; otherwise it is built at once from resource arrays. Controls send command intents to
 * the service, and AudioServiceReceiver turns state, position, title and error broadcasts into UI
 * updates. Auto-play waits until both the playlist and the service binding exist. Context-menu
 * actions share a track, set it as a sound once the settings and storage permissions are granted,
 * download it, or show its info through managed dialogs 2 and 3.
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
 * Acts as the click listener for the playback controls and as the row-click and context-menu
 * listener that PlaylistAdapter calls back into.
 */
public class Radio94192 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Used both to lay out the list and to save and restore the first fully visible row across
     * visits.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Called by PlaylistAdapter when a row is tapped; a negative position (no row) is ignored so
     * playTrack never gets an invalid index.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        // Set current track and start playing.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id names the action (6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the row position, and
     * onContextItemSelected decodes both. For example, a ringtone entry on row 5 is group 1 with
     * id 5, which leads to requestSetRingtone(1, 5).
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // With no playlist or an out-of-range position the menu is left empty, with no header and
        // no entries.
        if (playlist == null || ! playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        // The track-info entry needs an item to show info for, so a null item only gets the
        // generic header.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is also hidden on devices without telephony; since ringtoneAllowed,
        // notificationAllowed and alarmAllowed start false, by default only track info and share
        // appear.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and a fixed key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Index of the station used for the fallback share text; -1 means not chosen yet, and onCreate
     * replaces it with the default index from StationNames.
     */
    int sourceId = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker whether the parent is reachable, passing this activity and
        // the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Read from resources on each call, so it follows the current locale.
        return getString(R.string.Radio94192_activity_title);
    }

    @Override
    public String [] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Null until onCreateOptionsMenu finds the refresh item; spinner calls made before then are
     * deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested before the menu existed; onCreateOptionsMenu starts it
     * later, and the flag is saved in the instance state so a recreated activity resumes the
     * spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Set when the activity is retained for a configuration change and cleared again in onPause.
     */
    private boolean configChanging;

    private static boolean enabled = true;

    /**
     * The playlist shown in the list. After binding it can be replaced by the service's own queue
     * object when the two are the same playlist, so later index changes affect both.
     */
    private Playlist playlist;
    /**
     * Obtained from the binder in audioConnection; onDestroy clears it, but onStop only unbinds,
     * so the old reference stays until the next connection replaces it.
     */
    private AudioService audioService;
    /**
     * audioServiceBound and audioServiceStarted together stop onStart from calling bindService a
     * second time before the first binding connects; both are reset when onStop unbinds.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;
    /**
     * Set only by cacheConnection; while it is null, download, delete and download-and-play fall
     * back to starting AudioCacheService with intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheSession;
    private AudioServiceReceiver audioServiceReceiver;
    private Radio94192.CacheSyncTask cacheTask;
    private Radio94192.PlaylistManagerReceiver playlistReceiver;
    private Radio94192.SetRingtoneReceiver ringtoneReceiver;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Refreshed from PodcastPreferences in each onStart; the service intents built here pass
     * player type 3 directly.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These four flags gate which context-menu entries are added and are checked again in
     * onContextItemSelected, so a stale menu item cannot act once a flag is off.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share item is forced onto the toolbar with an icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareMenuShown = true;
    /**
     * True while the track-info dialog (id 2) is showing; it is saved across recreation, and when
     * set, onCreate asks for a playlist load with a max age of 0 instead of 24 hours.
     */
    boolean showingTrackInfo;

    /**
     * Inflated once in onCreateDialog(2) and then filled on each onPrepareDialog(2);
     * onSaveInstanceState also reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These strings feed the sections of dialog 2; a null or empty value hides that section's
     * heading, line and text. All of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, saved on rotation and reapplied after layout in
     * onPrepareDialog; set to 0 whenever new info is filled in.
     */
    int trackInfoScrollY;

    /**
     * The item whose info dialog 3 is fetching; non-null means a lookup is in progress. It is
     * parcelled under "GettingTrackInfo", so a recreated activity reopens the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI by isNewHtml; when they are equal, dialog 3 shows the
     * saved values and starts no network fetch. Declared volatile, so a write from another thread
     * is visible to the main thread.
     */
    volatile String lastBadHtml;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Whether the playlist comes from the manager service (load or expand) rather than being built
     * from resources in onCreate; it drives saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Stores the shuffle mode in up to three places: the shown playlist, the service's queue
     * (which may be a different object) and the PLAYLIST_MODE preference, which getPlaylistMode
     * reads first. commit writes synchronously, so a later getPlaylistMode sees the new value at
     * once.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist queue = null;
        if (audioService != null) {
            queue = audioService.getPlaylist();
        }
        if (queue != null) {
            queue.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        // Menu-driven changes pass null and stay silent; the toolbar shuffle indicator passes a
        // message and gets a toast.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except the service gets the mode through setRepeatMode
     * rather than a field write; the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Runs when bindService connects. It takes the service from the binder, refreshes the
     * controls, reconciles the service's queue with the shown playlist, and then runs any
     * auto-play still pending.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's serviceRef, and its get may yield null, so every
            // later use below checks audioService first.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;
            updatePlaybackUi();
            // If the service is paused on this playlist, the elapsed time blinks to show the
            // paused state.
            if ((audioService != null) && (isPlayingThisPlaylist())
                    && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist queue = audioService.getPlaylist();
                // An empty service queue simply takes this playlist, with auto-start off, so
                // binding alone never starts playback.
                if ((queue == null) || (queue.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(queue)) {
                    playlist = queue;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(queue);
                    }
                }
                // Pending auto-play runs only once: an explicit track from the launching intent
                // wins over the default of track 0. Both markers are cleared so a rebind after
                // onStart does not start playback again. As in refreshList, playback starts only
                // when the service is stopped, or paused on another playlist.
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Worked cases: service stopped, auto-play runs; paused on another playlist, it
                // runs; paused on this playlist, it does not; playing anything, it does not.
                boolean canAutoPlay = ((audioService.isStopped()) || ((audioService.isPaused()) && (! isCurrentPlaylist)));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio94192.this.playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        Radio94192.this.playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference, so code guarded
            // only by audioService != null can still reach a disconnected service.
            audioServiceBound = false;
        }
    };

    /**
     * Once connected it selects the shared cache file and then calls mergeAndDelete on this
     * activity's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio94192_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Both the bound flag and the cache session are dropped, so nothing keeps using a
            // session from a dead connection.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * A mostly opaque white ARGB default for the control tint; applyColorTheme replaces both
     * colors with theme or swatch colors.
     */
    private int controlColor = 0xdfffffff;
    private int controlColorAlt = 0xdfffffff;

    /**
     * One Toast object is reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null; // For re-usable toast.

    /**
     * Sets up the controls and the list, restores the saved UI state, decides how the playlist is
     * obtained, and loads the ad and the theme colors. Service binding and receivers wait for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio94192_activity_title);

        // Replace the placeholder music_controls layout with a specialized version.
        ViewStub controlsPlaceholder = (ViewStub) findViewById(R.id.music_controls);
        if (controlsPlaceholder != null) {
            controlsPlaceholder.setLayoutResource(R.layout.radio_controls);
            controlsPlaceholder.setInflatedId(-1);
            View controlsView = controlsPlaceholder.inflate();
            if (controlsView == null) {
                controlsPlaceholder.setVisibility(View.GONE);
            }
        }
        // Set up the play and pause view event listeners and toggle button states.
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

        // Save a reference to the RecyclerView to make things fast and easy.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size,
        // which lets it skip relayout of the view itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = StationNames.getDefaultIndex(this);
        }

        // trackInfoPending is true when the info dialog was showing or a lookup was still running,
        // and it later forces a fresh playlist load (max age 0).
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // A restored status text goes back into the title view at once, so the title survives
            // rotation before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent named no track; an explicit index wins over the
            // default auto-play of track 0 once the playlist and service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is armed only on a fresh launch that did not come from the
        // notification; a rotation (saved state present) or a notification tap never restarts
        // playback.
        autoPlayPending = (savedInstanceState == null) && (! fromNotification);

        // While the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist. The expandable flag is computed only on first
        // creation, since on recreation it came from the bundle.
        if (Radio94192_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio94192_track_types, R.array.Radio94192_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio94192_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // With the manager idle, an expandable playlist is loaded from its saved JSON with a
            // 24-hour (86,400,000 ms) max age, or 0 when the info dialog is involved.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio94192_track_types, R.array.Radio94192_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000L; // 24 hours
                if ((showingTrackInfo) || (trackInfoPending)) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once; repeat starts OFF and shuffle comes from getPlaylistMode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio94192/radio_playlist_462573_504518_94192";
                expander = expander.withResources(this, R.array.Radio94192_track_files,
                        R.array.Radio94192_track_titles, R.array.Radio94192_track_descriptions, R.array.Radio94192_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Keeps the display rotation as of creation; it stays -1 if no default display is
            // returned.
            displayRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take the control color from the toolbar theme instead of a
        // swatch.
        applyColorTheme(-1);
    }

    /**
     * When the activity comes back from stopped, an expandable playlist is refreshed from the
     * manager's status: EXPANDED leads to a new expansion, SAVED to a 24-hour load, and other
     * statuses to nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio94192_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the UI state that onCreate restores, using the same keys, so key names must stay in
     * step between the two methods.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog here, because trackInfoScrollY is only
        // updated when the dialog is set up or saved.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels an in-flight info lookup so it does not report to a destroyed activity; dropping
     * audioService ends this activity's hold on the service object.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Background pass that brings each playlist item's cache record in line with whether its file
     * still exists and what the service is playing. doInBackground dereferences activity without a
     * null check, so it must be assigned before execute; it returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio94192 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // The isCachingEnabled flag decides whether flagged or downloaded files count as
                // saved; the isAutoDownloadEnabled flag decides whether queued items start
                // downloading.
                boolean clearCache = CachePreferences.isCachingEnabled();
                boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used as the
                    // current one, so sameItem is false for every row.
                    AudioItem currentItem = ((isPlayingThisPlaylist)? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String from_uri = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isAvailable(from_uri)) {
                                CacheItem ci = activity.cacheService.getItem(from_uri);
                                // A flagged item stays flagged only if caching is on and its file
                                // exists; otherwise the flag is cleared. For example, with caching
                                // off every flagged item is unflagged.
                                if (ci.flagged) {
                                    boolean saved = ((clearCache) && (activity.canReadCacheItem(ci.fileName)));
                                    if (! saved) {
                                        activity.cacheService.setItemFlag(from_uri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean saved = ((clearCache) && (activity.canReadCacheItem(ci.fileName)));
                                    if (saved) {
                                        activity.cacheService.setItemFlag(from_uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(from_uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // Queued items start downloading only with auto-download on, and
                                // only if downloadable and not a live stream.
                                if ((queueEnabled) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (! item.type.isLiveStream())) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else {
                                    // A PLAYING or STREAMING mark left on an item the service is
                                    // not playing now is turned into STOPPED.
                                    if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                            && ((! isPlayingThisPlaylist) || (! sameItem))) {
                                        activity.cacheService.setItemStatus(from_uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The item the service is on gets its live status here even when
                            // isAvailable was false for it, so the current row always shows
                            // playing, streaming or paused.
                            if ((isPlayingThisPlaylist) && (sameItem)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(from_uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(from_uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(from_uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the flag reconciliation runs; each continue skips an
                    // item whose record was left as it was, so changed stays false for it.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String from_uri = item.uri;
                            if (activity.cacheService.isAvailable(from_uri)) {
                                CacheItem ci = activity.cacheService.getItem(from_uri);
                                if (ci.flagged) {
                                    boolean saved = ((clearCache) && (activity.canReadCacheItem(ci.fileName)));
                                    if (! saved) {
                                        activity.cacheService.setItemFlag(from_uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean saved = ((clearCache) && (activity.canReadCacheItem(ci.fileName)));
                                    if (saved) {
                                        activity.cacheService.setItemFlag(from_uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(from_uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService2 = activity.cacheService;
            }
            return changed;
        }

        /**
         * The adapter is refreshed only for an uncancelled pass that changed something, which
         * avoids a full redraw after a no-op sync.
         */
        @Override
        protected final void onPostExecute(final Boolean changed) {
            if ((! isCancelled()) && (changed) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
            return;
        }
    }

    /**
     * Saves the scroll position and current track each time the screen leaves the foreground, so
     * restoreScrollPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        configChanging = false;
    }

    /**
     * A cache item counts as readable when its file exists at the path the cache service gives;
     * without a cache service, or with a null or empty name, it returns false.
     */
    private boolean canReadCacheItem(String fileName) {
        boolean readable = false;
        if ((cacheService != null) && (fileName != null) && (fileName.length() > 0)) {
            File file = new File(cacheService.getFilePath(fileName));
            readable = file.exists();
        }
        return readable;
    }

    /**
     * Binds to the audio service and registers the three local receivers; each registration runs
     * only when its receiver field is null, so repeated onStart calls never register twice, and
     * onStop undoes all of it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action and player type 3 go in the bind intent; BIND_AUTO_CREATE creates the
        // service if it is not already running.
        if ((! audioServiceBound) && (! audioServiceStarted)) {
            audioServiceStarted = true;
            Intent intent = new Intent("com.galravik.californiaradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.californiaradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.californiaradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.californiaradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.californiaradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio94192.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.californiaradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio94192.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.californiaradio.Radio94192.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.californiaradio.Radio94192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.californiaradio.Radio94192.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.californiaradio.Radio94192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.californiaradio.Radio94192.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio94192.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls with whatever service reference is already held; the binding
        // callback refreshes them again once the connection completes.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist, stops the background cache pass, unbinds, unregisters receivers and
     * stops the progress loop. Broadcasts sent while stopped are therefore missed, and onStart's
     * updatePlaybackUi catches the UI up.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so two writers never
        // race on the same JSON file.
        if ((playlistExpandable) && (! Radio94192_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            // Both flags are reset so the next onStart binds again.
            audioServiceBound = false;
            audioServiceStarted = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // progressUpdater may have been posted on either view, so both queues are cleared to end
        // the one-second loop.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Help the garbage collector.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * -1 takes the control color from the toolbar theme's primary color; any other value is a
     * swatch color used as is. The alternate color falls back to the control color when no toolbar
     * theme attribute resolves.
     */
    private void applyColorTheme(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            controlColor = swatchColor;
        }

        controlColorAlt = controlColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN replaces the icon's own color with the tint while keeping its shape.
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * -1 means no action bar color was found, so only the control tint is updated and the control
     * background is left unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int swatchColor) {
        if (actionBarColor != -1) {
            toolbarColor = actionBarColor;

            // Set the playback-controls background color.
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the toolbar menu, forces share onto the bar when enabled, and keeps refresh only
     * for expandable playlists. A spinner requested before the menu existed is started here, now
     * that the refresh item can be expanded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled starts true for actions fully handled here; shuffle, repeat and unknown items set it
     * false so super.onOptionsItemSelected also sees them.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh: {
                    // The scroll position is saved before re-expansion so the reloaded list can
                    // return to the same spot.
                    saveListPosition();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat changes are applied only when a playlist exists; otherwise the item is passed
            // on to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // The share text prefers the service's now-playing title plus a shareable URI, then a
            // description of the playlist's current item, and then the station name. For example,
            // now-playing "X" with URI "u" gives the listening_to text for "X" followed by " u".
            case R.id.share: {
                    // This local statusText hides the field of the same name, so sharing never
                    // changes the shown title.
                    String statusText = "";
                    String sd_title = "";
                    if ((audioService != null) && (audioService.hasTrack())) {
                        sd_title = audioService.getNowPlayingText();
                        // A title equal to the no_track text counts as no title, so "listening to"
                        // is never shared with the placeholder.
                        if ((sd_title != null) && (sd_title.length() > 0) && (! sd_title.equals(getString(R.string.no_track)))) {
                            statusText = getString(R.string.listening_to, sd_title);
                        }
                        AudioItem item2 = audioService.getCurrentItem();
                        if ((item2 != null) && (item2.hasShareableUri())) {
                            if (statusText.length() > 0) {
                                statusText += " ";
                            }
                            statusText += item2.uri;
                        }
                    } else {
                        if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                            statusText = describeItem(playlist.getCurrentItem());
                        }
                    }
                    if (statusText.length() == 0) {
                        statusText = getString(R.string.listening_to, StationNames.getName(this, sourceId));
                    }

                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                    startActivity(shareIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        return ((handled) || (super.onOptionsItemSelected(item)));
    }

    /**
     * Builds the two managed dialogs. Dialog 2 is created once and then refilled on each show;
     * dialog 3 is a progress dialog whose cancel also cancels the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: { // Track info.
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    dialog = new AlertDialog.Builder(this)
                                     .setView(trackInfoView)
                                     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                         // Both closing paths clear showingTrackInfo, so rotation
                                         // after closing does not reopen the dialog.
                                         @Override
                                         public final void onClick(DialogInterface dialog, int id) {
                                             showingTrackInfo = false;
                                         }
                                     })
                                     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                         @Override
                                         public final void onCancel(DialogInterface dialog) {
                                             showingTrackInfo = false;
                                         }
                                     })
                                     .create();
                }
                break;
            case 3: { // Progress indicator when getting track info.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface arg0) {
                            // Cancelling releases the task and item, and removeDialog makes the
                            // next showDialog(3) recreate and re-prepare the dialog, which starts
                            // a new lookup.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    dialog = progressDialog;
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called before each showing: dialog 2 is filled from the trackInfo fields, and dialog 3
     * starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track info.
                // Each of the five sections shows its heading, rule and text only when its string
                // is non-empty, so switching between tracks never leaves old rows visible.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String titleText = getString(R.string.track_has_no_title);
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText = trackInfoTitle;
                        }
                        titleView.setText(titleText);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)){
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)){
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)){
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)){
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)){
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because the new description has not been
                                // laid out yet; scrolling at once would be clamped to the old
                                // content height.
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: { // Progress indicator when getting track info.
                    AudioItem item = pendingItem;
                    if (item != null) {
                        // For a live stream, a URI equal to lastBadHtml is not fetched again and
                        // the saved values are shown instead.
                        if (item.type.isLiveStream()) {
                            if (isNewHtml(item.uri)) {
                                // A live stream: fetch its metadata.
                                pendingItem = item;
                                StreamInfoTask htmlTask = new StreamInfoTask(new Radio94192_ShoutcastInfoListener(this, item));
                                trackInfoTask = htmlTask;
                                htmlTask.execute(item.uri);
                            } else {
                                // No new info, so use the saved values.
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        } else {
                            pendingItem = item;
                            TrackInfoListener listener = new Radio94192_TrackInfoLoadedListener(this, item);
                            // An asset is opened relative to the playlist folder; for example,
                            // folder "music" and URI "a.mp3" open "music/a.mp3".
                            if ((item.isAsset())) {
                                // An audio file in the app's assets.
                                AssetInfoTask shoutcastTask = new AssetInfoTask(listener);
                                trackInfoTask = shoutcastTask;
                                try {
                                    String from_uri = item.uri;
                                    String folder = ((playlist != null)? playlist.folder : null);
                                    if ((folder != null) && (! "".equals(folder))) {
                                        from_uri = folder + "/" + from_uri;
                                    }
                                    AssetFileDescriptor taskFd = getAssets().openFd(from_uri);
                                    shoutcastTask.execute(taskFd);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Radio94192_ShowTrackInfoTask(this, item));
                                    }
                                }
                            } else {
                                // Other URL
                                RemoteInfoTask cacheTask = new RemoteInfoTask(listener);
                                trackInfoTask = cacheTask;
                                cacheTask.execute(item.uri);
                            }
                        }
                    } else {
                        // Removal and the failure toast are posted rather than done inline, because
                        // this runs while the dialog is being prepared for showing.
                        if (handler != null) {
                            handler.post(new Radio94192_TrackInfoErrorTask(this));
                        }
                    }
                }
                break;
            default:
                // Nada.
                break;
        }
    }

    /**
     * Decodes the group id as the action and the item id as the row position, as set up in
     * onCreateItemContextMenu; an id of -1 is not a row entry and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    if (ringtoneAllowed) {
                        // Both the ringtone-type entries and the settings permission path end in
                        // requestSetRingtone with the same type, which later maps 1, 2 and 3 to
                        // sound types 1, 2 and 4.
                        if (canWriteSettings()) {
                            requestSetRingtone(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2: // Notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetRingtone(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3: // Alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetRingtone(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4: // Share link
                    if (shareAllowed) {
                        Intent intent = null;
                        String sd_title = "";
                        if (playlist != null) {
                            AudioItem data = (AudioItem) playlist.getItem(position);
                            if (data != null) {
                                // describeItem wraps the text in listening_to; the station name is
                                // used only when that comes back empty.
                                sd_title = describeItem(data);
                                if (sd_title.length() == 0) {
                                    sd_title = getString(R.string.listening_to, StationNames.getName(this, sourceId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sd_title);
                            } else {
                                Toast.makeText(Radio94192.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio94192.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: { // Track info
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(position);
                            if (currentItem != null) {
                                // Setting pendingItem before showDialog(3) is what lets
                                // onPrepareDialog start the lookup for this row.
                                pendingItem = currentItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;
                // Downloads a track and then plays it: the cache service gets a PendingIntent that
                // starts AudioService with this track index, playlist id and manager prefix, plus
                // a second PendingIntent that reloads the playlist JSON first.
                case 11: { // Download and play
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if ((item2 != null) && (item2.isDownloadable()) && (! item2.type.isLiveStream())) {
                            PendingIntent playIntent = null;
                            // Each PendingIntent gets its own request code from RequestCodes.
                            // PendingIntents with equal intents and the same request code would be
                            // merged, and one track's extras would overwrite another's.
                            int callerId = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String caption = item2.title;
                            Intent intent = new Intent("com.galravik.californiaradio.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", position);
                            intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_MANAGER_PREFIX", Radio94192_PlaylistManager.getPrefix());
                            if ((caption != null) && (! caption.isEmpty())) {
                                intent.putExtra("com.galravik.californiaradio.extra.TITLE", caption);
                            }
                            Intent loadIntent = Radio94192_PlaylistManager.createLoadIntent(this, "Radio94192_playlist.json");
                            intent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            playIntent = PendingIntent.getService(this, callerId, intent, 0);
                            if (playIntent != null) {
                                // When the cache service is not bound, the same request travels as
                                // a DOWNLOAD intent with AUTOPLAY true, so the result is the same
                                // either way.
                                if (cacheService != null) {
                                    cacheService.downloadItem(item2.uri, false, true, playIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", item2.uri);
                                    cacheIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // A plain download with no play afterwards; live streams and non-downloadable
                // items are skipped.
                case 12: // Download
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if ((item2 != null) && (item2.isDownloadable()) && (! item2.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.startDownload(item2.uri);
                            } else {
                                Intent intent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Only acts while the cache service is bound; the intent fallback used by the
                // other download cases is not used here.
                case 13: // Make playable
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item2 = ((playlist != null)? (AudioItem) playlist.getItem(position) : null);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case 14: // Play
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds, so a long-press on another row cannot stop unrelated playback.
                case 16: // Pause
                    if ((audioService != null) && (playlist != null)
                            && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: { // Stop
                    if ((audioService != null) && (playlist != null)
                            && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Resetting the current track rewinds the service and zeroes its saved progress;
                // any other row only has its saved progress set to 0, keyed by getItemKey.
                case 18: { // Reset
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemKey(position), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemKey(position), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: // Delete
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.galravik.californiaradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", item2.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(item2.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return super's answer at once and skip the handled = true
                    // below.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * These controls are looked up lazily and dropped in onStop.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * The last text put in the title view; it is saved across recreation and checked by the
     * Stopped and now-playing handlers.
     */
    private String statusText;
    /**
     * -1 means no explicit track to auto-play; reset to -1 after one use.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private int displayRotation = -1;

    /**
     * Play, pause and stop always go through the service; previous and next only move the local
     * selection when the service is on another playlist.
     */
    @Override
    public void onClick(final View button) {
        if (button == null) {
            return;
        }
        int id = button.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before the play intent, so the index refers
                // to this list; without a playlist the index defaults to 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX",
                        ((playlist != null)? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // With the service on another playlist, only the shown selection moves, and
                // nothing starts playing.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode through getPlaylistMode and flips it, with a toast
            // confirming the new state.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, this.getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; a missing playlist or a
            // null mode counts as OFF.
            Playlist.RepeatMode repeat = (((playlist != null) && (playlist.repeatMode != null))? playlist.repeatMode : Playlist.RepeatMode.OFF);
            switch (repeat) {
                case OFF:
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    // This is the runnable code to update the audio progress every second.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 means the position is unknown, and the time shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1 * 1000); // 1000 = 1 second
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1 * 1000); // 1000 = 1 second
                    }
                }
            }
        }
    };

    /**
     * Finds the time view on first use; if the layout has none, the text is silently dropped.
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
     * Brings title, time and buttons in line with the service, but only when the service is on
     * this playlist.
     */
    void updatePlaybackUi() {
        if ((audioService != null) && (isPlayingThisPlaylist())) {
            boolean isPlaying = audioService.hasTrack();
            if (isPlaying) {
                // The title is fetched only when trackTitleView is null, which happens after
                // onStop or playTrack drops it, so each new track's title is loaded once.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int minuteSeconds = audioService.getPosition();
                String timeText = ((minuteSeconds != -1)? TimeFormatter.format(minuteSeconds) : "0:00");
                setTimeText(timeText);
                if ((audioService.isPlaying()) && (timeCurrentView != null)) {
                    // Any earlier post is removed before posting, so repeated calls keep a single
                    // one-second loop.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1 * 1000);
                }
            } else {
                setTimeText("0:00");
            }
            boolean isTrackPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isTrackPlaying);
        }
    }

    /**
     * Play and pause swap visibility; pause shows only when audio is playing and the service is on
     * this playlist, otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean isAudioPlaying) {
        boolean isActive = ((isAudioPlaying) && (isPlayingThisPlaylist()));

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stages an empty playlist shell in the manager's static slot and then asks the manager
     * service to fill it from the resource arrays and save it to JSON; the answer comes back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.californiaradio.Radio94192.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94192_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio94192/radio_playlist_462573_504518_94192";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The shell must be staged before startService so that the service finds it when it
        // handles the intent.
        Radio94192_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94192_track_files);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94192_track_titles);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94192_track_descriptions);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94192_track_types);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94192_playlist.json");
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Hands the current playlist to the manager through its static slot before the SAVE intent, so
     * the service writes this exact object.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.californiaradio.Radio94192.PlaylistManager.action.SAVE", null, this, Radio94192_PlaylistManager.class);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94192_playlist.json");
        Radio94192_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Shows the progress indicator on the refresh action, or defers it until the menu exists.
    private void startRefreshSpinner() {
        boolean deferred;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            deferred = false;
        } else {
            deferred = true;
        }
        // True means the spinner waits for onCreateOptionsMenu; false means it already shows.
        startProgressWhenReady = deferred;
    }

    /**
     * Always clears the deferred flag, so a later menu creation does not restart a stopped
     * spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Gives the service a newly loaded playlist without disturbing playback. If the service holds
     * neither the old playlist nor the same playlist as the new one, it returns and leaves the
     * service alone; otherwise the service's current track stays selected in the new list.
     */
    private void setPlaylistFromManager(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist queue = audioService.getPlaylist();
            if (queue != null) {
                Playlist.prepare();
                if (! queue.matches(playlist)) {
                    if (! queue.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the track that is currently loaded in the service selected.
                    int index = queue.getCurrentIndex();
                    // Example: the queue is at index 2 and the service's current item matches it,
                    // so 2 is kept. If they differ, the item is looked up in the new list, then by
                    // URI, and -1 leaves the index unchanged.
                    if ((index == -1) || (! AudioItem.areSame(queue.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list draws the current row as playing or
                // paused.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows the current playlist, creating the adapter on first use, restores the scroll, and runs
     * any pending auto-play once the service is also bound. Without a bound service, auto-play is
     * left to onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // Refresh the entire list view with a new array adapter.
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio94192);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (! isCurrentPlaylist))) {
                    Radio94192.this.playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (! isCurrentPlaylist))) {
                    Radio94192.this.playTrack(0);
                }
            } else {
                // Nothing pending: returning here skips the reset below, which has nothing to
                // reset.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist; the answer comes as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.galravik.californiaradio.Radio94192.PlaylistManager.action.LOAD", null, this, Radio94192_PlaylistManager.class);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94192_playlist.json");
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The stored mode wins; without one it falls back to the shown playlist, then the service,
     * then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name is no longer a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = ((prefs != null)? prefs.getString("PLAYLIST_MODE", null) : null);
        Playlist.ShuffleMode mode = ((savedMode != null)? Playlist.ShuffleMode.valueOf(savedMode) : null);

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

    /**
     * A named preferences file that holds the shuffle and repeat modes, kept apart from
     * getPreferences, which holds this activity's list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galravik.californiaradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the saved first visible row, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences stateFile = getPreferences(MODE_PRIVATE);
        if (stateFile != null) {
            int listIndex = stateFile.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example on an empty list, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences stateFile = getPreferences(MODE_PRIVATE);
            if (stateFile != null) {
                SharedPreferences.Editor editor = stateFile.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both sides exist and the service's queue is the same playlist as the one
     * shown; most UI updates are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThis = false;
        if ((audioService != null) && (playlist != null)) {
            playingThis = playlist.isSameAs(audioService.getPlaylist());
        }
        return playingThis;
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Settings.System.canWrite() only exists on API 23 and later.
    private boolean canWriteSettings() {
        boolean writeable = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeable = Settings.System.canWrite(this);
        }
        return writeable;
    }

    /**
     * Remembers the sound type and row, then asks the user to grant the system write-settings
     * permission. OK opens the system page with request code 50, and onActivityResult resumes the
     * request; any other choice clears the pending values.
     */
    private void requestWriteSettings(int type, int position) {
        // Send the user to the permission request system activity.
        permissionRequestCode = type;
        pendingTrackIndex = position;

        String confirmationText = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface arg0, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings page is opened for this app's own package, so the user
                        // lands directly on its toggle.
                        intent.setData(Uri.parse("package:com.galravik.californiaradio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface arg0) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(confirmationText, listener, cancelListener);
    }

    /**
     * A null TelephonyManager counts as having telephony, so only a reported PHONE_TYPE_NONE hides
     * ringtone actions.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private int pendingTrackIndex = -1;

    /**
     * Second permission step after write-settings: storage. The sound type (1 to 3) doubles as the
     * permission request code, so onRequestPermissionsResult can tell which sound to set. With
     * permission already granted, it maps 1 to 1, 2 to 2 and 3 to 4, the values getSoundTypeName
     * accepts.
     */
    private void requestSetRingtone(int type, int position) {
        permissionRequestCode = type;
        pendingTrackIndex = position;

        // Check for runtime permission to set type of sound in the file system.
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the request goes through a confirm dialog
            // first; otherwise permission is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String confirmationText = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface arg0, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                ActivityCompat.requestPermissions(Radio94192.this, permissions, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(confirmationText, listener, cancelListener);
            } else {
                String[] permissions = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            switch (type) {
                case 1:
                    setItemAsSound(pendingTrackIndex, 1);
                    break;
                case 2:
                    setItemAsSound(pendingTrackIndex, 2);
                    break;
                case 3:
                    setItemAsSound(pendingTrackIndex, 4);
                    break;
                default:
                    break;
            }
            // The pending values are cleared after the immediate path; the permission paths clear
            // them in onRequestPermissionsResult or in the dialog listeners.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * without a button goes to cancelListener.
     */
    private void showConfirmDialog(String confirmationText,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(confirmationText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        Dialog confirmDialog = builder.create();
        confirmDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // On return from the settings page, the ringtone request resumes only if permission
            // was granted and a request is still pending.
            case 50: { // Settings modification permission request.
                    if (canWriteSettings()) {
                        if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                            requestSetRingtone(permissionRequestCode, pendingTrackIndex);
                        }
                    } else {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private int permissionRequestCode = -1;

    /**
     * Request codes 1 to 3 are the sound types from requestSetRingtone; an empty result, as when
     * the request is interrupted, counts as denied. The pending type and row are cleared on every
     * path, including other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, 1);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, 2);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, 4);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Maps the sound type codes 1, 2 and 4 to display names for error toasts; any other code
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * Registered in onStart for the ringtone service's result actions; both outcomes are currently
     * received without any UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.galravik.californiaradio.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service is on this playlist, so another screen's playback
     * cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Update play button availability and song status when necessary.
            if (isPlayingThisPlaylist()) {
                if ("com.galravik.californiaradio.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.galravik.californiaradio.extra.STATE");
                    intent.getIntExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold an AudioService.PlayerState name. valueOf throws
                    // on null or on an unknown name.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        // Preparing resets the position to 0:00, stops the paused blink with the
                        // time left visible, and shows pause ahead of actual playback.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (timeCurrentView != null)) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (timeCurrentView != null)) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused starts the blink that Playing, Preparing and Stopped stop.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Stopped zeroes the seek bar and time and clears a real title; the
                        // no_track placeholder is left as it is.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTimer != null) && (timeCurrentView != null)) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null)
                                        && (! statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so row indicators follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.galravik.californiaradio.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar is updated only when it exists; the time text is set either
                    // way.
                    if (seekBar != null) {
                        int currentPosition = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        int currentPosition = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String itemNowPlaying = intent.getStringExtra("com.galravik.californiaradio.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes no_track. A real text arriving while
                    // stopped clears the title instead, unless it already shows no_track; for
                    // example, when stopped with "Song" shown, a new "Song2" gives "".
                    if ((itemNowPlaying == null) || (itemNowPlaying.length() == 0)) {
                        itemNowPlaying = getString(R.string.no_track);
                    } else {
                        if ((audioService != null)
                                && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                                && (statusText != null)
                                && (! statusText.equals(getString(R.string.no_track)))) {
                            itemNowPlaying = "";
                        }
                    }
                    setTrackTitle(itemNowPlaying);
                } else if ("com.galravik.californiaradio.broadcast.ERROR".equals(action)) {
                    String text = intent.getStringExtra("com.galravik.californiaradio.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist becomes the shown list and is
     * handed to the service; a failed load starts an expansion; an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.californiaradio.Radio94192.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service was on the old playlist is worked out before the playlist is
                // replaced; after the swap the comparison would be against the new list.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    playingThisPlaylist = ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist loadedPlaylist = Radio94192_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat is forced OFF and shuffle comes from the stored preference on each
                    // load.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    setPlaylistFromManager(playlist);
                    refreshList();
                    // The loaded playlist is saved back, so the manager writes the JSON again
                    // after each load.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && (isPlayingThisPlaylist())
                            && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.galravik.californiaradio.Radio94192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.galravik.californiaradio.Radio94192.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    // An empty service queue counts as playing this playlist, so the service
                    // adopts the new list.
                    playingThisPlaylist = ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist loadedPlaylist = Radio94192_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    setPlaylistFromManager(playlist);
                    refreshList();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not the expanded playlist was found, so it never
                // spins forever after an expansion finishes.
                stopRefreshSpinner();
            } else if ("com.galravik.californiaradio.Radio94192.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.galravik.californiaradio.Radio94192.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the time view between visible and invisible to show paused playback; callers
     * that stop the timer set the view visible again, because a tick may have left it hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (textBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });
    private boolean textBlinkVisible = false;

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and telephony when setting a ringtone (type 1). Then SetRingtoneService gets the
     * item, the playlist folder and the type; each failed check shows its own toast.
     */
    private void setItemAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem data = null;
                if (playlist.isValidIndex(position)) {
                    data = playlist.getItem(position);
                }
                if (data != null) {
                    if ((data.type.isLiveStream())) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if ((! hasTelephony()) && (type == 1)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_ITEM", data);
                            intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.galravik.californiaradio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still carries the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Called by the track-info helpers once dialog 3 is gone: the finished request is released,
     * as showTrackInfo does, so dialog 3 cannot start a second fetch for it.
     */
    void clearTrackInfoLookup() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Called by the track-info helpers after they fill the fields: the new info opens at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Releases the lookup at once and then, on the UI thread, closes the progress dialog, builds
     * the info text and shows dialog 2. The empty ShoutcastInfo is detected by identity, and with
     * it only the item's title and description are shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    if ((result == null) || (result == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song "Tune" give "Station", two
                            // line separators, then "Tune".
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online; the
                        // listener, bitrate and status lines are joined with the line separator.
                        String statusText = getString( (result.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
                        shoutcastText = statusText + separator
                                + currentListeners + separator
                                + peakListeners + separator
                                + maxListeners + separator
                                + bitrate;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared so their sections hide; streams supply
                    // only the title, the metadata block and the description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && (! html.equals(lastBadHtml)));
    }

    /**
     * Selects the row, then asks the service to play it. The item is read from the adapter, so
     * with no adapter, no item or no service nothing happens.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter pa = ((adapter != null)? (PlaylistAdapter)adapter : null);
        AudioItem item = ((pa != null)? ((AudioItem)pa.getItem(position)) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the title view makes the next updatePlaybackUi fetch the new track's
                // title.
                trackTitleView = null;
                // If not bound yet, the play intent doubles as the bind intent, and the connection
                // callback updates the UI later.
                if (! audioServiceBound) {
                    audioServiceStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Worked examples: title "Song", artist "A" and album "B" give "Song (A, B)". Adding
     * year "C" gives "Song (C, A, B)". An item with a shareable URI also gets " " + its URI. With no title,
     * the URI alone is used. The result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String description = item.title;
                // setPresent tracks the year field; its presence decides whether the year leads
                // the parenthesised part.
                boolean setPresent = (   (item.year != null)
                                      && (item.year.length() > 0));
                boolean artistPresent = (   (item.artist != null)
                                         && (item.artist.length() > 0));
                boolean albumPresent = (   (item.album != null)
                                        && (item.album.length() > 0));
                if ((setPresent) || (artistPresent) || (albumPresent)) {
                    description += " (";
                    if (setPresent) {
                        description += item.year;
                        if (artistPresent) {
                            description += ", " + item.artist;
                        }
                        if (albumPresent) {
                            description += ", " + item.album;
                        }
                    } else {
                        if (artistPresent) {
                            description += item.artist;
                            if (albumPresent) {
                                description += ", " + item.album;
                            }
                        } else if (albumPresent) {
                            description += item.album;
                        }
                    }
                    description += ")";
                }
                if (item.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
                
                itemDescription = description;
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    itemDescription = item.uri;
                }
            }
        }
        String itemNowPlaying = this.getString(R.string.listening_to, itemDescription);
        
        return itemNowPlaying;
    }
}
